/*
 * Drives one shared SDK object that logs a game user in, loads image and language data, and then
 * puts a floating button with sub-buttons on the host activity. Start-up runs initTordeRioSDK,
 * which either goes straight to initialize or first trades the game's token with the server.
 * initialize then seeds images from a bundled file if the database has none and sends a track
 * request. It downloads language files in the background and, back on the UI thread, calls
 * addSDKButton and the init callback. Preferences, the web-service wrapper, the progress dialog
 * and the button are fields shared by these steps and by the Volley listeners, so an init call
 * must come before the show, score, logout or info methods. EventBus events and two broadcast
 * receivers let other screens hide, show or drop the button.
 */
package com.torderio.android.core;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.torderio.android.TordeRioButton;
import com.torderio.android.chat.model.DaoManager;
import com.torderio.android.chat.model.Image;
import com.torderio.android.chat.model.ImageDao;
import com.torderio.android.chat.model.Language;
import com.torderio.android.chat.model.Subscription;
import com.torderio.android.chat.mqtt.ChatService;
import bolts.Continuation;
import bolts.Task;
import com.torderio.android.core.data.DownloadXMLTask;
import com.torderio.android.core.data.TordeRioWS;
import de.greenrobot.event.EventBus;
import com.torderio.android.core.utility.JSONUtil;
import com.torderio.android.core.utility.TordeRioLog;
import com.torderio.android.core.utility.TordeRioPreferences;
import com.torderio.android.core.utility.StorageUtil;
import com.torderio.android.core.utility.Util;
import com.torderio.android.core.view.TordeRioProgress;
import com.torderio.android.core.view.TordeRioToast;
import com.torderio.android.core.view.WelcomeView;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reached through getInstance; every public method works on the fields set by the last init call,
 * so only one Activity is served at a time.
 */
public class TordeRioSDK {

	private static final String TAG = TordeRioSDK.class.getSimpleName();

	private static final String STATUS = "status";
	private static final String ERROR_CODE = "errorCode";

	private DaoManager daoManager;

	/**
	 * Guards receiver and EventBus registration so repeated initialize calls register once;
	 * destroy clears it so a later initialize registers again.
	 */
	private boolean isEventBusRegistered = false;

	/**
	 * The Activity from the last init call, used for dialogs, toasts, intents, broadcasts and the
	 * package name that names the cache files.
	 */
	private Activity context;
	private ImageDao imageDao;
	/**
	 * Feature names from the caller; addSDKButton compares them with the exact strings CHAT and
	 * LEADERBOARD.
	 */
	private String[] features;
	private TordeRioPreferences pref;
	private TordeRioWS ws;
	/**
	 * Replaced by each step that shows a progress dialog, so the dismiss calls in the listeners
	 * act on whichever instance was created last.
	 */
	private TordeRioProgress loading;
	private String language;

	/**
	 * Told through onInited each time addSDKButton finishes; may be null.
	 */
	private TordeRioInitCallback callback = null;

	private static TordeRioSDK instance;

	/**
	 * Token sent with track; initialize fills it from preferences or, when none is stored, from
	 * Util.getApiKey.
	 */
	private String accessToken = "";
	private TordeRioButton tordeRioButton;
	private CheckUserReceiver checkUserReceiver;
	private LogoutReceiver logoutReceiver;
	public static final int NATIVE_FRAMEWORK = 0;
	public static final int UNITY_FRAMEWORK = 1;
	public static final int ANE_FRAMEWORK = 2;
	/**
	 * Static and read by loadImages to choose where the bundled images file comes from; starts as
	 * the Unity case and is changed only through setUseFramework.
	 */
	public static int USING_FRAMEWORK = UNITY_FRAMEWORK;

	/**
	 * Creates the shared instance on first call under a class lock, re-checking inside the lock so
	 * two racing threads don't both construct one.
	 */
	public static TordeRioSDK getInstance() {
		if (instance == null) {
			synchronized (TordeRioSDK.class) {
				if (instance == null) {
					instance = new TordeRioSDK();
				}
			}
		}

		return instance;
	}

