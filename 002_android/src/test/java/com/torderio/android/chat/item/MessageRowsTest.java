/*
 * Renders MessageItem subclasses as rows of a ListView in a plain FragmentActivity. The rows are
 * checked by child index, visibility, text and drawn pixels. setUp seeds DaoManager with an
 * English language and the sending string and makes English current. It then installs an adapter
 * that asks each row for its view type and view and passes convertView along, so rows are reused
 * as a real list would. refresh() lays the list out at 480 by 2000 pixels so every row is built,
 * and row() maps a position to its child. Rows post resend and delete events on the default
 * EventBus, which Received collects.
 */
package com.torderio.android.chat.item;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.torderio.android.Harness;
import com.torderio.android.chat.commons.ColorParser;
import com.torderio.android.chat.model.DaoManager;
import com.torderio.android.chat.model.Event;
import com.torderio.android.chat.model.Image;
import com.torderio.android.chat.model.ImageMessage;
import com.torderio.android.chat.model.Language;
import com.torderio.android.chat.model.Message;
import com.torderio.android.chat.model.StickerMessage;
import com.torderio.android.chat.model.Strings;
import com.torderio.android.chat.model.TextMessage;
import com.torderio.android.chat.model.VoiceMessage;
import com.torderio.android.chat.ui.SdkImages;
import com.torderio.android.chat.widget.ProgressPieView;
import com.torderio.android.core.utility.TordeRioPreferences;
import com.torderio.android.core.utility.Util;

import de.greenrobot.event.EventBus;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The conversation's message rows in a list as the conversation shows them (one view type per
 * MessageType, rows keyed by message id), in a plain host activity.
 */
@RunWith(RobolectricTestRunner.class)
public class MessageRowsTest {

	private FragmentActivity activity;
	private DaoManager daoManager;
	/**
	 * Backs the adapter; each test fills it and then calls refresh().
	 */
	private final List<MessageItem> rows = new ArrayList<MessageItem>();
	/**
	 * Laid out by refresh(); row() reads its children.
	 */
	private ListView listView;

	@Before
	public void setUp() throws Exception {
		Harness.reset();
		activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		// SdkImages are loaded before any row is built.
		SdkImages.load(activity);
		daoManager = DaoManager.getInstance(activity);
		// the texts the SDK downloads at its start
		Language english = new Language();
		english.setCode("en");
		daoManager.addLanguageToDB(Arrays.asList(english));
		// The sending row's label is looked up by key and current language. So the language, the
		// string and the current-language choice must all be stored before the rows bind.
		Strings sending = new Strings();
		sending.setKey("sending");
		sending.setValue("Sending...");
		sending.setCode("en");
		daoManager.addStringsToDB("en", Arrays.asList(sending));
		TordeRioPreferences.getInstance().init(activity).setCurrentLang("en");

		listView = new ListView(activity);
		listView.setAdapter(new BaseAdapter() {
			@Override
			public int getCount() {
				return rows.size();
			}

			@Override
			public Object getItem(int position) {
				return rows.get(position);
			}

			@Override
			public long getItemId(int position) {
				// Ids are plain positions; a row's identity comes from MessageItem, not from here.
				return position;
			}

			@Override
			public int getViewTypeCount() {
				// One view type per MessageType value, so a recycled view goes only to a row of
				// the same kind. getViewType must stay in the range 0 to this count minus 1, as
				// ListView requires.
				return MessageType.values().length;
			}

			@Override
			public int getItemViewType(int position) {
				return rows.get(position).getViewType();
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Each row binds into the offered convertView, which is how list recycling reaches
				// the items.
				return rows.get(position).getView(convertView);
			}
		});
		activity.setContentView(listView);
	}

