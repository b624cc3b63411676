/*
 * Runs a long-lived Android service that owns one Paho MQTT async client for chat: it fetches
 * broker settings and topics through a Volley web call, connects, subscribes and hands incoming
 * payloads to PushReceiveProcessingCenter. Almost every action goes through a broadcast loop:
 * sendMessage packs a msgtype plus three string args into a MESSAGE_RECEIVER_ACTION intent, and
 * the MainBroadcastReceiver registered in onCreate switches on msgtype to subscribe, publish, send
 * keep-alive, disconnect or stop. Every connect path starts at tryFreshConnect, whose success
 * listener either builds a client through doConnect and doConnectTask or only subscribes missing
 * topics. Lost connections, failed publishes, connectivity changes and AlarmManager reconnect
 * intents all lead back to tryFreshConnect, and subscribedTopics, shared by background tasks,
 * callbacks and receivers, is cleared whenever the session is lost.
 */
package com.torderio.android.chat.mqtt;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.torderio.android.chat.dao.ConversationManager;
import com.torderio.android.chat.model.Subscription;
import bolts.Continuation;
import bolts.Task;
import com.torderio.android.core.data.TordeRioWS;
import com.torderio.android.core.utility.JSONUtil;
import com.torderio.android.core.utility.NetworkUtil;
import com.torderio.android.core.utility.TordeRioPreferences;
import com.torderio.android.core.utility.Util;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.Properties;
import java.util.concurrent.Callable;

