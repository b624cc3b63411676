/*
 * Adds one message holder to the conversation after an earlier task has checked whether it is
 * already present. The earlier task's result decides what happens. False puts the holder in the
 * fragment's message sink and, when the construction flag asks for it, stores its message in the
 * database under the current topic id. The result must be a non-null Boolean, because a null fails
 * when it is unboxed.
 */
package com.torderio.android.chat;

import android.util.Log;

import com.torderio.android.chat.item.MessageHolder;
import bolts.Continuation;
import bolts.Task;

/**
 * Continuation that adds a message holder once the previous task reports whether the message was
 * already present.
 */
final class AddMessageContinuation implements Continuation {
    /**
     * The fragment's sink, database and topic are read when then runs, not at construction.
     */
    final ConversationFragment conversation;
    private final MessageHolder messageHolder;
    private final boolean addToDB;

    AddMessageContinuation(ConversationFragment conversation, MessageHolder messageHolder, boolean addToDB) {
        this.conversation = conversation;
        this.messageHolder = messageHolder;
        this.addToDB = addToDB;
    }

    private Void onMessageAdded(Task task) throws Exception {
        // True means the message is already present, so it is only logged; this keeps duplicates
        // out of the sink and the database.
        if ((Boolean) task.getResult()) {
            Log.d(ConversationFragment.TAG, "Message already added");
        } else {
            conversation.messageSink.addMessage(messageHolder);
            // The message is written to the database only when addToDB, given at construction, is
            // set.
            if (addToDB)
                conversation.database.addMessageToDB(messageHolder.getMessage(), 1, conversation.topic.getTopicId());
        }
        return null;
    }

    @Override
    public final Object then(Task task)
        throws Exception
    {
        // Returns null, so a following continuation receives no value.
        return onMessageAdded(task);
    }
}
