/*
 * Opens or shares a document from the web layer by launching Android activities and answering the
 * JavaScript callback when the launched activity returns. Opening and sharing a local path both go
 * through openChooser. It turns the path into a content URI, infers a MIME type from the URI's
 * last segment, and builds a chooser with one package-bound intent per other app that can handle
 * the file. URLs are shared as plain text instead. Each action stores its callback id through push
 * and returns a delayed result; onActivityResult pops that id by request code and reports success.
 */
package harmon.ie.cordova.plugins;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import harmon.ie.HarmonieContentProvider;
import harmon.ie.R;
import harmon.ie.cordova.BaseCommand;
import harmon.ie.core.HttpUtils;
import harmon.ie.core.Utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONObject;

public class DocumentManagerCommand extends BaseCommand {

	/**
	 * Reports canOpen as true for any request; callbackId and data are not read.
	 */
	public JSONObject onActionCanOpenFile(String callbackId, JSONObject data)
			throws Exception {
		JSONObject result = new JSONObject();
		result.put("canOpen", true);
		return result;
	}

	public PluginResult onActionOpen(String callbackId, JSONObject data)
			throws Exception {
		// The integer from push is the request code given to startActivityForResult, which
		// onActivityResult later hands to pop to recover this callback id.
		Integer id = push(callbackId);
		openFile(data.getString("filePath"), id);
		// Nothing is sent to the callback yet; it is completed in onActivityResult.
		return createDelayedResult();
	}

	public PluginResult onActionShare(String callbackId, JSONObject data)
			throws Exception {
		Integer id = push(callbackId);
		String filePath = data.getString("filePath");

		// A value that HttpUtils.isUrl accepts is shared as text, so no content URI or MIME type
		// lookup happens for it.
		if (HttpUtils.isUrl(filePath))
			// share link
			shareLink(filePath, id);
		else
			// Local file
			shareFile(filePath, id);

		return createDelayedResult();
	}

	@SuppressWarnings("static-access")
	private void shareFile(String filePath, Integer id) throws Exception {
		openChooser(Intent.ACTION_SEND, filePath, id);
	}

	@SuppressWarnings("static-access")
	private void openFile(String filePath, Integer id) throws Exception {
		openChooser(Intent.ACTION_VIEW, filePath, id);
	}

	private void openChooser(String action, String filePath, Integer id)
			throws Exception {

		Uri uri = HarmonieContentProvider.getContentUri(filePath);
		String type = guessContentTypeFromPath(uri);
		// A null type aborts with an exception before any app lookup is made; an empty chooser
		// below fails the same way.
		if (type == null) {
			throw new Exception(
					"Unable to find application to perform this action.");
		}

		Intent chooser = createOpenChooser(action, uri, type);
		if (chooser == null) {
			throw new Exception(
					"Unable to find application to perform this action.");
		}

		cordova.startActivityForResult(this, chooser, id);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		getLog().debug("Document action finished");
		// The callback id comes from pop(requestCode), and success is sent whatever resultCode
		// holds.
		CallbackContext callback = new CallbackContext(pop(requestCode),
				webView);
		// TODO can be that it was not successful
		callback.success();
	}

	private void shareLink(String url, int id) throws Exception {
		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		sendIntent.putExtra(Intent.EXTRA_TEXT, url);
		sendIntent.setType("text/plain");
		// No package filtering is applied here, unlike openChooser, so any app accepting
		// text/plain may be offered.
		Intent chooser = Intent.createChooser(sendIntent, "Share a link");
		cordova.startActivityForResult(this, chooser, id);
	}

	/**
	 * SEND carries the URI in the EXTRA_STREAM extra with only a type set, while VIEW and EDIT put
	 * the URI in the intent data; all of them grant read permission so the receiving app can read
	 * the content URI.
	 */
	private Intent createIntent(String action, Uri uri, String type) {
		Intent intent = new Intent(action);
		if (Intent.ACTION_SEND.equals(action)) {
			intent.setType(type);
			intent.putExtra(Intent.EXTRA_STREAM, uri);
		} else {
			intent.setDataAndType(uri, type);
		}
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		return intent;
	}

	private String guessContentTypeFromPath(Uri uri) {
		// Only the final segment of the content URI is used to infer the type.
		return Utils.guessContentTypeFromName(uri.getLastPathSegment());
	}

	/*
	 * Tell if an intent for the package of the given activity is already in the list
	 * 
	 * @return boolean Return true if one of the intents targets that package
	 */
	private boolean isPackageFoundInList(List<Intent> intents, ResolveInfo resolveInfo) {
        // Every intent in the list was bound to a package by addIntents, so matching packages
        // means this app is already offered.
        for(Intent intent : intents) {
        	String pack1 = intent.getPackage();
        	String pack2 = resolveInfo.activityInfo.packageName;
        	
        	getLog().debug(pack1 + "==" + pack2 +" ? " + pack1.equals(pack2));
        	
            if (pack1.equals(pack2)) {
                return true;
            }
        }
        return false;
    }
	
	private void addIntents(String action, Uri uri, String type, List<Intent> intents) {
		Intent targetShareIntent = createIntent(action, uri, type);
		PackageManager pm = cordova.getActivity().getPackageManager();
		
		String myPackageName = cordova.getActivity().getPackageName();
		
		List<ResolveInfo> resInfo = pm.queryIntentActivities(targetShareIntent, 0);
		
	    // This app's own package is skipped, and an app already listed (for example one matching
	    // both VIEW and EDIT) gets no second entry, so each package appears at most once.
	    for (ResolveInfo rInfo : resInfo) {
	    	if (rInfo.activityInfo.packageName.equals(myPackageName)) 
	    		continue;
	    	
	    	if (isPackageFoundInList(intents, rInfo)) 
	    		continue;
	      	    	
	    	getLog().debug("adding intent for "+ rInfo);
	    	
	        // A fresh intent is built for each target because each one is bound to a single
	        // package.
	        Intent intentX = createIntent(action, uri, type);
	        intentX.setPackage(rInfo.activityInfo.packageName);
	        intents.add(intentX);
	    }
	}

	
	private Intent createOpenChooser(String action, Uri uri, String type)
			throws Exception {
		List<Intent> intentList = new ArrayList<Intent>();

		if (action.equals(Intent.ACTION_SEND)) {
			addIntents(Intent.ACTION_SEND, uri, type, intentList);
		} else {
			// VIEW handlers are collected before EDIT handlers, so an app supporting both keeps
			// its VIEW intent.
			addIntents(Intent.ACTION_VIEW, uri, type, intentList);
			addIntents(Intent.ACTION_EDIT, uri, type, intentList);
		}

		// An empty list makes openChooser throw.
		if (intentList.size() == 0)
			return null;

		String chooserTitle = action.equals(Intent.ACTION_SEND) ? getString(R.string.share_using)
				: getString(R.string.open_with);
		// The first intent becomes the chooser's main target and the rest go into
		// EXTRA_INITIAL_INTENTS; with three apps, one goes to createChooser and two to the extra
		// array. Removing it first keeps it from showing twice.
		Intent chooser = Intent.createChooser(intentList.remove(0),
				chooserTitle);
		chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS,
				intentList.toArray(new Intent[0]));
		return chooser;
	}
}