import javax.net.SocketFactory;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttAsyncClient;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatService extends Service {

	// internal MQTT service way
	public static final int MSG_STOP = 5;
	/**
	 * Codes travel in the "msgtype" extra of MESSAGE_RECEIVER_ACTION broadcasts and are matched by
	 * value, so each must stay unique across the whole list.
	 */
	public static final int MSG_CONNECT = 6;
	public static final int MSG_DISCONNECT = 7;
	public static final int MSG_RECONNECT = 8;

	public static final int MSG_MQTT_CONNECTING = 9;
	public static final int MQTT_CONNECTED = 10;
	public static final int MQTT_DISCONNECTED = 11;
	public static final int MQTT_CONNECTION_LOST = 12;

	public static final int MQTT_PUBLISH_ARRIVED = 13;
	public static final int MQTT_PUBLISH_SENT = 14;
	public static final int MQTT_SUBSCRIBE_SENT = 15;
	public static final int MQTT_UNSUBSCRIBE_SENT = 26;

	public static final int MQTT_KEEPALIVE_FAILED = 16;
	public static final int MQTT_CONNECT_FAILED = 17;
	public static final int MQTT_PUBLISH_FAILED = 18;
	public static final int MQTT_SUBSCRIBE_FAILED = 19;
	public static final int MQTT_UNSUBSCRIBE_FAILED = 27;
	public static final int MQTT_NO_CONNECTION = 20;

	public static final int MQTT_SUBSCRIBE = 21;
	public static final int MQTT_UNSUBSCRIBE = 22;
	public static final int MQTT_PUBLISH = 23;
	public static final int MQTT_SEND_KEEPALIVE = 24;

	public static final int MSG_PING = 25;

	public static final int SERVICE_READY = 28;
	public static final int SERVICE_CONNECT_TRUE = 30;
	public static final int SERVICE_CONNECT_FALSE = 31;
	
	public static final int SERVICE_START_FOREGROUND = 32;
	public static final int SERVICE_STOP_FOREGROUND = 33;

	private static final String TAG = ChatService.class.getSimpleName();

	public static final String ACTION_KEEP_ALIVE = "com.appota.torderio.ACTION_KEEP_ALIVE";
	/**
	 * Matched case-insensitively in onStartCommand.
	 */
	public static final String ACTION_START = "com.appota.torderio.ACTION_START";

	/**
	 * Set true when doConnect begins, before the connect result is known, and false in stop;
	 * volatile because those paths run on different threads.
	 */
	public volatile boolean isStarted = false;

	private TordeRioPreferences preferences;
	private TordeRioWS networkOperator;

	/**
	 * Holds only topics the broker confirmed through a subscribe onSuccess, so a failed subscribe
	 * can be retried by a later request; it is cleared on stop, connection loss and connect
	 * exceptions, and handed to other services by SynchronizeChatServiceReceiver.
	 */
	private ArrayList<String> subscribedTopics = new ArrayList<String>();

	/**
	 * Counts consecutive connect failures in doConnectTask; reset to 0 on a successful connect.
	 */
	private int retryCount = 0;
	
	public long startTime;

	/**
	 * Returning null means the service can be started but not bound; callers reach it only through
	 * broadcasts.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	// onCreate: binding broadcast receiver and Connectivity Changed listener
	private Context context;
	private IMqttAsyncClient mqttClient;

	@Override
	public void onCreate() {

		this.context = this;
		startTime = System.currentTimeMillis();
		// Preferences are initialised first because PushReceiveProcessingCenter is given them two
		// lines below.
		preferences = TordeRioPreferences.getInstance().init(this);
		networkOperator = TordeRioWS.getInstance().initialize(context);
		pushReceiveProcessingCenter = PushReceiveProcessingCenter.getInstance().init(context, preferences);

		registerMainBroadcast();
		
		// CONNECTIVITY_ACTION is a sticky broadcast, so this receiver normally fires right after
		// registration with the current state, and its first connected event starts the first
		// connection.
		registerReceiver(mConnectivityChanged, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		conversationManager = ConversationManager.getInstance(context);
	}

	private void registerMainBroadcast() {
		// Guards against registering svcReceiver twice; onDestroy resets the flag.
		if (svcReceiverRegistered == false) {
			svcReceiver = new MainBroadcastReceiver() {

				@Override
				public void gotBroadcast(final Context _context, Intent _intent) {
					final Bundle bundle = _intent.getExtras();
					int msgtype;

					// A broadcast without "msgtype" reads as 0 and falls to the default branch.
					msgtype = bundle.getInt("msgtype");

					switch (msgtype) {

					case MSG_DISCONNECT:
						Log.d(TAG, "MQTT disConnect");
						disconnect();
						break;
					case MSG_RECONNECT:
						Log.d(TAG, "MQTT reConnect: " + bundle.getString("arg1") + "," + bundle.getString("arg2")
								+ "," + bundle.getString("arg3"));
						break;

					case MQTT_PUBLISH_ARRIVED:
							// The payload in arg2 goes to PushReceiveProcessingCenter only when
							// Util.checkAppInstalled confirms the named package; the topic in arg1
							// is only logged.
							if (Util.checkAppInstalled(_context,
									"com.appota.torderio")) {
								String topic = bundle.getString("arg1");
								String message = bundle.getString("arg2");
								Log.d(TAG, "SDK Message received: " + topic
										+ ", " + message);
								pushReceiveProcessingCenter.processPushMessage(message);
						}
						break;
					case MQTT_PUBLISH_SENT:
						Log.d(TAG, "MQTT message sent " + bundle.getString("arg1") + "," + bundle.getString("arg2"));
						// For this type arg1 holds the message id, not a topic, because the
						// publish callback puts messageId there.
						processSuccessMessage(bundle);
						break;
					case MQTT_PUBLISH_FAILED:
						Log.d(TAG, "MQTT message send failed " + bundle.getString("arg1") + ","
								+ bundle.getString("arg2"));
						processFailMessage(bundle);
						// A failed publish also refetches the subscription, which rebuilds the
						// client if the connection dropped.
						tryFreshConnect();
						break;
					case MQTT_SUBSCRIBE:
						Log.d(TAG, "MQTT subscribe: " + bundle.getString("arg1"));

						if (mqttClient != null) {
							// Subscribing runs on a Bolts background thread at QoS 1; the contains
							// check skips topics already confirmed, and the topic is recorded only
							// in onSuccess.
							Task.callInBackground(new Callable<Object>() {
								public Object call() throws Exception {

									final String topic = bundle.getString("arg1");
									if (!subscribedTopics.contains(topic)) {
										mqttClient.subscribe(topic, 1, null, new IMqttActionListener() {

											@Override
											public void onSuccess(IMqttToken mqttToken) {
												subscribedTopics.add(topic);
											}

											@Override
											public void onFailure(IMqttToken mqttToken, Throwable e) {
											}
										});
									}

									return null;
								}
							});
						}
						break;
					case MQTT_UNSUBSCRIBE:
						Log.d(TAG, "MQTT unSubscribe: " + bundle.getString("arg1"));

						try {
							if (mqttClient != null) {
								final String topic = bundle.getString("arg1");
								// Unsubscribe is sent only for topics in subscribedTopics, and the
								// entry is removed only after the broker confirms.
								if (subscribedTopics.contains(topic)) {
									mqttClient.unsubscribe(topic, null, new IMqttActionListener() {

										@Override
										public void onSuccess(IMqttToken mqttToken) {
											subscribedTopics.remove(topic);
										}

										@Override
										public void onFailure(IMqttToken mqttToken, Throwable e) {

										}
									});
								}
							}
						} catch (MqttException e) {
							e.printStackTrace();
						}
						break;

					case MQTT_SEND_KEEPALIVE:
						Task.callInBackground(new Callable<Object>() {
							public Object call() throws Exception {
								String payload = bundle.getString("arg2");
								// The keep-alive reuses the will payload and swaps every "offline"
								// for "online", so the same topic carries the live state while
								// connected and the retained will after an unclean drop.
								payload = payload.replace("offline", "online");

								Log.d(TAG, "Sending keep alive to: " + bundle.getString("arg1") + " with " + payload);

								try {
									MqttMessage mqttMessage = new MqttMessage();
									mqttMessage.setPayload(payload.getBytes());
									mqttMessage.setQos(1);
									if (mqttClient != null) {
										mqttClient.publish(bundle.getString("arg1"), mqttMessage);
									}
								} catch (MqttException e) {
									e.printStackTrace();
								}

								return null;
							}
						});
						break;

					case MQTT_PUBLISH:
						Log.d(TAG, "Sending message: " + bundle.getString("arg1") + " ," + bundle.getString("arg2")
								+ ", " + bundle.getString("arg3"));
						// arg3 carries the id of the chat message; it is echoed back in arg1 of
						// MQTT_PUBLISH_SENT or MQTT_PUBLISH_FAILED so processSuccessMessage or
						// processFailMessage can update that message.
						final String messageId = bundle.getString("arg3");
						MqttMessage mqttMessage = new MqttMessage();
						// arg2 must be present; a null payload throws here before any publish or
						// failure report.
						mqttMessage.setPayload(bundle.getString("arg2").getBytes());
						mqttMessage.setQos(1);
						mqttMessage.setRetained(false);
						try {
							if (mqttClient != null) {
								mqttClient.publish(bundle.getString("arg1"), mqttMessage, null,
										new IMqttActionListener() {

											@Override
											public void onSuccess(IMqttToken asyncActionToken) {
												sendMessage(MQTT_PUBLISH_SENT, messageId, null, null);
											}

											@Override
											public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
												Log.d(TAG, "Publish fail onFailure");
												sendMessage(MQTT_PUBLISH_FAILED, messageId, null, null);
											}
										});
							} else {
								Log.d(TAG, "MQTT = null. publish fail");
								sendMessage(MQTT_PUBLISH_FAILED, messageId, null, null);
							}
						} catch (MqttException e) {
							e.printStackTrace();
							Log.d(TAG, "MqttException");
							sendMessage(MQTT_PUBLISH_FAILED, messageId, null, null);
						}
						break;

					case MSG_STOP:
						Log.d(TAG, "MQTT stop");
						// Clearing first means a later connect subscribes every topic again.
						subscribedTopics.clear();
						stop();
						break;

					default:
						break;
					}
				}

			};
			// sendMessage broadcasts on this same action, so the service receives its own
			// messages; this is how publish results and subscribe requests loop back into the
			// switch above.
			registerReceiver(svcReceiver, new IntentFilter(MESSAGE_RECEIVER_ACTION));
			svcReceiverRegistered = true;

			// Announced once, right after the receiver is ready to accept commands.
			sendMessage(SERVICE_READY, null, null, null);
		}

		// Unlike svcReceiver, this registration is not guarded by a flag.
		synchronizeChatServiceReceiver = new SynchronizeChatServiceReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction(SynchronizeChatServiceReceiver.ACTION_SERVICE_SUBSCRIBE);
		filter.addAction(SynchronizeChatServiceReceiver.ACTION_CHECK_OTHER_SERVICE_RUNNING);
		filter.addAction(SynchronizeChatServiceReceiver.ACTION_SERVICE_RUNNING);
		filter.addAction(SynchronizeChatServiceReceiver.ACTION_SERVICE_MAIN);
		registerReceiver(synchronizeChatServiceReceiver, filter);
	}

	private void processSuccessMessage(Bundle bundle) {
		String messageId = bundle.getString("arg1");
		// Marks the message with status 0 after the broker confirmed delivery; processFailMessage
		// below uses 2.
		conversationManager.updateMessage(messageId, 0);
	}

	private void processFailMessage(Bundle bundle) {
		String messageId = bundle.getString("arg1");
		
		conversationManager.updateMessage(messageId, 2);
	}

	private ConversationManager conversationManager;
	private MainBroadcastReceiver svcReceiver;
	private boolean svcReceiverRegistered;
	private SynchronizeChatServiceReceiver synchronizeChatServiceReceiver;
	private PushReceiveProcessingCenter pushReceiveProcessingCenter;

	private void tryFreshConnect() {
		Log.d(TAG, "tryFreshConnect");
		// The outcome is decided asynchronously in the two listeners below.
		networkOperator.getSubscriptions("", getSubscriptionSuccess(), getSubscriptionError());
	}

	private Response.Listener<JSONObject> getSubscriptionSuccess() {
		return new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				Log.d(TAG, response.toString());
				try {
					boolean status = response.getBoolean("status");
					int errorCode = response.getInt("errorCode");

					// Any other status or errorCode is dropped without a retry.
					if (status && errorCode == 0) {
						final Subscription subscription = JSONUtil.parseSubscriptions(response);

						// When the package is installed, topics are only requested through
						// broadcasts and no client is built here; the MQTT_SUBSCRIBE branch acts
						// only if mqttClient already exists.
						if (Util.checkAppInstalled(context, "com.appota.torderio")) {
							for (final Subscription.SubscribeTopic topic : subscription.topics) {
								sendMessage(MQTT_SUBSCRIBE, topic.topicName, null, null);
							}
						}
						else
						{
							// Not connected means a new client is built; otherwise only topics
							// missing from subscribedTopics are requested.
							if (!isConnected()) {
								doConnect(subscription);
							} else {
								for (final Subscription.SubscribeTopic topic : subscription.topics) {
									if (!subscribedTopics.contains(topic.topicName)) {
										sendMessage(MQTT_SUBSCRIBE, topic.topicName, null, null);
									}
								}
							}
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		};
	}

	private Response.ErrorListener getSubscriptionError() {
		return new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError volleyError) {
				// Errors are only logged, so the service stays idle until the next trigger: a
				// connectivity change, alarm, lost connection or failed publish.
				volleyError.printStackTrace();
			}
		};
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// handle crash resulting null intent
		if (intent == null) {
			Log.d(TAG, "intent = null");
			if (isNetworkAvailable()) {
				tryFreshConnect();
			}
		} else {
			if (intent.getAction() == null) {
				Log.d(TAG, "intent action = null");
				if (isNetworkAvailable()) {
					tryFreshConnect();
				}
			}
			// handle lost MQTT connection
			else if (intent.getAction().equals(ACTION_RECONNECT)) {
				if (isNetworkAvailable()) {
					tryFreshConnect();
				}
			}
			// handle request to start mqtt service
			else if (intent.getAction().equalsIgnoreCase(ACTION_START)) {
				start();
			}

		}

		// Asks the system to recreate the service after it is killed, which produces the
		// null-intent case above.
		return Service.START_STICKY;
	}

	/**
	 * Sent only when connected and a will exists; the publish itself runs in the
	 * MQTT_SEND_KEEPALIVE branch.
	 */
	private synchronized void sendKeepAlive(Subscription subscription) {
		if (!isConnected() || subscription.will == null) {
			return;
		}

		sendMessage(ChatService.MQTT_SEND_KEEPALIVE, subscription.will.topic, subscription.will.payload, null);
	}

	private boolean isConnected() {
		if (mqttClient == null) {
			return false;
		}
		return mqttClient.isConnected();
	}

	private boolean isNetworkAvailable() {
		int result = NetworkUtil.getConnectivityStatus(context);
		return result != NetworkUtil.TYPE_NOT_CONNECTED;
	}

	/**
	 * onDestroy calls this again after stopSelf; disconnect does nothing when the client is
	 * already null, so the repeat call only repeats stopSelf.
	 */
	private void stop() {
		disconnect();
		isStarted = false;
		stopSelf();
	}

	private void disconnect() {
		if (mqttClient != null) {
			try {
				IMqttToken token = mqttClient.disconnect();
				// Waits at most 3000 ms on the calling thread, which is the main thread when
				// reached from a broadcast.
				token.waitForCompletion(3000);
				if (token.isComplete())
					Log.d(TAG, "MQTT disconnected");
			} catch (MqttException e) {
				e.printStackTrace();
			}

			// The reference is dropped whatever the disconnect result, so the next connect always
			// builds a new client.
			this.mqttClient = null;
		}

	}

	/**
	 * The meaning of arg1 to arg3 depends on msgtype: for MQTT_PUBLISH they are topic, payload and
	 * message id, while for MQTT_PUBLISH_SENT and MQTT_PUBLISH_FAILED arg1 is the message id.
	 */
	private void sendMessage(int msgtype, String arg1, String arg2, String arg3) {

		// ... Send message and return
		// Send event
		Intent i = new Intent(MESSAGE_RECEIVER_ACTION);
		Bundle b = new Bundle();
		b.putInt("msgtype", msgtype);
		b.putString("arg1", arg1); // topic
		b.putString("arg2", arg2); // message
		b.putString("arg3", arg3); // message id
		i.putExtras(b);

		// Delivered to every receiver registered for the action, including this service's own
		// svcReceiver.
		sendBroadcast(i);

	}

	public final static String MESSAGE_RECEIVER_ACTION = "com.appota.torderio.MESSAGE";

	// onDestroy: stopping service
	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d(TAG, "Service destroyed");

		// All three receivers are unregistered before stop so no broadcast reaches the service
		// while it tears down.
		unregisterReceiver(mConnectivityChanged);
		unregisterReceiver(svcReceiver);
		unregisterReceiver(synchronizeChatServiceReceiver);
		svcReceiverRegistered = false;
		stop();
	}

	private void start() {
		if (isNetworkAvailable()) {
			tryFreshConnect();
		}
	}

	/**
	 * doConnect: connects MQTT service with the parameters of the provided
	 * subscription.
	 */
	private void doConnect(final Subscription subscription) {
		Log.d(TAG, "doConnect()");

		sendMessage(MSG_MQTT_CONNECTING, null, null, null);

		isStarted = true;

		// Create connection spec
		MqttConnectOptions options = new MqttConnectOptions();
		// A persistent session lets the broker keep subscriptions and queued QoS 1 messages for
		// this clientId across reconnects.
		options.setCleanSession(false);

		// Create connection
		try {
			String protocol = "tcp://";
			if (subscription.encrypt.equalsIgnoreCase("ssl")) {
				protocol = "ssl://";
				SslUtil sslUtil = new SslUtil();
				SocketFactory socketFactory = sslUtil.getSocketFactory(context, "ca.crt", "client.crt",
						"client_pass.mqtt", "KEYSTORE_PASSWORD");
				options.setSocketFactory(socketFactory);
				Properties sslClientProperties = new Properties();
				sslClientProperties.setProperty("com.ibm.ssl.protocol", "TLS");
				options.setSSLProperties(sslClientProperties);
			}

			String url = protocol + subscription.host + ":" + subscription.port;
			// MemoryPersistence keeps in-flight QoS state only while the process lives.
			mqttClient = new MqttAsyncClient(url, subscription.clientId, new MemoryPersistence());
			options.setUserName(subscription.username);
			options.setPassword(subscription.password.toCharArray());
			if(subscription.will != null){
				// The will is retained, so after an unclean drop the broker stores it on the will
				// topic for later subscribers.
				options.setWill(subscription.will.topic, subscription.will.payload.getBytes(), subscription.will.qos, true);
			}
			// Paho pings the broker when the link is idle for 30 seconds; a missed reply ends in
			// connectionLost.
			options.setKeepAliveInterval(30);

			doConnectTask(options, subscription);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void doConnectTask(final MqttConnectOptions options, final Subscription subscription) {
		Task.callInBackground(new Callable<Task<Void>>() {
			@Override
			public Task<Void> call() throws Exception {

				try {
					// waitForCompletion blocks this background thread and rethrows a connect
					// failure as the MqttException handled below.
					mqttClient.connect(options, null, new IMqttActionListener() {
						@Override
						public void onSuccess(IMqttToken asyncActionToken) {

							sendMessage(MQTT_CONNECTED, null, null, null);
							// Registered only after success, so connectionLost and messageArrived
							// route back into this service for this client.
							mqttClient.setCallback(new MqttEventCallback());
							retryCount = 0;
							// A pending reconnect alarm is no longer needed once connected.
							cancelReconnect();
							sendKeepAlive(subscription);

						}

						@Override
						public void onFailure(IMqttToken asyncActionToken, Throwable exception) {

						}
					}).waitForCompletion();
				} catch (MqttException e) {
					subscribedTopics.clear();
					// CONNECT_IN_PROGRESS is only logged because another connect is already
					// pending on the same client. Other failures drop the client and retry:
					// failures 1 to 9 refetch at once; the 10th makes retryCount 10, so an alarm
					// fires 30 s later, and each further failure sets another alarm until a
					// success resets the count.
					switch (e.getReasonCode()) {
					case MqttException.REASON_CODE_CONNECT_IN_PROGRESS:
						Log.e(TAG, "g " + e.getMessage());
						break;
					default:
						e.printStackTrace();
						Log.e(TAG, "f " + e.getMessage());
						mqttClient = null;
						retryCount++;
						if (retryCount < 10) {
							tryFreshConnect();
						} else {
							scheduleReconnect();
						}
						break;
					}
				}
				return null;
			}
		}).onSuccess(new Continuation<Task<Void>, Object>() {
			public Object then(final Task<Task<Void>> task) throws Exception {
				return Task.callInBackground(new Callable<Object>() {
					public Object call() throws Exception {

						// subscribe to topics if connection success
						for (final Subscription.SubscribeTopic topic : subscription.topics) {

							// start subscribe if connection still available
							if (isConnected() && mqttClient != null) {
								if (!subscribedTopics.contains(topic.topicName)) {
									// Uses the per-topic qos from the subscription, whereas the
									// MQTT_SUBSCRIBE branch always uses 1.
									mqttClient.subscribe(topic.topicName, topic.qos, null, new IMqttActionListener() {

										@Override
										public void onSuccess(IMqttToken mqttToken) {
											// get subscription get success,
											// add to
											// subscribed list
											subscribedTopics.add(topic.topicName);
										}

										@Override
										public void onFailure(IMqttToken mqttToken, Throwable e) {

										}
									});
								}
							}
						}
						return null;
					}
				});
			}
		});
	}

	// MQTT Callback functions
	private class MqttEventCallback implements MqttCallback {

		/**
		 * The client is not nulled here; tryFreshConnect then sees isConnected false and doConnect
		 * builds a new client with the persistent session.
		 */
		@Override
		public void connectionLost(Throwable cause) {
			Log.d(TAG, "connectionLost");

			sendMessage(MQTT_CONNECTION_LOST, null, null, null);

			// Cleared so every topic is subscribed again after reconnect.
			subscribedTopics.clear();

			if (isNetworkAvailable()) {
				tryFreshConnect();
			}
		}

		@Override
		public void deliveryComplete(IMqttDeliveryToken token) {

		}

		@Override
		@SuppressLint("NewApi")
		public void messageArrived(String topic, MqttMessage message) throws Exception {
			// get the string from payload
			String s = new String(message.getPayload());

			Log.d(TAG, "Message received: " + topic + ", " + s);

			// process the pushed payload
			pushReceiveProcessingCenter.processPushMessage(s);

			// and notify receivers for further actions
			sendMessage(MQTT_PUBLISH_ARRIVED, topic, s, null);
		}
	}

	/**
	 * Schedules a reconnection attempt using AlarmManager
	 */
	public void scheduleReconnect() {
		// Sets a one-shot RTC_WAKEUP alarm 30 s ahead that starts this service with
		// ACTION_RECONNECT, handled in onStartCommand; the PendingIntent matches the one in
		// cancelReconnect, so a new alarm replaces any earlier one.
		long now = System.currentTimeMillis();
		long interval = 30000L;

		// Schedule an alarm for the next reconnection
		Intent i = new Intent();
		i.setClass(context, ChatService.class);
		i.setAction(ACTION_RECONNECT);
		PendingIntent pi = PendingIntent.getService(context, 0, i, 0);
		AlarmManager alarmMgr = (AlarmManager) getSystemService(ALARM_SERVICE);

		long wakeUpTime = (now + interval);
		alarmMgr.set(AlarmManager.RTC_WAKEUP, wakeUpTime, pi);
	}

	// Connectivity Changed listener: cancel reconnection when there's no
	// connection
	private static final String ACTION_RECONNECT = "com.appota.torderio.RECONNECT";
	/**
	 * firstReceived limits reconnects to one per outage: a disconnected event drops the client,
	 * cancels alarms and re-arms the flag; the next connected event calls reconnectIfNecessary and
	 * clears it, so later connected events, such as switching networks, are ignored until the next
	 * disconnect.
	 */
	private BroadcastReceiver mConnectivityChanged = new BroadcastReceiver() {
		boolean firstReceived = true;

		@Override
		public void onReceive(final Context context, final Intent intent) {
			int connectivityStatus = NetworkUtil.getConnectivityStatus(context);
			String connectivityStatusString = NetworkUtil.getConnectivityStatusString(context);
			Log.d(TAG, "Connectivity changed: " + connectivityStatusString);

			if (connectivityStatus == NetworkUtil.TYPE_NOT_CONNECTED) {
				sendMessage(MQTT_NO_CONNECTION, null, null, null);
				// Nulling the client makes reconnectIfNecessary connect right away once the
				// network returns.
				mqttClient = null;
				cancelReconnect();
				firstReceived = true;
			} else {
				if (firstReceived) {
					reconnectIfNecessary();
					firstReceived = false;
				}
			}
		}
	};

	/**
	 * Cancels the scheduled reconnection attempt
	 */
	public void cancelReconnect() {
		Log.d(TAG, "cancelReconnect.");
		Intent i = new Intent();
		i.setClass(context, ChatService.class);
		i.setAction(ACTION_RECONNECT);
		PendingIntent pi = PendingIntent.getService(context, 0, i, 0);
		AlarmManager alarmMgr = (AlarmManager) getSystemService(ALARM_SERVICE);
		alarmMgr.cancel(pi);
	}

	/**
	 * Connects right away when there is no client, otherwise schedules a
	 * reconnection
	 */
	private synchronized void reconnectIfNecessary() {
		// A null client means refetch now; an existing client only gets a reconnect check 30 s
		// later.
		if (mqttClient == null) {
			tryFreshConnect();
		} else {
			scheduleReconnect();
		}
	}

	/**
	 * Coordinates with copies of this service in other packages: a check from another package is
	 * answered with ACTION_SERVICE_RUNNING; RUNNING or MAIN makes this copy hand its topics over
	 * through ACTION_SERVICE_SUBSCRIBE and stop; SUBSCRIBE makes it subscribe the received topics.
	 */
	private class SynchronizeChatServiceReceiver extends BroadcastReceiver {
		public static final String ACTION_SERVICE_SUBSCRIBE = "com.torderio.android.services.subscribe";
		public static final String ACTION_CHECK_OTHER_SERVICE_RUNNING = "com.torderio.android.check.otherservices";
		public static final String ACTION_SERVICE_RUNNING = "com.torderio.android.services.running";
		public static final String ACTION_SERVICE_MAIN = "com.torderio.android.services.main";
		
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equalsIgnoreCase(ACTION_CHECK_OTHER_SERVICE_RUNNING)) {
				// Requires a "packageName" extra; a check from this same package is ignored, so a
				// copy never answers itself.
				if (intent.getStringExtra("packageName").equals(context.getPackageName())) {
					Log.d(TAG, "ACTION_CHECK_OTHER_SERVICE_RUNNING from same application");
				} else {
					Log.d(TAG, "request Check other services running");
					// The incoming intent is reused, so its action and extras are overwritten
					// before it is broadcast again.
					intent.setAction(ACTION_SERVICE_RUNNING);
					intent.putExtra("isRunning", true);
					intent.putExtra("packageName", context.getPackageName());
					sendBroadcast(intent);
				}
			} else if (intent.getAction().equalsIgnoreCase(ACTION_SERVICE_RUNNING) || intent.getAction().equalsIgnoreCase(ACTION_SERVICE_MAIN)) {
				Log.d(TAG, "send request subscribe");
				intent.setAction(ACTION_SERVICE_SUBSCRIBE);

				Bundle subscribe = new Bundle();
				subscribe.putStringArrayList("subscribeTopics", subscribedTopics);
				intent.putExtras(subscribe);

				sendBroadcast(intent);
				// Stopping after the handover leaves the service that received the topics as the
				// only one connected.
				stop();
			} else if (intent.getAction().equalsIgnoreCase(ACTION_SERVICE_SUBSCRIBE)) {
				ArrayList<String> topics = intent.getExtras().getStringArrayList("subscribeTopics");
				if (topics == null) {
					return;
				}
				for (String topic : topics) {
					// The "1" in arg2 is not read; the MQTT_SUBSCRIBE branch always subscribes at
					// QoS 1.
					sendMessage(MQTT_SUBSCRIBE, topic, "1", null);
				}
			}
		}
	}
}
