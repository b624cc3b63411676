/*
 * Uploads one file through MediaUploader.upload as the body of a background task. The String the
 * uploader returns becomes the task result.
 */
package com.torderio.android.chat;

import com.torderio.android.chat.upload.MediaUploader;

import java.util.concurrent.Callable;

/**
 * Callable that uploads one file. All four arguments are fixed at construction.
 */
final class UploadFileCallable implements Callable {
    final ConversationFragment conversation;
    /**
     * The path and media type, like the token and topic id, go to the uploader unchanged.
     */
    private final String filePath;
    private final String mediaType;
    private final String token;
    private final String topicId;

    /**
     * The token and topic id are captured here, so changes made after construction do not affect
     * this upload.
     */
    UploadFileCallable(ConversationFragment conversation, String filePath, String mediaType, String token, String topicId) {
        this.conversation = conversation;
        this.filePath = filePath;
        this.mediaType = mediaType;
        this.token = token;
        this.topicId = topicId;
    }

    private String uploadFile() throws Exception {
        // Any exception from the upload propagates out of call.
        return MediaUploader.upload(filePath, mediaType, token, topicId);
    }

    @Override
    public final Object call()
        throws Exception
    {
        return uploadFile();
    }
}
