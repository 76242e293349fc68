package harmon.ie;

import android.app.Activity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The launcher activity of the app.
 */
public class MainActivity extends HarmonieMain {

	/**
	 * Hands the file at path to the page as the document event "upload".
	 */
	public static void upload(Activity activity, String path) {
		try {
			fireDocumentEvent(activity, "upload", new JSONObject().put("filePath", path));
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}
}
