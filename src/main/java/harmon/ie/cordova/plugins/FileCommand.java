/*
 * Bridges file-system requests from the web layer to Utils helpers and HarmonieContentProvider,
 * answering each one at once with a PluginResult. Each action reads its path fields from the
 * request JSON, performs one operation, and maps the helper's outcome to OK or ERROR. A null path
 * or content means failure for copy, move, read and URL lookup, and a false flag means failure for
 * exists, remove and write. Total size is always reported as OK.
 */
package harmon.ie.cordova.plugins;

import android.net.Uri;

import harmon.ie.HarmonieContentProvider;
import harmon.ie.cordova.BaseCommand;
import harmon.ie.core.Utils;

import java.io.FileNotFoundException;

import org.apache.cordova.PluginResult;
import org.apache.cordova.PluginResult.Status;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FileCommand extends BaseCommand {

	public PluginResult onActionGetTotalSize(String callbackId, JSONObject data) throws JSONException {
	
		String directory = data.getString("folder");
		JSONObject suc = new JSONObject();
		// No status other than OK is produced here, whatever Utils.getSize returns.
		suc.put( "totalSize", Utils.getSize(directory) );
		return new PluginResult( Status.OK, suc);
	}
	
	
	
	public PluginResult onActionCopyFile(String callbackId, JSONObject data)
			throws JSONException {

		String filePath = data.getString("localFilePath");
		String toDirectory = data.getString("copyToDir");

		String resultFilePath = Utils.copyFile(filePath, toDirectory);

		// On failure the message is the null path, so the caller gets ERROR with no detail.
		Status resultStatus = resultFilePath != null ? Status.OK : Status.ERROR;

		return new PluginResult(resultStatus, resultFilePath);
	}

	public PluginResult onActionMoveFile(String callbackId, JSONObject data)
			throws JSONException {

		String filePath = data.getString("localFilePath");
		String toDirectory = data.getString("copyToDir");
		String newName = data.getString("newName");

		// newName is required here; getString throws JSONException when it is absent.
		String resultFilePath = Utils.moveFile(filePath, toDirectory, newName);

		Status resultStatus = resultFilePath != null ? Status.OK : Status.ERROR;

		return new PluginResult(resultStatus, resultFilePath);
	}

	public PluginResult onActionExists(String callbackId, JSONObject data)
			throws JSONException {

		String filePath = data.getString("localFilePath");

		JSONObject result = new JSONObject();
		boolean isExist = Utils.isExists(filePath);

		// A missing file yields ERROR status while the payload still carries isExists false.
		Status resultStatus = isExist ? Status.OK : Status.ERROR;
		result.put("isExists", isExist);

		return new PluginResult(resultStatus, result);
	}
	
	public PluginResult onActionReadFile(String callbackId, JSONObject data)
			throws JSONException {

		String filePath = data.getString("localFilePath");

		// optLong returns 0 when "tail" is absent, so a missing config and a config without tail
		// both pass 0 to readFile.
		JSONObject config = data.optJSONObject("config");
		
		// number of bytes read from the end of the file
		long tailBytesNum = config != null ? config.optLong("tail") : 0; 
		
		JSONObject result = new JSONObject();
		String content = Utils.readFile(filePath, tailBytesNum);
		result.put("data", content);

		Status resultStatus = content != null ? Status.OK : Status.ERROR;

		return new PluginResult(resultStatus, result);
	}
	
	public PluginResult onActionGetFileUrl(String callbackId, JSONObject data)
			throws JSONException {

		String filePath = data.getString("localFilePath");

		Uri uri = null ;
				// FileNotFoundException is caught so the action returns ERROR instead of throwing.
				try {
					uri = HarmonieContentProvider.getContentUri(filePath);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
		JSONObject result = new JSONObject();
		// JSONObject.put with a null value removes the key, so on failure the payload has no data
		// entry.
		result.put("data", uri);
		
		Status resultStatus = uri != null ? Status.OK : Status.ERROR;

		return new PluginResult(resultStatus, result);
	}

	public PluginResult onActionRemoveFile(String callbackId, JSONObject data)
			throws JSONException {

		String filePath = data.getString("localFilePath");

		JSONObject result = new JSONObject();
		boolean isRemoved = Utils.removeFile(filePath);
		Status resultStatus = isRemoved ? Status.OK : Status.ERROR;

		return new PluginResult(resultStatus, result);
	}

	public PluginResult onActionRemoveFiles(String callbackId, JSONObject data)
			throws JSONException {

		JSONArray filePaths = data.getJSONArray("localFilePathsArray");
		// Every path is tried even after a failure; &= keeps the flag false once any removal
		// fails, and an empty array reports OK.
		boolean isRemoved = true;
		for (int i = 0; i < filePaths.length(); i++) {
			String filePath = filePaths.getString(i);
			isRemoved &= Utils.removeFile(filePath);
		}

		JSONObject result = new JSONObject();
		Status resultStatus = isRemoved ? Status.OK : Status.ERROR;

		return new PluginResult(resultStatus, result);
	}

	public PluginResult onActionWriteFile(String callbackId, JSONObject data)
			throws JSONException {

		String filePath = data.getString("localFilePath");
		String fileData = data.getString("data");
		JSONObject result = new JSONObject();

		// The payload is empty in both outcomes; only the status tells whether writing succeeded.
		boolean isWritten = Utils.writeFile(filePath, fileData);
		Status resultStatus = isWritten ? Status.OK : Status.ERROR;

		return new PluginResult(resultStatus, result);
	}
}
