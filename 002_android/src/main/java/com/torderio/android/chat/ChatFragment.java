/*
 * Shows the user's recent chat topics in a dialog and keeps them current while it is open. Pages
 * come from the web service through a cursor: the first request is made in onActivityCreated and
 * further pages are requested by onLoadMore as the list scrolls. Live updates reach the dialog as
 * broadcasts from ChatService, registered in onResume. Their JSON payloads go through
 * processReceivedMessage, which either updates and re-sorts a listed topic or fetches an unknown
 * one and puts it first. The dialog talks back to the service with broadcasts built by
 * sendMessage. The close and compose buttons and item taps dismiss the dialog or open compose and
 * conversation dialogs on the back stack.
 */
package com.torderio.android.chat;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import com.torderio.android.chat.adapter.ChatAdapter;
import com.torderio.android.chat.model.TopicEntity;
import com.torderio.android.chat.mqtt.ChatService;
import com.torderio.android.chat.mqtt.MainBroadcastReceiver;
import com.torderio.android.chat.ui.AlertDialogManager;
import com.torderio.android.core.TordeRioBaseDialog;
import com.torderio.android.core.TordeRioEvent;
import com.torderio.android.core.data.TordeRioWS;
import de.greenrobot.event.EventBus;
import com.torderio.android.core.interfaces.LoadMoreScrollListener;
import com.torderio.android.core.utility.DeviceUtil;
import com.torderio.android.core.utility.JSONUtil;
import com.torderio.android.core.utility.TordeRioLog;
import com.torderio.android.core.utility.ResourceUtil;
import com.torderio.android.core.utility.Util;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatFragment extends TordeRioBaseDialog implements View.OnClickListener, AdapterView.OnItemClickListener, LoadMoreScrollListener.LoadMoreListener {
	private static final String TAG 		 = ChatFragment.class.getSimpleName();
	private static final String COLOR_BACKGROUND = "#f4f4f6";
	private static final String COLOR_LINE		 = "#e8eaf1";
	
	private ImageView imgClose;
	private ImageView imgCompose;
	private ListView lv;
	private ProgressBar loading;
	
	private TordeRioWS 			   operator;
	/**
	 * Guards against registering svcReceiver twice across onResume calls; it is set once and never
	 * reset here, so only the first onResume registers.
	 */
	private boolean 			   svcReceiverRegistered;
	private MainBroadcastReceiver  svcReceiver;
	/**
	 * The same list instance is handed to ChatAdapter, so every add, remove or sort here must be
	 * followed by notifyDataSetChanged.
	 */
	private ArrayList<TopicEntity> arrTopic;
	private ChatAdapter 		   adapter;
	/**
	 * Paging token sent with getRecentChat; empty for the first page and replaced by data.cursor
	 * from each successful response.
	 */
	private String 			   	   cursor;
	
	public static ChatFragment newInstance() {
		return new ChatFragment();
	}
	
	@Override
	protected View setContentView() {
		int wButton = DeviceUtil.convertDpToPixel(context, 48);
		int hButton = DeviceUtil.convertDpToPixel(context, 36);
		int spacing = DeviceUtil.convertDpToPixel(context, 8);
		
		RelativeLayout root = new RelativeLayout(context);
		root.setBackgroundColor(Color.parseColor(COLOR_BACKGROUND));
		root.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		
		imgClose = new ImageView(context);
		// Generated ids are needed because the RelativeLayout rules below place the divider BELOW
		// imgClose and the content BELOW the divider.
		ResourceUtil.setViewId(imgClose);
		ResourceUtil.setImageBitmap(imgClose, daoManager, "btn_menu_close.png");
		RelativeLayout.LayoutParams imgCloseLp = new RelativeLayout.LayoutParams(wButton, hButton);
		imgCloseLp.setMargins(spacing, spacing, 0, 0);
		imgClose.setLayoutParams(imgCloseLp);
		imgClose.setClickable(true);
		imgClose.setOnClickListener(this);
		
		imgCompose = new ImageView(context);
		ResourceUtil.setViewId(imgCompose);
		ResourceUtil.setImageBitmap(imgCompose, daoManager, "btn_menu_write.png");
		RelativeLayout.LayoutParams imgComposeLp = new RelativeLayout.LayoutParams(wButton, hButton);
		imgComposeLp.setMargins(0, spacing, spacing, 0);
		imgComposeLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		imgCompose.setLayoutParams(imgComposeLp);
		imgCompose.setClickable(true);
		imgCompose.setOnClickListener(this);
		
		View vDivider = new View(context);
		ResourceUtil.setViewId(vDivider);
		vDivider.setBackgroundColor(Color.parseColor(COLOR_LINE));
		RelativeLayout.LayoutParams vDividerLp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, DeviceUtil.convertDpToPixel(context, 1));
		vDividerLp.setMargins(0, spacing, 0, 0);
		vDividerLp.addRule(RelativeLayout.BELOW, imgClose.getId());
		vDivider.setLayoutParams(vDividerLp);
		
		RelativeLayout layout = new RelativeLayout(context);
		layout.setBackgroundColor(Color.WHITE);
		RelativeLayout.LayoutParams layoutLp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		layoutLp.addRule(RelativeLayout.BELOW, vDivider.getId());
		layout.setLayoutParams(layoutLp);
		
		loading = new ProgressBar(context, null, android.R.attr.progressBarStyleLarge);
		loading.setIndeterminate(true);
		RelativeLayout.LayoutParams laodingLp = new RelativeLayout.LayoutParams(DeviceUtil.convertDpToPixel(context, 24), DeviceUtil.convertDpToPixel(context, 24));
		laodingLp.addRule(RelativeLayout.CENTER_IN_PARENT);
		loading.setLayoutParams(laodingLp);
		loading.setVisibility(View.VISIBLE);
		
		lv = new ListView(context);
		ResourceUtil.setViewId(lv);
		lv.setDivider(null);
		lv.setCacheColorHint(Color.TRANSPARENT);
		// The list stays invisible behind the centred spinner until the first recent-chat response
		// swaps their visibility.
		lv.setVisibility(View.INVISIBLE);
		ViewGroup.LayoutParams lvLp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		lv.setLayoutParams(lvLp);
		lv.setOnItemClickListener(this);
		// onLoadMore below is the callback this scroll listener invokes for the next page.
		lv.setOnScrollListener(new LoadMoreScrollListener(this));
		
		layout.addView(loading);
		layout.addView(lv);
		
		root.addView(imgClose);
		root.addView(imgCompose);
		root.addView(vDivider);
		root.addView(layout);
		
		return root;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Opening the chat list resets the stored unread message count to zero.
		pref.saveUnreadMessageCount(0);
		
		cursor  = "";
		arrTopic = new ArrayList<TopicEntity>();
		adapter = new ChatAdapter(context, arrTopic);
		lv.setAdapter(adapter);
		
		ResourceUtil.setImageBitmap(imgHeader, daoManager, "head_chat.png");
		
		operator = TordeRioWS.getInstance().initialize(context);
		// Requests the first page with the empty cursor; results arrive in recentChatListener or
		// recentChatErrorListener.
		operator.getRecentChat(TAG, cursor, recentChatListener(), recentChatErrorListener());
		
		//report GoogleAnalytics
		ws.sendGaScreenView("chat");
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Tells ChatService, by broadcast, to leave foreground mode while this screen is resumed.
		sendMessage(ChatService.SERVICE_STOP_FOREGROUND, null, null, null);
		
		if (!svcReceiverRegistered) {
			Log.d(TAG, "Register receiver");
			svcReceiver = new MainBroadcastReceiver() {
				@Override
				public void gotBroadcast(Context context, Intent intent) {
					Bundle b = intent.getExtras();
					
					// msgtype picks the event; arg1 and arg2 carry its strings, with arg2 holding
					// the JSON payload for arrived messages.
					switch (b.getInt("msgtype")) {
					case ChatService.MQTT_CONNECTED:
						Log.d(TAG, "MQTT connected");
						break;
					case ChatService.MQTT_PUBLISH_ARRIVED:
						Log.d(TAG, "MQTT message received " + b.getString("arg1") + "," + b.getString("arg2"));
						String content = b.getString("arg2");
						
						try {
							// Only payloads whose type is MESSAGE reach processReceivedMessage;
							// malformed JSON is logged and dropped.
							JSONObject response = new JSONObject(content);
							String type = response.getString("type");
							
							if (TextUtils.equals(type, "MESSAGE")) {
								JSONObject data 		= response.getJSONObject("data");
								processReceivedMessage(data);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
						
						break;
					case ChatService.MQTT_PUBLISH_SENT:
						Log.d(TAG, "MQTT message sent " + b.getString("arg1") + "," + b.getString("arg2"));
						break;
					case ChatService.SERVICE_READY:
						Log.d(TAG, "SERVICE_READY");
						break;
					case ChatService.MQTT_KEEPALIVE_FAILED:
						// service needs a ping
						sendMessage(ChatService.MSG_PING, "ping", null, null);
						break;
					case ChatService.MSG_PING:
						// answer keep-alive
						sendMessage(ChatService.MQTT_SEND_KEEPALIVE, "keepAlive", null, null);
						break;
					}
				}
			};
			context.registerReceiver(svcReceiver, new IntentFilter(ChatService.MESSAGE_RECEIVER_ACTION));
			svcReceiverRegistered = true;
		}
	}
	
	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		// Dismissing the list also asks, through EventBus, for the hosting activity to finish.
		EventBus.getDefault().post(new TordeRioEvent.FinishTordeRioActivity());
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		// Pairs with the registration made in onResume.
		context.unregisterReceiver(svcReceiver);
	}
	
	@Override
	public void onClick(View v) {
		if (v == imgClose) {
			dismiss();
		} else if (v == imgCompose) {
			ws.sendGaEventNomal("compose_chat");
			
			// Any earlier COMPOSE fragment is removed, this dialog is hidden and the transaction
			// goes on the back stack, so going back shows the list again; show commits the
			// transaction.
			FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
			Fragment prev = getActivity().getSupportFragmentManager().findFragmentByTag("COMPOSE");
			
			if (prev != null) {
				ft.remove(prev);
			}
			
			ft.addToBackStack("COMPOSE");
			ft.hide(this);
			
			SearchChatFragment.newInstance().show(ft, "COMPOSE");
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		Bundle b = new Bundle();
		// No header views are added to lv, so position indexes arrTopic directly.
		b.putString("topicId", arrTopic.get(position).getTopicId());
		
		FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
		Fragment prev = getActivity().getSupportFragmentManager().findFragmentByTag("CONVERSATION");
		
		if (prev != null) {
			ft.remove(prev);
		}
		
		ft.addToBackStack("CONVERSATION");
		ft.hide(this);
		
		ConversationFragment.newInstance(b).show(ft, "CONVERSATION");
	}
	
	@Override
	public void onLoadMore() {
		// an empty cursor: the last page has come (asking with it would bring the first page again)
		if (TextUtils.isEmpty(cursor))
			return;
		operator.getRecentChat(TAG, cursor, recentChatListener(), recentChatErrorListener());
	}
	
	/***
	 * listener
	 */
	private Response.Listener<JSONObject> recentChatListener() {
		return new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				TordeRioLog.i(context, "get recent chat request success");
				TordeRioLog.d(response.toString());
				
				// Any response, even one with a failure status, ends the loading state and reveals
				// the list.
				loading.setVisibility(View.GONE);
				lv.setVisibility(View.VISIBLE);
				
				try {
					int errorCode  = response.getInt("errorCode");
					boolean status = response.getBoolean("status");
					
					// Only status true together with errorCode 0 counts as success; otherwise the
					// list is left unchanged.
					if (status && errorCode == 0) {
						JSONObject data	  = response.getJSONObject("data");
						// The cursor is saved before parsing so the next onLoadMore asks for the
						// page after this one.
						cursor 			  = data.getString("cursor");
						List<TopicEntity> topicEntity = JSONUtil.parseRecentChat(response);
						
						for (TopicEntity topic : topicEntity) {
							arrTopic.add(topic);
						}
						
						// Checked after appending, so the empty message appears only when no page
						// so far held a topic; the localized template receives the user's display
						// name.
						if (arrTopic.isEmpty()) {
							String msg = daoManager.getStringByKey("recent_chat_empty", language);
							setEmptyList(lv, String.format(msg, pref.getDisplayName()));
						} else {
							adapter.notifyDataSetChanged();
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		};
	}
	
	private Response.ErrorListener recentChatErrorListener() {
		return new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				TordeRioLog.i(context, "get recent chat request error");
				error.printStackTrace();
				// Shows a localized error text as the list's empty view, replacing any earlier
				// one.
				setEmptyList(lv, daoManager.getStringByKey("request_error", language));
			}
		};
	}
	
	private Response.Listener<JSONObject> topicInfoListener(final String lastMessage) {
		return new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				TordeRioLog.i(context, "get topic info request success");
				TordeRioLog.d(response.toString());
				
				try {
					boolean status = response.getBoolean("status");
					int errorCode  = response.getInt("errorCode");
					
					if (status && errorCode == 0) {
						TopicEntity topic = JSONUtil.parseTopicInfo(response);
						JSONObject responseBD = response.getJSONObject("data");
						// Group topics need an MQTT subscription on the pathSub from the response
						// before their messages arrive.
						if(TextUtils.equals(topic.getType(), "group")) {
							// subscribe to the group topic
							sendMessage(ChatService.MQTT_SUBSCRIBE, responseBD.getString("pathSub"), null, null);
						}
						
						topic.setUnread(true);
						topic.setTime(Util.parseFullTime(System.currentTimeMillis()));
						topic.setLastMessage(lastMessage);
						
						// A topic found through a new message is marked unread, stamped with the
						// current time and put first, matching the order CustomComparator gives.
						arrTopic.add(0, topic);
						adapter.notifyDataSetChanged();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		};
	}
	
	private Response.ErrorListener topicInfoErrorListener() {
		return new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				TordeRioLog.i(context, "get topic info request error");
				error.printStackTrace();
			}
		};
	}
	
	/***
	 * private method
	 */
	private void sendMessage(int msgtype, String arg1, String arg2, String arg3) {
		// ChatService and this fragment's own receiver both use this action; msgtype selects the
		// command and arg1 to arg3 are passed as given, nulls included.
		Intent i = new Intent(ChatService.MESSAGE_RECEIVER_ACTION);
		Bundle b = new Bundle();
		
		b.putInt ("msgtype", msgtype);
		b.putString("arg1", arg1);
		b.putString("arg2", arg2);
		b.putString("arg3", arg3);
		i.putExtras(b);
		
		context.sendBroadcast(i);
	}
	
	private void processReceivedMessage(JSONObject data) {
		try {
			String type = data.getString("type");
			String topicId = data.getString("topicId");
			TopicEntity topic = getTopicById(topicId);
			
			// A kick changes the list only when it targets the current user and the topic is
			// listed: the topic is removed, its pathSub unsubscribed and a dialog shown. Kicks of
			// other users change nothing.
			if (TextUtils.equals(type, "kick_user")) {
				String userId = data.getString("userId");
				
				if (TextUtils.equals(userId, pref.getUserId())) {
					if (topic != null) {
						arrTopic.remove(topic);
						// unsubscribe from the topic
						sendMessage(ChatService.MQTT_UNSUBSCRIBE, topic.getPathSub(), null, null);
						adapter.notifyDataSetChanged();
						AlertDialogManager.showBasicDialog(context, String.format("kicked from %s", topic.getName()));
					}
				}
			} else if (TextUtils.equals(type, "add_user") || TextUtils.equals(type, "kick_user")
					|| TextUtils.equals(type, "read")) {
				// membership and read events do not update the topic list
			} else {
				// Any other type is treated as a chat message; types getLastReceivedMessage does
				// not handle give an empty lastMessage.
				String lastMessage = getLastReceivedMessage(context, data);
				
				JSONObject from = data.getJSONObject("from");
				
				if (topic != null) {
					String userId = from.optString("userId", null);
					
					// A message from the current user, compared ignoring case, marks the topic
					// read and any other sender marks it unread; with no userId the flag is kept.
					if (userId != null) {
						if (userId.equalsIgnoreCase(pref.getUserId())) {
							topic.setUnread(false);
						} else {
							topic.setUnread(true);
						}
					} 
					
					topic.setTime(Util.parseFullTime(System.currentTimeMillis()));
					topic.setLastMessage(lastMessage);
					// Re-sorting after the time update moves this topic to the top.
					Collections.sort(arrTopic, new CustomComparator());
					adapter.notifyDataSetChanged();
				} else {
					// An unlisted topic is fetched from the server, and topicInfoListener inserts
					// it along with this message.
					operator.getTopicInfo(TAG, topicId, topicInfoListener(lastMessage), topicInfoErrorListener());
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}	
	}
	
	private TopicEntity getTopicById(String topicId) {
		int topicLength = arrTopic.size();
		
		// Linear scan that returns the first topic whose id matches, or null when none does.
		for (int i = 0; i < topicLength; i++) {
			TopicEntity topic = arrTopic.get(i);
			
			if (TextUtils.equals(topic.getTopicId(), topicId)) {
				return topic;
			}
		}
		
		return null;
	}
	
	private String getLastReceivedMessage(Context context, JSONObject data) {
		String lastMessage = "";
		
		try {
			String messageType = data.getString("type");
			
			if (TextUtils.equals(messageType, "text")) {
				// Text messages show their own text, while image, voice and sticky messages show a
				// localized template filled with the sender's fullname.
				lastMessage = data.getString("text");
			} else if (TextUtils.equals(messageType, "image")) {
				JSONObject from = data.getJSONObject("from");
				String userName = from.getString("fullname");
				lastMessage = String.format(daoManager.getStringByKey("chat_send_image", language), userName);
			} else if (TextUtils.equals(messageType, "voice")) {
				JSONObject from = data.getJSONObject("from");
				String userName = from.getString("fullname");
				lastMessage = String.format(daoManager.getStringByKey("chat_send_voice", language), userName);
			} else if (TextUtils.equals(messageType, "sticky")) {
				JSONObject from = data.getJSONObject("from");
				String userName = from.getString("fullname");
				lastMessage = String.format(daoManager.getStringByKey("chat_send_sticker", language), userName);
			} else if (TextUtils.equals(messageType, "add_user")) {
				
			}
		} catch (JSONException e) {
			// A missing field leaves the result as the empty string, since lastMessage is only
			// assigned after every read succeeds.
			e.printStackTrace();
		}
		
		return lastMessage;
	}
	
	private class CustomComparator implements Comparator<TopicEntity> {
		@Override
		public int compare(TopicEntity lhs, TopicEntity rhs) {
			// The arguments are reversed, so the topic with the greater getTime value sorts first.
			return rhs.getTime().compareTo(lhs.getTime());
		}
	}
	
	/***
	 * common view
	 */
	private void setEmptyList(ListView lv, String message) {
		TextView txtEmpty = new TextView(context);
		txtEmpty.setText(message);
		txtEmpty.setTextColor(Color.parseColor("#8e8e93"));
		txtEmpty.setGravity(Gravity.CENTER);
		
		// lv's parent is the white content layout, so the message fills the area below the
		// divider; any earlier message is removed first.
		if (lv.getEmptyView() != null)
			((ViewGroup) lv.getParent()).removeView(lv.getEmptyView());
		
		((ViewGroup) lv.getParent()).addView(txtEmpty, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		lv.setEmptyView(txtEmpty);
	}
}
