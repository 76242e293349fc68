package harmon.ie.cordova.plugins;

import harmon.ie.cordova.BaseCommand;
import harmon.ie.core.IOUtils;
import harmon.ie.core.LicenseFile;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Native commands for reading the license.
 */
public class LicenseCommand extends BaseCommand{
	
	
	private static final SimpleDateFormat DateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
	
	
	/**
	 * Reads the license from a local file, from the given license text or from the bundled
	 * asset and returns its expiration date.
	 * 
	 * @param action The name of the called action.
	 * @param data The parameters: optional "localFilePath" or "licenseText".
	 * @return An object holding "expirationDate", or null if no license stream could be opened.
	 * @throws Exception If the license can't be read.
	 */
	public JSONObject onActionCheckLicense(String action, JSONObject data) throws Exception{
		String filePath = data.optString("localFilePath", null);
		String licenseText = data.optString("licenseText", null);

		// Sources are tried in order: local file path, then the given text, then the bundled
		// asset. Once an earlier key is present, the later ones are ignored.
		InputStream stream = null;
		if (filePath != null) {
			File file = IOUtils.getFile(filePath);
			stream = IOUtils.getFileInputStream(file);
		}
		else if (licenseText != null) {
			// The text is encoded as UTF-8 so the bytes LicenseFile reads do not depend on the
			// device's default charset.
			stream = new ByteArrayInputStream(licenseText.getBytes(Charset.forName("UTF-8")));
		}
		else {
			stream = cordova.getActivity().getAssets().open("HarmonieEnterpriseEdition.lic");
		}

		// Null can only come from the file branch. The text branch always has a stream, and
		// opening a missing asset throws.
		if (stream == null) { return null; }

		LicenseFile lic = new LicenseFile(stream);
		Date expiry = lic.getExpirationDate();

		JSONObject returnVal = new JSONObject();
		returnVal.put("expirationDate", DateFormat.format(expiry));
		return returnVal;
	}
	
}
