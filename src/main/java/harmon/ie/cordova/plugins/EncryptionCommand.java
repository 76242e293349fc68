/*
 * Exposes symmetric encryption and decryption to the web layer: each action reads "text" and "key"
 * from the request and returns the Crypto result as a string.
 */
package harmon.ie.cordova.plugins;

import harmon.ie.cordova.BaseCommand;
import harmon.ie.core.Crypto;

import org.json.JSONObject;

public class EncryptionCommand extends BaseCommand{

	public String onActionSymmetricEncrypt(String callbackId, JSONObject data) throws Exception {
		String password = data.getString("text");
		String key = data.getString("key");
		// The value named password is the plain text passed to Crypto.encrypt together with the
		// key.
		return Crypto.encrypt(key, password);
	}
	
	public String onActionSymmetricDecrypt(String callbackId, JSONObject data) throws Exception {
		String cipherPassword = data.getString("text");
		String key = data.getString("key");
		return Crypto.decrypt(key, cipherPassword);
	}
}
