/*
 * Robolectric tests for the KeyChain, Encryption, License, LocaleManager, Provisioning, Contacts
 * and DNSLookup plugins. Each test builds a fresh Page and reads answers as status and payload,
 * parsing the payload as JSON where needed. Where a plugin reads from the device or the host, the
 * test supplies that side itself. It registers an in-memory ContentProvider under the contacts
 * authority. It runs a UDP DNS responder thread selected through the dns.server property. It sets
 * a provisioning provider and clears it again right after the call.
 */
package harmon.ie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;

import harmon.ie.services.Harmonie;
import harmon.ie.services.provisioning.DefaultSiteConfiguration;
import harmon.ie.services.provisioning.SiteConfiguration;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.xbill.DNS.DClass;
import org.xbill.DNS.Flags;
import org.xbill.DNS.Lookup;
import org.xbill.DNS.Message;
import org.xbill.DNS.Rcode;
import org.xbill.DNS.Section;
import org.xbill.DNS.TXTRecord;

@RunWith(RobolectricTestRunner.class)
public class ServicesTest {

	/**
	 * KeyChain actions take {items:[{user, url, password}]}. Passing a null password makes
	 * org.json drop the key, so restore and remove requests carry no password.
	 */
	private static JSONObject item(String user, String url, String password) throws Exception {
		JSONObject item = new JSONObject().put("user", user).put("url", url).put("password", password);
		return new JSONObject().put("items", new JSONArray().put(item));
	}

	@Test
	public void keychainRestoresWhatWasStoredUntilRemovedAndEncryptionRoundTrips() throws Exception {
		Page page = new Page();
		// Storing and then restoring with the same user and URL returns the password with success
		// true; a different user at the same URL gets success false.
		page.call("KeyChain", "store", item("ann", "https://site", "secret"));
		JSONObject restored = new JSONArray(page.call("KeyChain", "restore", item("ann", "https://site", null))[1]).getJSONObject(0);
		assertEquals("secret", restored.get("password"));
		assertEquals(true, restored.get("success"));
		assertEquals(false, new JSONArray(page.call("KeyChain", "restore", item("bob", "https://site", null))[1]).getJSONObject(0).get("success"));
		// After remove, success is false and the password is empty: "false" + " " + "" gives the
		// expected "false ".
		page.call("KeyChain", "remove", item("ann", "https://site", null));
		restored = new JSONArray(page.call("KeyChain", "restore", item("ann", "https://site", null))[1]).getJSONObject(0);
		assertEquals("false ", restored.get("success") + " " + restored.get("password"));

		// The payload of symmetricEncrypt is the cipher text, and decrypting it with the same key
		// returns the original text.
		String cipher = page.call("Encryption", "symmetricEncrypt", new JSONObject().put("text", "plain").put("key", "k"))[1];
		assertEquals("plain", page.call("Encryption", "symmetricDecrypt", new JSONObject().put("text", cipher).put("key", "k"))[1]);
	}

	@Test
	public void licenseThatFailsItsSignatureOrIsMissingIsRefused() throws Exception {
		Page page = new Page();
		// The text uses the license layout of Customer, Expiration date and Key lines. The checker
		// refuses it with ERROR and "Invalid license file".
		String forged = "Customer: Someone\nExpiration date: 1/1/2099 12:00:00 AM\nKey: "
				+ android.util.Base64.encodeToString(new byte[128], android.util.Base64.NO_WRAP) + "\n";
		String[] answer = page.call("License", "checkLicense", new JSONObject().put("licenseText", forged));
		assertEquals("ERROR", answer[0]);
		assertTrue(answer[1].contains("Invalid license file"));
		// The same text read from a file in the files directory through localFilePath is refused
		// as well.
		File file = new File(page.activity.getFilesDir(), "forged.lic");
		Files.write(file.toPath(), forged.getBytes("UTF-8"));
		assertEquals("ERROR", page.call("License", "checkLicense", new JSONObject().put("localFilePath", "forged.lic"))[0]);
		// With neither licenseText nor localFilePath, the error text names
		// HarmonieEnterpriseEdition.lic.
		assertTrue(page.call("License", "checkLicense", new JSONObject())[1].contains("HarmonieEnterpriseEdition.lic"));
	}

