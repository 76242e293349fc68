/*
 * Robolectric tests that check which providers a hosting app can install and what the library
 * logs. Each test builds a Page, which starts the activity and reaches the plugins through the web
 * view's bridge. Network, IO and mail providers are installed through static Harmonie setters.
 * Because those setters hold static state, the @After method clears them after every test. Log
 * assertions read the log files back from disk, so they see exactly what the loggers wrote.
 */
package harmon.ie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Pair;
import android.webkit.ConsoleMessage;

import harmon.ie.services.Harmonie;
import harmon.ie.services.network.Response;
import harmon.ie.services.providers.HarmonieIOProvider;
import harmon.ie.services.providers.HarmonieServices;
import harmon.ie.services.providers.mail.InternalMailProvider;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Robolectric supplies the Android framework, so the activity, web view and files directory all
 * exist without a device.
 */
@RunWith(RobolectricTestRunner.class)
public class HostingTest {

	/** An app that hosts harmon.ie: its activity is not MainActivity. */
	public static class HostedActivity extends HarmonieMain {
	}

	/**
	 * The providers live in static fields, so they outlive the test instance. Passing null for all
	 * three after each test keeps one test's providers from still being set when the next test
	 * runs.
	 */
	@After
	public void removeProviders() {
		Harmonie.setNetworkProvider(null);
		Harmonie.setIOProvider(null);
		Harmonie.setMailProvider(null);
	}

	/**
	 * Finds the log file by its base name among Harmonie.getLogFiles() and returns its contents
	 * decoded as UTF-8. If no such file exists it returns an empty string, so contains-assertions
	 * fail instead of throwing.
	 */
	private static String log(String name) throws Exception {
		for (File file : Harmonie.getLogFiles())
			if (file.getName().equals(name + ".log"))
				return new String(Files.readAllBytes(file.toPath()), "UTF-8");
		return "";
	}

	/**
	 * Builds the payload that the Logger plugin's log action takes: a numeric level and the
	 * message text.
	 */
	private static JSONObject message(int level, String text) throws Exception {
		return new JSONObject().put("level", level).put("message", text);
	}

	@Test
	public void logMessagesLandInTheLogFilesAtTheirLevel() throws Exception {
		// The traced levels map as follows: 3 goes to ERROR_LEVEL, 4 to WARNING_LEVEL and 6 to
		// INFO_LEVEL. Level 7 is dropped while debug is off. Level 9 is unknown, so it is written
		// to the js log as INFO_LEVEL and a warning about it goes to the native log.
		Page page = new Page();
		page.call("Logger", "log", message(3, "an error"));
		page.call("Logger", "log", message(4, "a warning"));
		page.call("Logger", "log", message(6, "an info"));
		page.call("Logger", "log", message(7, "a debug"));
		page.call("Logger", "log", message(9, "an odd one"));
		String js = log("js");
		assertTrue(js.contains("ERROR_LEVEL an error") && js.contains("WARNING_LEVEL a warning"));
		assertTrue(js.contains("INFO_LEVEL an info") && js.contains("INFO_LEVEL an odd one"));
		assertFalse(js.contains("a debug"));
		assertTrue(log("native").contains("WARNING_LEVEL Unknown Log Level 9! Showing as info:an odd one"));

		// Passing "ui" as true turns on debug output in the js log, and the native log then
		// records that "js" was set to true.
		JSONObject levels = new JSONObject().put("ui", true).put("network", 1).put("general", false);
		page.call("Logger", "setLoggingLevels", levels);
		page.call("Logger", "log", message(7, "debug on"));
		// put mutates the same object, so this second call sends ui 0 while network and general
		// keep their values; debug output stops.
		page.call("Logger", "setLoggingLevels", levels.put("ui", 0));
		page.call("Logger", "log", message(7, "debug off"));
		assertTrue(log("js").contains("DEBUG_LEVEL debug on"));
		assertFalse(log("js").contains("debug off"));
		assertTrue(log("native").contains("Set level \"js\" log to true"));

		// Messages from the page's console reach the log through the web chrome client. They are
		// prefixed with the last segment of the source path and the line number, so this one
		// appears as app.js(12).
		shadowOf(page.webView).getWebChromeClient().onConsoleMessage(new ConsoleMessage("from the page",
				"file:///android_asset/www/app.js", 12, ConsoleMessage.MessageLevel.ERROR));
		assertTrue(log("js").contains("ERROR_LEVEL app.js(12): from the page"));

		// Calling readFile without localFilePath fails. The JSONException is written to the native
		// log together with its stack trace, hence the "\n\tat " check.
		page.call("File", "readFile", new JSONObject());
		assertTrue(log("native").contains("org.json.JSONException: No value for localFilePath\n\tat "));
		// Once closed, the logs are still listed, and js.log sits under logs/ in the app's files
		// directory.
		Harmonie.closeLogs();
		assertTrue(Arrays.asList(Harmonie.getLogFiles()).contains(new File(page.activity.getFilesDir(), "logs/js.log")));
	}

