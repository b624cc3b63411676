/*
 * Tests the recent-chat, player and clan list fragments by adding each to the TordeRioActivity the
 * SDK's showChat starts. setUp signs alice in with a direct HTTP login and stored preferences,
 * starts the SDK with the CHAT feature, and waits until its texts are loaded. It then takes the
 * started activity from the game's queued starts. Each test hosts a fragment under
 * android.R.id.content, waits until a named row is laid out, and clicks it. It checks the
 * arguments of the fragment tagged CONVERSATION, or the intents and dialogs a click produces.
 * tearDown resets the singletons before stopping the server, so cancelled requests cannot land in
 * the next test.
 */
package com.torderio.android.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.torderio.android.Harness;
import com.torderio.android.chat.model.DaoManager;
import com.torderio.android.chat.model.People;
import com.torderio.android.chat.model.TopicEntity;
import com.torderio.android.chat.ui.BaseFragment;
import com.torderio.android.chat.ui.ClanListFragment;
import com.torderio.android.chat.ui.PlayerListFragment;
import com.torderio.android.chat.ui.RecentChatFragment;
import com.torderio.android.core.TordeRioActivity;
import com.torderio.android.core.TordeRioSDK;
import com.torderio.android.core.entity.Clan;
import com.torderio.android.core.utility.TordeRioPreferences;
import com.torderio.android.core.utility.Util;

