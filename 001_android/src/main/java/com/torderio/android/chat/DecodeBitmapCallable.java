/*
 * Runs the fragment's sampled bitmap decode for one content URI as the body of a background task.
 * The resolver and URI are fixed at construction, and the Bitmap returned becomes the task result.
 */
package com.torderio.android.chat;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.net.Uri;

import java.util.concurrent.Callable;

/**
 * Callable that decodes a sampled Bitmap from the captured resolver and URI.
 */
final class DecodeBitmapCallable implements Callable {
    final ConversationFragment conversation;
    private final ContentResolver resolver;
    private final Uri uri;

    DecodeBitmapCallable(ConversationFragment conversation, ContentResolver resolver, Uri uri) {
        this.conversation = conversation;
        this.resolver = resolver;
        this.uri = uri;
    }

    private Bitmap decodeBitmap()
        throws Exception
    {
        // Any exception from decodeSampledBitmap propagates out of call.
        return conversation.decodeSampledBitmap(resolver, uri);
    }

    @Override
    public final Object call()
        throws Exception
    {
        // The result must stay a Bitmap, because the continuation that reads it casts to Bitmap.
        return decodeBitmap();
    }
}
