package com.torderio.android.chat;

import android.net.Uri;

import bolts.Continuation;
import bolts.Task;
import com.torderio.android.core.util.CommonUtils;

/**
 * Continuation that uploads the picked image as media type "image".
 */
final class ConversationFragment$21 implements Continuation {
    final ConversationFragment conversation;
    private final Uri val$b;

    ConversationFragment$21(ConversationFragment conversation1, Uri uri) {
        conversation = conversation1;
        val$b = uri;
    }

    private Task uploadImage()
        throws Exception
    {
        // The file path is resolved from the URI, and the token and topic are read, only when this
        // step runs. The previous result is ignored.
        return ConversationFragment.access$5200(conversation, CommonUtils.getPath(conversation.context, val$b), "image", conversation.sessionManager.getToken(), conversation.topic.getTopicId());
    }

    @Override
    public final Object then(Task task)
        throws Exception
    {
        return uploadImage();
    }
}
