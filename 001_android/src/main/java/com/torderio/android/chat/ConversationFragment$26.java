package com.torderio.android.chat;

import com.torderio.android.chat.upload.MediaUploader;

import java.util.concurrent.Callable;

/**
 * Callable that uploads one file. All four arguments are fixed at construction.
 */
final class ConversationFragment$26 implements Callable {
    final ConversationFragment conversation;
    private final String val$b;
    private final String val$c;
    private final String val$d;
    private final String val$e;

    /**
     * The token and topic id are captured here, so changes made after construction do not affect
     * this upload.
     */
    ConversationFragment$26(ConversationFragment conversation1, String filePath, String mediaType, String token, String topicId) {
        conversation = conversation1;
        val$b = filePath;
        val$c = mediaType;
        val$d = token;
        val$e = topicId;
    }

    private String uploadFile() throws Exception {
        return MediaUploader.upload(val$b, val$c, val$d, val$e);
    }

    @Override
    public final Object call()
        throws Exception
    {
        return uploadFile();
    }
}
