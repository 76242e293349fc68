package harmon.ie.cordova.plugins;

import harmon.ie.cordova.BaseCommand;

import org.apache.cordova.contacts.ContactAccessorSdk5;
import org.json.JSONArray;
import org.json.JSONObject;

public class ContactsCommand extends BaseCommand {

	// return the result directly (as supported) we could also put implementation in a different method
	public JSONArray onActionSearch(String callbackId, JSONObject object)
			throws Exception {

	    ContactAccessorSdk5 contact = new ContactAccessorSdk5(cordova);
	    
		return contact
	            .search(object.getJSONArray("fields"), object.optJSONObject("findOptions"));

	}

}
