package harmon.ie.core;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class JSONUtils {
	/**
	 * @return the strings of the array, or null for a null array
	 */
	public static ArrayList<String> getStringArray(JSONArray array) throws JSONException {
		if (array == null)
			return null;
		ArrayList<String> result = new ArrayList<String>();
		for (int i = 0; i < array.length(); i++) {
			result.add(array.getString(i));
		}
		return result;
	}
}
