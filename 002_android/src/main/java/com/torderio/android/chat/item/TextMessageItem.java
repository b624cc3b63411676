/*
 * Builds and binds the list row for a plain text message. The row is a RelativeLayout with the
 * sender name, time and error icon from MessageItem's helpers and, beside the name, either the
 * text or the like image; a ViewHolder in the row's tag finds these views again on reuse. Colour,
 * divider and own-message flags are fixed per item, and bindSenderAndState applies them on every
 * bind.
 */
package com.torderio.android.chat.item;

import android.content.Context;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torderio.android.chat.commons.ColorParser;
import com.torderio.android.chat.model.DaoManager;
import com.torderio.android.chat.model.Message;
import com.torderio.android.chat.model.TextMessage;
import com.torderio.android.core.utility.TordeRioPreferences;
import com.torderio.android.core.utility.Util;

/**
 * A list row for a text message, in the colour the sender chose. The text "(V)" is a like and
 * shows the like image instead of the text.
 */
public class TextMessageItem extends MessageItem {

    /** What the send button sends while the input is empty. */
    private static final String LIKE_TEXT = "(V)";

    private TextMessage message;
    private Context context;
    /**
     * Sender name colour, used when a row is created, by newUserName.
     */
    private int userTextColor;
    private boolean showDivider;
    private boolean byMe;
    private DaoManager daoManager;
    private String language;

    public TextMessageItem(Context context, TextMessage message, int userTextColor, boolean showDivider, boolean byMe, DaoManager daoManager) {
        this.context = context;
        this.message = message;
        this.userTextColor = userTextColor;
        this.showDivider = showDivider;
        this.byMe = byMe;
        this.daoManager = daoManager;
        // Read once per item, so a language change reaches only items built afterwards.
        language = TordeRioPreferences.getInstance().init(context).getCurrentLanguage();
    }

    @Override
    public int getViewType() {
        return MessageType.TYPE_TEXT.ordinal();
    }

    @Override
    public View getView(View convertView) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();

            RelativeLayout baseHolder = new RelativeLayout(context);
            baseHolder.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
            baseHolder.setPadding(0, 0, 0, Util.convertDPToPixels(context, 8));

            holder.textUserName = newUserName(context, userTextColor);
            holder.textTime = newTime(context, holder.textUserName);
            holder.imgError = newErrorIcon(context, daoManager);

            // The text sits between the name column and the time, wrapping within that space.
            holder.textMessage = new TextView(context);
            RelativeLayout.LayoutParams textParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            // These rules refer to the name and time views by id, so those views must already
            // carry ids; ALIGN_TOP starts the text level with the name.
            textParams.addRule(RelativeLayout.RIGHT_OF, holder.textUserName.getId());
            textParams.addRule(RelativeLayout.LEFT_OF, holder.textTime.getId());
            textParams.addRule(RelativeLayout.ALIGN_TOP, holder.textUserName.getId());
            textParams.leftMargin = Util.convertDPToPixels(context, 8);
            textParams.rightMargin = Util.convertDPToPixels(context, 8);
            holder.textMessage.setLayoutParams(textParams);
            holder.textMessage.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);

            holder.imageLike = new ImageView(context);
            // A 28dp square in the text's place; each bind shows exactly one of the two.
            RelativeLayout.LayoutParams likeParams = new RelativeLayout.LayoutParams(Util.convertDPToPixels(context, 28), Util.convertDPToPixels(context, 28));
            likeParams.addRule(RelativeLayout.RIGHT_OF, holder.textUserName.getId());
            likeParams.addRule(RelativeLayout.ALIGN_TOP, holder.textUserName.getId());
            likeParams.leftMargin = Util.convertDPToPixels(context, 8);
            holder.imageLike.setLayoutParams(likeParams);
            // Decoded from the base64 value fetched by name, once per created row rather than on
            // every bind.
            holder.imageLike.setImageBitmap(Util.decodeBitmapFromBase64(daoManager.getImageByName("ic_chat_like.png")));
            holder.imageLike.setVisibility(View.GONE);

            baseHolder.addView(holder.textUserName);
            baseHolder.addView(holder.textTime);
            baseHolder.addView(holder.textMessage);
            baseHolder.addView(holder.imageLike);
            baseHolder.addView(holder.imgError);
            convertView = baseHolder;
            convertView.setTag(holder);
        } else {
            // The tag is the ViewHolder set when the row was created; views come back only to rows
            // of TYPE_TEXT, so it is always present.
            holder = (ViewHolder) convertView.getTag();
        }

        // An exact match only: "(V) " with a trailing space, or "(V)" inside other text, is shown
        // as text.
        if (LIKE_TEXT.equals(message.getText())) {
            // Each branch sets both visibilities because a recycled row may have shown either a
            // like or a text.
            holder.textMessage.setVisibility(View.GONE);
            holder.imageLike.setVisibility(View.VISIBLE);
        } else {
            holder.imageLike.setVisibility(View.GONE);
            holder.textMessage.setVisibility(View.VISIBLE);
            holder.textMessage.setText(message.getText());
            // Six hex digits; a message without a colour is black.
            if (TextUtils.isEmpty(message.getTextColor())) {
                holder.textMessage.setTextColor(ColorParser.parseColor(ColorParser.CHAT_BLACK));
            } else {
                holder.textMessage.setTextColor(ColorParser.parseColor(message.getTextColor()));
            }
        }

        // Runs last on every bind so the shared name, time and error views show this message, not
        // the one the recycled row held.
        bindSenderAndState(context, message, showDivider, byMe, daoManager, language, convertView,
                holder.textUserName, holder.textTime, holder.imgError);
        return convertView;
    }

    @Override
    public Message getMessage() {
        return message;
    }

    /**
     * Holds the row's views so a recycled row is rebound without searching its children.
     */
    protected class ViewHolder {
        private TextView textUserName;
        private TextView textTime;
        private TextView textMessage;
        private ImageView imageLike;
        private ImageView imgError;
    }
}
