/*
 * Removes WebView cookies by overwriting each one with an empty value that expires one second from
 * now. deleteAllCookiesForUrl also clears saved WebView usernames and passwords and derives every
 * domain suffix of the URL's host. It expires the URL's cookies once per suffix, then hands the
 * same suffixes to clearCookiesForDomains for a second pass keyed by domain. Both passes run
 * between sync/startSync and stopSync/sync calls on CookieSyncManager.
 */
package harmon.ie.core;

import android.content.Context;
import android.net.Uri;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebViewDatabase;

import java.net.MalformedURLException;
import java.net.URI;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class HttpUtils {
	public static void deleteAllCookiesForUrl(String url, Context activity) throws MalformedURLException {
		CookieSyncManager mgr = CookieSyncManager.createInstance(activity);
		mgr.sync();
		mgr.startSync();
        CookieManager manager = CookieManager.getInstance();
        WebViewDatabase.getInstance(activity).clearUsernamePassword();
        
        ArrayList<String> domains = new ArrayList<String>();
  
    	Uri uri = Uri.parse(url);
        if (uri.getScheme()!=null){
        	String[] parts = uri.getHost().split("\\.");
        	String domain="";
        	// Builds suffixes from the right, each with and without a leading dot: host
        	// a.example.com gives com, .com, example.com, .example.com, a.example.com,
        	// .a.example.com. A URL with no scheme leaves the list empty.
        	for (int i=parts.length-1;i>=0;i--){
        		domain=parts[i] + domain;
        		domains.add(domain);
        		domain = "." + domain;
        		domains.add(domain);
        	}
        }
        
        String cookiesString = manager.getCookie(url);
        if (cookiesString != null) {
            String[] cookies = cookiesString.split("; ");
            
            for (String cookie : cookies) {
                // Only the name before the first = is kept. Three cookies and six domains mean
                // eighteen setCookie calls, each with one Domain attribute.
                String cookieName = cookie.split("=")[0];
                for(String domain : domains) {
                	manager.setCookie(url, String.format("%s=; Domain=%s; Expires=%s;", cookieName, domain, getDateInASec()));
                }
            }
        }
        
        clearCookiesForDomains(domains, activity);
        
        mgr.stopSync();
        mgr.sync();
    }
	
	public static void clearCookiesForDomains(ArrayList<String> domains, Context context) {
		if(domains==null)
			return;
		
		CookieSyncManager mgr = CookieSyncManager.createInstance(context);
		mgr.sync();
		mgr.startSync();
        CookieManager cookieManager = CookieManager.getInstance();
        for(String domain : domains) {
	        String cookiesString = cookieManager.getCookie(domain);
	        if (cookiesString != null) {
	            String[] cookies = cookiesString.split("; ");
	            for (String cookie : cookies) {
	                String cookieName = cookie.split("=")[0];
	                cookieManager.setCookie(domain, String.format("%s=; Expires=%s;", cookieName, getDateInASec()));
	            }
	        }
        }
        mgr.stopSync();
        mgr.sync();
    }

	private static String getDateInASec() {
		Date date = new Date();
		date.setTime(date.getTime() + 1000);
	    // This is the cookie Expires form. The US locale keeps day and month names in English, and
	    // the UTC zone makes zzz print UTC.
	    DateFormat df = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
	    df.setTimeZone(TimeZone.getTimeZone("UTC"));
		return df.format(date);
	}

	static public void deleteAllCookiesForUrl(Uri url, Context activity) throws MalformedURLException {
		deleteAllCookiesForUrl(url.toString(), activity);
	}
	
	static public void removeCredentialsFromCache(String url){
	}
	
	public static boolean isUrl(String urlOrFile) {
		if(urlOrFile == null){
			return false;
		}
		try {
			URI url = URI.create(urlOrFile.trim());
			return url.getScheme()!=null;
		} catch(Exception e){
			return false;
		}
	}
}
