/*
 * Exposes clipboard operations to JavaScript: reading and writing plain text, reporting image
 * support, and copying a clipboard image into an app file. Each action runs on the UI thread
 * through executeOnUIThread, returns a kept callback at once, and answers later with the adapter's
 * result. createClipboardAdapter picks the legacy text-only adapter or, from Honeycomb on, the
 * ClipData-based adapter that can also handle image URIs.
 */
package harmon.ie.cordova.plugins;

import android.annotation.TargetApi;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import harmon.ie.cordova.BaseCommand;
import harmon.ie.core.IOUtils;

import java.io.File;
import java.io.FileInputStream;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class ClipboardCommand extends BaseCommand {

	private class ClipboardAdapter {
		/**
		 * Holds the system clipboard service untyped so each adapter casts it to the API it
		 * targets; as an inner class it reads cordova from the enclosing plugin.
		 */
		protected Object manager = cordova.getActivity().getSystemService(Context.CLIPBOARD_SERVICE);

		public void setText(String text) {
			((android.text.ClipboardManager)manager).setText(text);
		}

		public String getText() {
			return (String) ((android.text.ClipboardManager)manager).getText();
		}

		/**
		 * The legacy adapter has no image support, so a save always fails, and this message
		 * becomes the callback's error.
		 */
		public String saveImage() throws Exception {
			throw new Exception("Images are not supported on clipboard on this android version.");
		}

		public boolean isImageSupported() {
			return false;
		}
	}
	
	/**
	 * This Adapter is derived from the copy paste guide at https://developer.android.com/guide/topics/text/copy-paste.html
	 *
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private class ModernClipboardAdapter extends ClipboardAdapter {
		private ClipboardManager getModernManager() {
			return (ClipboardManager) manager;
		}

		@Override
		public void setText(String text) {
			getModernManager().setPrimaryClip(ClipData.newPlainText("text", text));
		}

		@Override
		public String getText() {
			ClipData.Item item = getClipItem();
			// An empty clipboard or a non-text item gives null.
			return item == null || item.getText() == null ? null : item.getText().toString();
		}
		
		@Override
		public String saveImage() throws Exception {
			ClipData.Item item = getClipItem();
			// Returns null rather than failing when there is no item or no URI, which the
			// JavaScript side receives as an empty string.
			if (item == null || item.getUri() == null)
				return null;
			
			Uri imageUri = item.getUri();
			String path = getRealPathFromURI(imageUri);
			// Null when the content resolver has no file path for the URI.
			if (path == null)
				return null;
			File source = new File(path);
			//target name format: clipboard.<ext>
			String sourceName = source.getName();
			int dot = sourceName.lastIndexOf('.');
			// Keeps the source extension: photo.jpg is copied to clipboard.jpg, and a name without
			// a dot gives plain clipboard.
			File target = IOUtils.getFile("clipboard" + (dot < 0 ? "" : sourceName.substring(dot, sourceName.length())));
			IOUtils.copyStreams(new FileInputStream(source), IOUtils.getFileOutputStream(target), true);
			return target.getAbsolutePath();
		}
		
		private ClipData.Item getClipItem() {
			ClipData clip = getModernManager().getPrimaryClip();
			if (clip == null)
				return null;
			// Only the first item of the primary clip is used.
			return clip.getItemAt(0);
		}
		
		@Override
		public boolean isImageSupported() {
			return true;
		}
	}

	public PluginResult onActionGetText(final String callbackId, final JSONObject args) {
		return executeOnUIThread(callbackId, args, new AsyncCommnad() {
			
			@Override
			public Object execute(String callbackId, JSONObject parameters) throws Exception {
				JSONObject response = new JSONObject();
				// org.json drops a key put with null, so an empty clipboard yields an object
				// without url.
				response.put("url", createClipboardAdapter().getText());
				return response;
			}
		});
	}

	public PluginResult onActionSetText(final String callbackId, final JSONObject args) {
		return executeOnUIThread(callbackId, args,  new AsyncCommnad() {
			
			@Override
			public Object execute(String callbackId, JSONObject parameters) throws Exception {
				createClipboardAdapter().setText(parameters.getString("text"));
				// Returning null makes the callback succeed with an empty string.
				return null;
			}
		});
	}


	public PluginResult onActionIsImageSupported(final String callbackId, final JSONObject args) {
		return executeOnUIThread(callbackId, args,  new AsyncCommnad() {
			
			@Override
			public Object execute(String callbackId, JSONObject parameters) throws Exception {
				// The Boolean is turned into a boolean OK result.
				return createClipboardAdapter().isImageSupported();
			}
		});
	}
	
	/**
	 * Save the image clipboard to an app file and return the 
	 * absolute path of that location.  if image clipboard is not supported an exception
	 * will be thrown.
	 * 
	 * @param callbackId the cordova callback id
	 * @param args the command arguments
	 * @return a delayed result answered with the saved file path
	 */
	public PluginResult onActionSaveImageClipboardToDisk(final String callbackId, final JSONObject args) {
		return executeOnUIThread(callbackId, args,  new AsyncCommnad() {
			
			@Override
			public Object execute(String callbackId, JSONObject parameters) throws Exception {
				return createClipboardAdapter().saveImage();
			}
		});
	}

	private ClipboardAdapter createClipboardAdapter() {
		// Chosen on every call from the running SDK level; no adapter is cached.
		if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			return new ModernClipboardAdapter();
		return new ClipboardAdapter(); 
	}
	
	private String getRealPathFromURI(Uri contentUri) {
	     // Queries with no projection and reads the MediaStore DATA column; a missing column or
	     // empty cursor gives null, and the cursor is closed on every path.
	     Cursor cursor = cordova.getActivity().getContentResolver().query(contentUri, null, null, null, null);
	     if (cursor == null)
	    	 return null;
	     try {
	    	 int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
	    	 return cursor.moveToFirst() && column_index >= 0 ? cursor.getString(column_index) : null;
	     } finally {
	    	 cursor.close();
	     }
	}
}
