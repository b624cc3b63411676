package com.torderio.android.chat;

import java.util.List;
import java.util.concurrent.Callable;

/**
 * Callable that stores the captured message list under the current topic.
 */
final class ConversationFragment$14 implements Callable {
    final ConversationFragment conversation;
    private final List val$b;

    ConversationFragment$14(ConversationFragment conversation1, List list) {
        conversation = conversation1;
        val$b = list;
    }

    @Override
    public final Object call()
        throws Exception
    {
        // conversation.topic is read when the task runs, not when it is created.
        conversation.database.addMessagesToDB(val$b, conversation.topic);
        return null;
    }
}
