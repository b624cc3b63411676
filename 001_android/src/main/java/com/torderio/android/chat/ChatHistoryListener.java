/*
 * Handles the reply to a chat history request. It logs the reply, hides the progress bar when one
 * was shown, and passes the JSON and the stored clear flag to the fragment's showMessages.
 */
package com.torderio.android.chat;

import android.view.View;

import com.torderio.android.core.util.Logger;
import com.android.volley.Response;

import org.json.JSONObject;

/**
 * Response listener for the chat history request; it holds the clear flag given at construction for
 * the handler that runs later.
 */
final class ChatHistoryListener implements Response.Listener {
    final ConversationFragment conversation;
    /**
     * The flag is fixed per request, so two requests in flight each keep their own value.
     */
    private final boolean clear;

    ChatHistoryListener(ConversationFragment conversation, boolean clear) {
        this.conversation = conversation;
        this.clear = clear;
    }

    private void onHistoryLoaded(JSONObject response) {
        Logger.info(conversation.context, "get chat history success");
        Logger.debug(conversation.context, response.toString());
        // The progress bar is hidden only when this screen showed it.
        if (conversation.showProgress) {
            conversation.progressBar.setVisibility(View.GONE);
        }
        // The clear flag is passed through unchanged, as it was when the request was made.
        conversation.showMessages(response, clear);
    }

    @Override
    public final void onResponse(Object response) {
        // The response must be a JSONObject; any other type makes this cast throw
        // ClassCastException.
        onHistoryLoaded((JSONObject)response);
    }
}
