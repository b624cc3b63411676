/*
 * Exercises the SDK's public entry points end to end under Robolectric, through the Unity bridge
 * (UnityHandler) and the native start in GameHost, against the HTTP server and MQTT broker that
 * Harness brings up. setUp resets shared state and starts the server before every test. tearDown
 * puts the Unity framework back and resets again, because TordeRioSDK and TordeRioPreferences are
 * singletons whose state would otherwise carry into the next test. Background work is awaited with
 * Harness.waitFor polling a Callable, and Harness.idle drains the main looper before views are
 * checked. fetchUserInfoAndFriends fills the result array that the callback tests read.
 */
package com.torderio.android.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.nineoldandroids.view.ViewHelper;
import com.torderio.android.Harness;
import com.torderio.android.chat.model.DaoManager;
import com.torderio.android.chat.mqtt.ChatService;
import com.torderio.android.core.data.TordeRioWS;
import com.torderio.android.core.utility.TordeRioPreferences;
import com.torderio.android.core.view.CircularNetworkImageView;
import com.torderio.android.floatingactionbutton.FloatingActionButton;
import com.unity3d.player.UnityPlayer;

import java.util.List;
import java.util.concurrent.Callable;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The SDK started in a game, Unity and native, and its public calls against the stand-in server
 * and the broker.
 */
@RunWith(RobolectricTestRunner.class)
public class TordeRioSDKTest {

	/**
	 * Slot 0 takes the getUserInfo answer and slot 1 the getFriendList answer, whether success
	 * JSON or error text. JUnit builds a fresh instance per test, so both slots start null, which
	 * is what fetchUserInfoAndFriends waits to see change.
	 */
	private final String[] result = new String[2];

	@Before
	public void setUp() throws Exception {
		Harness.reset();
		Harness.server();
	}

	@After
	public void tearDown() throws Exception {
		// Some tests switch to NATIVE or ANE; setting UNITY here means the next test never
		// inherits that choice from the singleton.
		TordeRioSDK.getInstance().setUseFramework(TordeRioSDK.UNITY_FRAMEWORK);
		Harness.reset();
	}

