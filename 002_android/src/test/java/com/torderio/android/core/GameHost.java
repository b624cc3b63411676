/*
 * Helpers for a game-like host: an activity with an accelerometer, a native SDK start with a game
 * user, a listener for chat service broadcasts, and lookups of the windows the SDK adds. windows
 * reads the platform's window list by reflection, and button, shown and collect search those
 * window roots. This lets them see floating windows that are not part of the activity's own view
 * tree.
 */
package com.torderio.android.core;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.View;
import android.view.ViewGroup;

import com.torderio.android.Harness;
import com.torderio.android.floatingactionbutton.FloatingActionButton;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowSensor;

/**
 * The game side of the SDK's tests: a game activity on a device with an accelerometer, the SDK
 * started in it, and the windows the SDK puts on the screen.
 */
final class GameHost {

	private GameHost() {
	}

	static Activity game() {
		Activity game = Robolectric.buildActivity(Activity.class).setup().get();
		// Robolectric's SensorManager lists no sensors by default, so one is added here for the
		// SDK to listen to; tests later feed it readings.
		shadowOf((SensorManager) game.getSystemService(Context.SENSOR_SERVICE)).addSensor(
				ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		return game;
	}

	/** A game account with an email, which the SDK converts into its own session. */
	static String gameUser(String name) {
		// The name goes into the JSON unescaped, so it must not contain quotes or backslashes.
		return "{\"username\":\"" + name + "\",\"email\":\"" + name + "@example.com\",\"access_token\":\"game-" + name
				+ "\",\"require_update_password\":false}";
	}

	/** The native start; returns once the init callback has fired. */
	static void startNative(Activity game, String[] features, String user) throws Exception {
		// A one-element array lets the anonymous callback count its calls, because it can only
		// capture effectively final locals; the wait succeeds only at exactly one call.
		final int[] inited = new int[1];
		TordeRioSDK.getInstance().initTordeRioSDK(game, features, user, new TordeRioInitCallback() {
			@Override
			public void onInited() {
				inited[0]++;
			}
		});
		Harness.waitFor("the init callback", new Callable<Boolean>() {
			public Boolean call() {
				return inited[0] == 1;
			}
		});
	}

	/** The msgtype of every chat service broadcast from now on. */
	static List<Integer> chatBroadcasts(Context context) {
		// A thread-safe list is used because broadcasts may be added while a test reads it; a
		// broadcast without msgtype is recorded as 0.
		final List<Integer> types = new CopyOnWriteArrayList<Integer>();
		context.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				types.add(intent.getIntExtra("msgtype", 0));
			}
		}, new IntentFilter("com.appota.torderio.MESSAGE"));
		return types;
	}

	/** The root view of each window on the screen, bottom first. */
	@SuppressWarnings("unchecked")
	static List<View> windows() throws Exception {
		Class<?> global = Class.forName("android.view.WindowManagerGlobal");
		Object instance = global.getMethod("getInstance").invoke(null);
		Field views = global.getDeclaredField("mViews");
		views.setAccessible(true);
		// The list is copied, so windows added or removed later do not change the list a caller
		// iterates.
		return new ArrayList<View>((List<View>) views.get(instance));
	}

	/** The floating button's window, or null when there is none. */
	static FloatingActionButton button() throws Exception {
		for (View root : windows()) {
			// The button is itself a window's root view, so only roots need checking.
			if (root instanceof FloatingActionButton)
				return (FloatingActionButton) root;
		}
		return null;
	}

	/** Every view of the given type in the shown windows. */
	static <T extends View> List<T> shown(Class<T> type) throws Exception {
		List<T> found = new ArrayList<T>();
		for (View root : windows()) {
			// Only the root's visibility is checked: inside a shown window, views are collected
			// even if they are hidden themselves.
			if (root.isShown())
				collect(root, type, found);
		}
		return found;
	}

	static <T extends View> List<T> collect(View view, Class<T> type, List<T> found) {
		// Walks depth first, parent before children, appending to the caller's list and returning
		// that same list.
		if (type.isInstance(view))
			found.add(type.cast(view));
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collect(((ViewGroup) view).getChildAt(i), type, found);
		}
		return found;
	}
}
