/*
 * Gives every test the same device and servers. A mosquitto broker is started once and reused for
 * the whole JVM. The local server from standin.Server is started fresh on a fixed port for each
 * test. The main looper is pumped while a condition is polled, and the services and activities the
 * SDK queued are created the way the system would create them. Tests call reset() then server()
 * before each test, and reset() then stopServer() after it. The server's stop action is parked in
 * the System properties, so each Robolectric sandbox class loader can reach the server a previous
 * one started.
 */
package com.torderio.android;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.torderio.android.core.data.TordeRioVolley;
import com.torderio.android.core.data.TordeRioWS;
import com.torderio.android.core.utility.TordeRioPreferences;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * What a device and the game's servers do for the SDK in a test: the broker (Debian's mosquitto),
 * a fresh stand-in server on the manifest's port, the services and activities the SDK starts, and
 * the SDK's process-wide singletons cleared between tests.
 */
public final class Harness {

	/**
	 * The broker's port, which the server is also told to use, is fixed and shared with any other
	 * test JVM on the machine, so startBroker reuses whatever already answers there.
	 */
	public static final int BROKER_PORT = 18883;
	/**
	 * This port is fixed because the tests build their URLs from it and wait for it to be freed
	 * when a previous server still holds it.
	 */
	public static final int SERVER_PORT = 8765;

	/**
	 * This System property holds a Runnable, not a static field. Each sandbox loads this class
	 * again, and a static set in one sandbox would be invisible to the next.
	 */
	private static final String STOP_SERVER = "torderio.test.stopServer";
	/**
	 * Class names are strings, so a class absent from the classpath is skipped in reset() instead
	 * of failing to compile or load.
	 */
	private static final String[] SINGLETONS = {
			"com.torderio.android.core.TordeRioSDK",
			"com.torderio.android.core.UnityHandler",
			"com.torderio.android.core.data.TordeRioWS",
			"com.torderio.android.core.data.TordeRioVolley",
			"com.torderio.android.core.utility.TordeRioPreferences",
			"com.torderio.android.chat.model.DaoManager",
			"com.torderio.android.chat.dao.ConversationManager",
			"com.torderio.android.chat.mqtt.PushReceiveProcessingCenter",
			"com.torderio.android.chat.commons.SingletonMediaPlayer",
			"com.squareup.picasso.Picasso",
			"de.greenrobot.event.EventBus" };

	/**
	 * This list is filled by runStartedServices and emptied by reset. It is static, so it only
	 * sees services started under the same class loader.
	 */
	private static final List<ServiceController<?>> services = new ArrayList<ServiceController<?>>();

	private Harness() {
	}

	/** Starts the broker once, then a stand-in server with fresh state. */
	public static standin.Server server() throws Exception {
		// Once the port answers this returns immediately, so calling it for every test costs one
		// connect.
		startBroker();
		// Stopping first means every test starts with the server's state fresh, even if the
		// previous test never reached its tearDown.
		stopServer();
		standin.Server started = null;
		// a server another run on this machine has not stopped yet holds the port for a moment
		for (int i = 0; started == null; i++) {
			try {
				started = standin.Server.start(SERVER_PORT, "127.0.0.1", BROKER_PORT);
			} catch (java.net.BindException e) {
				if (i == 100) {
					throw e;
				}
				Thread.sleep(200);
			}
		}
		// This final copy is needed because the anonymous Runnable below captures it.
		final standin.Server server = started;
		// kept outside this class loader, so a later sandbox can stop it too
		System.getProperties().put(STOP_SERVER, new Runnable() {
			@Override
			public void run() {
				server.stop();
			}
		});
		return server;
	}

	public static void stopServer() {
		// The property is removed before the Runnable runs, so a second call finds nothing and
		// does nothing; instanceof is also false for the null of an absent property.
		Object stop = System.getProperties().remove(STOP_SERVER);
		if (stop instanceof Runnable) {
			((Runnable) stop).run();
		}
	}

	/**
	 * Synchronized so two callers in one class loader cannot both see the port closed and spawn
	 * two brokers.
	 */
	private static synchronized void startBroker() throws Exception {
		if (listening(BROKER_PORT)) {
			return;
		}
		// The broker's output is discarded, so an unread pipe can never fill up and block it.
		final Process broker = new ProcessBuilder("mosquitto", "-p", String.valueOf(BROKER_PORT))
				.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		// The broker lives until the JVM exits and is shared by all tests; only this hook ends it.
		Runtime.getRuntime().addShutdownHook(new Thread() {
			@Override
			public void run() {
				broker.destroy();
			}
		});
		// This waits at most 100 × 50 ms = 5 s and does not fail on timeout. A broker that never
		// comes up shows later, as failed MQTT connections.
		for (int i = 0; i < 100 && !listening(BROKER_PORT); i++) {
			Thread.sleep(50);
		}
	}

