/*
 * Robolectric tests for the File, ChildrenIteratorCacheStorage, DocumentDelegate, DocumentManager
 * and Mail plugins. They work on the app's own files through paths that IOUtils.getFile resolves.
 * Each plugin action is called through Page, and the tests check its status and message, the
 * intents it starts and the files it leaves behind. Document and mail providers set through
 * Harmonie replace the built-in behaviour, and each test clears them afterwards.
 */
package harmon.ie;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import harmon.ie.core.IOUtils;
import harmon.ie.services.Harmonie;
import harmon.ie.services.providers.HarmonieServices;
import harmon.ie.services.providers.mail.HarmonieMailProvider;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

@RunWith(RobolectricTestRunner.class)
public class FilesTest {

	@After
	public void removeProviders() {
		// The providers are static, so clearing them keeps one test's provider from changing the
		// next test's results.
		Harmonie.setDocumentActionProvider(null);
		Harmonie.setMailProvider(null);
	}

	/**
	 * Takes keys and values in turn; an odd number of arguments throws
	 * ArrayIndexOutOfBoundsException on the last key.
	 */
	private static JSONObject json(Object... pairs) throws Exception {
		JSONObject json = new JSONObject();
		for (int i = 0; i < pairs.length; i += 2)
			json.put((String) pairs[i], pairs[i + 1]);
		return json;
	}

	private static String read(String path) throws Exception {
		return new String(Files.readAllBytes(IOUtils.getFile(path).toPath()), "UTF-8");
	}

	@Test
	public void fileActionsWorkOnTheAppsFiles() throws Exception {
		Page page = new Page();
		assertEquals("OK", page.call("File", "writeFile", json("localFilePath", "docs/a.txt", "data", "hello world"))[0]);
		assertEquals("hello world", page.callForJson("File", "readFile", json("localFilePath", "docs/a.txt")).get("data"));
		// A tail of 5 keeps the last five characters of "hello world", giving "world".
		assertEquals("world", page.callForJson("File", "readFile",
				json("localFilePath", "docs/a.txt", "config", json("tail", 5))).get("data"));
		assertEquals("ERROR", page.call("File", "readFile", json("localFilePath", "docs/none.txt"))[0]);
		assertEquals("OK", page.call("File", "exists", json("localFilePath", "docs/a.txt"))[0]);
		assertEquals("ERROR", page.call("File", "exists", json("localFilePath", "docs/none.txt"))[0]);

		String[] copy = page.call("File", "copyFile", json("localFilePath", "docs/a.txt", "copyToDir", "copies"));
		assertEquals("OK", copy[0]);
		// copyFile answers with the copy's path, which read resolves again through
		// IOUtils.getFile.
		assertEquals("hello world", read(copy[1]));
		assertEquals("ERROR", page.call("File", "copyFile", json("localFilePath", "docs/none.txt", "copyToDir", "copies"))[0]);
		String[] move = page.call("File", "moveFile", json("localFilePath", "docs/a.txt", "copyToDir", "moved", "newName", "b.txt"));
		assertTrue(move[1].endsWith("moved/b.txt"));
		// "hello world" is 11 bytes, so the copy plus the moved file total 22.
		assertEquals(22, page.callForJson("File", "getTotalSize", json("folder", "copies")).getLong("totalSize")
				+ page.callForJson("File", "getTotalSize", json("folder", "moved")).getLong("totalSize"));

		assertTrue(page.callForJson("File", "getFileUrl", json("localFilePath", "moved/b.txt")).getString("data")
				.startsWith("content://harmon.ie.files/"));
		assertEquals("ERROR", page.call("File", "getFileUrl", json("localFilePath", "docs/none.txt"))[0]);

		// Removing a folder path removes the folder together with its contents.
		assertEquals("OK", page.call("File", "removeFile", json("localFilePath", "docs"))[0]);
		assertFalse(IOUtils.getFile("docs").exists());
		assertEquals("OK", page.call("File", "removeFiles",
				json("localFilePathsArray", new JSONArray().put("copies").put("moved/b.txt")))[0]);
		assertFalse(IOUtils.getFile("copies").exists() || IOUtils.getFile("moved/b.txt").exists());
	}

