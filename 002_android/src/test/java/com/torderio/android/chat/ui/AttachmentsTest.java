/*
 * Drives the chat's attachment dialogs (sticker holder, photo picker, floating camera), the voice
 * player and attachment upload under Robolectric. Each is checked through the events it posts on
 * the default EventBus and through what it leaves in the database, the media store and the server.
 * setUp resets the harness, builds a bare FragmentActivity, preloads the SDK images and registers
 * a Received collector, so each test reads only the events its own actions posted. Dialogs are
 * shown through the activity's support fragment manager. Most steps poll with Harness.waitFor
 * until a view is laid out or filled, rather than assuming a fixed timing.
 */
package com.torderio.android.chat.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.torderio.android.Harness;
import com.torderio.android.chat.commons.SingletonMediaPlayer;
import com.torderio.android.chat.model.DaoManager;
import com.torderio.android.chat.model.Event;
import com.torderio.android.chat.network.UploadTask;
import com.torderio.android.chat.widget.ProgressPieView;
import com.torderio.android.core.camera.CameraView;
import com.torderio.android.core.data.TordeRioWS;
import com.torderio.android.core.utility.TordeRioPreferences;
import com.torderio.android.core.utility.Util;
import com.torderio.android.core.view.hlistview.HListView;

import de.greenrobot.event.EventBus;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The chat's attachment dialogs shown from a plain host activity, with the device's camera, media
 * store and scanner set up as a device would, and the upload to the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class AttachmentsTest {

	private FragmentActivity activity;
	private Received received;

	@Before
	public void setUp() throws Exception {
		Harness.reset();
		activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		// Fills the Image table before any dialog is shown, as the SDK's first start would.
		SdkImages.load(activity);
		received = new Received();
		// The collector is registered before any dialog exists so that no posted event is missed;
		// Received.only then checks that exactly one arrived.
		EventBus.getDefault().register(received);
	}

	@After
	public void tearDown() {
		Harness.stopServer();
	}

	/**
	 * The sticker holder shows the user's two packs as icon tabs over grids; a tap posts the
	 * sticker's id and closes it. The packs stay in the database, so it shows them again with the
	 * server gone.
	 */
	@Test
	public void stickerHolderShowsMyPacksAndPostsTheTappedSticker() throws Exception {
		// signIn stores the access token in preferences before the holder is shown.
		Harness.server();
		signIn(activity, "alice", "alice123");

		StickerHolderFragment holder = StickerHolderFragment.newInstance(null);
		holder.show(activity.getSupportFragmentManager(), "sticker");
		final ViewGroup root = (ViewGroup) waitForView(holder);
		Harness.waitFor("tabs and pages", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return root.getChildCount() == 2;
			}
		});
		// The root's first child wraps the tab strip and its second child is the pager; two tabs
		// and two pages match the user's two packs.
		ViewGroup tabs = (ViewGroup) ((ViewGroup) root.getChildAt(0)).getChildAt(0);
		assertEquals(2, tabs.getChildCount());
		ViewPager pager = (ViewPager) root.getChildAt(1);
		assertEquals(2, pager.getAdapter().getCount());
		// The pager's first child is the first pack's grid; its cells appear only after the
		// stickers are bound, hence the wait.
		final GridView grid = (GridView) pager.getChildAt(0);
		Harness.waitFor("sticker cells", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return grid.getChildCount() > 0;
			}
		});

		// Tapping the first cell should post that sticker's id and dismiss the dialog, so its tag
		// no longer finds a fragment.
		grid.getChildAt(0).performClick();
		Harness.idle();
		assertEquals("emoji-1", ((Event.StickerClickEvent) received.only(Event.StickerClickEvent.class)).getStickerId());
		assertNull(activity.getSupportFragmentManager().findFragmentByTag("sticker"));
		DaoManager daoManager = DaoManager.getInstance(activity);
		// The two packs and their twelve stickers are now stored, which is what lets the second
		// holder work without the server.
		assertEquals(2, daoManager.getStickerPackDao().count());
		assertEquals(12, daoManager.getStickerDao().count());

		// With the server stopped, the second holder can only fill its two pages from the stored
		// packs.
		Harness.stopServer();
		StickerHolderFragment again = StickerHolderFragment.newInstance(null);
		again.show(activity.getSupportFragmentManager(), "sticker");
		final ViewGroup cachedRoot = (ViewGroup) waitForView(again);
		Harness.waitFor("cached packs", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return cachedRoot.getChildCount() == 2
						&& ((ViewPager) cachedRoot.getChildAt(1)).getAdapter().getCount() == 2;
			}
		});
	}

	/**
	 * The photo picker lists the device's images newest first (read from the media store); a tap
	 * posts the image's id and closes it.
	 */
	@Test
	public void photoPickerListsNewestFirstAndPostsTheTappedPhoto() throws Exception {
		// Registers MediaStoreProvider under the media store's authority, so the picker's queries
		// reach its in-memory images table.
		Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
		File dir = activity.getExternalFilesDir(null);
		// Images go in out of time order (100000, 300000, then 200000 ms), so insertion order
		// would put new.png second; newest-first order must put it at the head.
		MediaStoreProvider.addImage(activity.getContentResolver(), png(new File(dir, "old.png"), Color.RED), 100000L);
		long newest = MediaStoreProvider.addImage(activity.getContentResolver(), png(new File(dir, "new.png"), Color.GREEN), 300000L);
		MediaStoreProvider.addImage(activity.getContentResolver(), png(new File(dir, "mid.png"), Color.BLUE), 200000L);

		PhotoPickerFragment picker = PhotoPickerFragment.newInstance();
		picker.show(activity.getSupportFragmentManager(), "photoPickerFragment");
		// Waiting for a non-zero row width makes sure the rows are laid out, so the tap below
		// lands inside the first one.
		final HListView list = (HListView) waitForView(picker);
		Harness.waitFor("photos listed", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return list.getChildCount() > 0 && list.getChildAt(0).getWidth() > 0;
			}
		});

		View first = list.getChildAt(0);
		// A down and an up at the centre of the first row, which holds the newest image.
		tap(list, first.getLeft() + first.getWidth() / 2, first.getTop() + first.getHeight() / 2);
		Harness.idle();
		assertEquals(newest, ((Event.SelectPhotoEvent) received.only(Event.SelectPhotoEvent.class)).getId());
		assertNull(activity.getSupportFragmentManager().findFragmentByTag("photoPickerFragment"));
	}

	/**
	 * The floating camera opens the front camera (the preference's default); the switch button
	 * reopens it on the back one (and remembers that); the take-picture button saves the picture and has it scanned, and once
	 * the scanner has added it to the media store the camera posts its id and closes.
	 */
	@Test
	public void floatingCameraSwitchesCameraAndPostsTheSavedPicture() throws Exception {
		// The returned provider is kept so the test can check later that every cursor the camera
		// queried was closed.
		MediaStoreProvider store = Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
		// Camera 0 faces back and camera 1 faces front, so the last opened id tells which way the
		// camera looks.
		addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
		addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT);

		// opened as the conversation opens it
		TordeRioPreferences preferences = TordeRioPreferences.getInstance().init(activity);
		FloatCameraFragment camera = FloatCameraFragment.newInstance(preferences.isUseFrontCamera());
		camera.show(activity.getSupportFragmentManager(), "camera");
		ViewGroup parent = (ViewGroup) waitForView(camera);
		// Child 0 is the preview; the clicks below use child 2 as the switch button and child 1 as
		// the take-picture button.
		assertTrue(parent.getChildAt(0) instanceof CameraView);
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());

		parent.getChildAt(2).performClick();
		Harness.idle();
		// Switching replaces the fragment under the same tag with a new instance, so the test
		// looks it up again instead of keeping camera.
		final FloatCameraFragment back = (FloatCameraFragment) activity.getSupportFragmentManager().findFragmentByTag("camera");
		assertNotSame(camera, back);
		assertEquals(0, ShadowCamera.getLastOpenedCameraId());
		assertFalse(preferences.isUseFrontCamera());

		((ViewGroup) content(back)).getChildAt(1).performClick();
		// The take-picture click does not hand the file to the scanner at once, so the test waits
		// until the scanner shadow has recorded a path.
		Harness.waitFor("the picture handed to the scanner", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return !ShadowMediaScannerConnection.getSavedPaths().isEmpty();
			}
		});
		// The saved file must exist on disk, because the media store row added below points at it.
		String path = ShadowMediaScannerConnection.getSavedPaths().iterator().next();
		assertTrue(new File(path).isFile());

		// the device's scanner adds the file to the media store, then tells the listener
		long id = MediaStoreProvider.addImage(activity.getContentResolver(), new File(path), System.currentTimeMillis());
		back.onScanCompleted(path, null);
		Harness.idle();
		assertEquals(id, ((Event.SelectPhotoEvent) received.only(Event.SelectPhotoEvent.class)).getId());
		assertNull(activity.getSupportFragmentManager().findFragmentByTag("camera"));
		// Zero open cursors means the fragment closed every cursor it got from the provider while
		// resolving the picture.
		assertEquals(0, store.openCursors());
	}

	/**
	 * The voice player: once a second clip starts, only its pie fills; a clip shorter than the pie's
	 * hundred steps plays to its end.
	 */
	@Test
	public void voicePlayerFillsThePieOfTheClipPlayingAndPlaysAShortClip() throws Exception {
		String[] urls = { "http://127.0.0.1/a.3gp", "http://127.0.0.1/b.3gp", "http://127.0.0.1/c.3gp" };
		for (int i = 0; i < 3; i++) {
			// Clips a and b last 3000 ms and clip c lasts 50 ms; the second MediaInfo argument, 0,
			// is the preparation delay.
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(urls[i]), new ShadowMediaPlayer.MediaInfo(i < 2 ? 3000 : 50, 0));
		}
		SingletonMediaPlayer player = SingletonMediaPlayer.getInstance().initMediaPlayer(activity);
		final Pie first = new Pie(activity);
		final Pie second = new Pie(activity);
		player.startPlaying(urls[0], first);
		Harness.idle();
		player.startPlaying(urls[1], second);
		// Advancing the main looper by one second gives the second clip time to report progress to
		// its pie.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		Harness.waitFor("the second pie filling", () -> second.progress > 0);
		// The real-time pause and the idle let any progress still queued for the first clip arrive
		// before the test checks that the first pie reads 0.
		Thread.sleep(200);
		Harness.idle();
		assertEquals(0, first.progress);

		// Clip c lasts 50 ms, so 100 ms of looper time is enough to play it to the end; the first
		// pie is reused for it.
		player.startPlaying(urls[2], first);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		// Once the short clip has finished, the pie's content description is expected to read
		// "stop".
		assertEquals("stop", first.getContentDescription());
	}

	/**
	 * An image and a voice file upload to the stand-in, which answers their attachment data and
	 * serves each file back at the URL it answered.
	 */
	@Test
	public void uploadAttachmentPostsImageAndVoiceAndTheServerServesThemBack() throws Exception {
		Harness.server();
		String token = signIn(activity, "alice", "alice123");
		TordeRioWS.getInstance().initialize(activity);
		File dir = activity.getExternalFilesDir(null);
		// png draws a 40 x 30 image, so the server's answer must report width 40 and height 30.
		File image = png(new File(dir, "shot.png"), Color.MAGENTA);
		File voice = new File(dir, "note.3gp");
		FileOutputStream fos = new FileOutputStream(voice);
		fos.write("voice bytes".getBytes("UTF-8"));
		fos.close();

		JSONObject imageAnswer = new JSONObject(UploadTask.uploadAttachment(image.getPath(), "image", token, "group-1"));
		assertTrue(imageAnswer.getBoolean("status"));
		JSONObject imageData = imageAnswer.getJSONObject("data");
		assertEquals(40, imageData.getInt("width"));
		assertEquals(30, imageData.getInt("height"));
		assertNotNull(imageData.getString("thumb"));
		// The bytes served at the answered URL must equal the uploaded file's bytes, so the server
		// stored the file exactly as sent.
		assertTrue(Arrays.equals(readFile(image), download(imageData.getString("url"))));

		JSONObject voiceAnswer = new JSONObject(UploadTask.uploadAttachment(voice.getPath(), "voice", token, "group-1"));
		assertTrue(voiceAnswer.getBoolean("status"));
		assertNotNull(voiceAnswer.getJSONObject("data").getString("attachmentId"));
		// For voice the test checks an attachment id and the served bytes, not dimensions.
		assertEquals("voice bytes", new String(download(voiceAnswer.getJSONObject("data").getString("url")), "UTF-8"));
	}

	/**
	 * A file that cannot be read gives no answer (null), which the conversation takes as a failed
	 * upload.
	 */
	@Test
	public void uploadOfAMissingFileAnswersNull() throws Exception {
		// No server is started in this test, and the file is never created.
		TordeRioWS.getInstance().initialize(activity);
		File missing = new File(activity.getExternalFilesDir(null), "gone.png");
		assertNull(UploadTask.uploadAttachment(missing.getPath(), "image", "token", "group-1"));
	}

	// ---- the user's and the device's part

	/** A voice row's pie, keeping the progress last set. */
	static class Pie extends ProgressPieView {
		/**
		 * Holds the last value passed to setProgress, which the voice test reads directly.
		 */
		int progress;

		Pie(Context context) {
			super(context);
		}

		@Override
		public void setProgress(int progress) {
			super.setProgress(progress);
			this.progress = progress;
		}
	}

	/** What the events the dialogs post reach. */
	public static class Received {
		final List<Object> events = new ArrayList<Object>();

		/**
		 * EventBus 2 calls public methods named onEventMainThread on the main thread, matching
		 * them by parameter type; both event kinds are collected in arrival order.
		 */
		public void onEventMainThread(Event.StickerClickEvent e) {
			events.add(e);
		}

		public void onEventMainThread(Event.SelectPhotoEvent e) {
			events.add(e);
		}

		/**
		 * Fails unless exactly one event arrived and its class is exactly the given one, not a
		 * subclass; returns the event for the caller to cast.
		 */
		Object only(Class<?> type) {
			assertEquals(1, events.size());
			assertEquals(type, events.get(0).getClass());
			return events.get(0);
		}
	}

	/**
	 * Logs in over HTTP with the app's server URL and API key, reads data.torderio.access_token
	 * from the JSON answer, saves it in preferences and returns it.
	 */
	static String signIn(Context context, String username, String password) throws Exception {
		JSONObject answer = new JSONObject(TordeRioWS.httpRequest(Util.getServerUrl(context) + "auth/login?username="
				+ username + "&password=" + password + "&access_token=" + Util.getApiKey(context)));
		String token = answer.getJSONObject("data").getJSONObject("torderio").getString("access_token");
		TordeRioPreferences.getInstance().init(context).saveAccessToken(token);
		return token;
	}

	private static View waitForView(final android.support.v4.app.DialogFragment dialog) throws Exception {
		Harness.waitFor("the dialog's view", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// A non-zero width means the dialog's view has been laid out, not just created.
				return dialog.getView() != null && dialog.getView().getWidth() > 0;
			}
		});
		return content(dialog);
	}

	/** The view the dialog's onCreateView made (the support library wraps it in a frame). */
	private static View content(android.support.v4.app.DialogFragment dialog) {
		View view = dialog.getView();
		// Only that wrapper is unwrapped; any other root is already the dialog's own view.
		if (view.getClass().getName().equals("android.support.v4.app.NoSaveStateFrameLayout")) {
			view = ((ViewGroup) view).getChildAt(0);
		}
		return view;
	}

	private static void addCamera(int id, int facing) {
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = facing;
		// ShadowCamera answers Camera.getCameraInfo and Camera.open for this id from the info
		// registered here.
		ShadowCamera.addCameraInfo(id, info);
	}

	private static File png(File file, int color) throws Exception {
		// A solid 40 x 30 ARGB image; PNG ignores the quality argument, so the file is lossless.
		Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		new Canvas(bitmap).drawColor(color);
		FileOutputStream fos = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
		fos.close();
		return file;
	}

	private static void tap(View view, float x, float y) {
		long now = SystemClock.uptimeMillis();
		// A down and an up at the same point, 50 ms apart and sharing one down time, make a single
		// short tap.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
	}

	private static byte[] readFile(File file) throws Exception {
		return readAll(new java.io.FileInputStream(file));
	}

	private static byte[] download(String url) throws Exception {
		return readAll(new URL(url).openStream());
	}

	/**
	 * Copies the stream in 8 KB blocks until read returns -1, then closes it; it serves both local
	 * files and HTTP downloads so that their bytes can be compared.
	 */
	private static byte[] readAll(InputStream is) throws Exception {
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int count;
		while ((count = is.read(buffer)) != -1) {
			os.write(buffer, 0, count);
		}
		is.close();
		return os.toByteArray();
	}
}
