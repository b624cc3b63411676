package com.torderio.android.home;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import com.appota.facebook.FacebookException;
import com.appota.facebook.LoggingBehavior;
import com.appota.facebook.Session;
import com.appota.facebook.SessionState;
import com.appota.facebook.widget.WebDialog;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import com.torderio.android.chat.ConversationFragment;
import com.torderio.android.chat.dialog.ChoiceDialogs;
import com.torderio.android.chat.mqtt.ChatService;
import com.torderio.android.core.BaseFragment;
import com.torderio.android.core.TordeRioEvent;
import com.torderio.android.core.config.PrefsStore;
import com.torderio.android.core.event.EventHub;
import com.torderio.android.core.model.GameInfo;
import com.torderio.android.core.model.UserInfo;
import com.torderio.android.core.util.AppUtil;
import com.torderio.android.core.util.DisplayUtil;
import com.torderio.android.core.util.JsonUtil;
import com.torderio.android.core.util.LogUtil;
import com.torderio.android.core.util.ViewUtil;
import com.torderio.android.core.view.LoadingDialog;
import com.torderio.android.core.view.MessageDialog;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.torderio.android.home.adapter.GameGridAdapter;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class HomeFragment extends BaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener {
	/**
	 * Used both as the log tag and as the Volley request tag for the user info, game info and
	 * logout requests.
	 */
	static final String TAG = HomeFragment.class.getSimpleName();

	/**
	 * Filled with userInfo.getLevel() and getVipLevel(); for example, level 3 and vip 1 give
	 * "Level: 3 - Vip: 1".
	 */
	private static final String LEVEL_FORMAT = "Level: %1$d - Vip: %2$d";
	private static final String BACKGROUND_COLOR = "#f4f4f6";
	private static final String TEXT_COLOR_DARK = "#292f33";
	private static final String TEXT_COLOR_GRAY = "#8e8e93";
	private static final String DIVIDER_COLOR = "#e8eaf1";
	/**
	 * Request code for the friend picker. onActivityResult routes only this code with RESULT_OK to
	 * the invite message dialog, and passes every other result to the active Facebook session.
	 */
	private static final int REQUEST_INVITE = 9669;

	/**
	 * Null until gameInfoListener sees status true and errorCode 0. Create clan, game detail, the
	 * invite message dialog and the Facebook invite all check it first.
	 */
	GameInfo gameInfo;

	private ImageView closeButton;
	private ImageView settingsButton;
	private TextView nameText;
	private TextView levelText;
	private GridView gridView;
	/**
	 * Null until handleUserInfoResponse accepts a response, so profile and game detail taps show
	 * msg_cant_get_data until then.
	 */
	private UserInfo userInfo;
	/**
	 * Created only when sign-out is confirmed; both logout listeners call hideLoading on it.
	 */
	LoadingDialog loadingDialog;
	/**
	 * 1 means auto-rotate was on when the fragment was created; every restore writes savedRotation
	 * == 1 back through setAccelerometerRotation.
	 */
	private int savedRotation;
	/**
	 * One shared instance, passed to every Facebook open request and to Session.a, so each path
	 * ends in the same restore-and-invite logic.
	 */
	private Session.StatusCallback sessionCallback = new SessionStatusCallback();

	public HomeFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// Read once, defaulting to 0 when unset. The invite chooser forces rotation on, and this
		// value is written back on any activity result, before the install page opens and in
		// SessionStatusCallback.
		savedRotation = Settings.System.getInt(activity.getContentResolver(),
				Settings.System.ACCELEROMETER_ROTATION, 0);
	}

	public static HomeFragment newInstance() {
		return new HomeFragment();
	}

	/**
	 * Each view gets an id from ViewUtil.assignId before a later sibling reads it in a BELOW rule.
	 * The vertical chain is close button, name, level, a 1 dp divider, then the grid, with the
	 * settings button pinned to the right edge. The buttons are 48 by 36 dp with 8 dp margins.
	 */
	@Override
	protected View onCreateView() {

		int butttonW = DisplayUtil.dpToPx(activity, 48);
		int buttonH = DisplayUtil.dpToPx(activity, 36);
		int margin = DisplayUtil.dpToPx(activity, 8);

		RelativeLayout layout = new RelativeLayout(activity);
		layout.setBackgroundColor(Color.parseColor(BACKGROUND_COLOR));
		layout.setLayoutParams(new android.view.ViewGroup.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT));

		closeButton = new ImageView(activity);
		// Must come before nameText's BELOW rule reads closeButton.getId(); without an id the rule
		// has no anchor.
		ViewUtil.assignId(closeButton);
		ViewUtil.setAssetImage(closeButton, strings, "btn_menu_close.png");
		LayoutParams lp = new LayoutParams(butttonW, buttonH);
		lp.setMargins(margin, margin, 0, 0);
		closeButton.setLayoutParams(lp);
		closeButton.setClickable(true);
		closeButton.setOnClickListener(this);

		settingsButton = new ImageView(activity);
		ViewUtil.assignId(settingsButton);
		ViewUtil.setAssetImage(settingsButton, strings, "btn_settings.png");
		lp = new LayoutParams(butttonW, buttonH);
		lp.setMargins(0, margin, margin, 0);
		lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		settingsButton.setLayoutParams(lp);
		settingsButton.setClickable(true);
		settingsButton.setOnClickListener(this);

		nameText = new TextView(activity);
		ViewUtil.assignId(nameText);
		nameText.setGravity(Gravity.CENTER);
		nameText.setTextColor(Color.parseColor(TEXT_COLOR_DARK));
		nameText.setTextSize(16f);
		nameText.setTypeface(nameText.getTypeface(), Typeface.BOLD);
		lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.BELOW, closeButton.getId());
		nameText.setLayoutParams(lp);

		levelText = new TextView(activity);
		ViewUtil.assignId(levelText);
		levelText.setGravity(Gravity.CENTER);
		levelText.setTextColor(Color.parseColor(TEXT_COLOR_GRAY));
		levelText.setTextSize(14f);
		levelText.setTypeface(levelText.getTypeface(), Typeface.NORMAL);
		lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.BELOW, nameText.getId());
		levelText.setLayoutParams(lp);

		View view = new View(activity);
		ViewUtil.assignId(view);
		view.setBackgroundColor(Color.parseColor(DIVIDER_COLOR));
		lp = new LayoutParams(LayoutParams.MATCH_PARENT, DisplayUtil.dpToPx(activity, 1));
		lp.setMargins(0, margin, 0, 0);
		lp.addRule(RelativeLayout.BELOW, levelText.getId());
		view.setLayoutParams(lp);

		gridView = new GridView(activity);
		ViewUtil.assignId(gridView);
		gridView.setVerticalScrollBarEnabled(false);
		// onItemClick treats positions 0 to 5 as invite, create clan, support chat, profile, game
		// detail and sign out.
		gridView.setNumColumns(3);
		gridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
		gridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
		gridView.setHorizontalSpacing(DisplayUtil.dpToPx(activity, 1));
		gridView.setVerticalSpacing(DisplayUtil.dpToPx(activity, 1));
		lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		lp.addRule(RelativeLayout.BELOW, view.getId());
		gridView.setLayoutParams(lp);
		gridView.setAdapter(new GameGridAdapter(activity));
		gridView.setOnItemClickListener(this);

		layout.addView(closeButton);
		layout.addView(settingsButton);
		layout.addView(nameText);
		layout.addView(levelText);
		layout.addView(view);
		layout.addView(gridView);

		return layout;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// avatarView is not created in onCreateView, so the click listener is attached here once
		// the activity exists; onClick tells it apart by reference.
		avatarView.setClickable(true);
		avatarView.setOnClickListener(this);

		loadUserInfo();

		// The response arrives later on gameInfoListener. Until then gameInfo is null and the
		// support user id is not set from this response.
		api.requestGameInfo(TAG, gameInfoListener, gameInfoErrorListener);

		api.trackScreen("home");
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The rotation restore runs for every result, including results that only concern the
		// Facebook session.
		super.onActivityResult(requestCode, resultCode, data);
		// restore the rotation setting read in onCreate
		setAccelerometerRotation(savedRotation == 1);

		// A cancelled pick on REQUEST_INVITE fails the RESULT_OK test and falls into the else
		// branch, so it is handed to the Facebook session like any other result.
		if (requestCode == REQUEST_INVITE && resultCode == Activity.RESULT_OK) {
			Bundle bundle = data.getExtras();
			// friendIds holds the picked friend ids joined with commas, e.g. ["12","34"] becomes
			// "12,34". The typed text goes separately as the third argument of sendInvite.
			ArrayList<String> selectedFriends = bundle.getStringArrayList("friends");
			final String friendIds = TextUtils.join(",", selectedFriends);

			showInviteMessageDialog(friendIds);
		}
		else {
			// Without an active session the result is dropped.
			Session activeSession = Session.getActiveSession();
			if (activeSession != null) {
				activeSession.onActivityResult(getActivity(), requestCode, resultCode, data);
			}
		}
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		// However the dialog closes, FinishTordeRioActivity is posted on EventHub after the base
		// handling.
		super.onDismiss(dialog);
		EventHub.getInstance().post(new TordeRioEvent.FinishTordeRioActivity());
	}

	@Override
	public void onClick(View v) {
		// The avatar branch matches grid position 3. The alias test is written the other way
		// round, but both pick the alias link when aliasId is non-empty and the user link
		// otherwise.
		if (v == avatarView) {
			api.trackAction("my_profile");
			if (AppUtil.isAppInstalled(activity, "com.appota.torderio")) {
				if (userInfo == null) {
					new MessageDialog(activity, strings.getStringByKey("msg_cant_get_data", defaultLocale)).show();
					return;
				}

				try {
					String url = null;
					if (TextUtils.isEmpty(userInfo.getAliasId())) {
						url = String.format("torderio://user?userId=%1$s&displayName=%2$s&accessToken=%3$s&meId=%4$s", userInfo.getUserId(), userInfo.getDisplayName(), AppUtil.getAccessToken(activity),
								userInfo.getUserId());
					}
					else {
						url = String.format("torderio://alias?aliasId=%1$s&displayName=%2$s&accessToken=%3$s&userId=%4$s", userInfo.getAliasId(), userInfo.getDisplayName(), AppUtil.getAccessToken(activity),
								userInfo.getUserId());
					}

					Intent viewIntent = new Intent(Intent.ACTION_VIEW);
					viewIntent.setData(Uri.parse(url));
					// setPackage limits resolution of the link to the com.appota.torderio app.
					viewIntent.setPackage("com.appota.torderio");

					startActivity(viewIntent);

				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
			}
			else {
				AppUtil.openInstallPage(activity);
			}

		}
		else if (v == closeButton) {
			dismiss();
		}
		else if (v == settingsButton) {
			api.trackAction("setting");
			// Removes any fragment tagged CONVERSATION, hides this one and puts the transaction on
			// the back stack, so popping SETTINGS shows the home screen again.
			FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
			Fragment prev = getActivity().getSupportFragmentManager().findFragmentByTag("CONVERSATION");
			if (prev != null) {
				ft.remove(prev);
			}

			ft.addToBackStack("SETTINGS");
			ft.hide(this);

			// Create and show the dialog.
			SettingsFragment settings = SettingsFragment.newInstance();
			settings.show(ft, "SETTINGS");
		}
	}

	private void setAccelerometerRotation(boolean val) {
		// Writes the system-wide auto-rotate flag as 1 or 0; the value stays changed until another
		// call writes it back.
		Settings.System.putInt(activity.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, val ? 1 : 0);
	}

	@SuppressWarnings("unused")
	private int getAccelerometerRotation() {
		return Settings.System.getInt(activity.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		switch (position) {
			case 0:
				// invite
				String[] items = new String[] { strings.getStringByKey("invite_torderio_friends", defaultLocale), strings.getStringByKey("invite_facebook_friends", defaultLocale) };
				ChoiceDialogs.show(activity, items, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Rotation is forced on before either choice. Each path restores it: the
						// install branch at once, the friend picker in onActivityResult, and
						// Facebook in SessionStatusCallback.
						setAccelerometerRotation(true);
						switch (which) {
							case 0:
								// torderio friend
								api.trackAction("invite_torderio_friend");
								// The picker needs the app installed with version code 61 or
								// higher; an older or absent app restores rotation and opens the
								// install page.
								if (!AppUtil.isAppInstalled(activity, "com.appota.torderio") || AppUtil.getVersionCode(activity, "com.appota.torderio") < 61) {
									setAccelerometerRotation(savedRotation == 1);
									AppUtil.openInstallPage(activity);
									return;
								}

								openFriendPicker();

								break;
							case 1:
								api.trackAction("invite_facebook_friend");

								com.appota.facebook.Settings.addLoggingBehavior(LoggingBehavior.INCLUDE_ACCESS_TOKENS);

								// Three cases. With no active session, one is created, made active
								// and opened for read. A session that is neither opened nor closed
								// is opened for read. An opened or closed session goes to
								// Session.a with the same callback.
								Session session = Session.getActiveSession();
								if (session == null) {
									session = new Session(activity);
									Session.setActiveSession(session);

									// Passing HomeFragment.this lets the login result reach this
									// fragment's onActivityResult, which forwards it to the active
									// session.
									session.openForRead(new Session.OpenRequest(HomeFragment.this)
											.setCallback(sessionCallback));
								}
								else {
									if (!session.isOpened() && !session.isClosed()) {
										session.openForRead(new Session.OpenRequest(HomeFragment.this)
												.setCallback(sessionCallback));
									}
									else {
										Session.a(getActivity(), sessionCallback);
									}
								}

								break;

							default:
								break;
						}

					}
				});
				break;
			case 1:
				// create clan
				api.trackAction("create_clan");
				if (!AppUtil.isAppInstalled(activity, "com.appota.torderio")) {
					AppUtil.openInstallPage(activity);
					return;
				}
				// gameInfo is set only by gameInfoListener once the request from
				// onActivityCreated succeeds. Taps before that show msg_cant_get_data.
				if (gameInfo == null) {
					new MessageDialog(activity, strings.getStringByKey("msg_cant_get_data", defaultLocale)).show();
					return;
				}
				try {
					// Here session is the inherited field, not the Facebook Session local to the
					// invite listener, so userId is the one it stores.
					String url = String.format("torderio://createclan?gameId=%1$s&accessToken=%2$s&userId=%3$s", gameInfo.getGameId(), AppUtil.getAccessToken(activity), session.getUserId());

					Intent viewIntent = new Intent(Intent.ACTION_VIEW);
					viewIntent.setData(Uri.parse(url));
					viewIntent.setPackage("com.appota.torderio");

					startActivity(viewIntent);

				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
				break;
			case 2:
				api.trackAction("chat_support");
				// The support user id is set by gameInfoListener from data.dev.userId. Before game
				// info arrives, or when dev has no userId, this shows msg_no_support.
				if (!TextUtils.isEmpty(session.getSupportUserId())) {
					Bundle args = new Bundle();
					args.putString("userId", session.getSupportUserId());
					FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
					// Any existing CONVERSATION fragment is removed first, so the new one is the
					// only fragment under that tag.
					Fragment prev = getActivity().getSupportFragmentManager().findFragmentByTag("CONVERSATION");
					if (prev != null) {
						ft.remove(prev);
					}
					ft.addToBackStack("CONVERSATION");
					ft.hide(this);
					ConversationFragment conv = ConversationFragment.newInstance(args);
					conv.show(ft, "CONVERSATION");
				}
				else {
					new MessageDialog(activity, strings.getStringByKey("msg_no_support", defaultLocale)).show();
					return;
				}
				break;
			case 3:
				api.trackAction("my_profile");
				if (AppUtil.isAppInstalled(activity, "com.appota.torderio")) {
					if (userInfo == null) {
						new MessageDialog(activity, strings.getStringByKey("msg_cant_get_data", defaultLocale)).show();
						return;
					}
					try {
						String url = null;
						// Prefers the alias link when aliasId is non-empty, the same choice as the
						// avatar branch in onClick.
						if (!TextUtils.isEmpty(userInfo.getAliasId())) {
							url = String.format("torderio://alias?aliasId=%1$s&displayName=%2$s&accessToken=%3$s&userId=%4$s", userInfo.getAliasId(), userInfo.getDisplayName(), AppUtil.getAccessToken(activity),
									userInfo.getUserId());
						}
						else {
							url = String.format("torderio://user?userId=%1$s&displayName=%2$s&accessToken=%3$s&meId=%4$s", userInfo.getUserId(), userInfo.getDisplayName(), AppUtil.getAccessToken(activity),
									userInfo.getUserId());
						}

						Intent viewIntent = new Intent(Intent.ACTION_VIEW);
						viewIntent.setData(Uri.parse(url));
						viewIntent.setPackage("com.appota.torderio");

						startActivity(viewIntent);

					} catch (PackageManager.NameNotFoundException e) {
						e.printStackTrace();
					}
				}
				else {
					AppUtil.openInstallPage(activity);
				}
				break;
			case 4:
				api.trackAction("game_detail");
				if (AppUtil.isAppInstalled(activity, "com.appota.torderio")) {
					// Needs both, because the link takes the game id and name from gameInfo and
					// the user id from userInfo.
					if (gameInfo == null || userInfo == null) {
						new MessageDialog(activity, strings.getStringByKey("msg_cant_get_data", defaultLocale)).show();
						return;
					}
					try {
						String url = String.format("torderio://game?gameId=%1$s&gameName=%2$s&accessToken=%3$s&userId=%4$s", gameInfo.getGameId(), gameInfo.getGameName(), AppUtil.getAccessToken(activity),
								userInfo.getUserId());

						Intent viewIntent = new Intent(Intent.ACTION_VIEW);
						viewIntent.setData(Uri.parse(url));
						viewIntent.setPackage("com.appota.torderio");

						startActivity(viewIntent);

					} catch (PackageManager.NameNotFoundException e) {
						e.printStackTrace();
					}
				}
				else {
					AppUtil.openInstallPage(activity);
				}
				break;
			case 5:
				// sign out
				AlertDialog.Builder confirmDialog = new AlertDialog.Builder(activity);
				confirmDialog.setMessage(strings.getStringByKey("confirm_logout", defaultLocale));
				confirmDialog.setPositiveButton(strings.getStringByKey("ok", defaultLocale), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						loadingDialog = new LoadingDialog(activity, strings.getStringByKey("logout", defaultLocale));
						loadingDialog.showLoading();

						api.requestLogout(TAG, logoutListener, logoutErrorListener);
						api.trackEvent("logout");
					}
				});
				confirmDialog.setNegativeButton(strings.getStringByKey("cancel", defaultLocale), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				confirmDialog.show();

				break;

			default:
				break;
		}

	}

	/**
	 * Prefers the cached user.tordeRio file. A read failure leaves the string empty, so that case
	 * and a missing file both fall through to a network request.
	 */
	private void loadUserInfo() {
		String userInfoFile = "";
		try {
			userInfoFile = AppUtil.readFile(activity.getPackageName(), "user.tordeRio");
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (TextUtils.isEmpty(userInfoFile)) {
			api.requestUserInfo(TAG, userInfoListener, userInfoErrorListener);
			return;
		}
		else {
			// A cached file whose status is false or errorCode is non-zero leaves userInfo null,
			// and no network request follows, because the fallback runs only for an empty string.
			JSONObject response = JsonUtil.parseObject(userInfoFile);
			handleUserInfoResponse(response);
		}
	}

	/**
	 * Shared by the cache path and userInfoListener. The model and the header views change only
	 * when status is true and errorCode is 0; any other response leaves the previous state alone.
	 */
	private void handleUserInfoResponse(JSONObject response) {
		boolean status = JsonUtil.getBoolean(response, "status");
		int errorCode = JsonUtil.getInt(response, "errorCode");

		if (status && errorCode == 0) {
			JSONObject dataObj = JsonUtil.getObject(response, "data");

			userInfo = new UserInfo();
			// String fields default to "" when absent, so the user and alias links never hold the
			// text "null" from here.
			userInfo.setUserId(JsonUtil.getString(dataObj, "userId", ""));
			userInfo.setUseAlias(JsonUtil.getString(dataObj, "useAlias", ""));
			userInfo.setDefaultAlias(JsonUtil.getString(dataObj, "defaultAlias", ""));
			userInfo.setFullname(JsonUtil.getString(dataObj, "fullname", ""));
			userInfo.setAvatar(JsonUtil.getString(dataObj, "avatar", ""));
			userInfo.setVipLevel(JsonUtil.getInt(dataObj, "vipLevel"));
			userInfo.setTotalFollower(JsonUtil.getInt(dataObj, "totalFollower"));

			// Volley delivers responses on the main thread, so the views can be updated directly
			// from the network path as well as the cache path.
			avatarView.loadImage(userInfo.getAvatar(), PrefsStore.getDefaultAvatar());
			nameText.setText(userInfo.getDisplayName());
			levelText.setText(String.format(LEVEL_FORMAT, userInfo.getLevel(), userInfo.getVipLevel()));
		}
	}

	/**
	 * Called only from SessionStatusCallback with an opened session. With no game info it returns
	 * without showing anything.
	 */
	private void sendGameInvite(Session session) {
		if (gameInfo == null) {
			return;
		}
		
		Bundle params = new Bundle();
		params.putString("message", "Invited you to play " + gameInfo.getGameName());
		JSONObject data = new JSONObject();
		try {
			// Packs gameId and gameName as a JSON string in the data parameter next to the visible
			// message.
			data.put("gameId", gameInfo.getGameId());
			data.put("gameName", gameInfo.getGameName());
			
			params.putString("data", data.toString());
			
			WebDialog requestsDialog = (new WebDialog.RequestsDialogBuilder(activity, session, params))
			.setOnCompleteListener(new WebDialog.OnCompleteListener() {

				@Override
				public void onComplete(Bundle values, FacebookException error) {
					// An error counts as cancelled. Otherwise a request id means the request was
					// sent, and a missing one shows Request error.
					if (error != null) {
						Toast.makeText(activity.getApplicationContext(), "Request cancelled", Toast.LENGTH_SHORT).show();
					} else {
						final String requestId = values.getString("request");
						if (requestId != null) {
							Toast.makeText(activity.getApplicationContext(), "Request sent", Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(activity.getApplicationContext(), "Request error", Toast.LENGTH_SHORT).show();
						}
					}
				}
			}).build();

			// The fullscreen flag is set on the built dialog's window before show.
			requestsDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
			requestsDialog.show();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The picker result comes back through startActivityForResult to onActivityResult under
	 * REQUEST_INVITE, with the picked ids in the friends string list. fromSDK is true and fromClan
	 * is false.
	 */
	private void openFriendPicker() {
		Intent viewIntent = new Intent(Intent.ACTION_VIEW);
		// meId comes from the inherited session field's user id.
		viewIntent.setData(Uri.parse("torderio://friends?meId=" + session.getUserId()));

		Bundle extras = new Bundle();
		extras.putBoolean("fromClan", false);
		extras.putBoolean("fromSDK", true);
		viewIntent.putExtras(extras);

		startActivityForResult(viewIntent, REQUEST_INVITE);
	}

	/**
	 * Runs on each Facebook session state change. Rotation is written back on every call, but the
	 * invite dialog opens only while the session is opened.
	 */
	private final class SessionStatusCallback implements Session.StatusCallback {

		@Override
		public void call(Session session, SessionState state, Exception exception) {
			setAccelerometerRotation(savedRotation == 1);
			
			if (session.isOpened()) {
				sendGameInvite(session);
			}
		}
	}

	/**
	 * friendIds is captured final so the button listener can use it after this method returns. The
	 * typed text is sent as the invite message, empty or not.
	 */
	private void showInviteMessageDialog(final String friendIds) {
		AlertDialog.Builder alert = new AlertDialog.Builder(activity);
		final EditText input = new EditText(activity);
		input.setLayoutParams(new android.view.ViewGroup.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT));

		alert.setTitle(strings.getStringByKey("enter_invitation_message", defaultLocale));
		alert.setView(input);
		alert.setPositiveButton(strings.getStringByKey("send_invitation", defaultLocale), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Without game info there is no game to invite to.
				if (gameInfo == null) {
					new MessageDialog(activity, strings.getStringByKey("msg_cant_get_data", defaultLocale)).show();
					return;
				}
				api.sendInvite(gameInfo.getGameId(), friendIds, input.getText().toString(), createInviteListener(), createInviteErrorListener());
			}
		});

		alert.setNegativeButton(strings.getStringByKey("cancel", defaultLocale), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
			}
		});
		alert.show();
	}

	/**
	 * Shows invite_success whatever the body holds.
	 */
	private Response.Listener<JSONObject> createInviteListener() {
		return new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				Log.d(TAG, response.toString());
				Toast.makeText(activity, strings.getStringByKey("invite_success", defaultLocale), Toast.LENGTH_SHORT).show();
			}
		};
	}

	/**
	 * A new listener is built per call; any failure shows request_error.
	 */
	private Response.ErrorListener createInviteErrorListener() {
		return new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				Toast.makeText(activity, strings.getStringByKey("request_error", defaultLocale), Toast.LENGTH_SHORT).show();
			}
		};
	}

	/**
	 * Packs the type and three string arguments under msgtype, arg1, arg2 and arg3, and broadcasts
	 * them with ChatService.MESSAGE_RECEIVER_ACTION. The only caller here sends MSG_STOP with all
	 * three arguments null.
	 */
	private void sendBroadcastMessage(int msgType, String arg1, String arg2, String arg3) {
		Intent intent = new Intent(ChatService.MESSAGE_RECEIVER_ACTION);
		Bundle extras = new Bundle();
		extras.putInt("msgtype", msgType);
		extras.putString("arg1", arg1);
		extras.putString("arg2", arg2);
		extras.putString("arg3", arg3);

		intent.putExtras(extras);

		activity.sendBroadcast(intent);
	}

	private Response.Listener<JSONObject> userInfoListener = new Response.Listener<JSONObject>() {

		@Override
		public void onResponse(JSONObject response) {
			LogUtil.info(activity, "User info request success");
			LogUtil.debug(response.toString());

			handleUserInfoResponse(response);
		}
	};

	/**
	 * Only logs, so userInfo stays null and later profile and game detail taps show
	 * msg_cant_get_data.
	 */
	private Response.ErrorListener userInfoErrorListener = new Response.ErrorListener() {

		@Override
		public void onErrorResponse(VolleyError error) {
			LogUtil.info(activity, "User info request error");
			LogUtil.debug("Request error: " + error.getMessage());
		}
	};

	private Response.Listener<JSONObject> gameInfoListener = new Response.Listener<JSONObject>() {

		@Override
		public void onResponse(JSONObject response) {
			LogUtil.info(activity, "Game info request success");
			LogUtil.debug(response.toString());

			boolean status = JsonUtil.getBoolean(response, "status");
			int errorCode = JsonUtil.getInt(response, "errorCode");

			if (status && errorCode == 0) {
				// gameInfo is replaced only on a successful response; a failed one keeps any
				// earlier value.
				gameInfo = JsonUtil.parseGameInfo(response);

				// store the game developer's user id
				JSONObject dataObject = JsonUtil.getObject(response, "data");
				JSONObject devObject = JsonUtil.getObject(dataObject, "dev");
				// The support id is set only when dev has userId, so an earlier value survives a
				// response without it.
				if (devObject.has("userId")) {
					session.setSupportUserId(JsonUtil.getString(devObject, "userId", ""));
				}
			}
		}
	};

	/**
	 * Only logs; gameInfo stays as it was, null if no response has succeeded.
	 */
	private Response.ErrorListener gameInfoErrorListener = new Response.ErrorListener() {

		@Override
		public void onErrorResponse(VolleyError error) {
			LogUtil.info(activity, "Game info request error");
			LogUtil.debug("Request error: " + error.getMessage());
		}
	};

	private Response.Listener<JSONObject> logoutListener = new Response.Listener<JSONObject>() {

		@Override
		public void onResponse(JSONObject response) {
			LogUtil.info(activity, "Logout request success");
			LogUtil.debug(response.toString());
			// Hidden before the status is read, so the spinner closes on success and on a
			// server-reported error alike.
			loadingDialog.hideLoading();

			boolean status = JsonUtil.getBoolean(response, "status");
			int errorCode = JsonUtil.getInt(response, "errorCode");
			// Falls back to "Logout error" when the body has no message, which is then shown as
			// "Error: Logout error".
			String errorMsg = JsonUtil.getString(response, "message", "Logout error");

			if (status && errorCode == 0) {
				api.trackEvent("logout_success");
				new MessageDialog(activity, strings.getStringByKey("logout_success", defaultLocale)).show();
				// Clearing the session and deleting the cache files, user.tordeRio among them, makes
				// the next loadUserInfo fetch from the server.
				session.clear();
				AppUtil.deleteFile(activity.getPackageName(), "track.tordeRio");
				AppUtil.deleteFile(activity.getPackageName(), "session.tordeRio");
				AppUtil.deleteFile(activity.getPackageName(), "user.tordeRio");
				AppUtil.deleteFile(activity.getPackageName(), "subs.torderio");
				AppUtil.deleteFile(activity.getPackageName(), "game.tordeRio");
				EventHub.getInstance().post(new TordeRioEvent.FinishTordeRioActivity());
				
				// Sent after the event, as a plain broadcast with no extras.
				activity.sendBroadcast(new Intent("com.torderio.android.logout"));

				// MSG_STOP is broadcast only when the TordeRio app is absent.
				if (!AppUtil.isAppInstalled(activity, "com.appota.torderio")) {
					sendBroadcastMessage(ChatService.MSG_STOP, null, null, null);
				}
			}
			else {
				api.trackEvent("logout_error");
				new MessageDialog(activity, "Error: " + errorMsg).show();
			}
		}
	};

	private Response.ErrorListener logoutErrorListener = new Response.ErrorListener() {

		@Override
		public void onErrorResponse(VolleyError error) {
			LogUtil.info(activity, "Logout request error");
			LogUtil.debug("Request error: " + error.getMessage());

			// Hides the spinner that the confirm button showed before reporting the failure; the
			// session and cache files are left untouched.
			loadingDialog.hideLoading();

			api.trackEvent("logout_error");
			new MessageDialog(activity, "Logout error!").show();
		}
	};
}
