/*
 * Drives the SDK's chat end to end in Robolectric. A FragmentActivity plays the game, the SDK
 * talks HTTP to the local server and MQTT to the mosquitto broker, and other members are real Paho
 * clients. These clients publish MESSAGE payloads on torderio/topic/<id> and read what the device
 * publishes there. setUp resets the harness, restarts the server and records the extras of every
 * MESSAGE broadcast into broadcasts. waitSubscribed and received read that list to know when the
 * device is ready. Screens are found by fragment tag and by child position (Screen), and two
 * shadows make MediaRecorder and Camera produce real files. Timing goes through Harness.waitFor,
 * with one-second sleeps where the code compares times at second precision.
 */
package com.torderio.android.chat;

import static com.torderio.android.Harness.views;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.torderio.android.Harness;
import com.torderio.android.chat.item.MessageItem;
import com.torderio.android.chat.item.SeenMessageItem;
import com.torderio.android.chat.model.DaoManager;
import com.torderio.android.chat.model.Message;
import com.torderio.android.chat.model.TopicEntity;
import com.torderio.android.chat.network.UploadTask;
import com.torderio.android.chat.ui.FloatCameraFragment;
import com.torderio.android.chat.ui.MediaStoreProvider;
import com.torderio.android.core.TordeRioActivity;
import com.torderio.android.core.TordeRioSDK;
import com.torderio.android.core.data.TordeRioWS;
import com.torderio.android.core.utility.TordeRioPreferences;
import com.torderio.android.core.utility.Util;
import com.torderio.android.core.view.hlistview.HListView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The chat as a signed-in player uses it: the SDK started in a game, the chat opened with
 * showChat() (what the CHAT sub-button calls), talking through mosquitto with a second member, who
 * is another MQTT client publishing the same payloads plus that user's calls to the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { ChatTest.Microphone.class, ChatTest.CameraSensor.class })
public class ChatTest {

	// The game activity the SDK is started in. Its receiver feeds broadcasts, and its system
	// services hold the notifications and network state.
	private FragmentActivity game;
	// Holds the broadcast extras in arrival order. They are appended on the main looper, so they
	// only show up after an idle.
	private final List<Bundle> broadcasts = new ArrayList<Bundle>();
	// Holds every Paho client a test makes, including the other-device client. tearDown closes
	// them all so none stays connected to the shared broker.
	private final List<MqttClient> members = new ArrayList<MqttClient>();

