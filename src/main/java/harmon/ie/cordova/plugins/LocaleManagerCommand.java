package harmon.ie.cordova.plugins;

import harmon.ie.cordova.BaseCommand;
import harmon.ie.core.Utils;

import org.json.JSONObject;

/**
 * Native commands for changing the locale.
 */
public class LocaleManagerCommand extends BaseCommand{
	/**
	 * Sets the locale of the native part to the given language.
	 * 
	 * @param callbackId the cordova callback id
	 * @param data The parameters; "language" is required.
	 * @throws Exception If "language" is missing.
	 */
	public void onActionSetLocale(String callbackId, JSONObject data) throws Exception{
		// getString throws when "language" is absent, so the call fails before any locale change.
		// The value goes to Utils.setLocale unchecked.
		String locale = data.getString("language");
      getLog().debug("Set locale: {0}", new Object[]{locale});
      
      Utils.setLocale(locale);
	}
	
}
