/*
 * Builds the list row for a conversation event as a bare TextView, created the first time and
 * reused afterwards. getView styles a new view once, then on every bind picks the colour from the
 * message type and sets the text; getViewType keeps these views apart from other row kinds during
 * recycling.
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
import com.torderio.android.chat.model.TextMessage;
import com.torderio.android.core.utility.Util;

/**
 * A list row for what happened to the conversation (add_user, kick_user, left): the server's text,
 * small and centred, in a colour per kind.
 */
public class ActionMessageItem extends MessageItem {

    private TextMessage message;
    private Context context;

    public ActionMessageItem(Context context, TextMessage message) {
        this.context = context;
        this.message = message;
    }

    @Override
    public int getViewType() {
        return MessageType.TYPE_ACTION.ordinal();
    }

    @Override
    public View getView(View convertView) {
        TextView textAction;
        if (convertView == null) {
            textAction = new TextView(context);
            textAction.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
            // Horizontal padding is the full 8dp value and vertical padding half of it, e.g. 16px
            // sideways and 8px above and below if the conversion gives 16.
            int padding = Util.convertDPToPixels(context, 8);
            textAction.setPadding(padding, padding / 2, padding, padding / 2);
            textAction.setGravity(Gravity.CENTER_HORIZONTAL);
            textAction.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            convertView = textAction;
        } else {
            // The cast holds because views come back only to rows of the same view type, and
            // TYPE_ACTION rows are always a TextView.
            textAction = (TextView) convertView;
        }

        // Joining shows green, being removed red, leaving grey.
        String type = message.getType();
        if ("add_user".equalsIgnoreCase(type)) {
            textAction.setTextColor(ColorParser.parseColor(ColorParser.CHAT_GREEN));
        } else if ("kick_user".equalsIgnoreCase(type)) {
            textAction.setTextColor(ColorParser.parseColor(ColorParser.CHAT_RED));
        } else {
            textAction.setTextColor(ColorParser.parseColor(ColorParser.COLOR_GRAY));
        }
        textAction.setText(message.getText());
        return convertView;
    }

    @Override
    public Message getMessage() {
        return message;
    }
}
