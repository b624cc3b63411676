/*
 * Uploads the fragment's recorded voice file through MediaUploader.upload as the body of a
 * background task. The String the uploader returns becomes the task result.
 */
package com.torderio.android.chat;

import com.torderio.android.chat.upload.MediaUploader;

import java.util.concurrent.Callable;

/**
 * Callable that uploads the recorded voice file as media type "voice".
 */
final class UploadVoiceCallable implements Callable {
    final ConversationFragment conversation;

    UploadVoiceCallable(ConversationFragment conversation) {
        this.conversation = conversation;
    }

    private String uploadVoice()
        throws Exception
    {
        // The path, token and topic are read when the call runs, so they must be set before the
        // task starts.
        return MediaUploader.upload(conversation.voiceFilePath, "voice", conversation.sessionManager.getToken(), conversation.topic.getTopicId());
    }

    @Override
    public final Object call()
        throws Exception
    {
        // Exceptions from the upload propagate out of call, so the task ends faulted rather than
        // returning a value.
        return uploadVoice();
    }
}
