package harmon.ie.accountManager;

import android.content.Context;
import android.content.SharedPreferences;

import harmon.ie.HarmonieMain;
import harmon.ie.core.Crypto;

/**
 * Passwords kept in the app's private preferences, encrypted under their key.
 */
public class HarmonieAccountManager {

	private static SharedPreferences getPreferences() {
		return HarmonieMain.getContext().getSharedPreferences("accounts", Context.MODE_PRIVATE);
	}

	public static void store(String key, String password) throws Exception {
		getPreferences().edit().putString(key, Crypto.encrypt(key, password)).commit();
	}

	/**
	 * @return the password stored under key, or null when none is
	 */
	public static String restore(String key) throws Exception {
		String stored = getPreferences().getString(key, null);
		return stored == null ? null : Crypto.decrypt(key, stored);
	}

	public static void remove(String key) {
		getPreferences().edit().remove(key).commit();
	}
}
