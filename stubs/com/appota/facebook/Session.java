// Stand-in for the Facebook SDK's Session (sign-in stand-in, no network, no login screen).
//
// A session is opened at once when asked: it takes a token and tells its status callbacks
// SessionState.OPENED right away, on the calling thread.
//
// The token is "fb-" + a stable id for this device: the device's Settings.Secure.ANDROID_ID, or
// the app's package name when the device reports none (e.g. "fb-9774d56d682e549c" or
// "fb-com.example.game"). The same device and app always get the same token, so the stand-in
// server can take everything after "fb-" as the Facebook user's id.
package com.appota.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class Session {
	private static final String TAG = "Session";
	private static final String SAVED_STATE = "com.appota.facebook.Session.state";
	private static final String SAVED_TOKEN = "com.appota.facebook.Session.token";
	private static final String SAVED_APPLICATION_ID = "com.appota.facebook.Session.applicationId";

	private static Session activeSession;

	private final Context context;
	private final List<StatusCallback> callbacks = new ArrayList<StatusCallback>();
	private SessionState state = SessionState.CREATED;
	private String accessToken;

	/** Told of every change of a session's state. */
	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	/** What openForRead needs: the fragment asking, the permissions and the callback. */
	public static final class OpenRequest {
		private List<String> permissions = new ArrayList<String>();
		private StatusCallback callback;

		/** There is no login screen to start from the fragment: the session opens at once. */
		public OpenRequest(Fragment fragment) {
		}

		public OpenRequest setPermissions(List<String> permissions) {
			this.permissions = new ArrayList<String>(permissions);
			return this;
		}

		public OpenRequest setCallback(StatusCallback callback) {
			this.callback = callback;
			return this;
		}
	}

	public Session(Context context) {
		this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
	}

	public static Session getActiveSession() {
		synchronized (Session.class) {
			return activeSession;
		}
	}

	public static void setActiveSession(Session session) {
		synchronized (Session.class) {
			activeSession = session;
		}
	}

	/**
	 * Makes a new session the active one and opens it. No login screen is needed here, so
	 * allowLoginUI makes no difference.
	 */
	public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
		Session session = new Session(activity);
		setActiveSession(session);
		session.open(callback, null);
		return session;
	}

	/** Puts the session's state and token into the bundle, for restoreSession. */
	public static void saveSession(Session session, Bundle bundle) {
		if (session == null || bundle == null) {
			return;
		}
		bundle.putString(SAVED_STATE, session.state.name());
		bundle.putString(SAVED_TOKEN, session.accessToken);
		bundle.putString(SAVED_APPLICATION_ID, session.context.getPackageName());
	}

	/**
	 * Gives back the session saveSession put into the bundle, with the callback attached (it is
	 * not called now), or null when the bundle holds none saved by this application
	 * (applicationId, or this app's package name when null).
	 */
	public static Session restoreSession(Context context, String applicationId, StatusCallback callback, Bundle bundle) {
		if (bundle == null || !bundle.containsKey(SAVED_STATE)) {
			return null;
		}
		String ownId = applicationId != null ? applicationId : context.getPackageName();
		if (!ownId.equals(bundle.getString(SAVED_APPLICATION_ID))) {
			return null;
		}
		Session session = new Session(context);
		session.state = SessionState.valueOf(bundle.getString(SAVED_STATE));
		session.accessToken = bundle.getString(SAVED_TOKEN);
		session.addCallback(callback);
		return session;
	}

	/** Opens a session that is neither opened nor closed yet; the callbacks hear OPENED. */
	public void openForRead(OpenRequest openRequest) {
		open(openRequest.callback, openRequest.permissions);
	}

	/**
	 * No login screen is started by this stand-in, so no activity result belongs to the session:
	 * always false.
	 */
	public boolean onActivityResult(Activity currentActivity, int requestCode, int resultCode, Intent data) {
		return false;
	}

	public boolean isOpened() {
		return state.isOpened();
	}

	public boolean isClosed() {
		return state == SessionState.CLOSED;
	}

	/** The token of an opened session, null otherwise. */
	public String getAccessToken() {
		return accessToken;
	}

	/** Closes the session, forgets its token and tells the callbacks CLOSED. */
	public void closeAndClearTokenInformation() {
		accessToken = null;
		changeState(SessionState.CLOSED);
	}

	/** Adds a status callback; one already added is not added twice. */
	public void addCallback(StatusCallback callback) {
		synchronized (callbacks) {
			if (callback != null && !callbacks.contains(callback)) {
				callbacks.add(callback);
			}
		}
	}

	public void removeCallback(StatusCallback callback) {
		synchronized (callbacks) {
			callbacks.remove(callback);
		}
	}

	private void open(StatusCallback callback, List<String> permissions) {
		if (state != SessionState.CREATED) {
			throw new UnsupportedOperationException("Session: an opened or closed session cannot be opened again");
		}
		addCallback(callback);
		accessToken = "fb-" + deviceId();
		// Permissions are only logged, never asked for or checked, whereas the Facebook SDK asks
		// the user to grant them at login.
		if (Settings.isLoggingBehaviorEnabled(LoggingBehavior.INCLUDE_ACCESS_TOKENS)) {
			Log.d(TAG, "opened with permissions " + permissions + ", token " + accessToken);
		} else {
			Log.d(TAG, "opened with permissions " + permissions);
		}
		changeState(SessionState.OPENED);
	}

	private String deviceId() {
		String androidId = android.provider.Settings.Secure.getString(context.getContentResolver(),
				android.provider.Settings.Secure.ANDROID_ID);
		return TextUtils.isEmpty(androidId) ? context.getPackageName() : androidId;
	}

	private void changeState(SessionState newState) {
		state = newState;
		List<StatusCallback> toCall;
		synchronized (callbacks) {
			toCall = new ArrayList<StatusCallback>(callbacks);
		}
		for (StatusCallback callback : toCall) {
			callback.call(this, newState, null);
		}
	}
}
