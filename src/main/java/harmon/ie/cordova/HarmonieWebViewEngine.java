/*
 * Builds Cordova's system web view engine on a new SystemWebView and replaces its clients with the
 * Harmonie ones, adding credential-aware loading, tel: dialing and console log forwarding.
 */
package harmon.ie.cordova;

import android.content.Context;

import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.engine.SystemWebView;
import org.apache.cordova.engine.SystemWebViewEngine;

public class HarmonieWebViewEngine extends SystemWebViewEngine {
	@SuppressWarnings("deprecation")
	public HarmonieWebViewEngine(Context context, CordovaPreferences preferences) {
		super(new SystemWebView(context), preferences);
		webView.setWebViewClient(new HarmonieWebViewClient(this));
		webView.setWebChromeClient(new HarmonieChromeClient(this));
	}
}
