/*
 * Turns chat service broadcasts into changes on a ConversationFragment. gotBroadcast reads the
 * integer "msgtype" extra and picks a case. Connection states relabel and recolor the status bar.
 * An arrived publish is parsed as JSON and routed to the system message, read receipt or received
 * message handling for the current topic. Sent, failed and unsubscribe notices go to the matching
 * fragment methods. All state lives in the fragment; the receiver only reads its fields and calls
 * into it.
 */
package com.torderio.android.chat;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.torderio.android.chat.item.SystemMessage;
import com.torderio.android.chat.model.Event;
import com.torderio.android.chat.model.TextMessage;
import com.torderio.android.chat.mqtt.ChatService;
import com.torderio.android.chat.mqtt.MainBroadcastReceiver;
import com.torderio.android.chat.util.ColorUtils;
import com.torderio.android.core.event.EventDispatcher;
import com.torderio.android.core.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receiver that reacts to connection state changes and incoming events, keyed by the integer
 * "msgtype" extra.
 */
final class ChatBroadcastReceiver extends MainBroadcastReceiver {
    /**
     * Every case reads its topic, status views, strings, language and listening flag at the moment
     * a broadcast arrives.
     */
    final ConversationFragment conversation;

    ChatBroadcastReceiver(ConversationFragment conversation) {
        this.conversation = conversation;
    }

