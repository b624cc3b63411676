/*
 * Builds and runs the home dialog: a header with close and settings buttons, the player's name and
 * level, and a three-column grid whose item position picks an action. When the activity is
 * created, it loads the player (from a cached file or the network) and the game info. The fields
 * user and game stay null until those replies parse, so every action that needs them checks first
 * and shows a toast. Most actions open a deep link in the companion app, or call
 * Util.goToTordeRioWeb when that app is missing; settings and support chat replace this dialog on
 * the back stack. The auto-rotate system setting is saved at creation and restored whenever an
 * invite flow comes back.
 */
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
import com.torderio.android.chat.mqtt.ChatService;
import com.torderio.android.chat.ui.AlertDialogManager;
import com.torderio.android.core.TordeRioBaseDialog;
import com.torderio.android.core.TordeRioEvent;
import com.torderio.android.core.data.TordeRioVolley;
import com.torderio.android.core.entity.Game;
import com.torderio.android.core.entity.Player;
import de.greenrobot.event.EventBus;
import com.torderio.android.core.utility.DeviceUtil;
import com.torderio.android.core.utility.JSONUtil;
import com.torderio.android.core.utility.TordeRioLog;
import com.torderio.android.core.utility.ResourceUtil;
import com.torderio.android.core.utility.Util;
import com.torderio.android.core.view.TordeRioProgress;
import com.torderio.android.core.view.TordeRioToast;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.torderio.android.home.adapter.HomeListAdapter;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class HomeFragment extends TordeRioBaseDialog implements
		View.OnClickListener, AdapterView.OnItemClickListener {
	/**
	 * Used both as the log tag and as the first argument of the ws request calls below.
	 */
	private static final String TAG = HomeFragment.class.getSimpleName();
	/**
	 * Positional format with level first and VIP second; level 5 and vip 2 give "Level: 5 - Vip:
	 * 2".
	 */
	private static final String LEVEL_FORMAT = "Level: %1$d - Vip: %2$d";

	private static final String COLOR_BACKGROUND = "#f4f4f6";
	private static final String COLOR_NAME = "#292f33";
	private static final String COLOR_LEVEL = "#8e8e93";
	private static final String COLOR_LINE = "#e8eaf1";

	/**
	 * Request code that onActivityResult matches to recognise the friend picker reply; any other
	 * code is forwarded to the active Session.
	 */
	private static final int REQUEST_LIST_INVITE_FRIEND = 9669;

	private ImageView imgClose;
	private ImageView imgSetting;
	private TextView txtName;
	private TextView txtLevel;
	private GridView gv;
	private TordeRioProgress progress;

	/**
	 * Stays null until parserUserInfo accepts a successful reply; the profile and game-detail
	 * actions show a toast instead of linking while it is null.
	 */
	private Player user;
	/**
	 * Set only by gameInfoListener on a successful reply; the clan, game detail and both invite
	 * paths read it and each checks for null.
	 */
	private Game game;

	/**
	 * Auto-rotate system setting captured at creation, 0 when unset; 1 means it was on, and every
	 * place that forces rotation restores it from this value.
	 */
	private int rotationStatus;

	public static HomeFragment newInstance() {
		return new HomeFragment();
	}

	/**
	 * Builds the whole layout in code, with sizes in dp converted to pixels. The icons are 48x36
	 * dp with 8 dp margins: close sits top-left and settings top-right. Name, level, a 1 dp
	 * divider and the grid are stacked below them by BELOW rules.
	 */
	@Override
	protected View setContentView() {
		int w = DeviceUtil.convertDpToPixel(context, 48);
		int h = DeviceUtil.convertDpToPixel(context, 36);
		int p = DeviceUtil.convertDpToPixel(context, 8);

		RelativeLayout root = new RelativeLayout(context);
		root.setBackgroundColor(Color.parseColor(COLOR_BACKGROUND));
		root.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));

		imgClose = new ImageView(context);
		// The BELOW rules further down reference getId() of earlier views, so each view gets its
		// id assigned before any rule points at it.
		ResourceUtil.setViewId(imgClose);
		ResourceUtil.setImageBitmap(imgClose, daoManager,
				"btn_menu_close.png");
		RelativeLayout.LayoutParams lpClose = new RelativeLayout.LayoutParams(w, h);
		lpClose.setMargins(p, p, 0, 0);
		imgClose.setLayoutParams(lpClose);
		imgClose.setClickable(true);
		imgClose.setOnClickListener(this);

		imgSetting = new ImageView(context);
		ResourceUtil.setViewId(imgSetting);
		ResourceUtil.setImageBitmap(imgSetting, daoManager,
				"btn_settings.png");
		RelativeLayout.LayoutParams lpSetting = new RelativeLayout.LayoutParams(w, h);
		lpSetting.setMargins(0, p, p, 0);
		lpSetting.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		imgSetting.setLayoutParams(lpSetting);
		imgSetting.setClickable(true);
		imgSetting.setOnClickListener(this);

		txtName = new TextView(context);
		ResourceUtil.setViewId(txtName);
		txtName.setGravity(Gravity.CENTER);
		txtName.setTextColor(Color.parseColor(COLOR_NAME));
		txtName.setTextSize(16);
		txtName.setTypeface(txtName.getTypeface(), Typeface.BOLD);
		RelativeLayout.LayoutParams lpName = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		lpName.addRule(RelativeLayout.BELOW, imgClose.getId());
		txtName.setLayoutParams(lpName);


		txtLevel = new TextView(context);
		ResourceUtil.setViewId(txtLevel);
		txtLevel.setGravity(Gravity.CENTER);
		txtLevel.setTextColor(Color.parseColor(COLOR_LEVEL));
		txtLevel.setTextSize(14);
		txtLevel.setTypeface(txtLevel.getTypeface(), Typeface.NORMAL);
		RelativeLayout.LayoutParams lpLevel = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		lpLevel.addRule(RelativeLayout.BELOW, txtName.getId());
		txtLevel.setLayoutParams(lpLevel);

		View line = new View(context);
		ResourceUtil.setViewId(line);
		line.setBackgroundColor(Color.parseColor(COLOR_LINE));
		RelativeLayout.LayoutParams lpLine = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DeviceUtil.convertDpToPixel(context, 1));
		lpLine.setMargins(0, p, 0, 0);
		lpLine.addRule(RelativeLayout.BELOW, txtLevel.getId());
		line.setLayoutParams(lpLine);

		gv = new GridView(context);
		ResourceUtil.setViewId(gv);
		gv.setVerticalScrollBarEnabled(false);
		// Three stretched columns; onItemClick interprets positions 0 to 5, so the adapter's item
		// order has to match that switch.
		gv.setNumColumns(3);
		gv.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
		// A transparent selector removes the default press highlight from grid cells.
		gv.setSelector(new ColorDrawable(Color.TRANSPARENT));
		gv.setHorizontalSpacing(DeviceUtil.convertDpToPixel(context, 1));
		gv.setVerticalSpacing((DeviceUtil.convertDpToPixel(context, 1)));
		RelativeLayout.LayoutParams lpLv = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		lpLv.addRule(RelativeLayout.BELOW, line.getId());
		gv.setLayoutParams(lpLv);
		gv.setAdapter(new HomeListAdapter(context));
		gv.setOnItemClickListener(this);

		root.addView(imgClose);
		root.addView(imgSetting);
		root.addView(txtName);
		root.addView(txtLevel);
		root.addView(line);
		root.addView(gv);

		return root;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Read here, before any flow in this class changes the setting, so it holds the device's
		// own choice.
		rotationStatus = getRotationStatus();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// imgHeader is inherited; clicking it runs the same profile action as grid item 3.
		imgHeader.setClickable(true);
		imgHeader.setOnClickListener(this);

		// User and game requests run independently and their replies may arrive in any order, even
		// after the user taps, which is why the click handlers null-check both fields.
		getUserInfo();

		ws.getGameInfo(TAG, gameInfoListener, gameInfoErrorListener);

		ws.sendGaScreenView("home");
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Runs for every result, because both invite flows force rotation on before leaving this
		// screen.
		setAutoOrientationEnabled(this.rotationStatus == 1);
		// Only an OK result carrying the invite request code is read as a friend list; anything
		// else, including a cancelled picker, goes to the Facebook session so a pending login can
		// finish.
		if (requestCode == REQUEST_LIST_INVITE_FRIEND && resultCode == Activity.RESULT_OK) {

			// The picker returns ids under "friends"; they are joined with commas, so ["12","34"]
			// becomes "12,34", and passed on as one string.
			List<String> userIdList = data.getExtras().getStringArrayList("friends");
			String userIds = TextUtils.join(",", userIdList);

			showTextInvite(userIds);
		}
		else {
			// A session opened with an OpenRequest on this fragment gets its login result here;
			// without this forwarding, callback would not see the opened state.
			Session activeSession = Session.getActiveSession();
			if (activeSession != null) {
				activeSession.onActivityResult(getActivity(), requestCode, resultCode, data);
			}
		}

	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		// Closing the home dialog also posts the event that finishes the hosting activity; a
		// successful logout posts the same event.
		EventBus.getDefault().post(new TordeRioEvent.FinishTordeRioActivity());
	}

	@Override
	public void onClick(View v) {
		if (v == imgHeader) {
			ws.sendGaEventNomal("my_profile");

			// The profile deep link needs the companion app installed; otherwise the web fallback
			// runs and user is not needed.
			if (Util.checkAppInstalled(context, "com.appota.torderio")) {
				if (user == null) {
					TordeRioToast toast = new TordeRioToast(context,
                            daoManager.getStringByKey("msg_cant_get_data", language));
					toast.show();
					return;
				}

				try {
					String uri;
					// A non-empty alias id selects the alias link, otherwise the user link is
					// used. Both URL-encode the name, so "An Vu" becomes "An%20Vu", and both carry
					// the key from Util.getApiKey.
					if (!TextUtils.isEmpty(user.getAliasId())) {
						uri = String.format("torderio://alias?aliasId=%1$s&displayName=%2$s&accessToken=%3$s&userId=%4$s",
								user.getAliasId(),
								Uri.encode(user.getName()),
								Util.getApiKey(context),
								user.getUserId());
					}
					else {
						uri = String.format("torderio://user?userId=%1$s&displayName=%2$s&accessToken=%3$s&meId=%4$s",
								user.getUserId(),
								Uri.encode(user.getName()),
								Util.getApiKey(context),
								user.getUserId());
					}

					Intent it = new Intent(Intent.ACTION_VIEW);
					it.setData(Uri.parse(uri));
					// setPackage limits resolution of the link to the companion app alone.
					it.setPackage("com.appota.torderio");
					startActivity(it);
				} catch (PackageManager.NameNotFoundException e) {
					// On NameNotFoundException the trace is printed and no link opens.
					e.printStackTrace();
				}
			}
			else {
				Util.goToTordeRioWeb(context);
			}
		}
		else if (v == imgClose) {
			dismiss();
		}
		else if (v == imgSetting) {
			ws.sendGaEventNomal("setting");

			// Settings opens as a dialog fragment in a transaction that hides this dialog and goes
			// on the back stack, so Back returns here. Any CONVERSATION fragment is removed first.
			FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
			Fragment prev = getActivity().getSupportFragmentManager().findFragmentByTag("CONVERSATION");
			if (prev != null) {
				ft.remove(prev);
			}

			ft.addToBackStack("SETTINGS");
			ft.hide(HomeFragment.this);
			SettingFragment.newInstance().show(ft, "SETTINGS");
		}
	}

	private void setAutoOrientationEnabled(boolean enabled) {
		// Writes the global system setting, so the change applies to the whole device and not only
		// to this screen.
		Settings.System.putInt(context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, enabled ? 1 : 0);
	}

	private int getRotationStatus() {
		// Falls back to 0 (off) when the setting is absent.
		return Settings.System.getInt(context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0);
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View v, int pos, long id) {
		// Positions 0 to 5 map to invite, create clan, support chat, profile, game detail and
		// logout; other positions do nothing.
		switch (pos) {
			case 0:
				AlertDialogManager.showItemsDialog(context,
						new String[] {daoManager.getStringByKey("invite_torderio_friends", language),
						daoManager.getStringByKey("invite_facebook_friends", language)},
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {

								// Rotation is forced on before the choice is handled. Paths that
								// do not leave for a result restore rotationStatus at once; the
								// others restore it in onActivityResult or in the session
								// callback.
								setAutoOrientationEnabled(true);

								switch (which) {
									case 0:
										ws.sendGaEventNomal("invite_torderio_friend");
										if (Util.checkAppInstalled(context, "com.appota.torderio")) {
											// Only companion builds with version code 61 or higher
											// get the friend picker; older builds and a missing
											// app go to the web fallback, with rotation restored
											// first.
											if (Util.getAppVersionCode(context, "com.appota.torderio") >= 61) {
												inviteTordeRioFriend();
											}
											else {
												setAutoOrientationEnabled(rotationStatus == 1);
												Util.goToTordeRioWeb(context);
											}
										}
										else {
											setAutoOrientationEnabled(rotationStatus == 1);
											Util.goToTordeRioWeb(context);
										}

										break;
									case 1:
										ws.sendGaEventNomal("invite_facebook_friend");

                                        com.appota.facebook.Settings.addLoggingBehavior(LoggingBehavior.INCLUDE_ACCESS_TOKENS);

                                        // There are three session cases. If none exists, one is
                                        // created, made active and opened for read with this
                                        // fragment as the result target. One that is neither
                                        // opened nor closed is opened the same way. Otherwise
                                        // openActiveSession is called. All three report to
                                        // callback.
                                        Session session = Session.getActiveSession();
                                        if (session == null) {
                                            session = new Session(context);
                                            Session.setActiveSession(session);

                                            session.openForRead(new Session.OpenRequest(HomeFragment.this)
                                                    .setCallback(callback));
                                        }
                                        else if (!session.isOpened() && !session.isClosed()){
                                            session.openForRead(new Session.OpenRequest(HomeFragment.this)
                                                    .setCallback(callback));
                                        }
                                        else {
                                            Session.openActiveSession(getActivity(), true, callback);
                                        }

										break;
									default:
										break;
								}
							}
						});
				break;
			case 1:
				ws.sendGaEventNomal("create_clan");
				if (Util.checkAppInstalled(context, "com.appota.torderio")) {
					if (game == null) {
						TordeRioToast toast = new TordeRioToast(context,
                                daoManager.getStringByKey("msg_cant_get_data", language));
						toast.show();
						return;
					}

					try {
						// The user id comes from pref rather than user, so only game has to be
						// loaded for this link.
						String uri = String.format("torderio://createclan?gameId=%1$s&accessToken=%2$s&userId=%3$s",
								game.getGameId(),
								Util.getApiKey(context),
								pref.getUserId());

						Intent it = new Intent(Intent.ACTION_VIEW);
						it.setData(Uri.parse(uri));
						it.setPackage("com.appota.torderio");
						startActivity(it);
					} catch (PackageManager.NameNotFoundException e) {
						e.printStackTrace();
					}
				}
				else {
					Util.goToTordeRioWeb(context);
				}

				break;
			case 2:
				ws.sendGaEventNomal("chat_support");

				// The dev id is stored by gameInfoListener; if none is saved, the no-support toast
				// shows instead of a chat.
				if (!TextUtils.isEmpty(pref.getDevId())) {
					Bundle arg = new Bundle();
					// The chat opens with the developer's id as its userId argument, using the
					// same hide-and-back-stack pattern as settings.
					arg.putString("userId", pref.getDevId());

					FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
					Fragment prev = getActivity().getSupportFragmentManager().findFragmentByTag("CONVERSATION");
					if (prev != null) {
						ft.remove(prev);
					}

					ft.addToBackStack("CONVERSATION");
					ft.hide(HomeFragment.this);
					ConversationFragment.newInstance(arg).show(ft, "CONVERSATION");
				}
				else {
					TordeRioToast toast = new TordeRioToast(context, daoManager.getStringByKey("msg_no_support", language));
					toast.show();
				}

				break;
			case 3:
				// Same profile flow as the header click in onClick.
				ws.sendGaEventNomal("my_profile");

				if (Util.checkAppInstalled(context, "com.appota.torderio")) {
					if (user == null) {
						TordeRioToast toast = new TordeRioToast(context,
                                daoManager.getStringByKey("msg_cant_get_data", language));
						toast.show();
						return;
					}

					try {
						String uri;
						if (!TextUtils.isEmpty(user.getAliasId())) {
							uri = String.format("torderio://alias?aliasId=%1$s&displayName=%2$s&accessToken=%3$s&userId=%4$s",
									user.getAliasId(),
									Uri.encode(user.getName()),
									Util.getApiKey(context),
									user.getUserId());
						}
						else {
							uri = String.format("torderio://user?userId=%1$s&displayName=%2$s&accessToken=%3$s&meId=%4$s",
									user.getUserId(),
									Uri.encode(user.getName()),
									Util.getApiKey(context),
									user.getUserId());
						}

						Intent it = new Intent(Intent.ACTION_VIEW);
						it.setData(Uri.parse(uri));
						it.setPackage("com.appota.torderio");
						startActivity(it);
					} catch (PackageManager.NameNotFoundException e) {
						e.printStackTrace();
					}
				}
				else {
					Util.goToTordeRioWeb(context);
				}

				break;
			case 4:
				ws.sendGaEventNomal("game_detail");

				if (Util.checkAppInstalled(context, "com.appota.torderio")) {
					// Needs both fields, because the link carries the game id and name plus the
					// user id.
					if (game == null || user == null) {
						TordeRioToast toast = new TordeRioToast(context,
                                daoManager.getStringByKey("msg_cant_get_data", language));
						toast.show();
						return;
					}

					try {
						String uri = String.format("torderio://game?gameId=%1$s&gameName=%2$s&accessToken=%3$s&userId=%4$s",
								game.getGameId(),
								Uri.encode(game.getName()),
								Util.getApiKey(context),
								user.getUserId());

						Intent it = new Intent(Intent.ACTION_VIEW);
						it.setData(Uri.parse(uri));
						it.setPackage("com.appota.torderio");
						startActivity(it);
					} catch (PackageManager.NameNotFoundException e) {
						e.printStackTrace();
					}
				}
				else {
					Util.goToTordeRioWeb(context);
				}

				break;
			case 5:
				// Logout asks for confirmation first; only OK shows progress and sends the logout
				// request, whose reply goes to logoutListener or logoutErrorListener.
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setMessage(daoManager.getStringByKey("confirm_logout", language))
						.setPositiveButton(daoManager.getStringByKey("ok", language), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// progress is assigned only here, and both logout listeners
								// dismiss it, so they depend on this line having run.
								progress = new TordeRioProgress(context, daoManager.getStringByKey("logout", language));
								progress.show();
								ws.logout(TAG, 0, logoutListener, logoutErrorListener);

								ws.sendGaEventLogin("logout");
							}
						})
						.setNegativeButton(daoManager.getStringByKey("cancel", language), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						})
						.show();

				break;
		}
	}

    /**
     * One callback instance is shared by all three session-opening paths in onItemClick.
     */
    private Session.StatusCallback callback = new FacebookSessionStatusCallback();

    private class FacebookSessionStatusCallback implements Session.StatusCallback {

        @Override
        public void call(Session session, SessionState state, Exception exception) {

            // Rotation is restored on every state change, including intermediate ones; the request
            // dialog opens only once the session reports opened.
            setAutoOrientationEnabled(HomeFragment.this.rotationStatus == 1);

            if (session.isOpened()) {
                sendRequestDialog(session);
            }
        }
    }

	private void getUserInfo() {
		// A failed read is caught and leaves the string empty, which sends the lookup to the
		// network instead.
		String userInfo = "";
		try {
			userInfo = Util.getStringFromFile(context.getPackageName(), "user.tordeRio");
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (TextUtils.isEmpty(userInfo)) {
			ws.getUserInfo(TAG, userInfoListener, userInfoErrorListener);
		}
		else {
			// Cached text goes through the same parser as a network reply, so it must have the
			// same status, errorCode and data shape.
			parserUserInfo(JSONUtil.createJSONObject(userInfo));
		}
	}

	private Response.Listener<JSONObject> userInfoListener = new Response.Listener<JSONObject>() {
		@Override
		public void onResponse(JSONObject response) {
			TordeRioLog.i(context, "User info request success");
			TordeRioLog.d(response.toString());

			parserUserInfo(response);
		}
	};

	private Response.ErrorListener userInfoErrorListener = new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError error) {
			TordeRioLog.i(context, "User info request error");
			TordeRioLog.d("Request error: " + error.getMessage());
		}
	};

	private void parserUserInfo(JSONObject response) {
		// Success needs status true and errorCode 0. A missing errorCode counts as 0, but a
		// missing status counts as failure, and in that case user and the header stay unchanged.
		boolean status = JSONUtil.getBoolean(response, "status", false);
		int errorCode = JSONUtil.getInt(response, "errorCode", 0);

		if (status && errorCode == 0) {
			JSONObject jsoData = JSONUtil.getJSONObject(response, "data");
			user = new Player();
			user.setUserId(JSONUtil.getString(jsoData, "userId", ""));
			user.setUseAlias(JSONUtil.getString(jsoData, "useAlias", ""));
			user.setDefaultAlias(JSONUtil.getString(jsoData, "defaultAlias", ""));
			user.setName(JSONUtil.getString(jsoData, "fullname", ""));
			user.setAvatar(JSONUtil.getString(jsoData, "avatar", ""));
			user.setVip(JSONUtil.getInt(jsoData, "vipLevel", 0));
			user.setTotalFollowers(JSONUtil.getInt(jsoData, "totalFollower", 0));

			imgHeader.setImageUrl(user.getAvatar(), TordeRioVolley.getImageLoader());
			txtName.setText(user.getName());
			// The level comes from Player's own getLevel, since only vipLevel is read from the
			// reply.
			txtLevel.setText(String.format(LEVEL_FORMAT, user.getLevel(), user.getVip()));
		}
	}

	private Response.Listener<JSONObject> gameInfoListener = new Response.Listener<JSONObject>() {
		@Override
		public void onResponse(JSONObject response) {
			TordeRioLog.i(context, "Game info request success");
			TordeRioLog.d(response.toString());

			boolean status = JSONUtil.getBoolean(response, "status", false);
			int errorCode = JSONUtil.getInt(response, "errorCode", 0);

			if (status && errorCode == 0) {
				// Game fields are parsed from the whole response, while the dev id below is read
				// from data.dev.
				game = JSONUtil.parseGameInfo(response);

				JSONObject jsoData = JSONUtil.getJSONObject(response, "data");
				JSONObject jsoDev = JSONUtil.getJSONObject(jsoData, "dev");

				// The dev id is saved only when the dev object has a userId key; otherwise any
				// earlier saved value stays.
				if (jsoDev.has("userId")) {
					pref.saveDevId(JSONUtil.getString(jsoDev, "userId", ""));
				}
			}
		}
	};

	private Response.ErrorListener gameInfoErrorListener = new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError error) {
			TordeRioLog.i(context, "Game info request error");
			TordeRioLog.d("Request error: " + error.getMessage());
		}
	};

	private void sendRequestDialog(Session session) {
		// Without game info no request dialog opens; the session stays as it is.
		if (game == null) {
            return;
        }

		Bundle params = new Bundle();
		// Sends a message text plus a JSON data payload such as {"gameId":"g1","gameName":"X"},
		// both as strings in the params bundle.
		params.putString("message", "Invited you to play " + game.getName());

		JSONObject dataObj = new JSONObject();

		try {
			dataObj.put("gameId", game.getGameId());
			dataObj.put("gameName", game.getName());

			params.putString("data", dataObj.toString());

			WebDialog requestsDialog = (new WebDialog.RequestsDialogBuilder(context, session, params))
					.setOnCompleteListener(new WebDialog.OnCompleteListener() {

						@Override
						public void onComplete(Bundle values,
								FacebookException error) {
							// An error means cancelled or failed; no error but no "request" id
							// shows "Request error".
							if (error != null) {
								Toast.makeText(context.getApplicationContext(),
										"Request cancelled", Toast.LENGTH_SHORT).show();
							} else {
								final String requestId = values.getString("request");
								if (requestId != null) {
									Toast.makeText(context.getApplicationContext(),
											"Request sent", Toast.LENGTH_SHORT).show();
								} else {
									Toast.makeText(context.getApplicationContext(),
											"Request error",
											Toast.LENGTH_SHORT).show();
								}
							}
						}

					}).build();
			// Full-screen flags are set on the built dialog before show so it opens without the
			// status bar.
			requestsDialog.getWindow().setFlags(
					WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);

			requestsDialog.show();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void inviteTordeRioFriend() {
		// Opens the companion friend picker for a result, with the player id from pref and the
		// flags fromClan false and fromSDK true; onActivityResult routes the reply to
		// showTextInvite.
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setData(Uri.parse("torderio://friends?meId=" + pref.getUserId()));
		Bundle args = new Bundle();
		args.putBoolean("fromClan", false);
		args.putBoolean("fromSDK", true);

		i.putExtras(args);
		startActivityForResult(i, REQUEST_LIST_INVITE_FRIEND);
	}

	private Response.Listener<JSONObject> logoutListener = new Response.Listener<JSONObject>() {
		@Override
		public void onResponse(JSONObject response) {
			TordeRioLog.i(context, "Logout request success");
			TordeRioLog.d(response.toString());

			// Dismissed before any check so the progress closes whatever the outcome.
			progress.dismiss();

			boolean status = JSONUtil.getBoolean(response, "status", false);
			int errorCode = JSONUtil.getInt(response, "errorCode", 0);
			// Uses the same success test as parserUserInfo; the server message is shown on
			// failure, or "Logout error" when it is missing.
			String message = JSONUtil.getString(response, "message", "Logout error");

			if (!status || errorCode != 0) {
				ws.sendGaEventLogin("logout_error");
				TordeRioToast toast = new TordeRioToast(context, "Error: " + message);
				toast.show();
			}
			else {
				ws.sendGaEventLogin("logout_success");
				TordeRioToast toast = new TordeRioToast(context, daoManager
						.getStringByKey("logout_success", language));
				toast.show();

				// Clears the stored login and deletes the cached files, including user.tordeRio,
				// which getUserInfo reads first, so the next session fetches fresh user data.
				pref.clearLogin();

				String mAppPckName = context.getPackageName();
				Util.deleteStoreFile(mAppPckName, "track.tordeRio");
				Util.deleteStoreFile(mAppPckName, "session.tordeRio");
				Util.deleteStoreFile(mAppPckName, "user.tordeRio");
				Util.deleteStoreFile(mAppPckName, "subs.torderio");
				Util.deleteStoreFile(mAppPckName, "game.tordeRio");

				// Finishes the hosting activity and broadcasts the logout action to any other
				// receivers.
				EventBus.getDefault().post(new TordeRioEvent.FinishTordeRioActivity());

				context.sendBroadcast(new Intent("com.torderio.android.logout"));

				// The stop message goes to the chat service only when the companion app is not
				// installed.
				if (!Util.checkAppInstalled(context, "com.appota.torderio")) {
					sendMessage(ChatService.MSG_STOP, null, null, null);
				}
			}
		}
	};

	private Response.ErrorListener logoutErrorListener = new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError error) {
			TordeRioLog.i(context, "Logout request error");
			TordeRioLog.d("Request error: " + error.getMessage());

			// Closes the progress shown in the logout confirmation, then reports the error with a
			// fixed toast.
			progress.dismiss();

			ws.sendGaEventLogin("logout_error");

			TordeRioToast toast = new TordeRioToast(context, "Logout error!");
			toast.show();
		}
	};

	private void showTextInvite(String userIds) {
		// Shows a message box for the comma-joined ids. game is rechecked when Send is tapped,
		// because it can still be null then.
		final String ids = userIds;
		final EditText editText = new EditText(context);
		editText.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(daoManager.getStringByKey("enter_invitation_message", language));
		builder.setView(editText);
		builder.setPositiveButton(daoManager.getStringByKey("send_invitation", language), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				if (game == null) {
					TordeRioToast toast = new TordeRioToast(context,
                            daoManager.getStringByKey("msg_cant_get_data", language));
					toast.show();
					return;
				}
				// The message is sent exactly as typed, and may be empty.
				ws.invitePlayGame(game.getGameId(),
						ids,
						editText.getText().toString(),
						inviteSuccess(),
						inviteFail());
			}
		});

		builder.setNegativeButton(daoManager.getStringByKey("cancel", language), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				dialogInterface.dismiss();
			}
		});

		builder.show();


	}

	private Response.Listener<JSONObject> inviteSuccess() {
		// A new listener is built per call; it logs the reply and shows the success toast without
		// checking the reply's contents.
		return new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				Log.d(TAG, response.toString());
				Toast.makeText(context, daoManager.getStringByKey("invite_success", language), Toast.LENGTH_SHORT).show();
			}
		};
	}

	private Response.ErrorListener inviteFail() {
		return new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError volleyError) {
				// Every network failure shows the same generic toast; the error details are
				// dropped.
				Toast.makeText(context, daoManager.getStringByKey("request_error", language), Toast.LENGTH_SHORT).show();
			}
		};
	}

	// Broadcasts a message to the TordeRio app
	private void sendMessage(int msgtype, String arg1, String arg2, String arg3) {
		// Packs msgtype and arg1 to arg3 into the extras, with null args stored as nulls; logout
		// sends MSG_STOP with all three null.
		Intent i = new Intent(ChatService.MESSAGE_RECEIVER_ACTION);
		Bundle b = new Bundle();
		b.putInt("msgtype", msgtype);
		b.putString("arg1", arg1);
		b.putString("arg2", arg2);
		b.putString("arg3", arg3);

		i.putExtras(b);

		context.sendBroadcast(i);
	}


}