	/**
	 * Entry point for a host game: with a stored access token it just calls initialize; otherwise
	 * it reads the game SDK user JSON and either logs in locally or converts the token on the
	 * server.
	 */
	public TordeRioSDK initTordeRioSDK(Activity activity, String[] features,
			String tordeRioUser, TordeRioInitCallback callback) {
		context = activity;
		this.callback = callback;
		this.features = features;
		daoManager = DaoManager.getInstance(context);
		ws = TordeRioWS.getInstance().initialize(activity);
		pref = TordeRioPreferences.getInstance().init(activity);
		// Marks that the SDK was started from a game, so initialize skips sendGaScreenView.
		pref.setFromGameSDK(true);

		accessToken = pref.getAccessToken();
		if (TextUtils.isEmpty(accessToken)) {
			try {
				// Both branches need username or access_token; if one is missing, or the string
				// isn't JSON, the exception is only printed and neither initialize nor the
				// callback runs.
				JSONObject jsonObject = new JSONObject(tordeRioUser);
				String emailFromGameSDK = "";
				boolean shouldUpdatePassword = false;
				if (jsonObject.has("email")) {
					emailFromGameSDK = jsonObject.getString("email");
				}
				if (jsonObject.has("require_update_password")) {
					shouldUpdatePassword = jsonObject
							.getBoolean("require_update_password");
				}
				// An empty email or a password-update flag keeps the game token as is: it is saved
				// with the username and the user is marked logged in without a server round trip.
				// Example: {"username":"u","access_token":"t"} with no email takes this branch.
				if (TextUtils.isEmpty(emailFromGameSDK)
						|| shouldUpdatePassword) {
					pref.saveRequireUpdatePassword(shouldUpdatePassword);
					pref.saveEmailFromGameSDK(emailFromGameSDK);
					pref.saveUserNameFromSDK(jsonObject.getString("username"));
					pref.saveGameSDKAccessToken(jsonObject
							.getString("access_token"));
					pref.setLogin(true);
					initialize(activity, features);
					return this;
				}
				pref.saveRequireUpdatePassword(false);
				pref.saveEmailFromGameSDK(emailFromGameSDK);
				String gameSDKAccessToken = jsonObject
						.getString("access_token");
				// The blocking progress stays up until convertAccessTokenListener or its error
				// listener dismisses it; only the success listener goes on to initialize.
				loading = new TordeRioProgress(context);
				loading.setCancelable(false);
				loading.show();
				ws.convertAccessToken(gameSDKAccessToken,
						convertAccessTokenListener,
						convertAccessTokenErrorListener);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			initialize(activity, features);
		}
		return this;
	}

	/**
	 * Registers receivers and EventBus once, loads preferences and the token, then starts the
	 * image-seeding or track chain whose end adds the button; the progress shown here is dismissed
	 * when language set-up finishes or track fails.
	 */
	public TordeRioSDK initialize(Activity context, String[] features) {
		this.context = context;
		this.features = features;

		daoManager = DaoManager.getInstance(context);

		if (!isEventBusRegistered) {

			checkUserReceiver = new CheckUserReceiver();
			// Registered on the application context so destroy can unregister them the same way
			// whichever activity is current.
			context.getApplicationContext().registerReceiver(checkUserReceiver, new IntentFilter(
					"com.appota.torderio.checkUser"));
			logoutReceiver = new LogoutReceiver();
			context.getApplicationContext().registerReceiver(logoutReceiver, new IntentFilter(
					"com.torderio.android.logout"));

			EventBus.getDefault().register(this);
			isEventBusRegistered = true;
		}

		try {
			// Makes the storage directory named after the package, the same name the file helpers
			// below are given.
			StorageUtil.mkdir(context.getPackageName());

			ws = TordeRioWS.getInstance().initialize(context);

			pref = TordeRioPreferences.getInstance().init(context);
			if (!pref.getFromGameSDK()) {
				ws.sendGaScreenView(Util.getAppName(context));
			}
			language = pref.getCurrentLanguage();

			accessToken = pref.getAccessToken();

			if (TextUtils.isEmpty(accessToken)) {
				accessToken = Util.getApiKey(context);
			}

			loading = new TordeRioProgress(context);
			loading.setCancelable(false);
			loading.show();

			imageDao = daoManager.getImageDao();
			// An empty image table means the bundled file is parsed into the database before track
			// is sent; otherwise track goes out at once.
			boolean res = imageDao.count() > 0;
			if (!res) {
				downloadImagesAsync();
			} else {
				ws.track("", accessToken, trackListener, trackErrorListener);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return this;
	}

	/**
	 * Removes the button and, if registered, both receivers and the EventBus subscription; a later
	 * initialize call registers them again.
	 */
	public void destroy() {
		if (tordeRioButton != null) {
			tordeRioButton.unregisterSensorListener();
			tordeRioButton.removeAllViews();
			tordeRioButton = null;
		}
		if (isEventBusRegistered) {
			context.getApplicationContext().unregisterReceiver(checkUserReceiver);
			context.getApplicationContext().unregisterReceiver(logoutReceiver);

			EventBus.getDefault().unregister(this);
			isEventBusRegistered = false;
		}
	}

	public void submitScore(String leaderboardId, float score) {
		// Sent only while logged in; otherwise the score is dropped silently. pref is set by init,
		// so this has to follow an init call.
		if (pref.isLogin()) {
			ws.submitScore(TAG, leaderboardId, score,
					System.currentTimeMillis(), submitPointListener,
					submitPointErrorListener);
		}
	}

	/**
	 * Opens the SDK activity on its home view and posts HideSDKButton so the floating button is
	 * hidden while it shows.
	 */
	public void showHome() {
		if (pref.isLogin()) {
			Intent intent = new Intent(context, TordeRioActivity.class);
			intent.putExtra(TordeRioActivity.DIALOG_TYPE, "HOME");
			context.startActivity(intent);
			EventBus.getDefault().post(new TordeRioEvent.HideSDKButton());
		} else {
			// Posted to the UI thread so the toast is built on the main thread whatever thread
			// called this method.
			context.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					TordeRioToast toast = new TordeRioToast(context,
							"You need login first");
					toast.show();
				}
			});
		}
	}