	@Test
	public void localeSwitchesTheResourcesAndIsAppliedAtTheNextStart() throws Exception {
		Page page = new Page();
		// setLocale changes the running activity's resources at once. A call without a language
		// answers ERROR.
		page.call("LocaleManager", "setLocale", new JSONObject().put("language", "fr"));
		assertEquals("fr", page.activity.getResources().getConfiguration().locale.getLanguage());
		assertEquals("ERROR", page.call("LocaleManager", "setLocale", new JSONObject())[0]);

		// The resources are switched back to English by hand. A new Page then starts a new
		// activity, which comes up in French again, so the chosen locale is kept and applied on
		// start.
		Configuration english = new Configuration();
		english.locale = Locale.ENGLISH;
		page.activity.getResources().updateConfiguration(english, null);
		page = new Page();
		assertEquals("fr", page.activity.getResources().getConfiguration().locale.getLanguage());
	}

	@Test
	public void provisioningAnswersTheHostingAppsSites() throws Exception {
		Page page = new Page();
		// With no provisioning provider, the payload is an empty string.
		assertEquals("", page.call("Provisioning", "getProvisioningData", new JSONObject())[1]);
		// The provider returns one site built from a URL alone. The JSON shows the values it gets
		// otherwise: its URL as display name, action update, force and useWebApps false, and
		// authMode sso. The provider is cleared right after so other tests do not see it.
		Harmonie.setProvisioningProvider(() -> new SiteConfiguration[] { new DefaultSiteConfiguration("https://site") });
		JSONObject site = page.callForJson("Provisioning", "getProvisioningData", new JSONObject()).getJSONArray("sites").getJSONObject(0);
		Harmonie.setProvisioningProvider(null);
		assertEquals("https://site https://site update false false sso", site.get("url") + " " + site.get("displayName") + " "
				+ site.get("action") + " " + site.get("force") + " " + site.get("useWebApps") + " " + site.get("authMode"));
	}

	/** The device's contacts provider: holds the data rows inserted into it. */
	public static class ContactsProvider extends ContentProvider {
		/**
		 * Every row, whatever its mimetype, lives in this one in-memory table.
		 */
		private SQLiteDatabase db;

		public boolean onCreate() {
			// A null path gives an in-memory database, which is lost when it is closed.
			db = SQLiteDatabase.create(null);
			// The columns follow ContactsContract.Data: row and contact ids, mimetype,
			// display_name and data1 to data15. This lets the plugin's projections and selections
			// over those names resolve.
			StringBuilder columns = new StringBuilder("_id INTEGER PRIMARY KEY, contact_id INTEGER, raw_contact_id INTEGER, mimetype, display_name");
			for (int i = 1; i <= 15; i++)
				columns.append(", data").append(i);
			db.execSQL("CREATE TABLE data (" + columns + ")");
			return true;
		}

		/**
		 * The URI is ignored; projection, selection and order run straight against the data table.
		 */
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			return db.query("data", projection, selection, args, null, null, order);
		}

		public Uri insert(Uri uri, ContentValues values) {
			// The new row id is appended to the given URI; db.insert gives -1 when the row is not
			// added.
			return Uri.withAppendedPath(uri, "" + db.insert("data", null, values));
		}

		/**
		 * These three methods are stubs: no MIME types, and nothing is deleted or updated.
		 */
		public String getType(Uri uri) { return null; }
		public int delete(Uri uri, String selection, String[] args) { return 0; }
		public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	/**
	 * The display name comes from the id: 1 gives the first contact's name and any other id the
	 * second. contact_id and raw_contact_id both take the id.
	 */
	private static void insert(ContentProvider contacts, int id, String mimetype, String data1) {
		ContentValues values = new ContentValues();
		values.put("display_name", id == 1 ? "Ann Smith" : "Bob Jones");
		values.put("contact_id", id);
		values.put("raw_contact_id", id);
		values.put("mimetype", mimetype);
		values.put("data1", data1);
		contacts.insert(ContactsContract.Data.CONTENT_URI, values);
	}

