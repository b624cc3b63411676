/*
 * Shows one chat topic in a dialog, builds its whole UI in code, and exchanges messages with the
 * MQTT chat service through broadcasts that share ChatService.MESSAGE_RECEIVER_ACTION. Startup
 * runs as a chain: onActivityCreated resolves the topic, getUserList loads the members,
 * checkTopicSubType finds the user's own alias and the other participant, getCachedChatHistory
 * shows stored messages, and getChatHistory merges in the server's copy through
 * processShowMessages. Outgoing text, sticker, image and voice messages are added to the list at
 * once with status 1, then published. The receiver turns the later sent or failed broadcasts into
 * status 0 or 2, matched by message id. The list contents, the topic, aliasId and
 * lastMessageUserId are shared by nearly every method, so the topic must be loaded before anything
 * reads it.
 */
package com.torderio.android.chat;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import com.torderio.android.chat.commons.ColorParser;
import com.torderio.android.chat.dao.ConversationManager;
import com.torderio.android.chat.item.ActionMessageItem;
import com.torderio.android.chat.item.DividerMessageItem;
import com.torderio.android.chat.item.ImageMessageItem;
import com.torderio.android.chat.item.MessageItem;
import com.torderio.android.chat.item.SeenMessageItem;
import com.torderio.android.chat.item.StickerMessageItem;
import com.torderio.android.chat.item.TextMessageItem;
import com.torderio.android.chat.item.VoiceMessageItem;
import com.torderio.android.chat.model.Alias;
import com.torderio.android.chat.model.DaoManager;
import com.torderio.android.chat.model.Event;
import com.torderio.android.chat.model.ImageMessage;
import com.torderio.android.chat.model.Message;
import com.torderio.android.chat.model.StickerMessage;
import com.torderio.android.chat.model.Subscription;
import com.torderio.android.chat.model.TextMessage;
import com.torderio.android.chat.model.TopicEntity;
import com.torderio.android.chat.model.UserEntity;
import com.torderio.android.chat.model.VoiceMessage;
import com.torderio.android.chat.mqtt.ChatService;
import com.torderio.android.chat.mqtt.MainBroadcastReceiver;
import com.torderio.android.chat.mqtt.MessageGenerator;
import com.torderio.android.chat.network.UploadTask;
import com.torderio.android.chat.ui.ColorPickerWindow;
import com.torderio.android.chat.ui.FloatCameraFragment;
import com.torderio.android.chat.ui.PhotoPickerFragment;
import com.torderio.android.chat.ui.StickerHolderFragment;
import com.torderio.android.chat.ui.adapter.ConversationAdapter;
import com.torderio.android.chat.widget.ConversationListView;
import com.torderio.android.chat.widget.OnRowAdditionAnimationListener;
import com.torderio.android.chat.widget.ReverseEndlessScrollListener;
import com.torderio.android.core.TordeRioBaseDialog;
import com.torderio.android.core.TordeRioSDK;
import bolts.Capture;
import bolts.Continuation;
import bolts.Task;
import com.torderio.android.core.data.TordeRioVolley;
import com.torderio.android.core.data.TordeRioWS;
import de.greenrobot.event.EventBus;
import com.torderio.android.core.utility.DeviceUtil;
import com.torderio.android.core.utility.JSONUtil;
import com.torderio.android.core.utility.TordeRioLog;
import com.torderio.android.core.utility.TordeRioPreferences;
import com.torderio.android.core.utility.ResourceUtil;
import com.torderio.android.core.utility.StorageUtil;
import com.torderio.android.core.utility.Util;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each interface has one job here. Clicks drive the tool buttons, touch handles hold-to-record on
 * the voice button, the TextWatcher swaps the send button between its like and send modes, and the
 * reverse load-more callback pages older history in when the list is scrolled to the top.
 */
