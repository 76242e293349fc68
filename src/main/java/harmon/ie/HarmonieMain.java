package harmon.ie;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import harmon.ie.core.IOUtils;
import harmon.ie.core.Utils;
import harmon.ie.services.logger.Logger;
import harmon.ie.services.providers.HarmonieServices;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.json.JSONObject;

/**
 * The activity that runs the app. A hosting app subclasses it; the plugins read the running
 * instance through the static members.
 */
public class HarmonieMain extends CordovaActivity {

	private static final Logger LOG = HarmonieServices.getLogger("native");
	private static final String OPENED_FILE = "harmon.ie.openedFile";

	private static HarmonieMain mainContext;
	private static boolean appCanShow = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		mainContext = this;
		appCanShow = false;
		super.onCreate(savedInstanceState);

		String language = getSharedPreferences("general_settings", MODE_PRIVATE).getString("language", null);
		if (language != null)
			Utils.setLocale(language);

		loadUrl(launchUrl);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// An intent that comes before the page launched waits for Startup.appLaunched
		setIntent(intent);
		if (appCanShow)
			setFileOrUrl(intent);
	}

	public static HarmonieMain getMainContext() {
		return mainContext;
	}

	public static Context getContext() {
		return mainContext.getApplicationContext();
	}

	public static CordovaWebView getAppView() {
		return mainContext.appView;
	}

	public static CordovaInterface getCordovaInterface() {
		return mainContext.cordovaInterface;
	}

	/**
	 * True when the app runs hosted in another app, whose activity is not MainActivity.
	 */
	public static boolean isFramework() {
		return !(mainContext instanceof MainActivity);
	}

	public static void setAppCanShow() {
		appCanShow = true;
	}

	/**
	 * Hands a link to the page as "openurl", and saves a sent or viewed file under temp and
	 * uploads it. Any other intent is left alone.
	 */
	public static void setFileOrUrl(Intent intent) {
		String action = intent.getAction();
		Uri data = intent.getData();
		try {
			if (Intent.ACTION_SEND.equals(action) && intent.getParcelableExtra(Intent.EXTRA_STREAM) != null
					|| Intent.ACTION_VIEW.equals(action) && data != null
					&& ("file".equals(data.getScheme()) || "content".equals(data.getScheme()))) {
				String path = IOUtils.saveFileFromIntent(intent, mainContext.getContentResolver());
				intent.putExtra(OPENED_FILE, path);
				MainActivity.upload(mainContext, path);
			} else if (Intent.ACTION_VIEW.equals(action) && data != null) {
				fireDocumentEvent(mainContext, "openurl", new JSONObject().put("url", data.toString()));
			}
		} catch (Exception e) {
			LOG.error("Failed to hand on intent " + intent, e);
		}
	}

	public static String getOpenedFile(Intent intent) {
		return intent.getStringExtra(OPENED_FILE);
	}

	public void removeSplashScreen() {
		appView.postMessage("splashscreen", "hide");
	}

	static void fireDocumentEvent(Activity activity, String event, final JSONObject detail) {
		final String script = "javascript:cordova.fireDocumentEvent('" + event + "', " + detail + ");";
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				getAppView().loadUrl(script);
			}
		});
	}
}