	@Test
	public void pageCacheReadsBackCountsResetsExpiresAndRefusesOutsideKeys() throws Exception {
		Page page = new Page();
		// A key with no pages starts at a count of 0.
		assertEquals(0, page.callForJson("ChildrenIteratorCacheStorage", "init", json("key", "list")).getInt("totalPageCount"));
		page.call("ChildrenIteratorCacheStorage", "writePage", json("key", "list", "page", 1, "data", "first"));
		page.call("ChildrenIteratorCacheStorage", "writePage", json("key", "list", "page", 2, "data", "second"));
		// "other" was never initialized, so writing a page under it fails.
		assertEquals("ERROR", page.call("ChildrenIteratorCacheStorage", "writePage", json("key", "other", "page", 2, "data", "x"))[0]);
		assertEquals("second", page.call("ChildrenIteratorCacheStorage", "readPage", json("key", "list", "page", 2))[1]);
		// An expirationUnixEpocTime of 1000 keeps both pages, while one a minute ahead of now
		// empties the cache.
		assertEquals(2, page.callForJson("ChildrenIteratorCacheStorage", "init",
				json("key", "list", "expirationUnixEpocTime", 1000)).getInt("totalPageCount"));
		assertEquals(0, page.callForJson("ChildrenIteratorCacheStorage", "init",
				json("key", "list", "expirationUnixEpocTime", System.currentTimeMillis() + 60000)).getInt("totalPageCount"));

		page.call("ChildrenIteratorCacheStorage", "writePage", json("key", "list", "page", 1, "data", "first"));
		// reset clears the page written just before.
		assertEquals(0, page.callForJson("ChildrenIteratorCacheStorage", "init", json("key", "list", "reset", true)).getInt("totalPageCount"));
		// A key that climbs out of the cache folder is refused.
		assertEquals("ERROR", page.call("ChildrenIteratorCacheStorage", "init", json("key", "../files"))[0]);
	}

	@Test
	public void documentDelegateHandsTheFileToTheHostingAppAndUploadsItWhenAsked() throws Exception {
		Page page = new Page();
		File file = IOUtils.getFile(IOUtils.getTemporaryDir(), "doc.docx");
		Files.write(file.toPath(), new byte[] { 1 });
		String[] answer = page.call("DocumentDelegate", "open", json("filePath", file.getAbsolutePath()));
		// With no document action provider, open answers OK with an empty message, hence "OK "
		// with a trailing space.
		assertEquals("OK ", answer[0] + " " + answer[1]);

		ArrayList<String> opened = new ArrayList<>();
		// The provider records the path and reports success, which leads the plugin to upload the
		// file.
		Harmonie.setDocumentActionProvider((path, listener) -> {
			opened.add(path);
			listener.finished(true);
		});
		assertEquals("OK", page.call("DocumentDelegate", "open", json("filePath", file.getAbsolutePath()))[0]);
		assertEquals(file.getAbsolutePath(), opened.get(0));
		File uploaded = new File(IOUtils.getUploadsDir(), "doc.docx");
		// The file is moved into the uploads folder, not copied, so the temp file is gone.
		assertTrue(uploaded.exists() && !file.exists());
		// The upload reaches the page through MainActivity.upload as an 'upload' document event.
		// org.json escapes '/' as '\/', hence the replace.
		assertTrue(page.lastScript().contains("'upload', {\"filePath\":\"" + uploaded.getAbsolutePath().replace("/", "\\/")));
	}

	/**
	 * Adds a component to Robolectric's package manager with one filter for the action and MIME
	 * type, so intent queries find it.
	 */
	private static void installApp(String packageName, String action, String type) throws Exception {
		ComponentName component = new ComponentName(packageName, packageName + ".Main");
		IntentFilter filter = new IntentFilter(action, type);
		shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(component);
		shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(component, filter);
	}

