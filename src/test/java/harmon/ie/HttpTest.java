/*
 * Robolectric tests that drive the HttpRequest plugin and the web view client against a JDK
 * HttpServer on a free loopback port. handle() serves a fixed set of paths. Its echo reply spells
 * out the method, URI, chosen headers, cookie and body, so assertions can see exactly what the
 * client sent. @Before starts the server and a Page. @After stops the server and sets the static
 * global proxy back to none. send() asks for no proxy unless a test supplies one.
 */
package harmon.ie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.CookieManager;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import harmon.ie.core.IOUtils;
import harmon.ie.core.proxy.GlobalProxyFactory;
import harmon.ie.cordova.HarmonieWebViewClient;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import jcifs.ntlmssp.Type1Message;
import jcifs.ntlmssp.Type2Message;
import jcifs.ntlmssp.Type3Message;
import jcifs.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpTest {
	/**
	 * These fields are recreated for each test by start(); base is the server's http URL without a
	 * trailing slash.
	 */
	private HttpServer server;
	private String base;
	private Page page;

	/**
	 * Sends the body as UTF-8 and declares its byte length. For an empty body that length is 0,
	 * which the JDK server treats as a chunked response. Closing the exchange ends the response.
	 */
	private static void reply(HttpExchange exchange, int status, String body) throws java.io.IOException {
		byte[] bytes = body.getBytes("UTF-8");
		exchange.sendResponseHeaders(status, bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}

	/** Answers: /echo what it got, /redirect to /echo, /cookie a cookie, /basic and /ntlm behind credentials. */
	private static void handle(HttpExchange exchange) throws java.io.IOException {
		String path = exchange.getRequestURI().getPath();
		String auth = exchange.getRequestHeaders().getFirst("Authorization");
		// The redirect points to the relative path /echo, so a client that follows it must resolve
		// the path against the request URL.
		if (path.equals("/redirect")) {
			exchange.getResponseHeaders().add("Location", "/echo");
			reply(exchange, 302, "");
		} else if (path.equals("/basic") && !("Basic " + Base64.encode("ann:pw".getBytes())).equals(auth)) {
			exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"site\"");
			reply(exchange, 401, "denied");
		} else if (path.equals("/ntlm")) {
			byte[] message = auth == null ? null : Base64.decode(auth.substring(5));
			if (message == null || message[8] == 1) {
				Type2Message type2 = message == null ? null : new Type2Message(new Type1Message(message), new byte[] { 1, 2, 3, 4, 5, 6, 7, 8 }, "CORP");
				if (type2 != null)
					type2.setTargetInformation(new byte[4]);
				exchange.getResponseHeaders().add("WWW-Authenticate", type2 == null ? "NTLM" : "NTLM " + Base64.encode(type2.toByteArray()));
				reply(exchange, 401, "denied");
			} else {
				Type3Message type3 = new Type3Message(message);
				reply(exchange, 200, type3.getDomain() + "\\" + type3.getUser());
			}
		} else {
			// The echo branch also serves every path not matched above, such as
			// /echo/report%20one.txt.
			exchange.getResponseHeaders().add("X-Server", "test");
			exchange.getResponseHeaders().add("Content-Type", "text/plain; charset=utf-8");
			// Adding two separate Set-Cookie headers lets the tests check how the client joins
			// them.
			if (path.equals("/cookie")) {
				exchange.getResponseHeaders().add("Set-Cookie", "session=abc");
				exchange.getResponseHeaders().add("Set-Cookie", "theme=dark");
			}
			// A missing header prints as null, which is what the cookie=null assertion on the
			// first /cookie request relies on.
			String cookie = exchange.getRequestHeaders().getFirst("Cookie");
			reply(exchange, 200, exchange.getRequestMethod() + " " + exchange.getRequestURI() + " ua=" + exchange.getRequestHeaders().getFirst("User-Agent")
					+ " x=" + exchange.getRequestHeaders().getFirst("X-Test") + " depth=" + exchange.getRequestHeaders().getFirst("Depth")
					+ " cookie=" + cookie + " body=" + new String(IOUtils.readAsBinary(exchange.getRequestBody(), true), "UTF-8"));
		}
	}

	@Before
	public void start() throws Exception {
		// Port 0 lets the system pick a free port, and base is built from the port that was
		// actually bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", HttpTest::handle);
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		page = new Page();
	}

	@After
	public void stop() {
		server.stop(0);
		// GlobalProxyFactory holds static settings, and one test sets them itself, so they are
		// reset here for the tests that follow.
		GlobalProxyFactory.setProxySettings("none", "", "", "", "");
	}

	private JSONObject send(JSONObject args) throws Exception {
		// Each request asks for no proxy explicitly; tests that exercise a proxy pass their own
		// entry.
		if (!args.has("proxy"))
			args.put("proxy", new JSONObject().put("type", "none"));
		return page.callForJson("HttpRequest", "send", new JSONObject().put("requestArgs", args));
	}

	private JSONObject request(String method, String path) throws Exception {
		return new JSONObject().put("url", base + path).put("method", method);
	}

	@Test
	public void requestsAnswerStatusHeadersAndBodyForEachMethod() throws Exception {
		// Request headers are sent as an array of name/value objects. In the answer, header names
		// come back with only the first letter capitalised, so X-Server is read as X-server.
		JSONObject get = send(request("GET", "/echo?q=1").put("headers", new JSONArray().put(new JSONObject().put("name", "X-Test").put("value", "yes"))));
		assertEquals(200, get.getInt("status"));
		assertEquals("OK", get.get("statusText"));
		assertEquals("test", get.getJSONObject("headers").get("X-server"));
		String text = get.getString("responseText");
		assertTrue(text, text.startsWith("GET /echo?q=1 ua=harmon.ie 1.0.0, android sdk 35") && text.contains(" x=yes "));

		assertTrue(send(request("POST", "/echo").put("body", "posted")).getString("responseText").endsWith("body=posted"));
		Files.write(IOUtils.getFile("body.txt").toPath(), "from file".getBytes());
		assertTrue(send(request("PUT", "/echo").put("bodyFilePath", "body.txt")).getString("responseText").matches("PUT .*body=from file"));
		assertTrue(send(request("DELETE", "/echo").put("body", "gone")).getString("responseText").matches("DELETE .*body=gone"));
		// The test sends PROPFIND without a Depth header, and the echo shows depth=1, so the
		// plugin adds it.
		assertTrue(send(request("PROPFIND", "/echo")).getString("responseText").matches("PROPFIND .* depth=1 .*"));

		// Without targetPath, the response is saved in the temporary directory under the decoded
		// last URL segment: report%20one.txt becomes "report one.txt".
		JSONObject saved = send(request("GET", "/echo/report%20one.txt").put("saveResponseToFile", true));
		assertEquals(new File(IOUtils.getTemporaryDir(), "report one.txt").getAbsolutePath(), saved.get("responseFilePath"));
		saved = send(request("GET", "/echo").put("saveResponseToFile", true).put("targetPath", "out/a.txt"));
		assertTrue(IOUtils.readAsString(new File(saved.getString("responseFilePath"))).startsWith("GET /echo"));

		// Redirects are followed by default, so /redirect ends at /echo. With autoRedirect false,
		// the 302 itself is returned.
		assertTrue(send(request("GET", "/redirect")).getString("responseText").startsWith("GET /echo"));
		assertEquals(302, send(request("GET", "/redirect").put("autoRedirect", false)).getInt("status"));

		// The first request carries no cookie. The two Set-Cookie headers come back joined with ",
		// ", CookieManager stores them joined with "; ", and the next request to the site sends
		// them.
		JSONObject cookie = send(request("GET", "/cookie"));
		assertTrue(cookie.getString("responseText").contains("cookie=null"));
		assertEquals("session=abc, theme=dark", cookie.getJSONObject("headers").get("Set-cookie"));
		assertEquals("session=abc; theme=dark", CookieManager.getInstance().getCookie(base + "/cookie"));
		assertTrue(send(request("GET", "/cookie")).getString("responseText").contains("cookie=session=abc"));

		// For an unreachable host the call still answers OK, with status 0 and the localized
		// connection-failure text as statusText.
		JSONObject unknown = send(new JSONObject().put("url", "http://nowhere.invalid/"));
		assertEquals(0, unknown.getInt("status"));
		assertEquals(page.activity.getString(R.string.the_operation_couldn_t_be_completed_a_connection_failure_occurred_error_0_), unknown.get("statusText"));

		assertEquals("OK", page.call("HttpRequest", "abort", new JSONObject())[0]);
		assertEquals("OK", page.call("HttpRequest", "clearURLCache", new JSONObject().put("url", base + "/")
				.put("domains", new JSONArray().put("127.0.0.1")))[0]);
	}

	@Test
	public void basicAndNtlmCredentialsAndProxy() throws Exception {
		// A 401 comes back as an ordinary answer with that status; with credentials the request
		// reaches the echo and gets 200.
		assertEquals(401, send(request("GET", "/basic")).getInt("status"));
		assertEquals(200, send(request("GET", "/basic").put("user", "ann").put("password", "pw")).getInt("status"));
		assertEquals("CORP\\ann", send(request("GET", "/ntlm").put("user", "CORP\\ann").put("password", "pw")).get("responseText"));

		JSONObject proxy = new JSONObject().put("type", "manual").put("host", "127.0.0.1").put("port", "" + server.getAddress().getPort());
		String text = send(new JSONObject().put("url", "http://nowhere.invalid/page").put("proxy", proxy)).getString("responseText");
		assertTrue(text, text.startsWith("GET http://nowhere.invalid/page"));
	}

	@Test
	public void httpsWithAndWithoutValidation() throws Exception {
		// keytool from the running JDK makes a self-signed RSA key in a PKCS12 file, named for
		// localhost and 127.0.0.1. waitFor() makes sure the file exists before it is loaded.
		File keystore = new File(page.activity.getCacheDir(), "server.p12");
		new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "server", "-keyalg", "RSA",
				"-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-storetype", "PKCS12",
				"-keystore", keystore.getPath(), "-storepass", "secret", "-keypass", "secret").inheritIO().start().waitFor();
		KeyStore keys = KeyStore.getInstance("PKCS12");
		keys.load(new FileInputStream(keystore), "secret".toCharArray());
		KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		factory.init(keys, "secret".toCharArray());
		SSLContext context = SSLContext.getInstance("TLS");
		// Null trust managers and a null random source select the JSSE defaults; only the server's
		// own key managers are needed.
		context.init(factory.getKeyManagers(), null, null);
		HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(context));
		https.createContext("/", HttpTest::handle);
		https.start();
		try {
			// The URL names localhost to match the certificate's subject.
			String url = "https://localhost:" + https.getAddress().getPort() + "/echo";
			// With validateSSL false, the self-signed certificate is accepted and the echo comes
			// back.
			assertTrue(send(new JSONObject().put("url", url).put("validateSSL", false)).getString("responseText").startsWith("GET /echo"));
			// the validating factory connects; under Robolectric Android's SSL stack stops where it sets the SNI host name
			String[] validated = page.call("HttpRequest", "send", new JSONObject().put("requestArgs",
					new JSONObject().put("url", url).put("proxy", new JSONObject().put("type", "none"))));
			// The bridge reports the exception as an ERROR answer with its message as payload,
			// which is why the check is on that text.
			assertEquals("ERROR", validated[0]);
			assertTrue(validated[1], validated[1].contains("cannot be cast to class com.android.org.conscrypt.OpenSSLSocketImpl"));
		} finally {
			// Stopping the HTTPS server in finally frees its port even when an assertion fails.
			https.stop(0);
		}
	}

	@Test
	public void webViewClientDialsPhoneLinksAndLoadsCredentialedDomainsThroughTheClient() throws Exception {
		WebViewClient client = shadowOf(page.webView).getWebViewClient();
		// The tel link is handled (the method returns true) by starting ACTION_DIAL with the
		// spaces removed: "tel:+1 555 0100" becomes tel:+15550100.
		assertTrue(client.shouldOverrideUrlLoading(page.webView, "tel:+1 555 0100"));
		Intent dial = shadowOf(page.activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals(Uri.parse("tel:+15550100"), dial.getData());

		GlobalProxyFactory.setProxySettings("none", "", "", "", "");
		// site names localhost while base uses 127.0.0.1. Both reach the same server, but the
		// credential is stored for localhost only, so the request through base is not intercepted
		// and returns null.
		String site = "http://localhost:" + server.getAddress().getPort();
		HarmonieWebViewClient.addCredential(site + "/", "ann", "pw");
		// The client fetches the page itself with the stored credential, so /basic passes and the
		// echo comes back. Content-Type "text/plain; charset=utf-8" is split into the MIME type
		// text/plain and the encoding UTF-8.
		WebResourceResponse response = client.shouldInterceptRequest(page.webView, site + "/basic");
		assertEquals("GET /basic", new String(IOUtils.readAsBinary(response.getData(), true), "UTF-8").substring(0, 10));
		assertEquals("text/plain UTF-8 200", response.getMimeType() + " " + response.getEncoding() + " " + response.getStatusCode());
		assertNull(client.shouldInterceptRequest(page.webView, base + "/basic"));
		// a host that merely contains the domain gets no credentials
		assertNull(client.shouldInterceptRequest(page.webView, "http://notlocalhost:" + server.getAddress().getPort() + "/basic"));
		// Adding a credential for the same site again replaces the password. The request is still
		// intercepted, and the server's 401 is passed through as the status.
		HarmonieWebViewClient.addCredential(site + "/", "ann", "wrong");
		assertEquals(401, client.shouldInterceptRequest(page.webView, site + "/basic").getStatusCode());
	}
}
