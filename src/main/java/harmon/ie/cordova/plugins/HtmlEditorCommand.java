/*
 * Shows a full-screen rich-text editor dialog backed by a local HTML page in its own WebView, and
 * returns the edited HTML to the JavaScript callback. onActionOpen schedules a MainDialogRunnable
 * on the UI thread and returns a delayed result. The page talks back through console messages
 * whose first character selects close, save or a toolbar-state update. Native buttons drive the
 * page by loading javascript: URLs. Dismissing the dialog by any path destroys the WebView and
 * sends the response object, which holds html only after a save.
 */
package harmon.ie.cordova.plugins;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Build;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;

import harmon.ie.R;
import harmon.ie.cordova.BaseCommand;

import java.io.FileInputStream;

import org.apache.cordova.CallbackContext;
import org.json.JSONException;
import org.json.JSONObject;

public class HtmlEditorCommand extends BaseCommand {
	
	/**
	 * Holds the most recent runnable; each open replaces it.
	 */
	private MainDialogRunnable mainDialogRunnable = null;
	
	public Object onActionOpen(String callbackId, JSONObject data) throws Exception {
		mainDialogRunnable = new MainDialogRunnable(data, callbackId);
		cordova.getActivity().runOnUiThread(mainDialogRunnable);	
		return createDelayedResult();
	}
	
	/*
	 * Shows the soft keyboard for the given web view
	 */
	public void showKeyboard(WebView webView) { 
		InputMethodManager imm = (InputMethodManager) cordova.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(webView, InputMethodManager.SHOW_IMPLICIT);
	}
	
	class MainDialogRunnable implements Runnable { 

		private final String callbackId;
		private WebView internalWebView;
		private JSONObject response = new JSONObject();
		private JSONObject imageMapping;
		private String html;
		private float dialogHeight;
		private float dialogWidth;
		private Dialog dialog;

		/**
		 * Sizes in data are multiplied by display density, so dialogWidth 300 on a density-2.0
		 * screen gives 600 pixels; an absent value stays 0.
		 */
		public MainDialogRunnable(JSONObject data, String callbackId) {
			html = data.optString("html", "");
			DisplayMetrics dm = cordova.getActivity().getResources().getDisplayMetrics();
			dialogWidth = data.optInt("dialogWidth", 0) * dm.density;
			dialogHeight = data.optInt("dialogHeight", 0) * dm.density;
			imageMapping = data.optJSONObject("imageMapping");			
			this.callbackId = callbackId;
		}
		
		/**
		 * The html must be stored before dismiss because the dismiss listener sends response as
		 * the callback result.
		 */
		public void dialogSave(String _html) {
			try {
				getLog().debug("closing HtmlEditor with result: " + _html);
				response.put("html", _html);
				dialog.dismiss();			
			} catch (JSONException e) {
				getLog().error("Couldn't edit the response", e);
			}

		}