	@Test
	public void providersSetByTheHostingAppAreTheOnesThePluginsUse() throws Exception {
		Page page = new Page();
		// The plugin turns the host's Response into its answer. The status code becomes status,
		// the reason phrase becomes statusText, the header pairs go into the headers object and
		// the content becomes responseText.
		Harmonie.setNetworkProvider(request -> new Response() {
			public int getStatusCode() { return 203; }
			public String getReasonPhrase() { return "From host " + request.getUrl(); }
			@SuppressWarnings("unchecked")
			public Pair<String, String>[] getHeaders() { return new Pair[] { new Pair<>("X-Host", "yes") }; }
			public InputStream getContent() { return new ByteArrayInputStream("hosted".getBytes()); }
		});
		JSONObject response = page.callForJson("HttpRequest", "send",
				new JSONObject().put("requestArgs", new JSONObject().put("url", "https://example.com/a")));
		assertEquals(203, response.getInt("status"));
		assertEquals("From host https://example.com/a", response.get("statusText"));
		assertEquals("yes", response.getJSONObject("headers").get("X-Host"));
		assertEquals("hosted", response.get("responseText"));

		// The relative path a.txt given to writeFile resolves against the root that the host's IO
		// provider returns.
		File root = new File(page.activity.getCacheDir(), "host");
		Harmonie.setIOProvider(new HarmonieIOProvider() {
			public String getRoot() { return root.getAbsolutePath(); }
		});
		page.call("File", "writeFile", new JSONObject().put("localFilePath", "a.txt").put("data", "x"));
		assertTrue(new File(root, "a.txt").exists());

		// Harmonie.finish() finishes the running activity.
		Harmonie.finish();
		assertTrue(page.activity.isFinishing());
	}

	@Test
	public void aHostedAppMailsThroughTheInternalProvider() throws Exception {
		// Starting a subclass other than MainActivity makes isFramework() true, and in that case
		// mail goes through InternalMailProvider.
		Page page = new Page(HostedActivity.class, new Intent());
		assertTrue(HarmonieMain.isFramework());
		assertTrue(HarmonieServices.getMailProvider() instanceof InternalMailProvider);
		// openComposer starts an activity for result. Its EXTRA_INTENT carries the mail intent,
		// which is addressed to the app's own package.
		page.send("Mail", "openComposer", new JSONObject().put("to", "ann@example.com"));
		Intent mail = page.started().intent.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(page.activity.getPackageName(), mail.getPackage());
	}

	@Test
	public void theDatabaseProviderOpensAnSQLiteDatabaseAtTheFile() throws Exception {
		// The Page is built only for its side effect of starting the activity before the context
		// and the database provider are used.
		new Page();
		File file = new File(HarmonieMain.getContext().getFilesDir(), "app.db");
		// The provider returns an Object that is cast to SQLiteDatabase. Creating a table,
		// inserting a row and finding it again shows the database works, and the final check shows
		// it is backed by the given file.
		SQLiteDatabase db = (SQLiteDatabase) HarmonieServices.getDbProvider().openOrCreateDatabase(file);
		db.execSQL("CREATE TABLE item (name TEXT)");
		db.execSQL("INSERT INTO item (name) VALUES (?)", new Object[] { "one" });
		Cursor cursor = db.rawQuery("SELECT name FROM item WHERE name = ?", new String[] { "one" });
		assertTrue(cursor.moveToFirst());
		cursor.close();
		db.close();
		assertTrue(file.exists());
	}
}
