/*
 * Builds a login dialog entirely in code and sends each login choice through its own flow, each
 * ending in a request made through ws. Facebook uses the active Session and statusCallback. Google
 * goes through an account picker, an AccountManager token handled by AMCallback, a Google API
 * check, and then loginGoogle. Twitter runs two AsyncTasks around a WebView dialog that catches
 * the verifier on the callback URL. The Facebook, Google and Twitter replies all end in
 * parserResponse, which saves the session to a file and to pref, starts ChatService, and posts
 * Welcome and then FinishTordeRioActivity. The progress field holds only the latest spinner, and
 * each flow's listeners dismiss whatever is stored there.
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
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;

import com.appota.facebook.LoggingBehavior;
import com.appota.facebook.Session;
import com.appota.facebook.SessionState;
import com.appota.facebook.Settings;
import com.nineoldandroids.view.ViewHelper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import com.torderio.android.chat.commons.ColorParser;
import com.torderio.android.chat.mqtt.ChatService;
import com.torderio.android.core.TordeRioEvent;
import de.greenrobot.event.EventBus;
import com.torderio.android.core.utility.DeviceUtil;
import com.torderio.android.core.utility.JSONUtil;
import com.torderio.android.core.utility.TordeRioLog;
import com.torderio.android.core.utility.ResourceUtil;
import com.torderio.android.core.utility.StorageUtil;
import com.torderio.android.core.utility.Util;
import com.torderio.android.core.view.TordeRioProgress;
import com.torderio.android.core.view.TordeRioToast;
import com.android.volley.Response;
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
 * Dialog that offers TordeRio, quick, Facebook, Google and Twitter login, plus sign-up and
 * forgotten-password links. A successful login stores the session in pref and posts
 * FinishTordeRioActivity.
 */
public class LoginWithTordeRioFragment extends BaseLoginDialogFragment implements View.OnClickListener, View.OnTouchListener {

	private static final String TAG = LoginWithTordeRioFragment.class
			.getSimpleName();
	/**
	 * Request code for the access-grant intent that AMCallback starts. onActivityResult matches it
	 * to either retry the token request or give up.
	 */
	private static final int AMCALLBACK_REQUEST_CODE = 10;
	/**
	 * Passed to AccountManager.getAuthToken as the token type. An "oauth2:" prefix followed by
	 * space-separated scopes asks for email and profile access in a single token.
	 */
	private static final String AUTH_TOKEN_TYPE = "oauth2:"
			+ "https://www.googleapis.com/auth/userinfo.email"
			+ " https://www.googleapis.com/auth/userinfo.profile";
	/**
	 * Twitter redirects here after the user authorises. The same value is sent when requesting the
	 * request token and is checked as a URL prefix in TwitterGetAccessTokenTask.
	 */
	private static final String TWITTER_CALLBACK_URL = "appota://torderio";
	/**
	 * Query parameter whose presence in a loaded URL tells the WebView client that Twitter
	 * authorisation has finished.
	 */
	private static final String URL_TWITTER_OAUTH_VERIFIER = "oauth_verifier";

	private Button btnTordeRioLogin, btnQuickLogin, btnSignUp, btnForgot;
	private ImageView imgFaceBook, imgGoogle, imgTwitter;

	/**
	 * Replaced by the quick, Facebook, Google (on OK) and Twitter access-token steps whenever they
	 * show a spinner. That flow's success and error listeners dismiss it.
	 */
	private TordeRioProgress progress;
	/**
	 * Set only by the sign-up click and never reset, so after sign-up is pressed no later
	 * dismissal posts FinishTordeRioActivity.
	 */
	private boolean isPressSignUp;
	/**
	 * Index into the array from Util.getAccounts. It is read when OK is pressed and again in
	 * onActivityResult after the access grant, so it must still point at the same account then.
	 */
	private int indexAccount;

	/**
	 * Kept in a field because ggAPIListener needs the token for loginGoogle, and the Google API
	 * reply does not carry it back.
	 */
	private String googleAccessToken;
	private String facebookAccessToken;

	/**
	 * Both fields are created by TwitterRequestTokenTask and read by TwitterGetAccessTokenTask.
	 * The verifier must be exchanged with the same client and request token, so a second Twitter
	 * tap replaces the pair.
	 */
	private Twitter twitter;
	private RequestToken requestToken;

	/**
	 * 1 when device auto-rotate was on when this fragment was created, otherwise 0.
	 */
	private int rotationStatus;