	@Before
	public void setUp() throws Exception {
		Harness.reset();
		Harness.server();
		game = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		// The receiver is registered before the SDK starts, so even its first broadcasts are
		// recorded.
		game.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent.getExtras());
			}
		}, new IntentFilter("com.appota.torderio.MESSAGE"));
	}

	@After
	public void tearDown() throws Exception {
		// exchangeWithASecondMember switches this static flag, so it is set back here for the next
		// test.
		TordeRioSDK.USING_FRAMEWORK = TordeRioSDK.UNITY_FRAMEWORK;
		for (MqttClient member : members) {
			if (member.isConnected()) {
				// Only a connected client is disconnected, but every client is closed to free its
				// threads.
				member.disconnectForcibly(1000);
			}
			member.close();
		}
		Harness.reset();
		Harness.stopServer();
	}

	/**
	 * Chat home: the recent conversations newest first with last message, unread state and time;
	 * the next page on scrolling to the end; an arriving message moves its conversation to the top,
	 * a new conversation is fetched and put on top, as is one a member writes to as an alias; a tap
	 * opens the conversation; compose opens the search; close finishes the activity.
	 */
	@Test
	public void chatHomeListsPagesReordersAndOpensConversations() throws Exception {
		String alice = login("alice", "alice123");
		// These 20 new conversations with alice join her existing ones and fill more than the
		// first page of 20. The later assert shows 22 in all once the second page is loaded.
		for (int i = 1; i <= 20; i++) {
			String player = register("player" + i);
			http("chat/user", player, "userId", "1001");
		}
		Member bob = new Member(login("bob", "bob123"), "1002", "Bob Tran");
		// Bob's message makes Dragons the newest conversation. Waiting for the server's history
		// makes sure the list is already stored when it is first loaded.
		waitForHistory(alice, "clan-1", bob.send("clan-1", text("See you at eight", "000000")));

		startSdkAs(alice);
		TordeRioActivity activity = showChat();
		final ChatFragment home = (ChatFragment) activity.getSupportFragmentManager().findFragmentByTag("CHAT");
		final ListView list = first(content(home), ListView.class);
		// Both conditions are needed: the adapter holding the 20 items, and the rows laid out so
		// getChildAt(0) is a view.
		Harness.waitFor("the first page", () -> list.getAdapter().getCount() == 20 && list.getChildCount() > 0);
		View top = list.getChildAt(0);
		assertNotNull(withText(top, "Dragons"));
		TextView last = withText(top, "Bob Tran: See you at eight");
		assertNotNull(last);
		// A bold last message is how an unread conversation shows.
		assertTrue(last.getTypeface() != null && last.getTypeface().isBold());
		// The row's third TextView is its time, compared with the topic's time formatted the way
		// the row should show it.
		assertEquals(Util.printChatTime(Util.getFullUnixTime(topic(list, 0).getTime())), texts(top).get(2));
		assertTrue(topic(list, 0).getTime().compareTo(topic(list, 1).getTime()) >= 0);

		// Selecting the last of the 20 rows reaches the end of the list, which should load the
		// next page.
		list.setSelection(19);
		Harness.waitFor("the next page", () -> list.getAdapter().getCount() == 22);
		assertEquals("Beta testers", topic(list, 21).getName());

		// Bob waits until the device reports the group's topic as subscribed; a message published
		// before that would never reach the device.
		waitSubscribed(bob, "torderio/topic/group-1");
		Thread.sleep(1000); // topic times count in seconds: the new message is later than the top one's
		bob.send("group-1", text("Beta starts now", "000000"));
		Harness.waitFor("the group moved to the top", () -> "Beta testers".equals(topic(list, 0).getName()));
		assertEquals("Beta starts now", topic(list, 0).getLastMessage());

		// Carol's new conversation exists only on the server. The list has to fetch it when her
		// first message arrives instead of just reordering it.
		String carol = login("carol", "carol123");
		String t = http("chat/user", carol, "userId", "1001").getJSONObject("data").getString("topicId");
		Member carolMember = new Member(carol, "1003", "Carol Le");
		waitSubscribed(carolMember, "torderio/topic/" + t);
		carolMember.send(t, text("Hello from Carol", "000000"));
		Harness.waitFor("the new conversation on top", () -> "Carol Le".equals(topic(list, 0).getName()));
		// The 22 loaded conversations plus Carol's new one, so it was added once.
		assertEquals(23, list.getAdapter().getCount());
		assertTrue(topic(list, 0).getUnread());

		// Scrolled back to the top so row 0 is laid out as child 0 and can be tapped.
		list.setSelection(0);
		Harness.idle();
		tap(list, list.getChildAt(0));
		ConversationFragment conversation = shown(activity, "CONVERSATION", ConversationFragment.class);
		assertEquals(t, conversation.getArguments().getString("topicId"));
		assertTrue(home.isHidden());

		activity.getSupportFragmentManager().popBackStackImmediate();
		Harness.idle();
		assertFalse(home.isHidden());
		((ViewGroup) content(home)).getChildAt(1).performClick();
		shown(activity, "COMPOSE", DialogFragment.class);
		activity.getSupportFragmentManager().popBackStackImmediate();

		// The count is unchanged after compose, so opening it added no conversation.
		assertEquals(23, list.getAdapter().getCount());
		Thread.sleep(1000); // topic times count in seconds
		// A Member whose id starts with "alias-" sends under aliasId. This covers a message that
		// arrives from an alias in a conversation already listed.
		new Member(carol, "alias-1", "NightOwl").send("group-1", text("Night falls", "000000"));
		Harness.waitFor("the group moved up by the alias", () -> "Beta testers".equals(topic(list, 0).getName()));
		assertEquals("Night falls", topic(list, 0).getLastMessage());
		((ViewGroup) content(home)).getChildAt(0).performClick();
		Harness.idle();
		assertTrue(activity.isFinishing());
	}

	/**
	 * A player who has never chatted (signed in by the game's start) gets the empty text; the
	 * first message someone sends them brings its conversation into the list, once.
	 */
	@Test
	public void newPlayerSeesTheEmptyTextThenTheFirstConversation() throws Exception {
		// The game hands over its own session as JSON, so the SDK has to turn it into a chat
		// session by itself before the user id is known.
		TordeRioSDK.getInstance().initTordeRioSDK(game, new String[] { "CHAT" },
				"{\"username\":\"knight\",\"email\":\"knight@game.invalid\",\"access_token\":\"game-token-knight\","
						+ "\"require_update_password\":false}", null);
		final TordeRioPreferences pref = TordeRioPreferences.getInstance().init(game);
		// Both flags are needed: the login state and a non-empty user id.
		Harness.waitFor("the converted session", () -> pref.isLogin() && !pref.getUserId().isEmpty());
		waitForTexts();
		// The chat service starts only once the texts are loaded, as in startSdkAs.
		Harness.runStartedServices();
		Member bob = new Member(login("bob", "bob123"), "1002", "Bob Tran");
		// Bob probes the user's own path, torderio/user/<id>, until the device reports it is
		// subscribed. Otherwise the new conversation's first message could arrive unseen.
		waitSubscribed(bob, "torderio/user/" + pref.getUserId());
		final ChatFragment home = (ChatFragment) showChat().getSupportFragmentManager().findFragmentByTag("CHAT");
		Harness.waitFor("the empty text", () -> withText(content(home), "Hi " + pref.getDisplayName()
				+ ", you have no conversations yet") != null);

		String t = http("chat/user", bob.token, "userId", pref.getUserId()).getJSONObject("data").getString("topicId");
		waitSubscribed(bob, "torderio/topic/" + t);
		bob.send(t, text("Welcome, knight", "000000"));
		final ListView list = first(content(home), ListView.class);
		// Once the conversation shows, the clock is advanced 2 s and real time passes. Any second
		// fetch would have landed by then, so the count of exactly 1 can catch a duplicate.
		Harness.waitFor("the conversation listed", () -> list.getAdapter().getCount() > 0);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		Thread.sleep(500);
		Harness.idle();
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("Bob Tran", topic(list, 0).getName());
		assertEquals("Welcome, knight", topic(list, 0).getLastMessage());
	}

	/**
	 * A conversation with a second member through the broker: what bob sends while alice is away
	 * shows as a notification, which opening the conversation clears; "Seen by" after bob reads, and
	 * again after alice's new message;
	 * alice sends a like, text in the colour she picked, a sticker, an image, a camera picture and
	 * a voice message (a tap shorter than a second only shows the hint, a cancelled one lets the
	 * microphone go), each reaching bob in the
	 * contract's payload and shown sent; bob's text, sticker, image and voice reach alice live and
	 * are stored; a voice message still uploading plays its recording.
	 */
	@Test
	public void exchangeWithASecondMember() throws Exception {
		TordeRioSDK.getInstance().setUseFramework(TordeRioSDK.NATIVE_FRAMEWORK);
		// Registers the test's MediaStoreProvider as the MediaStore authority, so the photo picker
		// reads the images that addImage adds below.
		Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
		String alice = login("alice", "alice123");
		Member bob = new Member(login("bob", "bob123"), "1002", "Bob Tran");
		startSdkAs(alice);
		// Alice's device has to be subscribed to her user path before Bob opens a topic with her.
		waitSubscribed(bob, "torderio/user/1001");

		final String t = http("chat/user", bob.token, "userId", "1001").getJSONObject("data").getString("topicId");
		// Bob listens on the topic so next() sees what alice's device publishes there.
		bob.subscribe(t);
		waitSubscribed(bob, "torderio/topic/" + t);
		final String hi = bob.send(t, text("Hi Alice", "0000cc"));
		final NotificationManager notifications = (NotificationManager) game.getSystemService(Context.NOTIFICATION_SERVICE);
		// Bob's message arrives while no conversation is open, so it shows as a notification
		// titled with his name, with the text as its first line.
		Harness.waitFor("the notification", () -> notification(notifications, "Bob Tran") != null);
		assertEquals("Hi Alice", notification(notifications, "Bob Tran").extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)[0]
				.toString());
		final StoredMessages stored = new StoredMessages();
		// The message is stored on the device even though no screen showed it.
		assertTrue(stored.has(hi));

		// Waits for the server's history so the conversation has the message to load when it is
		// opened.
		waitForHistory(bob.token, t, hi);
		TordeRioActivity activity = showChat();
		final ListView homeList = homeList(activity);
		Harness.waitFor("the conversation listed", () -> homeList.getChildCount() > 0 && withText(homeList, "Bob Tran") != null);
		tap(homeList, withText(homeList, "Bob Tran"));
		final ConversationFragment conversation = shown(activity, "CONVERSATION", ConversationFragment.class);
		final Screen screen = new Screen(conversation);
		Harness.waitFor("the history", () -> screen.input.isEnabled() && withText(screen.list, "Hi Alice") != null);
		assertEquals(Color.parseColor("#0000cc"), withText(screen.list, "Hi Alice").getCurrentTextColor());
		// Opening the conversation removed its notification.
		assertNull(notification(notifications, "Bob Tran"));

		// Bob's read, reported through the history call with read=1, should make the device show
		// "Seen by Bob Tran".
		http("chat/history", bob.token, "topicId", t, "read", "1");
		Harness.waitFor("seen", () -> withText(screen.list, "Seen by Bob Tran") != null);

		// Send with an empty input sends a like, which travels as the text "(V)".
		screen.send.performClick();
		JSONObject like = bob.next("text");
		assertEquals("(V)", like.getString("text"));
		// waitSent checks that the row stops saying "Sending..." and has a timestamp.
		screen.waitSent(like.getString("messageId"));

		screen.color.performClick();
		GridView colors = first(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), GridView.class);
		// Picks the fourth cell of the colour popup; the next message must carry that cell's
		// colour, d81e3d.
		colors.performItemClick(colors.getChildAt(3), 3, 3);
		Harness.idle();
		Thread.sleep(1000); // stored times count in seconds: "Hello Bob" is later than the like
		screen.input.setText("Hello Bob");
		screen.send.performClick();
		JSONObject hello = bob.next("text");
		assertEquals("Hello Bob", hello.getString("text"));
		assertEquals("d81e3d", hello.getString("textColor"));
		assertEquals(t, hello.getString("topicId"));
		assertEquals("1001", hello.getJSONObject("from").getString("userId"));
		assertEquals("Alice Nguyen", hello.getJSONObject("from").getString("fullname"));
		screen.waitSent(hello.getString("messageId"));
		assertEquals(Color.parseColor("#d81e3d"), withText(screen.list, "Hello Bob").getCurrentTextColor());
		waitForHistory(bob.token, t, hello.getString("messageId"));
		http("chat/history", bob.token, "topicId", t, "read", "1");
		// After a new message the seen marker must come back as the last row.
		Harness.waitFor("seen after the new message", () -> screen.list.getAdapter()
				.getItem(screen.list.getAdapter().getCount() - 1) instanceof SeenMessageItem);

		screen.sticker.performClick();
		DialogFragment holder = shown(activity, "sticker", DialogFragment.class);
		// The sticker grid loads its items, so the test waits for both the grid and its first
		// child.
		Harness.waitFor("stickers", () -> first(holder.getView(), GridView.class) != null
				&& first(holder.getView(), GridView.class).getChildCount() > 0);
		first(holder.getView(), GridView.class).getChildAt(0).performClick();
		JSONObject sticker = bob.next("sticky");
		assertEquals("emoji-1", sticker.getString("emojiId"));
		screen.waitSent(sticker.getString("messageId"));

		// The picked photo is 40×30 and magenta; the width, height and colour asserted below come
		// from this file.
		File photo = png(new File(game.getExternalFilesDir(null), "photo.png"), Color.MAGENTA);
		// Adding the photo to the test's provider is what makes the picker list it.
		MediaStoreProvider.addImage(game.getContentResolver(), photo, System.currentTimeMillis());
		screen.photo.performClick();
		DialogFragment picker = shown(activity, "photoPickerFragment", DialogFragment.class);
		final HListView photos = first(picker.getView(), HListView.class);
		Harness.waitFor("photos", () -> photos.getChildCount() > 0 && photos.getChildAt(0).getWidth() > 0);
		tap(photos, photos.getChildAt(0));
		JSONObject image = bob.next("image");
		assertEquals(40, image.getInt("width"));
		assertEquals(30, image.getInt("height"));
		// The uploaded file is downloaded again, and its centre colour shows it is the picked
		// photo.
		assertEquals(Color.MAGENTA, centre(download(image.getString("url"))));
		assertFalse(image.getString("thumb").isEmpty());
		screen.waitSent(image.getString("messageId"));

		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		// Registers one back-facing camera so the camera screen has a camera to open.
		ShadowCamera.addCameraInfo(0, back);
		screen.camera.performClick();
		FloatCameraFragment camera = shown(activity, "camera", FloatCameraFragment.class);
		((ViewGroup) unwrap(camera)).getChildAt(1).performClick();
		// The saved picture reaches the media scanner, whose shadow records the path. That is the
		// only sign the frame was written.
		Harness.waitFor("the picture taken", () -> !ShadowMediaScannerConnection.getSavedPaths().isEmpty());
		String picture = ShadowMediaScannerConnection.getSavedPaths().iterator().next();
		// The picture is added one second later than photo.png, then the fragment's scan callback
		// is called directly. This carries on the camera's flow to the upload.
		MediaStoreProvider.addImage(game.getContentResolver(), new File(picture), System.currentTimeMillis() + 1000);
		camera.onScanCompleted(picture, null);
		JSONObject shot = bob.next("image");
		assertEquals(64, shot.getInt("width"));
		// The frame is 64 wide as CameraSensor draws it. The colour is compared only as near
		// yellow because JPEG is lossy.
		assertTrue(near(Color.YELLOW, centre(download(shot.getString("url")))));
		screen.waitSent(shot.getString("messageId"));

		// A zero-length hold is shorter than a second, so it only shows the hint toast and sends
		// nothing.
		screen.holdVoice(0);
		assertEquals("Hold to send voice message", ShadowToast.getTextOfLatestToast());
		long down = SystemClock.uptimeMillis(); // a cancelled hold lets the microphone go
		// A hold ended by ACTION_CANCEL, not ACTION_UP, must still release the wake lock the
		// recording took.
		screen.voice.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 5, 5, 0));
		screen.voice.dispatchTouchEvent(MotionEvent.obtain(down, down + 500, MotionEvent.ACTION_CANCEL, 5, 5, 0));
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		// 1100 ms is past the one-second minimum, so a voice message goes out with a length of at
		// least 1.
		screen.holdVoice(1100);
		JSONObject voice = bob.next("voice");
		assertTrue(voice.getLong("length") >= 1);
		// The downloaded audio is the bytes Microphone.start wrote, so the upload sent the
		// recorded file.
		assertEquals("recorded voice", new String(download(voice.getString("url")), "UTF-8"));
		screen.waitSent(voice.getString("messageId"));

		String green = bob.send(t, text("Green hello", "009900"));
		String bobSticker = bob.send(t, new JSONObject().put("type", "sticky").put("emojiId", "emoji-2"));
		// Bob uploads with the SDK's own upload call under his token. The message is then built
		// from the id, urls and size the server returned.
		JSONObject upload = new JSONObject(UploadTask.uploadAttachment(png(new File(game.getExternalFilesDir(null), "bob.png"),
				Color.CYAN).getPath(), "image", bob.token, t)).getJSONObject("data");
		String bobImage = bob.send(t, new JSONObject().put("type", "image").put("attachmentId", upload.getString("attachmentId"))
				.put("thumb", upload.getString("thumb")).put("url", upload.getString("url"))
				.put("width", upload.getInt("width")).put("height", upload.getInt("height")));
		// Bob reuses the last file alice's device recorded as his voice attachment.
		JSONObject voiceUpload = new JSONObject(UploadTask.uploadAttachment(Microphone.lastFile, "voice", bob.token, t))
				.getJSONObject("data");
		String bobVoice = bob.send(t, new JSONObject().put("type", "voice").put("attachmentId", voiceUpload.getString("attachmentId"))
				.put("url", voiceUpload.getString("url")).put("length", 3));
		for (final String id : new String[] { green, bobSticker, bobImage, bobVoice }) {
			// Each of Bob's messages must reach both the conversation's rows and the device's
			// storage.
			Harness.waitFor("bob's message shown and stored", () -> screen.item(id) != null && stored.has(id));
		}
		assertEquals("sticky", screen.item(bobSticker).getMessage().getType());
		assertEquals("image", screen.item(bobImage).getMessage().getType());
		assertEquals("voice", screen.item(bobVoice).getMessage().getType());
		assertEquals(Color.parseColor("#009900"), withText(screen.list, "Green hello").getCurrentTextColor());

		// with the server gone the voice message stays pending, and it plays what was recorded
		Harness.stopServer();
		// With the server stopped the upload cannot finish, so this message stays in the sending
		// state.
		screen.holdVoice(1100);
		final String recorded = Microphone.lastFile;
		// Registering a 2000 ms duration for the recording's data source is needed for
		// ShadowMediaPlayer to accept it when the row plays it.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(recorded), new ShadowMediaPlayer.MediaInfo(2000, 0));
		final List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
		// Every player created from here on is captured, so the test can check exactly one was
		// made and it plays the recording.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		Harness.waitFor("the pending voice row", () -> screen.lastPlayButton() != null && screen.pending() != null);
		assertNotNull(withText(screen.list, "Sending..."));
		screen.lastPlayButton().performClick();
		assertEquals(1, players.size());
		assertEquals(DataSource.toDataSource(recorded), players.get(0).getDataSource());
		assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
	}

	/**
	 * A conversation opened from its row (by topicId), by userId (as the home's support chat does)
	 * and by aliasId: the header shows the topic's image; the members are fetched; the history
	 * shows once, the newest page first and older messages when scrolled to the top, and it is
	 * kept, so the conversation opens from the cache with the server gone.
	 */
	@Test
	public void conversationsOpenWithHeaderMembersAndHistory() throws Exception {
		String alice = login("alice", "alice123");
		Member bob = new Member(login("bob", "bob123"), "1002", "Bob Tran");
		Member carol = new Member(login("carol", "carol123"), "1003", "Carol Le");
		String newest = null;
		// Bob sends the odd messages and Carol the even ones, 25 in all. newest ends as the id of
		// "message 25".
		for (int i = 1; i <= 25; i++) {
			newest = (i % 2 == 0 ? carol : bob).send("group-1", text("message " + i, "000000"));
		}
		String t = http("chat/user", bob.token, "userId", "1001").getJSONObject("data").getString("topicId");
		String note = bob.send(t, text("An old note", "000000"));
		// Both histories are on the server before alice's device opens either conversation.
		waitForHistory(alice, "group-1", newest);
		waitForHistory(alice, t, note);

		startSdkAs(alice);
		TordeRioActivity activity = showChat();
		final ListView homeList = homeList(activity);
		Harness.waitFor("the group listed", () -> withText(homeList, "Beta testers") != null);
		tap(homeList, withText(homeList, "Beta testers"));
		ConversationFragment group = shown(activity, "CONVERSATION", ConversationFragment.class);
		final Screen screen = new Screen(group);
		Harness.waitFor("the newest page", () -> screen.texts().contains("message 25"));
		Harness.waitFor("the header image", () -> near(headerColour(group), imageColour(alice, "group-1")));
		// The newest page holds 20 messages, 6 through 25, since 25 − 20 + 1 = 6.
		assertEquals(20, screen.texts().size());
		assertEquals("message 6", screen.texts().get(0));
		// No text appears twice, so the history was not added both from storage and from the
		// server.
		assertEquals(screen.texts().size(), new java.util.HashSet<String>(screen.texts()).size());
		// There are as many DividerMessageItem rows as messages on the page, 20 here and 25 after
		// the older page.
		assertEquals(20, screen.count(com.torderio.android.chat.item.DividerMessageItem.class));
		// The group's three members were fetched and stored on the device.
		assertEquals(3, com.torderio.android.chat.dao.ConversationManager.getInstance(game).getTopicUserList("group-1").size());

		// Scrolling to the top loads messages 1 to 5, making 25 with message 1 first.
		screen.scrollToTop();
		Harness.waitFor("the older messages", () -> screen.texts().contains("message 1"));
		assertEquals(25, screen.texts().size());
		assertEquals("message 1", screen.texts().get(0));
		assertEquals(25, screen.count(com.torderio.android.chat.item.DividerMessageItem.class));
		screen.close();

		// Opening by userId 1002 must land in the topic Bob created with alice, so its header
		// image is that topic's.
		ConversationFragment withBob = open(activity, "userId", "1002");
		final Screen bobScreen = new Screen(withBob);
		Harness.waitFor("bob's conversation", () -> bobScreen.texts().contains("An old note"));
		Harness.waitFor("bob's image", () -> near(headerColour(withBob), imageColour(alice, t)));
		final StoredMessages stored = new StoredMessages();
		// The history of Bob's conversation is kept on the device, which the cached check below
		// depends on.
		Harness.waitFor("the history kept", () -> stored.has(note));
		bobScreen.close();

		ConversationFragment withAlias = open(activity, "aliasId", "alias-1");
		// The alias's topic id is asked from the server only to find the image its header should
		// show.
		final String aliasTopic = http("chat/alias", alice, "aliasId", "alias-1").getJSONObject("data").getString("topicId");
		Harness.waitFor("the alias's image", () -> near(headerColour(withAlias), imageColour(alice, aliasTopic)));
		new Screen(withAlias).close();

		// With the server stopped, the group opens from what the device stored.
		Harness.stopServer();
		tap(homeList, withText(homeList, "Beta testers"));
		final Screen cached = new Screen(shown(activity, "CONVERSATION", ConversationFragment.class));
		Harness.waitFor("the cached history", () -> cached.texts().contains("message 25"));
	}

	/**
	 * The connection bar tells what the chat service reports: lost (another device took the
	 * session), connecting, connected, no internet. A message sent without a connection fails; once
	 * connected again it can be resent (it reaches the other member) or deleted.
	 */
	@Test
	public void connectionBarAndFailedMessages() throws Exception {
		String alice = login("alice", "alice123");
		Member bob = new Member(login("bob", "bob123"), "1002", "Bob Tran");
		// Bob listens on the group so a resent message reaches him.
		bob.subscribe("group-1");
		startSdkAs(alice);
		waitSubscribed(bob, "torderio/topic/group-1");
		TordeRioActivity activity = showChat();
		final ListView homeList = homeList(activity);
		Harness.waitFor("the group listed", () -> withText(homeList, "Beta testers") != null);
		tap(homeList, withText(homeList, "Beta testers"));
		final Screen screen = new Screen(shown(activity, "CONVERSATION", ConversationFragment.class));
		Harness.waitFor("the conversation ready", () -> screen.input.isEnabled());
		final List<String> bar = new ArrayList<String>();
		// Records every text the connection bar shows, in order, for the checks below.
		screen.bar.addTextChangedListener(new android.text.TextWatcher() {
			public void beforeTextChanged(CharSequence text, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence text, int start, int before, int count) {
			}

			public void afterTextChanged(android.text.Editable text) {
				bar.add(text.toString());
			}
		});

		// A second client with alice's own MQTT client id makes the broker drop her device's
		// connection. An MQTT broker always disconnects an existing client whose id is reused.
		String clientId = http("chat/subscriptions", alice).getJSONObject("data").getString("clientId");
		MqttClient otherDevice = new MqttClient("tcp://127.0.0.1:" + Harness.BROKER_PORT, clientId, new MemoryPersistence());
		members.add(otherDevice);
		otherDevice.connect();
		Harness.waitFor("lost and connected again", () -> bar.contains("Connection lost")
				&& bar.subList(bar.indexOf("Connection lost"), bar.size()).contains("Connected"));
		// Between the first "Connection lost" and the last "Connected" the bar must show
		// "Connecting...".
		assertTrue(bar.subList(bar.indexOf("Connection lost"), bar.lastIndexOf("Connected")).contains("Connecting..."));
		bar.clear();

		setNetwork(false);
		Harness.waitFor("no internet", () -> bar.contains("No internet connection"));
		View barLayout = (View) screen.bar.getParent();
		// With no network, the bar's background is red, d81e3d.
		assertEquals(Color.parseColor("#d81e3d"), ((android.graphics.drawable.ColorDrawable) barLayout.getBackground()).getColor());
		bar.clear();
		final String first = screen.sendFailing("Are you there?");
		// after a failed send the service connects again (the broker is still reachable here), and the
		// broker drops the client the service let go of when the network went
		Harness.waitFor("connected again", () -> bar.contains("Connected") && bar.contains("Connection lost"));
		// "Connecting..." is shown before "Connected".
		assertTrue(bar.indexOf("Connecting...") < bar.indexOf("Connected"));
		setNetwork(true);
		// The network is back; the test waits until the device is subscribed to the group again
		// before resending.
		waitSubscribed(bob, "torderio/topic/group-1");
		screen.errorIcon(first).performClick();
		// Item 0 of the failed message's menu resends it; it goes out under the same messageId.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		JSONObject resent = bob.next("text");
		assertEquals(first, resent.getString("messageId"));
		assertEquals("Are you there?", resent.getString("text"));
		screen.waitSent(first);

		setNetwork(false);
		final String second = screen.sendFailing("Never mind");
		screen.errorIcon(second).performClick();
		// Item 1 deletes the failed message from both the list and the device's storage.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		final StoredMessages stored = new StoredMessages();
		Harness.waitFor("deleted", () -> screen.item(second) == null && !stored.has(second));
	}

	/**
	 * The info button opens the companion app's page of the other member when the app is
	 * installed (that app alone), else the web page.
	 */
	@Test
	public void infoOpensTheCompanionAppOrTheWebPage() throws Exception {
		String alice = login("alice", "alice123");
		String bob = login("bob", "bob123");
		// Bob opens a conversation with alice on the server so it shows on her home list.
		http("chat/user", bob, "userId", "1001");
		startSdkAs(alice);
		TordeRioActivity activity = showChat();
		final ListView homeList = homeList(activity);
		Harness.waitFor("bob listed", () -> withText(homeList, "Bob Tran") != null);
		tap(homeList, withText(homeList, "Bob Tran"));
		final Screen screen = new Screen(shown(activity, "CONVERSATION", ConversationFragment.class));
		Harness.waitFor("the members", () -> screen.input.isEnabled()
				&& !com.torderio.android.chat.dao.ConversationManager.getInstance(game).getTopicUserList(
						screen.fragment.getArguments().getString("topicId")).isEmpty());

		screen.info.performClick();
		Intent web = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		// With no companion package, info opens the server's web address.
		assertEquals(Util.getServerUrl(game), web.getDataString());

		android.content.pm.PackageInfo companion = new android.content.pm.PackageInfo();
		companion.packageName = "com.appota.torderio";
		shadowOf(game.getPackageManager()).installPackage(companion);
		screen.info.performClick();
		Intent app = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, app.getAction());
		assertEquals("user", app.getData().getHost());
		assertEquals("1002", app.getData().getQueryParameter("userId"));
		assertEquals("Bob Tran", app.getData().getQueryParameter("displayName"));
		// The intent is bound to the companion package, so only that app can handle it.
		assertEquals("com.appota.torderio", app.getPackage());

		// opened by userId, the button waits for the other member to be known
		screen.close();
		Harness.stopServer();
		// With the server gone, a conversation opened by userId never learns its member, so info
		// starts nothing.
		new Screen(open(activity, "userId", "1002")).info.performClick();
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	// ---- the user's, the second member's and the device's part

	/** Signs in through the server and keeps the session as the SDK's login does; the token. */
	private String login(String username, String password) throws Exception {
		// The API key stands in the token's place. Only the token is returned; nothing is saved on
		// the device here.
		JSONObject torderio = http("auth/login", Util.getApiKey(game), "username", username, "password", password)
				.getJSONObject("data").getJSONObject("torderio");
		return torderio.getString("access_token");
	}

	private String register(String username) throws Exception {
		// Every registered player has the password secret1 and an email built from the username.
		return http("auth/register", Util.getApiKey(game), "username", username, "password", "secret1",
				"email", username + "@game.invalid", "fullname", username).getJSONObject("data")
				.getJSONObject("torderio").getString("access_token");
	}

	/** A player who signed in before: the SDK started by the game with the stored session. */
	private void startSdkAs(String token) throws Exception {
		// The profile comes from the server, so the stored id, name and avatar match the token's
		// account.
		JSONObject info = http("user/info", token).getJSONObject("data");
		TordeRioPreferences pref = TordeRioPreferences.getInstance().init(game);
		pref.saveAccessToken(token);
		pref.saveUserId(info.getString("userId"));
		pref.saveDisplayName(info.getString("fullname"));
		pref.saveAvatar(info.getString("avatar"));
		pref.setLogin(true);
		TordeRioSDK.getInstance().initTordeRioSDK(game, new String[] { "CHAT" }, "", null);
		waitForTexts();
		Harness.runStartedServices();
		// The wait ends once any broadcast with msgtype 10 has been recorded, which this test
		// takes as the service connected.
		Harness.waitFor("the chat service connected", () -> received(10));
	}

	private void waitForTexts() throws Exception {
		final DaoManager daoManager = DaoManager.getInstance(game);
		// The "sending" key having a value shows the SDK's texts are loaded.
		Harness.waitFor("the SDK's texts", () -> !daoManager.getStringByKey("sending", "en").isEmpty());
	}

	private TordeRioActivity showChat() throws Exception {
		TordeRioSDK.getInstance().showChat();
		TordeRioActivity activity = Harness.startedActivity(game, TordeRioActivity.class);
		// Waits until the CHAT fragment is laid out, so tests can find its list.
		shown(activity, "CHAT", ChatFragment.class);
		return activity;
	}

	/** Until a probe published on the topic reaches this device, so nothing sent later is lost. */
	private void waitSubscribed(final Member member, final String path) throws Exception {
		Harness.waitFor("subscribed to " + path, () -> {
			for (Bundle b : broadcasts) {
				// A broadcast with msgtype 13 whose arg1 is the probed path means the probe
				// arrived. Until then each check publishes another PROBE, QoS 1 and not retained,
				// so one sent after subscribing is reported.
				if (b.getInt("msgtype") == 13 && path.equals(b.getString("arg1"))) {
					return true;
				}
			}
			member.client.publish(path, "{\"type\":\"PROBE\",\"data\":{}}".getBytes("UTF-8"), 1, false);
			return false;
		});
	}

	private boolean received(int msgtype) {
		for (Bundle b : broadcasts) {
			if (b.getInt("msgtype") == msgtype) {
				return true;
			}
		}
		return false;
	}

	/** Until the server has kept the message (it listens to the topics asynchronously). */
	private void waitForHistory(final String token, final String topicId, final String messageId) throws Exception {
		// The id is looked up as a quoted string in the messages JSON, so "m-1002-1" does not
		// match "m-1002-10".
		Harness.waitFor("the server's history of " + topicId, () -> http("chat/history", token, "topicId", topicId)
				.getJSONObject("data").getJSONArray("messages").toString().contains("\"" + messageId + "\""));
	}

	/** A GET to the stand-in as the given token's user; the answer. */
	private JSONObject http(String path, String token, String... params) throws Exception {
		// The server URL is followed directly by the path. The token is added unencoded, while
		// parameter values are URL-encoded.
		StringBuilder url = new StringBuilder(Util.getServerUrl(game)).append(path).append("?lang=en&version=1.0&access_token=")
				.append(token);
		// The parameters must come in name/value pairs; an odd count reads past the end of the
		// array.
		for (int i = 0; i < params.length; i += 2) {
			url.append('&').append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
		}
		return new JSONObject(TordeRioWS.httpRequest(url.toString()));
	}

	private static JSONObject text(String text, String color) throws Exception {
		// The colour is hex without a leading '#', as the payloads carry it.
		return new JSONObject().put("type", "text").put("text", text).put("textColor", color);
	}

	/** The other member's device: an MQTT client publishing the conversation payloads. */
	private class Member implements MqttCallback {
		final String token;
		final String userId;
		final String fullname;
		final MqttClient client;
		/**
		 * Paho's callback thread adds to this queue and next() polls it on the test thread, which
		 * a blocking queue makes safe.
		 */
		final BlockingQueue<JSONObject> received = new LinkedBlockingQueue<JSONObject>();
		/**
		 * A counter for this member's message ids: Bob's third send gets "m-1002-3".
		 */
		int serial;

		Member(String token, String userId, String fullname) throws Exception {
			this.token = token;
			this.userId = userId;
			this.fullname = fullname;
			// nanoTime makes each client id unique, so two Members for one account, such as Carol
			// and her alias, don't drop each other at the broker.
			client = new MqttClient("tcp://127.0.0.1:" + Harness.BROKER_PORT, "member-" + userId + "-" + System.nanoTime(),
					new MemoryPersistence());
			client.setCallback(this);
			members.add(client);
			MqttConnectOptions options = new MqttConnectOptions();
			options.setCleanSession(true);
			// Up to 100 QoS 1 publishes can be in flight at once, enough for the 25-message burst.
			options.setMaxInflight(100); // a member may send a burst of messages
			client.connect(options);
		}

		void subscribe(String topicId) throws Exception {
			client.subscribe("torderio/topic/" + topicId, 1);
		}

		/** Publishes the message (type and its fields) on the topic; its id. */
		String send(String topicId, JSONObject fields) throws Exception {
			String messageId = "m-" + userId + "-" + (++serial);
			// The fields are copied first, so the caller's JSONObject is never changed by the
			// added keys.
			JSONObject data = new JSONObject(fields.toString()).put("topicId", topicId).put("messageId", messageId)
					.put("timestamp", Util.parseFullTime(System.currentTimeMillis()))
					.put("from", new JSONObject().put(userId.startsWith("alias-") ? "aliasId" : "userId", userId)
							.put("fullname", fullname).put("avatar", ""));
			// Sent with QoS 1 and not retained, so only subscribers present now receive it.
			client.publish("torderio/topic/" + topicId,
					new JSONObject().put("type", "MESSAGE").put("data", data).toString().getBytes("UTF-8"), 1, false);
			return messageId;
		}

		/** The next MESSAGE of this type another member published on this member's topics. */
		JSONObject next(String type) throws Exception {
			long end = System.currentTimeMillis() + 20000;
			while (System.currentTimeMillis() < end) {
				Harness.idle();
				// Every payload polled here is consumed. One that doesn't match, such as a message
				// of another type, is gone for later calls.
				JSONObject payload = received.poll(20, TimeUnit.MILLISECONDS);
				JSONObject data = payload == null ? null : payload.optJSONObject("data");
				if (data != null && type.equals(data.optString("type")) && data.optJSONObject("from") != null
						&& !userId.equals(data.getJSONObject("from").optString("userId"))) {
					return payload.getJSONObject("data");
				}
			}
			throw new AssertionError("no " + type + " message reached " + fullname);
		}

		@Override
		public void messageArrived(String topic, MqttMessage message) throws Exception {
			try {
				// Payloads that aren't JSON are dropped here. Probes parse fine, and next() skips
				// them because their data has no type.
				received.add(new JSONObject(new String(message.getPayload(), "UTF-8")));
			} catch (Exception e) {
				// a probe
			}
		}

		@Override
		public void connectionLost(Throwable cause) {
		}

		@Override
		public void deliveryComplete(IMqttDeliveryToken token) {
		}
	}

	/** Opens a conversation the way its other callers do (the home's support chat, the player list). */
	private ConversationFragment open(FragmentActivity activity, String key, String value) throws Exception {
		Bundle args = new Bundle();
		args.putString(key, value);
		android.support.v4.app.FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
		// Putting the dialog on the back stack is what lets popBackStackImmediate and close return
		// to the home list.
		ft.addToBackStack("CONVERSATION");
		ConversationFragment.newInstance(args).show(ft, "CONVERSATION");
		return shown(activity, "CONVERSATION", ConversationFragment.class);
	}

	private void setNetwork(boolean connected) {
		ConnectivityManager manager = (ConnectivityManager) game.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED
				: NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, connected));
		// The network state is set first; the CONNECTIVITY_ACTION broadcast then tells receivers
		// to read it.
		game.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		Harness.idle();
	}

	/**
	 * The colour in the middle of the conversation's header image, a moment later (the image loader
	 * hands on its answers after a short delay).
	 */
	private static int headerColour(DialogFragment dialog) {
		// The looper is advanced 100 ms so the image loader's delayed results are applied before
		// drawing.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		View header = ((ViewGroup) unwrap(dialog)).getChildAt(1);
		if (header.getWidth() == 0) {
			// A header not yet laid out gives 0. near() won't match that to an image colour, so
			// the surrounding waitFor tries again.
			return 0;
		}
		Bitmap bitmap = Bitmap.createBitmap(header.getWidth(), header.getHeight(), Bitmap.Config.ARGB_8888);
		header.draw(new Canvas(bitmap));
		return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
	}

	/** The notification shown for the conversation of this name. */
	private static Notification notification(NotificationManager manager, String title) {
		for (Notification notification : shadowOf(manager).getAllNotifications()) {
			if (title.equals(notification.extras.getString(Notification.EXTRA_TITLE))) {
				return notification;
			}
		}
		return null;
	}

	/** The same colour, but for the rounding of drawing it scaled. */
	private static boolean near(int a, int b) {
		// Each channel must be within 7. For example FFFF00 and FAFE05 match, while FFFF00 and
		// F0FF00 don't.
		return Math.abs(Color.red(a) - Color.red(b)) < 8 && Math.abs(Color.green(a) - Color.green(b)) < 8
				&& Math.abs(Color.blue(a) - Color.blue(b)) < 8;
	}

	/** The colour of a topic's image as the server serves it. */
	private int imageColour(String token, String topicId) throws Exception {
		return centre(download(http("chat/topic", token, "topicId", topicId).getJSONObject("data").getString("image")));
	}

	/** The device's microphone: recording writes the sound into the file the recorder was given. */
	@Implements(MediaRecorder.class)
	public static class Microphone extends ShadowMediaRecorder {
		/**
		 * Static so the test can read the path after holdVoice returns. Only the most recent
		 * recording is kept.
		 */
		static String lastFile;

		@Implementation
		@Override
		protected void start() {
			// The shadow's own start runs first, so the recorder's state moves on as before.
			super.start();
			try {
				// The path given to setOutputFile is filled with fixed bytes, which the voice
				// asserts download and compare.
				lastFile = getOutputPath();
				FileOutputStream fos = new FileOutputStream(lastFile);
				fos.write("recorded voice".getBytes("UTF-8"));
				fos.close();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** The conversation screen's controls, as its layout places them. */
	private class Screen {
		final ConversationFragment fragment;
		final ListView list;
		final View send, color, sticker, photo, camera, voice, info;
		final EditText input;

		Screen(ConversationFragment fragment) {
			this.fragment = fragment;
			// Positions in the conversation layout: 0 close, 1 info, 3 tool row, 4 input row, 6
			// the list's container, 7 the bar's container.
			ViewGroup root = (ViewGroup) content(fragment);
			info = root.getChildAt(1);
			ViewGroup tools = (ViewGroup) root.getChildAt(3);
			sticker = tools.getChildAt(1);
			photo = tools.getChildAt(2);
			// The tool row has a camera button only when it has five children; otherwise camera is
			// null.
			camera = tools.getChildCount() == 5 ? tools.getChildAt(3) : null;
			// The voice button is always the last child of the tool row.
			voice = tools.getChildAt(tools.getChildCount() - 1);
			ViewGroup input = (ViewGroup) root.getChildAt(4);
			color = input.getChildAt(0);
			this.input = (EditText) input.getChildAt(1);
			send = input.getChildAt(2);
			list = first(root.getChildAt(6), ListView.class);
			bar = (TextView) ((ViewGroup) root.getChildAt(7)).getChildAt(0);
		}

		final TextView bar;

		/** The texts of the text rows, top to bottom. */
		List<String> texts() {
			List<String> texts = new ArrayList<String>();
			for (int i = 0; i < list.getAdapter().getCount(); i++) {
				Object item = list.getAdapter().getItem(i);
				// Only text messages are collected, so stickers, images, voices, dividers and seen
				// rows are skipped.
				if (item instanceof MessageItem && ((MessageItem) item).getMessage() instanceof com.torderio.android.chat.model.TextMessage
						&& "text".equals(((MessageItem) item).getMessage().getType())) {
					texts.add(((com.torderio.android.chat.model.TextMessage) ((MessageItem) item).getMessage()).getText());
				}
			}
			return texts;
		}

		int count(Class<?> rowType) {
			int count = 0;
			for (int i = 0; i < list.getAdapter().getCount(); i++) {
				if (rowType.isInstance(list.getAdapter().getItem(i))) {
					count++;
				}
			}
			return count;
		}

		/** How many rows have a message in this state (1 sending, 2 failed). */
		int count(int status) {
			int count = 0;
			for (int i = 0; i < list.getAdapter().getCount(); i++) {
				Object item = list.getAdapter().getItem(i);
				if (item instanceof MessageItem && ((MessageItem) item).getMessage().getStatus() == status) {
					count++;
				}
			}
			return count;
		}

		Message failed(int index) {
			int seen = 0;
			for (int i = 0; i < list.getAdapter().getCount(); i++) {
				Object item = list.getAdapter().getItem(i);
				// Because of the &&, seen only counts failed messages. failed(1) is the second
				// failed row in adapter order.
				if (item instanceof MessageItem && ((MessageItem) item).getMessage().getStatus() == 2 && seen++ == index) {
					return ((MessageItem) item).getMessage();
				}
			}
			return null;
		}

		/** Sends the text while the service has no connection: the row shows the error icon; its id. */
		String sendFailing(String text) throws Exception {
			// The new failed row is expected after the ones already failed. With one earlier
			// failure this waits for two and takes failed(1).
			final int failed = count(2);
			input.setText(text);
			send.performClick();
			// on a device the broadcast to the service takes longer than the check that adds the row
			Thread.sleep(200);
			// The wait ends only when exactly one more failed row appears.
			Harness.waitFor("failed", () -> count(2) == failed + 1);
			Message message = failed(failed);
			assertEquals(text, ((com.torderio.android.chat.model.TextMessage) message).getText());
			Harness.waitFor("the error icon", () -> {
				// The list is scrolled to its end on every check, so the new row has a view that
				// can hold the icon.
				list.setSelection(list.getAdapter().getCount() - 1);
				return errorIcon(message.getMessageId()) != null;
			});
			return message.getMessageId();
		}

		/** The error icon on the row of this failed message. */
		View errorIcon(String messageId) {
			for (int i = 0; i < list.getChildCount(); i++) {
				// Only laid-out rows are checked; the first visible position turns a child index
				// into an adapter position.
				int position = list.getFirstVisiblePosition() + i;
				Object item = list.getAdapter().getItem(position);
				if (item instanceof MessageItem && messageId.equals(((MessageItem) item).getMessage().getMessageId())) {
					for (android.widget.ImageView icon : views(list.getChildAt(i), android.widget.ImageView.class)) {
						// The first shown, clickable ImageView in the row is taken as its error
						// icon.
						if (icon.isShown() && icon.isClickable()) {
							return icon;
						}
					}
				}
			}
			return null;
		}

		/** A finger drags the list down at its top, which asks for older messages. */
		void scrollToTop() throws Exception {
			list.setSelection(0);
			Harness.idle();
			long now = SystemClock.uptimeMillis();
			float x = list.getWidth() / 2f;
			list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 10, 0));
			for (int i = 1; i <= 10; i++) {
				// The finger moves 20 px every 10 ms, from y 30 to 210, then lifts at 210.
				list.dispatchTouchEvent(MotionEvent.obtain(now, now + i * 10, MotionEvent.ACTION_MOVE, x, 10 + i * 20, 0));
			}
			list.dispatchTouchEvent(MotionEvent.obtain(now, now + 200, MotionEvent.ACTION_UP, x, 210, 0));
			Harness.idle();
		}

		void close() throws Exception {
			((ViewGroup) content(fragment)).getChildAt(0).performClick();
			Harness.idle();
		}

		MessageItem item(String messageId) {
			for (int i = 0; i < list.getAdapter().getCount(); i++) {
				Object item = list.getAdapter().getItem(i);
				if (item instanceof MessageItem && messageId.equals(((MessageItem) item).getMessage().getMessageId())) {
					return (MessageItem) item;
				}
			}
			return null;
		}

		/** The row of the message shows it sent: its time instead of "Sending...". */
		void waitSent(final String messageId) throws Exception {
			// the status changes first, the row when the list hears of it
			Harness.waitFor("sent " + messageId, () -> {
				// The list is scrolled to its end each time, so the message's row is rebuilt with
				// its new status.
				list.setSelection(list.getAdapter().getCount() - 1);
				// Status 0 counts as sent, and no visible "Sending..." may be left anywhere in the
				// list.
				return item(messageId) != null && item(messageId).getMessage().getStatus() == 0
						&& withText(list, "Sending...") == null;
			});
			assertNotNull(item(messageId).getMessage().getTimestamp());
		}

		MessageItem pending() {
			for (int i = 0; i < list.getAdapter().getCount(); i++) {
				Object item = list.getAdapter().getItem(i);
				// Returns the first row whose message is still sending, or null when none is.
				if (item instanceof MessageItem && ((MessageItem) item).getMessage().getStatus() == 1) {
					return (MessageItem) item;
				}
			}
			return null;
		}

		View lastPlayButton() {
			list.setSelection(list.getAdapter().getCount() - 1);
			Harness.idle();
			List<com.torderio.android.chat.widget.ProgressPieView> buttons = views(list,
					com.torderio.android.chat.widget.ProgressPieView.class);
			// Only laid-out rows have views, so this is the last visible play button after
			// scrolling to the end.
			return buttons.isEmpty() ? null : buttons.get(buttons.size() - 1);
		}

		/** Holds the voice button for this long (the microphone records meanwhile). */
		void holdVoice(long millis) throws Exception {
			long now = SystemClock.uptimeMillis();
			voice.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
			// Real time passes between down and up, so the recorder and the one-second check see
			// the same length as the events.
			Thread.sleep(millis);
			voice.dispatchTouchEvent(MotionEvent.obtain(now, now + millis, MotionEvent.ACTION_UP, 5, 5, 0));
			Harness.idle();
		}
	}

	/** The messages the device keeps. */
	private class StoredMessages {
		boolean has(String messageId) {
			return com.torderio.android.chat.dao.ConversationManager.getInstance(game).checkMessageExists(messageId);
		}
	}

	private static File png(File file, int color) throws Exception {
		// Every test image is 40×30. The photo assert expects exactly this width and height.
		Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		new Canvas(bitmap).drawColor(color);
		FileOutputStream fos = new FileOutputStream(file);
		// PNG at full quality keeps the colour exact, so the magenta check needs no tolerance.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
		fos.close();
		return file;
	}

	private static int centre(byte[] image) {
		// A download that isn't a decodable image makes decodeByteArray return null, and getPixel
		// then throws.
		Bitmap bitmap = BitmapFactory.decodeByteArray(image, 0, image.length);
		return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
	}

	private static byte[] download(String url) throws Exception {
		InputStream is = new URL(url).openStream();
		java.io.ByteArrayOutputStream os = new java.io.ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		// Reads in 8 KB chunks until read returns -1 at the end of the stream.
		for (int n; (n = is.read(buffer)) != -1;) {
			os.write(buffer, 0, n);
		}
		is.close();
		return os.toByteArray();
	}

	/** The device's camera sensor: a picture is a yellow JPEG frame. */
	@Implements(Camera.class)
	public static class CameraSensor extends ShadowCamera {
		@Implementation
		@Override
		protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
			// The frame is 64×48 yellow, compressed as JPEG at quality 95, which is why the camera
			// assert uses near().
			Bitmap frame = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
			new Canvas(frame).drawColor(Color.YELLOW);
			java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
			frame.compress(Bitmap.CompressFormat.JPEG, 95, bytes);
			// The shutter callback runs first, then the JPEG callback with the frame; the raw
			// callback is never called.
			if (shutter != null) {
				shutter.onShutter();
			}
			if (jpeg != null) {
				jpeg.onPictureTaken(bytes.toByteArray(), null);
			}
		}
	}

	// ---- the screen

	private static <T extends DialogFragment> T shown(final FragmentActivity activity, final String tag, Class<T> type)
			throws Exception {
		Harness.waitFor(tag + " shown", () -> {
			DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
			// A width above zero means the dialog has been laid out, so positions and taps on its
			// views are meaningful.
			return dialog != null && dialog.getView() != null && dialog.getView().getWidth() > 0;
		});
		return type.cast(activity.getSupportFragmentManager().findFragmentByTag(tag));
	}

	/** The dialog's own layout (the SDK's base dialog puts it under the header image). */
	private static View content(DialogFragment dialog) {
		return ((ViewGroup) unwrap(dialog)).getChildAt(0);
	}

	/** The view the dialog's onCreateView made (the support library wraps it in a frame). */
	private static View unwrap(DialogFragment dialog) {
		View view = dialog.getView();
		// The wrapper is recognised by its class name, so the check doesn't depend on that class
		// being public.
		if (view.getClass().getName().equals("android.support.v4.app.NoSaveStateFrameLayout")) {
			view = ((ViewGroup) view).getChildAt(0);
		}
		return view;
	}

	/** The chat home's list of conversations. */
	private static ListView homeList(FragmentActivity activity) {
		return first(content((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("CHAT")), ListView.class);
	}

	private static TopicEntity topic(ListView list, int position) {
		return (TopicEntity) list.getAdapter().getItem(position);
	}

	private static <T extends View> T first(View root, Class<T> type) {
		List<T> all = views(root, type);
		return all.isEmpty() ? null : all.get(0);
	}

	private static List<String> texts(View root) {
		List<String> texts = new ArrayList<String>();
		for (TextView t : views(root, TextView.class)) {
			texts.add(t.getText().toString());
		}
		return texts;
	}

	private static TextView withText(View root, String text) {
		for (TextView t : views(root, TextView.class)) {
			// Matches only visible TextViews with exactly this text; the first in layout order
			// wins.
			if (text.equals(t.getText().toString()) && t.getVisibility() == View.VISIBLE) {
				return t;
			}
		}
		return null;
	}

	/** A finger on the view's middle, as the list it is in receives it. */
	private static void tap(View parent, View view) throws Exception {
		int[] p = new int[2];
		int[] v = new int[2];
		parent.getLocationInWindow(p);
		view.getLocationInWindow(v);
		// The coordinates are the view's middle measured from the parent, because the parent takes
		// the touch in its own coordinates.
		float x = v[0] - p[0] + view.getWidth() / 2f;
		float y = v[1] - p[1] + view.getHeight() / 2f;
		long now = SystemClock.uptimeMillis();
		parent.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		parent.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
		// Advancing the looper 500 ms runs the delayed press and click handling the tap starts.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
	}
}
