/*
 * Answers the set-badge action with true without reading its data.
 */
package harmon.ie.cordova.plugins;

import harmon.ie.cordova.BaseCommand;

import org.json.JSONObject;

public class IconsCommand extends BaseCommand {

	public Object onActionSetBadge(String callbackId, JSONObject data) throws Exception {
		return true;
	}
}
