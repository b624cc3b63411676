/*
 * Drives the home screen behind the floating button as a player would. openHome signs in if
 * needed, starts the SDK, taps HOME, builds TordeRioActivity from the recorded intent and waits
 * for the user and game requests to finish. The tests then click grid items and check the intents,
 * dialogs, toasts, preferences and server records that follow. find, texts, buttons and grid read
 * only visible views, and installCompanion puts a companion package into the PackageManager. The
 * fields controller and activity are set by openHome, so it must run before any helper that uses
 * them.
 */
package com.torderio.android.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.NetworkImageView;
import com.appota.facebook.widget.WebDialog;
import com.torderio.android.Harness;
import com.torderio.android.core.TordeRioActivity;
import com.torderio.android.core.TordeRioInitCallback;
import com.torderio.android.core.TordeRioSDK;
import com.torderio.android.core.TordeRioSubButton;
import com.torderio.android.core.data.TordeRioVolley;
import com.torderio.android.core.data.TordeRioWS;
import com.torderio.android.core.entity.Clan;
import com.torderio.android.core.utility.TordeRioPreferences;
import com.torderio.android.core.utility.Util;
import com.torderio.android.floatingactionbutton.FloatingActionButton;
import com.torderio.android.home.adapter.HomeClansAdapter;

