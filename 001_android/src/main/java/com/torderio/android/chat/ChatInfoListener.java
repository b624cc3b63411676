/*
 * Handles the reply to a chat info request. A reply with a true "status" and an "errorCode" of 0
 * is parsed into a new topic. Then, in order, the input hint, ConversationFragment.access$1100,
 * the avatar, the session's current topic id, the database, ConversationFragment.access$1500 with
 * the new id, and ConversationFragment.access$1700 with onTopicReady all run against that topic.
 * Any other reply shows its "message" text as a short toast.
 */
package com.torderio.android.chat;

import android.widget.Toast;

import com.torderio.android.core.image.ImageOptions;
import com.torderio.android.core.util.JsonParser;
import com.torderio.android.core.util.Logger;
import com.android.volley.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Response listener for the chat info request. A successful reply replaces the current topic and
 * sets up the screen around it.
 */
final class ChatInfoListener implements Response.Listener {
    final ConversationFragment conversation;

    ChatInfoListener(ConversationFragment conversation) {
        this.conversation = conversation;
    }

    private void onChatInfoLoaded(JSONObject response) {
        // The whole response is written at debug level before any field is checked.
        Logger.info(conversation.context, "get chat info success");
        Logger.debug(conversation.context, response.toString());
        try {
            // Both "status" and "errorCode" must be present. If either is missing, a JSONException
            // is thrown and only printed, so no toast appears and the topic stays as it was.
            boolean status = response.getBoolean("status");
            int errorCode = response.getInt("errorCode");
            if (status && errorCode == 0) {
                // The topic is assigned before anything else because every later step reads
                // conversation.topic.
                conversation.topic = JsonParser.parseTopic(response);
                // The alias id is copied into its own fragment field here, and the hint choice
                // below reads that copy.
                conversation.aliasId = conversation.topic.getAliasId();
                // A non-null alias id selects the "chatting_as" hint. For example, the template
                // "Chatting as %s" with alias name "Bob" gives "Chatting as Bob".
                if (conversation.aliasId != null) {
                    conversation.messageInput.setHint(String.format(
                            conversation.strings.getStringByKey("chatting_as", conversation.language),
                            conversation.topic.getAliasName()));
                } else {
                    // The alias name is passed here as well; String.format ignores arguments the
                    // template does not use.
                    conversation.messageInput.setHint(String.format(
                            conversation.strings.getStringByKey("write_a_message", conversation.language),
                            conversation.topic.getAliasName()));
                }
                ConversationFragment.access$1100(conversation);
                conversation.avatarLoader.load(conversation.topic.getImage(), ImageOptions.defaultOptions());
                // The session is pointed at the topic before the topic is saved; the topic info
                // listener does these two steps in the opposite order.
                conversation.sessionManager.setCurrentTopicId(conversation.topic.getTopicId());
                conversation.database.addTopicToDB(conversation.topic);
                // The id passed is that of the topic just parsed, while the topic info listener
                // passes fallbackTopicId.
                ConversationFragment.access$1500(conversation, conversation.topic.getTopicId());
                // This runs last, after the topic has been stored and the session points at it.
                ConversationFragment.access$1700(conversation, conversation.onTopicReady);
            } else {
                // A reply without "message" ends in the JSONException handler.
                Toast.makeText(conversation.context, response.getString("message"), Toast.LENGTH_SHORT).show();
            }
        } catch (JSONException e)
{
            e.printStackTrace();
        }
    }

    @Override
    public final void onResponse(Object response) {
        // The response must be a JSONObject, or this cast throws ClassCastException.
        onChatInfoLoaded((JSONObject)response);
    }
}
