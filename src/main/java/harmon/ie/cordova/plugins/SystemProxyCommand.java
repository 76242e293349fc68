/*
 * Links Android network settings to the web layer: one action reports the system proxy host and
 * port as JSON, and the other opens the system Wi-Fi settings screen.
 */
package harmon.ie.cordova.plugins;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;
import android.util.Pair;

import harmon.ie.cordova.BaseCommand;
import harmon.ie.core.proxy.ProxyUtils;

import org.json.JSONObject;

public class SystemProxyCommand extends BaseCommand {
    public JSONObject onActionGetProxySettings(String callbackId, JSONObject args) throws Exception {
        JSONObject json = new JSONObject();
        Pair<?, ?> proxySettings = ProxyUtils.getSystemProxySettings();
        // The pair's first and second values are stored unchanged as "host" and "port".
        json.put("host", proxySettings.first);
        json.put("port", proxySettings.second);
        return json;
    }

    @SuppressWarnings("unused")
    public void onActionOpenWifiSettings(String callbackId, JSONObject args) throws Exception {
        Activity activity = cordova.getActivity();
        Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
        activity.startActivity(intent);
    }
}