    // Handles connection state changes and incoming MQTT events by "msgtype"
    @Override
    public final void gotBroadcast(Context context, Intent intent) {
        // The intent must carry extras, because getExtras returns null otherwise and the getInt
        // call below would then throw.
        Bundle bundle = intent.getExtras();
        // A missing "msgtype" reads as 0 through Bundle.getInt, which lands in whichever case has
        // that value, or in default.
        switch (bundle.getInt("msgtype")) {
            case ChatService.MSG_MQTT_CONNECTING:
                if (conversation.statusBar != null) {
                    // statusText is used without a check of its own, so it has to be set whenever
                    // statusBar is. Labels are looked up by key in the fragment's current
                    // language.
                    conversation.statusText.setText(conversation.strings.getStringByKey("connecting", conversation.language));
                    conversation.statusBar.setVisibility(View.VISIBLE);
                    // Each status case touches the views only when statusBar is non-null.
                    conversation.statusBar.setBackgroundColor(ColorUtils.parseColor("f59105"));
                }
                // Unlike the connected and lost cases, this case makes no hideConnectionStatus
                // call, so the bar is left showing.
                break;
            case ChatService.MQTT_CONNECTED:
                if (conversation.statusBar != null) {
                    conversation.statusText.setText(conversation.strings.getStringByKey("chat_connected", conversation.language));
                    conversation.statusBar.setVisibility(View.VISIBLE);
                    conversation.statusBar.setBackgroundColor(ColorUtils.parseColor("009900"));
                    // In the "chat_connected" and "connection_lost" cases, this call runs only
                    // when the status bar exists.
                    conversation.hideConnectionStatus();
                }
                break;
            case ChatService.MQTT_CONNECTION_LOST:
                if (conversation.statusBar != null) {
                    conversation.statusText.setText(conversation.strings.getStringByKey("connection_lost", conversation.language));
                    conversation.statusBar.setVisibility(View.VISIBLE);
                    conversation.statusBar.setBackgroundColor(ColorUtils.parseColor("d81e3d"));
                    conversation.hideConnectionStatus();
                }
                break;
            case ChatService.MQTT_PUBLISH_ARRIVED: {
                // While not listening, incoming payloads are dropped without being parsed.
                if (!conversation.isListening)
                    return;
                // The payload text comes from the "arg2" extra, and text that is not a JSON object
                // goes to the JSONException handler below.
                String payloadText = bundle.getString("arg2");
                try {
                    JSONObject payload = new JSONObject(payloadText);
                    // Payloads whose "type" is not "MESSAGE" are ignored.
                    if (!TextUtils.equals(payload.getString("type"), "MESSAGE"))
                        break;
                    // "data" and, below, its "topicId" and "type" are required. If any of them is
                    // missing, the handler prints the trace and the broadcast is dropped.
                    JSONObject data = payload.getJSONObject("data");
                    String topicId = data.getString("topicId");
                    String type = data.getString("type");
                    // These system message types, like "read" and ordinary messages, count only
                    // for the current topic. The type match ignores case.
                    if (type.equalsIgnoreCase("add_user") || type.equalsIgnoreCase("kick_user") || type.equalsIgnoreCase("left")) {
                        if (!TextUtils.equals(topicId, conversation.topic.getTopicId()))
                            break;
                        TextMessage textMessage = new TextMessage();
                        textMessage.setText(data.getString("text"));
                        textMessage.setTimestamp(data.getString("timestamp"));
                        textMessage.setType(type);
                        // "messageId" is optional for system messages; all other fields are
                        // required, and a missing one ends in the JSONException handler.
                        if (data.has("messageId"))
                            textMessage.setMessageId(data.getString("messageId"));
                        // The system message is built with the context passed to this receiver and
                        // then handed, with the fragment, to ConversationFragment.access$2500. The
                        // return skips the read receipt and ordinary message checks.
                        SystemMessage systemMessage = new SystemMessage(context, textMessage);
                        ConversationFragment.access$2500(conversation, systemMessage);
                        return;
                    }
                    if (type.equalsIgnoreCase("read")) {
                        // A read receipt counts only when it is for this topic and names the
                        // newest message.
                        if (TextUtils.equals(topicId, conversation.topic.getTopicId())) {
                            String readMessageId = data.getString("read_messageId");
                            // For example, read=m7 with last=m7 continues below, while read=m6
                            // with last=m7 is only logged and reaches the break.
                            Logger.debug(context, "read=" + readMessageId + ", last=" + conversation.lastMessageId);
                            if (TextUtils.equals(readMessageId, conversation.lastMessageId)) {
                                // "from" and its "fullname" are required here, while only one of
                                // "aliasId" and "userId" has to be present.
                                JSONObject from = data.getJSONObject("from");
                                String senderId;
                                // The reader is identified by "aliasId" when present, otherwise by
                                // "userId".
                                if (from.has("aliasId"))
                                    senderId = from.getString("aliasId");
                                else
                                    senderId = from.getString("userId");
                                String fullname = from.getString("fullname");
                                // Without an alias, the reader is compared with the current user;
                                // with one, it is compared with the topic's alias. The call is
                                // made only when someone else read the message.
                                if (conversation.topic.getAliasId() == null) {
                                    if (!TextUtils.equals(senderId, conversation.currentUserId)) {
                                        conversation.processSeenMessage(fullname);
                                        return;
                                    }
                                    break;
                                }
                                // When the reader is the alias itself, neither branch returns and
                                // control reaches the break after this block.
                                if (!TextUtils.equals(senderId, conversation.topic.getAliasId())) {
                                    conversation.processSeenMessage(fullname);
                                    return;
                                }
                            }
                        }
                        break;
                    }
                    // Ordinary messages for other topics are ignored.
                    if (!TextUtils.equals(topicId, conversation.topic.getTopicId()))
                        break;
                    // Any type not matched above, including unknown ones, is treated as an
                    // ordinary message, and the whole "data" object is handed over.
                    conversation.processReceivedMessage(data);
                    return;
                } catch (JSONException e) {
                    e.printStackTrace();
                    return;
                }
            }
            case ChatService.MQTT_PUBLISH_SENT:
                Logger.debug(context, "MQTT message sent " + bundle.getString("arg1"));
                // "arg1" is passed as it is and may be null if the extra is absent.
                conversation.processSuccessMessage(bundle.getString("arg1"));
                return;
            case ChatService.MQTT_PUBLISH_FAILED:
                // The whole extras bundle is passed, so the fragment reads whatever keys it needs
                // from it.
                conversation.processFailMessage(bundle);
                break;
            case ChatService.MQTT_NO_CONNECTION:
                // Like the connecting case, this case leaves the bar showing. It uses the same
                // color string as the connection lost case.
                if (conversation.statusBar != null) {
                    conversation.statusText.setText(conversation.strings.getStringByKey("no_internet_connection", conversation.language));
                    conversation.statusBar.setVisibility(View.VISIBLE);
                    conversation.statusBar.setBackgroundColor(ColorUtils.parseColor("d81e3d"));
                }
                break;
            case ChatService.MQTT_UNSUBSCRIBE: {
                // For this notice, "arg1" carries a client id and "arg2" a topic id, which differ
                // from what those extras mean in the publish cases.
                String clientId = bundle.getString("arg1");
                String unsubscribedTopicId = bundle.getString("arg2");
                Logger.debug(context, "MQTT unsubscribe " + clientId + ", " + unsubscribedTopicId);
                // An unsubscribe for another topic is only logged. For the current topic, the
                // leave event is posted before the conversation is left.
                if (TextUtils.equals(unsubscribedTopicId, conversation.topic.getTopicId())) {
                    EventDispatcher.getInstance().post(new Event.LeaveGroupEvent(conversation.topic));
                    conversation.leaveConversation();
                }
                break;
            }
            // Message types with no case here are ignored.
            default:
                break;
        }
    }
}
