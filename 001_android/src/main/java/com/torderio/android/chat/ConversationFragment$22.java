package com.torderio.android.chat;

import com.torderio.android.chat.model.ImageMessage;
import bolts.Capture;
import bolts.Continuation;
import bolts.Task;

/**
 * Continuation that passes the uploaded result to the fragment together with the captured image
 * message.
 */
final class ConversationFragment$22 implements Continuation {
    final ConversationFragment conversation;
    private final Capture val$b;

    ConversationFragment$22(ConversationFragment conversation1, Capture capture) {
        conversation = conversation1;
        val$b = capture;
    }

    private Void onImageUploaded(Task task) throws Exception {
        // The task result must be a String and the Capture must already hold an ImageMessage.
        ConversationFragment.access$1800(conversation, (String) task.getResult(), (ImageMessage) val$b.get());
        return null;
    }

    @Override
    public final Object then(Task task)
        throws Exception
    {
        return onImageUploaded(task);
    }
}