	public static LoginWithTordeRioFragment newInstance() {
		return new LoginWithTordeRioFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// requestFeature must run before the window gets its content, which happens only after
		// onCreateView returns.
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		// Every row is 48dp high. The outer side margins are 2 × 8dp = 16dp, and the gap between
		// rows is 8dp.
		int height = DeviceUtil.convertDpToPixel(context, 48);
		int padding = DeviceUtil.convertDpToPixel(context, 8);

		String COLOR_BACKGROUND = "#f4f4f6";
		String COLOR_TEXT = "#8e8e93";

		// view root
		RelativeLayout root = new RelativeLayout(context);
		root.setBackgroundColor(Color.parseColor(COLOR_BACKGROUND));
		root.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT));

		// on clan login
		btnTordeRioLogin = new Button(context);
		// An id is needed because later BELOW rules anchor on getId(). Views inside the
		// LinearLayouts are never anchors, so they get no id.
		ResourceUtil.setViewId(btnTordeRioLogin);
		ResourceUtil.setViewBackgroundNinePatch(context, btnTordeRioLogin,
				daoManager, "com_torderio_btn_blue.9.png");
		btnTordeRioLogin.setText(daoManager.getStringByKey("login_torderio",
				language));
		btnTordeRioLogin.setTextColor(Color.WHITE);
		btnTordeRioLogin.setTextSize(14);
		btnTordeRioLogin.setTypeface(btnTordeRioLogin.getTypeface(), Typeface.BOLD);
		LayoutParams lpTordeRioLogin = new LayoutParams(LayoutParams.MATCH_PARENT,
				height);
		// Only this first row has a 16dp top margin. The rows below it use 8dp.
		lpTordeRioLogin.setMargins(2 * padding, 2 * padding, 2 * padding, 0);
		btnTordeRioLogin.setLayoutParams(lpTordeRioLogin);
		btnTordeRioLogin.setOnClickListener(this);
		btnTordeRioLogin.setOnTouchListener(this);

		// quick login
		btnQuickLogin = new Button(context);
		ResourceUtil.setViewId(btnQuickLogin);
		ResourceUtil.setViewBackgroundNinePatch(context, btnQuickLogin,
				daoManager, "com_torderio_btn_white.9.png");
		btnQuickLogin.setText(daoManager.getStringByKey("quick_login", language));
		btnQuickLogin.setTextColor(Color.parseColor(COLOR_TEXT));
		btnQuickLogin.setTextSize(14);
		btnQuickLogin.setTypeface(btnQuickLogin.getTypeface(), Typeface.BOLD);
		LayoutParams lpQuickLogin = new LayoutParams(LayoutParams.MATCH_PARENT,
				height);
		lpQuickLogin.setMargins(2 * padding, padding, 2 * padding, 0);
		// The views are stacked vertically through BELOW rules: TordeRio login, quick login, social
		// row, divider, then the sign-up and forgot row.
		lpQuickLogin.addRule(RelativeLayout.BELOW, btnTordeRioLogin.getId());
		btnQuickLogin.setLayoutParams(lpQuickLogin);
		btnQuickLogin.setOnClickListener(this);
		btnQuickLogin.setOnTouchListener(this);

		// wrapper social button
		LinearLayout layoutWrapperSocial = new LinearLayout(context);
		ResourceUtil.setViewId(layoutWrapperSocial);
		layoutWrapperSocial.setOrientation(LinearLayout.HORIZONTAL);
		LayoutParams lpWrapperSocial = new LayoutParams(LayoutParams.MATCH_PARENT,
				height);
		lpWrapperSocial.setMargins(2 * padding, padding, 2 * padding, 0);
		lpWrapperSocial.addRule(RelativeLayout.BELOW, btnQuickLogin.getId());
		layoutWrapperSocial.setLayoutParams(lpWrapperSocial);

		// facebook
		imgFaceBook = new ImageView(context);
		// FIT_XY stretches each bitmap to fill its weighted cell, whatever the bitmap's own
		// proportions.
		imgFaceBook.setScaleType(ImageView.ScaleType.FIT_XY);
		ResourceUtil.setImageBitmap(imgFaceBook, daoManager,
				"com_torderio_btn_facebook.png");
		// Width 0 with weight 1 splits the row into three equal cells. The inner margins add up to
		// 16dp between icons, and the outer edges sit on the wrapper's margins.
		LinearLayout.LayoutParams lpFaceBook = new LinearLayout.LayoutParams(0,
				LayoutParams.MATCH_PARENT, 1);
		lpFaceBook.setMargins(0, 0, padding, 0);
		imgFaceBook.setLayoutParams(lpFaceBook);
		imgFaceBook.setClickable(true);
		imgFaceBook.setOnClickListener(this);
		imgFaceBook.setOnTouchListener(this);

		// google
		imgGoogle = new ImageView(context);
		imgGoogle.setScaleType(ImageView.ScaleType.FIT_XY);
		ResourceUtil.setImageBitmap(imgGoogle, daoManager,
				"com_torderio_btn_google.png");
		LinearLayout.LayoutParams lpGoogle = new LinearLayout.LayoutParams(0,
				LayoutParams.MATCH_PARENT, 1);
		lpGoogle.setMargins(padding, 0, padding, 0);
		imgGoogle.setLayoutParams(lpGoogle);
		imgGoogle.setClickable(true);
		imgGoogle.setOnClickListener(this);
		imgGoogle.setOnTouchListener(this);

		// twitter
		imgTwitter = new ImageView(context);
		imgTwitter.setScaleType(ImageView.ScaleType.FIT_XY);
		ResourceUtil.setImageBitmap(imgTwitter, daoManager,
				"com_torderio_btn_twitter.png");
		LinearLayout.LayoutParams lpTwitter = new LinearLayout.LayoutParams(0,
				LayoutParams.MATCH_PARENT, 1);
		lpTwitter.setMargins(padding, 0, 0, 0);
		imgTwitter.setLayoutParams(lpTwitter);
		imgTwitter.setClickable(true);
		imgTwitter.setOnClickListener(this);
		imgTwitter.setOnTouchListener(this);

		layoutWrapperSocial.addView(imgFaceBook);
		layoutWrapperSocial.addView(imgGoogle);
		layoutWrapperSocial.addView(imgTwitter);

		// line 1
		View line1 = new View(context);
		ResourceUtil.setViewId(line1);
		line1.setBackgroundColor(Color.parseColor(COLOR_TEXT));
		// The divider has no side margins, so it spans the full dialog width, unlike the rows
		// above it.
		LayoutParams lpLine1 = new LayoutParams(LayoutParams.MATCH_PARENT,
				DeviceUtil.convertDpToPixel(context, 1));
		lpLine1.setMargins(0, padding, 0, 0);
		lpLine1.addRule(RelativeLayout.BELOW, layoutWrapperSocial.getId());
		line1.setLayoutParams(lpLine1);

		// sign up + forgot
		LinearLayout layoutWrapperAction = new LinearLayout(context);
		ResourceUtil.setViewId(layoutWrapperAction);
		layoutWrapperAction.setOrientation(LinearLayout.HORIZONTAL);
		LayoutParams lpWrapperAction = new LayoutParams(LayoutParams.MATCH_PARENT,
				height);
		// No margins, so the sign-up and forgot row sits directly under the divider.
		lpWrapperAction.addRule(RelativeLayout.BELOW, line1.getId());
		layoutWrapperAction.setLayoutParams(lpWrapperAction);

		btnSignUp = new Button(context);
		btnSignUp.setText(daoManager.getStringByKey("sign_up", language));
		btnSignUp.setTextColor(Color.parseColor(COLOR_TEXT));
		btnSignUp.setTextSize(14);
		btnSignUp.setLayoutParams(new LinearLayout.LayoutParams(0,
				LayoutParams.MATCH_PARENT, 1));
		// Press feedback here comes from a colour state selector. These two buttons get no touch
		// listener, so onTouch's alpha change does not apply to them.
		ResourceUtil.setViewBackground(
				btnSignUp,
				ResourceUtil.createButtonColorSelector(context,
						Color.parseColor(ColorParser.COLOR_BLUE_TRANSPARENT), Color.TRANSPARENT));
		btnSignUp.setOnClickListener(this);

		View line2 = new View(context);
		line2.setBackgroundColor(Color.parseColor(COLOR_TEXT));
		// A 1dp vertical rule between the two weighted buttons. It takes its width first, and the
		// buttons share the rest equally.
		line2.setLayoutParams(new LinearLayout.LayoutParams(DeviceUtil
				.convertDpToPixel(context, 1), LayoutParams.MATCH_PARENT));

		btnForgot = new Button(context);
		btnForgot.setText(daoManager.getStringByKey("forgot", language));
		btnForgot.setTextColor(Color.parseColor(COLOR_TEXT));
		btnForgot.setTextSize(14);
		btnForgot.setLayoutParams(new LinearLayout.LayoutParams(0,
				LayoutParams.MATCH_PARENT, 1));
		ResourceUtil.setViewBackground(
				btnForgot,
				ResourceUtil.createButtonColorSelector(context,
						Color.parseColor(ColorParser.COLOR_BLUE_TRANSPARENT), Color.TRANSPARENT));
		btnForgot.setOnClickListener(this);

		layoutWrapperAction.addView(btnSignUp);
		layoutWrapperAction.addView(line2);
		layoutWrapperAction.addView(btnForgot);

		// In a RelativeLayout the order of adding views sets only drawing order. Positions come
		// from the BELOW rules.
		root.addView(btnTordeRioLogin);
		root.addView(btnQuickLogin);
		root.addView(layoutWrapperSocial);
		root.addView(line1);
		root.addView(layoutWrapperAction);

		return root;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		ws.sendGaScreenView("login_with_torderio");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The auto-rotate setting is read once, before the Google account picker turns rotation
		// on, so every exit of that flow can put back the user's own value.
		rotationStatus = getRotationStatus();

		// Adds access tokens to the Facebook SDK's logged output.
		Settings.addLoggingBehavior(LoggingBehavior.INCLUDE_ACCESS_TOKENS);

		// With no active session, one is restored from saved state or created fresh. An existing
		// session that is not closed is closed and its token cleared, then replaced. Either way,
		// each creation of this fragment leaves an unopened session, with no stored Facebook token
		// in the replaced case.
		Session session = Session.getActiveSession();

		if (session == null) {
			TordeRioLog.d("Session null");
			// Passing statusCallback means a restored session reports its state changes here.
			if (savedInstanceState != null) {
				session = Session.restoreSession(getActivity(), null,
						statusCallback, savedInstanceState);
			}
			if (session == null) {
				session = new Session(getActivity());
			}
			Session.setActiveSession(session);
		} else {
			TordeRioLog.d("Session not null");
			if (!session.isClosed()) {
				TordeRioLog.d("fb logout");
				session.closeAndClearTokenInformation();
				session = new Session(getActivity());

				Session.setActiveSession(session);
			}
		}
	}

	/**
	 * Writes the device-wide auto-rotate setting, not a per-app one. Every path that turns it on
	 * must therefore write back the value saved in rotationStatus.
	 */
	public void setAutoOrientationEnabled(boolean enabled) {
		android.provider.Settings.System.putInt(context.getContentResolver(),
				android.provider.Settings.System.ACCELEROMETER_ROTATION, enabled ? 1 : 0);
	}

	/**
	 * Returns 1 or 0. If the setting is missing, it falls back to 0, which is treated as rotation
	 * off.
	 */
	public int getRotationStatus() {
		return android.provider.Settings.System.getInt(context.getContentResolver(),
				android.provider.Settings.System.ACCELEROMETER_ROTATION, 0);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Every result goes to the Facebook session first, so a Facebook login activity can
		// complete the session and fire statusCallback. The Google request code is then checked on
		// its own.
		Session.getActiveSession().onActivityResult(getActivity(), requestCode,
				resultCode, data);

		// The user answered the Google access request: once granted, the token is asked for again.
		if (requestCode == AMCALLBACK_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
			AccountManager accountManager = AccountManager.get(getActivity());
			// The account list is fetched again and indexed with the stored indexAccount. The
			// result goes through AMCallback once more.
			accountManager.getAuthToken(Util.getAccounts(accountManager)[indexAccount],
					AUTH_TOKEN_TYPE, new Bundle(), getActivity(),
					new AMCallback(), new Handler());
		} else if (requestCode == AMCALLBACK_REQUEST_CODE) {
			// Any result other than OK for the Google request means access was not granted.
			// Rotation is put back and the spinner shown at OK is removed.
			setAutoOrientationEnabled(rotationStatus == 1);
			progress.dismiss();
		}
	}

	// START: FB
	@Override
	public void onStart() {
		super.onStart();
		// The callback is attached only while the fragment is started and is removed in onStop.
		// The open calls in onClick also pass the same callback.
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
		// Stores the session in the bundle so that restoreSession in onCreate can rebuild it after
		// the fragment is recreated.
		Session.saveSession(Session.getActiveSession(), outState);
	}

	/**
	 * Runs on every Facebook session state change. The TordeRio login request is sent only once the
	 * session reports opened.
	 */
	private Session.StatusCallback statusCallback = new Session.StatusCallback() {

		@Override
		public void call(Session session, SessionState state, Exception exception) {
			TordeRioLog.i(context, "Facebook Session status callback");
			TordeRioLog.d("FB Status " + state.name());
			// States that are not opened, such as a failed or closed login, do nothing here, and
			// no spinner is shown.
			if (state.isOpened()) {
				facebookAccessToken = session.getAccessToken();
				progress = new TordeRioProgress(getActivity());
				progress.show();
				try {
					// The reply goes to facebookListener, which dismisses this spinner and passes
					// the body to parserResponse.
					ws.loginFaceBook(TAG, facebookAccessToken, facebookListener,
							facebookErrorListener);
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
			}
		}
	};

	// END: FB

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		// Any dismissal other than the sign-up path ends the hosting TordeRio activity. This
		// includes back, cancel and the login buttons.
		if (!isPressSignUp) {
			EventBus.getDefault().post(new TordeRioEvent.FinishTordeRioActivity());
		}
	}

	@Override
	public void onClick(View v) {
		// Views are compared by identity against the fields set in onCreateView.
		if (v == btnTordeRioLogin) {
			// This only opens LoginActivity. The dialog stays open, and the analytics event is
			// sent after the activity is started.
			Intent login = new Intent(context, LoginActivity.class);
			startActivity(login);
			ws.sendGaEventLogin("login_torderio");
		} else if (v == btnQuickLogin) {
			try {
				// The spinner is shown before the request. quickListener or quickErrorListener
				// dismisses it.
				progress = new TordeRioProgress(context);
				progress.show();
				ws.quickLogin(TAG, quickListener, quickErrorListener);
				// Quick login reports the same analytics event name as the TordeRio login button.
				ws.sendGaEventLogin("login_torderio");
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		} else if (v == btnSignUp) {
			// This flag must be set before dismiss(), because onDismiss reads it. Without it,
			// closing this dialog to open registration would also post FinishTordeRioActivity.
			isPressSignUp = true;
			dismiss();
			// Any registration dialog already tagged REGISTER_1 is removed in the same
			// transaction. DialogFragment.show then commits it, so only one dialog with that tag
			// stays attached.
			FragmentTransaction ft = getActivity().getSupportFragmentManager()
					.beginTransaction();
			Fragment prev = getActivity().getSupportFragmentManager()
					.findFragmentByTag("REGISTER_1");
			if (prev != null) {
				ft.remove(prev);
			}
			ft.addToBackStack("REGISTER_1");
			UserRegisterFragment.newInstance().show(ft,
					"REGISTER_1");

		} else if (v == btnForgot) {
			ws.sendGaEventLogin("forgot_password");
			final String FORGOT_PW_LINK = "https://accounts.example/forgot_password";
			// Opens the password reset page in whatever app handles ACTION_VIEW for that URL.
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(FORGOT_PW_LINK));
			startActivity(intent);
		} else if (v == imgFaceBook) {
			ws.sendGaEventLogin("login_facebook");

			Session session = Session.getActiveSession();
			// A session that is neither opened nor closed can still be opened for read, here with
			// the email permission. Otherwise openActiveSession is used, with true allowing the
			// login UI to be shown.
			if (!session.isOpened() && !session.isClosed()) {
				TordeRioLog.d("Session open4Read");
				List<String> listPermissions = Arrays.asList("email");
				// The OpenRequest is built on this fragment, so the Facebook login activity's
				// result returns to this fragment's onActivityResult.
				session.openForRead(new Session.OpenRequest(this)
						.setPermissions(listPermissions).setCallback(statusCallback));
			} else {
				TordeRioLog.d("Session openActive");
				Session.openActiveSession(getActivity(), true, statusCallback);
			}

		} else if (v == imgGoogle) {

			ws.sendGaEventLogin("login_google");

			showChooseGoogleAccount();

		} else if (v == imgTwitter) {

			ws.sendGaEventLogin("login_twitter");

			// A new task is needed on each tap, because an AsyncTask instance can run only once.
			new TwitterRequestTokenTask().execute();
		}
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Pressing dims the view to 70% opacity, and releasing restores it. Other actions leave
		// the alpha as it is.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			ViewHelper.setAlpha(v, 0.7f);
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			ViewHelper.setAlpha(v, 1);
		}
		// Returning false leaves the event unconsumed, so the click listener still fires.
		return false;
	}

	private void showChooseGoogleAccount() {

		// Rotation is turned on before the picker appears. It is restored on cancel, on an empty
		// account list, when a token arrives, on each AMCallback exception, and on a refused
		// grant.
		setAutoOrientationEnabled(true);
		indexAccount = 0;

		final AccountManager accountManager = AccountManager
				.get(getActivity());
		// accountName lines up index for index with accounts, and item 0 is preselected. With no
		// accounts the list is empty, and OK takes the early return below.
		final Account[] accounts = Util.getAccounts(accountManager);
		String[] accountName = Util.getAccountNames(accounts);
		final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(
				daoManager.getStringByKey("choose_google_account", language))
				.setSingleChoiceItems(accountName, 0,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								// indexAccount changes only when the user taps an item. Pressing
								// OK without a tap uses the preselected first account.
								indexAccount = which;
							}
						})
				.setNegativeButton(
						daoManager.getStringByKey("cancel", language),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// Cancel shows no spinner, so only rotation needs to be restored.
								setAutoOrientationEnabled(rotationStatus == 1);
								builder.create().dismiss();
							}
						})
				.setPositiveButton(daoManager.getStringByKey("ok", language),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// No account can be chosen, so rotation is restored. No spinner
								// has been shown yet, so there is nothing to dismiss.
								if (accounts.length == 0) {
									setAutoOrientationEnabled(rotationStatus == 1);
									return;
								}

								Bundle options = new Bundle();
								// This spinner stays up through the Google API request and the
								// TordeRio login. googleListener, one of the two error listeners,
								// or a failure in AMCallback closes it.
								progress = new TordeRioProgress(getActivity());
								progress.show();

								accountManager.getAuthToken(accounts[indexAccount],
										AUTH_TOKEN_TYPE, options,
										getActivity(),
										new AMCallback(), new Handler());

							}
						}).create().show();
	}

	/**
	 * Receives the AccountManager result on the Handler's thread. If the result carries an intent,
	 * the user must first grant access: the intent is started for result, and onActivityResult
	 * repeats the token request. Otherwise the bundle holds the token.
	 */
	private class AMCallback implements AccountManagerCallback<Bundle> {
		@Override
		public void run(AccountManagerFuture<Bundle> result) {
			try {
				// getResult throws the three exceptions caught below. KEY_INTENT is absent when a
				// token was issued directly.
				Intent intent = (Intent) result.getResult().get(
						AccountManager.KEY_INTENT);
				if (intent != null) {
					startActivityForResult(intent, AMCALLBACK_REQUEST_CODE);
				} else {
					Bundle bundle = result.getResult();
					// Rotation is restored on the path where a token arrives. The cancel button
					// and the exception paths restore it too; on the intent path its result does.
					setAutoOrientationEnabled(rotationStatus == 1);
					googleAccessToken = bundle.getString(AccountManager.KEY_AUTHTOKEN);
					TordeRioLog.d("GG Token received");
					// The Google token is first used for a Google API request. Only when that
					// succeeds does ggAPIListener send the same token to the TordeRio login.
					ws.requestGoogleAPI(TAG, googleAccessToken, ggAPIListener,
							ggAPIErrorListener);
				}
			} catch (OperationCanceledException e) {
				// Each failure restores rotation and closes the spinner, so the dialog is usable
				// again.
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
	 * The Google API reply is only logged and not parsed. Reaching this listener is what allows
	 * the TordeRio login. The spinner stays up until googleListener or googleErrorListener runs.
	 */
	private Response.Listener<JSONObject> ggAPIListener = new Response.Listener<JSONObject>() {

		@Override
		public void onResponse(JSONObject response) {
			TordeRioLog.i(context, "GoogleAPI request success");
			TordeRioLog.d(response.toString());
			try {

				ws.loginGoogle(TAG, googleAccessToken, googleListener,
						googleErrorListener);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		}
	};

	private Response.ErrorListener ggAPIErrorListener = new Response.ErrorListener() {

		@Override
		public void onErrorResponse(VolleyError error) {
			TordeRioLog.i(context, "GoogleAPI request error");
			error.printStackTrace();
			// This dismisses the progress shown when OK was pressed in the account picker. On a
			// Google API failure the TordeRio login request is never sent.
			progress.dismiss();
			TordeRioToast toast = new TordeRioToast(
					context,
					daoManager.getStringByKey("msg_cant_connect_server",
							language));
			toast.show();
		}
	};

	/**
	 * Quick login uses its own reply format, with key error_code, a data array and a nested token
	 * object, so it does not use parserResponse. It marks the login as quick, and it neither
	 * starts ChatService nor posts Welcome.
	 */
	private Response.Listener<JSONObject> quickListener = new Response.Listener<JSONObject>() {

		@Override
		public void onResponse(JSONObject response) {
			TordeRioLog.i(context, "quick login request success");
			TordeRioLog.d(response.toString());
			progress.dismiss();
			// Success needs both conditions. A missing status defaults to false and leads to the
			// toast, while a missing error_code defaults to 0. Example:
			// {"status":true,"error_code":3} shows the toast.
			boolean status = JSONUtil.getBoolean(response, "status", false);
			int errorCode = JSONUtil.getInt(response, "error_code", 0);

			if (status && errorCode == 0) {

				ws.sendGaEventLogin("login_quick_success");

				JSONArray jsaData = JSONUtil.getJSONArray(response, "data");
				// Only the first element of data is read. A missing field is saved as an empty
				// string.
				JSONObject jsoData = JSONUtil.getJSONObject(jsaData, 0);
				JSONObject jsoToken = JSONUtil.getJSONObject(jsoData, "token");

				pref.setLogin(true);
				pref.setQuick(true);

				pref.saveUserId(JSONUtil.getString(jsoData, "user_id", ""));
				pref.saveDisplayName(JSONUtil.getString(jsoData, "username", ""));
				pref.saveAccessToken(JSONUtil.getString(jsoToken, "access_token", ""));
				pref.saveRefreshToken(JSONUtil.getString(jsoToken, "refresh_token", ""));
				pref.saveExpireDate(JSONUtil.getString(jsoToken, "expires_in", ""));

				EventBus.getDefault().post(new TordeRioEvent.FinishTordeRioActivity());
			} else {

				ws.sendGaEventLogin("login_quick_error");

				// The toast shows a fixed connection message, not any error text from the server.
				TordeRioToast toast = new TordeRioToast(
						context,
						daoManager.getStringByKey("msg_cant_connect_server",
								language));
				toast.show();
			}
		}
	};

	private Response.ErrorListener quickErrorListener = new Response.ErrorListener() {

		@Override
		public void onErrorResponse(VolleyError error) {
			TordeRioLog.i(context, "quick login request error");
			error.printStackTrace();
			// A network or HTTP failure closes the spinner and shows the same fixed message as a
			// rejected reply.
			progress.dismiss();

			ws.sendGaEventLogin("login_quick_error");

			TordeRioToast toast = new TordeRioToast(
					context,
					daoManager.getStringByKey("msg_cant_connect_server",
							language));
			toast.show();
		}
	};

	/**
	 * status and errorCode here decide only which analytics event is sent. parserResponse reads
	 * them again and decides whether the login is stored.
	 */
	private Response.Listener<JSONObject> googleListener = new Response.Listener<JSONObject>() {

		@Override
		public void onResponse(JSONObject response) {
			TordeRioLog.i(context, "Google login request success");
			TordeRioLog.d(response.toString());

			progress.dismiss();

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

	private Response.ErrorListener googleErrorListener = new Response.ErrorListener() {

		@Override
		public void onErrorResponse(VolleyError error) {
			TordeRioLog.i(context, "Google login request error");
			error.printStackTrace();
			progress.dismiss();

			ws.sendGaEventLogin("login_google_error");

			TordeRioToast toast = new TordeRioToast(
					context,
					daoManager.getStringByKey("msg_cant_connect_server",
							language));
			toast.show();
		}
	};

	/**
	 * Same pattern as googleListener: the analytics event is chosen from status and errorCode,
	 * then parserResponse handles the reply.
	 */
	private Response.Listener<JSONObject> facebookListener = new Response.Listener<JSONObject>() {

		@Override
		public void onResponse(JSONObject response) {
			TordeRioLog.i(context, "Facebook login request success");
			TordeRioLog.d(response.toString());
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

	private Response.ErrorListener facebookErrorListener = new Response.ErrorListener() {

		@Override
		public void onErrorResponse(VolleyError error) {
			TordeRioLog.i(context, "Facebook login request error");
			error.printStackTrace();
			progress.dismiss();

			ws.sendGaEventLogin("login_facebook_error");

			TordeRioToast toast = new TordeRioToast(
					context,
					daoManager.getStringByKey("msg_cant_connect_server",
							language));
			toast.show();
		}
	};

	/**
	 * Same pattern as googleListener, ending in parserResponse. The spinner closed here is the one
	 * shown after the access-token exchange.
	 */
	private Response.Listener<JSONObject> twitterListener = new Response.Listener<JSONObject>() {

		@Override
		public void onResponse(JSONObject response) {

			TordeRioLog.i(context, "Twitter login request success");
			TordeRioLog.d(response.toString());

			progress.dismiss();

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

	private Response.ErrorListener twitterErrorListener = new Response.ErrorListener() {

		@Override
		public void onErrorResponse(VolleyError error) {
			TordeRioLog.i(context, "Twitter login request error");
			error.printStackTrace();
			progress.dismiss();

			ws.sendGaEventLogin("login_twitter_error");

			TordeRioToast toast = new TordeRioToast(
					context,
					daoManager.getStringByKey("msg_cant_connect_server",
							language));
			toast.show();
		}
	};

	/**
	 * Gets a Twitter request token off the main thread, showing its own spinner (twProgress)
	 * separate from the shared progress field. A new Twitter client is built on each run from the
	 * consumer key and secret supplied by Util.
	 */
	private class TwitterRequestTokenTask extends
			AsyncTask<Void, Void, RequestToken> {

		private TordeRioProgress twProgress;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			twProgress = new TordeRioProgress(getActivity());
			twProgress.show();
		}

		@Override
		protected RequestToken doInBackground(Void... params) {

			RequestToken rt = null;
			try {
				ConfigurationBuilder builder = new ConfigurationBuilder();
				builder.setOAuthConsumerKey(Util.getTwitterConsumerKey(context));
				builder.setOAuthConsumerSecret(Util
						.getTwitterAPIConsumerSecret(context));
				Configuration configuration = builder.build();
				TwitterFactory factory = new TwitterFactory(configuration);
				twitter = factory.getInstance();
				// Any TwitterException leaves rt null, and onPostExecute reports that as a
				// connection failure.
				rt = twitter.getOAuthRequestToken(TWITTER_CALLBACK_URL);
			} catch (TwitterException e) {
				e.printStackTrace();
			}
			return rt;
		}

		@Override
		protected void onPostExecute(RequestToken result) {
			super.onPostExecute(result);
			// Stored even when null. TwitterGetAccessTokenTask later exchanges the verifier
			// against this value.
			requestToken = result;
			twProgress.dismiss();
			if (result != null) {
				// The authentication URL is opened in the in-app WebView dialog, not in an
				// external browser.
				showDialogTwitter(result.getAuthenticationURL());
			} else {
				TordeRioToast toast = new TordeRioToast(
						context,
						daoManager.getStringByKey(
								"msg_cant_connect_twitter", language));
				toast.show();
			}
		}

	}

	@SuppressLint("SetJavaScriptEnabled")
	private void showDialogTwitter(String url) {

		// A full-screen dialog that back can close but a touch outside cannot. If it is closed
		// without authorising, no further step runs.
		final Dialog dialog = new Dialog(context);

		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(false);
		dialog.getWindow().setLayout(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);

		RelativeLayout layout = new RelativeLayout(context);
		layout.setLayoutParams(new ViewGroup.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		WebView wv = new WebView(context);
		wv.setLayoutParams(new ViewGroup.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		wv.setWebChromeClient(new WebChromeClient());
		wv.setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView webView, String url) {
				Uri uri = Uri.parse(url);
				String oAuthVerifier = uri
						.getQueryParameter(URL_TWITTER_OAUTH_VERIFIER);
				if (oAuthVerifier != null) {
					webView.stopLoading();
					new TwitterGetAccessTokenTask().execute(url);
					dialog.dismiss();
				}
				return false;
			}

		});
		// JavaScript is on for the Twitter sign-in page. With no cache, each sign-in loads fresh.
		wv.getSettings().setJavaScriptEnabled(true);
		wv.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
		wv.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		wv.loadUrl(url);

		layout.addView(wv);

		dialog.setContentView(layout);
		dialog.show();
	}

	/**
	 * Exchanges the verifier from the callback URL for an access token, then sends its token and
	 * secret to the TordeRio Twitter login.
	 */
	private class TwitterGetAccessTokenTask extends
			AsyncTask<String, Void, AccessToken> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected AccessToken doInBackground(String... url) {
			Uri uri = Uri.parse(url[0]);
			AccessToken at = null;
			try {
				if (uri != null && uri.toString().startsWith(TWITTER_CALLBACK_URL)) {
					String verifier = uri
							.getQueryParameter(URL_TWITTER_OAUTH_VERIFIER);
					// Uses the client and request token kept by TwitterRequestTokenTask. An
					// exception leaves at null, which onPostExecute turns into a toast.
					at = twitter.getOAuthAccessToken(requestToken, verifier);
				}
			} catch (TwitterException e) {
				e.printStackTrace();
			}
			return at;
		}

		@Override
		protected void onPostExecute(AccessToken result) {
			super.onPostExecute(result);
			// no access token could be obtained
			if (result == null) {
				TordeRioToast toast = new TordeRioToast(
						context,
						daoManager.getStringByKey(
								"msg_cant_connect_twitter", language));
				toast.show();
				return;
			}
			try {
				// The shared spinner is shown only after a token was obtained, and twitterListener
				// or twitterErrorListener dismisses it.
				progress = new TordeRioProgress(context);
				progress.show();
				ws.loginTwitter(TAG, result.getToken(), result.getTokenSecret(),
						twitterListener, twitterErrorListener);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Shared ending for the Facebook, Google and Twitter logins. On success it stores the session;
	 * on failure it shows the server's error text. Example: {"status":false,"error":"Wrong"} shows
	 * "Wrong", and a reply with no error key shows "Error".
	 */
	private void parserResponse(JSONObject response) {
		boolean status = JSONUtil.getBoolean(response, "status", false);
		int errorCode = JSONUtil.getInt(response, "errorCode", 0);
		String message = JSONUtil.getString(response, "error", "Error");

		if (status && errorCode == 0) {
			// The whole response is written to session.tordeRio before any field is read, so the
			// file holds the raw server reply.
			Util.writeToFile(context.getPackageName(), response.toString(),
					"session.tordeRio");

			// data holds a required "torderio" object and an optional "appota" object. The latter
			// is copied to the older session file only when present.
			JSONObject jsoData = JSONUtil.getJSONObject(response, "data");
			if (jsoData.has("appota")) {
				JSONObject jsoAppota = JSONUtil.getJSONObject(jsoData, "appota");
				Util.writeToOldFile(jsoAppota.toString(),
						StorageUtil.OLD_SDK_SESSION_FILE);
			}
			JSONObject jsoTorderio = JSONUtil.getJSONObject(jsoData, "torderio");

			// Missing fields are saved as empty strings. setQuick(false) marks this as a full
			// login, not a quick one.
			pref.saveAccessToken(JSONUtil.getString(jsoTorderio, "access_token",
					""));
			pref.saveUserId(JSONUtil.getString(jsoTorderio, "userId", ""));
			pref.saveExpireDate(JSONUtil.getString(jsoTorderio, "expires_in", ""));
			pref.saveDisplayName(JSONUtil.getString(jsoTorderio, "fullname", ""));
			pref.saveAvatar(JSONUtil.getString(jsoTorderio, "avatar", ""));
			pref.setLogin(true);
			pref.setQuick(false);

			JSONObject jsoSubscription = JSONUtil.getJSONObject(jsoTorderio,
					"subscription");
			// These subscription values are read into locals only; ChatService is started with a
			// plain intent.
			String host = JSONUtil.getString(jsoSubscription, "host", "");
			int port = JSONUtil.getInt(jsoSubscription, "port", 0);
			String encrypt = JSONUtil.getString(jsoSubscription, "encrypt", "");
			String clientId = JSONUtil.getString(jsoSubscription, "clientId", "");
			String publicKey = JSONUtil.getString(jsoSubscription, "publicKey",
					"");
			// Started after pref holds the new access token and user id.
			context.startService(new Intent(context, ChatService.class));

			// Welcome is posted before FinishTordeRioActivity so that the greeting, which reads the
			// name and avatar saved just above, is sent before the activity is told to finish.
			EventBus.getDefault().post(new TordeRioEvent.Welcome(pref.getDisplayName(), pref.getAvatar()));
			EventBus.getDefault().post(new TordeRioEvent.FinishTordeRioActivity());

		} else {
			TordeRioToast toast = new TordeRioToast(context, message);
			toast.show();
		}
	}

}
