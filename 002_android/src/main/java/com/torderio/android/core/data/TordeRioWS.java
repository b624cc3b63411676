/*
 * Singleton facade over the server's HTTP API, which needs initialize with a context before any
 * call. initialize keeps the application context, loads the preferences, sets up the shared queue
 * with its cache and fixes the base URL with a trailing slash. Every endpoint method funnels into
 * the private get. get builds the query, appends access_token, lang and version, and queues a
 * JsonObjectRequest. Sign-in calls authenticate with the app's API key, and the rest use token().
 * The static httpRequest serves blocking downloads outside the queue.
 */
package com.torderio.android.core.data;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;
import com.torderio.android.core.utility.StorageUtil;
import com.torderio.android.core.utility.TordeRioLog;
import com.torderio.android.core.utility.TordeRioPreferences;
import com.torderio.android.core.utility.Util;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.UUID;

/**
 * The game server's web service. Every call is a GET on the server the settings name, with the
 * call's parameters plus access_token, lang and version; the answer (a JSON object) goes to the
 * listener on the main thread. Requests go through TordeRioVolley's queue, tagged with the tag
 * argument so a screen can cancel its own.
 */
public class TordeRioWS {

	/**
	 * Sent as the version parameter on every queued request.
	 */
	private static final String VERSION = "1.0";

	/**
	 * Created under the class lock by getInstance; setup happens separately in initialize.
	 */
	private static TordeRioWS instance;

	/**
	 * Null until initialize, and doubling as the flag that setup has run.
	 */
	private Context context;
	private TordeRioPreferences pref;
	/**
	 * A configured URL without a trailing slash gets one, so relative paths such as "auth/login"
	 * can be appended directly.
	 */
	private String baseUrl;

	public static synchronized TordeRioWS getInstance() {
		if (instance == null)
			instance = new TordeRioWS();
		return instance;
	}

	/**
	 * Only the first call sets up; later calls just return this.
	 */
	public synchronized TordeRioWS initialize(Context context) {
		// Keeping the first context means a later call with another context changes nothing.
		if (this.context == null) {
			this.context = context.getApplicationContext();
			pref = TordeRioPreferences.getInstance().init(this.context);
			// Runs before the first getRequestQueue elsewhere, so that the queue gets its disk
			// cache.
			TordeRioVolley.init(this.context);
			baseUrl = Util.getServerUrl(this.context);
			if (!baseUrl.endsWith("/"))
				baseUrl = baseUrl + "/";
		}
		return this;
	}

	/**
	 * Cancels every pending web-service request (image loads on the same queue go on).
	 */
	public void cancelAll() {
		// Filters by request type, so image loads, which are not JsonObjectRequests, keep going
		// while analytics calls are cancelled too.
		TordeRioVolley.getRequestQueue().cancelAll(new RequestQueue.RequestFilter() {
			@Override
			public boolean apply(Request<?> request) {
				return request instanceof JsonObjectRequest;
			}
		});
	}

	public void cancelRequests(String tag) {
		// Cancels queued requests whose tag matches this one, as set in get.
		TordeRioVolley.getRequestQueue().cancelAll(tag);
	}

	/**
	 * The server's base URL, ending in "/" (set by initialize).
	 */
	public String getBaseUrl() {
		return baseUrl;
	}

	/**
	 * Blocking GET; returns the body. Throws on a network error or a non-2xx answer.
	 */
	public static String httpRequest(String url) throws IOException {
		// Both timeouts are 15 seconds, and this blocks the calling thread.
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(15000);
		conn.setReadTimeout(15000);
		// For an error status, getInputStream throws IOException, so only a successful body is
		// read. The connection is disconnected on both paths.
		try {
			InputStream is = conn.getInputStream();
			try {
				ByteArrayOutputStream os = new ByteArrayOutputStream();
				StorageUtil.copyStream(is, os);
				return os.toString("UTF-8");
			} finally {
				is.close();
			}
		} finally {
			conn.disconnect();
		}
	}

	// ========================================================================
	// app and sign-in

	public void track(String tag, String accessToken, Response.Listener<JSONObject> listener,
			Response.ErrorListener errorListener) {
		get(tag, "app/track", accessToken, listener, errorListener);
	}