	/**
	 * Unity's Init: images seeded, both languages stored, the button with HOME, CHAT and
	 * LEADERBOARD, the chat service started; destroy takes the button's windows away.
	 */
	@Test
	public void unityInitStartsTheSdk() throws Exception {
		Activity game = GameHost.game();
		// Init takes no activity argument, so the game activity is handed over through
		// UnityPlayer.currentActivity before the call.
		UnityPlayer.currentActivity = game;
		UnityHandler.Init();
		// Init finishes in the background, so the test polls until GameHost finds the floating
		// button.
		Harness.waitFor("the floating button", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return GameHost.button() != null;
			}
		});

		final DaoManager daoManager = DaoManager.getInstance(game);
		assertNotNull(daoManager.getImageByName("com_torderio_sdk_button.png"));
		// The strings arrive from the server after the button, so both the English and Vietnamese
		// values of "welcome" are polled for rather than read once.
		Harness.waitFor("both languages", new Callable<Boolean>() {
			public Boolean call() {
				return daoManager.getStringByKey("welcome", "en").equals("Welcome, %s")
						&& daoManager.getStringByKey("welcome", "vi").equals("Chào mừng, %s");
			}
		});
		assertTrue(GameHost.button().isShown());
		GameHost.button().performClick();
		Harness.idle();
		// Three sub-buttons, matching HOME, CHAT and LEADERBOARD from the Unity start.
		assertEquals(3, GameHost.shown(TordeRioSubButton.class).size());
		// Robolectric records started services instead of running them; the next recorded one must
		// be the chat service.
		Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(ChatService.class.getName(), service.getComponent().getClassName());

		// After destroy, GameHost.button returns null because no button window is attached any
		// more.
		TordeRioSDK.getInstance().destroy();
		Harness.idle();
		assertNull(GameHost.button());
	}

	/**
	 * The native start with a game account: converted into a session, a welcome banner, the
	 * button with the features asked for, the chat service subscribed to the user's topic, where a
	 * message brings the hidden button back at full alpha.
	 */
	@Test
	public void nativeStartConvertsWelcomesAndSubscribes() throws Exception {
		Activity game = GameHost.game();
		// Captures the chat broadcasts sent from here on, so MQTT_CONNECTED can be checked after
		// the message round trip.
		List<Integer> broadcasts = GameHost.chatBroadcasts(game);
		GameHost.startNative(game, new String[] { "CHAT" }, GameHost.gameUser("gamer"));

		TordeRioPreferences pref = TordeRioPreferences.getInstance();
		assertTrue(pref.isLogin());
		// A non-empty access token shows the game account was converted into a session, not just
		// stored.
		assertFalse(pref.getAccessToken().isEmpty());
		// The welcome banner is recognised by its circular avatar view.
		assertFalse(GameHost.shown(CircularNetworkImageView.class).isEmpty());
		GameHost.button().performClick();
		Harness.idle();
		// Two sub-buttons appear although only CHAT was asked for, unlike the three of the Unity
		// start.
		assertEquals(2, GameHost.shown(TordeRioSubButton.class).size());

		// Started services are only recorded, so this actually runs the chat service, which
		// connects to the broker and subscribes to the user's topic.
		Harness.runStartedServices();
		// Hiding first means only the incoming message can make the button shown again.
		TordeRioSDK.getInstance().hideTordeRioButton();
		assertFalse(GameHost.button().isShown());
		// The first child is kept so its alpha can be checked once the button is back.
		final View image = GameHost.button().getChildAt(0);
		// A second client on the broker's port acts as sender; in-memory persistence leaves no
		// files behind.
		MqttClient other = new MqttClient("tcp://127.0.0.1:18883", "test-publisher", new MemoryPersistence());
		other.connect();
		try {
			final String topic = "torderio/user/" + pref.getUserId();
			final MqttClient publisher = other;
			// The subscription may not be in place yet and messages are sent unretained, so one
			// published too early is lost. The poll republishes whenever 500 ms have passed since
			// the last send. `last` starts at 0, so the first poll publishes at once, and later
			// polls within 500 ms only check the button.
			Harness.waitFor("a message on the user's topic", new Callable<Boolean>() {
				long last;

				public Boolean call() throws Exception {
					if (System.currentTimeMillis() - last > 500) {
						last = System.currentTimeMillis();
						publisher.publish(topic, "{\"type\":\"PING\",\"data\":{}}".getBytes(), 1, false);
					}
					return GameHost.button().isShown();
				}
			});
		} finally {
			// Runs even when the wait fails, so the publisher's broker connection never outlives
			// the test.
			other.disconnect();
			other.close();
		}
		assertTrue(broadcasts.contains(ChatService.MQTT_CONNECTED));
		// An alpha of 1 within 0.001 shows the button came back fully opaque, not left faded.
		assertEquals(1f, ViewHelper.getAlpha(image), 0.001f);
	}

	/**
	 * A game account without an email is kept as the game's user (no session), under the native
	 * framework, which reads the images from the class resource; the server's refusal reaches
	 * getUserInfo and getFriendList as text.
	 */
	@Test
	public void gameUserIsStoredAndRefusalsReachTheCallbacks() throws Exception {
		Activity game = GameHost.game();
		// Chosen before the start, so the images are read from the class resource, as the
		// assertion on the seeded image then confirms.
		TordeRioSDK.getInstance().setUseFramework(TordeRioSDK.NATIVE_FRAMEWORK);
		// The account JSON carries no email, so it is kept as the game's user rather than
		// converted, and the update-password flag is stored with it.
		GameHost.startNative(game, new String[0],
				"{\"username\":\"gamer\",\"access_token\":\"game-gamer\",\"require_update_password\":true}");

		TordeRioPreferences pref = TordeRioPreferences.getInstance();
		assertEquals("gamer", pref.getUserNameFromGameSDK());
		assertEquals("game-gamer", pref.getGameSDKAccessToken());
		assertTrue(pref.getRequireUpdatePassword());
		// No session: the stored access token stays empty.
		assertEquals("", pref.getAccessToken());
		assertNotNull(DaoManager.getInstance(game).getImageByName("com_torderio_sdk_button.png"));

		fetchUserInfoAndFriends();
		// Without a session both requests fail, and the server's refusal text arrives through the
		// two error callbacks.
		assertEquals("Unknown or expired access token: please log in", result[0]);
		assertEquals("Unknown or expired access token: please log in", result[1]);
	}

	/** A game account the server refuses to convert (no token) starts the SDK signed out. */
	@Test
	public void refusedConversionLeavesThePlayerSignedOut() throws Exception {
		// Removing "game-gamer" from the account JSON empties its token, which the server refuses
		// to convert.
		GameHost.startNative(GameHost.game(), new String[0], GameHost.gameUser("gamer").replace("game-gamer", ""));
		assertFalse(TordeRioPreferences.getInstance().isLogin());
	}

	/**
	 * The ANE framework, whose images file is not here, with the server down: the start still ends
	 * with the button.
	 */
	@Test
	public void startEndsWithoutImagesFileOrServer() throws Exception {
		// The server goes down before the start, so every request the start makes fails.
		Harness.stopServer();
		TordeRioSDK.getInstance().setUseFramework(TordeRioSDK.ANE_FRAMEWORK);
		GameHost.startNative(GameHost.game(), new String[0], "{\"username\":\"gamer\",\"access_token\":\"game-gamer\"}");
		// Even with no images file and no server, the start still attaches the button.
		assertNotNull(GameHost.button());
	}

	/** getUserInfo and getFriendList hand the game the server's JSON. */
	@Test
	public void userInfoAndFriendListReachTheGame() throws Exception {
		Activity game = GameHost.game();
		GameHost.startNative(game, new String[0], GameHost.gameUser("gamer"));

		fetchUserInfoAndFriends();
		// The answer's "data" object carries the same userId that the conversion stored.
		JSONObject info = new JSONObject(result[0]).getJSONObject("data");
		assertEquals(TordeRioPreferences.getInstance().getUserId(), info.getString("userId"));
		// A freshly converted account has an empty "friends" array.
		assertEquals(0, new JSONObject(result[1]).getJSONObject("data").getJSONArray("friends").length());
	}

	/**
	 * submitScore and Unity's SubmitScore reach the server's leaderboards; Unity's ShowLeaderBoard
	 * opens the leaderboard screen.
	 */
	@Test
	public void scoresReachTheLeaderboardsAndUnityOpensIt() throws Exception {
		Activity game = GameHost.game();
		UnityPlayer.currentActivity = game;
		GameHost.startNative(game, new String[] { "LEADERBOARD" }, GameHost.gameUser("gamer"));

		// submitScore names its board. Unity's SubmitScore takes only the score, and the wait
		// expects it on board "1".
		TordeRioSDK.getInstance().submitScore("board-2", 1500);
		UnityHandler.SubmitScore(2500);
		// Both scores are sent in the background, so the boards are read from the server until
		// each shows its score.
		Harness.waitFor("both scores on the server", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return best("board-2") == 1500 && best("1") == 2500;
			}
		});

		UnityHandler.ShowLeaderBoard();
		Harness.idle();
		// ShowLeaderBoard starts TordeRioActivity with the DialogType extra set to LEADERBOARD.
		Intent intent = shadowOf(game).getNextStartedActivity();
		assertEquals(TordeRioActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("LEADERBOARD", intent.getStringExtra("com.torderio.android.DialogType"));
	}

	/**
	 * switchAccount signs the next game account in with a new button; logoutTordeRio signs out and
	 * hides the button.
	 */
	@Test
	public void switchAccountAndLogout() throws Exception {
		final Activity game = GameHost.game();
		GameHost.startNative(game, new String[0], GameHost.gameUser("first"));
		final TordeRioPreferences pref = TordeRioPreferences.getInstance();
		final String firstUser = pref.getUserId();
		// enableLogout is kept in the preferences, where it is read back at once.
		TordeRioSDK.getInstance().enableLogout(true);
		assertTrue(pref.enableLogout());

		TordeRioSDK.getInstance().switchAccount(GameHost.gameUser("second"));
		// The switch runs in the background. The wait needs a new, non-empty userId and a shown
		// button, so it stops only once the second account is in and its button is up.
		Harness.waitFor("the second account", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return !pref.getUserId().isEmpty() && !pref.getUserId().equals(firstUser)
						&& GameHost.button() != null && GameHost.button().isShown();
			}
		});
		// Counting FloatingActionButton roots across all windows proves the first account's button
		// did not stay beside the new one.
		int buttons = 0;
		for (View root : GameHost.windows()) {
			if (root instanceof FloatingActionButton)
				buttons++;
		}
		assertEquals(1, buttons);

		TordeRioSDK.getInstance().logoutTordeRio();
		// The logout also runs in the background; the stored login flag is polled.
		Harness.waitFor("the logout", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return !pref.isLogin();
			}
		});
		assertEquals("", pref.getAccessToken());
		assertTrue(GameHost.shown(TordeRioSubButton.class).isEmpty());
		// The button is still attached, since button() is not null, but hidden, and its
		// sub-buttons are gone.
		assertFalse(GameHost.button().isShown());
	}

	/**
	 * Starts both requests, lets each callback write its own slot, then waits until neither slot
	 * is null. It is called once per test, so both slots are null on entry and cannot be mistaken
	 * for answers.
	 */
	private void fetchUserInfoAndFriends() throws Exception {
		TordeRioSDK.getInstance().getUserInfo(new TordeRioUserInfoCallback() {
			@Override
			public void onGetUserInfoSuccess(String userInfo) {
				result[0] = userInfo;
			}

			@Override
			public void onGetUserInfoError(String error) {
				result[0] = error;
			}
		});
		TordeRioSDK.getInstance().getFriendList(10, "", new TordeRioFriendListCallback() {
			@Override
			public void onGetFriendListSuccess(String friendList) {
				result[1] = friendList;
			}

			@Override
			public void onGetFriendListError(String error) {
				result[1] = error;
			}
		});
		Harness.waitFor("both answers", new Callable<Boolean>() {
			public Boolean call() {
				return result[0] != null && result[1] != null;
			}
		});
	}

	/** The signed-in user's best score on the board, as the server ranks it (-1 for none). */
	private static int best(String board) throws Exception {
		// Reads the board straight from the server, outside the SDK, with the stored session
		// token.
		JSONObject answer = new JSONObject(TordeRioWS.httpRequest("http://127.0.0.1:8765/leaderboard/detail?leaderboardId="
				+ board + "&access_token=" + TordeRioPreferences.getInstance().getAccessToken()));
		JSONArray players = answer.getJSONObject("data").getJSONArray("players");
		for (int i = 0; i < players.length(); i++) {
			// Players are matched by the stored display name, since the answer lists "fullname"
			// and "point"; the first match wins.
			if (players.getJSONObject(i).getString("fullname").equals(TordeRioPreferences.getInstance().getDisplayName()))
				return players.getJSONObject(i).getInt("point");
		}
		// -1 matches no submitted score, so waitFor keeps polling until the score lands.
		return -1;
	}
}
