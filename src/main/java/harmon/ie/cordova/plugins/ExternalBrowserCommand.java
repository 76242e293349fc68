/*
 * Opens URLs in external apps and tells the web layer whether a target app is installed.
 * Office-app URLs go straight to whatever handles the VIEW intent, while other URLs go through a
 * titled chooser. canOpenUrl answers true for non-office requests and otherwise checks that the
 * named package is installed.
 */
package harmon.ie.cordova.plugins;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import harmon.ie.HarmonieMain;
import harmon.ie.R;
import harmon.ie.cordova.BaseCommand;

import org.json.JSONObject;

public class ExternalBrowserCommand extends BaseCommand {

	public void onActionOpenUrl(String callbackId, JSONObject data)
			throws Exception {
		String url = data.getString("url");
		boolean isOfficeApp = data.optBoolean("officeApp");
		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		// if not an office app, open a chooser
		if (!isOfficeApp) {
			String title = cordova.getActivity().getString(R.string.choose_browser);
			i = Intent.createChooser(i, title);
		}

		cordova.getActivity().startActivity(i);
	}

	public JSONObject onActionCanOpenUrl(String callbackId, JSONObject data)
			throws Exception {
		String packageName = data.optString("packageName", null);
		boolean isOfficeApp = data.optBoolean("officeApp");
		 
		// With officeApp false the answer is true; with officeApp true, a missing packageName
		// gives false.
		boolean canBeOpened = !isOfficeApp || (packageName != null && canOpenApp(packageName));
		JSONObject result = new JSONObject();
		result.put("canOpen", canBeOpened);
		return result;
	}

	private boolean canOpenApp(String packageName) {
		PackageManager pm = HarmonieMain.getMainContext().getPackageManager();
		try {
			// NameNotFoundException is the only signal used; the returned package info is
			// discarded.
			pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);			
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
		return true;
	}
}
