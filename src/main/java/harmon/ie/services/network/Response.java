/*
 * Read side of an HTTP reply: status code, reason phrase, headers as name-value pairs, and the
 * body stream.
 */
package harmon.ie.services.network;

import android.util.Pair;

import java.io.IOException;
import java.io.InputStream;

public interface Response {
	public int getStatusCode();
	public String getReasonPhrase();
	public Pair<String, String>[] getHeaders();
	public InputStream getContent() throws IOException, IllegalStateException;
}
