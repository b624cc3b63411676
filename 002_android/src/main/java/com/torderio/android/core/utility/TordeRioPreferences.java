/*
 * Stores the login session, user profile, device data and app settings as key/value pairs in a
 * SecurePreferences store, reached through one lazily created shared instance. Callers must call
 * init(context) before any getter or setter, because pref and editor stay null until then and
 * every method dereferences them. Each setter puts one value through the single shared editor and
 * commits it at once. Getters fall back to a fixed default when a key is absent. clearLogin
 * removes the session and profile keys in one commit and leaves settings such as language, device
 * ids and the refresh token in place.
 */
package com.torderio.android.core.utility;

import android.content.Context;
import android.content.SharedPreferences;

public class TordeRioPreferences {

	/**
	 * These key strings are the stored names: renaming one makes the values already saved under it
	 * unreachable, and the getter then returns its default.
	 */
	private static final String ACCESS_TOKEN = "com.torderio.android.accessToken";
	private static final String REFRESH_TOKEN = "com.torderio.android.refreshToken";
	private static final String EXPIRE_DATE = "com.torderio.android.expire";
	private static final String USER_ID = "com.torderio.android.userId";
	private static final String NAME = "com.torderio.android.displayName";
	private static final String EMAIL = "com.torderio.android.email";
	private static final String FULLNAME = "com.torderio.android.fullName";
	private static final String AVATAR = "com.torderio.android.avatar";
	private static final String QUICK_DEVICE_ID = "com.torderio.android.quickDeviceId";
	private static final String IS_LOGIN = "com.torderio.android.isLogin";
	private static final String IS_QUICK = "com.torderio.android.isQuick";
	private static final String IS_REMEMBER = "com.torderio.android.isRemember";
	private static final String DEV_ID = "com.torderio.android.devId";
	private static final String GAME_ID = "com.torderio.android.gameId";
	private static final String POINT_UNIT = "com.torderio.android.pointUnit";
	private static final String GA_ID = "com.torderio.android.gaId";
	private static final String ENABLE_LOGOUT = "com.torderio.android.enableLogout";

	/**
	 * Both stay null until init runs; after that they live in the shared instance for the rest of
	 * the process.
	 */
	private SharedPreferences pref;
	private SharedPreferences.Editor editor;

	private static TordeRioPreferences defaultInstance;

	/**
	 * Creates the instance on the first call and returns that same instance afterwards; it cannot
	 * read or write until init has run on it.
	 */
	public static TordeRioPreferences getInstance() {
		if (defaultInstance == null)
			defaultInstance = new TordeRioPreferences();
		return defaultInstance;
	}

	/**
	 * Lazily creates the secure preferences and their editor.
	 * 
	 * @param context
	 * */
	public TordeRioPreferences init(Context context) {
		// Because of the null checks only the first context passed to init builds the store, and
		// later calls just return this.
		if (pref == null)
			pref = new SecurePreferences(context);

		// All setters reuse this one editor, so a put still pending from one method is written by
		// whichever commit runs next.
		if (editor == null)
			editor = pref.edit();
		return this;
	}

	public void saveAccessToken(String accessToken) {
		// commit() runs straight after the put and its boolean result is ignored, so callers get
		// no success signal.
		editor.putString(ACCESS_TOKEN, accessToken).commit();
	}

	public String getAccessToken() {
		// A missing key reads as an empty string, so "" means never saved for every string getter
		// that has no other default.
		return pref.getString(ACCESS_TOKEN, "");
	}

	public void saveRefreshToken(String refreshToken) {
		editor.putString(REFRESH_TOKEN, refreshToken).commit();
	}

	public String getRefreshToken() {
		return pref.getString(REFRESH_TOKEN, "");
	}

	public void saveExpireDate(String expire) {
		editor.putString(EXPIRE_DATE, expire).commit();
	}

	/**
	 * The expiry is kept as an opaque string; nothing here parses or compares it.
	 */
	public String getExpireDate() {
		return pref.getString(EXPIRE_DATE, "");
	}

	public void saveUserId(String userId) {
		editor.putString(USER_ID, userId).commit();
	}

	public String getUserId() {
		return pref.getString(USER_ID, "");
	}

	public void saveDisplayName(String name) {
		editor.putString(NAME, name).commit();
	}

	public String getDisplayName() {
		return pref.getString(NAME, "");
	}

	public void saveAvatar(String avatar) {
		editor.putString(AVATAR, avatar).commit();
	}

	public String getAvatar() {
		return pref.getString(AVATAR, "");
	}

