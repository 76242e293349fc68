/*
 * Reads the JVM http proxy host and port properties, switching to the https pair when the http
 * host is missing or empty; either value may be null.
 */
package harmon.ie.core;

import android.util.Pair;

public class SystemUtils {

	public static Pair<String, String> GetCurrentProxySettings() {
		String url = System.getProperty("http.proxyHost");
		String port = System.getProperty("http.proxyPort");
		if(url == null || url.isEmpty()) {
			url = System.getProperty("https.proxyHost");
			port = System.getProperty("https.proxyPort");
		}
		return new Pair<String,String>(url, port);
	}
}
