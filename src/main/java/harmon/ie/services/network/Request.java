/*
 * Describes an outgoing HTTP call: target, method, headers, redirect policy, timeout and a newly
 * opened body stream.
 */
package harmon.ie.services.network;

import android.net.Uri;
import android.util.Pair;

import java.io.FileNotFoundException;
import java.io.InputStream;

public interface Request {
	public Uri getUrl();
	public String getMethod();
	public Pair<String, String>[] getHeaders();
	public boolean isAutoRedirect();
	public int getTimeoutMilliSec();
	public InputStream createBodyStream() throws FileNotFoundException;
}