	/**
	 * The game's token travels as the "token" parameter, while access_token is the current token
	 * from token(). This call is untagged.
	 */
	public void convertAccessToken(String gameToken, Response.Listener<JSONObject> listener,
			Response.ErrorListener errorListener) {
		get("", "auth/convert", token(), listener, errorListener, "token", gameToken);
	}

	/**
	 * Uses the app's API key as access_token because no user is signed in yet. getApiKey's
	 * NameNotFoundException passes to the caller.
	 */
	public void login(String tag, String username, String password, Response.Listener<JSONObject> listener,
			Response.ErrorListener errorListener) throws PackageManager.NameNotFoundException {
		get(tag, "auth/login", Util.getApiKey(context), listener, errorListener, "username", username, "password",
				password);
	}

	/**
	 * Signs in as this device, which gets an id of its own the first time.
	 */
	public void quickLogin(String tag, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener)
			throws PackageManager.NameNotFoundException {
		// The first quick login creates a random UUID and saves it, and later calls reuse it. The
		// device therefore keeps the same identity for as long as the preferences keep that id.
		String deviceId = pref.getQuickDeviceId();
		if (TextUtils.isEmpty(deviceId)) {
			deviceId = UUID.randomUUID().toString();
			pref.saveQuickDeviceId(deviceId);
		}
		get(tag, "auth/quick", Util.getApiKey(context), listener, errorListener, "device_id", deviceId);
	}

	public void loginFaceBook(String tag, String fbToken, Response.Listener<JSONObject> listener,
			Response.ErrorListener errorListener) throws PackageManager.NameNotFoundException {
		get(tag, "auth/facebook", Util.getApiKey(context), listener, errorListener, "token", fbToken);
	}

	/**
	 * Unlike the sign-in calls, this call is authenticated with token() and forwards the external
	 * token as "token".
	 */
	public void requestGoogleAPI(String tag, String googleToken, Response.Listener<JSONObject> listener,
			Response.ErrorListener errorListener) {
		get(tag, "google/userinfo", token(), listener, errorListener, "token", googleToken);
	}

	public void loginGoogle(String tag, String googleToken, Response.Listener<JSONObject> listener,
			Response.ErrorListener errorListener) throws PackageManager.NameNotFoundException {
		get(tag, "auth/google", Util.getApiKey(context), listener, errorListener, "token", googleToken);
	}

	/**
	 * Sends both halves of the external credential as "token" and "token_secret".
	 */
	public void loginTwitter(String tag, String token, String tokenSecret, Response.Listener<JSONObject> listener,
			Response.ErrorListener errorListener) throws PackageManager.NameNotFoundException {
		get(tag, "auth/twitter", Util.getApiKey(context), listener, errorListener, "token", token, "token_secret",
				tokenSecret);
	}

	/**
	 * fullName goes out under the parameter name "fullname".
	 */
	public void register(String tag, String username, String password, String email, String fullName,
			Response.Listener<JSONObject> listener, Response.ErrorListener errorListener)
			throws PackageManager.NameNotFoundException {
		get(tag, "auth/register", Util.getApiKey(context), listener, errorListener, "username", username, "password",
				password, "email", email, "fullname", fullName);
	}

	/**
	 * The flag is sent as its decimal string.
	 */
	public void logout(String tag, int flag, Response.Listener<JSONObject> listener,
			Response.ErrorListener errorListener) {
		get(tag, "auth/logout", token(), listener, errorListener, "flag", String.valueOf(flag));
	}

	// ========================================================================
	// user and game

	public void getSubscriptions(String tag, Response.Listener<JSONObject> listener,
			Response.ErrorListener errorListener) {
		get(tag, "chat/subscriptions", token(), listener, errorListener);
	}

	/**
	 * No parameters beyond the common ones that get adds.
	 */
	public void getUserInfo(String tag, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
		get(tag, "user/info", token(), listener, errorListener);
	}

	/**
	 * Untagged, and a null cursor goes out as an empty cursor value.
	 */
	public void getFriendList(int limit, String cursor, Response.Listener<JSONObject> listener,
			Response.ErrorListener errorListener) {
		get("", "user/friends", token(), listener, errorListener, "limit", String.valueOf(limit), "cursor", cursor);
	}

