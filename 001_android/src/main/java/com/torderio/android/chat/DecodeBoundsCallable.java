/*
 * Reads image dimensions for a content URI by calling the static ConversationFragment.readBounds.
 * It returns the BitmapFactory.Options that readBounds produces as the task result.
 */
package com.torderio.android.chat;

import android.content.ContentResolver;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.util.concurrent.Callable;

/**
 * Callable that reads image bounds for the captured resolver and URI, with no state of its own.
 */
final class DecodeBoundsCallable implements Callable {
    final ConversationFragment conversation;
    private final ContentResolver resolver;
    private final Uri uri;

    DecodeBoundsCallable(ConversationFragment conversation, ContentResolver resolver, Uri uri) {
        this.conversation = conversation;
        this.resolver = resolver;
        this.uri = uri;
    }

    private BitmapFactory.Options decodeBounds() throws Exception {
        // Exceptions from readBounds propagate out of call, and the resolver and URI are the ones
        // given at construction.
        return ConversationFragment.readBounds(resolver, uri);
    }

    @Override
    public final Object call()
        throws Exception
    {
        // The result must stay BitmapFactory.Options, because the next continuation casts the task
        // result to that type.
        return decodeBounds();
    }
}