public class ConversationFragment extends TordeRioBaseDialog implements View.OnClickListener,
		OnRowAdditionAnimationListener, ReverseEndlessScrollListener.ReverseLoadMoreListener, TextWatcher, View.OnTouchListener {
	/**
	 * Used as the log tag, as the request tag on every networkOperator call, and as an argument to
	 * each StickerMessageItem.
	 */
	private static final String TAG = ConversationFragment.class.getSimpleName();

    /**
     * Both strings go through Color.parseColor in setContentView, for the root background and for
     * the two one-dp separator lines.
     */
    private static final String COLOR_BACKGROUND = "#f4f4f6";
	private static final String COLOR_LINE = "#e8eaf1";

	private EditText edtInput;
	private ImageView imgClose, imgInfo, imgColor, iconSend;
	private RelativeLayout btnSend, btnKeyboard, btnPhoto, btnSticker, btnCamera, btnVoice, btnColor;
	private View line1;
	private ConversationListView listView;
	private ProgressBar loading, progressBarLoadMore;
	private ConversationAdapter adapter;
	/**
	 * Backs both the adapter and listView.setData, so every change here shows after
	 * notifyDataSetChanged or addRow. History batches are inserted at the front through addIndex,
	 * while live and sent messages, dividers and the seen row are appended at the end.
	 */
	private List<MessageItem> messageList = new ArrayList<MessageItem>();
	private TopicEntity topic;
	private TordeRioWS networkOperator;
	/**
	 * Sent unchanged as the cursor argument of every history request.
	 */
	private String cursor = "";
	/**
	 * Set by onReverseLoadMore. It decides which history request getCachedChatHistory makes next
	 * and whether the load-more spinner is hidden when a response arrives.
	 */
	private boolean isLoadMore = false;
	/**
	 * Id of the oldest message known so far. It becomes the beforeId of a network load-more when
	 * the local database has no older page.
	 */
	private String beforeMessageId = "";
	/**
	 * Sender id (alias id when present, else user id) of the last row inserted while a history
	 * batch is built. A change of sender adds a divider row.
	 */
	private String firstMessageUserId = "";
	/**
	 * Sender of the newest message. It decides whether a new outgoing message needs a divider and
	 * whether the send button shows like or send.
	 */
	private String lastMessageUserId = "";
	private List<UserEntity> userList;
	private String userId;
	private String aliasId;
	private String topicId;
	private String oppositeUserId;
	/**
	 * Scratch buffer that processShowMessages fills from each batch, walks, and clears at the end.
	 */
	private List<Message> messages = new ArrayList<Message>();
	/**
	 * Front insertion point used while a history batch is merged. It is reset to 0 after each
	 * batch, so the next older batch again goes above everything.
	 */
	private int addIndex = 0;
	/**
	 * Becomes true only once the topic object is loaded. Until then the send button does nothing
	 * and arriving MQTT messages are dropped, because both need the topic's publish path and id.
	 */
	private volatile boolean isFullyInitialized = false;
	/**
	 * Row offset into the local message cache. It grows by 20 on each load-more.
	 */
	private int messageDbOffset = 0;
	private ConversationManager conversationManager;
	private TordeRioPreferences preferences;
	/**
	 * Full ARGB int of the chosen text color. When sending, its hex form has the alpha byte cut
	 * off.
	 */
	private int selectedTextColor;
	private MainBroadcastReceiver msgReceiver;
	/**
	 * Keeps registerChatReceiver from registering a second receiver for the same fragment.
	 */
	private boolean isMsgReceiverRegistered = false;

	/**
	 * Recording length in whole seconds, computed in onTouch from the two second-resolution
	 * timestamps below.
	 */
	private long recordLength = 0;
	private long startRecordTime = 0;
	private long stopRecordTime = 0;
	/**
	 * Absolute path of the current .3gp recording. It is used as the voice message's temporary url
	 * and as the file to upload.
	 */
	private String currentRecordFileName = "";
	/**
	 * Non-null only while a recording is running, which is what startRecording and
	 * localStopRecording test.
	 */
	private MediaRecorder mRecorder = null;
	private TelephonyManager mTeleManager;
	private PowerManager.WakeLock mWakeLock;
	private InputMethodManager inputMethodManager;
	/**
	 * The single "seen by" row. It is removed and re-added at the end each time a read receipt
	 * arrives, so at most one exists.
	 */
	private SeenMessageItem seenMessageItem;
	private DaoManager daoManager;
	/**
	 * Captured once in onCreate and used by showKeyboard to choose how to force the soft keyboard
	 * open.
	 */
	private int orientation;
	/**
	 * The other participant, picked in checkTopicSubType. It stays null until the member list is
	 * known, and the info button then does nothing in user and alias chats.
	 */
	private UserEntity friend;
	/**
	 * Display names of everyone who has read the latest message, without duplicates, used to build
	 * the seen row text.
	 */
	private List<String> seenList = new ArrayList<String>();
	private Activity activity;
	private TextView textConnectionStatus;
	private RelativeLayout layoutConnectionStatus;
    /**
     * Wall-clock milliseconds at ACTION_DOWN, used to reject holds shorter than one second.
     */
    private long timeStartVoice;
	/**
	 * Topic names read from the cached subscription file in onCreate.
	 */
	private List<String> subscribedTopics = new ArrayList<String>();

	// call state listener
	private final PhoneStateListener mPhoneStateListener = new PhoneStateListener() {
		// Any state other than idle (ringing or an active call) stops and releases a running
		// recording, so the microphone is not held across a call.
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			switch (state) {
			case TelephonyManager.CALL_STATE_IDLE:
				break;
			default:
				localStopRecording();
				break;
			}
		}
	};

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = activity;
		EventBus.getDefault().register(this);
	}

	/**
	 * Callers pass either "topicId", or "userId" or "aliasId" for a direct chat. onActivityCreated
	 * reads these keys.
	 */
	public static ConversationFragment newInstance(Bundle args) {
		ConversationFragment fragment = new ConversationFragment();
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Handles the lookup of a direct user or alias chat and turns the response into the topic that
	 * the rest of the fragment uses.
	 */
	private Response.Listener<JSONObject> chatInfoListener = new Response.Listener<JSONObject>() {
		@Override
		public void onResponse(JSONObject response) {
			TordeRioLog.i(context, "get chat info success");
			TordeRioLog.d(context, response.toString());
			try {
				// Both a true status and errorCode 0 are required. A missing key throws
				// JSONException, which is only printed, so the screen stays uninitialized and
				// sending stays disabled.
				boolean status = response.getBoolean("status");
				int errorCode = response.getInt("errorCode");
				if (status && errorCode == 0) {
					/*
					 * Parse the topic info
					 */
					topic = JSONUtil.parseTopicInfo(response);
					// A non-null alias id means the user posts under an alias in this topic. It
					// changes the hint text, the sender fields and the alias flag in every
					// generated message.
					aliasId = topic.getAliasId();
					if (aliasId != null) {
						edtInput.setHint(String.format(daoManager.getStringByKey("chatting_as", language), topic.getAliasName()));
					} else {
						edtInput.setHint(String.format(daoManager.getStringByKey("write_a_message", language), topic.getAliasName()));
					}
					// Set before the member and history loading starts so that sends and arriving
					// messages are accepted from now on.
					isFullyInitialized = true;

					/*
					 * Load topic avatar
					 */
					imgHeader.setImageUrl(topic.getImage(), TordeRioVolley.getImageLoader());

					/*
					 * Save active topic id to avoid notify when there is a new
					 * message
					 */
					preferences.setCurrentActiveTopic(topic.getTopicId());

					/*
					 * Save topic into database
					 */
					topic = conversationManager.addTopicToDB(topic);

					/*
					 * Load user list from database, otherwise get from network
					 */
					getUserList(topic.getTopicId(), 200);
				} else {
					// Server-side failure shows the server's message text. isFullyInitialized
					// stays false.
					Toast.makeText(context, response.getString("message"), Toast.LENGTH_SHORT).show();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Network failure is only logged, so the loading spinner stays and the input stays disabled.
	 */
	private Response.ErrorListener chatInfoErrorListener = new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError error) {
			TordeRioLog.i(context, "get chat info error");
			error.printStackTrace();
		}
	};

	/**
	 * Every view is created here rather than inflated. Views used as anchors for RelativeLayout
	 * BELOW and ABOVE rules get generated ids first. The method reads daoManager, adapter and
	 * preferences, which onCreate assigns, so those must exist when it runs.
	 */
	@Override
	protected View setContentView() {
		/**
		 * Size variables
		 */
		int width = DeviceUtil.convertDpToPixel(context, 48);
		int height = DeviceUtil.convertDpToPixel(context, 36);
		int w28 = DeviceUtil.convertDpToPixel(context, 28);
		int padding = DeviceUtil.convertDpToPixel(context, 8);

		RelativeLayout root = new RelativeLayout(context);
		root.setBackgroundColor(Color.parseColor(COLOR_BACKGROUND));
		root.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		/**
		 * Close image
		 */
		imgClose = new ImageView(context);
		// The close button needs an id because line1 is placed BELOW it.
		ResourceUtil.setViewId(imgClose);
		ResourceUtil.setImageBitmap(imgClose, daoManager, "btn_menu_close.png");
		RelativeLayout.LayoutParams lpClose = new RelativeLayout.LayoutParams(width, height);
		lpClose.setMargins(padding, padding, 0, 0);
		imgClose.setLayoutParams(lpClose);
		imgClose.setClickable(true);
		imgClose.setOnClickListener(this);

		/**
		 * Info image
		 */
		imgInfo = new ImageView(context);
		ResourceUtil.setViewId(imgInfo);
		ResourceUtil.setImageBitmap(imgInfo, daoManager, "btn_menu_info.png");
		RelativeLayout.LayoutParams lpInfo = new RelativeLayout.LayoutParams(width, height);
		lpInfo.setMargins(0, padding, padding, 0);
		lpInfo.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		imgInfo.setLayoutParams(lpInfo);
		imgInfo.setClickable(true);
		imgInfo.setOnClickListener(this);

		/**
		 * Line 1
		 */
		line1 = new View(context);
		ResourceUtil.setViewId(line1);
		line1.setBackgroundColor(Color.parseColor(COLOR_LINE));
		RelativeLayout.LayoutParams lpLine1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, DeviceUtil.convertDpToPixel(context, 1));
		lpLine1.setMargins(0, padding, 0, 0);
		// Puts the separator under the close button, which also fixes the top of the message area.
		lpLine1.addRule(RelativeLayout.BELOW, imgClose.getId());
		line1.setLayoutParams(lpLine1);

		/**
		 * Connection status
		 */
		layoutConnectionStatus = new RelativeLayout(context);
		// The status banner is 28 dp tall and sits just under line1. It is added to root last, so
		// it draws over the top of the list.
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, w28);
		params.addRule(RelativeLayout.BELOW, line1.getId());
		layoutConnectionStatus.setLayoutParams(params);

		textConnectionStatus = new TextView(context);
		RelativeLayout.LayoutParams lpTextStatus = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lpTextStatus.addRule(RelativeLayout.CENTER_IN_PARENT);
		textConnectionStatus.setLayoutParams(lpTextStatus);
		textConnectionStatus.setTextColor(ColorParser.parseColor(ColorParser.COLOR_WHITE));
		textConnectionStatus.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
		layoutConnectionStatus.addView(textConnectionStatus);
		// Starts visible. The receiver changes its text and color per connection state, and
		// hideConnectionStatus hides it after connect or loss.
		layoutConnectionStatus.setVisibility(View.VISIBLE);

		/**
		 * Tool bar bellow: Send message linear layout
		 */
		LinearLayout layoutChatTool = new LinearLayout(context);
		ResourceUtil.setViewId(layoutChatTool);
		layoutChatTool.setBackgroundColor(Color.WHITE);
		layoutChatTool.setOrientation(LinearLayout.HORIZONTAL);
		RelativeLayout.LayoutParams lpChatTool = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		// The icon tool bar is pinned to the bottom. The input row is stacked above it.
		lpChatTool.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		layoutChatTool.setLayoutParams(lpChatTool);

		/**
		 * Button keyboard
		 */
		btnKeyboard = new RelativeLayout(context);
		// Width 0 with weight 1 gives each tool button an equal share of the row.
		btnKeyboard.setLayoutParams(new LinearLayout.LayoutParams(0, height, 1));
		Util.setViewBackground(btnKeyboard, Util.createButtonColorSelector(context, Color.parseColor(ColorParser.COLOR_BLUE_TRANSPARENT), Color.TRANSPARENT));
		ImageView imgKeyboard = new ImageView(context);
		ResourceUtil.setImageBitmap(imgKeyboard, daoManager, "ic_chat_keyboard.png");
		RelativeLayout.LayoutParams keyboardParams = new RelativeLayout.LayoutParams(w28, w28);
		keyboardParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		imgKeyboard.setLayoutParams(keyboardParams);
		btnKeyboard.setClickable(true);
		btnKeyboard.setOnClickListener(this);
		btnKeyboard.addView(imgKeyboard);

		/**
		 * Button sticker
		 */
		btnSticker = new RelativeLayout(context);
		btnSticker.setLayoutParams(new LinearLayout.LayoutParams(0, height, 1));
		Util.setViewBackground(btnSticker, Util.createButtonColorSelector(context, Color.parseColor(ColorParser.COLOR_BLUE_TRANSPARENT), Color.TRANSPARENT));
		ImageView imgEmoji = new ImageView(context);
		ResourceUtil.setImageBitmap(imgEmoji, daoManager, "com_torderio_ic_sticker.png");
		RelativeLayout.LayoutParams stickerParams = new RelativeLayout.LayoutParams(w28, w28);
		stickerParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		imgEmoji.setLayoutParams(stickerParams);
		btnSticker.addView(imgEmoji);
		btnSticker.setClickable(true);
		btnSticker.setOnClickListener(this);

		/**
		 * Button photo
		 */
		btnPhoto = new RelativeLayout(context);
		btnPhoto.setLayoutParams(new LinearLayout.LayoutParams(0, height, 1));
		Util.setViewBackground(btnPhoto, Util.createButtonColorSelector(context, Color.parseColor(ColorParser.COLOR_BLUE_TRANSPARENT), Color.TRANSPARENT));
		ImageView imgPhoto = new ImageView(context);
		ResourceUtil.setImageBitmap(imgPhoto, daoManager, "com_torderio_ic_photo.png");
		RelativeLayout.LayoutParams photoParams = new RelativeLayout.LayoutParams(w28, w28);
		photoParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		imgPhoto.setLayoutParams(photoParams);
		btnPhoto.addView(imgPhoto);
		btnPhoto.setClickable(true);
		btnPhoto.setOnClickListener(this);

		/**
		 * Button camera
		 */
		btnCamera = new RelativeLayout(context);
		btnCamera.setLayoutParams(new LinearLayout.LayoutParams(0, height, 1));
		Util.setViewBackground(btnCamera, Util.createButtonColorSelector(context, Color.parseColor(ColorParser.COLOR_BLUE_TRANSPARENT), Color.TRANSPARENT));
		ImageView imgCamera = new ImageView(context);
		ResourceUtil.setImageBitmap(imgCamera, daoManager, "com_torderio_ic_camera.png");
		RelativeLayout.LayoutParams cameraParams = new RelativeLayout.LayoutParams(w28, w28);
		cameraParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		imgCamera.setLayoutParams(cameraParams);
		btnCamera.addView(imgCamera);
		btnCamera.setClickable(true);
		btnCamera.setOnClickListener(this);

		/**
		 * Button voice
		 */
		btnVoice = new RelativeLayout(context);
		btnVoice.setLayoutParams(new LinearLayout.LayoutParams(0, height, 1));
		Util.setViewBackground(btnVoice, Util.createButtonColorSelector(context, Color.parseColor(ColorParser.COLOR_BLUE_TRANSPARENT), Color.TRANSPARENT));
		ImageView imgAudio = new ImageView(context);
		ResourceUtil.setImageBitmap(imgAudio, daoManager, "com_torderio_ic_voice.png");
		RelativeLayout.LayoutParams voiceParams = new RelativeLayout.LayoutParams(w28, w28);
		voiceParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		imgAudio.setLayoutParams(voiceParams);
		btnVoice.addView(imgAudio);
		btnVoice.setClickable(true);
		// The voice button uses a touch listener instead of a click listener, because recording
		// runs from press to release.
		btnVoice.setOnTouchListener(this);

		layoutChatTool.addView(btnKeyboard);
		layoutChatTool.addView(btnSticker);
		layoutChatTool.addView(btnPhoto);
		// The camera button is left out when the SDK's USING_FRAMEWORK flag is 1. The remaining
		// buttons then share the row in four parts instead of five.
		if (TordeRioSDK.USING_FRAMEWORK != 1) {
			layoutChatTool.addView(btnCamera);
		}
		layoutChatTool.addView(btnVoice);

		/**
		 * Tool bar bellow: Type message linear layout
		 */
		LinearLayout layoutChatInput = new LinearLayout(context);
		ResourceUtil.setViewId(layoutChatInput);
		layoutChatInput.setBackgroundColor(Color.WHITE);
		layoutChatInput.setOrientation(LinearLayout.HORIZONTAL);
		RelativeLayout.LayoutParams lpChatInput = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		// Needs layoutChatTool's id, which is why that layout got one above.
		lpChatInput.addRule(RelativeLayout.ABOVE, layoutChatTool.getId());
		layoutChatInput.setLayoutParams(lpChatInput);

		/**
		 * Color button
		 */
		btnColor = new RelativeLayout(context);
		btnColor.setLayoutParams(new LinearLayout.LayoutParams(width, height));
		Util.setViewBackground(btnColor, Util.createButtonColorSelector(context, Color.parseColor(ColorParser.COLOR_BLUE_TRANSPARENT), Color.TRANSPARENT));
		imgColor = new ImageView(context);
		ResourceUtil.setImageBitmap(imgColor, daoManager, "com_torderio_ic_chat_text_black.png");
		RelativeLayout.LayoutParams imgColorParams = new RelativeLayout.LayoutParams(w28, w28);
		imgColorParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		imgColor.setLayoutParams(imgColorParams);
		btnColor.addView(imgColor);
		btnColor.setClickable(true);
		btnColor.setOnClickListener(this);

		/**
		 * Message input
		 */
		edtInput = new EditText(context);
		ResourceUtil.setViewBackground(edtInput, null);
		edtInput.setTextColor(Color.BLACK);
		edtInput.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
		edtInput.setHint(daoManager.getStringByKey("write_a_message", language));
		edtInput.setHintTextColor(Color.parseColor(ColorParser.LIGHT_GRAY));
		edtInput.setGravity(Gravity.CLIP_VERTICAL);
		// Weight 1 lets the input fill the space between the fixed-width color and send buttons.
		edtInput.setLayoutParams(new LinearLayout.LayoutParams(0, height, 1));
		edtInput.addTextChangedListener(this);
		// Disabled until the first history response reaches showMessages, which enables it.
		edtInput.setEnabled(false);

		/**
		 * Button send
		 */
		btnSend = new RelativeLayout(context);
		btnSend.setLayoutParams(new LinearLayout.LayoutParams(width, height));
		Util.setViewId(btnSend);
		Util.setViewBackground(btnSend, Util.createButtonColorSelector(context, Color.parseColor(ColorParser.COLOR_BLUE_TRANSPARENT), Color.TRANSPARENT));
		iconSend = new ImageView(context);
		ResourceUtil.setImageBitmap(iconSend, daoManager, "ic_chat_like.png");
		RelativeLayout.LayoutParams iconSendParams = new RelativeLayout.LayoutParams(w28, w28);
		iconSendParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		iconSend.setLayoutParams(iconSendParams);
		// The content description is also the button's mode flag. onClick, afterTextChanged and
		// the history and receive code compare it with "like" and "send". It starts as like.
		btnSend.setContentDescription("like");
		btnSend.addView(iconSend);
		btnSend.setClickable(true);
		btnSend.setOnClickListener(this);

		layoutChatInput.addView(btnColor);
		layoutChatInput.addView(edtInput);
		layoutChatInput.addView(btnSend);

		/**
		 * Line 2
		 */
		View line2 = new View(context);
		ResourceUtil.setViewId(line2);
		line2.setBackgroundColor(Color.parseColor(COLOR_LINE));
		RelativeLayout.LayoutParams lpLine2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, DeviceUtil.convertDpToPixel(context, 1));
		lpLine2.addRule(RelativeLayout.ABOVE, layoutChatInput.getId());
		// The list area is bounded below by this line, so the list never runs under the input row.
		line2.setLayoutParams(lpLine2);

		/**
		 * Message listview
		 */
		RelativeLayout layoutContent = new RelativeLayout(context);
		layoutContent.setBackgroundColor(Color.WHITE);
		RelativeLayout.LayoutParams lpContent = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		lpContent.addRule(RelativeLayout.BELOW, line1.getId());
		// The content area is stretched between the two lines. The list fills it and the loading
		// spinner is centered in it.
		lpContent.addRule(RelativeLayout.ABOVE, line2.getId());
		layoutContent.setLayoutParams(lpContent);

		loading = new ProgressBar(context, null, android.R.attr.progressBarStyleLarge);
		loading.setIndeterminate(true);
		RelativeLayout.LayoutParams lpLoading = new RelativeLayout.LayoutParams(DeviceUtil.convertDpToPixel(context, 24), DeviceUtil.convertDpToPixel(context, 24));
		lpLoading.addRule(RelativeLayout.CENTER_IN_PARENT);
		loading.setLayoutParams(lpLoading);
		loading.setVisibility(View.VISIBLE);

		/**
		 * Loadmore header ProgressBar
		 */
		RelativeLayout loadMoreHeader = new RelativeLayout(context);
		loadMoreHeader.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
		progressBarLoadMore = new ProgressBar(context);
		RelativeLayout.LayoutParams loadMoreParams = new RelativeLayout.LayoutParams(Util.convertDPToPixels(context, 14), Util.convertDPToPixels(context, 14));
		loadMoreParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		loadMoreParams.topMargin = Util.convertDPToPixels(context, 2);
		loadMoreParams.bottomMargin = Util.convertDPToPixels(context, 2);
		progressBarLoadMore.setLayoutParams(loadMoreParams);
		progressBarLoadMore.setVisibility(View.GONE);
		loadMoreHeader.addView(progressBarLoadMore);

		listView = new ConversationListView(context);
		listView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
		listView.setCacheColorHint(Color.TRANSPARENT);
		listView.setClipToPadding(false);
		// Stacking from the bottom with normal transcript mode keeps the newest messages at the
		// bottom and follows new rows when the list is already scrolled to the end.
		listView.setStackFromBottom(true);
		listView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_NORMAL);
		// The load-more header is added before setAdapter, which older ListView versions require
		// for headers.
		listView.addHeaderView(loadMoreHeader);
		listView.setAdapter(adapter);
		// The list view gets the same list instance as the adapter, so rows added through
		// listView.addRow and direct list edits both show up.
		listView.setData(messageList);
		listView.setRowAdditionAnimationListener(this);
        // The reverse endless listener calls onReverseLoadMore when the list reaches its top.
        listView.setOnScrollListener(new ReverseEndlessScrollListener(this));

		layoutContent.addView(loading);
		layoutContent.addView(listView);

		/**
		 * Populate views to parent
		 */
		root.addView(imgClose);
		root.addView(imgInfo);
		root.addView(line1);
		root.addView(layoutChatTool);
		root.addView(layoutChatInput);
		root.addView(line2);
		root.addView(layoutContent);
		// Added last so the banner stays on top of the message area in z-order.
		root.addView(layoutConnectionStatus);

		/**
		 * Set color to image selected color
		 */
		getTextColor();

		return root;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		topicId = getArguments().getString("topicId");
		if (!TextUtils.isEmpty(topicId)) {
			getTopicInfo(topicId);
		} else {
			oppositeUserId = getArguments().getString("userId");
			// In an alias chat oppositeUserId ends up holding the alias id. onClick compares it
			// with the "userId" argument to pick a user or an alias profile link.
			if (oppositeUserId == null) {
				TordeRioLog.d(context, "Alias chat");
				oppositeUserId = getArguments().getString("aliasId");
				networkOperator.getAliasChat(TAG, oppositeUserId, chatInfoListener, chatInfoErrorListener);
			} else {
				TordeRioLog.d(context, "user chat");
				networkOperator.getUserChat(TAG, oppositeUserId, chatInfoListener, chatInfoErrorListener);
			}
		}

		/**
		 * Send GA screen view
		 */
		ws.sendGaScreenView("conversation");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		orientation = Util.getScreenOrientation(context);
		daoManager = DaoManager.getInstance(context);

        /**
         * Add subscribe topic to list
         */
		Subscription subscription = getCachedSubscription();
		// A missing or unreadable subscription file gives null and leaves the list empty.
		if (subscription != null) {
			List<Subscription.SubscribeTopic> topics = subscription.topics;
			for (Subscription.SubscribeTopic t : topics) {
				Log.d("CVBCNBCVBCV", t.topicName);
				subscribedTopics.add(t.topicName);
			}
		}

		// One shared network helper, initialized with this context, makes every topic, user and
		// history request.
		networkOperator = TordeRioWS.getInstance().initialize(context);
		adapter = new ConversationAdapter(context, 0, messageList);
		conversationManager = ConversationManager.getInstance(context);
		preferences = TordeRioPreferences.getInstance().init(context);
		userId = preferences.getUserId();

		// Registered in onCreate so connection-state broadcasts already update the banner while
		// the topic loads. It is unregistered in onDetach.
		registerChatReceiver();

		mTeleManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		// Call-state events go to mPhoneStateListener, which stops recording.
		mTeleManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		// A partial wake lock that startRecording acquires and localStopRecording releases, so the
		// CPU keeps running while recording.
		mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "SoundRecorder");

		inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);

		/**
		 * Listview adapter
		 */
		adapter = new ConversationAdapter(context, 0, messageList);
	}

	@Override
	public void onResume() {
		super.onResume();

		/**
		 * Only when the topic id is known
		 */
		if (!TextUtils.isEmpty(topicId)) {
			/**
			 * Save active topic id to avoid notify when there is a new message
			 */
			preferences.setCurrentActiveTopic(topicId);

			/**
			 * Tell the TordeRio app which topic is active
			 */
			if (Util.checkAppInstalled(context, "com.appota.torderio")) {
				// Broadcasts the active topic id to the separately installed app, and only when
				// that package is installed.
				Intent intent = new Intent("com.torderio.android.currentActiveTopic");
				intent.putExtra("topicId", topicId);
				context.sendBroadcast(intent);
			}

			/**
			 * Get notification manager
			 */
			NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

			/**
			 * Clear the notification of this topic
			 */
			long notificationId = daoManager.getNotificationId(topicId);
			// A notification id of 0 means none is stored for this topic. Otherwise the stored
			// notification, its message rows and the system notification (id cast to int) are
			// removed together.
			if (notificationId != 0) {
				daoManager.getNotificationDao().deleteByKey(notificationId);
				daoManager.getNotificationMessageDao().deleteByKeyInTx(daoManager.getMessageIdByNotificationId(notificationId));
				notificationManager.cancel((int) notificationId);
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		preferences.setCurrentActiveTopic("");
		if (Util.checkAppInstalled(context, "com.appota.torderio")) {
			Intent intent = new Intent("com.torderio.android.currentActiveTopic");
			intent.putExtra("topicId", "");
			context.sendBroadcast(intent);
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		localStopRecording();
		context.unregisterReceiver(msgReceiver);
		EventBus.getDefault().unregister(this);
	}

	@Override
	public void onClick(View v) {
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		/*
		 * Remove previously shown pickers
		 */
		hidePrevFragment(ft);
		if (v == imgClose) {
			ft.commit();
			dismiss();
		} else if (v == imgInfo) {
			ft.commit();
			// open topic profile
			if (!TextUtils.isEmpty(topicId)) {
				// Only topics opened by id reach this check. A clan topic opens a clan deep link,
				// any other type opens a user or alias profile link, all inside the installed
				// app's package, and a web page is opened when that app is missing.
				if (topic.getType().equals("clan")) {
					if (Util.checkAppInstalled(context, "com.appota.torderio")) {
						// The link carries the topic id, the topic name, the current access token
						// and the user id as query parameters.
						String clanUri = String.format("torderio://clan?clanId=%1$s&clanName=%2$s&accessToken=%3$s&userId=%4$s", topic.getTopicId(), topic.getName(),
								pref.getAccessToken(), userId);
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(Uri.parse(clanUri));
						intent.setPackage("com.appota.torderio");
						startActivity(intent);
					} else {
						Util.goToTordeRioWeb(context);
					}
				} else {
					TordeRioLog.d("is topic, not type clan, type = " + topic.getType());
					if (Util.checkAppInstalled(context, "com.appota.torderio")) {

						String userUri = "";
						if (friend != null) {
							// The link type follows the other participant. An alias id gives an
							// alias link, otherwise a user link.
							if (friend.getAliasId() != null) {
								userUri = String.format("torderio://alias?aliasId=%1$s&displayName=%2$s&accessToken=%3$s&userId=%4$s", friend.getAliasId(),
										topic.getName(), pref.getAccessToken(), userId);
							} else {
								userUri = String.format("torderio://user?userId=%1$s&displayName=%2$s&accessToken=%3$s&meId=%4$s", friend.getUserId(),
										topic.getName(), pref.getAccessToken(), userId);
							}
						}

						TordeRioLog.d(userUri);
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(Uri.parse(userUri));
						intent.setPackage("com.appota.torderio");
						startActivity(intent);
					} else {
						Util.goToTordeRioWeb(context);
					}
				}
			} else {
				if (Util.checkAppInstalled(context, "com.appota.torderio")) {
					// The other member is known once the user list has loaded
					if (friend == null)
						return;
					String userUri;
					// The values are equal only when the chat was opened with "userId". In an
					// alias chat, oppositeUserId holds the alias id, so the alias link is built.
					if (oppositeUserId.equals(getArguments().getString("userId"))) {
						userUri = String.format("torderio://user?userId=%1$s&displayName=%2$s&accessToken=%3$s&meId=%4$s",
								friend.getUserId(), friend.getDisplayName(), pref.getAccessToken(), userId);
					} else {
						userUri = String.format("torderio://alias?aliasId=%1$s&displayName=%2$s&accessToken=%3$s&userId=%4$s",
								friend.getAliasId(), friend.getDisplayName(), pref.getAccessToken(), userId);
					}

					TordeRioLog.d(userUri);
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(userUri));
					intent.setPackage("com.appota.torderio");
					startActivity(intent);
				} else {
					Util.goToTordeRioWeb(context);
				}
			}
		} else if (v == btnKeyboard) {
			ft.commit();
			showKeyboard();
		} else if (v == btnSticker) {
			StickerHolderFragment fragment = StickerHolderFragment.newInstance(null);
			fragment.show(ft, "sticker");
		} else if (v == btnColor) {
			// The color choice comes back later as a TextColorSelectEvent, handled by
			// selectTextColor.
			ColorPickerWindow colorPickerWindow = new ColorPickerWindow(context);
			colorPickerWindow.showAtLocation(btnColor, Gravity.NO_GRAVITY, 0, 0);
		} else if (v == btnPhoto) {
			// The chosen photo comes back as a SelectPhotoEvent carrying a MediaStore image id.
			PhotoPickerFragment photoPickerFragment = PhotoPickerFragment.newInstance();
			photoPickerFragment.show(ft, "photoPickerFragment");
		} else if (v == btnCamera) {
			// The camera opens on the front or back camera according to the saved preference.
			FloatCameraFragment floatCameraFragment = FloatCameraFragment.newInstance(preferences.isUseFrontCamera());
			floatCameraFragment.show(ft, "camera");
		} else if (v == btnSend) {
			// Commit previous transactions
			ft.commit();
			// If conversation is not fully initialized, do not send
			if (!isFullyInitialized)
				return;
			// In send mode, empty text is ignored. In like mode, an empty input still sends.
			if (btnSend.getContentDescription().equals("send") && TextUtils.isEmpty(edtInput.getText().toString())) {
				return;
			}

			/**
			 * Create a text message object
			 */
			TextMessage sendMessage = new TextMessage();
			// Fills the sender fields and returns whether the message goes out under an alias. The
			// flag is passed on to the message JSON.
			boolean alias = determineAliasOrReal(sendMessage);
			sendMessage.setType("text");
			long currentTime = System.currentTimeMillis();
			sendMessage.setTimestamp(Util.parseFullTime(currentTime));
			sendMessage.setMessageId(MessageGenerator.generateMessageId());
			// Status 1 means pending. processSuccessMessage later sets 0, and processFailMessage
			// or a failed upload sets 2.
			sendMessage.setStatus(1);
			boolean showDivider = false;
			// A divider is added only when the previous newest message was not the user's own,
			// after which the user becomes the newest sender.
			if (shouldShowDivider()) {
				showDivider = true;
				lastMessageUserId = preferences.getUserId();
				messageList.add(new DividerMessageItem(context));
			}

			TextMessageItem textMessageItem;
			if (btnSend.getContentDescription().equals("send")) {
				// Trailing whitespace is stripped before sending. Leading whitespace is kept.
				sendMessage.setText(edtInput.getText().toString().replaceAll("\\s+$", ""));
				// For opaque black 0xff000000 the hex string is "ff000000", and substring(2) sends
				// "000000". The alpha byte is always dropped.
				String textColor = Integer.toHexString(selectedTextColor);
				sendMessage.setTextColor(textColor.substring(2, textColor.length()));
				textMessageItem = new TextMessageItem(context, sendMessage, ColorParser.parseColor(ColorParser.COLOR_BRAND), showDivider, true, daoManager);
			} else {
				// Like mode sends the fixed text "(V)" as an ordinary text message.
				sendMessage.setText("(V)");
				textMessageItem = new TextMessageItem(context, sendMessage, ColorParser.parseColor(ColorParser.COLOR_BRAND), showDivider, true, daoManager);
			}

			// The item is shown and saved at once with its generated id. That id travels as arg3
			// and comes back in the sent or failed broadcast to update this same row.
			addMessageToList(textMessageItem, currentTime, true);
			sendMessage(ChatService.MQTT_PUBLISH, topic.getPathPub(), MessageGenerator.generateTextMessage(sendMessage, topic.getTopicId(), alias), sendMessage.getMessageId());
			// Clearing the input fires afterTextChanged, which resets the send button mode.
			edtInput.setText("");
		}
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouch(View v, MotionEvent motionEvent) {
		long t2;
		switch (motionEvent.getAction()) {
		case MotionEvent.ACTION_DOWN:
            timeStartVoice = System.currentTimeMillis();
			startRecording();
			startRecordTime = System.currentTimeMillis() / 1000;
			break;
		case MotionEvent.ACTION_UP:
            localStopRecording();
            t2 = System.currentTimeMillis();
            if (t2 - timeStartVoice < 1000) {
                Toast.makeText(context, "Hold to send voice message", Toast.LENGTH_LONG).show();
            } else {
                stopRecordTime = System.currentTimeMillis() / 1000;
                recordLength = stopRecordTime - startRecordTime;
                generatePreSendVoiceMessage();
            }
			break;
		case MotionEvent.ACTION_CANCEL:
			localStopRecording();
			break;
		default:
			break;
		}

		// Returning false lets the view's own touch handling run, so its pressed-state background
		// still shows.
		return false;
	}

	/**
	 * The row animation callbacks are required by the listener interface and have no work to do.
	 */
	@Override
	public void onRowAdditionAnimationStart() {

	}

	@Override
	public void onRowAdditionAnimationEnd() {

	}

	@SuppressWarnings("unused")
	public void onEventMainThread(Event.TextColorSelectEvent e) {
		selectTextColor(e.getPosition());
	}

	@SuppressWarnings("unused")
	public void onEventMainThread(Event.SelectPhotoEvent e) {
		loadSelectedPhoto(e.getId());
	}

	@SuppressWarnings("unused")
	public void onEventMainThread(Event.StickerClickEvent e) {
		StickerMessage message = new StickerMessage(e.getStickerId());
		boolean isAlias = determineAliasOrReal(message);
		message.setType("sticky");
		long currentTime = System.currentTimeMillis();
		message.setTimestamp(Util.parseFullTime(currentTime));
		message.setMessageId(MessageGenerator.generateMessageId());
		message.setStatus(1);
		boolean showDivider = false;
		if (shouldShowDivider()) {
			showDivider = true;
			lastMessageUserId = preferences.getUserId();
			messageList.add(new DividerMessageItem(context));
		}
		StickerMessageItem stickerMessageItem = new StickerMessageItem(context, message, TAG, ColorParser.parseColor(ColorParser.COLOR_BRAND), showDivider, true);
		addMessageToList(stickerMessageItem, currentTime, true);
		sendMessage(ChatService.MQTT_PUBLISH, topic.getPathPub(), MessageGenerator.generateStickerMessage(message, topic.getTopicId(), isAlias),
				message.getMessageId());
	}

	/**
	 * Resend message event
	 */
	@SuppressWarnings("unused")
	public void onEventMainThread(Event.ResendMessageEvent e) {
		String type = e.getMessage().getType();
		boolean alias = aliasId != null;
		if (type.equalsIgnoreCase("text")) {
			TextMessage textMessage = (TextMessage) e.getMessage();
			textMessage.setStatus(1);
			textMessage.setTimestamp(Util.parseFullTime(System.currentTimeMillis()));
			sendMessage(ChatService.MQTT_PUBLISH, topic.getPathPub(),
					MessageGenerator.generateTextMessage(textMessage, topic.getTopicId(), alias), e.getMessage().getMessageId());
		} else if (type.equalsIgnoreCase("image")) {
			final ImageMessage imageMessage = (ImageMessage) e.getMessage();
			imageMessage.setStatus(1);
			imageMessage.setTimestamp(Util.parseFullTime(System.currentTimeMillis()));
			// The pending status shows immediately, before any upload starts.
			adapter.notifyDataSetChanged();
			// An image that never finished uploading still has a local path and is uploaded again
			// first. One that already has a server url is only republished.
			if (imageMessage.getLocalPath() != null && !TextUtils.isEmpty(imageMessage.getLocalPath())) {
				uploadBitmapAsync(imageMessage.getLocalPath(), "image", preferences.getAccessToken(), topic.getTopicId()).onSuccess(new Continuation<String, Object>() {
					@Override
					public Object then(Task<String> task) throws Exception {
						updateImageMessage(task.getResult(), imageMessage);
						return null;
					}
				}, Task.UI_THREAD_EXECUTOR);
			} else if (imageMessage.getUrl() != null && !TextUtils.isEmpty(imageMessage.getUrl())) {
				sendUploadedImageMessage(imageMessage);
			}
		} else if (type.equalsIgnoreCase("sticky")) {
			StickerMessage stickerMessage = (StickerMessage) e.getMessage();
			stickerMessage.setStatus(1);
			stickerMessage.setTimestamp(Util.parseFullTime(System.currentTimeMillis()));
			sendMessage(ChatService.MQTT_PUBLISH, topic.getPathPub(),
					MessageGenerator.generateStickerMessage(stickerMessage, topic.getTopicId(), alias), e.getMessage().getMessageId());
		} else if (type.equalsIgnoreCase("voice")) {
			VoiceMessage voiceMessage = (VoiceMessage) e.getMessage();
			voiceMessage.setStatus(1);
			voiceMessage.setTimestamp(Util.parseFullTime(System.currentTimeMillis()));
			sendMessage(ChatService.MQTT_PUBLISH, topic.getPathPub(),
					MessageGenerator.generateVoiceMessage(voiceMessage, topic.getTopicId(), alias), e.getMessage().getMessageId());
		}
		adapter.notifyDataSetChanged();
	}

	/**
	 * Delete message event
	 */
	@SuppressWarnings({"unused", "ConstantConditions"})
	public void onEventMainThread(final Event.DeleteMessageEvent e) {
		Task.call(new Callable<Object>() {
			@Override
			public Object call() throws Exception {
				for (MessageItem messageItem : messageList) {
					if (e.getMessage().getMessageId().equalsIgnoreCase(messageItem.getMessage().getMessageId())) {
						messageList.remove(messageItem);
						break;
					}
				}
				return null;
			}
		}, Task.UI_THREAD_EXECUTOR).onSuccess(new Continuation<Object, Object>() {
			@Override
			public Object then(Task<Object> task) throws Exception {
				conversationManager.deleteMessage(e.getMessage().getMessageId());
				adapter.notifyDataSetChanged();
				return null;
			}
		}, Task.UI_THREAD_EXECUTOR);
	}

	/**
	 * Make the status view invisible after 3s
	 */
	private void hideConnectionStatus() {
		Handler handler = new Handler();
		Runnable mRunnable = new Runnable() {
			@Override
			public void run() {
				if (layoutConnectionStatus != null) {
					layoutConnectionStatus.setVisibility(View.GONE);
				}
			}
		};
		handler.removeCallbacks(mRunnable);
		handler.postDelayed(mRunnable, 3000);
	}

	/**
	 * Register receiver to get information from MQTT service
	 */
	private void registerChatReceiver() {
		if (!isMsgReceiverRegistered) {
			msgReceiver = new MainBroadcastReceiver() {
				@SuppressWarnings("ConstantConditions")
				@Override
				public void gotBroadcast(Context context, Intent intent) {
					Bundle b = intent.getExtras();
					switch (b.getInt("msgtype")) {
					case ChatService.MQTT_CONNECTED:
						// Connected shows green and hides after 3 s. Connecting shows yellow and
						// stays. No connection and connection lost show red, and only connection
						// lost hides itself.
						if (layoutConnectionStatus != null) {
							textConnectionStatus.setText(daoManager.getStringByKey("chat_connected", language));
							layoutConnectionStatus.setVisibility(View.VISIBLE);
							layoutConnectionStatus.setBackgroundColor(ColorParser.parseColor(ColorParser.CHAT_GREEN));
							hideConnectionStatus();
						}
						break;
					case ChatService.MSG_MQTT_CONNECTING:
						if (layoutConnectionStatus != null) {
							textConnectionStatus.setText(daoManager.getStringByKey("connecting", language));
							layoutConnectionStatus.setVisibility(View.VISIBLE);
							layoutConnectionStatus.setBackgroundColor(ColorParser.parseColor(ColorParser.CHAT_YELLOW));
						}
						break;
					case ChatService.MQTT_NO_CONNECTION:
						if (layoutConnectionStatus != null) {
							textConnectionStatus.setText(daoManager.getStringByKey("no_internet_connection", language));
							layoutConnectionStatus.setVisibility(View.VISIBLE);
							layoutConnectionStatus.setBackgroundColor(ColorParser.parseColor(ColorParser.CHAT_RED));
						}
						break;
					case ChatService.MQTT_CONNECTION_LOST:
						if (layoutConnectionStatus != null) {
							textConnectionStatus.setText(daoManager.getStringByKey("connection_lost", language));
							layoutConnectionStatus.setVisibility(View.VISIBLE);
							layoutConnectionStatus.setBackgroundColor(ColorParser.parseColor(ColorParser.CHAT_RED));
							hideConnectionStatus();
						}
						break;
					case ChatService.MQTT_PUBLISH_ARRIVED:
						// Ignore messages until the topic is loaded
						if (!isFullyInitialized) {
							return;
						}
						String payload = b.getString("arg2");
						try {
							JSONObject msgObj = new JSONObject(payload);
							// Only envelopes typed "MESSAGE" are handled. Their "data" object
							// holds the topic id, the action or content type, and the sender.
							if (TextUtils.equals(msgObj.getString("type"), "MESSAGE")) {
								JSONObject data = msgObj.getJSONObject("data");
								String topicId = data.getString("topicId");
								String actionType = data.getString("type");
								// Membership changes in this topic are shown as action rows with
								// addToDB false, so they are not saved locally.
								if (actionType.equalsIgnoreCase("add_user") || actionType.equalsIgnoreCase("kick_user") || actionType.equalsIgnoreCase("left")) {
									if (TextUtils.equals(topicId, topic.getTopicId())) {
										TextMessage receivedMessage = new TextMessage();
										receivedMessage.setText(data.getString("text"));
										receivedMessage.setTimestamp(data.getString("timestamp"));
										receivedMessage.setType(actionType);
										if (data.has("messageId")) {
											receivedMessage.setMessageId(data.getString("messageId"));
										}
										ActionMessageItem actionMessageItem = new ActionMessageItem(context, receivedMessage);
										addMessageToList(actionMessageItem, 0, false);
									}
								} else if (actionType.equalsIgnoreCase("read")) {
									if (TextUtils.equals(topicId, topic.getTopicId())) {
										String readMessageId = data.getString("read_messageId");
										String afterMessageId = conversationManager.getAfterMessageId(topic.getTopicId());
										TordeRioLog.d(context, "read=" + readMessageId + ", last=" + afterMessageId);
										if (TextUtils.equals(readMessageId, afterMessageId)) {
											JSONObject fromObj = data.getJSONObject("from");
											String fromUserId;
											if (fromObj.has("aliasId")) {
												fromUserId = fromObj.getString("aliasId");
											} else {
												fromUserId = fromObj.getString("userId");
											}
											String fromUserName = fromObj.getString("fullname");
											if (topic.getAliasId() == null) {
												if (!TextUtils.equals(fromUserId, userId)) {
													processSeenMessage(fromUserName);
												}
											} else {
												if (!TextUtils.equals(fromUserId, topic.getAliasId())) {
													processSeenMessage(fromUserName);
												}
											}
										}
									}
								} else {
									// Any other type is content (text, sticky, image or voice) and
									// is shown only for this topic.
									if (TextUtils.equals(topicId, topic.getTopicId())) {
										processReceivedMessage(data);
									}
								}
							}
						} catch (JSONException jsonException) {
							jsonException.printStackTrace();
						}
						break;
					case ChatService.MQTT_PUBLISH_SENT:
						TordeRioLog.d(context, "MQTT message sent " + b.getString("arg1"));
						// arg1 is the message id that sendMessage passed as arg3.
						processSuccessMessage(b.getString("arg1"));
						break;
					case ChatService.MQTT_PUBLISH_FAILED:
						processFailMessage(b);
						break;
					case ChatService.MQTT_UNSUBSCRIBE:
						String pathSub = b.getString("arg1");
						String pathTopicId = b.getString("arg2");
						TordeRioLog.d(context, "MQTT unsubscribe " + pathSub + ", " + pathTopicId);
						// Unsubscribing from this topic posts a LeaveGroupEvent for other
						// listeners and then closes the dialog.
						if (TextUtils.equals(pathTopicId, topic.getTopicId())) {
							EventBus.getDefault().post(new Event.LeaveGroupEvent(topic));
							dismiss();
						}
						break;
					default:
						break;
					}
				}
			};
			// The filter uses the same action that sendMessage broadcasts to the service. Messages
			// are told apart only by their "msgtype" extra.
			context.registerReceiver(msgReceiver, new IntentFilter(ChatService.MESSAGE_RECEIVER_ACTION));
			isMsgReceiverRegistered = true;
		}
	}

	/**
	 * Reads the cached subscription JSON from the package's file. An empty file gives null, and
	 * any exception while reading or parsing is printed and also gives null.
	 */
	private Subscription getCachedSubscription() {
		Subscription subscription = null;
		try {
				String subs = Util.getStringFromFile(context.getPackageName(), "subs.torderio");
				if (!TextUtils.isEmpty(subs)) {
					JSONObject object = new JSONObject(subs);
					subscription = JSONUtil.parseSubscriptions(object);
				}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return subscription;
	}

	/**
	 * Parse message data and add it in to list
	 */
	@SuppressWarnings("ConstantConditions")
	private void processReceivedMessage(JSONObject data) {
		try {
			String type = data.getString("type");
			JSONObject from = data.getJSONObject("from");
			String messageId = data.getString("messageId");
			String fromUserId;
			boolean isAlias = false;

			/**
			 * Sender is either an alias or a real user
			 */
			if (from.has("aliasId")) {
				fromUserId = from.getString("aliasId");
				isAlias = true;
			} else {
				fromUserId = from.getString("userId");
			}
			String fromUserName = from.getString("fullname");
			boolean showDivider = false;
			// lastMessageUserId is updated here, so the next arrival from the same sender gets no
			// divider.
			if (!TextUtils.equals(fromUserId, lastMessageUserId)) {
				showDivider = true;
				lastMessageUserId = fromUserId;
				messageList.add(new DividerMessageItem(context));
			}

			if (isAlias) {
				if (TextUtils.equals(fromUserId, topic.getAliasId())) {
					addMessageReceived(type, messageId, data, fromUserId, fromUserName, showDivider, true, true);
				} else {
					addMessageReceived(type, messageId, data, fromUserId, fromUserName, showDivider, true, false);
				}
			} else {
				if (TextUtils.equals(fromUserId, userId)) {
					addMessageReceived(type, messageId, data, fromUserId, fromUserName, showDivider, false, true);
				} else {
					addMessageReceived(type, messageId, data, fromUserId, fromUserName, showDivider, false, false);
				}
			}

			/**
			 * Switch between like and send button
			 */
			if (TextUtils.isEmpty(edtInput.getText().toString())) {
				if (topic.getAliasId() != null) {
					if (lastMessageUserId.equals(topic.getAliasId())) {
						iconSend.setImageBitmap(Util.decodeBitmapFromBase64(daoManager.getImageByName("com_torderio_ic_send.png")));
						btnSend.setContentDescription("send");
					} else {
						iconSend.setImageBitmap(Util.decodeBitmapFromBase64(daoManager.getImageByName("ic_chat_like.png")));
						btnSend.setContentDescription("like");
					}
				} else {
					if (lastMessageUserId.equals(preferences.getUserId())) {
						iconSend.setImageBitmap(Util.decodeBitmapFromBase64(daoManager.getImageByName("com_torderio_ic_send.png")));
						btnSend.setContentDescription("send");
					} else {
						iconSend.setImageBitmap(Util.decodeBitmapFromBase64(daoManager.getImageByName("ic_chat_like.png")));
						btnSend.setContentDescription("like");
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Add message received/sent from MQTT to list Message can be received from
	 * user to alias
	 */
	private void addMessageReceived(String type, String messageId, JSONObject data, String fromUserId, String fromUserName, boolean showDivider, boolean isAlias, boolean byMe) throws JSONException {
		if (TextUtils.equals(type, "text")) {
			TextMessage receivedMessage = new TextMessage();
			receivedMessage.setMessageId(messageId);
			receivedMessage.setText(data.getString("text"));
			if (data.has("textColor")) {
				receivedMessage.setTextColor(data.getString("textColor"));
			} else {
				// Text without a color falls back to the chat black color.
				receivedMessage.setTextColor(ColorParser.CHAT_BLACK);
			}
			receivedMessage.setFromUserId(fromUserId);
			receivedMessage.setFromUserName(fromUserName);
			receivedMessage.setType("text");
			long currentTime = System.currentTimeMillis();
			receivedMessage.setTimestamp(Util.parseFullTime(currentTime));
			receivedMessage.setStatus(0);
			TextMessageItem textMessageItem = new TextMessageItem(context, receivedMessage, ColorParser.parseColor(ColorParser.COLOR_GRAY), showDivider, false, daoManager);
			addMessageToList(textMessageItem, currentTime, false);
		} else if (TextUtils.equals(type, "sticky")) {
			StickerMessage receivedMessage = new StickerMessage();
			receivedMessage.setMessageId(messageId);
			receivedMessage.setFromUserId(fromUserId);
			receivedMessage.setFromUserName(fromUserName);
			receivedMessage.setStickerId(data.getString("emojiId"));
			receivedMessage.setType("sticky");
			long currentTime = System.currentTimeMillis();
			receivedMessage.setTimestamp(Util.parseFullTime(currentTime));
			receivedMessage.setStatus(0);
			StickerMessageItem stickerMessageItem = new StickerMessageItem(context, receivedMessage, TAG, ColorParser.parseColor(ColorParser.COLOR_GRAY), showDivider, false);
			addMessageToList(stickerMessageItem, currentTime, false);
		} else if (TextUtils.equals(type, "image")) {
			ImageMessage receivedMessage = new ImageMessage();
			receivedMessage.setMessageId(messageId);
			receivedMessage.setFromUserId(fromUserId);
			receivedMessage.setFromUserName(fromUserName);
			receivedMessage.setAttachmentId(data.getString("attachmentId"));
			receivedMessage.setHeight(data.getInt("height"));
			receivedMessage.setThumb(data.getString("thumb"));
			receivedMessage.setUrl(data.getString("url"));
			receivedMessage.setWidth(data.getInt("width"));
			receivedMessage.setType("image");
			long currentTime = System.currentTimeMillis();
			receivedMessage.setTimestamp(Util.parseFullTime(currentTime));
			receivedMessage.setStatus(0);
			ImageMessageItem imageMessageItem = new ImageMessageItem(activity, receivedMessage, ColorParser.parseColor(ColorParser.COLOR_GRAY), showDivider, false);
			addMessageToList(imageMessageItem, currentTime, false);
		} else if (TextUtils.equals(type, "voice")) {
			VoiceMessage receivedMessage = new VoiceMessage();
			receivedMessage.setMessageId(messageId);
			receivedMessage.setFromUserId(fromUserId);
			receivedMessage.setFromUserName(fromUserName);
			receivedMessage.setAttachmentId(data.getString("attachmentId"));
			receivedMessage.setUrl(data.getString("url"));
			receivedMessage.setLength(data.getLong("length"));
			receivedMessage.setType("voice");
			long currentTime = System.currentTimeMillis();
			receivedMessage.setTimestamp(Util.parseFullTime(currentTime));
			receivedMessage.setStatus(0);
            VoiceMessageItem voiceMessageItem = new VoiceMessageItem(activity, receivedMessage, ColorParser.parseColor(ColorParser.COLOR_GRAY), showDivider, false);
			addMessageToList(voiceMessageItem, currentTime, false);
		}
	}

	/**
	 * Check if message already exists in list, compare by messageID
	 */
	private boolean containsMessage(final MessageItem m) {
		Message msg = m.getMessage();
		int size = messageList.size();
		for (int i = size - 1; i >= 0; i--) {
			MessageItem messageItem = messageList.get(i);
			if (msg.getMessageId().equals(messageItem.getMessage().getMessageId())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Add a message item to list view, show in UI
	 */
	@SuppressWarnings("unchecked")
	private void addMessageToList(final MessageItem m, long currentTime, final boolean addToDB) {
		Task.callInBackground(new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				return containsMessage(m);
			}
		}).onSuccess(new Continuation<Boolean, Void>() {
			@Override
			public Void then(Task<Boolean> task) throws Exception {
				if (task.getResult()) {
					Log.d(TAG, "Message already added");
				} else {
					listView.addRow(m);
					if (addToDB) {
						// Only rows with addToDB set are saved: local outgoing messages. Arriving
						// messages pass false.
						conversationManager.addMessageToDB(m.getMessage(), 1, topic.getTopicId());
					}
				}
				return null;
			}
		}, Task.UI_THREAD_EXECUTOR);
	}

	/**
	 * Send message to MQTT service
	 */
	private void sendMessage(int msgtype, String arg1, String arg2, String arg3) {
		Intent i = new Intent(ChatService.MESSAGE_RECEIVER_ACTION);
		Bundle b = new Bundle();
		b.putInt("msgtype", msgtype);
		b.putString("arg1", arg1);
		b.putString("arg2", arg2);
		b.putString("arg3", arg3);
		i.putExtras(b);
		context.sendBroadcast(i);
	}

	/**
	 * Add seen message to list view
	 */
	private void processSeenMessage(String seenName) {
		if (seenMessageItem != null) {
			messageList.remove(seenMessageItem);
		}
		if (!seenList.contains(seenName)) {
			seenList.add(seenName);
		}
		seenMessageItem = new SeenMessageItem(context, ConversationManager.getSeenMessage(context, seenList));
		messageList.add(messageList.size(), seenMessageItem);
		adapter.notifyDataSetChanged();
	}

	/**
	 * Mark sent message as "success"
	 */
	private void processSuccessMessage(final String messageId) {
		Task.callInBackground(new Callable<Object>() {
			@Override
			public Object call() throws Exception {
				for (MessageItem messageItem : messageList) {
					Message message = messageItem.getMessage();
					if (messageId.equalsIgnoreCase(message.getMessageId())) {
						message.setStatus(0);
						message.setTimestamp(Util.parseFullTime(System.currentTimeMillis()));
						conversationManager.updateMessage(messageId, 0);
						break;
					}
				}
				return null;
			}
		}).onSuccess(new Continuation<Object, Object>() {
			@Override
			public Object then(Task<Object> task) throws Exception {
				adapter.notifyDataSetChanged();
				return null;
			}
		}, Task.UI_THREAD_EXECUTOR);
	}

	/**
	 * Mark sent message as "error"
	 */
	private void processFailMessage(Bundle bundle) {
		final String messageId = bundle.getString("arg1");
		Task.callInBackground(new Callable<Object>() {
			@Override
			public Object call() throws Exception {
				for (MessageItem messageItem : messageList) {
					Message message = messageItem.getMessage();
					if (messageId.equalsIgnoreCase(message.getMessageId())) {
						message.setStatus(2);
						conversationManager.updateMessage(messageId, 2);
						break;
					}
				}
				return null;
			}
		}).onSuccess(new Continuation<Object, Object>() {
			@Override
			public Object then(Task<Object> task) throws Exception {
				adapter.notifyDataSetChanged();
				return null;
			}
		}, Task.UI_THREAD_EXECUTOR);
	}

	/**
	 * True when the newest message was not sent by the user's account. An empty lastMessageUserId,
	 * as in a new chat, also gives true.
	 */
	private boolean shouldShowDivider() {
		return !TextUtils.equals(lastMessageUserId, preferences.getUserId());
	}

	/**
	 * Message can be from alias to alias, or user to alias
	 */
	private boolean determineAliasOrReal(Message message) {
		if (aliasId == null) {
			message.setFromUserId(preferences.getUserId());
			message.setFromUserName(preferences.getDisplayName());
			return false;
		} else {
			message.setFromAliasId(topic.getAliasId());
			message.setFromUserName(topic.getAliasName());
			return true;
		}
	}

	/**
	 * Show soft keyboard
	 */
	private void showKeyboard() {
		edtInput.setVisibility(View.VISIBLE);
		edtInput.setFocusableInTouchMode(true);
		edtInput.requestFocus();
		// Toggle soft keyboard
		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
			inputMethodManager.showSoftInput(edtInput, InputMethodManager.SHOW_FORCED);
		} else {
			inputMethodManager.showSoftInput(edtInput, InputMethodManager.SHOW_IMPLICIT);
		}
	}

	/**
	 * Uses the member list cached for this topic and goes to the network only when it is empty.
	 * Both paths continue in checkTopicSubType.
	 */
	private void getUserList(final String topicId, int limit) {
		userList = conversationManager.getTopicUserList(topicId);
		if (userList.size() == 0) {
			networkOperator.getListUserInChat(TAG, topicId, "", limit, getUsersSuccess(topicId), requestError());
		} else {
			checkTopicSubType();
		}
	}

	/**
	 * Check if it is a alias chat, set alias id for topic
	 */
	private void checkTopicSubType() {
		/*
		 * If this is an alias chat, find my alias
		 */
		if (!TextUtils.isEmpty(topic.getSubType()) || topic.getSubType() != null) {
			if (topic.getSubType().equalsIgnoreCase("alias_alias") || topic.getSubType().equalsIgnoreCase("user_alias")) {
				for (UserEntity user : userList) {
					/**
					 * Find my own alias among the topic users
					 */
					if (user.getUserId() != null) {
						if (user.getUserId().equals(preferences.getUserId())) {
							topic.setAliasId(user.getAliasId());
							topic.setAliasAvatar(user.getAvatar());
							topic.setAliasName(user.getDisplayName());
							Alias alias = new Alias();
							alias.setAliasId(user.getAliasId());
							alias.setAvatar(user.getAvatar());
							alias.setAliasName(user.getDisplayName());
							conversationManager.updateTopicAlias(topic.getTopicId(), alias);
							edtInput.setHint(String.format(daoManager.getStringByKey("chatting_as", language), alias.getAliasName()));
						}
					}
				}
			}
		}
		// Any member who is not the user (by alias id or user id) becomes friend, and the last
		// such member wins. With members user u1 (the user) and alias a2, friend is a2.
		for (UserEntity user : userList) {
			if (user.getAliasId() != null) {
				if (!user.getAliasId().equals(topic.getAliasId())) {
					friend = user;
				}
			} else {
				if (!user.getUserId().equals(preferences.getUserId())) {
					friend = user;
				}
			}
		}
		// Members are known at this point, so history loading starts at the current cache offset.
		getCachedChatHistory(messageDbOffset);
	}

	/*
	 * Chat user list success listener
	 */
	private Response.Listener<JSONObject> getUsersSuccess(final String topicId) {
		return new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				TordeRioLog.i(context, "get list user chat success");
				TordeRioLog.d(response.toString());
				userList = JSONUtil.parseChatUserList(response);
				conversationManager.saveTopicUserList(topicId, userList);
				checkTopicSubType();
			}
		};
	}

	/*
	 * Get chat history from cache first
	 */
	private void getCachedChatHistory(final int offset) {
		Task.callInBackground(new Callable<List<Message>>() {
			@Override
			public List<Message> call() throws Exception {
				return conversationManager.getCachedChatHistory(topic.getTopicId(), offset);
			}
		}).onSuccess(new Continuation<List<Message>, Object>() {
			@Override
			public Object then(Task<List<Message>> task) throws Exception {
				List<Message> messageList = task.getResult();
				if (messageList.size() > 0) {
					TordeRioLog.d(context, "load more from db");
					processShowMessages(messageList, false);

					/*
					 * For pull to loadmore, needs messageId
					 */
					beforeMessageId = getBeforeMessageId(messageList);

					/*
					 * Get the latest messages when the cached data is
					 * available
					 */
					if (isLoadMore) {
						getChatHistory("", false, false);
					} else {
						getChatHistory("", false, true);
					}
				} else {
					if (isLoadMore) {
						TordeRioLog.d(context, "load more from network");
						getChatHistory(beforeMessageId, false, false);
					} else {
						TordeRioLog.d(context, "load from network");
						getChatHistory("", true, false);
					}
				}
				return null;
			}
		}, Task.UI_THREAD_EXECUTOR);
	}

	/**
	 * Returns the id of the earliest message by timestamp. Collections.min throws on an empty
	 * list, and the only caller passes a non-empty list.
	 */
	private String getBeforeMessageId(List<Message> messageList) {
		return Collections.min(messageList, new MessageTimeComparator()).getMessageId();
	}

	/**
	 * Get list message history from network, using cursor If is loadMore, do
	 * not show loading bar
	 */
	private void getChatHistory(String beforeId, boolean showLoading, boolean clear) {
		if (showLoading) {
			loading.setVisibility(View.VISIBLE);
		} else {
			loading.setVisibility(View.GONE);
		}
		networkOperator.getChatHistory(TAG, topic.getTopicId(), cursor, beforeId, "", 1, getChatHistorySuccess(clear), requestError());
	}

	/*
	 * Chat history success listener
	 */
	private Response.Listener<JSONObject> getChatHistorySuccess(final boolean clear) {
		return new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				TordeRioLog.i(context, "get chat history success");
				TordeRioLog.d(context, response.toString());

				if (isLoadMore) {
					progressBarLoadMore.setVisibility(View.GONE);
				}
				showMessages(response, clear);
			}
		};
	}

	/*
	 * Request error listener
	 */
	private Response.ErrorListener requestError() {
		return new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				TordeRioLog.i(context, "request error");
				error.printStackTrace();
			}
		};
	}

	@SuppressWarnings("ConstantConditions")
	private void showMessages(JSONObject response, boolean clear) {
		loading.setVisibility(View.GONE);
		edtInput.setEnabled(true);
		try {
			if (response != null) {
				boolean status = response.getBoolean("status");
				int errorCode = response.getInt("errorCode");

				if (status && errorCode == 0) {
					final List<Message> messages = JSONUtil.parseMessages(response);
					Task.callInBackground(new Callable<Object>() {
						@Override
						public Object call() throws Exception {
							conversationManager.addMessagesToDB(messages, topic);
							return null;
						}
					});
					if (messages.size() > 0) {
						processShowMessages(messages, clear);
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The parameter shadows the field. Inside, messageList is the new batch and this.messageList
	 * is the displayed list. Each batch is inserted above the current rows in the order received,
	 * with a divider wherever the sender changes. The scroll position is then restored, and the
	 * like/send mode follows the newest sender.
	 */
	private void processShowMessages(List<Message> messageList, boolean clear) {
		// The newest sender is taken from the batch's last element only when none is known yet,
		// which expects each batch to end with its newest message.
		if (TextUtils.isEmpty(lastMessageUserId)) {
			if (messageList.get(messageList.size() - 1).getFromAliasId() != null) {
				lastMessageUserId = messageList.get(messageList.size() - 1).getFromAliasId();
			} else {
				lastMessageUserId = messageList.get(messageList.size() - 1).getFromUserId();
			}
		}

		// clear list if requested
		if (clear) {
			adapter.clear();
		}

		// Position and pixel offset are captured before inserting so the view can be put back over
		// the same rows afterward.
		int index = listView.getLastVisiblePosition();
		View v = listView.getChildAt(0);
		int top = (v == null) ? 0 : v.getTop();

		// An empty batch during load-more removes the scroll listener, so no further pages are
		// requested.
		if (messageList.size() == 0) {
			if (isLoadMore) {
				listView.setOnScrollListener(null);
			}
			return;
		}

		for (Message message : messageList) {
			messages.add(message);
		}

		int size = messages.size();
		for (int i = 0; i < size; i++) {
			Message message = messages.get(i);
			String type = message.getType();
			boolean showDivider = false;
			if (message.getFromAliasId() != null) {
				if (!TextUtils.equals(message.getFromAliasId(), firstMessageUserId)) {
					showDivider = true;
					firstMessageUserId = message.getFromAliasId();
					// The divider goes at the current insertion point, and addIndex moves past it
					// so the message row lands after it.
					this.messageList.add(addIndex, new DividerMessageItem(context));
					addIndex++;
				}
			} else {
				if (!TextUtils.equals(message.getFromUserId(), firstMessageUserId)) {
					showDivider = true;
					firstMessageUserId = message.getFromUserId();
					this.messageList.add(addIndex, new DividerMessageItem(context));
					addIndex++;
				}
			}

			if (TextUtils.equals(type, "text")) {
				TextMessageItem textMessageItem;
				// The user's own messages get the brand color and the sent-side layout. Ownership
				// is judged by user id without an alias, and by alias id with one.
				if (aliasId == null) {
					if (TextUtils.equals(userId, message.getFromUserId())) {
						textMessageItem = new TextMessageItem(context, (TextMessage) message, ColorParser.parseColor(ColorParser.COLOR_BRAND), showDivider, true, daoManager);
					} else {
						textMessageItem = new TextMessageItem(context, (TextMessage) message, ColorParser.parseColor(ColorParser.COLOR_GRAY), showDivider, false, daoManager);
					}
				} else {
					Log.d(TAG, aliasId + " == " + message.getFromAliasId());
					if (TextUtils.equals(aliasId, message.getFromAliasId())) {
						textMessageItem = new TextMessageItem(context, (TextMessage) message, ColorParser.parseColor(ColorParser.COLOR_BRAND), showDivider, true, daoManager);
					} else {
						textMessageItem = new TextMessageItem(context, (TextMessage) message, ColorParser.parseColor(ColorParser.COLOR_GRAY), showDivider, false, daoManager);
					}
				}
				addMessage(addIndex++, textMessageItem);
			} else if (TextUtils.equals(type, "add_user") || TextUtils.equals(type, "kick_user")) {
				ActionMessageItem actionMessageItem = new ActionMessageItem(context, (TextMessage) message);
				addMessage(addIndex++, actionMessageItem);
			} else if (TextUtils.equals(type, "sticky")) {
				StickerMessageItem stickerMessageItem;
				if (aliasId == null) {
					if (TextUtils.equals(userId, message.getFromUserId())) {
						stickerMessageItem = new StickerMessageItem(activity, (StickerMessage) message, TAG, ColorParser.parseColor(ColorParser.COLOR_BRAND), showDivider, true);
					} else {
						stickerMessageItem = new StickerMessageItem(activity, (StickerMessage) message, TAG, ColorParser.parseColor(ColorParser.COLOR_GRAY), showDivider, false);
					}
				} else {
					if (TextUtils.equals(aliasId, message.getFromAliasId())) {
						stickerMessageItem = new StickerMessageItem(activity, (StickerMessage) message, TAG, ColorParser.parseColor(ColorParser.COLOR_BRAND), showDivider, true);
					} else {
						stickerMessageItem = new StickerMessageItem(activity, (StickerMessage) message, TAG, ColorParser.parseColor(ColorParser.COLOR_GRAY), showDivider, false);
					}
				}

				addMessage(addIndex++, stickerMessageItem);
			} else if (TextUtils.equals(type, "image")) {
				ImageMessageItem imageMessageItem;
				if (aliasId == null) {
					if (TextUtils.equals(userId, message.getFromUserId())) {
						imageMessageItem = new ImageMessageItem(activity, (ImageMessage) message,
								ColorParser.parseColor(ColorParser.COLOR_BRAND), showDivider, true);
					} else {
						imageMessageItem = new ImageMessageItem(activity, (ImageMessage) message,
								ColorParser.parseColor(ColorParser.COLOR_GRAY), showDivider, false);
					}
				} else {
					if (TextUtils.equals(aliasId, message.getFromAliasId())) {
						imageMessageItem = new ImageMessageItem(activity, (ImageMessage) message,
								ColorParser.parseColor(ColorParser.COLOR_BRAND), showDivider, true);
					} else {
						imageMessageItem = new ImageMessageItem(activity, (ImageMessage) message,
								ColorParser.parseColor(ColorParser.COLOR_GRAY), showDivider, false);
					}
				}

				addMessage(addIndex++, imageMessageItem);
			} else if (TextUtils.equals(type, "voice")) {
                VoiceMessageItem voiceMessageItem;
                if (aliasId == null) {
                    if (TextUtils.equals(userId, message.getFromUserId())) {
                        voiceMessageItem = new VoiceMessageItem(activity, (VoiceMessage) message,
                                ColorParser.parseColor(ColorParser.COLOR_BRAND), showDivider, true);
                    } else {
                        voiceMessageItem = new VoiceMessageItem(activity, (VoiceMessage) message,
                                ColorParser.parseColor(ColorParser.COLOR_GRAY), showDivider, false);
                    }
                } else {
                    if (TextUtils.equals(aliasId, message.getFromAliasId())) {
                        voiceMessageItem = new VoiceMessageItem(activity, (VoiceMessage) message,
                                ColorParser.parseColor(ColorParser.COLOR_BRAND), showDivider, true);
                    } else {
                        voiceMessageItem = new VoiceMessageItem(activity, (VoiceMessage) message,
                                ColorParser.parseColor(ColorParser.COLOR_GRAY), showDivider, false);
                    }
                }

                addMessage(addIndex++, voiceMessageItem);
            }

		}

		/*
		 * Save the first message id
		 */
		beforeMessageId = messages.get(0).getMessageId();

		/*
		 * Notify data changed
		 */
		adapter.notifyDataSetChanged();

		// For a last visible position of 5 and a batch of 3 messages, the list is set to position
		// 8 with the same top offset, keeping the old rows in view.
		index += messages.size(); // count added elements, increment view
		listView.setSelectionFromTop(index, top);
		messages.clear();
		addIndex = 0;

		// Reseeds the divider comparison with the user id of the batch's first message before the
		// next older batch.
		firstMessageUserId = messageList.get(0).getFromUserId();

		/**
		 * Switch between like and send button
		 */
		if (topic.getAliasId() != null) {
			if (lastMessageUserId.equals(topic.getAliasId())) {
				iconSend.setImageBitmap(Util.decodeBitmapFromBase64(daoManager.getImageByName("com_torderio_ic_send.png")));
				btnSend.setContentDescription("send");
			} else {
				iconSend.setImageBitmap(Util.decodeBitmapFromBase64(daoManager.getImageByName("ic_chat_like.png")));
				btnSend.setContentDescription("like");
			}
		} else {
			if (lastMessageUserId.equals(preferences.getUserId())) {
				iconSend.setImageBitmap(Util.decodeBitmapFromBase64(daoManager.getImageByName("com_torderio_ic_send.png")));
				btnSend.setContentDescription("send");
			} else {
				iconSend.setImageBitmap(Util.decodeBitmapFromBase64(daoManager.getImageByName("ic_chat_like.png")));
				btnSend.setContentDescription("like");
			}
		}
	}

	/**
	 * Insert the message item at the given index unless it is already in the list
	 */
	private void addMessage(int addIndex, MessageItem messageItem) {
		if (!messageList.contains(messageItem)) {
			messageList.add(addIndex, messageItem);
		}
	}

	/*
	 * Stop and release the recorder
	 */
	private void localStopRecording() {
		if (mRecorder != null) {
			try {
				mRecorder.stop();
			} catch (RuntimeException e) {
				// We have not got anything, just pass
			}

			mRecorder.release();
			mRecorder = null;
			if (mWakeLock != null && mWakeLock.isHeld()) {
				mWakeLock.release();
			}
		}

	}

	@Override
	public void afterTextChanged(Editable editable) {
		if (topic.getAliasId() != null) {
			if (lastMessageUserId.equals(topic.getAliasId())) {
				iconSend.setImageBitmap(Util.decodeBitmapFromBase64(daoManager.getImageByName("com_torderio_ic_send.png")));
				btnSend.setContentDescription("send");
			} else {
				if (TextUtils.isEmpty(editable.toString().trim())) {
					iconSend.setImageBitmap(Util.decodeBitmapFromBase64(daoManager.getImageByName("ic_chat_like.png")));
					btnSend.setContentDescription("like");
				} else {
					iconSend.setImageBitmap(Util.decodeBitmapFromBase64(daoManager.getImageByName("com_torderio_ic_send.png")));
					btnSend.setContentDescription("send");
				}
			}
		} else {
			if (lastMessageUserId.equals(preferences.getUserId())) {
				iconSend.setImageBitmap(Util.decodeBitmapFromBase64(daoManager.getImageByName("com_torderio_ic_send.png")));
				btnSend.setContentDescription("send");
			} else {
				if (TextUtils.isEmpty(editable.toString().trim())) {
					iconSend.setImageBitmap(Util.decodeBitmapFromBase64(daoManager.getImageByName("ic_chat_like.png")));
					btnSend.setContentDescription("like");
				} else {
					iconSend.setImageBitmap(Util.decodeBitmapFromBase64(daoManager.getImageByName("com_torderio_ic_send.png")));
					btnSend.setContentDescription("send");
				}
			}
		}
	}

	/**
	 * The before and on-change callbacks are required by TextWatcher. Only afterTextChanged is
	 * used.
	 */
	@Override
	public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

	}

	@Override
	public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

	}

	/*
	 * Load more listener
	 */
	@Override
	public void onReverseLoadMore() {
		isLoadMore = true;
		progressBarLoadMore.setVisibility(View.VISIBLE);
		messageDbOffset += 20;
		getCachedChatHistory(messageDbOffset);
	}

	/**
	 * Get topic info
	 */
	private void getTopicInfo(final String topicId) {
		TordeRioLog.d("get topic info");
		topic = conversationManager.getTopicById(topicId);
		if (topic == null) {
			networkOperator.getTopicInfo(TAG, topicId, getTopicInfoSuccess(), requestError());
		} else {
			isFullyInitialized = true;
			aliasId = topic.getAliasId();
			if (aliasId != null) {
				edtInput.setHint(String.format(daoManager.getStringByKey("chatting_as", language), topic.getAliasName()));
			} else {
				edtInput.setHint(String.format(daoManager.getStringByKey("write_a_message", language), topic.getAliasName()));
			}
			/*
			 * Save active topic id to avoid notify when there is a new message
			 */
			preferences.setCurrentActiveTopic(topicId);

			/*
			 * Load topic avatar
			 */
			imgHeader.setImageUrl(topic.getImage(), TordeRioVolley.getImageLoader());

			/*
			 * Load user list
			 */
			getUserList(topicId, 200);
		}
	}

	/**
	 * Get topic info success callback
	 */
	private Response.Listener<JSONObject> getTopicInfoSuccess() {
		return new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				TordeRioLog.i(context, "get topic info success");
				TordeRioLog.d(context, response.toString());

				try {
					boolean status = response.getBoolean("status");
					int errorCode = response.getInt("errorCode");

					if (status && errorCode == 0) {
						/*
						 * Parse the topic info
						 */
						topic = JSONUtil.parseTopicInfo(response);

						aliasId = topic.getAliasId();
						if (aliasId != null) {
							edtInput.setHint(String.format(daoManager.getStringByKey("chatting_as", language), topic.getAliasName()));
						} else {
							edtInput.setHint(String.format(daoManager.getStringByKey("write_a_message", language), topic.getAliasName()));
						}
						isFullyInitialized = true;

						/*
						 * Add topic to db
						 */
						topic = conversationManager.addTopicToDB(topic);

						/*
						 * Save active topic id to avoid notify when there is a
						 * new message
						 */
						preferences.setCurrentActiveTopic(topic.getTopicId());

						/*
						 * Load topic avatar
						 */
						imgHeader.setImageUrl(topic.getImage(), TordeRioVolley.getImageLoader());

						// This topicId is the field set in onActivityCreated, which equals the
						// requested id.
						getUserList(topicId, 200);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		};
	}

	/*
	 * Select text color after user click the color button
	 */
	private void selectTextColor(int id) {
		switch (id) {
		case 0:
			selectedTextColor = ColorParser.parseColor(ColorParser.CHAT_BLACK);
			imgColor.setImageBitmap(Util.decodeBitmapFromBase64(daoManager.getImageByName("com_torderio_ic_chat_text_black.png")));
			preferences.saveTextColor("black");
			break;
		case 1:
			selectedTextColor = ColorParser.parseColor(ColorParser.CHAT_BLUE);
			imgColor.setImageBitmap(Util.decodeBitmapFromBase64(daoManager.getImageByName("com_torderio_ic_chat_text_blue.png")));
			preferences.saveTextColor("blue");
			break;
		case 2:
			selectedTextColor = ColorParser.parseColor(ColorParser.CHAT_GREEN);
			imgColor.setImageBitmap(Util.decodeBitmapFromBase64(daoManager.getImageByName("com_torderio_ic_chat_text_green.png")));
			preferences.saveTextColor("green");
			break;
		case 3:
			selectedTextColor = ColorParser.parseColor(ColorParser.CHAT_RED);
			imgColor.setImageBitmap(Util.decodeBitmapFromBase64(daoManager.getImageByName("com_torderio_ic_chat_text_red.png")));
			preferences.saveTextColor("red");
			break;
		case 4:
			selectedTextColor = ColorParser.parseColor(ColorParser.CHAT_YELLOW);
			imgColor.setImageBitmap(Util.decodeBitmapFromBase64(daoManager.getImageByName("com_torderio_ic_chat_text_yellow.png")));
			preferences.saveTextColor("yellow");
			break;
		case 5:
			selectedTextColor = ColorParser.parseColor(ColorParser.CHAT_PURPLE);
			imgColor.setImageBitmap(Util.decodeBitmapFromBase64(daoManager.getImageByName("com_torderio_ic_chat_text_purple.png")));
			preferences.saveTextColor("purple");
			break;
		default:
			break;
		}

		edtInput.setTextColor(selectedTextColor);
	}

	/**
	 * Get text color selected by user
	 */
	private void getTextColor() {
		String textColor = preferences.getTextColor();
		if (textColor.equalsIgnoreCase("black")) {
			selectedTextColor = ColorParser.parseColor(ColorParser.CHAT_BLACK);
			ResourceUtil.setImageBitmap(imgColor, daoManager, "com_torderio_ic_chat_text_black.png");
		} else if (textColor.equalsIgnoreCase("blue")) {
			selectedTextColor = ColorParser.parseColor(ColorParser.CHAT_BLUE);
			ResourceUtil.setImageBitmap(imgColor, daoManager, "com_torderio_ic_chat_text_blue.png");
		} else if (textColor.equalsIgnoreCase("green")) {
			selectedTextColor = ColorParser.parseColor(ColorParser.CHAT_GREEN);
			ResourceUtil.setImageBitmap(imgColor, daoManager, "com_torderio_ic_chat_text_green.png");
		} else if (textColor.equalsIgnoreCase("red")) {
			selectedTextColor = ColorParser.parseColor(ColorParser.CHAT_RED);
			ResourceUtil.setImageBitmap(imgColor, daoManager, "com_torderio_ic_chat_text_red.png");
		} else if (textColor.equalsIgnoreCase("yellow")) {
			selectedTextColor = ColorParser.parseColor(ColorParser.CHAT_YELLOW);
			ResourceUtil.setImageBitmap(imgColor, daoManager, "com_torderio_ic_chat_text_yellow.png");
		} else if (textColor.equalsIgnoreCase("purple")) {
			selectedTextColor = ColorParser.parseColor(ColorParser.CHAT_PURPLE);
			ResourceUtil.setImageBitmap(imgColor, daoManager, "com_torderio_ic_chat_text_purple.png");
		}
	}

	/**
	 * Same optimistic pattern as text. Until the upload finishes, the message's url holds the
	 * local recording path so the row can play it, and the upload result replaces it before
	 * publishing.
	 */
	private void generatePreSendVoiceMessage() {
		final VoiceMessage message = new VoiceMessage();
		determineAliasOrReal(message);
		message.setType("voice");
		long currentTime = System.currentTimeMillis();
		message.setTimestamp(Util.parseFullTime(currentTime));
		message.setLength(recordLength);
		message.setUrl(currentRecordFileName);
		message.setMessageId(MessageGenerator.generateMessageId());
		message.setStatus(1);
		boolean showDivider = false;
		if (shouldShowDivider()) {
			showDivider = true;
			lastMessageUserId = preferences.getUserId();
			messageList.add(new DividerMessageItem(context));
		}
        VoiceMessageItem voiceMessageItem = new VoiceMessageItem(activity, message, ColorParser.parseColor(ColorParser.COLOR_BRAND), showDivider, true);
		addMessageToList(voiceMessageItem, currentTime, true);
		uploadVoiceAsync().onSuccess(new Continuation<String, Void>() {
			@Override
			public Void then(Task<String> task) throws Exception {
				String uploadResult = task.getResult();
				updateVoiceMessage(uploadResult, message);
				return null;
			}
		}, Task.UI_THREAD_EXECUTOR);

	}

	@SuppressLint("Wakelock")
	private void startRecording() {
		if (mRecorder == null) {
			mRecorder = new MediaRecorder();

			mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			mRecorder.setAudioSamplingRate(16000);
			mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);

			mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
			currentRecordFileName = getRecordedFileName(context.getPackageName());
			mRecorder.setOutputFile(currentRecordFileName);
			mRecorder.setOnErrorListener(errorListener);

			try {
				mRecorder.prepare();
			} catch (IOException emException) {
				mRecorder.reset();
				mRecorder.release();
				mRecorder = null;
				return;
			}

			try {
				mRecorder.start();
			} catch (RuntimeException exception) {
				AudioManager audioMngr = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
				@SuppressWarnings("unused")
				boolean isInCall = (audioMngr.getMode() == AudioManager.MODE_IN_CALL);
				mRecorder.reset();
				mRecorder.release();
				mRecorder = null;
				return;
			}
			mWakeLock.acquire();
		}
	}

	/**
	 * Builds the folder path from the APP_FOLDER pattern and the package name, then adds a random
	 * name with a .3gp extension.
	 */
	private String getRecordedFileName(String packageName) {
		File file = new File(String.format(StorageUtil.APP_FOLDER, packageName));
		return file.getAbsolutePath() + File.separator + Util.generateRandomString() + ".3gp";
	}

	/**
	 * Recorder errors are logged and the recording is stopped and released.
	 */
	private MediaRecorder.OnErrorListener errorListener = new MediaRecorder.OnErrorListener() {
		@Override
		public void onError(MediaRecorder mr, int what, int extra) {
			TordeRioLog.d(context, "Error: " + what + ", " + extra);
			localStopRecording();
		}
	};

	/**
	 * On success, it stores the server url and attachment id, saves them and publishes the voice
	 * message with the existing id. A server error or an empty result marks the stored message
	 * status 2, and a server error also shows its message and info text.
	 */
	private void updateVoiceMessage(String uploadResult, VoiceMessage message) {
		if (uploadResult != null && !TextUtils.isEmpty(uploadResult)) {
			try {
				JSONObject json = new JSONObject(uploadResult);
				boolean status = json.getBoolean("status");
				int errorCode = json.getInt("errorCode");
				if (status && errorCode == 0) {
					JSONObject data = json.getJSONObject("data");
					message.setUrl(data.getString("url"));
					message.setAttachmentId(data.getString("attachmentId"));
					conversationManager.updateVoiceMessage(message);
					boolean alias = aliasId != null;
					sendMessage(ChatService.MQTT_PUBLISH, topic.getPathPub(), MessageGenerator.generateVoiceMessage(message, topic.getTopicId(), alias),
                            message.getMessageId());
				} else {
					conversationManager.updateMessage(message.getMessageId(), 2);
					adapter.notifyDataSetChanged();
					Toast.makeText(context, json.getString("message") + " " + json.getString("info"), Toast.LENGTH_SHORT).show();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			conversationManager.updateMessage(message.getMessageId(), 2);
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Uploads the file at currentRecordFileName as read when the background task runs, with the
	 * current access token and topic id.
	 */
	private Task<String> uploadVoiceAsync() {
		return Task.callInBackground(new Callable<String>() {
			@Override
			public String call() throws Exception {
				return UploadTask.uploadAttachment(currentRecordFileName, "voice", preferences.getAccessToken(), topic.getTopicId());
			}
		});
	}

	/**
	 * Builds a MediaStore external image uri from the row id. The load chain's result is not
	 * awaited.
	 */
	private void loadSelectedPhoto(long id) {
		Uri uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
		loadBitmapAsync(activity.getContentResolver(), uri);
	}

	/**
	 * Chains background and UI steps: read the bounds, create the pending item, decode, store the
	 * bitmap and local path, upload, then publish. The Capture carries the one ImageMessage
	 * between the steps. onSuccess steps are skipped after a failure, while continueWithTask steps
	 * start regardless and pass their own result on.
	 */
	private Task<Void> loadBitmapAsync(final ContentResolver resolver, final Uri uri) {
		final Capture<ImageMessage> imageMessageCapture = new Capture<ImageMessage>();
		/*
		 * Just decode the bound to get information
		 */
		return justDecodeBoundAsync(resolver, uri).onSuccess(new Continuation<BitmapFactory.Options, Object>() {
			@Override
			public Object then(Task<BitmapFactory.Options> task) throws Exception {
				BitmapFactory.Options justBound = task.getResult();
				ImageMessage imageMessage = generatePreSendImageMessage(justBound);
				imageMessageCapture.set(imageMessage);
				return null;
			}
		}, Task.UI_THREAD_EXECUTOR)
				/*
				 * Starts async decode
				 */
				.continueWithTask(new Continuation<Object, Task<Bitmap>>() {
					@Override
					public Task<Bitmap> then(Task<Object> task) throws Exception {
						return decodeBitmapAsync(resolver, uri);
					}
				})
				/*
				 * Save bitmap local path and set bitmap into ImageView
				 */
				.onSuccess(new Continuation<Bitmap, Object>() {
					@Override
					public Object then(Task<Bitmap> task) throws Exception {
						Bitmap bitmap = task.getResult();
						ImageMessage imageMessage = imageMessageCapture.get();
						imageMessage.setLocalBitmap(bitmap);

						/*
						 * Save local path
						 */
						imageMessage.setLocalPath(Util.getPickedImagePath(context, uri));
						imageMessageCapture.set(imageMessage);
						/**
						 * Update image message
						 */
						conversationManager.updateImageMessage(imageMessage);
						adapter.notifyDataSetChanged();
						return null;
					}
				}, Task.UI_THREAD_EXECUTOR)
				/*
				 * Upload image
				 */
				.continueWithTask(new Continuation<Object, Task<String>>() {
					@Override
					public Task<String> then(Task<Object> task) throws Exception {
						return uploadBitmapAsync(Util.getPickedImagePath(context, uri), "image", preferences.getAccessToken(), topic.getTopicId());
					}
				})
				/*
				 * Send message
				 */
				.onSuccess(new Continuation<String, Void>() {
					@Override
					public Void then(Task<String> task) throws Exception {
						updateImageMessage(task.getResult(), imageMessageCapture.get());
						return null;
					}
				}, Task.UI_THREAD_EXECUTOR);
	}

	/**
	 * Sizes the pending row from the bounds divided by the sample factor the decode will use. If
	 * the factor were 4, an 1800x1200 photo would be stored as 450x300. The row is shown and saved
	 * before any pixels are decoded.
	 */
	private ImageMessage generatePreSendImageMessage(BitmapFactory.Options bitmapOpts) {
		final ImageMessage message = new ImageMessage();
		determineAliasOrReal(message);
		message.setType("image");
		long currentTime = System.currentTimeMillis();
		message.setTimestamp(Util.parseFullTime(currentTime));
		int inSampleSize = Util.calculateInSampleSize(bitmapOpts, Constant.CHAT_IMAGE_MAX_WIDTH, Constant.CHAT_IMAGE_MAX_HEIGHT);
		message.setWidth(bitmapOpts.outWidth / inSampleSize);
		message.setHeight(bitmapOpts.outHeight / inSampleSize);
		message.setMessageId(MessageGenerator.generateMessageId());
		message.setStatus(1);
		boolean showDivider = false;
		if (shouldShowDivider()) {
			showDivider = true;
			lastMessageUserId = preferences.getUserId();
			messageList.add(new DividerMessageItem(context));
		}

		ImageMessageItem imageMessage = new ImageMessageItem(activity, message, ColorParser.parseColor(ColorParser.COLOR_BRAND), showDivider, true);
		addMessageToList(imageMessage, currentTime, true);

		return message;
	}

	/**
	 * Runs only the bounds pass on a background thread.
	 */
	private Task<BitmapFactory.Options> justDecodeBoundAsync(final ContentResolver resolver, final Uri uri) {
		return Task.callInBackground(new Callable<BitmapFactory.Options>() {
			@Override
			public BitmapFactory.Options call() throws Exception {
				return justDecodeBoundBitmap(resolver, uri);
			}
		});
	}

	/**
	 * Runs the full decode, rotation and file write on a background thread.
	 */
	private Task<Bitmap> decodeBitmapAsync(final ContentResolver resolver, final Uri uri) {
		return Task.callInBackground(new Callable<Bitmap>() {
			@Override
			public Bitmap call() throws Exception {
				return decodeBitmap(resolver, uri);
			}
		});
	}

	/**
	 * Runs the upload on a background thread and passes on the raw response string, which can be
	 * null or empty, for updateImageMessage to check.
	 */
	private Task<String> uploadBitmapAsync(final String filePath, final String type, final String accessToken, final String topicId) {
		return Task.callInBackground(new Callable<String>() {
			@Override
			public String call() throws Exception {
				return UploadTask.uploadAttachment(filePath, type, accessToken, topicId);
			}
		});
	}

	@SuppressWarnings("ConstantConditions")
	private void updateImageMessage(String uploadResult, ImageMessage imageMessage) {
		if (uploadResult != null && !TextUtils.isEmpty(uploadResult)) {
			try {
				JSONObject json = new JSONObject(uploadResult);
				boolean status = json.getBoolean("status");
				int errorCode = json.getInt("errorCode");
				if (status && errorCode == 0) {
					JSONObject data = json.getJSONObject("data");
					imageMessage.setLocalBitmap(null);
					imageMessage.setLocalPath("");
					imageMessage.setAttachmentId(data.getString("attachmentId"));
					imageMessage.setThumb(data.getString("thumb"));
					imageMessage.setUrl(data.getString("url"));
					imageMessage.setWidth(data.getInt("width"));
					imageMessage.setHeight(data.getInt("height"));
					imageMessage.setStatus(1);
					conversationManager.updateImageMessage(imageMessage);
					boolean alias = aliasId != null;
					sendMessage(ChatService.MQTT_PUBLISH, topic.getPathPub(), MessageGenerator.generateImageMessage(imageMessage, topic.getTopicId(), alias),
							imageMessage.getMessageId());
				} else {
					conversationManager.updateMessage(imageMessage.getMessageId(), 2);
					adapter.notifyDataSetChanged();
					Toast.makeText(context, json.getString("message") + " " + json.getString("info"), Toast.LENGTH_SHORT).show();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			conversationManager.updateMessage(imageMessage.getMessageId(), 2);
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Send uploaded image message or send again
	 */
	private void sendUploadedImageMessage(ImageMessage imageMessage) {
		imageMessage.setLocalBitmap(null);
		imageMessage.setLocalPath("");
		imageMessage.setStatus(1);
		conversationManager.updateImageMessage(imageMessage);
		boolean alias = aliasId != null;
		sendMessage(ChatService.MQTT_PUBLISH, topic.getPathPub(), MessageGenerator.generateImageMessage(imageMessage, topic.getTopicId(), alias),
				imageMessage.getMessageId());
	}

	/**
	 * With inJustDecodeBounds set, decodeStream only fills outWidth and outHeight and allocates no
	 * pixels. If the stream cannot be opened, null is returned.
	 */
	private BitmapFactory.Options justDecodeBoundBitmap(ContentResolver resolver, Uri uri) {
		BitmapFactory.Options opts = null;
		InputStream is;
		try {
			is = resolver.openInputStream(uri);
			try {
				opts = new BitmapFactory.Options();
				opts.inJustDecodeBounds = true;
				BitmapFactory.decodeStream(is, null, opts);
			} finally {
				is.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		return opts;
	}

	/**
	 * Decodes in two passes. The first reads the bounds, and the stream is reopened because that
	 * pass consumed it. The second decodes at the computed sample size in ARGB_8888, rotates the
	 * bitmap according to the uri, and writes it to a file named after the MediaStore entry.
	 */
	private Bitmap decodeBitmap(ContentResolver resolver, Uri uri) {
		Bitmap pickedBitmap = null;
		InputStream is;
		try {
			is = resolver.openInputStream(uri);
			try {
				BitmapFactory.Options opts = new BitmapFactory.Options();
				opts.inJustDecodeBounds = true;
				BitmapFactory.decodeStream(is, null, opts);
				is.close();

				is = resolver.openInputStream(uri);
				opts.inSampleSize = Util.calculateInSampleSize(opts, Constant.CHAT_IMAGE_MAX_WIDTH, Constant.CHAT_IMAGE_MAX_HEIGHT);
				opts.inJustDecodeBounds = false;
				opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
				pickedBitmap = BitmapFactory.decodeStream(is, null, opts);
				pickedBitmap = Util.rotateBitmap(context, pickedBitmap, uri);
				Util.writeBitmapToFile(context.getPackageName(), pickedBitmap, Util.getFileNameFromMediaStore(context, uri));
			} finally {
				is.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		return pickedBitmap;
	}

	/**
	 * An enum with no constants serves only as a holder for the 450-pixel bounds used for both the
	 * stored size and the decode size.
	 */
	private enum Constant {
		;
		private static final int CHAT_IMAGE_MAX_WIDTH = 450;
		private static final int CHAT_IMAGE_MAX_HEIGHT = 450;
	}

	/**
	 * The tags must match the ones passed to show in onClick, or an old picker would stay on
	 * screen.
	 */
	private void hidePrevFragment(FragmentTransaction ft) {
		Fragment prev = getFragmentManager().findFragmentByTag("sticker");
		if (prev != null) {
			ft.remove(prev);
		}
		prev = getFragmentManager().findFragmentByTag("photoPickerFragment");
		if (prev != null) {
			ft.remove(prev);
		}
		prev = getFragmentManager().findFragmentByTag("camera");
		if (prev != null) {
			ft.remove(prev);
		}
	}

	/**
	 * Orders messages by their parsed timestamps, earliest first. It compares instead of
	 * subtracting, so large long values cannot overflow the int result.
	 */
	private class MessageTimeComparator implements Comparator<Message> {
		@Override
		public int compare(Message lhs, Message rhs) {
			long lhsTime = Util.getFullUnixTime(lhs.getTimestamp());
			long rhsTime = Util.getFullUnixTime(rhs.getTimestamp());
			return (lhsTime > rhsTime) ? 1 : ((lhsTime < rhsTime) ? -1 : 0);
		}
	}
}
