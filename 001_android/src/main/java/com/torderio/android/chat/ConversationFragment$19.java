package com.torderio.android.chat;

import android.content.ContentResolver;
import android.net.Uri;

import bolts.Continuation;
import bolts.Task;

/**
 * Continuation that starts the bitmap load for the captured resolver and URI.
 */
final class ConversationFragment$19 implements Continuation {
    final ConversationFragment conversation;
    private final ContentResolver val$b;
    private final Uri val$c;

    ConversationFragment$19(ConversationFragment conversation1, ContentResolver contentresolver, Uri uri) {
        conversation = conversation1;
        val$b = contentresolver;
        val$c = uri;
    }

    private Task loadBitmap()
        throws Exception
    {
        return ConversationFragment.access$5100(conversation, val$b, val$c);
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
