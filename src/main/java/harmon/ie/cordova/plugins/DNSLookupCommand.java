/*
 * Resolves a domain's TXT records and returns them as a targets array holding one string per
 * record.
 */
package harmon.ie.cordova.plugins;

import harmon.ie.cordova.BaseCommand;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xbill.DNS.Lookup;
import org.xbill.DNS.Record;
import org.xbill.DNS.TXTRecord;
import org.xbill.DNS.Type;

public class DNSLookupCommand extends BaseCommand {

	public JSONObject onActionResolve(String callbackId, JSONObject object)
			throws Exception {

		JSONArray targets = new JSONArray();

		String domain = object.getString("domain");

		Lookup lookup = new Lookup(domain, Type.TXT);
		
		Record[] records = lookup.run();
		
		String data = "";

		// run() returns null when nothing is found, which leaves targets empty.
		for (int i = 0; records != null && i < records.length; i++) {
			if (records[i] instanceof TXTRecord) {

				TXTRecord txtRecord = (TXTRecord) records[i];
				// A TXT record can hold several strings; they are joined with no separator, so
				// parts "ab" and "cd" give "abcd".
				for (String record : txtRecord.getStrings()) { 
					data += record;
				}
				targets.put(data);
				data = "";
			}
		}

		JSONObject result = new JSONObject();
		result.put("targets", targets);

		return result;

	}
}
