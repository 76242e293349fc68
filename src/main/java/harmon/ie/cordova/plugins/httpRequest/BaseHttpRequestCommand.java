package harmon.ie.cordova.plugins.httpRequest;

import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import harmon.ie.cordova.BaseCommand;
import harmon.ie.core.HttpUtils;
import harmon.ie.core.JSONUtils;
import harmon.ie.core.proxy.GlobalProxyFactory;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class BaseHttpRequestCommand extends BaseCommand
{
	public void onActionClearURLCache(String callbackId, JSONObject jsonArgs) throws Exception
	{
		String u = jsonArgs.optString("url");
		JSONArray d = jsonArgs.optJSONArray("domains");

		HttpUtils.deleteAllCookiesForUrl(u,cordova.getActivity());
		HttpUtils.clearCookiesForDomains(JSONUtils.getStringArray(d),cordova.getActivity());
		HttpUtils.removeCredentialsFromCache(u);
	}

	public void onActionAbort(String callbackId, JSONObject jsonArgs) throws Exception
	{
		getLog().debug("onActionAbort");
	}

	public JSONObject onActionSend(String callbackId, JSONObject jsonArgs) throws Exception
	{
		JSONObject jsonOptions = jsonArgs.getJSONObject("requestArgs");
		RequestArgs args = new RequestArgs(jsonOptions);

		JSONObject proxy = jsonOptions.optJSONObject("proxy");
		if(proxy != null)
		{
			GlobalProxyFactory.setProxySettings(proxy.optString("type"),
					proxy.optString("username"),
					proxy.optString("password"),
					proxy.optString("host"),
					proxy.optString("port"));
		}

		// syncs cookies with the web views
		CookieSyncManager.createInstance(cordova.getActivity()).sync();

		// deletes expired cookies in webview
		CookieManager.getInstance().removeExpiredCookie();

		return sendRequest(args);
	}

	/**
	 * Sends the request and builds the response object.
	 * Status code 0 means there was an error, else it is the HTTP response code from the server.
	 */
	protected abstract JSONObject sendRequest(RequestArgs args) throws Exception;

}
