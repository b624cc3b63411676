package com.torderio.android.chat.item;

import android.view.View;

import com.torderio.android.chat.model.Message;

/**
 * One row in the chat list. getViewType must stay stable per subclass because recycled views are
 * cast to that subclass's holder.
 */
public abstract class MessageItem {

    public abstract int getViewType();

    public abstract View getView(View convertView);

    public abstract Message getMessage();

    @Override
    public boolean equals(Object object) {
        boolean sameSame = false;
        if (object != null && object instanceof MessageItem) {
            // Both messages and their ids must be non-null.
            sameSame = this.getMessage().getMessageId().equals(((MessageItem)object).getMessage().getMessageId());
        }
        return sameSame;
    }

}
