/*
 * Handles the reply to a topic info request. With a true "status" and an "errorCode" of 0, the
 * reply is parsed into a new topic. Then, in order, the input hint is set,
 * ConversationFragment.access$1100 runs, the topic is saved, the session is pointed at it, the
 * avatar is loaded, and ConversationFragment.access$1500 and access$1700 are called. A missing
 * "status" or "errorCode" ends in the JSONException handler, which only prints a trace.
 */
package com.torderio.android.chat;

import com.torderio.android.core.image.ImageOptions;
import com.torderio.android.core.util.JsonParser;
import com.torderio.android.core.util.Logger;
import com.android.volley.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Response listener for the topic info request. It follows the same steps as the chat info
 * listener, but a failed status does nothing.
 */
final class TopicInfoListener implements Response.Listener {
    final ConversationFragment conversation;

    TopicInfoListener(ConversationFragment conversation) {
        this.conversation = conversation;
    }

    private void onTopicInfoLoaded(JSONObject response) {
        Logger.info(conversation.context, "get topic info success");
        // The full response is logged at debug level before any field is checked.
        Logger.debug(conversation.context, response.toString());
        try {
            boolean status = response.getBoolean("status");
            int errorCode = response.getInt("errorCode");
            // A failed status or a nonzero errorCode leaves the topic and the screen unchanged,
            // with no toast.
            if (status && errorCode == 0) {
                // The topic is assigned first because the hint and every later call read
                // conversation.topic.
                conversation.topic = JsonParser.parseTopic(response);
                conversation.aliasId = conversation.topic.getAliasId();
                // A non-null alias id selects the "chatting_as" hint; otherwise "write_a_message"
                // is used, and the alias name argument is ignored if the template has no
                // placeholder.
                if (conversation.aliasId != null) {
                    conversation.messageInput.setHint(String.format(
                            conversation.strings.getStringByKey("chatting_as", conversation.language),
                            conversation.topic.getAliasName()));
                } else {
                    conversation.messageInput.setHint(String.format(
                            conversation.strings.getStringByKey("write_a_message", conversation.language),
                            conversation.topic.getAliasName()));
                }
                ConversationFragment.access$1100(conversation);
                // Here the topic is saved before the session is pointed at it, which is the
                // reverse of the chat info listener.
                conversation.database.addTopicToDB(conversation.topic);
                conversation.sessionManager.setCurrentTopicId(conversation.topic.getTopicId());
                conversation.avatarLoader.load(conversation.topic.getImage(), ImageOptions.defaultOptions());
                // fallbackTopicId is passed here, not the id of the topic just parsed.
                ConversationFragment.access$1500(conversation, conversation.fallbackTopicId);
                // onTopicReady is handed over last, after the topic is stored and the avatar load
                // has been started.
                ConversationFragment.access$1700(conversation, conversation.onTopicReady);
            }
        } catch (JSONException e)
{
            e.printStackTrace();
        }
    }

    @Override
    public final void onResponse(Object response) {
        // The response must be a JSONObject, or this cast throws ClassCastException.
        onTopicInfoLoaded((JSONObject)response);
    }
}