import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The lists of another version that nothing in this program opens (recent chats, the game's
 * players, the game's clans), each added to TordeRioActivity (started by the SDK's chat) as a
 * caller would, with alice signed in: a row opens its conversation there.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatListTest {

	/**
	 * This plain activity stands for the game. showChat records its start of TordeRioActivity
	 * here, and startedActivity reads it back.
	 */
	private FragmentActivity game;
	/**
	 * The activity the SDK asked for, built by Robolectric, is the one every list is added to.
	 */
	private TordeRioActivity activity;

	@Before
	public void setUp() throws Exception {
		// Resetting first clears singletons that an earlier test class in the same process may
		// have left set.
		Harness.reset();
		Harness.server();
		game = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		// The auth endpoint takes the app's API key where other calls take a user token.
		String token = http("auth/login", Util.getApiKey(game), "username", "alice", "password", "alice123")
				.getJSONObject("data").getJSONObject("torderio").getString("access_token");
		TordeRioPreferences pref = TordeRioPreferences.getInstance().init(game);
		pref.saveAccessToken(token);
		// The user id is fixed to 1001 because clanRowOpensAMembersClanAndAsksAGuestToJoin expects
		// it in the companion app's link.
		pref.saveUserId("1001");
		pref.saveDisplayName("Alice Nguyen");
		pref.setLogin(true);
		// The SDK starts with only the CHAT feature and an empty login string, so it relies on the
		// session saved just above.
		TordeRioSDK.getInstance().initTordeRioSDK(game, new String[] { "CHAT" }, "", null);
		final DaoManager daoManager = DaoManager.getInstance(game);
		// Waits until the SDK's text table has the "members" key, so no screen is opened before
		// its texts are loaded.
		Harness.waitFor("the SDK's texts", () -> !daoManager.getStringByKey("members", "en").isEmpty());
		TordeRioSDK.getInstance().showChat();
		// Fails here unless TordeRioActivity was the next activity the game was asked to start.
		activity = Harness.startedActivity(game, TordeRioActivity.class);
	}

	@After
	public void tearDown() throws Exception {
		// The reset comes first: it cancels queued requests before stopServer takes the server
		// away.
		Harness.reset();
		Harness.stopServer();
	}

	/** Recent chats: alice's conversations; a row opens its topic. */
	@Test
	public void recentChatRowOpensItsTopic() throws Exception {
		// The row's own click handler is used here, not the list's item click, because
		// performClick is called on the row view.
		row(host(RecentChatFragment.newInstance()), "Dragons").performClick();
		assertEquals("clan-1", conversation().getString("topicId"));
	}

	/** The game's players: a player opens a chat with the user, a player with an alias with the alias. */
	@Test
	public void playerRowOpensAUserOrAliasChat() throws Exception {
		PlayerListFragment players = PlayerListFragment.newInstance();
		ListView list = host(players);
		// The player list fills itself only when init() is called, after it is hosted.
		players.init();
		click(list, "Bob Tran");
		assertEquals("1002", conversation().getString("userId"));
		click(list, "NightOwl");
		assertEquals("alias-1", conversation().getString("aliasId"));
	}

	/**
	 * The game's clans: a member's clan opens its topic; a guest is asked to join, through the web
	 * page or, once installed, the companion app (told the clan and the user).
	 */
	@Test
	public void clanRowOpensAMembersClanAndAsksAGuestToJoin() throws Exception {
		ClanListFragment clans = ClanListFragment.newInstance();
		ListView list = host(clans);
		clans.init();
		click(list, "Dragons");
		assertEquals("clan-1", conversation().getString("topicId"));
		// Popping the conversation shows the list again before the next row is clicked.
		activity.getSupportFragmentManager().popBackStackImmediate();

		click(list, "Phoenix");
		join();
		// With no companion package installed, the join button opens the server's web address.
		Intent web = shadowOf(activity).getNextStartedActivity();
		assertEquals(Uri.parse(Util.getServerUrl(activity)), web.getData());

		PackageInfo companion = new PackageInfo();
		companion.packageName = "com.appota.torderio";
		// Installing the companion package switches the join button from the web page to the
		// companion app, with the clan and user in the link.
		shadowOf(activity.getPackageManager()).installPackage(companion);
		click(list, "Phoenix");
		join();
		Uri clan = shadowOf(activity).getNextStartedActivity().getData();
		assertEquals("clan-2", clan.getQueryParameter("clanId"));
		assertEquals("1001", clan.getQueryParameter("userId"));
	}

	/**
	 * Recent chats: no receiver stays registered once the list is removed, and the list shows when
	 * its request fails.
	 */
	@Test
	public void recentChatEndsCleanlyAndShowsAFailedRequest() throws Exception {
		RecentChatFragment recent = RecentChatFragment.newInstance();
		ListView list = host(recent);
		// Waiting for a row means the fragment has finished starting, so any receiver it registers
		// is already registered.
		row(list, "Dragons");
		Intent message = new Intent("com.appota.torderio.MESSAGE");

		// Removing the fragment and running the transaction now makes sure its teardown has
		// happened before the receivers are checked.
		activity.getSupportFragmentManager().beginTransaction().remove(recent).commit();
		activity.getSupportFragmentManager().executePendingTransactions();
		// The fragment's receivers would be its own inner or anonymous classes, whose names begin
		// with the fragment's class name.
		for (BroadcastReceiver receiver : shadowOf(activity.getApplication()).getReceiversForIntent(message)) {
			assertFalse(receiver.getClass().getName().startsWith(RecentChatFragment.class.getName()));
		}

		// With the server stopped, the new list's request fails, and the list must still end up
		// shown.
		Harness.stopServer();
		final ListView failed = host(RecentChatFragment.newInstance());
		Harness.waitFor("the list after a failed request", () -> failed.isShown());
	}

	// ---- the host and the rows

	/** Adds the list to the activity's content, as a caller hosts it; its list view. */
	private ListView host(BaseFragment fragment) throws Exception {
		// The transaction runs at once so the fragment's view exists when its ListView is looked
		// up.
		activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment, "LIST").commit();
		activity.getSupportFragmentManager().executePendingTransactions();
		return first(fragment.getView(), ListView.class);
	}

	/** The row showing this name, once the list shows it. */
	private static View row(final ListView list, final String name) throws Exception {
		// getChildAt takes a child index, which equals the adapter position only while the list is
		// scrolled to its top. A name past the visible rows never satisfies this wait.
		Harness.waitFor(name + " listed", () -> list.isShown() && position(list, name) >= 0
				&& list.getChildAt(position(list, name)) != null);
		return list.getChildAt(position(list, name));
	}

	private static void click(ListView list, String name) throws Exception {
		View row = row(list, name);
		// The position is passed as both the position and the id of the click.
		list.performItemClick(row, position(list, name), position(list, name));
		Harness.idle();
	}

	private static int position(ListView list, String name) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			// Every item must be a TopicEntity, a People or a Clan; anything else throws a
			// ClassCastException at the cast to Clan.
			String shown = item instanceof TopicEntity ? ((TopicEntity) item).getName()
					: item instanceof People ? ((People) item).getName() : ((Clan) item).getName();
			if (name.equals(shown)) {
				return i;
			}
		}
		return -1;
	}

	/** The arguments of the conversation the activity shows. */
	private Bundle conversation() throws Exception {
		// Waiting for the dialog's view means its arguments belong to the conversation just
		// opened, not to one still being added.
		Harness.waitFor("the conversation", () -> {
			DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(
					"CONVERSATION");
			return dialog != null && dialog.getView() != null;
		});
		return activity.getSupportFragmentManager().findFragmentByTag("CONVERSATION").getArguments();
	}

	private static void join() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The message is compared as exact English text.
		assertEquals("You must join clan first", shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Harness.idle();
	}

	private JSONObject http(String path, String token, String... params) throws Exception {
		// The token goes in as access_token; the rest are name/value pairs. Because the loop
		// checks i + 1 < length, a trailing odd name is ignored.
		StringBuilder url = new StringBuilder("http://127.0.0.1:" + Harness.SERVER_PORT + "/" + path + "?access_token="
				+ URLEncoder.encode(token, "UTF-8"));
		for (int i = 0; i + 1 < params.length; i += 2) {
			url.append('&').append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
		}
		// readAllBytes reads the whole answer before it is parsed.
		InputStream is = new URL(url.toString()).openStream();
		JSONObject answer = new JSONObject(new String(is.readAllBytes(), "UTF-8"));
		is.close();
		return answer;
	}

	/**
	 * Returns the first match in depth-first order, or null when there is none.
	 */
	private static <T extends View> T first(View view, Class<T> type) {
		if (type.isInstance(view)) {
			return type.cast(view);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				T found = first(((ViewGroup) view).getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
