/*
 * Chains the fragment's asynchronous bitmap decode after an earlier step. then hands back the Task
 * from decodeBitmapAsync rather than a plain value, and that task carries the decoded Bitmap.
 */
package com.torderio.android.chat;

import android.content.ContentResolver;
import android.net.Uri;

import bolts.Continuation;
import bolts.Task;

/**
 * Continuation that starts the bitmap load for the captured resolver and URI.
 */
final class DecodeBitmapContinuation implements Continuation {
    final ConversationFragment conversation;
    private final ContentResolver resolver;
    private final Uri uri;

    DecodeBitmapContinuation(ConversationFragment conversation, ContentResolver resolver, Uri uri) {
        this.conversation = conversation;
        this.resolver = resolver;
        this.uri = uri;
    }

    private Task loadBitmap()
        throws Exception
    {
        // The resolver and URI are the ones fixed at construction, and exceptions from
        // decodeBitmapAsync propagate out of then.
        return conversation.decodeBitmapAsync(resolver, uri);
    }

    @Override
    public final Object then(Task task)
        throws Exception
    {
        // The incoming task's result is ignored; only the loader task returned here carries data
        // forward.
        return loadBitmap();
    }
}
