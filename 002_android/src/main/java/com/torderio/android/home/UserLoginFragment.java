/*
 * Builds a login screen in code and runs five sign-in paths: quick login, username and password,
 * Facebook, a Google device account and Twitter. Each path shows a TordeRioProgress and sends a
 * TordeRioWS request with a success listener and an error listener, and those listeners dismiss
 * the progress. The password, Facebook, Google and Twitter replies all go through parserResponse.
 * On success it stores the server's token and profile in TordeRioPreferences, starts ChatService,
 * and posts Welcome and then FinishTordeRioActivity on the EventBus. Quick login stores its own
 * fields and posts only FinishTordeRioActivity. onCreate must make a Facebook session active
 * before onStart, onStop, onSaveInstanceState and onActivityResult call
 * Session.getActiveSession().
 */
package com.torderio.android.home;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.appota.facebook.Session;
import com.appota.facebook.SessionState;
import com.nineoldandroids.view.ViewHelper;
import android.support.v4.app.Fragment;
import com.torderio.android.chat.model.DaoManager;
import com.torderio.android.chat.mqtt.ChatService;
import com.torderio.android.core.TordeRioEvent.FinishTordeRioActivity;
import com.torderio.android.core.TordeRioEvent.Welcome;
import com.torderio.android.core.data.TordeRioWS;
import de.greenrobot.event.EventBus;
import com.torderio.android.core.utility.DeviceUtil;
import com.torderio.android.core.utility.JSONUtil;
import com.torderio.android.core.utility.TordeRioLog;
import com.torderio.android.core.utility.TordeRioPreferences;
import com.torderio.android.core.utility.ResourceUtil;
import com.torderio.android.core.utility.StorageUtil;
import com.torderio.android.core.utility.Util;
import com.torderio.android.core.view.TordeRioProgress;
import com.torderio.android.core.view.TordeRioToast;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;
import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationBuilder;

/**
 * This fragment containing two buttons, 1 for quick login, 1 for login with torderio account
 * also containing three buttons for social account such as facebook, twitter, google and input edittexts
 * for normal login
 */
public class UserLoginFragment extends Fragment implements OnClickListener, OnTouchListener {

	/**
	 * Passed as the first argument to every TordeRioWS call in this class except sendGaEventLogin.
	 */
	private static final String TAG = UserLoginFragment.class.getSimpleName();

	/**
	 * Request code for the Google "grant access" activity started in AMCallback; onActivityResult
	 * matches on it to resume or abandon the token request.
	 */
	private static final int 	AMCALLBACK_REQUEST_CODE 	= 10;
	/**
	 * Token type handed to AccountManager.getAuthToken: the "oauth2:" prefix followed by
	 * space-separated scopes asks for an OAuth2 access token covering the email and profile
	 * scopes.
	 */
	private static final String AUTH_TOKEN_TYPE 			= "oauth2:https://www.googleapis.com/auth/userinfo.email https://www.googleapis.com/auth/userinfo.profile";
	/**
	 * Callback URL registered with the Twitter request token; TwitterGetAccessTokenTask only
	 * accepts redirect URLs that start with this value.
	 */
	private static final String TWITTER_CALLBACK_URL 		= "appota://torderio";
	/**
	 * Query parameter whose presence in a URL loaded by the Twitter dialog marks the end of the
	 * web sign-in.
	 */
	private static final String URL_TWITTER_OAUTH_VERIFIER	= "oauth_verifier";

	private TextView txtForgot, txtInstall;
	private EditText edtName, edtPassword;
	private Button	 btnLogin, btnQuickLogin;
	private ImageView imgFaceBook, imgGoogle, imgTwitter;
	/**
	 * Position in the Util.getAccounts array chosen in the Google account dialog; onActivityResult
	 * indexes a freshly fetched array with it, so it relies on the account order staying the same.
	 */
	private int  indexAccount;
	/**
	 * ACCELEROMETER_ROTATION value read in onCreate, 0 when the setting is absent; every restore
	 * passes rotationStatus == 1, so only the value 1 re-enables auto-rotate.
	 */
	private int rotationStatus;

	/**
	 * googleAccessToken is kept in a field because ggAPIListener sends the same token to
	 * loginGoogle after the Google API call succeeds.
	 */
	private String facebookAccessToken, googleAccessToken;

	private Context context;
	private TordeRioPreferences pref;
	private DaoManager daoManager;
	private TordeRioWS ws;
	/**
	 * Shared by the quick, password, Facebook, Google and Twitter server logins; each path assigns
	 * a new dialog here, and the listeners dismiss whichever dialog the field holds at that
	 * moment.
	 */
	private TordeRioProgress progress;
	/**
	 * twitter and requestToken are written by TwitterRequestTokenTask and read by
	 * TwitterGetAccessTokenTask, so the access-token exchange uses the client and token from the
	 * latest request-token run.
	 */
	private Twitter twitter;
	private RequestToken requestToken;
	/**
	 * Read once in onCreate and used for every getStringByKey lookup, so a language change after
	 * creation is not reflected until the fragment is created again.
	 */
	private String language;

