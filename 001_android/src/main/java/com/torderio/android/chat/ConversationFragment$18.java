package com.torderio.android.chat;

import android.graphics.BitmapFactory;

import com.torderio.android.chat.model.ImageMessage;
import bolts.Capture;
import bolts.Continuation;
import bolts.Task;

/**
 * Continuation that builds an ImageMessage from the decoded bounds and stores it in the shared
 * Capture.
 */
final class ConversationFragment$18 implements Continuation {
    final ConversationFragment conversation;
    private final Capture val$b;

    ConversationFragment$18(ConversationFragment conversation1, Capture capture) {
        conversation = conversation1;
        val$b = capture;
    }

    @Override
    public final Object then(Task task)
        throws Exception
    {
        BitmapFactory.Options options = (BitmapFactory.Options) task.getResult();
        ImageMessage imagemessage = ConversationFragment.access$5000(conversation, options);
        // Later steps in the same chain read the message from this Capture with get().
        val$b.set(imagemessage);
        return null;
    }
}
