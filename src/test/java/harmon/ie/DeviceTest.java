/*
 * Robolectric tests that drive the HtmlEditor, Clipboard, ExternalBrowser, Icons, Keyboard and
 * SystemProxy plugins. Each test calls a plugin action through Page with JSON arguments and checks
 * the status and message that come back. The tests also check the activities each action starts,
 * and system state through Robolectric shadows. The editor tests play the page's side by feeding
 * console messages to the editor's web view.
 */
package harmon.ie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.inputmethod.InputMethodManager;
import android.webkit.ConsoleMessage;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DeviceTest {

	private static WebView editor(Dialog dialog) {
		return (WebView) dialog.findViewById(R.id.webView1);
	}

	/**
	 * The editor takes the page's replies as console messages, so this is how a test answers the
	 * editor's script calls.
	 */
	private static void console(WebView webView, String message) {
		shadowOf(webView).getWebChromeClient().onConsoleMessage(new ConsoleMessage(message, "", 1, ConsoleMessage.MessageLevel.LOG));
	}

	@Test
	public void htmlEditorShowsTheHtmlAndReturnsTheEditedHtml() throws Exception {
		Page page = new Page();
		File image = new File(page.activity.getFilesDir(), "logo.png");
		// A single byte, 7, so the intercepted response can be checked by reading its first byte.
		Files.write(image.toPath(), new byte[] { 7 });
		String call = page.send("HtmlEditor", "open", new JSONObject().put("html", "<b>x</b>")
				.put("imageMapping", new JSONObject().put("http://img/logo", image.getAbsolutePath())));
		Dialog dialog = page.dialog();
		assertTrue(dialog.isShowing());
		WebView webView = editor(dialog);
		// The starting HTML is passed after '#' on the editor page's URL.
		assertEquals("file:///android_asset/www/html-editor.html#<b>x</b>", shadowOf(webView).getLastLoadedUrl());
		for (int id : new int[] { R.id.buttonCancel, R.id.buttonDone, R.id.imageButtonB, R.id.imageButtonU,
				R.id.imageButtonI, R.id.imageButtonUndo, R.id.imageButtonRedo })
			assertNotNull(dialog.findViewById(id));

		WebViewClient client = shadowOf(webView).getWebViewClient();
		// A request for the mapped URL is served from the mapped local file, so its first byte is
		// the 7 written above.
		assertEquals(7, client.shouldInterceptRequest(webView, "http://img/logo").getData().read());
		dialog.findViewById(R.id.imageButtonU).performClick();
		assertEquals("javascript:launchCommand('underline');", shadowOf(webView).getLastLoadedUrl());
		console(webView, "utft");
		assertEquals(0.9f, dialog.findViewById(R.id.imageButtonB).getAlpha(), 0);
		assertEquals(0.3f, dialog.findViewById(R.id.imageButtonU).getAlpha(), 0);
		assertEquals(0.9f, dialog.findViewById(R.id.imageButtonI).getAlpha(), 0);

		dialog.findViewById(R.id.buttonDone).performClick();
		// Done asks the page for its content through save(). The reply "s" plus HTML closes the
		// dialog and answers the call, so "s<i>y</i>" yields html "<i>y</i>".
		assertEquals("javascript:save();", shadowOf(webView).getLastLoadedUrl());
		console(webView, "s<i>y</i>");
		assertFalse(dialog.isShowing());
		assertEquals("<i>y</i>", new JSONObject(page.answer(call)[1]).get("html"));
	}

	@Test
	public void htmlEditorAsksBeforeDiscardingChanges() throws Exception {
		Page page = new Page();
		String call = page.send("HtmlEditor", "open", new JSONObject().put("html", "a"));
		Dialog dialog = page.dialog();
		dialog.findViewById(R.id.buttonCancel).performClick();
		// Cancel calls close() on the page. The reply "ct" keeps the editor open and raises a
		// confirmation titled discard_changes.
		assertEquals("javascript:close();", shadowOf(editor(dialog)).getLastLoadedUrl());
		console(editor(dialog), "ct");
		AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(page.activity.getString(R.string.discard_changes), shadowOf(ask).getTitle());
		assertTrue(dialog.isShowing());
		// Choosing the negative button dismisses the editor and answers the call with an empty
		// JSON object.
		ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		page.idle();
		assertFalse(dialog.isShowing());
		assertEquals("{}", page.answer(call)[1]);

		call = page.send("HtmlEditor", "open", new JSONObject().put("html", "a"));
		// With the reply "cf", the call ends with status OK and no confirmation is checked.
		console(editor(page.dialog()), "cf");
		assertEquals("OK", page.answer(call)[0]);
	}

	/** The device's media store: rows that name their file in the data column. */
	public static class MediaProvider extends ContentProvider {
		/**
		 * Static so a test can change the row the provider returns without holding the instance
		 * Robolectric creates.
		 */
		static String path;
		static String column = MediaStore.Images.Media.DATA;
		public boolean onCreate() { return true; }
		/**
		 * The URI and arguments are not read; every query returns one row with a single column.
		 */
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(new String[] { column });
			cursor.addRow(new Object[] { path });
			return cursor;
		}
		public String getType(Uri uri) { return "image/png"; }
		public Uri insert(Uri uri, ContentValues values) { return null; }
		public int delete(Uri uri, String selection, String[] args) { return 0; }
		public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	@Test
	public void clipboardTextAndImage() throws Exception {
		Page page = new Page();
		page.call("Clipboard", "setText", new JSONObject().put("text", "copied"));
		// The copied text comes back under the key "url".
		assertEquals("copied", page.callForJson("Clipboard", "getText", new JSONObject()).get("url"));
		assertEquals("true", page.call("Clipboard", "isImageSupported", new JSONObject())[1]);
		// text is no image
		assertEquals("OK", page.call("Clipboard", "saveImageClipboardToDisk", new JSONObject())[0]);

		File image = new File(page.activity.getCacheDir(), "shot.png");
		Files.write(image.toPath(), new byte[] { 1, 2, 3 });
		MediaProvider.path = image.getAbsolutePath();
		Robolectric.setupContentProvider(MediaProvider.class, "media");
		ClipboardManager clipboard = (ClipboardManager) page.activity.getSystemService(Context.CLIPBOARD_SERVICE);
		clipboard.setPrimaryClip(ClipData.newRawUri("image", Uri.parse("content://media/external/images/media/1")));
		String saved = page.call("Clipboard", "saveImageClipboardToDisk", new JSONObject())[1];
		// The image is saved as clipboard.png in the files folder; its length of 3 matches the
		// three bytes written above.
		assertEquals(new File(page.activity.getFilesDir(), "clipboard.png").getAbsolutePath(), saved);
		assertEquals(3, new File(saved).length());
		// a row that names no file is no image
		MediaProvider.column = "other";
		assertEquals("OK", page.call("Clipboard", "saveImageClipboardToDisk", new JSONObject())[0]);
		// Restored because a static field keeps its value for later tests in the same run.
		MediaProvider.column = MediaStore.Images.Media.DATA;
	}

	@Test
	public void externalBrowserOpensUrlsThroughAChooserUnlessAnOfficeApp() throws Exception {
		Page page = new Page();
		page.call("ExternalBrowser", "openUrl", new JSONObject().put("url", "https://example.com"));
		Intent chooser = shadowOf(page.activity).getNextStartedActivity();
		// A plain URL opens through a chooser titled choose_browser, which wraps a view intent for
		// that URL.
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals(page.activity.getString(R.string.choose_browser), chooser.getStringExtra(Intent.EXTRA_TITLE));
		assertEquals(Uri.parse("https://example.com"), ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getData());
		page.call("ExternalBrowser", "openUrl", new JSONObject().put("url", "ms-word:ofe|u|https://x/a.docx").put("officeApp", true));
		// An office-app URL starts a view intent directly, with no chooser.
		assertEquals(Intent.ACTION_VIEW, shadowOf(page.activity).getNextStartedActivity().getAction());

		JSONObject word = new JSONObject().put("officeApp", true).put("packageName", "com.microsoft.office.word");
		// An office app counts as able to open only once its package is installed; with no office
		// app named, the answer is true.
		assertFalse(page.callForJson("ExternalBrowser", "canOpenUrl", word).getBoolean("canOpen"));
		assertTrue(page.callForJson("ExternalBrowser", "canOpenUrl", new JSONObject()).getBoolean("canOpen"));
		PackageInfo info = new PackageInfo();
		info.packageName = "com.microsoft.office.word";
		shadowOf(page.activity.getPackageManager()).installPackage(info);
		assertTrue(page.callForJson("ExternalBrowser", "canOpenUrl", word).getBoolean("canOpen"));
	}

	@Test
	public void badgeKeyboardAndProxy() throws Exception {
		Page page = new Page();
		assertEquals("true", page.call("Icons", "setBadge", new JSONObject().put("count", 3))[1]);

		InputMethodManager imm = (InputMethodManager) page.activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		page.call("Keyboard", "openKeyboard", new JSONObject());
		assertTrue(shadowOf(imm).isSoftInputVisible());
		page.call("Keyboard", "closeKeyboard", new JSONObject());
		assertFalse(shadowOf(imm).isSoftInputVisible());
		page.call("Keyboard", "toggleKeyboard", new JSONObject());
		// Toggling after a close shows the keyboard again.
		assertTrue(shadowOf(imm).isSoftInputVisible());

		System.setProperty("https.proxyHost", "secure.proxy");
		System.setProperty("https.proxyPort", "8443");
		JSONObject proxy = page.callForJson("SystemProxy", "getProxySettings", new JSONObject());
		// With only the https properties set, they are reported: secure.proxy:8443.
		assertEquals("secure.proxy:8443", proxy.get("host") + ":" + proxy.get("port"));
		System.setProperty("http.proxyHost", "proxy.local");
		System.setProperty("http.proxyPort", "3128");
		proxy = page.callForJson("SystemProxy", "getProxySettings", new JSONObject());
		// Once the http properties are also set, they are reported instead: proxy.local:3128.
		assertEquals("proxy.local:3128", proxy.get("host") + ":" + proxy.get("port"));
		// System properties outlive the test, so all four are cleared.
		for (String key : new String[] { "http.proxyHost", "http.proxyPort", "https.proxyHost", "https.proxyPort" })
			System.clearProperty(key);

		page.call("SystemProxy", "openWifiSettings", new JSONObject());
		assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(page.activity).getNextStartedActivity().getAction());
	}
}