	/**
	 * Initiate new instance of this fragment
	 * @return instance of UserLoginFragment
	 */
	public static UserLoginFragment newInstance() {
		// No arguments bundle is set; the fragment reads all its state from singletons in
		// onCreate.
		return new UserLoginFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The hosting activity is kept as the Context for views, dialogs, toasts and the settings
		// provider for the fragment's whole life.
		context = getActivity();
		// Read before any Google flow can force auto-rotate on, so the value saved here is the
		// user's own setting.
		rotationStatus = getRotationStatus();
		// instance of torderio helper, doa manager, preferences
		ws = TordeRioWS.getInstance().initialize(context);
		// DaoManager supplies both the localized strings and the image resources used in
		// onCreateView.
		daoManager = DaoManager.getInstance(context);
		pref = TordeRioPreferences.getInstance().init(context);
		language = pref.getCurrentLanguage();

		// get the facebook active session
		// ========================================
		Session session = Session.getActiveSession();
		// With no active session, one is restored from saved state when there is any, otherwise a
		// new session is created; either way a session is made active, so later getActiveSession()
		// calls return a session.
		if (session == null) {
			TordeRioLog.d("Session null");
			if (savedInstanceState != null) {
				// restore old seesion, if user logged in with facebook account before, else create a brand new session
				session = Session.restoreSession(getActivity(), null, statusCallback, savedInstanceState);
			}
			// Covers both the case with no saved state and a restore that yields null.
			if (session == null) {
				session = new Session(getActivity());
			}
			Session.setActiveSession(session);
		} else {
			TordeRioLog.d("Session not null");
			// A session that is not closed is logged out and its token cleared, then replaced by a
			// new one, so a Facebook login left over from earlier is not reused here.
			if (!session.isClosed()) {
				TordeRioLog.d("fb logout");
				session.closeAndClearTokenInformation();
				// create a new session
				session = new Session(getActivity());
				Session.setActiveSession(session);
			}
		}
	}

	/**
	 * Writes the system-wide auto-rotate setting (1 on, 0 off), so the change affects the whole
	 * device and not only this screen.
	 */
	public void setAutoOrientationEnabled(boolean enabled) {
		android.provider.Settings.System.putInt(context.getContentResolver(), android.provider.Settings.System.ACCELEROMETER_ROTATION, enabled ? 1 : 0);
	}

	public int getRotationStatus() {
		// Falls back to 0 (auto-rotate off) when the setting is not present.
		return android.provider.Settings.System.getInt(context.getContentResolver(), android.provider.Settings.System.ACCELEROMETER_ROTATION, 0);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// height is the shared row height for the input fields, the logo and the button rows;
		// padding sets every margin and gap below.
		int height = DeviceUtil.convertDpToPixel(context, 48);
		int padding = DeviceUtil.convertDpToPixel(context, 8);

		final String COLOR_TEXT = "#8e8e93";
		// root linearlayout
		LinearLayout root = new LinearLayout(context);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		// set background for edittext wrappers
		RelativeLayout layoutWrapperInput = new RelativeLayout(context);
		ResourceUtil.setViewBackgroundNinePatch(context, layoutWrapperInput, daoManager, "com_torderio_btn_white.9.png");

		// set layout params for edittext wrappers
		LinearLayout.LayoutParams lpWraperInput = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// Every row gets side margins of 2 * padding and a top margin of padding; only the last
		// row also gets a bottom margin.
		lpWraperInput.setMargins(2 * padding, padding, 2 * padding, 0);
		layoutWrapperInput.setLayoutParams(lpWraperInput);

		// init view line to simulate an edittext(divide 2 input fields)
		View line = new View(context);
		ResourceUtil.setViewId(line);
		line.setBackgroundColor(Color.parseColor(COLOR_TEXT));
		RelativeLayout.LayoutParams lpLine = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1);
		lpLine.addRule(RelativeLayout.CENTER_VERTICAL);
		line.setLayoutParams(lpLine);

		// init on clan logo
		ImageView imgTordeRio = new ImageView(context);
		// The logo needs an id because both edit texts are placed LEFT_OF it.
		ResourceUtil.setViewId(imgTordeRio);
		ResourceUtil.setImageBitmap(imgTordeRio, daoManager, "circle_appota.png");
		
		// set layout params for torderio logo
		RelativeLayout.LayoutParams lpTordeRio = new RelativeLayout.LayoutParams(height, height);
		lpTordeRio.setMargins(padding / 2, 0, padding, 0);
		lpTordeRio.addRule(RelativeLayout.CENTER_VERTICAL);
		lpTordeRio.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		imgTordeRio.setLayoutParams(lpTordeRio);

		// set key, background for username edittext
		edtName = new EditText(context);
		// The username field needs an id because the password field is placed BELOW it.
		ResourceUtil.setViewId(edtName);
		ResourceUtil.setViewBackground(edtName, null);
		ResourceUtil.setCompoundDrawablesLeft(context, edtName, daoManager, "ic_sdk_username.png");
		edtName.setCompoundDrawablePadding(padding);
		edtName.setHint(daoManager.getStringByKey("username", language));
		edtName.setTextColor(Color.BLACK);
		edtName.setHintTextColor(Color.parseColor(COLOR_TEXT));
		edtName.setTextSize(14f);

		// set layout params for username edittext
		RelativeLayout.LayoutParams lpName = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
		lpName.addRule(RelativeLayout.LEFT_OF, imgTordeRio.getId());
		edtName.setLayoutParams(lpName);