	@Test
	public void documentManagerOffersTheAppsThatViewEditOrReceiveTheFile() throws Exception {
		Page page = new Page();
		installApp("com.viewer", Intent.ACTION_VIEW, "application/pdf");
		installApp("com.editor", Intent.ACTION_EDIT, "application/pdf");
		installApp("com.mailer", Intent.ACTION_SEND, "application/pdf");
		Files.write(IOUtils.getFile("report.pdf").toPath(), new byte[] { 1 });
		// No installed app handles .zzz or .txt, so opening these fails further down.
		Files.write(IOUtils.getFile("notes.zzz").toPath(), new byte[] { 1 });
		Files.write(IOUtils.getFile("notes.txt").toPath(), new byte[] { 1 });
		assertTrue(page.callForJson("DocumentManager", "canOpenFile", json("filePath", "report.pdf")).getBoolean("canOpen"));

		String open = page.send("DocumentManager", "open", json("filePath", "report.pdf"));
		IntentForResult chooser = page.started();
		Intent view = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
		// The edit intent is offered as an initial intent next to the view intent.
		Intent edit = ((Intent[]) chooser.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS))[0];
		assertEquals("com.viewer", view.getPackage());
		assertEquals(Intent.ACTION_EDIT, edit.getAction());
		assertEquals("com.editor", edit.getPackage());
		assertEquals(HarmonieContentProvider.getContentUri("report.pdf"), view.getData());
		assertEquals("application/pdf", view.getType());
		// The URI comes from HarmonieContentProvider, and the read grant lets the chosen app open
		// it through openFile.
		assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
		// Returning RESULT_OK from the chooser completes the open call.
		page.returns(chooser, Activity.RESULT_OK);
		assertEquals("OK", page.answer(open)[0]);

		assertEquals("ERROR", page.call("DocumentManager", "open", json("filePath", "notes.zzz"))[0]);
		assertEquals("ERROR", page.call("DocumentManager", "open", json("filePath", "notes.txt"))[0]);

		page.send("DocumentManager", "share", json("filePath", "report.pdf"));
		Intent send = page.started().intent.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("com.mailer", send.getPackage());
		assertEquals(HarmonieContentProvider.getContentUri("report.pdf"), send.getParcelableExtra(Intent.EXTRA_STREAM));

		// A URL rather than a file path is shared as plain text.
		page.send("DocumentManager", "share", json("filePath", "https://example.com/doc"));
		send = page.started().intent.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("text/plain", send.getType());
		assertEquals("https://example.com/doc", send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void mailComposerGetsRecipientSubjectBodyLinksAndAttachmentsWithLogs() throws Exception {
		Page page = new Page();
		Files.write(IOUtils.getFile("report.pdf").toPath(), new byte[] { 1 });
		// Writes a record before composing, so the log file that attachLog adds exists.
		page.call("Logger", "log", json("level", 6, "message", "before mail"));
		String call = page.send("Mail", "openComposer", json("to", "ann@example.com", "subject", "Report", "body", "See",
				"link", json("caption", "Site", "url", "https://example.com"),
				"attachment", new JSONArray().put(json("localFilePath", "report.pdf")), "attachLog", "true"));
		IntentForResult chooser = page.started();
		Intent mail = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
		// Sending several attachments makes this an ACTION_SEND_MULTIPLE intent.
		assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
		assertArrayEquals(new String[] { "ann@example.com" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals("Report", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		// The link goes into the body as its caption, a colon, a newline and then the URL.
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Site:\nhttps://example.com"));
		ArrayList<Uri> attachments = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		assertEquals(HarmonieContentProvider.getContentUri("report.pdf"), attachments.get(0));
		// The requested file comes first and the log file after it.
		assertTrue(attachments.get(1).getPath().endsWith(".log"));
		page.returns(chooser, Activity.RESULT_OK);
		assertEquals("OK", page.answer(call)[0]);

		// a result of another request fails the mail that waits, and is dropped when none waits
		HarmonieMailProvider mails = (HarmonieMailProvider) HarmonieServices.getMailProvider();
		String waiting = page.send("Mail", "openComposer", json("to", "bob@example.com"));
		page.started();
		// Request code 99 is not the mail's. Here it fails the waiting mail, and the second call
		// finds nothing waiting and passes without error.
		mails.onActivityResult(99, Activity.RESULT_OK, null);
		assertEquals("ERROR", page.answer(waiting)[0]);
		mails.onActivityResult(99, Activity.RESULT_OK, null);

		// A mail provider set through Harmonie takes over sending. Its failure answers ERROR, with
		// the title and message taken from string resources.
		Harmonie.setMailProvider((m, listener) -> listener.sendFinished(false));
		String[] failed = page.call("Mail", "openComposer", json("to", "ann@example.com"));
		assertEquals("ERROR", failed[0]);
		JSONObject data = new JSONObject(failed[1]).getJSONObject("data");
		assertEquals(page.activity.getString(R.string.send_attachment), data.get("title"));
		assertEquals(page.activity.getString(R.string.unable_to_send_the_attachment_), data.get("message"));
	}
}
