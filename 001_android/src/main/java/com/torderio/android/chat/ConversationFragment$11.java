package com.torderio.android.chat;

import android.view.View;

import com.torderio.android.core.util.Logger;
import com.android.volley.Response;

import org.json.JSONObject;

/**
 * Response listener for the chat history request; it holds the flag given at construction for the
 * handler that runs later.
 */
final class ConversationFragment$11 implements Response.Listener {
    final ConversationFragment conversation;
    private final boolean val$b;

    ConversationFragment$11(ConversationFragment conversation1, boolean flag) {
        conversation = conversation1;
        val$b = flag;
    }

    private void onHistoryLoaded(JSONObject jsonobject) {
        Logger.info(conversation.context, "get chat history success");
        Logger.debug(conversation.context, jsonobject.toString());
        // The progress bar is hidden only when this screen showed it.
        if (conversation.showProgress) {
            conversation.progressBar.setVisibility(View.GONE);
        }
        // The flag is passed through unchanged, as it was when the request was made.
        ConversationFragment.access$4600(conversation, jsonobject, val$b);
    }

    @Override
    public final void onResponse(Object obj) {
        onHistoryLoaded((JSONObject)obj);
    }
}
