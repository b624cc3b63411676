/*
 * Produces a separator row with no server content: it creates its own Message so it can sit in the
 * list beside real messages, and its view is a plain full-width View with a light grey background.
 */
package com.torderio.android.chat.item;

import android.content.Context;
import android.view.View;
import android.widget.AbsListView;

import com.torderio.android.chat.commons.ColorParser;
import com.torderio.android.chat.model.Message;

import java.util.UUID;

/**
 * A thin line between the messages of two senders. The list keys its rows by message id, so each
 * divider carries a message of its own with an id no other row has.
 */
public class DividerMessageItem extends MessageItem {

    private Context context;
    private Message message;

    public DividerMessageItem(Context context) {
        this.context = context;
        message = new Message();
        message.setType("divider");
        // A random UUID per instance, so two dividers in one list never share an id.
        message.setMessageId("divider-" + UUID.randomUUID().toString());
    }

    @Override
    public int getViewType() {
        return MessageType.TYPE_DIVIDER.ordinal();
    }

    @Override
    public View getView(View convertView) {
        if (convertView == null) {
            convertView = new View(context);
            // One pixel high, whatever the density.
            convertView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 1));
            convertView.setBackgroundColor(ColorParser.parseColor(ColorParser.LIGHT_GRAY.substring(1)));
        }
        // Recycled dividers need no rebinding, since every divider looks the same.
        return convertView;
    }

    @Override
    public Message getMessage() {
        return message;
    }
}
