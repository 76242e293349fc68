/*
 * Gives the web layer the site provisioning settings. onActionGetProvisioningData returns null
 * when no provisioning provider is registered. Otherwise it returns a {"sites": [...]} object with
 * one entry per configured site, each built by siteConfigurationJSON.
 */
package harmon.ie.cordova.plugins;

import harmon.ie.cordova.BaseCommand;
import harmon.ie.services.providers.HarmonieServices;
import harmon.ie.services.provisioning.ProvisioningProvider;
import harmon.ie.services.provisioning.SiteConfiguration;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProvisioningCommand extends BaseCommand {
    public JSONObject onActionGetProvisioningData(String callbackId, JSONObject args) throws Exception {
        JSONArray sites = new JSONArray();
        ProvisioningProvider provisioning = HarmonieServices.getProvisioningProvider();
        if (provisioning == null) return null;
        SiteConfiguration[] conf = provisioning.sitesConfiguration();
        for (SiteConfiguration site : conf)
            sites.put(siteConfigurationJSON(site));
        JSONObject dataJSON = new JSONObject();
        dataJSON.put("sites", sites);
        return dataJSON;
    }

    /**
     * Maps a SiteConfiguration to the key names the web side reads, so useOfficeOnline appears as
     * "useWebApps"; action and authentication mode are sent as their toString forms.
     */
    private static JSONObject siteConfigurationJSON(SiteConfiguration site) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("url", site.url());
        json.put("displayName", site.displayName());
        json.put("action", site.action().toString());
        json.put("mySiteHost", null);
        json.put("force", site.force());
        json.put("useWebApps", site.useOfficeOnline());
        json.put("authMode", site.authenticationMode().toString());
        return json;
    }
}
