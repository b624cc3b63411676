/*
 * Robolectric tests that drive MediaFragment's dialog only through its views. Each test signs a
 * user in against Harness's server, starts the SDK and shows the dialog in a bare
 * FragmentActivity. It then reaches the close button, camera button, tab strip and pager as
 * children 0 to 3 of the tab strip's parent, and a page's grid by clicking its tab. setUp installs
 * MediaScanner as the media store and empties the local photo folder, so the Local page sees only
 * pictures a test writes with photo(). Image loads are awaited with waitWithTime, which also moves
 * the main looper's clock forward.
 */
package com.torderio.android.media;

import static com.torderio.android.Harness.views;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.torderio.android.Harness;
import com.torderio.android.chat.model.DaoManager;
import com.torderio.android.chat.network.UploadTask;
import com.torderio.android.core.TordeRioSDK;
import com.torderio.android.core.data.TordeRioVolley;
import com.torderio.android.core.utility.StorageUtil;
import com.torderio.android.core.view.PagerSlidingTabStrip;
import com.torderio.android.media.widget.ImageViewTouch;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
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
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The media dialog shown by a caller (MediaFragment.newInstance().show(...)) on a plain host
 * activity of a started SDK with a signed-in user, used as the user would, against the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaTest {

	private FragmentActivity activity;
	private File photoDir;
	/**
	 * Set by a test's first sign-in. start signs in only while this is null, so once it is set,
	 * later start calls keep that user whatever name they are given.
	 */
	private String token;
	/**
	 * Kept so a test can ask it how many cursors are still open.
	 */
	private MediaScanner store;

	@Before
	public void setUp() throws Exception {
		Harness.reset();
		Harness.server();
		activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		// Registered under the media store's authority, so the dialog's queries and scan calls for
		// media Uris reach MediaScanner.
		store = Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
		// LOCAL_PHOTO_DIRECTORY is a format string that takes the package name.
		photoDir = new File(String.format(StorageUtil.LOCAL_PHOTO_DIRECTORY, activity.getPackageName()));
		// listFiles gives null when the folder does not exist yet, and the loop condition checks
		// for that before indexing.
		File[] old = photoDir.listFiles();
		for (int i = 0; old != null && i < old.length; i++) {
			old[i].delete();
		}
	}

	@After
	public void tearDown() throws Exception {
		Harness.reset();
	}

	/** The dialog: close and camera buttons over the Local and Online tabs; a tab opens its page, close closes. */
	@Test
	public void dialogShowsTabsOverTheTwoPagesAndCloses() throws Exception {
		MediaFragment media = show("alice");
		ViewGroup content = content(media);
		// The tab strip's TextViews are its tabs, in page order.
		List<TextView> tabs = views(content.getChildAt(2), TextView.class);
		assertEquals("Local", tabs.get(0).getText().toString());
		assertEquals("Online", tabs.get(1).getText().toString());
		ViewPager pager = (ViewPager) content.getChildAt(3);
		tabs.get(1).performClick();
		assertEquals(1, pager.getCurrentItem());

		// The close click only dismisses; idling lets the fragment transaction commit before the
		// manager is searched for the tag.
		content.getChildAt(0).performClick(); // close
		Harness.idle();
		assertNull(activity.getSupportFragmentManager().findFragmentByTag("media"));
	}

	/**
	 * The camera button hands a new file of the local photo folder to the device's camera (the
	 * platform passes it on through the media store); the picture taken shows on the Local page.
	 */
	@Test
	public void cameraButtonHasTheCameraSaveIntoTheLocalFolder() throws Exception {
		MediaFragment media = show("alice");
		content(media).getChildAt(1).performClick();

		Intent capture = shadowOf(activity).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
		// EXTRA_OUTPUT is a content Uri from the media store, so the DATA column of its row gives
		// back the real file path.
		Cursor row = activity.getContentResolver().query((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT),
				new String[] { MediaStore.Images.Media.DATA }, null, null, null);
		assertTrue(row.moveToFirst());
		File output = new File(row.getString(0));
		row.close();
		assertEquals(photoDir, output.getParentFile());
		// Writes the picture the camera would save at that path.
		photo(output.getName(), Color.YELLOW, 40); // the camera's picture

		media.dismiss();
		// The dialog is shown again so the Local page reads the folder anew; show() without a name
		// skips start, since the SDK is already running.
		final GridView grid = grid(show(), 0);
		assertEquals(1, grid.getAdapter().getCount());
		waitWithTime("the picture", () -> centre(grid.getChildAt(0)) == Color.YELLOW);
	}

	/** Local: the folder's photos (not its other files) in three columns, each cell its own photo. */
	@Test
	public void localPageShowsEachPhotoOfTheFolderInItsOwnCell() throws Exception {
		photo("1.png", Color.RED, 40);
		photo("2.png", Color.BLUE, 40);
		// Not an image, so it must not get a cell: the count below stays 2.
		new File(photoDir, "notes.txt").createNewFile();

		final GridView grid = grid(show("alice"), 0);
		assertEquals(3, grid.getNumColumns());
		assertEquals(2, grid.getAdapter().getCount());
		// centre returns 0 until a cell shows a bitmap, so this waits until both cells have one.
		Harness.waitFor("both thumbnails", () -> centre(grid.getChildAt(0)) != 0 && centre(grid.getChildAt(1)) != 0);
		((BaseAdapter) grid.getAdapter()).notifyDataSetChanged(); // the cells shown again, from the cache
		Harness.idle();
		List<Integer> colours = new ArrayList<Integer>();
		colours.add(centre(grid.getChildAt(0)));
		colours.add(centre(grid.getChildAt(1)));
		assertTrue(colours.toString(), colours.contains(Color.RED) && colours.contains(Color.BLUE));
		// Every cell queries the media store; a count above 0 means some cursor was left open.
		assertEquals(0, store.openCursors()); // each cell's media store look-up closed
	}

	/** Viewer: a tapped local photo opens fitted in the viewer, and a double tap zooms it. */
	@Test
	public void tappedPhotoOpensZoomableInTheViewer() throws Exception {
		photo("1.png", Color.GREEN, 60);
		GridView grid = grid(show("alice"), 0);
		grid.performItemClick(grid.getChildAt(0), 0, 0);

		final ImageViewTouch image = viewerImage();
		waitWithTime("the photo", () -> image.getDrawable() instanceof BitmapDrawable && image.getWidth() > 0);
		// The bitmap keeps the file's 60 px width, so the viewer holds the photo itself rather
		// than a smaller copy.
		assertEquals(60, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
		float fitted = scale(image);
		// A 60 px photo fitted to the viewer is scaled up, so the fitted scale exceeds 1.
		assertTrue(fitted > 1f);
		long now = SystemClock.uptimeMillis();
		// Two down/up pairs at the same point, 100 ms apart, make one double tap.
		for (int i = 0; i < 2; i++) {
			image.dispatchTouchEvent(MotionEvent.obtain(now, now + 100 * i, MotionEvent.ACTION_DOWN, 50, 50, 0));
			image.dispatchTouchEvent(MotionEvent.obtain(now, now + 100 * i + 10, MotionEvent.ACTION_UP, 50, 50, 0));
		}
		// A double tap doubles the fitted scale, for example 3.0 to 6.0, within 0.01.
		assertEquals(2 * fitted, scale(image), 0.01f);
	}

	/**
	 * A long press offers Share and Delete: Share goes to the companion app's post action, or offers
	 * its install when it is absent; Delete removes the photo.
	 */
	@Test
	public void longPressSharesThroughTheCompanionOrOffersItsInstallAndDeletes() throws Exception {
		File photo = photo("1.png", Color.RED, 40);
		GridView grid = grid(show("alice"), 0);

		// No companion package is installed yet, so Share offers its install instead of starting
		// it.
		choose(grid, 0);
		AlertDialog install = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("You have to install tordeRio first", shadowOf(install).getMessage().toString());
		assertEquals("Install", install.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());

		// the companion app installed, with its post screen
		PackageInfo companion = new PackageInfo();
		companion.packageName = "com.appota.torderio";
		shadowOf(activity.getPackageManager()).installPackage(companion);
		ComponentName post = new ComponentName(companion.packageName, "com.appota.torderio.PostActivity");
		shadowOf(activity.getPackageManager()).addActivityIfNotPresent(post);
		IntentFilter filter = new IntentFilter("com.appota.torderio.action.POST");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataScheme("content");
		shadowOf(activity.getPackageManager()).addIntentFilterForActivity(post, filter);
		choose(grid, 0);
		Intent share = shadowOf(activity).getNextStartedActivity();
		assertEquals("com.appota.torderio.action.POST", share.getAction());
		assertEquals("content", share.getData().getScheme());

		// Item 1 is Delete; the file goes and the adapter empties.
		choose(grid, 1);
		assertTrue(!photo.exists());
		assertEquals(0, grid.getAdapter().getCount());
	}

	/** A user with no photo, on the device or uploaded, sees no_photo_found on both pages. */
	@Test
	public void noPhotoShowsNoPhotoFoundOnBothPages() throws Exception {
		MediaFragment media = show("bob");
		// setUp emptied the folder, so the Local page is empty at once.
		assertEquals("No photo found", emptyText(grid(media, 0)));
		final GridView online = grid(media, 1);
		// The Online page sets its empty view only when the server's answer arrives.
		Harness.waitFor("the answer", () -> online.getEmptyView() != null);
		assertEquals("No photo found", emptyText(online));
	}

	/** The dialog closed while the Online page waits for its answer: the answer reaches no page. */
	@Test
	public void dialogClosedWhileTheOnlinePageWaits() throws Exception {
		// An array so the listener lambda can set it.
		final boolean[] done = new boolean[1];
		start("bob");
		Harness.stopServer();
		// Binds the port without ever accepting, so connections wait in the backlog of 50 and the
		// request gets no answer.
		ServerSocket holding = new ServerSocket(Harness.SERVER_PORT, 50, InetAddress.getByName("127.0.0.1"));
		// Fires when a request to user/photos ends in any way: success, error or cancel.
		TordeRioVolley.getRequestQueue().addRequestFinishedListener(r -> done[0] |= r.getUrl().contains("user/photos"));
		MediaFragment media = show();
		// Opening the Online page sends its request.
		grid(media, 1);
		media.dismiss();
		Harness.idle();
		// Closing the socket ends the waiting request while the dialog is gone. The test passes
		// once that end is seen without an exception from delivering it.
		holding.close(); // the held connection drops
		Harness.waitFor("the request's end", () -> done[0]);
	}

	/** Online: the user's uploads, newest first, more on scrolling; a tap opens one in the viewer. */
	@Test
	public void onlinePageShowsTheUploadsMoreOnScrollingAndOpensOne() throws Exception {
		// Signing in first gives the token the uploads need; show("alice") below then keeps it.
		token = Harness.signIn(activity, "alice", "alice123");
		for (int i = 0; i < 21; i++) {
			// Uploads 21 pictures of widths 30 to 50; the last, upload20, is 50 px wide. Each file
			// is deleted so the Local page stays empty.
			File file = photo("upload" + i + ".png", i == 20 ? Color.MAGENTA : Color.GRAY, 30 + i);
			assertTrue(new JSONObject(UploadTask.uploadAttachment(file.getPath(), "image", token, "")).getBoolean("status"));
			file.delete();
		}
		final GridView grid = grid(show("alice"), 1);
		// The first page holds 20 uploads.
		Harness.waitFor("the first page", () -> grid.getAdapter().getCount() == 20);
		// Selecting the 20th item scrolls to the end of the list, which asks for the next page,
		// bringing the count to 21.
		grid.setSelection(19);
		Harness.waitFor("the next page", () -> grid.getAdapter().getCount() == 21);

		grid.setSelection(0);
		Harness.idle();
		// Newest first means cell 0 is upload20, which is why the viewer's bitmap is 50 px wide.
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		final ImageViewTouch image = viewerImage();
		waitWithTime("the photo", () -> image.getDrawable() instanceof BitmapDrawable);
		assertEquals(50, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
	}

	/** A failed request (the server drops the connection) shows request_error on the Online page. */
	@Test
	public void failedRequestShowsRequestError() throws Exception {
		start("alice");
		Harness.stopServer();
		final ServerSocket dropping = new ServerSocket(Harness.SERVER_PORT, 50, InetAddress.getByName("127.0.0.1"));
		// Accepts each connection and closes it at once, so every request fails. accept throws
		// once dropping is closed in the finally, which ends the thread.
		new Thread(() -> {
			try {
				while (true) {
					dropping.accept().close();
				}
			} catch (IOException closed) {
				// the test is over
			}
		}).start();
		try {
			final GridView online = grid(show(), 1);
			Harness.waitFor("the error", () -> online.getEmptyView() != null);
			assertEquals("The request failed", emptyText(online));
		} finally {
			dropping.close();
		}
	}

	// ---- the user and the dialog

	/** A started SDK with the user signed in; a caller shows the media dialog. */
	private MediaFragment show(String username) throws Exception {
		start(username);
		return show();
	}

	private void start(String username) throws Exception {
		if (token == null) {
			// The password is the name followed by 123, e.g. alice123.
			token = Harness.signIn(activity, username, username + "123");
		}
		TordeRioSDK.getInstance().initTordeRioSDK(activity, new String[] { "CHAT" }, "", null);
		final DaoManager daoManager = DaoManager.getInstance(activity);
		// Waits until the SDK's texts are stored; without them the empty views would have no "No
		// photo found" text to show.
		Harness.waitFor("the SDK's texts", () -> !daoManager.getStringByKey("no_photo_found", "en").isEmpty());
	}

	private MediaFragment show() {
		MediaFragment media = MediaFragment.newInstance();
		media.show(activity.getSupportFragmentManager(), "media");
		// Lets the dialog's show transaction commit, so getView is set before the caller uses it.
		Harness.idle();
		return media;
	}

	/** Waits while time passes on the device's clock (image loads deliver in batches). */
	private static void waitWithTime(String what, Callable<Boolean> condition) throws Exception {
		Harness.waitFor(what, () -> {
			// Each poll moves the main looper's clock 250 ms, so tasks posted with a delay come
			// due.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
			return condition.call();
		});
	}

	/** The dialog's own content: close, camera, tab strip, pager. */
	private static ViewGroup content(MediaFragment media) {
		// The first tab strip's parent holds the dialog's four controls in a fixed order.
		return (ViewGroup) views(media.getView(), PagerSlidingTabStrip.class).get(0).getParent();
	}

	/** The grid of a page, once the page has been opened through its tab. */
	private GridView grid(MediaFragment media, int page) throws Exception {
		ViewPager pager = (ViewPager) content(media).getChildAt(3);
		views(content(media).getChildAt(2), TextView.class).get(page).performClick();
		Harness.idle();
		final View root = media.getChildFragmentManager()
				.findFragmentByTag("android:switcher:" + pager.getId() + ":" + page).getView();
		// Waits until the page has set its grid's adapter, since pages load after the tab click.
		Harness.waitFor("the page's grid", () -> views(root, GridView.class).get(0).getAdapter() != null);
		return views(root, GridView.class).get(0);
	}

	private ImageViewTouch viewerImage() throws Exception {
		Harness.idle();
		// The viewer is added to the activity's own fragment manager, not the dialog's, under the
		// tag PHOTO_VIEWER.
		PhotoViewerFragment viewer = (PhotoViewerFragment) activity.getSupportFragmentManager()
				.findFragmentByTag("PHOTO_VIEWER");
		assertNotNull(viewer);
		return views(viewer.getView(), ImageViewTouch.class).get(0);
	}

	/** Long-presses the cell and picks the item (0 Share, 1 Delete). */
	private static void choose(GridView grid, int item) {
		// Calls the listener directly on cell 0, so every option is taken for the first photo.
		grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(0), 0, 0);
		AlertDialog options = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(options).clickOnItem(item);
		Harness.idle();
	}

	private static String emptyText(GridView grid) {
		assertNotNull(grid.getEmptyView());
		// The empty view must be present and visible, not just set.
		assertEquals(View.VISIBLE, grid.getEmptyView().getVisibility());
		return ((TextView) grid.getEmptyView()).getText().toString();
	}

	// ---- pictures

	private File photo(String name, int colour, int width) throws Exception {
		photoDir.mkdirs();
		File file = new File(photoDir, name);
		// A square bitmap width px on each side, filled with one colour, so any pixel identifies
		// the photo.
		Bitmap bitmap = Bitmap.createBitmap(width, width, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(colour);
		FileOutputStream os = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
		os.close();
		return file;
	}

	/** The colour at the centre of a cell's image, 0 while it shows none. */
	private static int centre(View cell) {
		ImageView image = views(cell, ImageView.class).get(0);
		Drawable drawable = image.getDrawable();
		Bitmap bitmap = drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap() : null;
		if (bitmap == null) {
			return 0;
		}
		int pixel = bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
		// Drops the pixel's alpha: 0x80FF0000 becomes 0xFFFF0000, which equals Color.RED. A shown
		// image therefore never yields 0.
		return Color.rgb(Color.red(pixel), Color.green(pixel), Color.blue(pixel));
	}

	private static float scale(ImageView image) {
		float[] values = new float[9];
		image.getImageMatrix().getValues(values);
		// Index 0 is the matrix's x scale, the zoom factor when the image is not rotated.
		return values[0];
	}
}
