/*
 * Starts an image upload after an earlier step. It calls the fragment's uploadBitmapAsync with the
 * path resolved from the picked URI, the media type "image", the session token and the current
 * topic id, and returns the Task that call produces.
 */
package com.torderio.android.chat;

import android.net.Uri;

import bolts.Continuation;
import bolts.Task;
import com.torderio.android.core.util.CommonUtils;

/**
 * Continuation that uploads the picked image as media type "image".
 */
final class UploadImageContinuation implements Continuation {
    final ConversationFragment conversation;
    private final Uri uri;

    UploadImageContinuation(ConversationFragment conversation, Uri uri) {
        this.conversation = conversation;
        this.uri = uri;
    }

    private Task uploadImage()
        throws Exception
    {
        // The file path is resolved from the URI, and the token and topic are read, only when this
        // step runs. The previous result is ignored.
        return conversation.uploadBitmapAsync(CommonUtils.getPath(conversation.context, uri), "image", conversation.sessionManager.getToken(), conversation.topic.getTopicId());
    }

    @Override
    public final Object then(Task task)
        throws Exception
    {
        return uploadImage();
    }
}
