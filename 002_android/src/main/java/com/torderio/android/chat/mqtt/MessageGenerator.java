/*
 * Each generate method builds the common data object with createData, adds the fields for its own
 * type, and passes the result to wrap, which adds the outer envelope and returns it as a string. A
 * JSONException at any step is printed and swallowed, so the caller always gets a string, possibly
 * missing fields, and never an exception.
 */
package com.torderio.android.chat.mqtt;

import com.torderio.android.chat.model.ImageMessage;
import com.torderio.android.chat.model.Message;
import com.torderio.android.chat.model.StickerMessage;
import com.torderio.android.chat.model.TextMessage;
import com.torderio.android.chat.model.VoiceMessage;
import com.torderio.android.core.utility.TordeRioPreferences;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the payloads published on a conversation topic:
 * {"type":"MESSAGE","data":{topicId, type, messageId, timestamp, from:{userId or aliasId, fullname, avatar}, ...}},
 * the form PushReceiveProcessingCenter and ConversationFragment read on the other members' devices.
 */
public class MessageGenerator {

	/**
	 * A new id for a message this device sends; the sent and failed broadcasts name it.
	 */
	public static String generateMessageId() {
		// A random UUID, so ids from different devices need no coordination.
		return UUID.randomUUID().toString();
	}

	public static String generateTextMessage(TextMessage message, String topicId, boolean alias) {
		JSONObject data = createData(message, topicId, alias);
		try {
			// org.json drops the key when the value put is null, so a null text gives a payload
			// with no text field.
			data.put("text", message.getText());
			if (message.getTextColor() != null) {
				data.put("textColor", message.getTextColor());
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return wrap(data);
	}

	public static String generateStickerMessage(StickerMessage message, String topicId, boolean alias) {
		JSONObject data = createData(message, topicId, alias);
		try {
			// The sticker id is sent under the key emojiId.
			data.put("emojiId", message.getStickerId());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return wrap(data);
	}

	public static String generateImageMessage(ImageMessage message, String topicId, boolean alias) {
		JSONObject data = createData(message, topicId, alias);
		try {
			data.put("attachmentId", message.getAttachmentId());
			data.put("thumb", message.getThumb());
			data.put("url", message.getUrl());
			data.put("width", message.getWidth());
			data.put("height", message.getHeight());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return wrap(data);
	}

	public static String generateVoiceMessage(VoiceMessage message, String topicId, boolean alias) {
		JSONObject data = createData(message, topicId, alias);
		try {
			data.put("attachmentId", message.getAttachmentId());
			data.put("url", message.getUrl());
			// length is a long, so it is written as a JSON number.
			data.put("length", message.getLength());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return wrap(data);
	}

	/**
	 * The fields every message carries; the sender is the alias when the user speaks as one in
	 * this topic, else the user (with the avatar the login stored).
	 */
	private static JSONObject createData(Message message, String topicId, boolean alias) {
		JSONObject data = new JSONObject();
		try {
			data.put("topicId", topicId);
			data.put("type", message.getType());
			data.put("messageId", message.getMessageId());
			data.put("timestamp", message.getTimestamp());

			JSONObject from = new JSONObject();
			// The alias flag decides which id is sent: aliasId with an empty avatar, or userId
			// with the avatar from TordeRioPreferences. In both cases fullname comes from
			// getFromUserName.
			if (alias) {
				from.put("aliasId", message.getFromAliasId());
				from.put("avatar", "");
			} else {
				from.put("userId", message.getFromUserId());
				from.put("avatar", TordeRioPreferences.getInstance().getAvatar());
			}
			from.put("fullname", message.getFromUserName());
			data.put("from", from);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Returned even after a JSONException, holding whatever fields were put before it.
		return data;
	}

	private static String wrap(JSONObject data) {
		JSONObject root = new JSONObject();
		try {
			root.put("type", "MESSAGE");
			root.put("data", data);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// The envelope's type is always MESSAGE; the kind of message is the inner data.type.
		return root.toString();
	}
}
