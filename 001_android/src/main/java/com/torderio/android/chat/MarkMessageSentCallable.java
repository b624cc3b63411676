/*
 * Walks the fragment's message holders in list order. The first holder whose message id matches is
 * given status 0 and a fresh timestamp, and status 0 is stored in the database for that id. The
 * loop stops at that match or at the end of the list.
 */
package com.torderio.android.chat;

import com.torderio.android.chat.item.MessageHolder;
import com.torderio.android.chat.model.Message;
import com.torderio.android.core.util.CommonUtils;

import java.util.Iterator;
import java.util.concurrent.Callable;

/**
 * Callable that finds the message with the given id and resets its status to 0 in memory and in
 * the database.
 */
final class MarkMessageSentCallable
    implements Callable {
    final ConversationFragment conversation;
    private final String messageId;

    MarkMessageSentCallable(ConversationFragment conversation, String messageId) {
        this.conversation = conversation;
        this.messageId = messageId;
    }

    @Override
    public final Object call()
        throws Exception
    {
        // The list is iterated directly, so it must not be changed structurally while this call
        // runs.
        Iterator iterator = conversation.messageHolders.iterator();
        do
        {
            if (!iterator.hasNext())
                break;
            MessageHolder messageHolder = (MessageHolder)iterator.next();
            Message message = messageHolder.getMessage();
            // The id match ignores case, and a message with a null id never matches. Only the
            // first match is updated.
            if (messageId.equalsIgnoreCase(message.getMessageId()))
            {
                message.setStatus(0);
                // The timestamp becomes the current time, not the original send time.
                message.setTimestamp(CommonUtils.formatTimestamp(System.currentTimeMillis()));
                // The database call uses the id given to this callable, which may differ in case
                // from the stored message id.
                conversation.database.updateMessage(messageId, 0);
                break;
            }
        } while (true);
        // When no holder matches, nothing changes.
        return null;
    }
}