	public void saveEmail(String email) {
		editor.putString(EMAIL, email).commit();
	}

	public String getEmail() {
		return pref.getString(EMAIL, "");
	}

	public void saveFullName(String fullName) {
		editor.putString(FULLNAME, fullName).commit();
	}

	public String getFullName() {
		return pref.getString(FULLNAME, "");
	}

	public void saveQuickDeviceId(String quickId) {
		editor.putString(QUICK_DEVICE_ID, quickId).commit();
	}

	public String getQuickDeviceId() {
		return pref.getString(QUICK_DEVICE_ID, "");
	}

	public void saveDevId(String devId) {
		editor.putString(DEV_ID, devId).commit();
	}

	public String getDevId() {
		return pref.getString(DEV_ID, "");
	}

	public void saveGameId(String gameId) {
		editor.putString(GAME_ID, gameId).commit();
	}

	public String getGameId() {
		return pref.getString(GAME_ID, "");
	}

	public void savePointUnit(String pointUnit) {
		editor.putString(POINT_UNIT, pointUnit).commit();
	}

	public String getPointUnit() {
		return pref.getString(POINT_UNIT, "");
	}

	/**
	 * Booleans default to false when absent, so a fresh install reads as not logged in and not
	 * quick.
	 */
	public void setLogin(boolean login) {
		editor.putBoolean(IS_LOGIN, login).commit();
	}

	public boolean isLogin() {
		return pref.getBoolean(IS_LOGIN, false);
	}

	public void setQuick(boolean quick) {
		editor.putBoolean(IS_QUICK, quick).commit();
	}

	public boolean isQuick() {
		return pref.getBoolean(IS_QUICK, false);
	}

	public void setRemember(boolean remember) {
		editor.putBoolean(IS_REMEMBER, remember).commit();
	}

	public boolean isRemember() {
		return pref.getBoolean(IS_REMEMBER, false);
	}

	public void setGaId(String gaId) {
		editor.putString(GA_ID, gaId).commit();
	}

	public String getGaId() {
		return pref.getString(GA_ID, "");
	}

	/**
	 * Every removal is queued on the shared editor and applied together by the single commit at
	 * the end. Keys not listed here survive a call, among them REFRESH_TOKEN, QUICK_DEVICE_ID,
	 * DEV_ID, GAME_ID, LANG and the chat settings.
	 */
	public void clearLogin() {
		editor.remove(ACCESS_TOKEN);
		editor.remove(EXPIRE_DATE);
		editor.remove(USER_ID);
		editor.remove(NAME);
		editor.remove(AVATAR);
		editor.remove(EMAIL);
		editor.remove(FULLNAME);
		editor.remove(IS_LOGIN);
		editor.remove(IS_QUICK);
		editor.remove(NAME);
		// These constants are declared further down the class; Java allows the forward reference
		// because it sits inside a method body.
		editor.remove(GAME_SDK_ACCESS_TOKEN);
		editor.remove(USER_NAME_FROM_GAME_SDK);
		editor.remove(EMAIL_FROM_GAME_SDK);
		editor.remove(REQUIRE_UPDATE_PASSWORD);
		editor.remove(UNREAD_MESSAGE_COUNT);
		editor.commit();
	}

	private static final String MQTT_RETRY_INTERVAL = "com.torderio.android.MQTTRetryInterval";

	/**
	 * Returns 0 when no interval has been stored.
	 */
	public long getMQTTRetryInterval() {
		return pref.getLong(MQTT_RETRY_INTERVAL, 0);
	}

	public void setMQTTRetryInterval(long interval) {
		editor.putLong(MQTT_RETRY_INTERVAL, interval).commit();
	}

	/**
	 * Unlike most keys here, this key, LAST_MODIFIED_KEY and CURRENT_ACTIVE_TOPIC carry no package
	 * prefix.
	 */
	private final static String IS_SU_GRANTED = "isSuGranted";

	public boolean isSuGranted() {
		return pref.getBoolean(IS_SU_GRANTED, false);
	}

	public void setSuGranted(boolean isSuGranted) {
		editor.putBoolean(IS_SU_GRANTED, isSuGranted).commit();
	}

	private static final String LAST_MODIFIED_KEY = "lastModified";

	public void saveLastModified(String lastModified) {
		editor.putString(LAST_MODIFIED_KEY, lastModified).commit();
	}

	public String getLastModified() {
		return pref.getString(LAST_MODIFIED_KEY, "");
	}

	private final static String LANG = "com.torderio.lang";

