/*
 * Writes a captured list of messages to the database under the fragment's topic as the body of a
 * background task, returning null.
 */
package com.torderio.android.chat;

import java.util.List;
import java.util.concurrent.Callable;

/**
 * Callable that stores the captured message list under the current topic.
 */
final class SaveMessagesCallable implements Callable {
    final ConversationFragment conversation;
    /**
     * The list given at construction is kept as the same reference, so later changes to it show up
     * when the task runs.
     */
    private final List messages;

    SaveMessagesCallable(ConversationFragment conversation, List messages) {
        this.conversation = conversation;
        this.messages = messages;
    }

    @Override
    public final Object call()
        throws Exception
    {
        // conversation.topic is read when the task runs, not when it is created.
        conversation.database.addMessagesToDB(messages, conversation.topic);
        return null;
    }
}