	/**
	 * Same flow as showHome with the CHAT dialog type.
	 */
	public void showChat() {
		if (pref.isLogin()) {
			Intent intent = new Intent(context, TordeRioActivity.class);
			intent.putExtra(TordeRioActivity.DIALOG_TYPE, "CHAT");
			context.startActivity(intent);
			EventBus.getDefault().post(new TordeRioEvent.HideSDKButton());
		} else {

			context.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					TordeRioToast toast = new TordeRioToast(context,
							"You need login first");
					toast.show();
				}
			});
		}
	}

	/**
	 * Same flow as showHome with the LEADERBOARD dialog type.
	 */
	public void showLeaderBoard() {
		if (pref.isLogin()) {
			Intent intent = new Intent(context, TordeRioActivity.class);
			intent.putExtra(TordeRioActivity.DIALOG_TYPE, "LEADERBOARD");
			context.startActivity(intent);
			EventBus.getDefault().post(new TordeRioEvent.HideSDKButton());
		} else {
			context.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					TordeRioToast toast = new TordeRioToast(context,
							"You need login first");
					toast.show();
				}
			});
		}
	}

	/**
	 * Creates pref from the stored context when no init call has set it yet, so the flag can be
	 * saved early.
	 */
	public void enableLogout(boolean enableLogout) {
		if (pref == null)
			pref = TordeRioPreferences.getInstance().init(context);
		pref.saveEnableLogout(enableLogout);
	}

	/**
	 * Shows a blocking progress that logoutListener or logoutErrorListener dismisses.
	 */
	public void logoutTordeRio() {
		loading = new TordeRioProgress(context);
		loading.setCancelable(false);
		loading.show();
		ws.logout(TAG, 0, logoutListener, logoutErrorListener);
	}

	public void setType(String[] type) {
		this.features = type;
	}

	public String[] getType() {
		return features;
	}

	/**
	 * EventBus calls these on the main thread by method-name convention, with the parameter type
	 * choosing which event is handled.
	 */
	public void onEventMainThread(TordeRioEvent.ShowSDKButton e) {
		if (tordeRioButton != null) {
			tordeRioButton.show();
		}
	}

	public void onEventMainThread(TordeRioEvent.HideSDKButton e) {
		if (tordeRioButton != null) {
			tordeRioButton.hide();
		}
	}

	/**
	 * WelcomeView is built only for its effect; parserResponse posts this event after a successful
	 * login.
	 */
	public void onEventMainThread(TordeRioEvent.Welcome e) {
		new WelcomeView(context, e.getName(), e.getAvatar());
	}

	/**
	 * Runs on the UI thread at the end of initLanguage.
	 */
	private void addSDKButton(Activity activity) {
		context.startService(new Intent(context, ChatService.class));
		// When the package named here is installed, the user check and subscription broadcast go
		// out; otherwise a broadcast carrying this package name asks whether another service is
		// running.
		if (Util.checkAppInstalled(context, "com.appota.torderio")) {
			context.sendBroadcast(new Intent("com.torderio.android.checkUser"));
		}
		TordeRioLog.d(context, "Start SDK Service");
		if (Util.checkAppInstalled(context, "com.appota.torderio")) {
			// Uses the cached subscription now, while the request started in getSubscriptions is
			// broadcast again by subscriptionListener later. On first run nothing is cached, so
			// only that later broadcast happens.
			Subscription subscription = getSubscriptions();

			if (subscription != null) {
				Intent intent = new Intent(
						"com.torderio.android.services.subscribe");
				ArrayList<Subscription.SubscribeTopic> topics = subscription.topics;
				ArrayList<String> topicNameList = new ArrayList<String>();
				for (Subscription.SubscribeTopic topic : topics) {
					topicNameList.add(topic.topicName);
				}

				Bundle data = new Bundle();
				data.putStringArrayList("subscribeTopics",
						topicNameList);
				intent.putExtras(data);
				context.sendBroadcast(intent);
			}
		} else {
			Intent checkOtherServiceRunning = new Intent(
					"com.torderio.android.check.otherservices");
			checkOtherServiceRunning.putExtra("packageName",
					context.getPackageName());
			context.sendBroadcast(checkOtherServiceRunning);
			TordeRioLog.d(context, "Check other services running");
		}

		// Built once; later calls reuse it until logout, switchAccount or destroy set it to null.
		// Sub-buttons always come in the order HOME, CHAT, LEADERBOARD whatever order features
		// has, e.g. {"LEADERBOARD","CHAT"} gives HOME, CHAT, LEADERBOARD; a name listed twice adds
		// its sub-button twice.
		if (tordeRioButton == null) {
			tordeRioButton = new TordeRioButton(activity);
			tordeRioButton.addSubButton(new TordeRioSubButton(context,
					"HOME"));
			for (String s : features) {
				if (s.equals("CHAT")) {
					tordeRioButton.addSubButton(new TordeRioSubButton(context,
							"CHAT"));
				}
			}
			for (String s : features) {
				if (s.equals("LEADERBOARD")) {
					tordeRioButton.addSubButton(new TordeRioSubButton(context,
							"LEADERBOARD"));
				}
			}
			tordeRioButton.commit();
		}

		// Runs on every call, even when the button already existed.
		if (callback != null)
			callback.onInited();
	}

	/**
	 * Joins the file's lines without separators, so record boundaries must be marked inside the
	 * text, as downloadImagesAsync expects. Errors are logged and whatever was read so far is
	 * returned, empty if nothing was.
	 */
	private String loadImages() {
		// Reading from images file at assests
		InputStream inputStream = null;
		InputStreamReader inputreader = null;
		BufferedReader buffreader = null;
		String line = "";
		StringBuilder returnString = new StringBuilder();

		try {
			// NATIVE reads a class resource and UNITY an asset; for ANE no stream is opened, so
			// building the reader throws, the message is logged and the empty string is returned.
			if (USING_FRAMEWORK == NATIVE_FRAMEWORK) {
				inputStream = getClass().getResourceAsStream("images");
			} else if (USING_FRAMEWORK == UNITY_FRAMEWORK) {
				inputStream = context.getAssets().open("images");
			}
			inputreader = new InputStreamReader(inputStream);
			buffreader = new BufferedReader(inputreader);
			while ((line = buffreader.readLine()) != null) {
				returnString.append(line);
			}
		} catch (Exception e) {
			TordeRioLog.d(e.getMessage());
		} finally {
			try {
				if (inputreader != null)
					inputreader.close();
				if (inputStream != null)
					inputStream.close();
				if (buffreader != null)
					buffreader.close();
			} catch (Exception e2) {
				e2.getMessage();
			}
		}
		return returnString.toString();
	}

	/**
	 * Reads the file on a background thread, stores its records, then sends track only if storing
	 * didn't fail.
	 */
	private void downloadImagesAsync() {
		Task.callInBackground(new Callable<String>() {
			public String call() throws Exception {
				return loadImages();
			}
		}).continueWithTask(new Continuation<String, Task<Void>>() {
			@Override
			public Task<Void> then(Task<String> result) throws Exception {
				TordeRioLog.d("save images");
				String fileContent = result.getResult();
				// Records are split on three pipes and fields on one: "a|X|||b|Y" gives records
				// "a|X" and "b|Y", stored as name a value X and name b value Y. A record with
				// fewer than two fields, including the single empty one from an empty file, is
				// skipped; fields after the second are ignored.
				String[] nameAndData = fileContent.split("\\|{3}");
				int size = nameAndData.length;
				for (int i = 0; i < size; i++) {
					String[] splitted = nameAndData[i].split("\\|");
					if (splitted.length < 2)
						continue;
					Image image = new Image();
					image.setName(splitted[0]);
					image.setValue(splitted[1]);

					// insertOrReplace lets a rerun overwrite existing rows instead of failing.
					imageDao.insertOrReplace(image);
				}
				return null;
			}

		}).onSuccess(new Continuation<Void, Void>() {
			@Override
			public Void then(Task<Void> task) throws Exception {
				ws.track(TAG, accessToken, trackListener, trackErrorListener);
				return null;
			}
		});
	}

	/**
	 * Returns the cached subscription at once and fires a refresh handled later by
	 * subscriptionListener; the return value never reflects that request.
	 */
	private Subscription getSubscriptions() {
		Subscription subs = getCachedSubscription();
		ws.getSubscriptions(TAG, subscriptionListener, subscriptionErrorListener);
		return subs;
	}

	/**
	 * Null when the cache file is empty or can't be read or parsed.
	 */
	private Subscription getCachedSubscription() {
		Subscription subscription = null;
		try {
			String savedSubscription = Util.getStringFromFile(
					context.getPackageName(), "subs.torderio");
			if (!TextUtils.isEmpty(savedSubscription)) {
				subscription = JSONUtil.parseSubscriptions(new JSONObject(savedSubscription));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return subscription;
	}

	/**
	 * Success needs status true and errorCode 0; a missing status counts as false and a missing
	 * errorCode as 0. The raw response is cached so trackErrorListener can replay it when offline.
	 */
	private Response.Listener<JSONObject> trackListener = new Response.Listener<JSONObject>() {

		@Override
		public void onResponse(JSONObject response) {
			TordeRioLog.i(context, "Track request success");
			TordeRioLog.d(response.toString());

			boolean status = JSONUtil.getBoolean(response, STATUS, false);
			int errorCode = JSONUtil.getInt(response, ERROR_CODE, 0);
			if (status && errorCode == 0) {
				Util.writeToFile(context.getPackageName(),
						response.toString(), "track.tordeRio");
				JSONObject data;
				try {
					data = response.getJSONObject("data");
					JSONArray langArr = data.getJSONArray("languages");
					// Every path reaches initLanguage exactly once, since that is what dismisses
					// the progress and adds the button.
					initLanguage(langArr);
					pref.setGaId(JSONUtil.getString(data, "gaId", ""));
					pref.saveGameId(JSONUtil.getString(data, "gameId", ""));
				} catch (JSONException e) {
					initLanguage(null);
					e.printStackTrace();
				}
			} else {
				initLanguage(null);
			}
			// Falls back to Util.getGameId when the server gave no gameId.
			if (TextUtils.isEmpty(pref.getGameId()))
				pref.saveGameId(Util.getGameId(context));
		}
	};

	/**
	 * Replays the cached track response if there is one; with no cache it shows the localized
	 * request_error text and still calls initLanguage so the button appears.
	 */
	private Response.ErrorListener trackErrorListener = new Response.ErrorListener() {

		@Override
		public void onErrorResponse(VolleyError error) {
			TordeRioLog.i(context, "Track request error");
			error.printStackTrace();
			loading.dismiss();

			String savedTrack;

			try {
				savedTrack = Util.getStringFromFile(context.getPackageName(),
						"track.tordeRio");

				if (!TextUtils.isEmpty(savedTrack)) {
					try {
						JSONObject response = new JSONObject(savedTrack);

						JSONObject data = response.getJSONObject("data");

						JSONArray langArr = data.getJSONArray("languages");
						initLanguage(langArr);
						pref.setGaId(JSONUtil.getString(data, "gaId", ""));
						pref.saveGameId(JSONUtil.getString(data, "gameId", ""));
					} catch (JSONException e) {
						initLanguage(null);
						e.printStackTrace();
					}
				} else {
					initLanguage(null);
					Toast.makeText(
							context,
							daoManager.getStringByKey("request_error", language),
							Toast.LENGTH_SHORT).show();
				}
			} catch (Exception e1) {
				initLanguage(null);
				e1.printStackTrace();
			}
			if (TextUtils.isEmpty(pref.getGameId()))
				pref.saveGameId(Util.getGameId(context));
		}
	};

	/**
	 * Caches the response for getCachedSubscription and broadcasts just the topic names under
	 * subscribeTopics, the same extra addSDKButton sends.
	 */
	private Response.Listener<JSONObject> subscriptionListener = new Response.Listener<JSONObject>() {

		@Override
		public void onResponse(JSONObject response) {
			TordeRioLog.i(context, "Subsciption request success");
			TordeRioLog.d(response.toString());
			boolean status = JSONUtil.getBoolean(response, STATUS, false);
			int errorCode = JSONUtil.getInt(response, ERROR_CODE, 0);
			if (status && errorCode == 0) {
				Util.writeToFile(context.getPackageName(),
						response.toString(), "subs.torderio");
				Subscription subscription = JSONUtil
						.parseSubscriptions(response);
				Intent intent = new Intent(
						"com.torderio.android.services.subscribe");

				ArrayList<Subscription.SubscribeTopic> topics = subscription.topics;
				ArrayList<String> topicNameList = new ArrayList<String>();
				for (Subscription.SubscribeTopic topic : topics) {
					topicNameList.add(topic.topicName);
				}

				Bundle data = new Bundle();
				data.putStringArrayList("subscribeTopics",
						topicNameList);
				intent.putExtras(data);
				context.sendBroadcast(intent);
			}
		}
	};

	private Response.ErrorListener subscriptionErrorListener = new Response.ErrorListener() {

		@Override
		public void onErrorResponse(VolleyError error) {
			TordeRioLog.i(context, "Subscription request error");
			error.printStackTrace();
		}
	};

	/**
	 * isNull records whether the server list was absent and is passed on to each DownloadXMLTask.
	 */
	private void downloadLangXML(JSONArray langArr) {
		boolean isNull;
		if (langArr == null) {
			isNull = true;
		} else {
			isNull = false;
		}
		List<Language> langs = JSONUtil.parseLanguage(langArr);
		daoManager.addLanguageToDB(langs);
		for (Language lang : langs) {
			// Downloads only languages that have a URL and that checkLangExists accepts after
			// addLanguageToDB has stored the list.
			if (!TextUtils.isEmpty(lang.getDownloadUrl())
					&& daoManager.checkLangExists(lang.getCode())) {
				DownloadXMLTask task = new DownloadXMLTask(context, lang
						.getCode(), isNull);
				task.execute(lang.getDownloadUrl());
			}
		}
	}

	/**
	 * Does the language work on a background thread and the follow-up on the UI thread, where
	 * addSDKButton adds views. onSuccess skips the follow-up if downloadLangXML threw, leaving the
	 * progress up and no button.
	 */
	private void initLanguage(final JSONArray langArr) {
		Task.callInBackground(new Callable<Void>() {
			public Void call() throws Exception {
				downloadLangXML(langArr);
				return null;
			}
		}).onSuccess(new Continuation<Void, Void>() {
			@Override
			public Void then(Task<Void> task) throws Exception {
				loading.dismiss();
				addSDKButton(context);
				return null;
			}

		}, Task.UI_THREAD_EXECUTOR);
	}

	/**
	 * Handles the conversion response: on success it writes the session file, stores the profile
	 * in pref and posts Welcome and FinishTordeRioActivity; otherwise it shows the server's error
	 * text, or Error.
	 */
	private void parserResponse(JSONObject response) {
		boolean status = JSONUtil.getBoolean(response, STATUS, false);
		int errorCode = JSONUtil.getInt(response, ERROR_CODE, 0);
		String message = JSONUtil.getString(response, "error", "Error");
		if (status && errorCode == 0) {
			Util.writeToFile(context.getPackageName(), response.toString(),
					"session.tordeRio");

			JSONObject jsoData = JSONUtil.getJSONObject(response, "data");
			// Save old session
			if (jsoData.has("appota")) {
				JSONObject jsoAppota = JSONUtil.getJSONObject(jsoData,
						"appota");
				Util.writeToOldFile(jsoAppota.toString(),
						StorageUtil.OLD_SDK_SESSION_FILE);
			}

			JSONObject jsoTorderio = JSONUtil.getJSONObject(jsoData,
					"torderio");
			// save info
			pref.saveAccessToken(JSONUtil.getString(jsoTorderio, "access_token",
					""));
			pref.saveUserId(JSONUtil.getString(jsoTorderio, "userId", ""));
			pref.saveExpireDate(JSONUtil.getString(jsoTorderio, "expires_in",
					""));
			pref.saveDisplayName(JSONUtil.getString(jsoTorderio, "fullname", ""));
			pref.saveAvatar(JSONUtil.getString(jsoTorderio, "avatar", ""));
			pref.setLogin(true);
			pref.setQuick(false);

			JSONObject jsoSubscription = JSONUtil.getJSONObject(jsoTorderio,
					"subscription");
			JSONUtil.getString(jsoSubscription, "host", "");
			JSONUtil.getInt(jsoSubscription, "port", 0);
			JSONUtil.getString(jsoSubscription, "encrypt", "");
			JSONUtil.getString(jsoSubscription, "clientId", "");
			JSONUtil.getString(jsoSubscription, "publicKey", "");

			EventBus.getDefault().post(
					new TordeRioEvent.Welcome(pref.getDisplayName(), pref
							.getAvatar()));
			EventBus.getDefault().post(new TordeRioEvent.FinishTordeRioActivity());

		} else {
			TordeRioToast toast = new TordeRioToast(context, message);
			toast.show();
		}
	}

	/**
	 * Logs out, clears stored login and cache files on success, takes the button apart fully, then
	 * re-runs initTordeRioSDK with the new user JSON; if the logout request fails,
	 * logoutErrorListener runs instead and there is no re-init.
	 */
	public void switchAccount(final String tordeRioUser) {
		loading = new TordeRioProgress(context);
		loading.setCancelable(false);
		loading.show();
		ws.logout(TAG, 0, new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				TordeRioLog.i(context, "Logout request success");
				TordeRioLog.d(response.toString());
				loading.dismiss();
				boolean status = JSONUtil.getBoolean(response, STATUS, false);
				int errorCode = JSONUtil.getInt(response, ERROR_CODE, 0);
				String message = JSONUtil
						.getString(response, "message", "Logout error");
				if (status && errorCode == 0) {
					pref.clearLogin();
					String packageName = context.getPackageName();
					Util.deleteStoreFile(packageName,
							"track.tordeRio");
					Util.deleteStoreFile(packageName,
							"session.tordeRio");
					Util.deleteStoreFile(packageName, "user.tordeRio");
					Util.deleteStoreFile(packageName,
							"subs.torderio");
					Util.deleteStoreFile(packageName,
							"game.tordeRio");

				} else {
					TordeRioToast toast = new TordeRioToast(context, "Error: "
							+ message);
					toast.show();
				}

				if (tordeRioButton != null) {
					tordeRioButton.hide();
					tordeRioButton.unregisterSensorListener();
					tordeRioButton.removeAllViews();
					tordeRioButton = null;
				}
				// Runs after a failed status too; initTordeRioSDK takes the conversion path only
				// if pref holds no access token.
				initTordeRioSDK(context, features, tordeRioUser, callback);
			}
		}, logoutErrorListener);
	}

	// Listener

	private Response.Listener<JSONObject> convertAccessTokenListener = new Response.Listener<JSONObject>() {

		@Override
		public void onResponse(JSONObject response) {
			TordeRioLog.i(context, "convert accessToken request success");
			TordeRioLog.d(response.toString());
			if (JSONUtil.getBoolean(response, STATUS, false)
					&& JSONUtil.getInt(response, ERROR_CODE, 0) == 0)
				pref.setLogin(true);
			loading.dismiss();
			// initialize runs before parserResponse saves the new access token, so the track it
			// starts uses the token read beforehand or the API key; it also shows a fresh progress
			// dialog.
			initialize(context, features);
			parserResponse(response);
		}
	};

	private Response.ErrorListener convertAccessTokenErrorListener = new Response.ErrorListener() {

		@Override
		public void onErrorResponse(VolleyError error) {
			// No initialize follows, so the button and onInited wait for another init call.
			error.printStackTrace();
			TordeRioLog.i(context, "convert accessToken request error");
			loading.dismiss();
			Toast.makeText(
					context,
					daoManager.getStringByKey("request_error",
							pref.getCurrentLanguage()), Toast.LENGTH_SHORT)
					.show();
		}
	};

	private Response.Listener<JSONObject> submitPointListener = new Response.Listener<JSONObject>() {

		@Override
		public void onResponse(JSONObject response) {
			TordeRioLog.i(context, "Submit score request success");
			TordeRioLog.d(response.toString());
		}
	};

	private Response.ErrorListener submitPointErrorListener = new Response.ErrorListener() {

		@Override
		public void onErrorResponse(VolleyError error) {
			TordeRioLog.i(context, "Submit score request error");
			error.printStackTrace();
		}
	};

	/**
	 * Unlike switchAccount, this only hides the button and drops the reference; a later init
	 * builds a fresh one.
	 */
	private Response.Listener<JSONObject> logoutListener = new Response.Listener<JSONObject>() {

		@Override
		public void onResponse(JSONObject response) {
			TordeRioLog.i(context, "Logout request success");
			TordeRioLog.d(response.toString());
			loading.dismiss();
			boolean status = JSONUtil.getBoolean(response, STATUS, false);
			int errorCode = JSONUtil.getInt(response, ERROR_CODE, 0);
			String message = JSONUtil
					.getString(response, "message", "Logout error");
			if (status && errorCode == 0) {
				pref.clearLogin();
				String packageName = context.getPackageName();
				Util.deleteStoreFile(packageName, "track.tordeRio");
				Util.deleteStoreFile(packageName, "session.tordeRio");
				Util.deleteStoreFile(packageName, "user.tordeRio");
				Util.deleteStoreFile(packageName,
						"subs.torderio");
				Util.deleteStoreFile(packageName, "game.tordeRio");
			} else {
				TordeRioToast toast = new TordeRioToast(context, "Error: "
						+ message);
				toast.show();
			}

			if (tordeRioButton != null) {
				tordeRioButton.hide();
				tordeRioButton = null;
			}
		}
	};

	private Response.ErrorListener logoutErrorListener = new Response.ErrorListener() {

		@Override
		public void onErrorResponse(VolleyError error) {
			TordeRioLog.i(context, "Logout request error");
			error.printStackTrace();
			loading.dismiss();
			TordeRioToast toast = new TordeRioToast(context, "Logout error!");
			toast.show();
		}
	};

	public void hideTordeRioButton() {
		if (tordeRioButton != null)
			tordeRioButton.hide();
	}

	public void showTordeRioButton() {
		if (tordeRioButton != null)
			tordeRioButton.show();
	}

	public void setTordeRioButtonDraggable(boolean draggable) {
		if (tordeRioButton != null)
			tordeRioButton.setDraggable(draggable);
	}

	public void setTordeRioButtonPosition(int posX, int posY) {
		if (tordeRioButton != null)
			tordeRioButton.setPosition(posX, posY);
	}

	/**
	 * getBoolean and getInt throw when status or errorCode is absent, which routes to
	 * onGetUserInfoError with the localized request_error; success passes the whole response as a
	 * string.
	 */
	public void getUserInfo(final TordeRioUserInfoCallback callback) {
		ws.getUserInfo("", new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				try {
					boolean status = response.getBoolean(STATUS);
					int errorCode = response.getInt(ERROR_CODE);
					if (status && errorCode == 0) {
						callback.onGetUserInfoSuccess(response.toString());
					} else {
						callback.onGetUserInfoError(response
								.getString("message"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
					callback.onGetUserInfoError(daoManager.getStringByKey(
							"request_error", language));
				}
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				error.printStackTrace();
				callback.onGetUserInfoError(daoManager.getStringByKey(
						"request_error", language));
			}
		});
	}

	/**
	 * Handled like getUserInfo; limit and cursor go to ws unchanged.
	 */
	public void getFriendList(int limit, String cursor,
			final TordeRioFriendListCallback callback) {
		ws.getFriendList(limit, cursor, new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				try {
					boolean status = response.getBoolean(STATUS);
					int errorCode = response.getInt(ERROR_CODE);
					if (status && errorCode == 0) {
						callback.onGetFriendListSuccess(response.toString());
					} else {
						callback.onGetFriendListError(response
								.getString("message"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
					callback.onGetFriendListError(daoManager.getStringByKey(
							"request_error", language));
				}
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				error.printStackTrace();
				callback.onGetFriendListError(daoManager.getStringByKey(
						"request_error", language));
			}
		});
	}

	/**
	 * Saves the userId extra in pref; getStringExtra gives null when the broadcast carries none.
	 */
	private class CheckUserReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			TordeRioLog.d("onReceive: " + intent.getStringExtra("userId"));
			String tordeRioAppUserId = intent.getStringExtra("userId");
			pref.saveTordeRioAppUserId(tordeRioAppUserId);
		}
	}

	// HomeFragment logged out: the floating button goes, as after logoutTordeRio
	private class LogoutReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (tordeRioButton != null) {
				tordeRioButton.hide();
				tordeRioButton = null;
			}
		}
	}

	/**
	 * @param framework
	 *            the framework to use
	 */
	public void setUseFramework(int framework) {
		// Rejects anything but the three constants; the value is static, so it applies to every
		// instance and should be set before initialize triggers loadImages.
		if (framework != NATIVE_FRAMEWORK && framework != UNITY_FRAMEWORK
				&& framework != ANE_FRAMEWORK) {
			throw new IllegalArgumentException("invalid frame work");
		}
		USING_FRAMEWORK = framework;
	}
}