	public void getGameInfo(String tag, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
		get(tag, "game/info", token(), listener, errorListener);
	}

	/**
	 * userIds is sent as the single string given, with no joining or splitting here.
	 */
	public void invitePlayGame(String gameId, String userIds, String message, Response.Listener<JSONObject> listener,
			Response.ErrorListener errorListener) {
		get("", "game/invite", token(), listener, errorListener, "gameId", gameId, "userIds", userIds, "message",
				message);
	}

	public void getGamePlayers(String tag, String gameId, String cursor, Response.Listener<JSONObject> listener,
			Response.ErrorListener errorListener) {
		get(tag, "game/players", token(), listener, errorListener, "gameId", gameId, "cursor", cursor);
	}

	public void getClanList(String tag, String gameId, String cursor, Response.Listener<JSONObject> listener,
			Response.ErrorListener errorListener) {
		get(tag, "game/clans", token(), listener, errorListener, "gameId", gameId, "cursor", cursor);
	}

	public void getChatClans(String tag, int limit, String cursor, Response.Listener<JSONObject> listener,
			Response.ErrorListener errorListener) {
		get(tag, "user/clans", token(), listener, errorListener, "limit", String.valueOf(limit), "cursor", cursor);
	}

	/**
	 * The next page of getChatClans (SearchClanFragment's load-more).
	 */
	public void getGameClans(String tag, int limit, String cursor, Response.Listener<JSONObject> listener,
			Response.ErrorListener errorListener) {
		// Delegates unchanged, so it calls user/clans with the same tag, limit and cursor.
		getChatClans(tag, limit, cursor, listener, errorListener);
	}

	/**
	 * Offset and limit are sent as decimal strings, for example offset 20 and limit 10.
	 */
	public void searchClanOfUser(String tag, String keyword, int offset, int limit,
			Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
		get(tag, "clan/search", token(), listener, errorListener, "keyword", keyword, "offset", String.valueOf(offset),
				"limit", String.valueOf(limit));
	}

	public void getPhoto(String tag, int limit, String cursor, Response.Listener<JSONObject> listener,
			Response.ErrorListener errorListener) {
		get(tag, "user/photos", token(), listener, errorListener, "limit", String.valueOf(limit), "cursor", cursor);
	}

	// ========================================================================
	// leaderboards

	public void submitScore(String tag, String leaderboardId, float score, long time,
			Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
		get(tag, "leaderboard/score", token(), listener, errorListener, "leaderboardId", leaderboardId, "score",
				String.valueOf(score), "time", String.valueOf(time));
	}

	/**
	 * leaderboard/list takes only the common parameters.
	 */
	public void getLeaderboards(String tag, Response.Listener<JSONObject> listener,
			Response.ErrorListener errorListener) {
		get(tag, "leaderboard/list", token(), listener, errorListener);
	}

	/**
	 * Sends a single leaderboardId parameter.
	 */
	public void getLeaderboardDetail(String tag, String leaderboardId, Response.Listener<JSONObject> listener,
			Response.ErrorListener errorListener) {
		get(tag, "leaderboard/detail", token(), listener, errorListener, "leaderboardId", leaderboardId);
	}

	// ========================================================================
	// chat

	public void getRecentChat(String tag, String cursor, Response.Listener<JSONObject> listener,
			Response.ErrorListener errorListener) {
		get(tag, "chat/recent", token(), listener, errorListener, "cursor", cursor);
	}

	/**
	 * Sends a single topicId parameter.
	 */
	public void getTopicInfo(String tag, String topicId, Response.Listener<JSONObject> listener,
			Response.ErrorListener errorListener) {
		get(tag, "chat/topic", token(), listener, errorListener, "topicId", topicId);
	}

	/**
	 * Sends a single userId parameter.
	 */
	public void getUserChat(String tag, String userId, Response.Listener<JSONObject> listener,
			Response.ErrorListener errorListener) {
		get(tag, "chat/user", token(), listener, errorListener, "userId", userId);
	}

