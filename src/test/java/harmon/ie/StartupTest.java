/*
 * Checks how the app starts through Page under Robolectric. Startup gives the web view the app's
 * engine and clients, loads every configured plugin and the start page, and shows the splash.
 * Calling Startup.appLaunched deletes old temp files, keeps fresh ones and fades the splash. It
 * also hands the launch link to the page as an openurl event. Files shared or opened before launch
 * wait until appLaunched, are copied under the temp folder and reach the page as an upload event.
 * This holds even when another app reports the file name with parent folders.
 */
package harmon.ie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;

import harmon.ie.core.IOUtils;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import harmon.ie.cordova.HarmonieChromeClient;
import harmon.ie.cordova.HarmonieWebViewClient;
import harmon.ie.cordova.HarmonieWebViewEngine;

import org.apache.cordova.Config;
import org.apache.cordova.PluginEntry;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StartupTest {

	/** The splash shows at the first start in a process: each test is one. */
	private static Page startWithSplash(Intent intent) throws Exception {
		// Resets the SplashScreen plugin's private statics: firstShow becomes true and
		// splashDialog null. Each test then starts as if it were the first start in the process,
		// so the splash shows.
		for (String name : new String[] { "firstShow", "splashDialog" }) {
			java.lang.reflect.Field field = org.apache.cordova.splashscreen.SplashScreen.class.getDeclaredField(name);
			field.setAccessible(true);
			field.set(null, name.equals("firstShow") ? true : null);
		}
		return new Page(intent);
	}

	@Test
	public void startsWithEngineClientsPluginsStartPageAndSplash() throws Exception {
		Page page = startWithSplash(new Intent(Intent.ACTION_MAIN));
		assertTrue(HarmonieMain.getAppView().getEngine() instanceof HarmonieWebViewEngine);
		assertTrue(shadowOf(page.webView).getWebViewClient() instanceof HarmonieWebViewClient);
		assertTrue(shadowOf(page.webView).getWebChromeClient() instanceof HarmonieChromeClient);
		// The configuration declares 23 plugins; adding or removing one changes this count. Each
		// entry must also be loaded by the plugin manager, and its service name is the failure
		// message.
		assertEquals(23, Config.getPluginEntries().size());
		for (PluginEntry entry : Config.getPluginEntries())
			assertNotNull(entry.service, HarmonieMain.getAppView().getPluginManager().getPlugin(entry.service));
		assertEquals("file:///android_asset/www/index.html", shadowOf(page.webView).getLastLoadedUrl());
		Dialog splash = ShadowDialog.getLatestDialog();
		assertTrue(splash != null && splash.isShowing());
	}

	/**
	 * Writes text as UTF-8 into dir/name and returns the file.
	 */
	private static File write(File dir, String name, String text) throws Exception {
		File file = new File(dir, name);
		Files.write(file.toPath(), text.getBytes("UTF-8"));
		return file;
	}

	@Test
	public void appLaunchedClearsOldTempFilesHidesSplashAndHandsOnTheLaunchLink() throws Exception {
		Page page = startWithSplash(new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/site")));
		File temp = IOUtils.getTemporaryDir();
		File old = write(temp, "old.txt", "old");
		// Ages this file by two days; the young file keeps the current time, so only the old one
		// should be deleted.
		old.setLastModified(System.currentTimeMillis() - 2 * 24 * 60 * 60 * 1000L);
		File young = write(temp, "young.txt", "young");
		Dialog splash = ShadowDialog.getLatestDialog();
		assertTrue(splash.isShowing());

		// page.call returns the answer fields; the first is the status.
		assertEquals("OK", page.call("Startup", "appLaunched", new org.json.JSONObject())[0]);
		assertFalse(old.exists());
		assertTrue(young.exists());
		// The VIEW intent's link reaches the page as an openurl document event, with slashes
		// escaped by the JSON encoding.
		assertEquals("javascript:cordova.fireDocumentEvent('openurl', {\"url\":\"https:\\/\\/example.com\\/site\"});", page.lastScript());
		// it fades out at once, well before it would hide by itself
		ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
		assertFalse(splash.isShowing());
	}

	@Test
	public void sharedOrOpenedFilesWaitForLaunchThenAreSavedUnderTempAndUploaded() throws Exception {
		Page page = new Page();
		File inbox = IOUtils.getDir("inbox");
		File shared = write(inbox, "report.txt", "shared");
		page.controller.newIntent(new Intent(Intent.ACTION_SEND).setType("text/plain")
				.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(shared)));
		// Before appLaunched the last script is still the start page URL, so the shared file has
		// not been passed on yet.
		assertEquals("file:///android_asset/www/index.html", page.lastScript());

		page.call("Startup", "appLaunched", new org.json.JSONObject());
		File saved = new File(IOUtils.getTemporaryDir(), "report.txt");
		assertEquals("shared", new String(Files.readAllBytes(saved.toPath()), "UTF-8"));
		// The upload event carries the temp copy's path, with slashes escaped as \/.
		assertTrue(page.lastScript().contains("'upload', {\"filePath\":\"" + saved.getAbsolutePath().replace("/", "\\/")));

		File opened = write(inbox, "opened.txt", "opened");
		// A VIEW intent with the app's own content Uri is copied to temp as well, now without
		// waiting, since launch has happened.
		page.controller.newIntent(new Intent(Intent.ACTION_VIEW, HarmonieContentProvider.getContentUri(opened.getAbsolutePath())));
		assertTrue(page.lastScript(), page.lastScript().contains("temp\\/opened.txt"));

		// a name that another app reports with parent folders stays under temp
		org.robolectric.Robolectric.setupContentProvider(ClimbingProvider.class, "other.app");
		File climbing = write(inbox, "climbing.txt", "climbing");
		// The provider reports the name "../climbing.txt", yet the copy must land in temp under
		// its last segment and not where IOUtils.getFile puts that name.
		page.controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("content://other.app" + climbing.getAbsolutePath())));
		assertTrue(page.lastScript(), page.lastScript().contains("temp\\/climbing.txt"));
		assertFalse(IOUtils.getFile("climbing.txt").exists());
	}

	/** Another app's provider, whose display names climb out of the folder they are saved in. */
	public static class ClimbingProvider extends HarmonieContentProvider {
		@Override
		public android.database.Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			android.database.MatrixCursor cursor = new android.database.MatrixCursor(new String[] { android.provider.OpenableColumns.DISPLAY_NAME });
			cursor.addRow(new Object[] { "../" + uri.getLastPathSegment() });
			return cursor;
		}
	}
}
