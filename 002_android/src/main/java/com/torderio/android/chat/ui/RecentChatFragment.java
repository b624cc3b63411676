/*
 * Shows the user's recent chat topics and keeps the list current from chat-service broadcasts.
 * Pages come from the web service through a cursor token. Each success appends to the topics list
 * that the adapter shares and then notifies it, and scrolling to the end asks for the next page.
 * While the fragment is attached, a broadcast receiver registered in onResume passes incoming MQTT
 * messages to processReceivedMessage. That method updates a known topic's preview, fetches and
 * prepends an unknown topic, or removes a topic the user was kicked from. Outgoing commands go to
 * the service as broadcasts with the same action and extras layout the receiver reads.
 */
package com.torderio.android.chat.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import android.support.v4.app.FragmentActivity;
import com.torderio.android.chat.commons.ColorParser;
import com.torderio.android.chat.model.Subscription;
import com.torderio.android.chat.model.TopicEntity;
import com.torderio.android.chat.mqtt.ChatService;
import com.torderio.android.chat.mqtt.MainBroadcastReceiver;
import com.torderio.android.chat.ui.adapter.RecentChatAdapter;
import com.torderio.android.core.data.TordeRioVolley;
import com.torderio.android.core.data.TordeRioWS;
import com.torderio.android.core.interfaces.LoadMoreScrollListener;
import com.torderio.android.core.utility.JSONUtil;
import com.torderio.android.core.utility.TordeRioPreferences;
import com.torderio.android.core.utility.Util;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class RecentChatFragment extends BaseFragment implements
		LoadMoreScrollListener.LoadMoreListener {

	private ListView listView;
	private ProgressBar loading;
	private RecentChatAdapter adapter;
	/**
	 * The adapter is built over this same list, so every add, remove or sort here must be followed
	 * by notifyDataSetChanged.
	 */
	private List<TopicEntity> topics;
	private TordeRioWS networkOperator;
	private FragmentActivity hostActivity;
	private final String TAG = RecentChatFragment.class.getSimpleName();
	/**
	 * An empty token asks for the first page. Each successful response replaces it with the
	 * server's token for the next page.
	 */
	private String cursor = "";
	/**
	 * Keeps the receiver registered at most once: set in onResume, cleared in onDetach.
	 */
	private boolean svcReceiverRegistered;
	private MainBroadcastReceiver svcReceiver;
	private TordeRioPreferences preferences;
	private List<String> subscribedTopics;

	public static RecentChatFragment newInstance() {
		return new RecentChatFragment();
	}

	public RecentChatFragment() {
		topics = new ArrayList<TopicEntity>();
		subscribedTopics = new ArrayList<String>();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		hostActivity = (FragmentActivity) activity;
	}

	/**
	 * Reverses the natural order of getTime, so topics with the latest time come first.
	 */
	private class CustomComparator implements Comparator<TopicEntity> {
		@Override
		public int compare(TopicEntity tp1, TopicEntity tp2) {
			return tp2.getTime().compareTo(tp1.getTime());
		}
	}

	@Override
	protected View setContentView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		RelativeLayout mParent = new RelativeLayout(inflater.getContext());
		mParent.setLayoutParams(new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		Util.setViewId(mParent);
		mParent.setBackgroundColor(ColorParser.parseColor(ColorParser.BG_COLOR));

		loading = new ProgressBar(mContext, null,
				android.R.attr.progressBarStyleLarge);
		loading.setIndeterminate(true);
		RelativeLayout.LayoutParams loadingParams = new RelativeLayout.LayoutParams(
				Util.convertDPToPixels(mContext, 24),
				Util.convertDPToPixels(mContext, 24));
		loadingParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		loading.setLayoutParams(loadingParams);

		listView = new ListView(mContext);
		listView.setDivider(new ColorDrawable(Color.parseColor("#cccccc")));
		listView.setDividerHeight(1);
		listView.setLayoutParams(new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		listView.setCacheColorHint(Color.TRANSPARENT);
		adapter = new RecentChatAdapter(mContext, 0, topics);
		listView.setAdapter(adapter);
		// Stays hidden behind the spinner until the first page request succeeds or fails.
		listView.setVisibility(View.GONE);
		listView.setOnScrollListener(new LoadMoreScrollListener(this));

		mParent.addView(loading);
		mParent.addView(listView);

		return mParent;
	}

	@Override
	protected void initVariables() {
		TordeRioVolley.init(mContext);
		networkOperator = TordeRioWS.getInstance().initialize(hostActivity);
		preferences = TordeRioPreferences.getInstance().init(mContext);

		// Collects topic names from the subscription cached on disk. Nothing is added when no
		// cache exists or it cannot be parsed.
		Subscription subs = this.getCachedSubscription();
		if (subs != null) {
			for (Subscription.SubscribeTopic topic : subs.topics) {
				subscribedTopics.add(topic.topicName);
			}
		}
	}

	/**
	 * Returns null when the cached file is empty. Any exception while reading or parsing is also
	 * caught, leaving entity null.
	 */
	private Subscription getCachedSubscription() {
		Subscription entity = null;

		try {
			String data = Util.getStringFromFile(mContext.getPackageName(),
					"subs.torderio");

			if (TextUtils.isEmpty(data)) {
				return null;
			}

			JSONObject jsonObject = new JSONObject(data);
			entity = JSONUtil.parseSubscriptions(jsonObject);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return entity;
	}

	private void getRecentChat() {
		// Sends the current cursor token. The TAG lets onDetach cancel every request this fragment
		// still has in flight.
		networkOperator.getRecentChat(TAG, cursor, getRecentChatSuccess(),
				getRecentChatError());
	}

	@Override
	protected void initActions() {
		getRecentChat();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Sent on every resume, including when the receiver is already registered.
		sendMessage(ChatService.SERVICE_STOP_FOREGROUND, null, null, null);
		if (!svcReceiverRegistered) {
			Log.d(TAG, "Register receiver");
			svcReceiver = new MainBroadcastReceiver() {

				@Override
				public void gotBroadcast(Context context, Intent intent) {
					Bundle extras = intent.getExtras();

					// The extras carry msgtype plus the string args arg1 to arg3, matching the
					// layout sendMessage writes.
					switch (extras.getInt("msgtype")) {
					case ChatService.SERVICE_READY:
						Log.d(TAG, "SERVICE_READY");
						break;
					case ChatService.MQTT_CONNECTED:
						Log.d(TAG, "MQTT connected");
						break;
					case ChatService.MQTT_PUBLISH_ARRIVED:
						Log.d(TAG,
								"MQTT message received "
										+ extras.getString("arg1") + ","
										+ extras.getString("arg2"));

						// Only a payload whose type is MESSAGE is handled; its data object goes to
						// processReceivedMessage. Malformed JSON is logged and dropped.
						String receivedMessage = extras.getString("arg2");
						try {
							final JSONObject result = new JSONObject(
									receivedMessage);
							String type = result.getString("type");
							if (TextUtils.equals(type, "MESSAGE")) {
								JSONObject messageData = result
										.getJSONObject("data");
								processReceivedMessage(messageData);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
						break;
					case ChatService.MQTT_PUBLISH_SENT:
						Log.d(TAG, "MQTT message sent " + extras.getString("arg1")
								+ "," + extras.getString("arg2"));
						break;
					case ChatService.MQTT_KEEPALIVE_FAILED:
						// The receiver listens on the same action this broadcast uses, so the
						// MSG_PING sent here comes back to the case below. That case then
						// broadcasts MQTT_SEND_KEEPALIVE.
						sendMessage(
								ChatService.MSG_PING,
								"ping", null, null);
						break;
					case ChatService.MSG_PING:
						sendMessage(
								ChatService.MQTT_SEND_KEEPALIVE,
								"keepAlive", null, null);
						break;
					default:
						break;
					}
				}
			};
			mContext.registerReceiver(svcReceiver, new IntentFilter(
					ChatService.MESSAGE_RECEIVER_ACTION));
			svcReceiverRegistered = true;
		}
	}

	private Response.Listener<JSONObject> getRecentChatSuccess() {
		return new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				Log.d(TAG, response.toString());
				// The spinner is hidden and the list shown even when status or errorCode reports a
				// failure.
				loading.setVisibility(View.GONE);
				listView.setVisibility(View.VISIBLE);
				try {
					int errorCode = response.getInt("errorCode");
					boolean status = response.getBoolean("status");
					if (status && errorCode == 0) {
						JSONObject data = response.getJSONObject("data");
						// Stores the next-page token before parsing. If parsing the topics then
						// throws, the token has still moved on.
						cursor = data.getString("cursor");
						List<TopicEntity> results = JSONUtil
								.parseRecentChat(response);
						for (TopicEntity topic : results) {
							topics.add(topic);
						}
						adapter.notifyDataSetChanged();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		};
	}

	private Response.ErrorListener getRecentChatError() {
		return new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				error.printStackTrace();
				loading.setVisibility(View.GONE);
				listView.setVisibility(View.VISIBLE);
			}
		};
	}

	@Override
	public void onLoadMore() {
		getRecentChat();
	}

	private void sendMessage(int messageType, String arg1, String arg2,
			String arg3) {

		// Writes the same msgtype and arg1 to arg3 extras the receiver reads, under the action it
		// filters on.
		Intent i = new Intent(ChatService.MESSAGE_RECEIVER_ACTION);
		Bundle b = new Bundle();
		b.putInt("msgtype", messageType);
		b.putString("arg1", arg1);
		b.putString("arg2", arg2);
		b.putString("arg3", arg3);
		i.putExtras(b);
		mContext.sendBroadcast(i);
	}

	/**
	 * Linear scan by topic id. Returns the first match, or null when the topic is not listed.
	 */
	private TopicEntity getTopicById(String id) {
		int length = topics.size();
		for (int i = 0; i < length; i++) {
			TopicEntity entity = topics.get(i);

			if (TextUtils.equals(entity.getTopicId(), id)) {
				return entity;
			}
		}

		return null;
	}

	private void processReceivedMessage(JSONObject message) {
		try {
			String messageType = message.getString("type");
			String topicId = message.getString("topicId");

			TopicEntity topicEntity = getTopicById(topicId);

			// A kick_user message acts only when it names the current user and the topic is
			// listed. In that case the topic is removed, unsubscribed by its pathSub, and a dialog
			// is shown.
			if (TextUtils.equals(messageType, "kick_user")) {
				String userIdKicked = message.getString("userId");
				if (TextUtils.equals(userIdKicked, preferences.getUserId())) {
					if (topicEntity != null) {
						topics.remove(topicEntity);
						// unsubscribe from the topic the user was kicked from
						sendMessage(
								ChatService.MQTT_UNSUBSCRIBE,
								topicEntity.getPathSub(), null, null);
						adapter.notifyDataSetChanged();
						AlertDialogManager.showBasicDialog(mContext, String.format("kicked from %s", topicEntity.getName()));
					}
				}
			} else if (TextUtils.equals(messageType, "add_user") || TextUtils.equals(messageType, "kick_user")) {

			} else if (TextUtils.equals(messageType, "read")) {

			} else {
				// Any other message type updates the topic's preview text. A type with no preview
				// rule leaves the text empty.
				String lastMessageText;
				lastMessageText = getLastReceivedMessage(mContext, message);
				JSONObject fromObject = message.getJSONObject("from");

				if (topicEntity != null) {
					String userId = fromObject.getString("userId");
					if (userId != null) {
						// The sender is compared with the current user ignoring case. The user's
						// own messages clear the unread flag and everyone else's set it.
						if (userId.equalsIgnoreCase(preferences.getUserId())) {
							topicEntity.setUnread(false);
						} else {
							topicEntity.setUnread(true);
						}
					}
					// The topic is stamped with the current time and the list re-sorted, which
					// moves it to the top.
					topicEntity.setTime(Util.parseFullTime(System
							.currentTimeMillis()));
					topicEntity.setLastMessage(lastMessageText);
					Collections.sort(topics, new CustomComparator());
					adapter.notifyDataSetChanged();
				} else {
					// For a topic not yet listed, its details are fetched first. The preview text
					// is passed along so the new entry can show it.
					networkOperator.getTopicInfo(TAG, topicId,
							getTopicInfoSuccess(lastMessageText),
							getRecentChatError());
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private Response.Listener<JSONObject> getTopicInfoSuccess(
			final String lastMessage) {
		return new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				Log.d(TAG, response.toString());
				try {
					boolean status = response.getBoolean("status");
					int errorCode = response.getInt("errorCode");
					if (status && errorCode == 0) {
						TopicEntity entity = JSONUtil.parseTopicInfo(response);
						JSONObject data = response.getJSONObject("data");
						// Only group topics are subscribed here, using the pathSub from the
						// response data.
						if (TextUtils.equals(entity.getType(), "group")) {
							// subscribe to the new group topic
							sendMessage(
									ChatService.MQTT_SUBSCRIBE,
									data.getString("pathSub"), null, null);
						}
						entity.setUnread(true);
						entity.setTime(Util.parseFullTime(System
								.currentTimeMillis()));
						entity.setLastMessage(lastMessage);
						// Inserted at index 0 without sorting, since its time is the newest.
						topics.add(0, entity);
						adapter.notifyDataSetChanged();
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		};
	}

	/**
	 * Builds a one-line preview from the message type. For example, an image from a sender whose
	 * fullname is Ana gives "Ana sent an image". Unknown types or missing fields give an empty
	 * string.
	 */
	private String getLastReceivedMessage(Context mContext, JSONObject message) {
		String lastMessageText = "";
		try {

			String messageType = message.getString("type");
			if (TextUtils.equals(messageType, "text")) {
				lastMessageText = message.getString("text");
			} else if (TextUtils.equals(messageType, "image")) {
				JSONObject fromObject = message.getJSONObject("from");
				String userName = fromObject.getString("fullname");
				lastMessageText = String.format("%s sent an image", userName);
			} else if (TextUtils.equals(messageType, "voice")) {
				JSONObject fromObject = message.getJSONObject("from");
				String userName = fromObject.getString("fullname");
				lastMessageText = String.format("%s sent a voice message",
						userName);
			} else if (TextUtils.equals(messageType, "sticky")) {
				JSONObject fromObject = message.getJSONObject("from");
				String userName = fromObject.getString("fullname");
				lastMessageText = String.format("%s sent a sticker", userName);
			} else if (TextUtils.equals(messageType, "add_user")) {

			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return lastMessageText;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Cancels pending web requests so their callbacks do not touch views after detach.
		networkOperator.cancelRequests(TAG);
		if (svcReceiverRegistered) {
			// The receiver is unregistered here rather than on pause, so broadcasts are still
			// handled while the fragment is attached but paused.
			mContext.unregisterReceiver(svcReceiver);
			svcReceiverRegistered = false;
		}
	}

}
