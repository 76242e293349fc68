/*
 * Drives the app under Robolectric from a script rather than checking anything. It starts a Page
 * with the intent from the app.intent property, or with a launcher intent, then reads the
 * app.script file one JSON step per line. Each step delivers a new intent, answers the last
 * activity started for a result, or sends a service call whose id is recorded in pending. After
 * each step, report polls the page and prints answers, page scripts, new javascript: URLs and
 * started intents. It waits until pending answers arrive or time runs out.
 */
package harmon.ie;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/**
 * Starts the app as Android does and plays the page's part from a JSON-lines file (see README).
 * Not a test: run on its own with -Dtest=StartApp -Dapp.script=FILE [-Dapp.intent=JSON].
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	/**
	 * Created in run and read by every report call.
	 */
	private Page page;
	/**
	 * Maps each id returned by page.send to its "service.action" label, in send order; report
	 * removes ids as answers arrive and keeps waiting while any remain.
	 */
	private final Map<String, String> pending = new LinkedHashMap<>();
	/**
	 * The latest intent started for a result, which a "return" step answers; null until the app
	 * starts one.
	 */
	private IntentForResult lastForResult;
	/**
	 * Kept so the same javascript: URL is printed once, not on every poll.
	 */
	private String lastUrl;

	private static Intent intent(JSONObject json) {
		Intent intent = new Intent(json.optString("action", Intent.ACTION_MAIN));
		if (json.has("data"))
			intent.setDataAndType(Uri.parse(json.optString("data")), json.optString("type", null));
		else if (json.has("type"))
			intent.setType(json.optString("type"));
		if (json.has("stream"))
			intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(json.optString("stream")));
		return intent;
	}

	/** An extra as JSON: intents and Uris, also in a list or array, as their strings. */
	private static Object shown(Object value) {
		// Lists and arrays recurse item by item; everything else goes through JSONObject.wrap.
		if (value instanceof Intent || value instanceof Uri)
			return value.toString();
		if (!(value instanceof List || value instanceof Object[]))
			return JSONObject.wrap(value);
		JSONArray items = new JSONArray();
		for (Object item : value instanceof List ? (List<?>) value : Arrays.asList((Object[]) value))
			items.put(shown(item));
		return items;
	}

	private static void print(Intent intent) throws Exception {
		JSONObject extras = new JSONObject();
		Bundle bundle = intent.getExtras();
		// Keys go through a TreeSet so extras print in a stable sorted order; a null bundle prints
		// as {}.
		for (String key : bundle == null ? new java.util.TreeSet<String>() : new java.util.TreeSet<>(bundle.keySet())) {
			extras.put(key, shown(bundle.get(key)));
		}
		// JSONObject escapes slashes as \/, so they are unescaped to keep URIs readable.
		System.out.println("intent " + intent.getAction() + " " + intent.getType() + " " + intent.getData() + " " + extras.toString().replace("\\/", "/"));
		// A chooser also prints the intent it wraps, on the next line.
		if (Intent.ACTION_CHOOSER.equals(intent.getAction()))
			print((Intent) intent.getParcelableExtra(Intent.EXTRA_INTENT));
	}

	/** Prints what the app did since last time, waiting up to millis for the pending answers. */
	private void report(long millis) throws Exception {
		// Polls every 5 ms and always runs at least one pass, even when nothing is pending.
		for (long end = System.currentTimeMillis() + millis;; Thread.sleep(5)) {
			page.poll();
			// answer[0] is the call id; an id not in pending prints its label as null.
			for (String[] answer : page.answers)
				System.out.println("answer " + pending.get(answer[0]) + " " + answer[1] + " " + answer[3]);
			for (String[] answer : page.answers)
				pending.remove(answer[0]);
			page.answers.clear();
			for (String script : page.scripts)
				System.out.println("page " + script);
			page.scripts.clear();
			String url = shadowOf(page.webView).getLastLoadedUrl();
			if (url != null && url.startsWith("javascript:") && !url.equals(lastUrl))
				System.out.println("page " + url.substring("javascript:".length()));
			lastUrl = url;
			// Drains every started activity so each intent is printed once.
			for (Intent started; (started = shadowOf(page.activity).getNextStartedActivity()) != null;)
				print(started);
			// Only the last intent started for a result is kept for a later "return" step.
			for (IntentForResult started; (started = shadowOf(page.activity).getNextStartedActivityForResult()) != null;)
				lastForResult = started;
			if (pending.isEmpty() || System.currentTimeMillis() > end)
				return;
		}
	}

	@Test
	public void run() throws Exception {
		String launch = System.getProperty("app.intent");
		page = new Page(launch == null ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER) : intent(new JSONObject(launch)));
		for (String line : Files.readAllLines(Paths.get(System.getProperty("app.script")))) {
			if (line.trim().isEmpty())
				continue;
			JSONObject step = new JSONObject(line);
			if (step.has("newIntent"))
				page.controller.newIntent(intent(step.getJSONObject("newIntent")));
			else if (step.has("return"))
				page.returns(lastForResult, step.getInt("return"));
			else
				pending.put(page.send(step.getString("service"), step.getString("action"), step.opt("args")),
						step.getString("service") + "." + step.getString("action"));
			// Each step waits up to 2 s for its answers, and the end of the script waits up to 10
			// s.
			report(2000);
		}
		report(10000);
	}
}