	@Test
	public void contactsSearchFindsTheMatchingContactsOfTheDevice() throws Exception {
		Page page = new Page();
		// Registering under ContactsContract.AUTHORITY routes the plugin's queries here. Contact 1
		// has a name row and an email row, contact 2 a name row only. The filter "Ann" on
		// displayName yields one contact, whose email is merged in from its second row.
		ContactsProvider contacts = Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
		insert(contacts, 1, StructuredName.CONTENT_ITEM_TYPE, "Ann Smith");
		insert(contacts, 1, Email.CONTENT_ITEM_TYPE, "ann@example.com");
		insert(contacts, 2, StructuredName.CONTENT_ITEM_TYPE, "Bob Jones");
		JSONArray found = new JSONArray(page.call("Contacts", "search", new JSONObject()
				.put("fields", new JSONArray().put("displayName"))
				.put("findOptions", new JSONObject().put("filter", "Ann").put("multiple", true)
						.put("desiredFields", new JSONArray().put("displayName").put("emails"))))[1]);
		assertEquals(1, found.length());
		assertEquals("Ann Smith", found.getJSONObject(0).get("displayName"));
		assertEquals("ann@example.com", found.getJSONObject(0).getJSONArray("emails").getJSONObject(0).get("value"));
		// no run-time request in the app: granted at install (target below 23), with the photo files the clipboard reads
		PackageInfo info = page.activity.getPackageManager().getPackageInfo("harmon.ie", PackageManager.GET_PERMISSIONS);
		assertTrue(info.applicationInfo.targetSdkVersion < 23);
		assertTrue(Arrays.asList(info.requestedPermissions).containsAll(Arrays.asList(
				Manifest.permission.READ_CONTACTS, Manifest.permission.READ_EXTERNAL_STORAGE)));
	}

	@Test
	public void dnsLookupAnswersTheTxtStringsOfTheDomain() throws Exception {
		// The socket is bound to a free loopback port. Closing it through try-with-resources makes
		// receive() throw, which ends the responder loop.
		try (DatagramSocket server = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
			Thread responder = new Thread(() -> {
				// answers until the socket closes: example.com has two TXT records, other names none
				try {
					while (true) {
						// 512 bytes is the classic size limit for a DNS message over UDP.
						DatagramPacket packet = new DatagramPacket(new byte[512], 512);
						server.receive(packet);
						Message query = new Message(packet.getData());
						// The reply keeps the query's id, sets the QR (response) flag and repeats
						// the question, as a resolver expects.
						Message reply = new Message(query.getHeader().getID());
						reply.getHeader().setFlag(Flags.QR);
						reply.addRecord(query.getQuestion(), Section.QUESTION);
						if (query.getQuestion().getName().toString().equals("example.com.")) {
							// The first TXT record holds two strings, "v=spf1 " and "-all", and
							// the plugin answers them as the single target "v=spf1 -all". The
							// second record adds "site=x".
							reply.addRecord(new TXTRecord(query.getQuestion().getName(), DClass.IN, 60,
									java.util.Arrays.asList("v=spf1 ", "-all")), Section.ANSWER);
							reply.addRecord(new TXTRecord(query.getQuestion().getName(), DClass.IN, 60, "site=x"), Section.ANSWER);
						} else
							reply.getHeader().setRcode(Rcode.NXDOMAIN);
						byte[] bytes = reply.toWire();
						server.send(new DatagramPacket(bytes, bytes.length, packet.getSocketAddress()));
					}
				} catch (Exception closed) {
				}
			});
			responder.start();
			// dns.server points the default resolver of the DNS library at the responder.
			// refreshDefault() makes it reread the property before the lookup.
			System.setProperty("dns.server", "127.0.0.1:" + server.getLocalPort());
			Lookup.refreshDefault();
			Page page = new Page();
			JSONObject result = page.callForJson("DNSLookup", "resolve", new JSONObject().put("domain", "example.com"));
			assertEquals("[\"v=spf1 -all\",\"site=x\"]", result.getJSONArray("targets").toString());
			assertEquals("[]", page.callForJson("DNSLookup", "resolve", new JSONObject().put("domain", "none.example.com")).getJSONArray("targets").toString());
		} finally {
			// Clearing the property and refreshing again returns later lookups to the system's
			// resolver settings.
			System.clearProperty("dns.server");
			Lookup.refreshDefault();
		}
	}
}
