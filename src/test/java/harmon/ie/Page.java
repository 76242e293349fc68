package harmon.ie;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.JsPromptResult;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.cordova.ExposedJsApi;
import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowWebView;

/**
 * Plays the page's part: starts MainActivity and calls the plugins through the web view's
 * _cordovaNative bridge as cordova.js does, decoding the answers that come back.
 */
public class Page {
	public final ActivityController<? extends HarmonieMain> controller;
	public final HarmonieMain activity;
	public final WebView webView;
	private final ExposedJsApi bridge;
	private final int secret;
	/** Answers that came back: callbackId, status, payload, payload as JSON */
	final List<String[]> answers = new ArrayList<>();
	/** Scripts that the bridge sent to the page */
	final List<String> scripts = new ArrayList<>();
	private int calls = 0;

	public Page(Intent intent) throws Exception {
		this(MainActivity.class, intent);
	}

	public Page(Class<? extends HarmonieMain> activityClass, Intent intent) throws Exception {
		// each test has its own files: the loggers reopen theirs there
		harmon.ie.services.Harmonie.closeLogs();
		controller = Robolectric.buildActivity(activityClass, intent).setup();
		activity = controller.get();
		webView = (WebView) HarmonieMain.getAppView().getView();
		ShadowWebView shadow = shadowOf(webView);
		bridge = (ExposedJsApi) shadow.getJavascriptInterface("_cordovaNative");
		// cordova.js asks for the bridge secret with prompt('', 'gap_init:' + mode); mode 0 polls
		JsPromptResult result = new JsPromptResult(r -> { });
		shadow.getWebChromeClient().onJsPrompt(webView, "file:///android_asset/www/index.html", "", "gap_init:0", result);
		secret = Integer.parseInt(result.getStringResult());
	}

	public Page() throws Exception {
		this(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
	}

	/** Sends a call; its answers are found by the returned callback id. */
	public String send(String service, String action, Object args) throws Exception {
		String callbackId = service + (++calls);
		decode(bridge.exec(secret, service, action, callbackId, new JSONArray().put(args).toString()));
		return callbackId;
	}

	/** Collects what came back so far, keeping the main looper running. */
	public void poll() throws Exception {
		idle();
		decode(bridge.retrieveJsMessages(secret, false));
	}

	/** Calls and waits for the first answer: {status, payload}. */
	public String[] call(String service, String action, Object args) throws Exception {
		return answer(send(service, action, args));
	}

	public JSONObject callForJson(String service, String action, Object args) throws Exception {
		String[] answer = call(service, action, args);
		if (!answer[0].equals("OK"))
			throw new AssertionError(service + "." + action + " answered " + answer[0] + " " + answer[1]);
		return new JSONObject(answer[1]);
	}

	/** Polls, keeping the main looper running, until what returns something that is not null. */
	private <T> T waitFor(String what, java.util.concurrent.Callable<T> found) throws Exception {
		for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(5)) {
			poll();
			T result = found.call();
			if (result != null)
				return result;
		}
		throw new AssertionError("no " + what);
	}

	/** Waits for the next answer to callbackId. */
	public String[] answer(String callbackId) throws Exception {
		return waitFor("answer for " + callbackId, () -> {
			for (String[] answer : answers) {
				if (answer[0].equals(callbackId)) {
					answers.remove(answer);
					return Arrays.copyOfRange(answer, 1, 4);
				}
			}
			return null;
		});
	}

	/** Waits for the next activity that the app starts for a result. */
	public IntentForResult started() throws Exception {
		return waitFor("activity started", () -> shadowOf(activity).getNextStartedActivityForResult());
	}

	/** Waits for a dialog to show. */
	public android.app.Dialog dialog() throws Exception {
		return waitFor("dialog shown", () -> {
			android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
			return dialog != null && dialog.isShowing() ? dialog : null;
		});
	}

	/** The other app returns to the one that started it. */
	public void returns(IntentForResult started, int resultCode) {
		shadowOf(activity).receiveResult(started.intent, resultCode, null);
	}

	public void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** What was last run in the page, e.g. a document event. */
	public String lastScript() {
		idle();
		return shadowOf(webView).getLastLoadedUrl();
	}

	private static final String[] STATUS = { "NO_RESULT", "OK", "CLASS_NOT_FOUND_EXCEPTION", "ILLEGAL_ACCESS_EXCEPTION",
			"INSTANTIATION_EXCEPTION", "MALFORMED_URL_EXCEPTION", "IO_EXCEPTION", "INVALID_ACTION", "JSON_EXCEPTION", "ERROR" };

	/** Decodes NativeToJsMessageQueue's packed messages: "len message" each. */
	private void decode(String packed) {
		while (packed != null && !packed.isEmpty() && !packed.equals("*")) {
			int space = packed.indexOf(' ');
			int length = Integer.parseInt(packed.substring(0, space));
			String message = packed.substring(space + 1, space + 1 + length);
			packed = packed.substring(space + 1 + length);
			if (message.charAt(0) == 'J') {
				scripts.add(message.substring(1));
				continue;
			}
			// S|F, keepCallback, status, ' ', callbackId, ' ', payload
			int first = message.indexOf(' ');
			int second = message.indexOf(' ', first + 1);
			int status = Integer.parseInt(message.substring(2, first));
			String payload = message.substring(second + 1);
			String json = payload;
			switch (payload.charAt(0)) {
			case 's':
				payload = payload.substring(1);
				json = JSONObject.quote(payload);
				break;
			case 'n':
				payload = json = payload.substring(1);
				break;
			case 't':
				payload = json = "true";
				break;
			case 'f':
				payload = json = "false";
				break;
			case 'N':
				payload = json = "null";
				break;
			default:
			}
			answers.add(new String[] { message.substring(first + 1, second), STATUS[status], payload, json });
		}
	}
}