		edtPassword = new EditText(context);
		ResourceUtil.setViewId(edtPassword);
		ResourceUtil.setViewBackground(edtPassword, null);
		ResourceUtil.setCompoundDrawablesLeft(context, edtPassword, daoManager, "ic_sdk_password.png");
		edtPassword.setCompoundDrawablePadding(padding);
		edtPassword.setHint(daoManager.getStringByKey("password", language));
		edtPassword.setTextColor(Color.BLACK);
		edtPassword.setHintTextColor(Color.parseColor(COLOR_TEXT));
		edtPassword.setTextSize(14f);
		// TYPE_CLASS_TEXT combined with TYPE_TEXT_VARIATION_PASSWORD makes the field mask what is
		// typed.
		edtPassword.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
		RelativeLayout.LayoutParams lpPw = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
		lpPw.addRule(RelativeLayout.LEFT_OF, imgTordeRio.getId());
		lpPw.addRule(RelativeLayout.BELOW, edtName.getId());
		edtPassword.setLayoutParams(lpPw);
		// add views to layout wrapper
		layoutWrapperInput.addView(line);
		layoutWrapperInput.addView(imgTordeRio);
		layoutWrapperInput.addView(edtName);
		layoutWrapperInput.addView(edtPassword);

		// linearlayout wrapper buttons on the top
		LinearLayout layoutWrapperAction = new LinearLayout(context);
		layoutWrapperAction.setOrientation(LinearLayout.HORIZONTAL);
		LinearLayout.LayoutParams lpWrapperAction = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
		lpWrapperAction.setMargins(2 * padding, padding, 2 * padding, 0);
		layoutWrapperAction.setLayoutParams(lpWrapperAction);
		// define quick login button
		btnQuickLogin = new Button(context);
		ResourceUtil.setViewBackgroundNinePatch(context, btnQuickLogin, daoManager, "com_torderio_btn_white.9.png");
		btnQuickLogin.setText(daoManager.getStringByKey("quick_login", language));
		btnQuickLogin.setTextColor(Color.parseColor(COLOR_TEXT));
		btnQuickLogin.setTextSize(14f);
		btnQuickLogin.setTypeface(btnQuickLogin.getTypeface(), Typeface.BOLD);
		// set layout params for quick login button
		LinearLayout.LayoutParams lpQuickLogin = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1);
		lpQuickLogin.setMargins(0, 0, padding / 2, 0);
		btnQuickLogin.setLayoutParams(lpQuickLogin);
		// Each clickable view gets both listeners: onClick runs the action and onTouch only dims
		// the view while it is pressed.
		btnQuickLogin.setOnClickListener(this);
		btnQuickLogin.setOnTouchListener(this);
		// define login button
		btnLogin = new Button(context);
		ResourceUtil.setViewBackgroundNinePatch(context, btnLogin, daoManager, "com_torderio_btn_blue.9.png");
		btnLogin.setText(daoManager.getStringByKey("login", language));
		btnLogin.setTextColor(Color.WHITE);
		btnLogin.setTextSize(14f);
		btnLogin.setTypeface(btnLogin.getTypeface(), Typeface.BOLD);
		// set layout params for login button
		LinearLayout.LayoutParams lpLogin = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1);
		lpLogin.setMargins(padding / 2, 0, 0, 0);
		btnLogin.setLayoutParams(lpLogin);
		btnLogin.setOnClickListener(this);
		btnLogin.setOnTouchListener(this);
		layoutWrapperAction.addView(btnQuickLogin);
		layoutWrapperAction.addView(btnLogin);

		// linearlayout wrapper three social network button on the centre
		LinearLayout layoutWrapperSocial = new LinearLayout(context);
		layoutWrapperSocial.setOrientation(LinearLayout.HORIZONTAL);
		LinearLayout.LayoutParams lpWrapperSocial = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
		lpWrapperSocial.setMargins(2 * padding, padding, 2 * padding, 0);
		layoutWrapperSocial.setLayoutParams(lpWrapperSocial);
		// define facebook button layout params
		imgFaceBook = new ImageView(context);
		imgFaceBook.setScaleType(ScaleType.FIT_XY);
		ResourceUtil.setImageBitmap(imgFaceBook, daoManager, "com_torderio_btn_facebook.png");
		// All three icons share the row equally; the right margin on Facebook, both margins on
		// Google and the left margin on Twitter leave a gap of 2 * padding between neighbouring
		// icons.
		LinearLayout.LayoutParams lpFaceBook = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1);
		lpFaceBook.setMargins(0, 0, padding, 0);
		imgFaceBook.setLayoutParams(lpFaceBook);
		imgFaceBook.setClickable(true);
		imgFaceBook.setOnClickListener(this);
		imgFaceBook.setOnTouchListener(this);
		// define google button and set layout params
		imgGoogle = new ImageView(context);
		imgGoogle.setScaleType(ScaleType.FIT_XY);
		ResourceUtil.setImageBitmap(imgGoogle, daoManager, "com_torderio_btn_google.png");
		LinearLayout.LayoutParams lpGoogle = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1);
		lpGoogle.setMargins(padding, 0, padding, 0);
		imgGoogle.setLayoutParams(lpGoogle);
		imgGoogle.setClickable(true);
		imgGoogle.setOnClickListener(this);
		imgGoogle.setOnTouchListener(this);
		// define twitter button and set layout params
		imgTwitter = new ImageView(context);
		imgTwitter.setScaleType(ScaleType.FIT_XY);
		ResourceUtil.setImageBitmap(imgTwitter, daoManager, "com_torderio_btn_twitter.png");
		LinearLayout.LayoutParams lpTwitter = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1);
		lpTwitter.setMargins(padding, 0, 0, 0);
		imgTwitter.setLayoutParams(lpTwitter);
		imgTwitter.setClickable(true);
		imgTwitter.setOnClickListener(this);
		imgTwitter.setOnTouchListener(this);
		layoutWrapperSocial.addView(imgFaceBook);
		layoutWrapperSocial.addView(imgGoogle);
		layoutWrapperSocial.addView(imgTwitter);

		// wrapper get link on the bottom
		LinearLayout layoutWrapperGet = new LinearLayout(context);
		layoutWrapperGet.setOrientation(LinearLayout.HORIZONTAL);
		LinearLayout.LayoutParams lpWrapperGet = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		lpWrapperGet.setMargins(2 * padding, padding, 2 * padding, padding);
		layoutWrapperGet.setLayoutParams(lpWrapperGet);
		// define forgot password button
		txtForgot = new TextView(context);
		txtForgot.setText(daoManager.getStringByKey("forgot", language));
		txtForgot.setTextColor(Color.parseColor(COLOR_TEXT));
		txtForgot.setTextSize(14f);
		txtForgot.setGravity(Gravity.CENTER);
		txtForgot.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		txtForgot.setClickable(true);
		txtForgot.setOnClickListener(this);
		txtForgot.setOnTouchListener(this);
		// define link get torderio button
		txtInstall = new TextView(context);
		txtInstall.setText(daoManager.getStringByKey("get_torderio", language));
		txtInstall.setTextColor(Color.parseColor(COLOR_TEXT));
		txtInstall.setTextSize(14f);
		txtInstall.setGravity(Gravity.CENTER);
		txtInstall.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		txtInstall.setClickable(true);
		txtInstall.setOnClickListener(this);
		txtInstall.setOnTouchListener(this);
		layoutWrapperGet.addView(txtForgot);
		layoutWrapperGet.addView(txtInstall);

		// Adding the rows in this order sets their top-to-bottom order on screen.
		root.addView(layoutWrapperInput);
		root.addView(layoutWrapperAction);
		root.addView(layoutWrapperSocial);
		root.addView(layoutWrapperGet);

		return root;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// forward the result to the facebook session
		Session.getActiveSession().onActivityResult(getActivity(), requestCode, resultCode, data);

		// The user answered the Google access request: once granted, the token is asked for again.
		if (requestCode == AMCALLBACK_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
			// Access was granted, so the token is requested again for the same account; the
			// account list is fetched anew and indexed with indexAccount.
			AccountManager accountManager = AccountManager.get(getActivity());
			accountManager.getAuthToken(Util.getAccounts(accountManager)[indexAccount], AUTH_TOKEN_TYPE, new Bundle(), getActivity(), new AMCallback(), new Handler());
		} else if (requestCode == AMCALLBACK_REQUEST_CODE) {
			setAutoOrientationEnabled(rotationStatus == 1);
			progress.dismiss();
		}

	}

	@Override
	public void onStart() {
		super.onStart();
		// The status callback is registered only between onStart and onStop, so Facebook state
		// changes while the fragment is stopped do not reach it.
		Session.getActiveSession().addCallback(statusCallback);
	}

	@Override
	public void onStop() {
		super.onStop();
		Session.getActiveSession().removeCallback(statusCallback);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stores the session in the bundle so that onCreate can restore it through restoreSession
		// when the fragment is recreated.
		Session.saveSession(Session.getActiveSession(), outState);
	}

	/**
	 * Called on Facebook session state changes; only an opened state sends the Facebook token to
	 * the server, and other states are only logged.
	 */
	private Session.StatusCallback statusCallback = new Session.StatusCallback() {

		@Override
		public void call(Session session, SessionState state, Exception exception) {
			TordeRioLog.i(context, "Facebook Session status callback");
			TordeRioLog.d("FB Status " + state.name());
			if (state.isOpened()) {
				facebookAccessToken = session.getAccessToken();

				// Uses getActivity() as the dialog context; facebookListener or
				// facebookErrorListener dismisses this dialog.
				progress = new TordeRioProgress(getActivity());
				progress.show();
				try {
					ws.loginFaceBook(TAG, facebookAccessToken, facebookListener, facebookErrorListener);
				} catch (NameNotFoundException e) {
					e.printStackTrace();
				}
			}
		}
	};

	@Override
	public void onClick(View v) {
		// Views are matched by identity against the fields assigned in onCreateView, so a click on
		// any other view does nothing.
		if (v == btnQuickLogin) {
			try {
				progress = new TordeRioProgress(context);
				progress.show();
				ws.quickLogin(TAG, quickListener, quickErrorListener);

			} catch (NameNotFoundException e) {
				e.printStackTrace();
			}

		} else if (v == btnLogin) {
			String name = edtName.getText().toString();
			String pw = edtPassword.getText().toString();

			// checkInput returns an empty string only when both fields are filled, so the request
			// is sent only in that case; otherwise the first missing field is reported in a toast.
			String message = checkInput(name, pw);
			if (TextUtils.isEmpty(message)) {
				progress = new TordeRioProgress(context);
				progress.show();
				try {
					ws.login(TAG, edtName.getText().toString(), edtPassword.getText().toString(), loginListener, loginErrorListener);
					// This analytics event is sent right after the request is queued, before its
					// outcome is known; loginListener and loginErrorListener send the outcome
					// events.
					ws.sendGaEventLogin("login");
				} catch (NameNotFoundException e) {
					e.printStackTrace();
				}
			} else {
				TordeRioToast toast = new TordeRioToast(context, message);
				toast.show();
			}

		} else if (v == txtForgot) {
			ws.sendGaEventLogin("forgot_password");
			String FORGOT_PW_LINK = "https://accounts.example/forgot_password";
			// ACTION_VIEW with an https URI opens the forgot-password page in whatever app handles
			// web links.
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(FORGOT_PW_LINK));
			startActivity(intent);

		} else if (v == txtInstall) {
			// Install from google play
			ws.sendGaEventLogin("get_torderio");
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse("market://details?id=com.example.chatapp"));
			startActivity(intent);

		} else if (v == imgFaceBook) {
			ws.sendGaEventLogin("login_facebook");
			Session session = Session.getActiveSession();
			// A new session, neither opened nor closed, is opened for read with only the email
			// permission; a closed session goes through openActiveSession, which creates and opens
			// a new active session and may show the login UI. Both report to statusCallback.
			if (!session.isOpened() && !session.isClosed()) {
				TordeRioLog.d("Session open4Read");
				List<String> listPermissions = Arrays.asList("email");
				session.openForRead(new Session.OpenRequest(this).setPermissions(listPermissions).setCallback(statusCallback));
			} else {
				TordeRioLog.d("Session openActive");
				Session.openActiveSession(getActivity(), true, statusCallback);
			}
		} else if (v == imgGoogle) {
			ws.sendGaEventLogin("login_google");
			showChooseGoogleAccount();

		} else if (v == imgTwitter) {
			ws.sendGaEventLogin("login_twitter");
			// Fetching the request token is network I/O, so it runs in an AsyncTask instead of on
			// the main thread.
			new TwitterRequestTokenTask().execute();
		}

	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Dims the view to 70% opacity while pressed and restores full opacity on release;
		// returning false leaves the event unconsumed so the click still fires.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			ViewHelper.setAlpha(v, 0.7f);
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			ViewHelper.setAlpha(v, 1);
		}
		return false;
	}

	private QuickListener quickListener = new QuickListener();

	private class QuickListener implements Listener<JSONObject> {

		@Override
		public void onResponse(JSONObject response) {
			TordeRioLog.i(context, "quick login request success");
			TordeRioLog.d(response.toString());

			progress.dismiss();

			// Success needs status true and error_code 0, and a missing error_code counts as 0;
			// the user fields come from the first element of the data array, and the token fields
			// from its nested token object.
			boolean status = JSONUtil.getBoolean(response, "status", false);
			int errorCode = JSONUtil.getInt(response, "error_code", 0);
			if (status && errorCode == 0) {
				JSONArray jsaData = JSONUtil.getJSONArray(response, "data");
				JSONObject jsoData = JSONUtil.getJSONObject(jsaData, 0);
				JSONObject jsoToken = JSONUtil.getJSONObject(jsoData, "token");
				pref.setLogin(true);
				// Marks the stored session as a quick login; parserResponse sets this back to
				// false for every other path.
				pref.setQuick(true);
				pref.saveUserId(JSONUtil.getString(jsoData, "user_id", ""));
				pref.saveDisplayName(JSONUtil.getString(jsoData, "username", ""));
				pref.saveAccessToken(JSONUtil.getString(jsoToken, "access_token", ""));
				pref.saveRefreshToken(JSONUtil.getString(jsoToken, "refresh_token", ""));
				pref.saveExpireDate(JSONUtil.getString(jsoToken, "expires_in", ""));

				// Unlike parserResponse, this path posts no Welcome event and does not start
				// ChatService.
				EventBus.getDefault().post(new FinishTordeRioActivity());
			} else {
				// Any reply that is not a success shows the generic cannot-connect text, not a
				// message from the server.
				TordeRioToast toast = new TordeRioToast(context, daoManager.getStringByKey("msg_cant_connect_server", language));
				toast.show();
			}
		}
	}

	private QuickErrorListener quickErrorListener = new QuickErrorListener();

	private class QuickErrorListener implements ErrorListener {

		@Override
		public void onErrorResponse(VolleyError error) {
			TordeRioLog.i(context, "quick login request error");
			TordeRioLog.d("Request error: " + error.getMessage());

			// A failed quick login only dismisses the progress; no message is shown to the user.
			progress.dismiss();
		}

	}

	private void showChooseGoogleAccount() {
		// Writes the device-wide auto-rotate setting, which needs the WRITE_SETTINGS permission.
		// The value saved in rotationStatus is put back on cancel, on failure and when a token
		// arrives.
		setAutoOrientationEnabled(true);
		// Reset to 0 to match the item preselected by setSingleChoiceItems, so pressing OK without
		// tapping an account picks the first one.
		indexAccount = 0;

		final AccountManager accountManager = AccountManager.get(getActivity());

		// Captured as final so the OK listener indexes the same array the dialog listed.
		final Account[] accounts = Util.getAccounts(accountManager);

		String[] accountName = Util.getAccountNames(accounts);

		final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(daoManager.getStringByKey("choose_google_account", language))
		.setSingleChoiceItems(accountName, 0, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				indexAccount = which;
			}
		}).setNegativeButton(daoManager.getStringByKey("cancel", language), new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				// Cancelling only puts the auto-rotate setting back; no progress has been shown
				// yet on this path.
				setAutoOrientationEnabled(rotationStatus == 1);
				builder.create().dismiss();
			}
		}).setPositiveButton(daoManager.getStringByKey("ok", language), new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				// With no accounts, OK restores auto-rotate and returns before any progress or
				// token request starts.
				if (accounts.length == 0) {
					setAutoOrientationEnabled(rotationStatus == 1);
					return;
				}
				Bundle options = new Bundle();
				progress = new TordeRioProgress(getActivity());
				progress.show();
				// The Handler is created on the calling thread, which is the main thread inside
				// this dialog callback, so AMCallback runs there.
				accountManager.getAuthToken(accounts[indexAccount], AUTH_TOKEN_TYPE, options, getActivity(), new AMCallback(), new Handler());
			}
		}).create().show();
	}

	private class AMCallback implements AccountManagerCallback<Bundle> {

		@Override
		public void run(AccountManagerFuture<Bundle> result) {
			try {
				// The result bundle holds either KEY_INTENT, when the user still has to grant
				// access, or KEY_AUTHTOKEN; getResult throws the exceptions caught below when the
				// request was cancelled or failed.
				Intent intent = (Intent) result.getResult().get(AccountManager.KEY_INTENT);
				if (intent != null) {
					// User input required
					startActivityForResult(intent, AMCALLBACK_REQUEST_CODE);
				} else {
					Bundle bundle = result.getResult();
					// Auto-rotate is restored on this token path, on cancel and on failure; when the
					// user-input intent is launched, its result restores it.
					setAutoOrientationEnabled(rotationStatus == 1);
					googleAccessToken = bundle.getString(AccountManager.KEY_AUTHTOKEN);
					// The token is first sent to requestGoogleAPI; ggAPIListener then sends the
					// same token to loginGoogle, and the progress shown on OK stays up through
					// both requests.
					ws.requestGoogleAPI(TAG, googleAccessToken, ggAPIListener, ggAPIErrorListener);
				}
			} catch (OperationCanceledException e) {
				e.printStackTrace();
				setAutoOrientationEnabled(rotationStatus == 1);
				progress.dismiss();
			} catch (AuthenticatorException e) {
				e.printStackTrace();
				setAutoOrientationEnabled(rotationStatus == 1);
				progress.dismiss();
			} catch (IOException e) {
				e.printStackTrace();
				setAutoOrientationEnabled(rotationStatus == 1);
				progress.dismiss();
			}
		}
	}

	/**
	 * The Google API reply is only logged; any success response moves on to loginGoogle with the
	 * stored token.
	 */
	private Listener<JSONObject> ggAPIListener = new Listener<JSONObject>() {

		@Override
		public void onResponse(JSONObject response) {
			TordeRioLog.i(context, "GoogleAPI request success");
			TordeRioLog.d(response.toString());

			try {
				ws.loginGoogle(TAG, googleAccessToken, googleListener, googleErrorListener);
			} catch (NameNotFoundException e) {
				e.printStackTrace();
			}
		}
	};

	private ErrorListener ggAPIErrorListener = new ErrorListener() {

		@Override
		public void onErrorResponse(VolleyError error) {
			TordeRioLog.i(context, "GoogleAPI request error");
			TordeRioLog.d("Request error: " + error.getMessage());

			// A failed Google API call ends the flow before loginGoogle is ever called.
			progress.dismiss();

			TordeRioToast toast = new TordeRioToast(context, daoManager.getStringByKey("msg_cant_connect_server", language));
			toast.show();
		}
	};

	private Listener<JSONObject> googleListener = new Listener<JSONObject>() {

		@Override
		public void onResponse(JSONObject response) {
			TordeRioLog.i(context, "Google login request success");
			TordeRioLog.d(response.toString());

			progress.dismiss();

			// This status check only picks the analytics event; parserResponse repeats it to
			// decide whether to store the session or show the error.
			boolean status = JSONUtil.getBoolean(response, "status", false);
			int errorCode = JSONUtil.getInt(response, "errorCode", 0);
			if (status && errorCode == 0) {
				ws.sendGaEventLogin("login_google_success");
			} else {
				ws.sendGaEventLogin("login_google_error");
			}

			parserResponse(response);
		}
	};
	private ErrorListener googleErrorListener = new ErrorListener() {

		@Override
		public void onErrorResponse(VolleyError error) {
			TordeRioLog.i(context, "Google login request error");
			TordeRioLog.d("Request error: " + error.getMessage());

			progress.dismiss();

			ws.sendGaEventLogin("login_google_error");

			TordeRioToast toast = new TordeRioToast(context, daoManager.getStringByKey("msg_cant_connect_server", language));
			toast.show();
		}
	};

	private Listener<JSONObject> facebookListener = new Listener<JSONObject>() {

		@Override
		public void onResponse(JSONObject response) {
			TordeRioLog.i(context, "Facebook login request success");
			TordeRioLog.d(response.toString());

			// Same pattern as the Google listener: dismiss, send the success or error analytics
			// event, then let parserResponse do the storing.
			progress.dismiss();

			boolean status = JSONUtil.getBoolean(response, "status", false);
			int errorCode = JSONUtil.getInt(response, "errorCode", 0);
			if (status && errorCode == 0) {
				ws.sendGaEventLogin("login_facebook_success");
			} else {
				ws.sendGaEventLogin("login_facebook_error");
			}

			parserResponse(response);
		}
	};

	private ErrorListener facebookErrorListener = new ErrorListener() {

		@Override
		public void onErrorResponse(VolleyError error) {
			TordeRioLog.i(context, "Facebook login request error");
			TordeRioLog.d("Request error: " + error.getMessage());

			progress.dismiss();
			ws.sendGaEventLogin("login_facebook_error");

			TordeRioToast toast = new TordeRioToast(context, daoManager.getStringByKey("msg_cant_connect_server", language));
			toast.show();

		}
	};

	@SuppressLint("SetJavaScriptEnabled")
	private void showDialogTwitter(String url) {
		// Shows the Twitter sign-in page inside a full-screen, untitled dialog over the current
		// screen.
		final Dialog dialog = new Dialog(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setCancelable(true);
		// The dialog can be closed with Back but not by touching outside it.
		dialog.setCanceledOnTouchOutside(false);
		dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

		RelativeLayout layout = new RelativeLayout(context);
		layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		final WebView wv = new WebView(context);
		wv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		wv.setWebChromeClient(new WebChromeClient());
		wv.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView webView, String url) {
				// Each navigation URL is checked; the first one that carries oauth_verifier stops
				// loading, starts the access-token exchange with the full URL and closes the
				// dialog.
				Uri uri = Uri.parse(url);
				String oAuthVerifier = uri.getQueryParameter(URL_TWITTER_OAUTH_VERIFIER);

				if (oAuthVerifier != null) {
					webView.stopLoading();

					// get access token
					new TwitterGetAccessTokenTask().execute(url);

					dialog.dismiss();
				}

				// Returning false lets the WebView load URLs itself, so ordinary navigation inside
				// the sign-in page goes on normally.
				return false;
			}
		});

		// JavaScript is turned on for the sign-in page, and SINGLE_COLUMN lays the page out to fit
		// the dialog width.
		wv.getSettings().setJavaScriptEnabled(true);
		wv.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);

		wv.loadUrl(url);
		layout.addView(wv);
		dialog.setContentView(layout);
		dialog.show();
	}

	/**
	 * Async task get twitter request token
	 * Get request token then show dialog login twitter
	 */
	private class TwitterRequestTokenTask extends AsyncTask<Void, Void, RequestToken> {

		/**
		 * Uses its own progress dialog, separate from the shared progress field that the later
		 * server login uses.
		 */
		private TordeRioProgress twProgress;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			twProgress = new TordeRioProgress(getActivity());
			twProgress.show();
		}

		@Override
		protected RequestToken doInBackground(Void... params) {
			// Stays null when a TwitterException occurs, and onPostExecute then shows the
			// cannot-connect-to-Twitter toast.
			RequestToken rt = null;

			try {
				ConfigurationBuilder builder = new ConfigurationBuilder();
				// The consumer key and secret are read through Util from the app context rather
				// than held in this class.
				builder.setOAuthConsumerKey(Util.getTwitterConsumerKey(context));
				builder.setOAuthConsumerSecret(Util.getTwitterAPIConsumerSecret(context));

				Configuration configuration = builder.build();
				TwitterFactory factory = new TwitterFactory(configuration);
				// The client is stored in a field so that TwitterGetAccessTokenTask can complete
				// the exchange with the same instance that issued the request token.
				twitter = factory.getInstance();

				rt = twitter.getOAuthRequestToken(TWITTER_CALLBACK_URL);
			} catch (TwitterException e) {
				e.printStackTrace();
			}

			return rt;
		}

		@Override
		protected void onPostExecute(RequestToken result) {
			super.onPostExecute(result);

			// Stored even when null, which replaces any token kept from an earlier attempt.
			requestToken = result;
			twProgress.dismiss();
			if (result != null) {
				// Loads the authentication URL for this request token into the sign-in dialog.
				showDialogTwitter(result.getAuthenticationURL());
			} else {
				TordeRioToast toast = new TordeRioToast(context, daoManager.getStringByKey("msg_cant_connect_twitter", language));
				toast.show();
			}
		}
	}

	/**
	 * Async task get twitter access token & token secret
	 * Get information then request API login twitter on torderio server
	 */
	private class TwitterGetAccessTokenTask extends AsyncTask<String, Void, AccessToken> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected AccessToken doInBackground(String... url) {
			// url[0] is the full redirect URL passed from shouldOverrideUrlLoading.
			Uri uri = Uri.parse(url[0]);
			AccessToken accessToken = null;

			try {
				// Only URLs that start with the callback URL are exchanged; any other URL returns
				// null, which leads to the toast in onPostExecute.
				if (uri != null && uri.toString().startsWith(TWITTER_CALLBACK_URL)) {
					String verifier = uri.getQueryParameter(URL_TWITTER_OAUTH_VERIFIER);

					// Exchanges the stored request token and the verifier from the redirect for
					// the user's access token.
					accessToken 	= twitter.getOAuthAccessToken(requestToken, verifier);
				}
			} catch (TwitterException e) {
				e.printStackTrace();
			}

			return accessToken;
		}

		@Override
		protected void onPostExecute(AccessToken token) {
			super.onPostExecute(token);

			// no access token could be obtained
			if (token == null) {
				TordeRioToast toast = new TordeRioToast(context, daoManager.getStringByKey("msg_cant_connect_twitter", language));
				toast.show();
				return;
			}

			try {
				// The progress for the server login is created only after a token is obtained;
				// twitterListener or twitterErrorListener dismisses it.
				progress = new TordeRioProgress(context);
				progress.show();
				// The server receives the Twitter token together with its secret.
				ws.loginTwitter(TAG, token.getToken(), token.getTokenSecret(), twitterListener,  twitterErrorListener);
			} catch (NameNotFoundException e) {
				e.printStackTrace();
			}

		}
	}

	private Listener<JSONObject> twitterListener = new Listener<JSONObject>() {

		@Override
		public void onResponse(JSONObject response) {
			TordeRioLog.i(context, "Twitter login request success");
			TordeRioLog.d(response.toString());
			progress.dismiss();

			// As with the other social logins, this only picks the analytics event before
			// parserResponse handles the reply.
			boolean status = JSONUtil.getBoolean(response, "status", false);
			int errorCode = JSONUtil.getInt(response, "errorCode", 0);
			if (status && errorCode == 0) {
				ws.sendGaEventLogin("login_twitter_success");
			} else {
				ws.sendGaEventLogin("login_twitter_error");
			}

			parserResponse(response);
		}
	};

	private ErrorListener twitterErrorListener = new ErrorListener() {

		@Override
		public void onErrorResponse(VolleyError error) {
			TordeRioLog.i(context, "Twitter login request error");
			TordeRioLog.d("Request error: " + error.getMessage());
			progress.dismiss();
			ws.sendGaEventLogin("login_twitter_error");
			TordeRioToast toast = new TordeRioToast(context, daoManager.getStringByKey("msg_cant_connect_server", language));
			toast.show();

		}
	};

	private Listener<JSONObject> loginListener = new Listener<JSONObject>() {

		@Override
		public void onResponse(JSONObject response) {
			TordeRioLog.i(context, "Login request success");
			TordeRioLog.d(response.toString());
			progress.dismiss();

			// The success check here only chooses between the login_success and login_error
			// events.
			boolean status = JSONUtil.getBoolean(response, "status", false);
			int errorCode = JSONUtil.getInt(response, "errorCode", 0);
			if (status && errorCode == 0) {
				ws.sendGaEventLogin("login_success");
			} else {
				ws.sendGaEventLogin("login_error");
			}

			parserResponse(response);
		}
	};

	private ErrorListener loginErrorListener = new ErrorListener() {

		@Override
		public void onErrorResponse(VolleyError error) {
			TordeRioLog.i(context, "Login request error");
			TordeRioLog.d("Request error: " + error.getMessage());
			progress.dismiss();
			ws.sendGaEventLogin("login_error");
			TordeRioToast toast = new TordeRioToast(context, daoManager.getStringByKey("msg_cant_connect_server", language));
			toast.show();

		}
	};

	/**
	 * Shared reply handler for the password, Facebook, Google and Twitter logins. Success needs
	 * status true and errorCode 0, with a missing errorCode counting as 0; the failure message is
	 * the server's "error" text, or "Error" when that key is absent.
	 */
	private void parserResponse(JSONObject response) {
		boolean status = JSONUtil.getBoolean(response, "status", false);
		int errorCode = JSONUtil.getInt(response, "errorCode", 0);
		String message = JSONUtil.getString(response, "error", "Error");
		if (status && errorCode == 0) {
			// The whole response is written to a file named session.tordeRio under the app's
			// package name before any field is read from it.
			Util.writeToFile(context.getPackageName(), response.toString(), "session.tordeRio");
			JSONObject jsoData = JSONUtil.getJSONObject(response, "data");
			// The nested object under this key is optional; when it is present it is also written
			// to the legacy session file named by StorageUtil.OLD_SDK_SESSION_FILE.
			if (jsoData.has("appota")) {
				JSONObject jsoAppota = JSONUtil.getJSONObject(jsoData, "appota");
				Util.writeToOldFile(jsoAppota.toString(), StorageUtil.OLD_SDK_SESSION_FILE);
			}
			// The token, user id, expiry, display name and avatar all come from this nested
			// object; each missing field is stored as an empty string.
			JSONObject jsoTorderio = JSONUtil.getJSONObject(jsoData, "torderio");
			pref.saveAccessToken(JSONUtil.getString(jsoTorderio, "access_token", ""));
			pref.saveUserId(JSONUtil.getString(jsoTorderio, "userId", ""));
			pref.saveExpireDate(JSONUtil.getString(jsoTorderio, "expires_in", ""));
			pref.saveDisplayName(JSONUtil.getString(jsoTorderio, "fullname", ""));
			pref.saveAvatar(JSONUtil.getString(jsoTorderio, "avatar", ""));
			pref.setLogin(true);
			pref.setQuick(false);
			JSONObject jsoSubscription = JSONUtil.getJSONObject(jsoTorderio, "subscription");
			String host = JSONUtil.getString(jsoSubscription, "host", "");
			int port = JSONUtil.getInt(jsoSubscription, "port", 0);
			String encrypt = JSONUtil.getString(jsoSubscription, "encrypt", "");
			String clientId = JSONUtil.getString(jsoSubscription, "clientId", "");
			String publicKey = JSONUtil.getString(jsoSubscription, "publicKey", "");
			// ChatService is started only after the preferences above are saved.
			context.startService(new Intent(context, ChatService.class));
			// Welcome is posted before FinishTordeRioActivity and reads the display name and avatar
			// back from pref, so the saves above must come first.
			EventBus.getDefault().post(new Welcome(pref.getDisplayName(), pref.getAvatar()));
			EventBus.getDefault().post(new FinishTordeRioActivity());
		} else {
			// On failure nothing is stored, and the toast shows the message taken from the
			// response.
			TordeRioToast toast = new TordeRioToast(context, message);
			toast.show();
		}
	}

	/**
	 * Returns an empty string when both values are non-empty, otherwise the localized message for
	 * the first missing one, username first. For example, name "" and pw "x" gives
	 * msg_username_empty, while name "a" and pw "" gives msg_password_empty; a value made only of
	 * spaces counts as filled.
	 */
	private String checkInput(String name, String pw) {
		String message = "";
		if (TextUtils.isEmpty(name)) {
			message = daoManager.getStringByKey("msg_username_empty", language);
		} else if (TextUtils.isEmpty(pw)) {
			message = daoManager.getStringByKey("msg_password_empty", language);
		}

		return message;
	}
}
