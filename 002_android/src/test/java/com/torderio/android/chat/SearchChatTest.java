/*
 * Drives the chat SDK's clan search end to end under Robolectric. The test signs in over HTTP to
 * the local server at Harness.SERVER_PORT and stores that session in TordeRioPreferences. It then
 * starts the SDK and opens the chat activity and its dialog fragments by tag. The helpers find
 * dialogs by fragment tag and walk their view trees by child index and by type, so the tests
 * depend on the exact order of children in the SDK's layouts. Both setUp and tearDown reset
 * Harness, and the second test stops the server before its lists load.
 */
package com.torderio.android.chat;

import static com.torderio.android.Harness.views;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.torderio.android.Harness;
import com.torderio.android.core.TordeRioActivity;
import com.torderio.android.core.TordeRioSDK;
import com.torderio.android.core.entity.Clan;
import com.torderio.android.chat.model.DaoManager;
import com.torderio.android.chat.ui.ClanListFragment;
import com.torderio.android.chat.ui.PlayerListFragment;
import com.torderio.android.core.utility.TordeRioPreferences;
import com.torderio.android.core.utility.Util;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The chat's search (the compose button of the chat home) used by a signed-in player against the
 * stand-in: the clan page lists the player's clans, pages, searches and opens a joined clan.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchChatTest {

	/**
	 * Plain host activity whose context starts the SDK and whose package manager and fragment
	 * manager the tests use directly.
	 */
	private FragmentActivity game;

	@Before
	public void setUp() throws Exception {
		Harness.reset();
		Harness.server();
		// setup() takes the activity through create, start and resume, so its fragment manager can
		// commit transactions at once.
		game = Robolectric.buildActivity(FragmentActivity.class).setup().get();
	}

	@After
	public void tearDown() throws Exception {
		// Runs after every test, including the one that already stopped the server itself.
		Harness.reset();
		Harness.stopServer();
	}

	/**
	 * The compose button of the chat home opens the search: a Clan tab over the player's clans,
	 * the next page on scrolling to the end; a keyword searches all clans (another's clan opens in
	 * the companion app alone), an empty one brings the player's clans back, a joined clan opens its
	 * conversation, no match shows the empty text under the search box, which a next search with
	 * results takes away; back closes the search.
	 */
	@Test
	public void clanPageListsPagesSearchesAndOpensAJoinedClan() throws Exception {
		startSdkAs(login("dev", "dev123")); // the support account leads the game's 11 official clans
		TordeRioActivity activity = showChat();
		((ViewGroup) content(shown(activity, "CHAT"))).getChildAt(1).performClick(); // compose
		DialogFragment search = shown(activity, "COMPOSE");
		// The search layout's children are used by index: 0 is the back button, 1 holds the tabs
		// and 2 the list.
		ViewGroup content = (ViewGroup) content(search);
		assertEquals("Clan", first(content.getChildAt(1), TextView.class).getText().toString());
		final ListView list = first(content.getChildAt(2), ListView.class);
		// The count is one more than the clans because position 0 holds the row with the keyword
		// box. The first page holds 10 clans, so they sit at positions 1 to 10 and the count is
		// 11.
		Harness.waitFor("the first page", () -> list.isShown() && list.getAdapter().getCount() == 1 + 10);
		assertEquals("Wolves", clan(list, 1).getName());
		// Selecting position 10, the last clan row, reaches the list's end and loads the next
		// page. With 11 clans that page adds one, giving 1 + 11 rows with the last clan at 11.
		list.setSelection(10);
		Harness.waitFor("the next page", () -> list.getAdapter().getCount() == 1 + 11);
		assertEquals("Lions", clan(list, 11).getName());

		// Going back to the top and idling brings the header row back among the list's children,
		// where first() looks for the keyword box.
		list.setSelection(0);
		Harness.idle();
		EditText keyword = first(list, EditText.class);
		keyword.setText("gon");
		// The search runs on the IME search action, not on each change of text. Here a keyword
		// matching one clan leaves 1 + 1 rows.
		keyword.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		Harness.waitFor("the results", () -> list.isShown() && list.getAdapter().getCount() == 1 + 1);
		assertEquals("Dragons", clan(list, 1).getName());
		PackageInfo companion = new PackageInfo();
		companion.packageName = "com.appota.torderio";
		// The package must be installed before the click, since that row sends the player to it
		// instead of opening a conversation.
		shadowOf(game.getPackageManager()).installPackage(companion);
		Harness.idle();
		list.performItemClick(list.getChildAt(1), 1, 1); // not dev's clan: to the companion app, by name
		// getNextStartedActivity returns the intent the chat activity started, and only its target
		// package is checked.
		assertEquals("com.appota.torderio", shadowOf(activity).getNextStartedActivity().getPackage());
		keyword.setText("");
		keyword.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		// Asserted with no wait: clearing the keyword brings the 1 + 11 rows back straight away.
		assertEquals(1 + 11, list.getAdapter().getCount());

		Harness.idle();
		list.performItemClick(list.getChildAt(1), 1, 1); // Wolves
		// The conversation dialog receives the joined clan's topic id as its topicId argument.
		assertEquals("clan-3", shown(activity, "CONVERSATION").getArguments().getString("topicId"));
		// Popping the conversation returns to the search dialog, whose views the rest of the test
		// keeps using.
		activity.getSupportFragmentManager().popBackStackImmediate();
		Harness.idle();

		keyword.setText("zzz");
		keyword.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		// withText counts a text only while it is shown, so the same helper proves the empty text
		// appears here and is gone after the next search.
		Harness.waitFor("the empty text", () -> withText(content, "No clan found") != null);
		// The keyword box must stay on screen beside the empty text, or no further search could be
		// typed.
		assertTrue(keyword.isShown());
		keyword.setText("wol");
		keyword.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		Harness.waitFor("the results after no match", () -> list.isShown() && list.getAdapter().getCount() == 1 + 1);
		assertEquals("Wolves", clan(list, 1).getName());
		assertNull(withText(content, "No clan found"));

		// Child 0 of the search layout is the back button; afterwards the COMPOSE fragment must be
		// gone from the manager.
		content.getChildAt(0).performClick(); // back
		Harness.idle();
		assertNull(activity.getSupportFragmentManager().findFragmentByTag("COMPOSE"));
	}

	/** With the server gone, the game's player and clan lists stop their spinners and show. */
	@Test
	public void playerAndClanListsShowWhenTheServerIsGone() throws Exception {
		// Stopped before the fragments exist, so every request they make fails.
		Harness.stopServer();
		PlayerListFragment players = PlayerListFragment.newInstance();
		ClanListFragment clans = ClanListFragment.newInstance();
		game.getSupportFragmentManager().beginTransaction().add(android.R.id.content, players)
				.add(android.R.id.content, clans).commit();
		// Running the transaction at once gives both fragments their views before init() is called
		// on them.
		game.getSupportFragmentManager().executePendingTransactions();
		players.init();
		clans.init();
		// Both list views becoming shown means each fragment left its loading state despite the
		// failed requests.
		Harness.waitFor("both lists", () -> first(players.getView(), ListView.class).isShown()
				&& first(clans.getView(), ListView.class).isShown());
	}

	// ---- the player and the screens

	private String login(String username, String password) throws Exception {
		// The game's API key goes in the access_token parameter for the sign-in call. The token
		// comes back nested at data.torderio.access_token.
		return http("auth/login", Util.getApiKey(game), "username", username, "password", password).getJSONObject("data")
				.getJSONObject("torderio").getString("access_token");
	}

	/** A player who signed in before: the SDK started by the game with the stored session. */
	private void startSdkAs(String token) throws Exception {
		// Fetches the player's id and full name with the token, so the stored session matches the
		// account the token belongs to.
		JSONObject info = http("user/info", token).getJSONObject("data");
		// The session is saved before initTordeRioSDK runs, so the SDK starts with a signed-in
		// player already stored.
		TordeRioPreferences pref = TordeRioPreferences.getInstance().init(game);
		pref.saveAccessToken(token);
		pref.saveUserId(info.getString("userId"));
		pref.saveDisplayName(info.getString("fullname"));
		pref.setLogin(true);
		TordeRioSDK.getInstance().initTordeRioSDK(game, new String[] { "CHAT" }, "", null);
		final DaoManager daoManager = DaoManager.getInstance(game);
		// Waits until the SDK has stored its English texts, checked through the no_clan_found key,
		// before any screen is opened.
		Harness.waitFor("the SDK's texts", () -> !daoManager.getStringByKey("no_clan_found", "en").isEmpty());
	}

	private TordeRioActivity showChat() throws Exception {
		TordeRioSDK.getInstance().showChat();
		// Returns the TordeRioActivity that showChat started from the game, as Harness reports it.
		return Harness.startedActivity(game, TordeRioActivity.class);
	}

	private static Clan clan(ListView list, int position) {
		// Positions count the keyword row at 0, so the first clan is at 1.
		return (Clan) list.getAdapter().getItem(position);
	}

	private JSONObject http(String path, String token, String... params) throws Exception {
		// Builds a GET URL with the token as access_token and the params as name and value pairs,
		// encoding only the values.
		StringBuilder url = new StringBuilder("http://127.0.0.1:" + Harness.SERVER_PORT + "/" + path + "?access_token="
				+ URLEncoder.encode(token, "UTF-8"));
		// The i + 1 bound skips a trailing name without a value. For example, ("a", "b", "c")
		// appends only &a=b.
		for (int i = 0; i + 1 < params.length; i += 2) {
			url.append('&').append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
		}
		HttpURLConnection connection = (HttpURLConnection) new URL(url.toString()).openConnection();
		// Reads the whole body as UTF-8 JSON. For an error status, HttpURLConnection throws here,
		// which fails the test.
		InputStream is = connection.getInputStream();
		JSONObject answer = new JSONObject(new String(is.readAllBytes(), "UTF-8"));
		is.close();
		return answer;
	}

	private static DialogFragment shown(final FragmentActivity activity, final String tag) throws Exception {
		// Ready means the tagged fragment exists, has a view and has been laid out with a width,
		// so its children can be clicked and read.
		Harness.waitFor(tag + " shown", () -> {
			DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
			return dialog != null && dialog.getView() != null && dialog.getView().getWidth() > 0;
		});
		// Looked up again because the waiting lambda cannot hand the fragment back.
		return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
	}

	/** The dialog's own layout (the SDK's base dialog puts it under the header image). */
	private static View content(DialogFragment dialog) {
		View view = dialog.getView();
		// The support library can wrap a fragment's view in NoSaveStateFrameLayout. Unwrapping
		// that one level makes the child index below work in both cases.
		if (view.getClass().getName().equals("android.support.v4.app.NoSaveStateFrameLayout")) {
			view = ((ViewGroup) view).getChildAt(0);
		}
		return ((ViewGroup) view).getChildAt(0);
	}

	private static <T extends View> T first(View root, Class<T> type) {
		List<T> all = views(root, type);
		// Returns null when no view of the type exists, so a caller fails on its next call rather
		// than here.
		return all.isEmpty() ? null : all.get(0);
	}

	private static TextView withText(View root, String text) {
		for (TextView t : views(root, TextView.class)) {
			// The text must match exactly and be shown; a hidden match counts as absent.
			if (text.equals(t.getText().toString()) && t.isShown()) {
				return t;
			}
		}
		return null;
	}
}