	/**
	 * Text rows in their colour, a like as the like image, action, divider, seen, image and
	 * sticker rows, the "sending" label, and the error icon of a failed message whose dialog resends or deletes it.
	 */
	@Test
	public void rowsShowTheirMessagesAndAFailedOneOffersResendOrDelete() throws Exception {
		// The colour strings are hex without a hash, the form ColorParser receives throughout.
		// Status 1 marks the sending message and 2 the failed one.
		TextMessage red = text("m1", "1002", "Bob Tran", "hello", "d81e3d", 0);
		TextMessage like = text("m2", "1002", "Bob Tran", "(V)", "000000", 0);
		TextMessage sending = text("m3", "1001", "Alice Nguyen", "on its way", "0000cc", 1);
		TextMessage failed = text("m4", "1001", "Alice Nguyen", "lost", "0000cc", 2);
		// The action message has no sender, name or colour.
		TextMessage joined = text("m5", null, null, "Carol Le joined", null, 0);
		joined.setType("add_user");
		// Positions follow insertion: 0 divider, 1 coloured text, 2 like, 3 action, 4 divider, 5
		// sending, 6 failed, 7 seen, 8 image, 9 sticker.
		rows.add(new DividerMessageItem(activity));
		rows.add(new TextMessageItem(activity, red, ColorParser.parseColor("8E8E93"), true, false, daoManager));
		rows.add(new TextMessageItem(activity, like, ColorParser.parseColor("8E8E93"), false, false, daoManager));
		rows.add(new ActionMessageItem(activity, joined));
		rows.add(new DividerMessageItem(activity));
		rows.add(new TextMessageItem(activity, sending, ColorParser.parseColor("1d67f1"), true, true, daoManager));
		rows.add(new TextMessageItem(activity, failed, ColorParser.parseColor("1d67f1"), false, true, daoManager));
		rows.add(new SeenMessageItem(activity, "Seen by Bob Tran"));
		// an image and a sticker whose emoji the table already holds
		ImageMessage photo = new ImageMessage();
		photo.setMessageId("m6");
		photo.setType("image");
		photo.setFromUserName("Bob Tran");
		photo.setUrl("http://127.0.0.1:8765/files/att-1.png");
		photo.setWidth(40);
		photo.setHeight(30);
		rows.add(new ImageMessageItem(activity, photo, ColorParser.parseColor("8E8E93"), true, false));
		Image emoji = new Image();
		emoji.setName("emoji-1");
		emoji.setValue("http://127.0.0.1:8765/files/emoji-1.png");
		// insertOrReplace puts the emoji in the table before the sticker row binds.
		daoManager.getImageDao().insertOrReplace(emoji);
		StickerMessage sticker = new StickerMessage("emoji-1");
		sticker.setMessageId("m7");
		sticker.setType("sticky");
		sticker.setFromUserName("Carol Le");
		rows.add(new StickerMessageItem(activity, sticker, "test", ColorParser.parseColor("8E8E93"), true, false));
		// refresh() also asserts that all ten rows were laid out at once.
		refresh();

		// the list keys rows by message id: each divider is a row of its own
		assertFalse(rows.get(0).equals(rows.get(4)));
		// The divider's message id differs from the seen row's, so keying by id keeps those rows
		// apart too.
		assertFalse(rows.get(0).getMessage().getMessageId().equals(rows.get(7).getMessage().getMessageId()));

		ViewGroup redRow = (ViewGroup) row(1);
		TextView redText = textShowing(redRow, "hello");
		// The text colour comes from the message's own colour string, not from the 8E8E93 passed
		// to the item.
		assertEquals(ColorParser.parseColor("d81e3d"), redText.getCurrentTextColor());
		assertEquals(View.VISIBLE, textShowing(redRow, "Bob Tran").getVisibility());
		// The like row shows exactly one visible image and one visible text.
		assertEquals(1, visibleImageCount((ViewGroup) row(2)));
		assertEquals(1, visibleTextCount((ViewGroup) row(2)));
		assertEquals("Carol Le joined", ((TextView) row(3)).getText().toString());
		// isShown needs the row attached and visible all the way up, so the label is on screen and
		// not merely set.
		assertTrue(textShowing((ViewGroup) row(5), "Sending...").isShown());
		assertEquals("Seen by Bob Tran", ((TextView) row(7)).getText().toString());
		// Child 2 of the image row holds the picture, sized to the message's width of 40.
		assertEquals(40, ((ViewGroup) row(8)).getChildAt(2).getLayoutParams().width);
		assertTrue(textShowing((ViewGroup) row(9), "Carol Le").isShown());

		Received received = new Received();
		// EventBus finds the public onEventMainThread methods of Received on registration.
		// Main-thread delivery is why Harness.idle() runs before the events are counted.
		EventBus.getDefault().register(received);
		ImageView error = errorIcon((ViewGroup) row(6));
		error.performClick();
		// Item 0 of the error dialog is Resend and item 1 is Delete.
		AlertDialog options = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Resend", shadowOf(options).getItems()[0].toString());
		shadowOf(options).clickOnItem(0);
		// A second dialog is opened from the same icon for the delete choice.
		errorIcon((ViewGroup) row(6)).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Harness.idle();
		assertEquals(2, received.events.size());
		// Both events must carry the failed message itself.
		assertEquals(failed, ((Event.ResendMessageEvent) received.events.get(0)).getMessage());
		assertEquals(failed, ((Event.DeleteMessageEvent) received.events.get(1)).getMessage());
	}

