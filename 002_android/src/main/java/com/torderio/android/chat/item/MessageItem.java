/*
 * Base for chat list rows. Each subclass gives a view type, builds or rebinds its row from a
 * recycled view, and returns its message. Two items are equal when their messages have equal ids.
 * Static helpers build the name, time and error-icon views, and bindSenderAndState fills them in.
 * That covers name visibility, the sending label, the time, the background, and a failed-send
 * dialog that posts resend or delete events on the default EventBus.
 */
package com.torderio.android.chat.item;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torderio.android.chat.commons.ColorParser;
import com.torderio.android.chat.model.DaoManager;
import com.torderio.android.chat.model.Event;
import com.torderio.android.chat.model.Message;
import com.torderio.android.chat.ui.AlertDialogManager;
import com.torderio.android.core.utility.Util;

import de.greenrobot.event.EventBus;

public abstract class MessageItem {

    /**
     * Subclasses cast a reused view's tag to their own holder. Items that return the same value
     * must therefore build the same kind of row.
     */
    public abstract int getViewType();

    /**
     * convertView is either null or a row that an item with the same view type returned earlier.
     * The row to display is returned.
     */
    public abstract View getView(View convertView);

    public abstract Message getMessage();

    /**
     * Only message ids are compared, so items of different row kinds holding the same message id
     * are equal. A null message or id on this item throws NullPointerException.
     */
    @Override
    public boolean equals(Object object) {
        boolean sameSame = false;
        if (object != null && object instanceof MessageItem) {
            sameSame = this.getMessage().getMessageId().equals(((MessageItem)object).getMessage().getMessageId());
        }
        return sameSame;
    }

    /** The sender's name at the top left of a row, bold, in the given colour. */
    protected static TextView newUserName(Context context, int userTextColor) {
        TextView textUserName = new TextView(context);
        RelativeLayout.LayoutParams usernameParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        usernameParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        usernameParams.leftMargin = Util.convertDPToPixels(context, 8);
        usernameParams.topMargin = Util.convertDPToPixels(context, 8);
        textUserName.setLayoutParams(usernameParams);
        textUserName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        textUserName.setTextColor(userTextColor);
        textUserName.setTypeface(Typeface.DEFAULT_BOLD);
        // The id lets newTime and sibling views align to this name through addRule. This helper
        // must therefore run before newTime.
        Util.setViewId(textUserName);
        return textUserName;
    }

    /** The time (or "sending") at the top right of a row, level with the name. */
    protected static TextView newTime(Context context, TextView textUserName) {
        TextView textTime = new TextView(context);
        RelativeLayout.LayoutParams timeParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        timeParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        // This rule takes the name's id, so textUserName must already have its id set.
        timeParams.addRule(RelativeLayout.ALIGN_TOP, textUserName.getId());
        timeParams.rightMargin = Util.convertDPToPixels(context, 8);
        timeParams.topMargin = Util.convertDPToPixels(context, 8);
        textTime.setLayoutParams(timeParams);
        textTime.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        textTime.setTextColor(ColorParser.parseColor(ColorParser.COLOR_GRAY));
        Util.setViewId(textTime);
        return textTime;
    }

    /** The error icon at the right of a row, hidden until a send fails. */
    protected static ImageView newErrorIcon(Context context, DaoManager daoManager) {
        ImageView imgError = new ImageView(context);
        RelativeLayout.LayoutParams errorParams = new RelativeLayout.LayoutParams(Util.convertDPToPixels(context, 24), Util.convertDPToPixels(context, 24));
        errorParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        errorParams.addRule(RelativeLayout.CENTER_VERTICAL);
        errorParams.rightMargin = Util.convertDPToPixels(context, 8);
        imgError.setLayoutParams(errorParams);
        // Each call decodes the icon bitmap again from text stored under "ic_error.png".
        imgError.setImageBitmap(Util.decodeBitmapFromBase64(daoManager.getImageByName("ic_error.png")));
        imgError.setVisibility(View.GONE);
        Util.setViewId(imgError);
        return imgError;
    }

    /**
     * Binds the sender's name (shown only on the first message of a run from one sender) and,
     * for one's own messages, the "sending" label, the error icon whose dialog resends or
     * deletes, or the time; other messages show the time on white.
     */
    protected static void bindSenderAndState(final Context context, final Message message, boolean showDivider, boolean byMe,
            DaoManager daoManager, String language, View convertView, TextView textUserName, TextView textTime, ImageView imgError) {
        // The name is set even when hidden: INVISIBLE keeps its width, so the content lines up
        // under the first message of a run from one sender.
        textUserName.setText(message.getFromUserName());
        // When showDivider is false the name is hidden, which happens on every message after the
        // first in a run from one sender.
        if (!showDivider) {
            textUserName.setVisibility(View.INVISIBLE);
        } else {
            textUserName.setVisibility(View.VISIBLE);
        }

        if (byMe) {
            // 1: still sending, 2: sending failed
            if (message.getStatus() == 1) {
                textTime.setVisibility(View.VISIBLE);
                imgError.setVisibility(View.GONE);
                // The label is looked up by the key "sending" in the language passed in.
                textTime.setText(daoManager.getStringByKey("sending", language));
            } else if (message.getStatus() == 2) {
                textTime.setVisibility(View.GONE);
                imgError.setVisibility(View.VISIBLE);
                // The listener is set again on each bind. This way the dialog acts on the message
                // bound now, and not on one this reused row showed before.
                imgError.setClickable(true);
                imgError.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        AlertDialogManager.showMessageFailOptionsDialog(context, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Option 0 resends, option 1 deletes.
                                switch (i) {
                                    case 0:
                                        // The row only posts these events; it does not resend or
                                        // remove anything itself.
                                        EventBus.getDefault().post(new Event.ResendMessageEvent(message));
                                        break;
                                    case 1:
                                        EventBus.getDefault().post(new Event.DeleteMessageEvent(message));
                                        break;
                                }
                            }
                        });
                    }
                });
            } else {
                // Any status other than 1 or 2 shows the time, with the error icon hidden.
                textTime.setVisibility(View.VISIBLE);
                imgError.setVisibility(View.GONE);
                textTime.setText(Util.printChatTime(Util.getFullUnixTime(message.getTimestamp())));
            }
            // Both colours are set on every bind, because a reused row would otherwise keep the
            // last message's background.
            convertView.setBackgroundColor(ColorParser.parseColor(ColorParser.OTHER_CHAT_BG_COLOR));
        } else {
            // Other people's messages always show the time, whatever their status.
            textTime.setVisibility(View.VISIBLE);
            imgError.setVisibility(View.GONE);
            convertView.setBackgroundColor(Color.parseColor("#ffffff"));
            textTime.setText(Util.printChatTime(Util.getFullUnixTime(message.getTimestamp())));
        }
    }

}
