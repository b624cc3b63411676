/*
 * Exercises the SDK's floating button through touch events on its window. The SDK is started
 * either natively with a game user or through UnityHandler without a sign-in. tap, drag, moveTo
 * and drop synthesize the gestures, and the last three share the finger position and down time in
 * static fields, so a gesture must begin with drag and end with drop. After each event the main
 * looper is idled, so the button's reactions land before the assertions run.
 */
package com.torderio.android.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.torderio.android.Harness;
import com.torderio.android.core.utility.TordeRioPreferences;
import com.torderio.android.core.view.TrashView;
import com.torderio.android.floatingactionbutton.FloatingActionButton;
import com.unity3d.player.UnityPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import de.greenrobot.event.EventBus;

/**
 * The floating button as a player uses it: its menu, the sub-buttons, dragging it to the trash,
 * and the ways it comes back.
 */
@RunWith(RobolectricTestRunner.class)
public class TordeRioButtonTest {

	@Before
	public void setUp() throws Exception {
		Harness.reset();
		Harness.server();
	}

	@After
	public void tearDown() throws Exception {
		Harness.reset();
	}

	/**
	 * Taps open and close the menu; a signed-in player's HOME opens the home screen in
	 * TordeRioActivity, which hides the button until it closes.
	 */
	@Test
	public void menuOpensAndSubButtonOpensItsScreen() throws Exception {
		Activity game = GameHost.game();
		GameHost.startNative(game, new String[] { "CHAT", "LEADERBOARD" }, GameHost.gameUser("gamer"));
		FloatingActionButton button = GameHost.button();

		tap(button);
		// With this feature set, the open menu shows three sub-buttons.
		assertEquals(3, GameHost.shown(TordeRioSubButton.class).size());
		tap(button);
		// Closing the menu takes looper time, so 500 ms are idled before the sub-buttons are
		// expected to be gone.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertTrue(GameHost.shown(TordeRioSubButton.class).isEmpty());

		tap(button);
		GameHost.shown(TordeRioSubButton.class).get(0).performClick();
		// The first sub-button starts TordeRioActivity with dialog type HOME, and the button hides
		// while that screen is up.
		Intent intent = shadowOf(game).getNextStartedActivity();
		assertEquals(TordeRioActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("HOME", intent.getStringExtra(TordeRioActivity.DIALOG_TYPE));
		assertFalse(button.isShown());

		// The screen is built from the started intent, so it sees the same extras; the finish
		// event must close it, and the button shows again only after destroy.
		ActivityController<TordeRioActivity> screen = Robolectric.buildActivity(TordeRioActivity.class, intent).setup();
		EventBus.getDefault().post(new TordeRioEvent.FinishTordeRioActivity());
		assertTrue(screen.get().isFinishing());
		screen.pause().stop().destroy();
		assertTrue(button.isShown());
	}

	/** Without a sign-in, a sub-button only says that the player must log in first. */
	@Test
	public void subButtonAsksForLoginFirst() throws Exception {
		Activity game = startUnity();

		tap(GameHost.button());
		GameHost.shown(TordeRioSubButton.class).get(0).performClick();
		Harness.idle();
		// The click's only result is this toast message; no activity is started.
		TextView toast = (TextView) ShadowToast.getLatestToast().getView();
		assertEquals("You need login first", toast.getText().toString());
		assertNull(shadowOf(game).getNextStartedActivity());
	}

	/**
	 * A drag shows the trash; a drop on it asks first, and with "do not show again" hides the
	 * button; turning the device face down brings it back.
	 */
	@Test
	public void dropOnTrashHidesAndFaceDownShows() throws Exception {
		Activity game = startUnity();
		FloatingActionButton button = GameHost.button();

		drag(button, 100, 100);
		TrashView trash = GameHost.shown(TrashView.class).get(0);
		// where a device shows the trash: its window is centred at the top of the screen
		int screenWidth = game.getResources().getDisplayMetrics().widthPixels;
		// The trash window's x is (screen width - trash width) / 2, and adding the frame's left
		// puts the button over it: a 480-pixel screen, a 200-pixel trash and a frame left of 20
		// give 140 + 20 = 160.
		moveTo(button, (screenWidth - trash.getWidth()) / 2 + trash.getTrashFrame().getLeft(),
				trash.getTrashFrame().getTop());
		drop(button);
		Dialog confirm = ShadowDialog.getLatestDialog();
		assertTrue(confirm.isShowing());
		// CheckBox is a Button, so the first Button found is the "do not show again" box and the
		// last one is the confirming button.
		List<Button> buttons = GameHost.collect(confirm.getWindow().getDecorView(), Button.class,
				new ArrayList<Button>());
		((CheckBox) buttons.get(0)).setChecked(true);
		buttons.get(buttons.size() - 1).performClick();
		assertFalse(button.isShown());
		assertTrue(GameHost.shown(TrashView.class).isEmpty());
		assertTrue(TordeRioPreferences.getInstance().isRemember());

		SensorManager sensors = (SensorManager) game.getSystemService(Context.SENSOR_SERVICE);
		// A reading with z near minus gravity is what a device lying face down reports; it should
		// show the button again and vibrate for 50 ms.
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER))
				.setValues(new float[] { 0f, 0.5f, -9.8f }).build());
		assertTrue(button.isShown());
		assertEquals(50, shadowOf((Vibrator) game.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
	}

	/** The game places the button, can pin it, and hides and shows it; a long drag is no tap. */
	@Test
	public void gamePlacesPinsHidesAndShowsTheButton() throws Exception {
		startUnity();
		FloatingActionButton button = GameHost.button();
		TordeRioSDK sdk = TordeRioSDK.getInstance();

		sdk.setTordeRioButtonPosition(100, 200);
		WindowManager.LayoutParams params = (WindowManager.LayoutParams) button.getLayoutParams();
		assertEquals(100, params.x);
		assertEquals(200, params.y);
		// With dragging off, the move and the drop leave the window where it was placed and show
		// no trash.
		sdk.setTordeRioButtonDraggable(false);
		drag(button, 10, 10);
		drop(button);
		assertEquals(100, params.x);
		assertEquals(200, params.y);
		assertTrue(GameHost.shown(TrashView.class).isEmpty());
		// a long drag right and up, which keeps width x height, is no tap: the menu stays shut
		sdk.setTordeRioButtonDraggable(true);
		drag(button, 100 + button.getWidth() / 2, 200 - button.getHeight() / 3);
		drop(button);
		assertTrue(GameHost.shown(TordeRioSubButton.class).isEmpty());

		sdk.hideTordeRioButton();
		assertFalse(button.isShown());
		sdk.showTordeRioButton();
		assertTrue(button.isShown());
	}

	private static Activity startUnity() throws Exception {
		Activity game = GameHost.game();
		// The game activity is put in UnityPlayer.currentActivity before UnityHandler.Init, and
		// the helper then waits for the button's window to appear, since there is no callback to
		// wait on.
		UnityPlayer.currentActivity = game;
		UnityHandler.Init();
		Harness.waitFor("the floating button", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return GameHost.button() != null;
			}
		});
		return game;
	}

	private static void tap(View button) {
		long now = SystemClock.uptimeMillis();
		// The finger moves one pixel between down and up, a shift small enough for the test to
		// expect a tap rather than a drag.
		button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 40, 120, 0));
		button.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 41, 121, 0));
		Harness.idle();
	}

	/**
	 * Shared by drag, moveTo and drop: every event of one gesture uses the same down time and
	 * continues from the last finger position.
	 */
	private static float fingerX, fingerY;
	private static long downTime;

	/** Puts a finger on the button and moves it so that the button's window would be at (x, y). */
	private static void drag(View button, int x, int y) {
		downTime = SystemClock.uptimeMillis();
		fingerX = 40;
		// The finger lands at (40, 120) on the button, the same point tap uses.
		fingerY = 120;
		button.dispatchTouchEvent(MotionEvent.obtain(downTime, downTime, MotionEvent.ACTION_DOWN, fingerX, fingerY, 0));
		moveTo(button, x, y);
	}

	private static void moveTo(View button, int x, int y) {
		WindowManager.LayoutParams params = (WindowManager.LayoutParams) button.getLayoutParams();
		// The finger moves by the gap between the window's current and wanted position: with the
		// window at x 0 and a target of 100, a finger at 40 goes to 140, which puts the window
		// there if it follows the finger one to one.
		fingerX += x - params.x;
		fingerY += y - params.y;
		button.dispatchTouchEvent(MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE,
				fingerX, fingerY, 0));
		Harness.idle();
	}

	private static void drop(View button) {
		// The finger lifts at its last moved position, so the drop happens exactly where moveTo
		// left the button.
		button.dispatchTouchEvent(MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, fingerX,
				fingerY, 0));
		Harness.idle();
	}
}