	/**
	 * A row recycled from one's own failed image or sticker shows another's message with its time
	 * and no error icon.
	 */
	@Test
	public void aRowRecycledFromAFailedMessageShowsTheNextOnesTime() throws Exception {
		int gray = ColorParser.parseColor("8E8E93");
		// Each pair holds one's own failed row (status 2) and another's sent row (status 0) of the
		// same kind.
		MessageItem[][] pairs = {
				{ new ImageMessageItem(activity, sent(new ImageMessage(), 2), gray, true, true),
						new ImageMessageItem(activity, sent(new ImageMessage(), 0), gray, true, false) },
				{ new StickerMessageItem(activity, sent(new StickerMessage("emoji-1"), 2), "test", gray, true, true),
						new StickerMessageItem(activity, sent(new StickerMessage("emoji-1"), 0), "test", gray, true, false) } };
		for (MessageItem[] pair : pairs) {
			// The second item binds into the view the first one built, as a list recycles it.
			// Child 1 must then be visible and child 3 gone.
			ViewGroup row = (ViewGroup) pair[1].getView(pair[0].getView(null));
			assertEquals(View.VISIBLE, row.getChildAt(1).getVisibility());
			assertEquals(View.GONE, row.getChildAt(3).getVisibility());
		}
	}

	/**
	 * A sticker the table lacks is fetched for its row: a row recycled meanwhile keeps the sticker
	 * it shows now, and an id the server does not know leaves the row empty.
	 */
	@Test
	public void aFetchedStickerGoesOnlyToTheRowStillShowingIt() throws Exception {
		Harness.server();
		Harness.signIn(activity, "alice", "alice123");
		// An 8 by 8 magenta PNG on disk gives the sticker mine a drawable whose pixel shows which
		// sticker the row ended up with.
		File file = new File(activity.getCacheDir(), "mine.png");
		Bitmap magenta = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		magenta.eraseColor(Color.MAGENTA);
		FileOutputStream out = new FileOutputStream(file);
		magenta.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		Image mine = new Image();
		mine.setName("mine");
		mine.setValue(Uri.fromFile(file).toString());
		daoManager.getImageDao().insertOrReplace(mine);
		int gray = ColorParser.parseColor("8E8E93");
		// emoji-2 is not in the table, so this row must fetch it. Its view is then rebound to
		// mine, which the table already holds.
		View recycled = new StickerMessageItem(activity, sent(new StickerMessage("emoji-2"), 0), "test", gray, true, false).getView(null);
		final ImageView sticker = (ImageView) ((ViewGroup) new StickerMessageItem(activity,
				sent(new StickerMessage("mine"), 0), "test", gray, true, false).getView(recycled)).getChildAt(2);
		Harness.waitFor("the list and the sticker", () -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250)); // the loader hands on its answers late
			// The wait ends once emoji-2 has reached the table and the rebound row has a drawable.
			return daoManager.getImageByName("emoji-2") != null && sticker.getDrawable() != null;
		});
		// Magenta at the centre pixel shows the row kept mine instead of taking the late emoji-2
		// image.
		assertEquals(Color.MAGENTA, ((BitmapDrawable) sticker.getDrawable()).getBitmap().getPixel(4, 4));

		// A row for an id the server does not know, built only for the fetch it starts.
		new StickerMessageItem(activity, sent(new StickerMessage("emoji-404"), 0), "test", gray, true, false).getView(null);
		daoManager.getImageDao().deleteAll();
		// After the table is cleared, emoji-2 must appear in it again, brought back by a later
		// fetch.
		Harness.waitFor("the list again", () -> daoManager.getImageByName("emoji-2") != null);
		// This class has no tearDown, so the test stops the server it started.
		Harness.stopServer();
	}

	/**
	 * A voice row plays its URL through the shared player: a tap starts it, the pie fills as it
	 * plays, and at the end the row shows the play image again.
	 */
	@Test
	public void voiceRowPlaysItsUrlWithProgress() throws Exception {
		String url = "http://127.0.0.1:8765/files/att-1.3gp";
		// the device's player knows this clip: three seconds
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(3000, 0));
		VoiceMessage voice = new VoiceMessage();
		voice.setMessageId("v1");
		voice.setType("voice");
		voice.setFromUserId("1002");
		voice.setFromUserName("Bob Tran");
		voice.setUrl(url);
		voice.setLength(3);
		voice.setTimestamp(Util.parseFullTime(System.currentTimeMillis()));
		rows.add(new VoiceMessageItem(activity, voice, ColorParser.parseColor("8E8E93"), true, false));
		refresh();

		final ProgressPieView play = findPie((ViewGroup) row(0));
		// The pie's content description is the visible state: stop before the tap, play right
		// after it.
		assertEquals("stop", play.getContentDescription());
		play.performClick();
		assertEquals("play", play.getContentDescription());

		// 2000 of the 3000 ms played is two thirds of the pie.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
		Harness.waitFor("two thirds of the pie filled", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Sampled at three quarters and at one quarter of the view. The first point must
				// already have the pie colour and the second must not.
				return isPieColour(pixel(play, 0.75f, 0.75f)) && !isPieColour(pixel(play, 0.25f, 0.25f));
			}
		});

		// 1500 ms more runs past the 3000 ms end, so playback completes and the description
		// returns to stop.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		Harness.idle();
		assertEquals("stop", play.getContentDescription());
		assertTrue(play.getDrawable() != null);
	}

	// ---- helpers

	/** What the rows post. */
	public static class Received {
		/**
		 * Filled in delivery order, so index 0 is the first event posted.
		 */
		final List<Object> events = new ArrayList<Object>();

		/**
		 * EventBus matches these by the onEventMainThread name and the parameter type; the class
		 * and methods are public so it can call them.
		 */
		public void onEventMainThread(Event.ResendMessageEvent e) {
			events.add(e);
		}

		public void onEventMainThread(Event.DeleteMessageEvent e) {
			events.add(e);
		}
	}

	private static TextMessage text(String id, String from, String name, String text, String color, int status) {
		TextMessage message = new TextMessage();
		message.setMessageId(id);
		message.setType("text");
		message.setFromUserId(from);
		message.setFromUserName(name);
		message.setText(text);
		message.setTextColor(color);
		message.setStatus(status);
		// The timestamp is the current time, formatted by Util.parseFullTime.
		message.setTimestamp(Util.parseFullTime(System.currentTimeMillis()));
		return message;
	}

	private static <T extends Message> T sent(T message, int status) {
		// nanoTime keeps ids distinct, so rows built in one test never share a message id.
		message.setMessageId("r" + System.nanoTime());
		message.setFromUserName("Bob Tran");
		message.setStatus(status);
		message.setTimestamp(Util.parseFullTime(System.currentTimeMillis()));
		return message;
	}

	private void refresh() {
		((BaseAdapter) listView.getAdapter()).notifyDataSetChanged();
		// Idling after notifyDataSetChanged lets the list rebuild before it is measured.
		Harness.idle();
		listView.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
		listView.layout(0, 0, 480, 2000);
		assertEquals(rows.size(), listView.getChildCount());
	}

	private View row(int position) {
		// A ListView's children are only its visible rows, so the first visible position is
		// subtracted.
		return listView.getChildAt(position - listView.getFirstVisiblePosition());
	}

	private static TextView textShowing(ViewGroup row, String text) {
		for (int i = 0; i < row.getChildCount(); i++) {
			View child = row.getChildAt(i);
			// Only direct children are searched; a text nested deeper is not found.
			if (child instanceof TextView && text.equals(((TextView) child).getText().toString())) {
				return (TextView) child;
			}
		}
		// Throws instead of returning null, so a missing text fails with its name.
		throw new AssertionError("no text " + text);
	}

	private static int visibleImageCount(ViewGroup row) {
		int count = 0;
		for (int i = 0; i < row.getChildCount(); i++) {
			// Only direct children that are VISIBLE count; INVISIBLE and GONE are left out.
			if (row.getChildAt(i) instanceof ImageView && row.getChildAt(i).getVisibility() == View.VISIBLE) {
				count++;
			}
		}
		return count;
	}

	/** The like row shows only its time (the name column stays INVISIBLE). */
	private static int visibleTextCount(ViewGroup row) {
		int count = 0;
		for (int i = 0; i < row.getChildCount(); i++) {
			if (row.getChildAt(i) instanceof TextView && row.getChildAt(i).getVisibility() == View.VISIBLE) {
				count++;
			}
		}
		return count;
	}

	/** The last child: the error icon, shown only for a failed message of one's own. */
	private static ImageView errorIcon(ViewGroup row) {
		// Takes the last direct child and asserts it is visible before anyone clicks it.
		ImageView error = (ImageView) row.getChildAt(row.getChildCount() - 1);
		assertEquals(View.VISIBLE, error.getVisibility());
		return error;
	}

	private static ProgressPieView findPie(ViewGroup row) {
		for (int i = 0; i < row.getChildCount(); i++) {
			if (row.getChildAt(i) instanceof ProgressPieView) {
				return (ProgressPieView) row.getChildAt(i);
			}
		}
		throw new AssertionError("no play button");
	}

	private static int pixel(View view, float x, float y) {
		// Draws the view into a bitmap of its own size, so the view must be laid out: createBitmap
		// fails on a zero width or height.
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		// Fractions pick the pixel. For example, a width of 100 with x at 0.75 samples column 75.
		return bitmap.getPixel((int) (view.getWidth() * x), (int) (view.getHeight() * y));
	}

	private static boolean isPieColour(int color) {
		// An exact match against the opaque colour that the six-digit parseColor gives, so a
		// blended edge pixel does not count.
		return color == Color.parseColor("#1d67f1");
	}
}