import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

	/**
	 * Package the companion-app intents are addressed to, and the one installCompanion installs.
	 */
	private static final String COMPANION = "com.appota.torderio";

	/**
	 * Kept from Harness.server() for its baseUrl and the invitations it records.
	 */
	private standin.Server server;
	private Activity game;
	/**
	 * Kept so tests can drive the lifecycle through to destroy, after which the floating button's
	 * visibility changes.
	 */
	private ActivityController<TordeRioActivity> controller;
	private TordeRioActivity activity;

	@Before
	public void setUp() throws Exception {
		Harness.reset();
		server = Harness.server();
		// A plain activity serves as the game that hosts the SDK.
		game = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@After
	public void tearDown() throws Exception {
		Harness.reset();
	}

	/**
	 * The HOME sub-button shows Alice's avatar, name and "Level - Vip" line, keeps the game's
	 * support user, lists the six actions (logout enabled); close ends the screen and the floating
	 * button comes back. A clan row without an image, reused for a clan with one, shows the bundled
	 * avatar while that image loads.
	 */
	@Test
	public void homeShowsUserAndActionsAndCloseBringsTheButtonBack() throws Exception {
		Fragment home = openHome(true);
		// The home view's visible texts must include the user's name and the "Level: 0 - Vip: 2"
		// line.
		assertTrue(texts(home.getView()).containsAll(Arrays.asList("Alice Nguyen", "Level: 0 - Vip: 2")));
		// Home stores the game's support user id as the dev id.
		assertEquals("1000", TordeRioPreferences.getInstance().getDevId());
		GridView grid = grid(home);
		List<String> labels = new ArrayList<String>();
		// Labels are gathered per grid cell in order. Their index is the position other tests
		// click: 0 invite, 1 create clan, 2 support, 3 profile, 4 game details, 5 log out.
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			labels.addAll(texts(grid.getAdapter().getView(i, null, grid)));
		}
		assertEquals(Arrays.asList("Invite friends", "Create a new clan", "Support", "Profile", "Game details",
				"Log out"), labels);

		// Index 2 among the clickable image views is the header avatar.
		final ImageView header = buttons(home).get(2);
		String avatar = get("user/info").getJSONObject("data").getString("avatar");
		BitmapFactory.Options asLoaded = new BitmapFactory.Options();
		asLoaded.inPreferredConfig = Bitmap.Config.RGB_565; // as Volley's image requests decode
		InputStream in = new URL(avatar).openStream();
		// The avatar's corner pixel, decoded as the loader decodes, is compared with the centre
		// pixel shown. The check relies on the image having the same colour at corner and centre.
		final int colour = BitmapFactory.decodeStream(in, null, asLoaded).getPixel(0, 0);
		in.close();
		Harness.waitFor("the avatar", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Each poll moves the clock 100 ms so ImageLoader hands over what it has.
				imageLoaderDelay();
				Bitmap shown = ((BitmapDrawable) header.getDrawable()).getBitmap();
				return shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2) == colour;
			}
		});

		// Two clans that differ only in that the second has an image URL.
		Clan[] clans = { new Clan(), new Clan() };
		for (Clan clan : clans) {
			clan.setName("Dragons");
			clan.setMemberStatus("joined");
		}
		clans[1].setImage(server.baseUrl() + "files/clan-1.png");
		HomeClansAdapter adapter = new HomeClansAdapter(activity, new ArrayList<Clan>(Arrays.asList(clans)));
		// A fresh row for the clan with an image shows the bundled avatar while the image loads.
		Bitmap bundled = avatarShown(adapter.getView(1, null, grid));
		// A row built for the imageless clan and reused for clan 1 must show the same bundled
		// bitmap as the fresh row.
		assertTrue(bundled.sameAs(avatarShown(adapter.getView(1, adapter.getView(0, null, grid), grid))));

		// While home is open, the floating button is GONE.
		assertEquals(View.GONE, sdkButton().getVisibility());
		buttons(home).get(0).performClick(); // close
		Harness.idle();
		assertTrue(activity.isFinishing());
		// The button comes back only once the activity is destroyed, so the lifecycle is run to
		// the end before checking.
		controller.pause().stop().destroy();
		Harness.idle();
		assertEquals(View.VISIBLE, sdkButton().getVisibility());
	}

	/**
	 * Invite friends, TordeRio friends: with a companion app older than 61 the web page opens, with
	 * version 61 its friend picker; the friends picked, with the message typed, reach /game/invite
	 * and "Invitation sent" shows. Facebook friends: the session opens and the requests dialog sends
	 * to the recipients typed. The web page and a cancelled pick put back the device's auto-rotate
	 * setting.
	 */
	@Test
	public void inviteTordeRioFriendsThroughCompanionAppThenFacebookFriends() throws Exception {
		// Auto-rotate is set off first, so the later checks prove the flows put 0 back.
		Settings.System.putInt(game.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0);
		// Version 60 is below the 61 the picker needs.
		installCompanion(60);
		Fragment home = openHome(false);
		// Item 0 (invite) opens a chooser, and its first entry is the in-app friend list.
		grid(home).performItemClick(null, 0, 0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		// Too old, so the web page at the server's base URL opens instead.
		assertEquals(server.baseUrl(), shadowOf(activity).getNextStartedActivity().getDataString()); // too old
		assertEquals(0, Settings.System.getInt(game.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION));
		// Installing again with version 61 replaces the old package, so the picker path is taken.
		installCompanion(61);
		grid(home).performItemClick(null, 0, 0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		// A cancelled pick must also leave auto-rotate at 0.
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
		assertEquals(0, Settings.System.getInt(game.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION));
		grid(home).performItemClick(null, 0, 0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent picker = shadowOf(activity).getNextStartedActivity();
		// meId is the signed-in user's id.
		assertEquals("torderio://friends?meId=1001", picker.getDataString());
		assertTrue(picker.getBooleanExtra("fromSDK", false));

		// The ids the picker hands back in its "friends" extra.
		Intent picked = new Intent().putStringArrayListExtra("friends",
				new ArrayList<String>(Arrays.asList("1002", "1003")));
		shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, picked);
		// Picking friends leads to a prompt for the message.
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Enter an invitation message", shadowOf(prompt).getTitle().toString());
		find(prompt.getWindow().getDecorView(), EditText.class).get(0).setText("Come and play");
		prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Harness.waitFor("the invitation", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return server.invitations().size() == 1;
			}
		});
		JSONObject invitation = server.invitations().get(0);
		// The server's record joins sender, game, picked ids and the typed message into one
		// comparable line.
		assertEquals("1001 game-1 [\"1002\",\"1003\"] Come and play", invitation.getString("from") + " "
				+ invitation.getString("gameId") + " " + invitation.getJSONArray("userIds") + " "
				+ invitation.getString("message"));
		waitForToast("Invitation sent");

		grid(home).performItemClick(null, 0, 0);
		// The chooser's second entry opens the requests dialog.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Dialog requests = ShadowDialog.getLatestDialog();
		assertTrue(requests instanceof WebDialog);
		View content = requests.getWindow().getDecorView();
		assertTrue(texts(content).contains("Invited you to play TordeRio Example"));
		find(content, EditText.class).get(0).setText("fb-friend-1");
		// The dialog is sent through its visible "Send" text.
		clickButton(content, "Send");
		waitForToast("Request sent");
	}

	/**
	 * With the companion app: the header avatar and Profile open Alice's page in it, Create clan
	 * and Game details the game's; without it, the web page opens.
	 */
	@Test
	public void profileCreateClanAndGameDetailsOpenTheCompanionAppElseTheWebPage() throws Exception {
		installCompanion(61);
		Fragment home = openHome(false);
		// The companion URIs carry the app's API key as accessToken, not the user's session token.
		String key = "accessToken=" + apiKey();
		buttons(home).get(2).performClick(); // avatar
		assertCompanionOpens("torderio://user?userId=1001&displayName=Alice%20Nguyen&" + key + "&meId=1001");
		// Profile (item 3) opens the same user URI as the avatar.
		grid(home).performItemClick(null, 3, 3);
		assertCompanionOpens("torderio://user?userId=1001&displayName=Alice%20Nguyen&" + key + "&meId=1001");
		grid(home).performItemClick(null, 1, 1);
		assertCompanionOpens("torderio://createclan?gameId=game-1&" + key + "&userId=1001");
		grid(home).performItemClick(null, 4, 4);
		assertCompanionOpens("torderio://game?gameId=game-1&gameName=TordeRio%20Example&" + key + "&userId=1001");

		// Without the package, create clan, profile and game details each open the server's web
		// page with a plain ACTION_VIEW.
		shadowOf(game.getPackageManager()).removePackage(COMPANION);
		for (int item : new int[] { 1, 3, 4 }) {
			grid(home).performItemClick(null, item, item);
			Intent web = shadowOf(activity).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW + " " + server.baseUrl(), web.getAction() + " " + web.getDataString());
		}
	}

	/**
	 * Support opens, over the home screen, the conversation with the game's support user "dev"
	 * (userId 1000, "Game Support").
	 */
	@Test
	public void supportOpensTheConversationWithTheSupportUser() throws Exception {
		Fragment home = openHome(false);
		// Item 2 is Support.
		grid(home).performItemClick(null, 2, 2);
		Harness.idle();
		// The conversation is added over home, which is hidden, and is addressed to support user
		// 1000.
		Fragment conversation = activity.getSupportFragmentManager().findFragmentByTag("CONVERSATION");
		assertEquals("1000", conversation.getArguments().getString("userId"));
		assertTrue(home.isHidden());
		final TordeRioPreferences pref = TordeRioPreferences.getInstance();
		// The active topic is set only once the conversation has been opened, so it is polled.
		Harness.waitFor("the conversation", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return !pref.getCurrentActiveTopic().isEmpty();
			}
		});
		// The topic is read back from the server to check its type and name.
		JSONObject topic = get("chat/topic?topicId=" + pref.getCurrentActiveTopic()).getJSONObject("data");
		assertEquals("user Game Support", topic.getString("type") + " " + topic.getString("name"));
	}

	/**
	 * Logout: after the confirm dialog the server forgets the token, the stored login and cached
	 * files are gone, the chat service is told to stop, the screen closes, and the SDK is logged
	 * out: its floating button goes and HOME asks for a login.
	 */
	@Test
	public void logoutClearsTheLoginClosesTheScreenAndLogsTheSdkOut() throws Exception {
		// Logout is enabled, so grid item 5 is "Log out".
		Fragment home = openHome(true);
		final TordeRioPreferences pref = TordeRioPreferences.getInstance();
		final String token = pref.getAccessToken();
		// The cached file must hold data before the logout for its emptying to mean anything.
		assertFalse(Util.getStringFromFile(game.getPackageName(), "track.tordeRio").isEmpty());

		// Tapping Log out only opens a confirm dialog; nothing happens until its positive button.
		grid(home).performItemClick(null, 5, 5);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Do you want to log out?", shadowOf(confirm).getMessage().toString());
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Harness.waitFor("the logout", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return !pref.isLogin();
			}
		});
		Harness.idle();
		assertEquals("", pref.getAccessToken());
		assertEquals("", Util.getStringFromFile(game.getPackageName(), "track.tordeRio"));
		assertTrue(activity.isFinishing());
		// The old token is rejected with 401, so the server has forgotten it.
		assertEquals(401, new JSONObject(TordeRioWS.httpRequest(server.baseUrl() + "user/info?access_token=" + token))
				.getInt("errorCode"));
		boolean stopSent = false;
		for (Intent sent : shadowOf(game.getApplication()).getBroadcastIntents()) {
			// `|=` keeps stopSent true once any broadcast matches both the action and the msgtype
			// extra.
			stopSent |= "com.appota.torderio.MESSAGE".equals(sent.getAction()) && sent.getIntExtra("msgtype", 0) == 5;
		}
		assertTrue(stopSent);

		// Unlike the close path, destroying the screen after a logout leaves the button GONE.
		controller.pause().stop().destroy();
		Harness.idle();
		assertEquals(View.GONE, sdkButton().getVisibility());
		TordeRioSDK.getInstance().showHome();
		Harness.idle();
		// Signed out, showHome starts no activity and only shows the toast.
		assertNull(shadowOf(game).getNextStartedActivity());
		assertEquals("You need login first", toastText());
	}

	/**
	 * Settings lists the stored languages with flag and name; back returns home; choosing
	 * Vietnamese stores it and reopens the screen in Vietnamese.
	 */
	@Test
	public void settingsListsLanguagesBackReturnsAndChoosingOneReopensInIt() throws Exception {
		Fragment home = openHome(false);
		// Button 1 of home is settings.
		Fragment settings = openSettings(home);
		assertEquals(Arrays.asList("Language", "English"), texts(settings.getView()));
		buttons(settings).get(0).performClick(); // back
		Harness.idle();
		assertNull(activity.getSupportFragmentManager().findFragmentByTag("SETTINGS"));
		assertFalse(home.isHidden());

		settings = openSettings(home);
		// The spinner's list opens in its own window, so every window is searched and the last
		// ListView found is taken.
		find(settings.getView(), Spinner.class).get(0).performClick();
		Harness.idle();
		ListView list = null;
		for (View window : windowViews()) {
			for (ListView found : find(window, ListView.class)) {
				list = found;
			}
		}
		// The first two rows, English then Vietnamese.
		final List<View> rows = Arrays.asList(list.getChildAt(0), list.getChildAt(1));
		assertEquals(Arrays.asList("English", "Tiếng Việt"), Arrays.asList(texts(rows.get(0)).get(0),
				texts(rows.get(1)).get(0)));
		// The flags load through ImageLoader, so the clock moves on each poll until both rows show
		// a bitmap.
		Harness.waitFor("the flags", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				imageLoaderDelay();
				for (View row : rows) {
					Drawable flag = find(row, NetworkImageView.class).get(0).getDrawable();
					if (!(flag instanceof BitmapDrawable) || ((BitmapDrawable) flag).getBitmap() == null) {
						return false;
					}
				}
				return true;
			}
		});

		// Choosing Vietnamese finishes the screen and stores the language.
		list.performItemClick(rows.get(1), 1, 1);
		// one task at a time: with a flag in the cache, the spinner's face lays itself out again
		// and again (its image view reloads whenever the spinner re-adds it) until the screen goes
		for (int i = 0; i < 10000 && !activity.isFinishing(); i++) {
			shadowOf(Looper.getMainLooper()).runOneTask();
		}
		assertEquals("vi", TordeRioPreferences.getInstance().getCurrentLanguage());
		// The default Locale is switched too, not only the stored language.
		assertEquals("vi", Locale.getDefault().getLanguage());
		assertTrue(activity.isFinishing());
		controller.pause().stop().destroy();
		// The restart intent is built into a new activity, and its grid is read in Vietnamese.
		Intent again = shadowOf(activity).getNextStartedActivity();
		activity = Robolectric.buildActivity(TordeRioActivity.class, again).setup().get();
		Harness.idle();
		GridView grid = grid(activity.getSupportFragmentManager().findFragmentByTag("HOME"));
		// Support, item 2, is now labelled in Vietnamese.
		assertEquals(Arrays.asList("Hỗ trợ"), texts(grid.getAdapter().getView(2, null, grid)));
	}

	/**
	 * A session the server no longer knows: home gets no user or game, so Profile (with the
	 * companion app) and sending an invitation to picked friends say the data can't be had, and
	 * Support that there is none.
	 */
	@Test
	public void withoutUserAndGameProfileAndSupportSayWhatIsMissing() throws Exception {
		installCompanion(61);
		// A session is stored, then ended on the server directly, so home runs with a token the
		// server no longer knows.
		Harness.signIn(game, "alice", "alice123");
		TordeRioWS.httpRequest(server.baseUrl() + "auth/logout?flag=0&access_token="
				+ TordeRioPreferences.getInstance().getAccessToken());
		Fragment home = openHome(false);
		// Profile with the companion app installed starts nothing and shows a toast.
		grid(home).performItemClick(null, 3, 3);
		assertEquals("Cannot get the data", toastText());
		assertNull(shadowOf(activity).getNextStartedActivity());
		grid(home).performItemClick(null, 2, 2);
		assertEquals("Support is not available", toastText());
		assertNull(activity.getSupportFragmentManager().findFragmentByTag("CONVERSATION"));

		// The invite picker path with one friend picked; sending from the prompt without a message
		// ends in the same toast.
		grid(home).performItemClick(null, 0, 0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK,
				new Intent().putStringArrayListExtra("friends", new ArrayList<String>(Arrays.asList("1002"))));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Harness.idle();
		assertEquals("Cannot get the data", toastText());
	}

	// ---- what the player does and sees

	/**
	 * Alice (signed in unless already) starts the game's SDK and taps the HOME sub-button; waits
	 * until the home screen asked for her and the game.
	 */
	private Fragment openHome(boolean enableLogout) throws Exception {
		// init(game) comes before the token is read. A token left from an earlier step skips the
		// sign-in, which the stale-session test relies on.
		if (TordeRioPreferences.getInstance().init(game).getAccessToken().isEmpty()) {
			Harness.signIn(game, "alice", "alice123");
		}
		// Set by onInited; the wait below depends on it.
		final boolean[] inited = new boolean[1];
		TordeRioSDK sdk = TordeRioSDK.getInstance();
		sdk.initTordeRioSDK(game, new String[] { "CHAT" }, "{}", new TordeRioInitCallback() {
			@Override
			public void onInited() {
				inited[0] = true;
			}
		});
		Harness.waitFor("the SDK's button", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return inited[0];
			}
		});
		// Set after the start but before HOME is tapped; the logout tests pass true.
		sdk.enableLogout(enableLogout);

		sdkButton().performClick();
		Harness.idle();
		// Sub-buttons are collected from all windows, and index 0 is taken as HOME.
		List<TordeRioSubButton> subs = new ArrayList<TordeRioSubButton>();
		for (View window : windowViews()) {
			subs.addAll(find(window, TordeRioSubButton.class));
		}
		// The listener is added before the tap, so home's own requests are seen. Only URL paths
		// are kept for the wait below.
		final List<String> finished = new CopyOnWriteArrayList<String>();
		TordeRioVolley.getRequestQueue().addRequestFinishedListener(new RequestQueue.RequestFinishedListener<Object>() {
			@Override
			public void onRequestFinished(Request<Object> request) {
				finished.add(Uri.parse(request.getUrl()).getPath());
			}
		});
		subs.get(0).performClick(); // HOME
		// The tap only records the intent, so the activity is built from it here.
		Intent intent = shadowOf(game).getNextStartedActivity();
		assertEquals(TordeRioActivity.class.getName(), intent.getComponent().getClassName());
		controller = Robolectric.buildActivity(TordeRioActivity.class, intent).setup();
		activity = controller.get();
		Harness.waitFor("home's user and game", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return finished.contains("/user/info") && finished.contains("/game/info");
			}
		});
		return activity.getSupportFragmentManager().findFragmentByTag("HOME");
	}

	/**
	 * Taps image button 1 (settings) and returns the fragment tagged SETTINGS, checking that home
	 * was hidden under it.
	 */
	private Fragment openSettings(Fragment home) {
		buttons(home).get(1).performClick();
		Harness.idle();
		Fragment settings = activity.getSupportFragmentManager().findFragmentByTag("SETTINGS");
		assertTrue(home.isHidden());
		return settings;
	}

	/**
	 * Action, package and URI are compared as one string, so a failure shows all three together.
	 */
	private void assertCompanionOpens(String uri) {
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW + " " + COMPANION + " " + uri, intent.getAction() + " " + intent.getPackage()
				+ " " + intent.getDataString());
	}

	/** The image views the player can tap: close, settings (or back), then the header avatar. */
	private static List<ImageView> buttons(Fragment dialog) {
		List<ImageView> buttons = new ArrayList<ImageView>();
		for (ImageView image : find(dialog.getView(), ImageView.class)) {
			if (image.hasOnClickListeners()) {
				buttons.add(image);
			}
		}
		return buttons;
	}

	/**
	 * The bitmap of the first visible ImageView in a clan row.
	 */
	private static Bitmap avatarShown(View row) {
		return ((BitmapDrawable) find(row, ImageView.class).get(0).getDrawable()).getBitmap();
	}

	private static GridView grid(Fragment home) {
		return find(home.getView(), GridView.class).get(0);
	}

	/** Volley's ImageLoader hands out its answers 100 ms later: the device's clock moves on. */
	private static void imageLoaderDelay() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	/**
	 * Clicks the first visible TextView whose text matches exactly, and fails the test when none
	 * does.
	 */
	private static void clickButton(View root, String text) {
		for (TextView view : find(root, TextView.class)) {
			if (text.equals(view.getText().toString())) {
				view.performClick();
				return;
			}
		}
		throw new AssertionError("no button " + text);
	}

	/**
	 * A toast with a TextView as its view is read from that view; any other toast goes through
	 * ShadowToast's own text.
	 */
	private static String toastText() {
		Toast toast = ShadowToast.getLatestToast();
		if (toast.getView() instanceof TextView) {
			return ((TextView) toast.getView()).getText().toString();
		}
		return ShadowToast.getTextOfLatestToast();
	}

	private static void waitForToast(final String text) throws Exception {
		Harness.waitFor("toast " + text, new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// The null check covers the time before any toast has been shown.
				return ShadowToast.getLatestToast() != null && text.equals(toastText());
			}
		});
	}

	/**
	 * The first root window that is a FloatingActionButton, or null when none is attached.
	 */
	private static View sdkButton() {
		for (View window : windowViews()) {
			if (window instanceof FloatingActionButton) {
				return window;
			}
		}
		return null;
	}

	/**
	 * A copy, so callers iterate a list that later window changes cannot alter.
	 */
	private static List<View> windowViews() {
		return new ArrayList<View>(WindowManagerGlobal.getInstance().getWindowViews());
	}

	/**
	 * Visible TextViews with non-empty text, in tree order.
	 */
	private static List<String> texts(View root) {
		List<String> texts = new ArrayList<String>();
		for (TextView view : find(root, TextView.class)) {
			if (view.getText().length() > 0) {
				texts.add(view.getText().toString());
			}
		}
		return texts;
	}

	/**
	 * Drops each view whose own visibility is not VISIBLE; a parent's visibility is not checked
	 * here.
	 */
	private static <T extends View> List<T> find(View view, Class<T> type) {
		List<T> found = Harness.views(view, type);
		found.removeIf(v -> v.getVisibility() != View.VISIBLE);
		return found;
	}

	// ---- the device and the server

	/** The companion app as the device's PackageManager has it once installed. */
	private void installCompanion(int versionCode) {
		PackageInfo info = new PackageInfo();
		info.packageName = COMPANION;
		info.versionCode = versionCode;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = COMPANION;
		shadowOf(game.getPackageManager()).installPackage(info);
	}

	private String apiKey() throws Exception {
		return Util.getApiKey(game);
	}

	/**
	 * Appends access_token with "&" or "?", depending on whether the path already has a query,
	 * using the stored session token.
	 */
	private JSONObject get(String path) throws Exception {
		return new JSONObject(TordeRioWS.httpRequest(server.baseUrl() + path + (path.contains("?") ? "&" : "?")
				+ "access_token=" + TordeRioPreferences.getInstance().getAccessToken()));
	}

}
