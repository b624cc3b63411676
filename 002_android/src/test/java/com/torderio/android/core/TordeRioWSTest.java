/*
 * Checks the web-service layer and the time helpers without Harness's shared server. The first
 * test binds its own HttpServer on the manifest's port, records each request's path and decoded
 * query, and answers every request alike. The second test checks Util's UTC time text and chat
 * display format. call drives getTopicInfo and pumps the main looper until a Volley listener
 * fires, and parseQuery turns a raw query string into a map.
 */
package com.torderio.android.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.torderio.android.Harness;
import com.torderio.android.core.data.TordeRioWS;
import com.torderio.android.core.utility.TordeRioPreferences;
import com.torderio.android.core.utility.Util;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class TordeRioWSTest {

	/**
	 * A request goes to the manifest's server (127.0.0.1:8765) with its parameters, the API key
	 * before sign-in and the user's token after it, the language and the version; the answer
	 * reaches the listener.
	 */
	@Test
	public void requestCarriesTokenLanguageAndVersionAndDeliversTheAnswer() throws Exception {
		// The shared server is stopped first because both would need port 8765; the reset then
		// gives a clean SDK state with no stored token.
		Harness.stopServer();
		Harness.reset();
		// Copy-on-write lists, because the handler adds from the server's threads while the test
		// reads from its own.
		final List<String> paths = new CopyOnWriteArrayList<String>();
		final List<Map<String, String>> queries = new CopyOnWriteArrayList<Map<String, String>>();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8765), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				paths.add(exchange.getRequestURI().getPath());
				queries.add(parseQuery(exchange.getRequestURI().getRawQuery()));
				// Every request gets this same body, echoing "t 1" as topicId, so the first answer
				// can be matched to the first request.
				byte[] body = "{\"status\":true,\"errorCode\":0,\"data\":{\"topicId\":\"t 1\"}}".getBytes("UTF-8");
				exchange.getResponseHeaders().set("Content-Type", "application/json");
				// The exact body length is sent as Content-Length before the body is written.
				exchange.sendResponseHeaders(200, body.length);
				exchange.getResponseBody().write(body);
				exchange.close();
			}
		});
		server.start();
		try {
			Context context = RuntimeEnvironment.getApplication();
			TordeRioWS ws = TordeRioWS.getInstance().initialize(context);

			// "t 1" contains a space, so the query must be encoded by the SDK and decode back to
			// "t 1" on the server.
			JSONObject answer = call(ws, "t 1");
			assertEquals("t 1", answer.getJSONObject("data").getString("topicId"));
			assertEquals("/chat/topic", paths.get(0));
			Map<String, String> query = queries.get(0);
			assertEquals("t 1", query.get("topicId"));
			// Before any user token is saved, the API key from the manifest goes out as
			// access_token.
			assertEquals("local-api-key", query.get("access_token"));
			assertEquals("en", query.get("lang"));
			assertEquals("1.0", query.get("version"));

			// Saving a user token changes what every later request sends as access_token, which
			// the second call shows.
			TordeRioPreferences.getInstance().init(context).saveAccessToken("user-token");
			call(ws, "t2");
			assertEquals("user-token", queries.get(1).get("access_token"));
		} finally {
			// stop(0) frees the port at once, even when an assertion failed.
			server.stop(0);
		}
	}

	/**
	 * Stored times are "yyyy-MM-dd HH:mm:ss" in UTC, so their text order is their time order;
	 * printChatTime shows today's as the time only and older ones with the date.
	 */
	@Test
	public void storedTimesSortAsTextAndReadBack() {
		long time = 1433163909000L;
		assertEquals("2015-06-01 13:05:09", Util.parseFullTime(time));
		assertEquals(time, Util.getFullUnixTime("2015-06-01 13:05:09"));
		// A time 20 hours later also sorts later as text, as it must if the stored strings are
		// ordered by time.
		assertTrue(Util.parseFullTime(time).compareTo(Util.parseFullTime(time + 20 * 3600 * 1000L)) < 0);
		// Two instants one second apart still compare in time order as text.
		assertTrue(Util.parseFullTime(1451606399000L).compareTo(Util.parseFullTime(1451606400000L)) < 0);
		// Text that does not parse, and null, both give 0 rather than an exception.
		assertEquals(0, Util.getFullUnixTime("not a time"));
		assertEquals(0, Util.getFullUnixTime(null));

		long now = System.currentTimeMillis();
		// The expectations use the default time zone, so printChatTime shows local time: "HH:mm"
		// for a time from today.
		assertEquals(new SimpleDateFormat("HH:mm", Locale.US).format(new Date(now)), Util.printChatTime(now));
		// A time from an earlier day gets the date in front: "dd/MM/yyyy HH:mm".
		assertEquals(new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.US).format(new Date(time)),
				Util.printChatTime(time));
	}

	/**
	 * The one-element arrays let the anonymous listeners hand back their result. Volley delivers
	 * on the main looper, which Robolectric runs only when told, so the loop idles it every 20 ms
	 * for at most 10 s. It stops as soon as either listener has fired.
	 */
	private static JSONObject call(TordeRioWS ws, String topicId) throws InterruptedException {
		final JSONObject[] answer = new JSONObject[1];
		final VolleyError[] error = new VolleyError[1];
		ws.getTopicInfo("test", topicId, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				answer[0] = response;
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError e) {
				error[0] = e;
			}
		});
		long end = System.currentTimeMillis() + 10000;
		while (answer[0] == null && error[0] == null && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		// Fails with the Volley error in the message when an error came instead of an answer, or
		// with null after the 10 s timeout.
		assertNotNull("no answer, error: " + error[0], answer[0]);
		return answer[0];
	}

	/**
	 * Splits on "&" and then on each pair's first "=", URL-decoding key and value as UTF-8. Every
	 * pair must contain "=", and a repeated key keeps its last value.
	 */
	private static Map<String, String> parseQuery(String rawQuery) throws IOException {
		Map<String, String> query = new HashMap<String, String>();
		for (String pair : rawQuery.split("&")) {
			int eq = pair.indexOf('=');
			query.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		return query;
	}
}
