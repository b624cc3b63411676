/*
 * Builds the read-receipt row: a small, grey, right-aligned TextView whose text is fixed when the
 * item is made. Since there is no setter, showing a different text means building a new item,
 * which also gets a new id.
 */
package com.torderio.android.chat.item;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.TextView;

import com.torderio.android.chat.commons.ColorParser;
import com.torderio.android.chat.model.Message;
import com.torderio.android.core.utility.Util;

import java.util.UUID;

/**
 * The "Seen by ..." line under the last message. It carries a message with an id no other row has,
 * since the list keys its rows by message id and replaces this row by removing it.
 */
public class SeenMessageItem extends MessageItem {

    private Context context;
    private String seenText;
    private Message message;

    public SeenMessageItem(Context context, String seenText) {
        this.context = context;
        this.seenText = seenText;
        message = new Message();
        message.setType("seen");
        // The random UUID keeps each seen row's id apart from every other seen row's.
        message.setMessageId("seen-" + UUID.randomUUID().toString());
    }

    @Override
    public int getViewType() {
        return MessageType.TYPE_SEEN.ordinal();
    }

    @Override
    public View getView(View convertView) {
        TextView textSeen;
        if (convertView == null) {
            textSeen = new TextView(context);
            textSeen.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
            int padding = Util.convertDPToPixels(context, 8);
            textSeen.setPadding(padding, padding / 2, padding, padding / 2);
            textSeen.setGravity(Gravity.RIGHT);
            textSeen.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            // Style never varies, so it is applied only when the view is created.
            textSeen.setTextColor(ColorParser.parseColor(ColorParser.COLOR_GRAY));
            convertView = textSeen;
        } else {
            // The cast holds since TYPE_SEEN rows are always a TextView.
            textSeen = (TextView) convertView;
        }
        // Set on every bind, because a recycled view still shows the text it last held.
        textSeen.setText(seenText);
        return convertView;
    }

    @Override
    public Message getMessage() {
        return message;
    }
}