		/**
		 * With discardChanges false the editor closes at once. Otherwise a confirmation appears:
		 * its positive Cancel button only closes the confirmation, and its bold negative Discard
		 * button dismisses the editor, which sends response without newly saved html.
		 */
		public void dialogClose(boolean discardChanges) {
			if(!discardChanges) {
				dialog.dismiss();
			} else {
				Resources resources = cordova.getActivity().getResources();
				new AlertDialog.Builder(cordova.getActivity())
		    	.setTitle(resources.getString(R.string.discard_changes))
		    	.setPositiveButton(resources.getString(R.string.cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				})
				.setNegativeButton(Html.fromHtml(String.format("<b>%s</b>", resources.getString(R.string.discard_))), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The qualified MainDialogRunnable.this.dialog is needed because the
						// parameter named dialog is the confirmation, not the editor.
						MainDialogRunnable.this.dialog.dismiss();
					}
				})
				.show();
			}
		}

		@Override
		public void run() {
			// createDialog must run first because it assigns internalWebView, which the client
			// setup below uses.
			dialog = createDialog();
			internalWebView.setWebChromeClient(new WebChromeClient(){

				// Button lookups happen once when the client is created, after createDialog has
				// set the content view.
				private final ImageButton bButton = (ImageButton) dialog.findViewById(R.id.imageButtonB);
				private final ImageButton uButton = (ImageButton) dialog.findViewById(R.id.imageButtonU);
				private final ImageButton iButton = (ImageButton) dialog.findViewById(R.id.imageButtonI);
				private static final float alphaPressed = 0.9f;
				private static final float alphaNormal = 0.3f;
				private boolean boldActive = false;
				private boolean underlineActive = false;
				private boolean italicActive = false;
				
				@Override
				public boolean onConsoleMessage(ConsoleMessage consoleMessage) {					
					String msg = consoleMessage.message();
					
					// The first character selects the message kind. "c" closes, and asks before
					// discarding when the second character is "t". "s" saves everything after it
					// as HTML. "u" is followed by three flags for bold, underline and italic, so
					// "utft" marks bold and italic active. Any other first character is ignored.
					switch(msg.charAt(0)){
					case 'c':
						dialogClose(msg.charAt(1) == 't');
						break;
					case 's':
						dialogSave(msg.substring(1));
						break;
					case 'u':
						// Alpha changes only when a flag flips: 0.9 when it is on and 0.3 when it
						// is off.
						if(boldActive != (msg.charAt(1) == 't')) {
							boldActive = msg.charAt(1) == 't';
							bButton.setAlpha(boldActive ? alphaPressed : alphaNormal);
						}
						if(underlineActive != (msg.charAt(2) == 't')) {
							underlineActive = msg.charAt(2) == 't';
							uButton.setAlpha(underlineActive ? alphaPressed : alphaNormal);
						}
						if(italicActive != (msg.charAt(3) == 't')) {
							italicActive = msg.charAt(3) == 't';
							iButton.setAlpha(italicActive ? alphaPressed : alphaNormal);
						}

						break;
					}
					// Returning false leaves the default console handling in place.
					return false;
				}
			});
			internalWebView.setWebViewClient(new WebViewClient(){
				
				ProgressDialog progressDialog; 
								
				@SuppressWarnings("deprecation")
				public android.webkit.WebResourceResponse shouldInterceptRequest(WebView view, String url) {
					try {
						// URLs present as keys in imageMapping are served from the mapped local
						// file. getString throws JSONException for unmapped URLs, which then load
						// normally. A null imageMapping lands in the generic catch and also loads
						// normally.
						String pathname = imageMapping.getString(url);
						return new android.webkit.WebResourceResponse("image/*", "base64", new FileInputStream(pathname));
					} catch (JSONException je) {
						// not a mapped image, load it the default way
					} catch (Exception e) {
						getLog().debug("[html editor] Replaceing image went wrong: "+url, e);
					}
					return super.shouldInterceptRequest(view, url);
				};
				
				@Override
				public void onPageStarted(WebView view, String url,
						Bitmap favicon) {		
					// Each page start shows a progress dialog that onPageFinished dismisses.
					progressDialog = ProgressDialog.show(cordova.getActivity(), getString(R.string.loading), getString(R.string.please_wait_), true);
					super.onPageStarted(view, url, favicon);
				}
				
				@Override
				public void onPageFinished(WebView view, String url) {					
					progressDialog.dismiss();
					super.onPageFinished(view, url);
				}
				
				// Returning true stops every navigation inside the editor.
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					// doing nothing
					return true;
				}
			});
			
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				
				@Override
				public void onDismiss(DialogInterface dialog) {
					// The WebView is destroyed before the callback fires.
					internalWebView.destroy();
					new CallbackContext(callbackId, webView).success(response);
				}
			});

			WebSettings settings = internalWebView.getSettings();
			
			settings.setJavaScriptEnabled(true);
			settings.setJavaScriptCanOpenWindowsAutomatically(true);
			settings.setUseWideViewPort(true);
			settings.setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);
			settings.setPluginState(WebSettings.PluginState.ON);
			settings.setDomStorageEnabled(true);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			    settings.setAllowUniversalAccessFromFileURLs(false);	
			}
			// Network loads are blocked; mapped images are supplied through
			// shouldInterceptRequest.
			settings.setBlockNetworkLoads(true);
			
			// The initial HTML is appended, unencoded, as the URL fragment of the asset page.
			internalWebView.loadUrl("file:///android_asset/www/html-editor.html#"+html);
			internalWebView.requestFocusFromTouch();
			internalWebView.requestFocus(View.FOCUS_UP);
			dialog.show();
			// The keyboard is requested after show so that the focused WebView is on screen.
			showKeyboard(internalWebView);
		}
		
		private Dialog createDialog() {
			Dialog dialog = new Dialog(cordova.getActivity(), android.R.style.Theme_NoTitleBar)
			{
				// Back, like the Cancel button, calls the page's close() instead of dismissing the
				// dialog directly.
				public void onBackPressed()
				{
		            internalWebView.loadUrl("javascript:close();");
				}
			};
			
			dialog.setContentView(R.layout.html_editor_dialog);
			
			// A custom size applies only when both sizes are positive; otherwise the NoTitleBar
			// theme's size is kept.
			if(dialogWidth > 0 && dialogHeight > 0) {
				dialog.getWindow().setLayout((int)dialogWidth, (int)dialogHeight);
				dialog.getWindow().getAttributes().verticalMargin = 0.015f;
			}
			
			dialog.setCancelable(true);
			
			internalWebView = (WebView) dialog.findViewById(R.id.webView1);
			
			dialog.findViewById(R.id.buttonCancel).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
		            internalWebView.loadUrl("javascript:close();");
					
				}
			});
			
			dialog.findViewById(R.id.buttonDone).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
		            internalWebView.loadUrl("javascript:save();");
				}
			});
			
			class CommandOnClickListener implements View.OnClickListener{
				private String command;
				
				public CommandOnClickListener(String command) {
					this.command = command;
				}

				@Override
				public void onClick(View v) {					
		            // Each toolbar button runs the page's launchCommand with its fixed name, then
		            // reopens the keyboard and refocuses the editor.
		            internalWebView.loadUrl(String.format("javascript:launchCommand('%s');", command));
		            showKeyboard(internalWebView);
		            internalWebView.requestFocus();
					
				}
			};
			
			dialog.findViewById(R.id.imageButtonB).setOnClickListener(new CommandOnClickListener("bold"));
			dialog.findViewById(R.id.imageButtonU).setOnClickListener(new CommandOnClickListener("underline"));
			dialog.findViewById(R.id.imageButtonI).setOnClickListener(new CommandOnClickListener("italic"));
			dialog.findViewById(R.id.imageButtonUndo).setOnClickListener(new CommandOnClickListener("undo"));
			dialog.findViewById(R.id.imageButtonRedo).setOnClickListener(new CommandOnClickListener("redo"));
			
			return dialog;
		}

	
	}

}