	public String getCurrentLanguage() {
		// Falls back to "en" when no language has been saved; WelcomeView uses this value to look
		// up its message text.
		return pref.getString(LANG, "en");
	}

	public void setCurrentLang(String lang) {
		editor.putString(LANG, lang).commit();
	}

	private final static String UNREAD_MESSAGE_COUNT = "com.torderio.unread";

	public void saveUnreadMessageCount(int count) {
		editor.putInt(UNREAD_MESSAGE_COUNT, count).commit();
	}

	public int getUnreadMessageCount() {
		return pref.getInt(UNREAD_MESSAGE_COUNT, 0);
	}

	private final static String REQUIRE_UPDATE_PASSWORD = "com.torderio.shouldUpdatePassword";

	public void saveRequireUpdatePassword(boolean b) {
		editor.putBoolean(REQUIRE_UPDATE_PASSWORD, b).commit();
	}

	public boolean getRequireUpdatePassword() {
		return pref.getBoolean(REQUIRE_UPDATE_PASSWORD, false);
	}

	private final static String EMAIL_FROM_GAME_SDK = "com.torderio.emailFromGameSDK";

	public void saveEmailFromGameSDK(String email) {
		editor.putString(EMAIL_FROM_GAME_SDK, email).commit();
	}

	public String getEmailFromGameSDK() {
		return pref.getString(EMAIL_FROM_GAME_SDK, "");
	}

	private final static String USER_NAME_FROM_GAME_SDK = "com.torderio.usernameFromGameSDK";

	public void saveUserNameFromSDK(String username) {
		editor.putString(USER_NAME_FROM_GAME_SDK, username).commit();
	}

	public String getUserNameFromGameSDK() {
		return pref.getString(USER_NAME_FROM_GAME_SDK, "");
	}

	private final static String GAME_SDK_ACCESS_TOKEN = "com.torderio.GameSDKAccessToken";

	public void saveGameSDKAccessToken(String token) {
		editor.putString(GAME_SDK_ACCESS_TOKEN, token).commit();
	}

	public String getGameSDKAccessToken() {
		return pref.getString(GAME_SDK_ACCESS_TOKEN, "");
	}

	private final static String FROM_GAME_SDK = "com.torderio.FromGameSDK";

	public void setFromGameSDK(boolean b) {
		editor.putBoolean(FROM_GAME_SDK, b).commit();
	}

	public boolean getFromGameSDK() {
		return pref.getBoolean(FROM_GAME_SDK, false);
	}

	private final static String TORDERIO_APP_USER_ID = "com.appota.torderio.userId";

	public void saveTordeRioAppUserId(String userId) {
		editor.putString(TORDERIO_APP_USER_ID, userId).commit();
	}

	public String getTordeRioAppUserId() {
		return pref.getString(TORDERIO_APP_USER_ID, "");
	}

	private final static String CURRENT_ACTIVE_TOPIC = "activeTopic";

	/**
	 * Both methods lock the shared instance, so a set and a get of the active topic never
	 * interleave; no other method takes this lock.
	 */
	public synchronized void setCurrentActiveTopic(String topicId) {
		editor.putString(CURRENT_ACTIVE_TOPIC, topicId).commit();
	}

	public synchronized String getCurrentActiveTopic() {
		return pref.getString(CURRENT_ACTIVE_TOPIC, "");
	}

	/**
	 * Writes the same NAME key as saveDisplayName, so the two methods are interchangeable.
	 */
	public void setDisplayName(String name) {
		editor.putString(NAME, name).commit();
	}

	private final static String TEXT_COLOR = "com.torderio.android.chat.textColor";

	public String getTextColor() {
		// Returns "black" until a colour code is saved; otherwise it returns whatever string the
		// caller stored.
		return pref.getString(TEXT_COLOR, "black");
	}

	public void saveTextColor(String colorCode) {
		editor.putString(TEXT_COLOR, colorCode).commit();
	}

	private final static String USE_FRONT_CAMERA = "com.torderio.android.chat.frontCamera";

	public boolean isUseFrontCamera() {
		// Unlike the other booleans, this setting and enableLogout default to true when never set.
		return pref.getBoolean(USE_FRONT_CAMERA, true);
	}

	public void setUseFrontCamera(boolean useFrontCamera) {
		editor.putBoolean(USE_FRONT_CAMERA, useFrontCamera).commit();
	}

	public void saveEnableLogout(boolean enableLogout) {
		editor.putBoolean(ENABLE_LOGOUT, enableLogout).commit();
	}

	public boolean enableLogout() {
		return pref.getBoolean(ENABLE_LOGOUT, true);
	}
}