	/**
	 * Sends a single aliasId parameter.
	 */
	public void getAliasChat(String tag, String aliasId, Response.Listener<JSONObject> listener,
			Response.ErrorListener errorListener) {
		get(tag, "chat/alias", token(), listener, errorListener, "aliasId", aliasId);
	}

	/**
	 * Parameters go out in the order topicId, cursor, limit, which is also their order in the URL.
	 */
	public void getListUserInChat(String tag, String topicId, String cursor, int limit,
			Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
		get(tag, "chat/users", token(), listener, errorListener, "topicId", topicId, "cursor", cursor, "limit",
				String.valueOf(limit));
	}

	/**
	 * read is sent as a decimal string, and a null cursor, before or after goes out as an empty
	 * value.
	 */
	public void getChatHistory(String tag, String topicId, String cursor, String before, String after, int read,
			Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
		get(tag, "chat/history", token(), listener, errorListener, "topicId", topicId, "cursor", cursor, "before",
				before, "after", after, "read", String.valueOf(read));
	}

	public void getMyStickers(String tag, Response.Listener<JSONObject> listener,
			Response.ErrorListener errorListener) {
		get(tag, "stickers/mine", token(), listener, errorListener);
	}

	/**
	 * A null emojiId is sent as an empty value.
	 */
	public void getAllStickers(String tag, String emojiId, Response.Listener<JSONObject> listener,
			Response.ErrorListener errorListener) {
		get(tag, "stickers/emojis", token(), listener, errorListener, "emojiId", emojiId);
	}

	// ========================================================================
	// analytics: no answer is read, and a failure is only logged

	public void sendGaScreenView(String name) {
		// The three senders differ only in the kind: "screen", "event" or "login".
		sendAnalytics("screen", name);
	}

	public void sendGaEventNomal(String name) {
		sendAnalytics("event", name);
	}

	public void sendGaEventLogin(String name) {
		sendAnalytics("login", name);
	}

	private void sendAnalytics(String kind, String name) {
		// Passes no listeners, so the answer is never read. The catch covers exceptions thrown
		// while building or queuing the request, for example when called before initialize and
		// pref is still null.
		try {
			get("", "analytics", token(), null, null, "kind", kind, "name", name);
		} catch (Exception e) {
			TordeRioLog.d("analytics not sent: " + e);
		}
	}

	// ========================================================================

	/**
	 * The signed-in user's token, or the API key before sign-in.
	 */
	private String token() {
		// An empty or missing access token counts as signed out.
		String token = pref.getAccessToken();
		if (TextUtils.isEmpty(token)) {
			try {
				token = Util.getApiKey(context);
			} catch (PackageManager.NameNotFoundException e) {
				// Without an API key, the call goes out with an empty token instead of throwing.
				token = "";
			}
		}
		return token;
	}

	/**
	 * @param params
	 *            name, value, name, value ...
	 */
	private void get(String tag, String path, String accessToken, Response.Listener<JSONObject> listener,
			Response.ErrorListener errorListener, String... params) {
		// Uri.Builder percent-encodes each name and value, so a keyword with spaces or an
		// ampersand cannot break the query.
		Uri.Builder builder = Uri.parse(baseUrl + path).buildUpon();
		// Reads names and values in pairs. A trailing name without a value is dropped, so "a",
		// "1", "b" adds only a=1. A null value becomes empty, so a null cursor gives "cursor=".
		for (int i = 0; i + 1 < params.length; i += 2) {
			builder.appendQueryParameter(params[i], params[i + 1] == null ? "" : params[i + 1]);
		}
		// The common parameters always follow the call's own ones, in this fixed order.
		builder.appendQueryParameter("access_token", accessToken == null ? "" : accessToken);
		builder.appendQueryParameter("lang", pref.getCurrentLanguage());
		builder.appendQueryParameter("version", VERSION);
		String url = builder.build().toString();
		// Only the path is logged, never the full URL with its token.
		TordeRioLog.d("GET " + path);

		// Volley delivers the parsed JSON object or the error to these listeners on the main
		// thread.
		JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, listener, errorListener);
		// Untagged calls pass "" as their tag, and cancelRequests compares against whatever tag is
		// set here.
		request.setTag(tag);
		TordeRioVolley.getRequestQueue().add(request);
	}
}
