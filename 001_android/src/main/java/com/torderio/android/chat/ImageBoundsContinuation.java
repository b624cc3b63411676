/*
 * Turns decoded image bounds into a pre-send ImageMessage by passing the previous task's
 * BitmapFactory.Options to the fragment's generatePreSendImageMessage.
 */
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
final class ImageBoundsContinuation implements Continuation {
    final ConversationFragment conversation;
    private final Capture imageMessageCapture;

    ImageBoundsContinuation(ConversationFragment conversation, Capture imageMessageCapture) {
        this.conversation = conversation;
        this.imageMessageCapture = imageMessageCapture;
    }

    @Override
    public final Object then(Task task)
        throws Exception
    {
        // The previous task must yield BitmapFactory.Options, as DecodeBoundsCallable returns;
        // anything else makes this cast throw.
        BitmapFactory.Options options = (BitmapFactory.Options) task.getResult();
        ImageMessage imageMessage = conversation.generatePreSendImageMessage(options);
        // Later steps in the same chain read the message from this Capture with get().
        imageMessageCapture.set(imageMessage);
        // Returns null, because the message travels through the Capture rather than the task
        // result.
        return null;
    }
}
