/*
 * Opens a file through the document action provider and answers the JavaScript callback only when
 * the provider reports it finished. The callback id is stored with push before opening and taken
 * back with pop in the listener, while a kept callback is returned at once.
 */
package harmon.ie.cordova.plugins;

import harmon.ie.HarmonieMain;
import harmon.ie.MainActivity;
import harmon.ie.cordova.BaseCommand;
import harmon.ie.core.IOUtils;
import harmon.ie.services.documents.DocumentActionListener;
import harmon.ie.services.providers.HarmonieServices;

import java.io.File;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONObject;

public class DocumentDelegateCommand extends BaseCommand {

	public PluginResult onActionOpen(final String callbackId, final JSONObject argsMap) throws Exception {

		final String filePath = argsMap.getString("filePath");
		if (HarmonieServices.getDocumentActionProvider() == null)
			return null;

		final int requestId = push(callbackId);
		HarmonieServices.getDocumentActionProvider().open(filePath, new DocumentActionListener() {

			@Override
			public void finished(boolean shouldUpload) {
				if (shouldUpload) {
					//uploads the file like a regular file
					File file = IOUtils.getFile(filePath);
					File target = IOUtils.getFile(IOUtils.getUploadsDir(), file.getName());
					// When an upload is requested, the file is first moved into the uploads
					// directory and then uploaded from there.
					file.renameTo(target);
					MainActivity.upload(cordova.getActivity(),target.getAbsolutePath());
				}
				CallbackContext ctx = new CallbackContext(pop(requestId), HarmonieMain.getAppView().getEngine().getCordovaWebView());
				ctx.success();
			}
		});
		return createDelayedResult();
	}
}
