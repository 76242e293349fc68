/*
 * Keeps passwords for batches of url/user items sent from the JavaScript side, through
 * HarmonieAccountManager. Store, remove and restore all build the key as user + ":" + url, so a
 * password stored for user "bob" at "host1" is found again under "bob:host1".
 */
package harmon.ie.cordova.plugins;

import harmon.ie.accountManager.HarmonieAccountManager;
import harmon.ie.cordova.BaseCommand;

import org.json.JSONArray;
import org.json.JSONObject;

public class KeyChainCommand extends BaseCommand {
  public KeyChainCommand() {
  }

  public void onActionStore(String callbackId, JSONObject params) throws Exception {
    // The "items" array must be present, because its length is read without a null check.
    JSONArray items = params.optJSONArray("items");
    for (int i = 0; i < items.length(); i++) {
      JSONObject item = items.getJSONObject(i);
      // A missing url or user becomes an empty string, giving keys such as ":host1".
      String url = item.optString("url", "");
      String user = item.optString("user", "");
      String password = item.optString("password", "");
      HarmonieAccountManager.store(user + ":" + url, password);
    }
  }

  public void onActionRemove(String callbackId, JSONObject data) throws Exception {
    JSONArray keys = data.optJSONArray("items");
    for (int i = 0; i < keys.length(); i++) {
      JSONObject item = keys.getJSONObject(i);
      String url = item.optString("url", "");
      String user = item.optString("user", "");
      HarmonieAccountManager.remove(user + ":" + url);
    }
  }

  public JSONArray onActionRestore(String callbackId, JSONObject args) throws Exception {
    JSONArray items = args.optJSONArray("items");
    JSONArray results = new JSONArray();
    for (int i = 0; i < items.length(); i++) {
      JSONObject item = items.getJSONObject(i);

      JSONObject result = new JSONObject();
      String url = item.optString("url", "");
      String user = item.optString("user", "");
      String pass = HarmonieAccountManager.restore(user + ":" + url);

      // Each result always holds both fields, and results keep the input order. A missing entry
      // gives success false and password "".
      result.put("success", pass != null);
      if (pass == null) {
        pass = "";
      }

      result.put("password", pass);
      results.put(result);
    }
    return results;
  }
}