	/**
	 * A port counts as listening when a TCP connect succeeds; try-with-resources closes the probe
	 * socket at once.
	 */
	private static boolean listening(int port) {
		try (Socket socket = new Socket("127.0.0.1", port)) {
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/** Runs the main looper until the condition holds, as the device's UI thread would. */
	public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		// There is a 20 s deadline. Each pass first runs what is queued on the main looper, so
		// Volley responses and broadcasts posted there are delivered before the check. The 20 ms
		// sleep gives background threads time. An exception from the condition ends the wait and
		// reaches the test.
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			idle();
			if (condition.call()) {
				return;
			}
			Thread.sleep(20);
		}
		fail("timed out waiting for " + what);
	}

	public static void idle() {
		// Runs the tasks the paused main looper already has due. Code in tests that posts to the
		// UI thread only takes effect after this.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Creates and starts each service the SDK asked for, as the system would. */
	@SuppressWarnings("unchecked")
	public static void runStartedServices() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent;
		// Each pass pops one queued start. A service whose onCreate or onStartCommand starts
		// another is picked up by the same loop, which ends only when the queue is empty.
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent()
					.getClassName());
			ServiceController<? extends Service> controller = Robolectric.buildService(type, intent);
			// Uses flags 0 and startId 1, as for a first start. The controller is kept so reset()
			// can destroy the service.
			controller.create().startCommand(0, 1);
			services.add(controller);
		}
	}

	/** Starts the activity the SDK last asked for, as the system would. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T startedActivity(Activity from, Class<T> type) {
		// Pops only the next start. If a different activity was started first, this fails even if
		// the wanted one follows later.
		Intent intent = shadowOf(from).getNextStartedActivity();
		if (intent == null || !type.getName().equals(intent.getComponent().getClassName())) {
			fail("expected " + type.getSimpleName() + " to be started, got " + intent);
		}
		// setup() takes the activity through create, start, resume and visible, so its views have
		// sizes.
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Ends the services and clears the singletons the SDK keeps for the whole process. */
	public static void reset() throws Exception {
		for (ServiceController<?> controller : services) {
			try {
				// A service that has already stopped itself can throw here; reset carries on with
				// the rest.
				controller.destroy();
			} catch (RuntimeException e) {
				// already gone
			}
		}
		services.clear();
		// requests still on their way answer no screen of the next test
		Field queue = TordeRioVolley.class.getDeclaredField("requestQueue");
		queue.setAccessible(true);
		if (queue.get(null) != null) {
			((RequestQueue) queue.get(null)).cancelAll(new RequestQueue.RequestFilter() {
				@Override
				public boolean apply(Request<?> request) {
					return true;
				}
			});
		}
		for (String name : SINGLETONS) {
			Class<?> type;
			try {
				type = Class.forName(name);
			} catch (ClassNotFoundException e) {
				continue;
			}
			// Only static, non-final, non-primitive fields are nulled. State held in finals or
			// primitives survives from test to test.
			for (Field field : type.getDeclaredFields()) {
				if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())
						&& !field.getType().isPrimitive()) {
					field.setAccessible(true);
					field.set(null, null);
				}
			}
		}
	}

	/** Signs in with a stand-in account and keeps the session as the login screens do; its token. */
	public static String signIn(Context context, String username, String password) throws Exception {
		// A one-element array lets the anonymous listener hand the response back to this method.
		final JSONObject[] session = new JSONObject[1];
		// The error listener ignores failures, so a login the server refuses shows only as the 20
		// s "sign-in" timeout.
		TordeRioWS.getInstance().initialize(context).login("", username, password, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				session[0] = response;
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
			}
		});
		waitFor("sign-in", () -> session[0] != null);
		// The account is read from data.torderio of the login response, the same path the tests'
		// own HTTP logins use.
		JSONObject user = session[0].getJSONObject("data").getJSONObject("torderio");
		TordeRioPreferences pref = TordeRioPreferences.getInstance().init(context);
		pref.saveAccessToken(user.getString("access_token"));
		pref.saveUserId(user.getString("userId"));
		pref.saveDisplayName(user.getString("fullname"));
		pref.setLogin(true);
		return user.getString("access_token");
	}

	/** The views of a type under root (root included), in layout order. */
	public static <T extends View> List<T> views(View root, Class<T> type) {
		// This is a depth-first, pre-order walk. For a root layout holding [TextView A,
		// FrameLayout[TextView B]], asking for TextView gives [A, B].
		List<T> found = new ArrayList<T>();
		if (type.isInstance(root)) {
			found.add(type.cast(root));
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				found.addAll(views(((ViewGroup) root).getChildAt(i), type));
			}
		}
		return found;
	}
}
