package com.torderio.android.chat;

import android.util.Log;

import com.torderio.android.chat.item.MessageHolder;
import bolts.Continuation;
import bolts.Task;

/**
 * Continuation that adds a message holder once the previous task reports whether the message was
 * already present.
 */
final class ConversationFragment$3 implements Continuation {
    final ConversationFragment conversation;
    private final MessageHolder val$b;
    private final boolean val$c;

    ConversationFragment$3(ConversationFragment conversation1, MessageHolder messageholder, boolean flag) {
        conversation = conversation1;
        val$b = messageholder;
        val$c = flag;
    }

    private Void onMessageAdded(Task task) throws Exception {
        // True means the message is already present, so it is only logged; this keeps duplicates
        // out of the sink and the database.
        if (((Boolean) task.getResult()).booleanValue()) {
            Log.d(ConversationFragment.TAG, "Message already added");
        } else {
            conversation.messageSink.addMessage(val$b);
            // The message is written to the database only when the flag given at construction is
            // set.
            if (val$c)
                conversation.database.addMessageToDB(val$b.getMessage(), 1, conversation.topic.getTopicId());
        }
        return null;
    }

    @Override
    public final Object then(Task task)
        throws Exception
    {
        return onMessageAdded(task);
    }
}
