/*
 * A single Robolectric test that starts Harness's server and builds ExampleGameActivity on a
 * device given an accelerometer. It polls the window list until a shown FloatingActionButton
 * window appears, then saves one screenshot before clicking it and one after. windows() reads
 * WindowManagerGlobal's list of root views by reflection. screenshot() draws each visible root
 * where position() places it from its gravity and offsets.
 */
package com.torderio.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import com.torderio.android.Harness;
import com.torderio.android.floatingactionbutton.FloatingActionButton;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;

/**
 * Runs the example game under Robolectric against the broker and the stand-in server: prints the
 * SDK's log and saves what the screen shows in target/ (the game with the floating button, then
 * its menu open).
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleGameRun {

	@Test
	public void run() throws Exception {
		// Sends Robolectric's Log output to stdout, so the SDK's log shows in the test output.
		ShadowLog.stream = System.out;
		Harness.reset();
		Harness.server();
		try {
			Context app = RuntimeEnvironment.getApplication();
			// the device has an accelerometer (the button listens for face down)
			shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE))
					.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
			// setup runs create, start and resume, so onCreate's UnityHandler.Init() runs here.
			Robolectric.buildActivity(ExampleGameActivity.class).setup();
			Harness.waitFor("the floating button", new Callable<Boolean>() {
				public Boolean call() throws Exception {
					return floatingButton() != null;
				}
			});
			Harness.runStartedServices();
			screenshot("example-game.png");

			floatingButton().performClick();
			// Runs main-looper tasks due within the next 500 ms, so the opened menu is drawn.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
			screenshot("example-menu.png");
		} finally {
			// Reset and stop run even when the test fails, so the server's port is freed.
			Harness.reset();
			Harness.stopServer();
		}
	}

	private static FloatingActionButton floatingButton() throws Exception {
		for (View root : windows()) {
			// Returns null until such a window is added, which is what the waitFor above polls on.
			if (root instanceof FloatingActionButton && root.isShown())
				return (FloatingActionButton) root;
		}
		return null;
	}

	/** The root view of each window, bottom first. */
	@SuppressWarnings("unchecked")
	private static List<View> windows() throws Exception {
		Class<?> global = Class.forName("android.view.WindowManagerGlobal");
		Object instance = global.getMethod("getInstance").invoke(null);
		Field views = global.getDeclaredField("mViews");
		views.setAccessible(true);
		// mViews lists roots in the order they were added, hence bottom first. The copy keeps the
		// loop unaffected by windows added or removed meanwhile.
		return new ArrayList<View>((List<View>) views.get(instance));
	}

	/** Where a window of this size and gravity starts on one axis of the screen. */
	private static int position(int gravity, int end, int center, int offset, int size, int screen) {
		// For example, with screen 1080, size 200 and offset 30: end gives 1080-200-30 = 850,
		// centre gives (1080-200)/2+30 = 470, and any other gravity gives 30.
		if (gravity == end)
			return screen - size - offset;
		if (gravity == center)
			return (screen - size) / 2 + offset;
		return offset;
	}

	/** Draws each shown window where a device places it, dimming behind dialogs, as a PNG. */
	private static void screenshot(String name) throws Exception {
		DisplayMetrics metrics = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics();
		Bitmap screen = Bitmap.createBitmap(metrics.widthPixels, metrics.heightPixels, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(screen);
		for (View root : windows()) {
			// Skips hidden windows and ones not yet laid out, whose width is still 0.
			if (root.getWindowVisibility() != View.VISIBLE || !root.isShown() || root.getWidth() <= 0)
				continue;
			WindowManager.LayoutParams params = (WindowManager.LayoutParams) root.getLayoutParams();
			if ((params.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0)
				canvas.drawColor(Color.argb((int) (params.dimAmount * 255), 0, 0, 0));
			canvas.save();
			// Masking the gravity with HORIZONTAL_GRAVITY_MASK turns END into RIGHT, so both are
			// placed from the right edge.
			canvas.translate(position(params.gravity & Gravity.HORIZONTAL_GRAVITY_MASK, Gravity.RIGHT,
					Gravity.CENTER_HORIZONTAL, params.x, root.getWidth(), metrics.widthPixels),
					position(params.gravity & Gravity.VERTICAL_GRAVITY_MASK, Gravity.BOTTOM,
							Gravity.CENTER_VERTICAL, params.y, root.getHeight(), metrics.heightPixels));
			root.draw(canvas);
			// Restoring drops this window's translation before the next window is drawn.
			canvas.restore();
		}
		// A relative path, resolved against the working directory of the run.
		File file = new File("target", name);
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		screen.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("saved " + file.getAbsolutePath());
	}
}
