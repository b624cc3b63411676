/*
 * A single shared object connects a host Activity to login, tracking, language download, a
 * floating SDK button, and score and leaderboard calls. Setup runs initTordeRioSDK, or initialize
 * directly, then either loads the bundled "images" asset into the database or tracks at once, and
 * the track callbacks lead through initLanguage to addSDKButton. addSDKButton builds the button,
 * sends the subscription broadcasts and starts ChatService. Every step shares context,
 * preferences, ws and the loading dialog, which one step shows and a later callback dismisses. The
 * EventBus handlers depend on tordeRioButton, which exists only once addSDKButton has run.
 */
package com.torderio.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.torderio.android.bolts.Continuation;
import com.torderio.android.bolts.Task;
import com.torderio.android.data.DownloadXMLTask;
import com.torderio.android.data.TordeRioWS;
import com.torderio.android.eventbus.EventBus;
import com.torderio.android.utility.JSONUtil;
import com.torderio.android.utility.TordeRioLog;
import com.torderio.android.utility.TordeRioPreferences;
import com.torderio.android.utility.StorageUtil;
import com.torderio.android.utility.Util;
import com.torderio.android.view.TordeRioProgress;
import com.torderio.android.view.TordeRioToast;
import com.torderio.android.view.WelcomeView;
import com.torderio.android.volley.Response;
import com.torderio.android.volley.VolleyError;
import com.torderio.chat.commons.JsonUtil;
import com.torderio.chat.model.DaoManager;
import com.torderio.chat.model.Image;
import com.torderio.chat.model.ImageDao;
import com.torderio.chat.model.Language;
import com.torderio.chat.model.Subscription;
import com.torderio.chat.mqtt.ChatService;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TordeRioSDK {
	private static final String TAG = TordeRioSDK.class.getSimpleName();

	/**
	 * Every response is judged by these keys: success means status is true and errorCode is 0, and
	 * a missing errorCode counts as 0.
	 */
	private static final String STATUS = "status";
	private static final String ERROR_CODE = "errorCode";
	private static TordeRioSDK instance;

	/**
	 * Replaced on each initTordeRioSDK or initialize call; dialogs, toasts, broadcasts and the
	 * service start all use the latest Activity.
	 */
	private Activity context;

	/**
	 * Shared by setup, token conversion and logout, each of which creates a new dialog, so a
	 * dismiss in any callback acts on whichever dialog was created last.
	 */
	private TordeRioProgress loading;

	private DaoManager daoManager;
	/**
	 * Set in initialize before downloadImagesAsync runs, since the image continuation inserts
	 * through it.
	 */
	private ImageDao imageDao;

	private TordeRioWS ws;
	private TordeRioPreferences preferences;

	/**
	 * Read in initialize and used to look up the error text in trackErrorListener.
	 */
	private String language;
	/**
	 * Chooses where loadImages reads "images": 0 is a classpath resource next to this class, 1 is
	 * the app assets. Any other value leaves the stream null, so reading fails, the exception is
	 * caught and "" is returned.
	 */
	private int framework = 1;
	/**
	 * Sent with track requests; initialize falls back to Util.getApiKey when preferences hold no
	 * token.
	 */
	private String accessToken = "";
	/**
	 * Keeps repeated initialize calls from registering with EventBus more than once; destroy
	 * resets it so a later initialize registers again.
	 */
	private boolean isEventBusRegistered = false;
	/**
	 * Null until addSDKButton runs; the button event handlers and logoutListener call methods on
	 * it.
	 */
	private TordeRioButton tordeRioButton;

	public static TordeRioSDK getInstance() {
		// The check is repeated inside the class lock so two threads racing on the first call
		// don't both construct an instance.
		if (null == instance) {
			synchronized (TordeRioSDK.class) {
				if (null == instance) {
					instance = new TordeRioSDK();
				}
			}
		}
		return instance;
	}

	/**
	 * With a stored access token, this goes straight to initialize. Otherwise tordeRioUser is
	 * parsed. An email with no required password update converts the game token over the network,
	 * and initialize runs only after that succeeds. Any other case stores the raw values and
	 * initializes at once. A missing access_token or username key throws JSONException, which is
	 * only logged, so initialization is skipped.
	 */
	public TordeRioSDK initTordeRioSDK(Activity activity, String tordeRioUser) {
		// Stored before the request because the conversion callbacks use context and daoManager
		// after this method has returned.
		context = activity;
		daoManager = DaoManager.getInstance(context);

		ws = TordeRioWS.getInstance().initialize(activity);
		preferences = TordeRioPreferences.getInstance().init(activity);
		preferences.setFromGameSDK(true);
		accessToken = preferences.getAccessToken();

		// A token saved by an earlier login makes the tordeRioUser JSON irrelevant; it is not even
		// parsed.
		if (TextUtils.isEmpty(accessToken)) {
			try {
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

				// For example, a non-empty email with require_update_password false or absent
				// takes the network path; an empty email, or the flag true, takes the else branch.
				if (!TextUtils.isEmpty(emailFromGameSDK)
						&& !shouldUpdatePassword) {
					preferences.saveRequireUpdatePassword(false);
					preferences.saveEmailFromGameSDK(emailFromGameSDK);

					String gameSDKAccessToken = jsonObject
							.getString("access_token");

					// Dismissed by whichever conversion callback runs.
					loading = new TordeRioProgress(context);
					loading.setCancelable(false);
					loading.show();

					ws.convertAccessToken(gameSDKAccessToken,
							convertAccessTokenSuccess(),
							convertAccessTokenError());
				} else {
					preferences.saveRequireUpdatePassword(shouldUpdatePassword);
					preferences.saveEmailFromGameSDK(emailFromGameSDK);
					preferences.saveUserNameFromSDK(jsonObject
							.getString("username"));
					preferences.saveGameSDKAccessToken(jsonObject
							.getString("access_token")); // token

					// In this branch login is marked without any server check.
					preferences.setLogin(true);

					initialize(activity);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			initialize(activity);
		}
		return this;
	}

	/**
	 * The login flag is set only on a successful response, but parserResponse and initialize run
	 * either way, and on failure parserResponse shows the server's error text.
	 */
	private Response.Listener<JSONObject> convertAccessTokenSuccess() {
		return new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				Log.d(TAG, "Convert access token request success");
				if (JSONUtil.getBoolean(response, STATUS, false)
						&& JSONUtil.getInt(response, ERROR_CODE, 0) == 0)
					preferences.setLogin(true);
				loading.dismiss();
				parserResponse(response);
				initialize(context);
			}
		};
	}

	/**
	 * A network failure dismisses the dialog and shows a toast, but initialize is not called, so
	 * no tracking, languages or button follow.
	 */
	private Response.ErrorListener convertAccessTokenError() {
		return new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				error.printStackTrace();
				loading.dismiss();
				Toast.makeText(
						context,
						daoManager.getStringByKey("request_error",
								preferences.getCurrentLanguage()),
						Toast.LENGTH_SHORT).show();
			}
		};
	}

	/**
	 * Can be called directly by the host instead of initTordeRioSDK. It registers with EventBus
	 * once, creates the storage folder, rebinds ws and preferences to this Activity and shows the
	 * dialog. The dialog is later dismissed by the track callbacks or by initLanguage's
	 * continuation.
	 */
	public TordeRioSDK initialize(Activity context) {
		this.context = context;
		daoManager = DaoManager.getInstance(context);
		
		if(!isEventBusRegistered){
			EventBus.getDefault().register(this);
			isEventBusRegistered = true;
		}
		try {
			StorageUtil.mkdir(context.getPackageName());

			ws = TordeRioWS.getInstance().initialize(context);
			preferences = TordeRioPreferences.getInstance().init(context);

			language = preferences.getCurrentLanguage();
			accessToken = preferences.getAccessToken();
			if (TextUtils.isEmpty(accessToken)) {
				accessToken = Util.getApiKey(context);
			}

			loading = new TordeRioProgress(context);
			loading.setCancelable(false);
			loading.show();

			imageDao = daoManager.getImageDao();
			// An empty image table means the images are loaded first and tracking follows in
			// downloadImagesAsync; otherwise tracking starts right away.
			if (imageDao.count() <= 0) {
				downloadImagesAsync();
			} else {
				ws.track("", accessToken, trackListener, trackErrorListener);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return this;
	}
	
	/**
	 * Stops the button's sensor listener, removes its views and unregisters from EventBus. The
	 * singleton and its other fields stay, so initialize can be called again later.
	 */
	public void destroy(){
		if(tordeRioButton != null){
			tordeRioButton.unregisterSensorListener();
			tordeRioButton.removeAllViews();
		}
		if(isEventBusRegistered){
			EventBus.getDefault().unregister(this);
			isEventBusRegistered = false;
		}
	}

	public void submitScore(String leaderboardId, float score) {
		// Needs initTordeRioSDK or initialize to have run first, since preferences and ws are set
		// there.
		if(preferences.isLogin()){
			// The current time in milliseconds goes with the score; the listeners only log the
			// outcome.
			ws.submitScore(TAG, leaderboardId, score, System.currentTimeMillis(), submitPointListener,
					submitPointErrorListener);
		}else{
			TordeRioToast toast = new TordeRioToast(context, "You need login first");
			toast.show();
		}
	}
	
	/**
	 * Opens TordeRioActivity in LEADERBOARD mode and posts HideSDKButton so the floating button is
	 * hidden while it is shown.
	 */
	public void showLeaderBoard() {
		if(preferences.isLogin()){
			Intent intent = new Intent(context, TordeRioActivity.class);
			intent.putExtra("com.torderio.android.DialogType", "LEADERBOARD");
			context.startActivity(intent);
			EventBus.getDefault().post(new TordeRioEvent.HideSDKButton());
		}else{
			TordeRioToast toast = new TordeRioToast(context, "You need login first");
			toast.show();
		}
	}

	public void onEventMainThread(TordeRioEvent.ShowSDKButton e) {
		tordeRioButton.show();
	}
	
	/**
	 * Reached through the HideSDKButton post in showLeaderBoard; tordeRioButton must already
	 * exist.
	 */
	public void onEventMainThread(TordeRioEvent.HideSDKButton e) {
		tordeRioButton.hide();
	}
	
	/**
	 * Posted by parserResponse after a successful token conversion, carrying the display name and
	 * avatar it just stored.
	 */
	public void onEventMainThread(TordeRioEvent.Welcome e) {
		new WelcomeView(context, e.getName(), e.getAvatar());
	}

	/**
	 * Runs once tracking has been handled, on the main thread. The fixed list holds all three
	 * types, so the sub-buttons are added as HOME, CHAT, LEADERBOARD before commit.
	 */
	private void addSDKButton(Activity activity) {
		tordeRioButton = new TordeRioButton(activity);

		ArrayList<String> type = new ArrayList<String>();
		type.add("HOME");
		type.add("CHAT");
		type.add("LEADERBOARD");

		if (type.contains("HOME")) {
			tordeRioButton.addSubButton(new TordeRioSubButton(context,
					"HOME"));
		}

		if (type.contains("CHAT")) {
			tordeRioButton.addSubButton(new TordeRioSubButton(context,
					"CHAT"));
		}

		if (type.contains("LEADERBOARD")) {
			tordeRioButton.addSubButton(new TordeRioSubButton(context,
					"LEADERBOARD"));
		}

		tordeRioButton.commit();

		// If that package is installed, subscribed topics are broadcast here; otherwise a
		// broadcast carrying this package name asks about other running services.
		if (Util.checkAppInstalled(context, "com.appota.torderio")) {
			// Returns null when nothing is cached and starts a request instead. Its listener
			// caches the result in subs.torderio and sends the same subscribe broadcast.
			Subscription subscription = getSubscriptions();
			if (subscription != null) {
				Intent intent = new Intent(
						"com.torderio.android.services.subscribe");
				ArrayList<Subscription.SubscribeTopic> topics = subscription.topics;

				ArrayList<String> topicNameList = new ArrayList<String>();
				// Only the topic names go into the broadcast, under the "subscribeTopics" extra.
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

		// Started in both branches, after the broadcasts are sent.
		Intent intent = new Intent(context, ChatService.class);
		context.startService(intent);
		TordeRioLog.d(context, "Start SDK Service");
	}

	/**
	 * Only status true with errorCode 0 caches the response in track.tordeRio and loads languages.
	 * Any other response skips languages and adds the button right away, as does a success
	 * response without data.languages.
	 */
	private Response.Listener<JSONObject> trackListener = new Response.Listener<JSONObject>() {
		@Override
		public void onResponse(JSONObject response) {

			TordeRioLog.i(context, "Track request success");
			TordeRioLog.d(response.toString());

			boolean status = JSONUtil.getBoolean(response, STATUS, false);
			int errorCode = JSONUtil.getInt(response, ERROR_CODE, 0);

			if (status && errorCode == 0) {
				// save track file
				Util.writeToFile(context.getPackageName(),
						response.toString(), "track.tordeRio");

				try {
					JSONObject data = response.getJSONObject("data");
					JSONArray langArr = data.getJSONArray("languages");
					initLanguage(langArr);
				} catch (JSONException e) {
					// A success response missing data or languages still dismisses the dialog and
					// adds the button, without languages.
					loading.dismiss();
					addSDKButton(context);
					e.printStackTrace();
				}
			} else {
				loading.dismiss();
				addSDKButton(context);
			}
		}
	};

	/**
	 * On a network failure the last cached track response stands in. A valid cache goes on through
	 * initLanguage to the button. An empty cache only shows a toast, and an unparsable cache is
	 * only logged, so neither adds the button.
	 */
	private Response.ErrorListener trackErrorListener = new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError error) {
			TordeRioLog.i(context, "Track request error");
			error.printStackTrace();

			loading.dismiss();

			try {
				String savedTrack = Util.getStringFromFile(
						context.getPackageName(), "track.tordeRio");

				if (!TextUtils.isEmpty(savedTrack)) {
					try {
						JSONObject response = new JSONObject(savedTrack);
						JSONObject data = response.getJSONObject("data");
						JSONArray langArr = data.getJSONArray("languages");
						initLanguage(langArr);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					// Nothing cached: the error text for the current language is shown and the
					// button is not added on this path.
					Toast.makeText(
							context,
							daoManager.getStringByKey("request_error", language),
							Toast.LENGTH_SHORT).show();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Lines are appended with no separator, so line breaks in the file disappear. If an exception
	 * occurs, whatever was read so far is returned, possibly "".
	 */
	private String loadImages() {
		StringBuilder returnString = new StringBuilder();
		InputStream fIn = null;
		InputStreamReader isr = null;
		BufferedReader input = null;
		try {
			if (framework == 0) {
				fIn = this.getClass().getResourceAsStream("images");
			} else if (framework == 1) {
				fIn = context.getAssets().open("images");
			}

			isr = new InputStreamReader(fIn);
			input = new BufferedReader(isr);
			String line = "";
			while ((line = input.readLine()) != null) {
				returnString.append(line);
			}
		} catch (Exception e) {
			TordeRioLog.d(e.getMessage());
		} finally {
			try {
				if (isr != null)
					isr.close();
				if (fIn != null)
					fIn.close();
				if (input != null)
					input.close();
			} catch (Exception e2) {
				e2.getMessage();
			}
		}
		return returnString.toString();
	}

	/**
	 * Reads the file on a background thread, then splits it and inserts the rows. On the UI thread
	 * the onSuccess step starts tracking, but it is skipped if loading or inserting failed, so no
	 * track request is sent in that case.
	 */
	private void downloadImagesAsync() {
		Callable<String> callable = new Callable<String>() {
			public String call() throws Exception {
				return loadImages();
			}
		};

		Task.callInBackground(callable).continueWithTask(
				new Continuation<String, Task<Void>>() {
					@Override
					public Task<Void> then(Task<String> result) throws Exception {
						TordeRioLog.d("save images");
						String fileContent = result.getResult();

						// entries are separated by "|||", name and value by "|"
						String[] nameAndData = fileContent.split("\\|{3}");

						int size = nameAndData.length;
						for (int i = 0; i < size; i++) {

							String[] splitted = nameAndData[i].split("\\|");
							// Skips entries without a value, such as an empty trailing piece.
							if (splitted.length < 2) {
								continue;
							}

							Image image = new Image();
							image.setName(splitted[0]);
							image.setValue(splitted[1]);

							imageDao.insertOrReplace(image);
						}

						return null;
					}
				}).onSuccess(new Continuation<Void, Void>() {
					@Override
					public Void then(Task<Void> task) throws Exception {
						// Starts only after every row has been inserted.
						ws.track(TAG, accessToken, trackListener,
								trackErrorListener);
						return null;
					}
				}, Task.UI_THREAD_EXECUTOR);
	}

	/**
	 * Caches a success response for getCachedSubscription, then broadcasts the topic names in the
	 * same form addSDKButton uses; failure responses are dropped silently.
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

				Subscription subscription = JsonUtil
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

	/**
	 * Errors are only logged with no retry; the request is sent again the next time addSDKButton
	 * finds no cache.
	 */
	private Response.ErrorListener subscriptionErrorListener = new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError error) {
			TordeRioLog.i(context, "Subscription request error");
			error.printStackTrace();

		}
	};

	/**
	 * Returns the cached subscription, or starts a request and returns null; the fetched result
	 * reaches the app only through subscriptionListener's broadcast.
	 */
	private Subscription getSubscriptions() {
		Subscription subs = getCachedSubscription();

		if (subs == null) {
			ws.getSubscriptions(TAG, subscriptionListener,
					subscriptionErrorListener);
		}

		return subs;
	}

	/**
	 * A missing file, empty content or a parse error all give null, which makes getSubscriptions
	 * send a request.
	 */
	private Subscription getCachedSubscription() {
		Subscription subscription = null;
		try {
			String savedUser = Util.getStringFromFile(
					context.getPackageName(), "subs.torderio");

			if (!TextUtils.isEmpty(savedUser)) {
				JSONObject subs = new JSONObject(savedUser);
				subscription = JsonUtil.parseSubscriptions(subs);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return subscription;
	}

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
	 * Runs on initLanguage's background thread. Every parsed language is stored first; a download
	 * then starts for each language that has a non-empty URL and passes checkLangExists.
	 */
	private void downloadLangXML(JSONArray langArr) {
		List<Language> langs = JSONUtil.parseLanguage(langArr);
		daoManager.addLanguageToDB(langs);

		for (Language lang : langs) {
			if (!TextUtils.isEmpty(lang.getDownloadUrl())
					&& daoManager.checkLangExists(lang.getCode())) {
				DownloadXMLTask task = new DownloadXMLTask(context,
						lang.getCode());
				task.execute(lang.getDownloadUrl());
			}
		}
	}

	/**
	 * The onSuccess step dismisses the dialog and adds the button on the UI thread. If
	 * downloadLangXML throws, that step is skipped and neither happens.
	 */
	private void initLanguage(JSONArray langArr) {
		Task.callInBackground(new Callable<Void>() {

			@Override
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
	 * On success the session is cached, the "appota" object goes to the old SDK session file when
	 * present, and token and profile fields are stored, with "" for missing keys. Welcome and
	 * FinishTordeRioActivity are then posted. On failure the server's "error" text, or "Error", is
	 * shown.
	 */
	private void parserResponse(JSONObject response) {
		boolean status = JSONUtil.getBoolean(response, "status", false);
		int error_code = JSONUtil.getInt(response, "errorCode", 0);
		String error = JSONUtil.getString(response, "error", "Error");

		if (status && error_code == 0) {
			Util.writeToFile(context.getPackageName(), response.toString(),
					"session.tordeRio");

			// extract data
			JSONObject jsoData = JSONUtil.getJSONObject(response, "data");
			if (jsoData.has("appota")) {
				JSONObject jsoAppota = JSONUtil.getJSONObject(jsoData, "appota");
				Util.writeToOldFile(jsoAppota.toString(), StorageUtil.OLD_SDK_SESSION_FILE);
			}
			JSONObject jsoTorderio = JSONUtil.getJSONObject(jsoData, "torderio");

			// store access token
			preferences.saveAccessToken(JSONUtil.getString(jsoTorderio,
					"access_token", ""));
			preferences.saveUserId(JSONUtil.getString(jsoTorderio,
					"userId", ""));
			preferences.saveExpireDate(JSONUtil.getString(jsoTorderio,
					"expires_in", ""));
			preferences.saveDisplayName(JSONUtil.getString(jsoTorderio,
					"fullname", ""));
			preferences.saveAvatar(JSONUtil.getString(jsoTorderio,
					"avatar", ""));
			preferences.setLogin(true);
			preferences.setQuick(false);

			// extract subscription
			JSONObject jsoSubscription = JSONUtil
					.getJSONObject(jsoTorderio, "subscription");

			JSONUtil.getString(jsoSubscription, "host", "");
			JSONUtil.getInt(jsoSubscription, "port", 0);
			JSONUtil.getString(jsoSubscription, "encrypt", "");
			JSONUtil.getString(jsoSubscription, "clientId", "");
			JSONUtil.getString(jsoSubscription, "publicKey", "");
			// Both events are posted after preferences are updated, so Welcome carries the values
			// just saved.
			EventBus.getDefault().post(new TordeRioEvent.Welcome(preferences.getDisplayName(), preferences.getAvatar()));
			EventBus.getDefault().post(new TordeRioEvent.FinishTordeRioActivity());

		} else {
			TordeRioToast toast = new TordeRioToast(context, error);
			toast.show();
		}
	}
	
	/**
	 * The dialog shown here is dismissed by either logout callback.
	 */
	public void logoutTordeRio() {
		loading = new TordeRioProgress(context);
		loading.setCancelable(false);
		loading.show();
		ws.logout(TAG, 0, logoutListener, logoutErrorListener);
	}

	private Response.Listener<JSONObject> logoutListener = new Response.Listener<JSONObject>() {
		@Override
		public void onResponse(JSONObject response) {
			TordeRioLog.i(context, "Logout request success");
			TordeRioLog.d(response.toString());
			loading.dismiss();
			
			boolean status = JSONUtil.getBoolean(response, STATUS, false);
			int error_code = JSONUtil.getInt(response, ERROR_CODE, 0);
			String error = JSONUtil.getString(response, "message", "Logout error");

			// Clears the login state and deletes all five cached files, including track and
			// subscription, so the next setup fetches them again.
			if (status && error_code == 0) {
				preferences.clearLogin();
				
				String packageName = context.getPackageName();
				Util.deleteStoreFile(packageName, "track.tordeRio");
				Util.deleteStoreFile(packageName, "session.tordeRio");
				Util.deleteStoreFile(packageName, "user.tordeRio");
				Util.deleteStoreFile(packageName, "subs.torderio");
				Util.deleteStoreFile(packageName, "game.tordeRio");
			} else {
				TordeRioToast toast = new TordeRioToast(context, "Error: " + error);
				toast.show();
			}
			// Hidden on both success and failure responses.
			tordeRioButton.hide();
		}
	};

	/**
	 * On a network failure the login state and cached files stay as they were.
	 */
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
}
