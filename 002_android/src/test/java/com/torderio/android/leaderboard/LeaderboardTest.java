/*
 * Checks the leaderboard end to end through Robolectric. Two tests sign two players in and submit
 * scores natively or through UnityHandler. They poll the server's detail endpoint for board 1
 * until each score is stored, then open TordeRioActivity and read the "High score" ranking row by
 * row. The third test drives BoardDetailAdapter directly to check that a recycled row is restyled
 * for its new rank. Harness.reset runs before and after each test. Views are found by type and
 * visibility only, so rowText, headerButtons and the index lookups depend on layout order.
 */
package com.torderio.android.leaderboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.torderio.android.Harness;
import com.torderio.android.chat.model.DaoManager;
import com.torderio.android.chat.model.Image;
import com.torderio.android.core.TordeRioActivity;
import com.torderio.android.core.TordeRioInitCallback;
import com.torderio.android.core.TordeRioSDK;
import com.torderio.android.core.TordeRioSubButton;
import com.torderio.android.core.UnityHandler;
import com.torderio.android.core.data.TordeRioWS;
import com.torderio.android.core.utility.TordeRioPreferences;
import com.torderio.android.floatingactionbutton.FloatingActionButton;
import com.torderio.android.leaderboard.adapter.BoardDetailAdapter;
import com.torderio.android.leaderboard.adapter.ListBoardAdapter;
import com.torderio.android.leaderboard.entity.BoardPlayer;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LeaderboardTest {

	/**
	 * Set only by the tests that call Harness.server(); waitForPoints reads its baseUrl, so it
	 * must not run before that.
	 */
	private standin.Server server;
	private Activity game;

	@Before
	public void setUp() throws Exception {
		Harness.reset();
		game = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@After
	public void tearDown() throws Exception {
		Harness.reset();
	}

	/**
	 * Two players of a native game submit scores with submitScore; the LEADERBOARD sub-button
	 * opens the boards, the "High score" board ranks the best score first; back returns to the
	 * boards, close ends the activity.
	 */
	@Test
	public void subButtonShowsBoardRankingBestFirstThenBackAndClose() throws Exception {
		server = Harness.server();
		// A one-element array lets the anonymous callback set a flag the test polls; it is reset
		// before switchAccount so the second wait cannot pass on the first sign-in.
		final boolean[] inited = new boolean[1];
		TordeRioInitCallback callback = new TordeRioInitCallback() {
			@Override
			public void onInited() {
				inited[0] = true;
			}
		};
		TordeRioSDK sdk = TordeRioSDK.getInstance();
		sdk.initTordeRioSDK(game, new String[] { "LEADERBOARD" }, gameUser("game-token-a"), callback);
		waitFor("first player signed in", inited);
		// Display names come from the server, so the expected rows are built from what preferences
		// hold after each sign-in.
		String first = TordeRioPreferences.getInstance().getDisplayName();
		// Board "1" is the one waitForPoints reads through leaderboardId=1.
		sdk.submitScore("1", 1200);
		waitForPoints(first + " 1200");

		inited[0] = false;
		sdk.switchAccount(gameUser("game-token-b"));
		waitFor("second player signed in", inited);
		String second = TordeRioPreferences.getInstance().getDisplayName();
		sdk.submitScore("1", 3400);
		waitForPoints(second + " 3400");

		// the player opens the floating button's menu and taps its LEADERBOARD button (HOME comes first)
		List<TordeRioSubButton> subButtons = subButtons();
		subButtons.get(subButtons.size() - 1).performClick();
		TordeRioActivity activity = Harness.startedActivity(game, TordeRioActivity.class);

		final ListView lv = openHighScore(activity);
		// Ranked by score: 3400 beats 1200, so the second player is rank 1 and the first is rank
		// 2.
		assertEquals(2, lv.getAdapter().getCount());
		assertEquals("1 " + second + " 3400 pts", rowText(lv, 0));
		assertEquals("2 " + first + " 1200 pts", rowText(lv, 1));

		List<ImageView> buttons = headerButtons(activity);
		buttons.get(1).performClick(); // back
		// Back swaps the same ListView's adapter back to the board list instead of opening a new
		// list.
		assertTrue(lv.getAdapter() instanceof ListBoardAdapter);
		assertEquals("High score", rowText(lv, 0));

		buttons.get(0).performClick(); // close
		// Lets the close click's pending work run so finishing can be observed.
		Harness.idle();
		assertTrue(activity.isFinishing());
	}

	/**
	 * A Unity game: UnityHandler.SubmitScore sends two signed-in players' scores, and
	 * UnityHandler.ShowLeaderBoard opens the boards whose "High score" ranks them best first.
	 */
	@Test
	public void unityScoresShowOnTheLeaderboardUnityOpens() throws Exception {
		server = Harness.server();
		UnityPlayer.currentActivity = game;
		UnityHandler.Init();
		// The floating button is added to a window during initialization, so it is polled for
		// before any sign-in.
		Harness.waitFor("the SDK's button", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return sdkButton() != null;
			}
		});

		Harness.signIn(game, "alice", "alice123");
		UnityHandler.SubmitScore(500);
		// SubmitScore takes no board id, yet the score is expected on board 1 where waitForPoints
		// looks.
		waitForPoints("Alice Nguyen 500");
		Harness.signIn(game, "bob", "bob123");
		UnityHandler.SubmitScore(800);
		waitForPoints("Bob Tran 800");

		UnityHandler.ShowLeaderBoard();
		TordeRioActivity activity = Harness.startedActivity(game, TordeRioActivity.class);

		ListView lv = openHighScore(activity);
		assertEquals("1 Bob Tran 800 pts", rowText(lv, 0));
		assertEquals("2 Alice Nguyen 500 pts", rowText(lv, 1));
	}

	/**
	 * A ranking row scrolled from rank 4 ("4." in dark text, no medal) to rank 1 shows the medal
	 * with the number in white again.
	 */
	@Test
	public void reusedRowShowsMedalRankInWhite() throws Exception {
		DaoManager daoManager = DaoManager.getInstance(game);
		for (String name : new String[] { "com_torderio_default_avatar.png", "ic_top1.png" }) {
			Image image = new Image();
			image.setName(name);
			image.setValue(PNG);
			// The same PNG is stored under both names in the image table before the adapter is
			// built.
			daoManager.getImageDao().insertOrReplace(image);
		}
		TordeRioWS.getInstance().initialize(game);
		ArrayList<BoardPlayer> players = new ArrayList<BoardPlayer>();
		// Position 0 gets rank 4 and position 1 gets rank 1, so rebinding row 0's view to position
		// 1 moves it from no medal to the medal.
		players.add(player(4, "dave"));
		players.add(player(1, "erin"));
		BoardDetailAdapter adapter = new BoardDetailAdapter(game, players);
		ListView lv = new ListView(game);

		// A null convertView makes the adapter inflate a new row.
		View row = adapter.getView(0, null, lv);
		TextView rank = find(row, TextView.class).get(0);
		assertEquals("4.", rank.getText().toString());
		// Child 0 is the medal; an invisible view is also dropped by find, so the rank stays the
		// first TextView either way.
		assertEquals(View.INVISIBLE, ((ViewGroup) row).getChildAt(0).getVisibility());

		// Passing the row back as convertView must return the same view, which is what makes the
		// rebind below a reuse test.
		assertEquals(row, adapter.getView(1, row, lv));
		assertEquals("1", rank.getText().toString());
		assertEquals(Color.WHITE, rank.getCurrentTextColor());
		assertEquals(View.VISIBLE, ((ViewGroup) row).getChildAt(0).getVisibility());
	}

	private static BoardPlayer player(int rank, String name) {
		BoardPlayer player = new BoardPlayer();
		player.setRank(rank);
		player.setFullName(name);
		player.setAvatar("");
		// Points fall as rank rises, 99 for rank 1 and 96 for rank 4, so the sample data stays
		// ordered.
		player.setPoint(100 - rank);
		return player;
	}

	/** A 1x1 PNG. */
	private static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==";

	// ---- what the player sees

	/** Waits for the boards, taps "High score" and waits for its ranking. */
	private ListView openHighScore(TordeRioActivity activity) throws Exception {
		// The boards are shown by the fragment tagged "LEADERBOARD" in the started activity.
		final LeaderboardFragment dialog = (LeaderboardFragment) activity.getSupportFragmentManager()
				.findFragmentByTag("LEADERBOARD");
		// the list shows once the boards have come
		Harness.waitFor("the boards", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				List<ListView> lists = find(dialog.getView(), ListView.class);
				// Waits for exactly two rows; against a server with another number of boards this
				// wait would time out.
				return !lists.isEmpty() && lists.get(0).getAdapter() != null && lists.get(0).getAdapter().getCount() == 2;
			}
		});
		final ListView lv = find(dialog.getView(), ListView.class).get(0);
		assertEquals("High score", rowText(lv, 0));
		// A null view with position 0 fires the item listener as a tap on the first row.
		lv.performItemClick(null, 0, 0);
		Harness.waitFor("the ranking", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// The same ListView switches to BoardDetailAdapter; a non-zero count means the
				// players have arrived.
				return lv.getAdapter() instanceof BoardDetailAdapter && lv.getAdapter().getCount() > 0;
			}
		});
		// After the tap, the first visible TextView of the dialog is the header, which now shows
		// the board's name.
		assertEquals("High score", find(dialog.getView(), TextView.class).get(0).getText().toString());
		return lv;
	}

	/** The texts of a row, joined by spaces. */
	private static String rowText(ListView lv, int position) {
		// A fresh row is built with no convertView, so no state from an earlier binding leaks into
		// the text.
		View row = lv.getAdapter().getView(position, null, lv);
		StringBuilder text = new StringBuilder();
		for (TextView t : find(row, TextView.class)) {
			// Empty texts are skipped so blank fields add no extra spaces; rank "1", a name and
			// "3400 pts" give "1 <name> 3400 pts".
			if (t.getText().length() > 0) {
				text.append(text.length() > 0 ? " " : "").append(t.getText());
			}
		}
		return text.toString();
	}

	/** The dialog's close and back buttons, in that order. */
	private static List<ImageView> headerButtons(TordeRioActivity activity) {
		List<ImageView> buttons = new ArrayList<ImageView>();
		View root = activity.getSupportFragmentManager().findFragmentByTag("LEADERBOARD").getView();
		for (ImageView image : find(root, ImageView.class)) {
			// Only clickable images count, so decorative images do not shift the close and back
			// indices.
			if (image.hasOnClickListeners()) {
				buttons.add(image);
			}
		}
		return buttons;
	}

	/** The floating button on screen (a switched account leaves its old one hidden). */
	private static View sdkButton() {
		View button = null;
		for (View window : windowViews()) {
			// Invisible buttons are skipped, and the last visible one in window order is kept.
			if (window instanceof FloatingActionButton && window.getVisibility() == View.VISIBLE) {
				button = window;
			}
		}
		return button;
	}

	/** Taps the floating button and returns the menu's buttons. */
	private static List<TordeRioSubButton> subButtons() {
		// The tap opens the menu and idle lets it show; its sub-buttons are gathered from every
		// window.
		sdkButton().performClick();
		Harness.idle();
		List<TordeRioSubButton> subs = new ArrayList<TordeRioSubButton>();
		for (View window : windowViews()) {
			subs.addAll(find(window, TordeRioSubButton.class));
		}
		return subs;
	}

	private static List<View> windowViews() {
		// Copied so later window changes cannot disturb the caller's loop.
		return new ArrayList<View>(WindowManagerGlobal.getInstance().getWindowViews());
	}

	private static <T extends View> List<T> find(View view, Class<T> type) {
		List<T> found = Harness.views(view, type);
		// Invisible views are removed so that indices count only what the player sees.
		found.removeIf(v -> v.getVisibility() != View.VISIBLE);
		return found;
	}

	// ---- players and the server

	private static String gameUser(String gameToken) throws Exception {
		// Username, email and access token all derive from the game token, so two tokens give two
		// distinct game users.
		return new JSONObject().put("username", gameToken).put("email", gameToken + "@game.invalid")
				.put("access_token", gameToken).toString();
	}

	/** Waits until the server's "High score" board holds "<fullname> <points>". */
	private void waitForPoints(final String entry) throws Exception {
		Harness.waitFor("score " + entry, new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				// The request uses the access token of whoever is signed in now.
				String body = TordeRioWS.httpRequest(server.baseUrl() + "leaderboard/detail?leaderboardId=1&access_token="
						+ TordeRioPreferences.getInstance().getAccessToken());
				for (Object player : iterable(new JSONObject(body).getJSONObject("data").getJSONArray("players"))) {
					JSONObject p = (JSONObject) player;
					// Entries are compared as full name, a space, then the integer points,
					// matching the strings built by the callers.
					if (entry.equals(p.getString("fullname") + " " + p.getInt("point"))) {
						return true;
					}
				}
				return false;
			}
		});
	}

	/**
	 * Android's org.json JSONArray is not Iterable, so it is copied into a list for the for-each
	 * loop.
	 */
	private static List<Object> iterable(org.json.JSONArray array) throws Exception {
		List<Object> list = new ArrayList<Object>();
		for (int i = 0; i < array.length(); i++) {
			list.add(array.get(i));
		}
		return list;
	}

	private static void waitFor(String what, final boolean[] flag) throws Exception {
		// The shared flag is polled until the init callback has set it.
		Harness.waitFor(what, new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return flag[0];
			}
		});
	}
}
