/*
 * Builds and binds a chat list row for an image message. getView builds the row once: a name, a
 * time, the image and an error icon in a RelativeLayout. It keeps those children in a ViewHolder
 * on the row's tag and only rebinds them when a row is reused. On each bind it sizes the image
 * from the message's stored width and height and loads it with Picasso. For one's own messages it
 * prefers a local bitmap, then a local file, then the url. The name, time and send state go to the
 * shared bindSenderAndState.
 */
package com.torderio.android.chat.item;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torderio.android.chat.commons.ColorParser;
import com.torderio.android.chat.model.DaoManager;
import com.torderio.android.chat.model.ImageMessage;
import com.torderio.android.chat.model.Message;
import com.torderio.android.core.utility.TordeRioPreferences;
import com.torderio.android.core.utility.Util;
import com.squareup.picasso.Picasso;

import java.io.File;

public final class ImageMessageItem extends MessageItem {

    private ImageMessage message;
    /**
     * The display width in pixels, read once when the item is made. calculateImageRatio halves any
     * image wider than two thirds of it.
     */
    private int screenWidth;
    private DisplayMetrics displaymetrics;
    private Context context;
    /**
     * A new set is made on each sized bind. It is used only inside calculateImageRatio.
     */
    private RelativeLayout.LayoutParams layoutParams;
    private int userTextColor;
    private boolean showDivider;
    /**
     * Picks the local-first image loading below and, in bindSenderAndState, the sending, failed or
     * time display and the shaded background.
     */
    private boolean byMe;
    private String language;

    /**
     * An Activity is needed, not just a Context, because the display metrics are read through its
     * window manager. The language is read once and used for the "sending" label.
     */
    public ImageMessageItem(Activity context, ImageMessage message, int userTextColor, boolean showDivider, boolean byMe) {
        this.message = message;
        this.context = context;
        displaymetrics = new DisplayMetrics();
        context.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        screenWidth = displaymetrics.widthPixels;
        this.userTextColor = userTextColor;
        this.showDivider = showDivider;
        this.byMe = byMe;
        language = TordeRioPreferences.getInstance().init(context).getCurrentLanguage();
    }

    @Override
    public int getViewType() {
        // The ordinal is the row's view type. A reused convertView has its tag cast to this
        // class's ViewHolder, so it must come from a row of this same type.
        return MessageType.TYPE_IMAGE.ordinal();
    }

    @Override
    public View getView(View convertView) {
        ViewHolder holder;
        // A row is built only when none is given for reuse. Later binds only reset the content,
        // size and state of the children kept in the holder.
        if (convertView == null) {
            holder = new ViewHolder();

            RelativeLayout baseHolder = new RelativeLayout(context);
            baseHolder.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
            // The bottom padding spaces this row from the next one.
            baseHolder.setPadding(0, 0, 0, Util.convertDPToPixels(context, 8));

            holder.textUserName = new TextView(context);
            RelativeLayout.LayoutParams usernameHolderParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            usernameHolderParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            usernameHolderParams.leftMargin = Util.convertDPToPixels(context, 8);
            usernameHolderParams.topMargin = Util.convertDPToPixels(context, 8);
            holder.textUserName.setLayoutParams(usernameHolderParams);
            holder.textUserName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            holder.textUserName.setTextColor(userTextColor);
            holder.textUserName.setTypeface(Typeface.DEFAULT_BOLD);
            // The view needs an id because the time, the image and the error icon are placed
            // against the name or the time through addRule.
            Util.setViewId(holder.textUserName);

            holder.textTime = new TextView(context);
            RelativeLayout.LayoutParams timeParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            timeParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            // The time's top edge lines up with the name, so both sit on one line.
            timeParams.addRule(RelativeLayout.ALIGN_TOP, holder.textUserName.getId());
            timeParams.rightMargin = Util.convertDPToPixels(context, 8);
            timeParams.topMargin = Util.convertDPToPixels(context, 8);
            holder.textTime.setLayoutParams(timeParams);
            holder.textTime.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            holder.textTime.setTextColor(ColorParser.parseColor(ColorParser.COLOR_GRAY));
            Util.setViewId(holder.textTime);

            holder.imgError = new ImageView(context);
            RelativeLayout.LayoutParams imageParamsError = new RelativeLayout.LayoutParams(Util.convertDPToPixels(context, 24), Util.convertDPToPixels(context, 24));
            imageParamsError.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            // The icon is centred vertically at the right, in the same spot as the time.
            // bindSenderAndState shows it in place of the time when a send has failed.
            imageParamsError.addRule(RelativeLayout.CENTER_VERTICAL);
            imageParamsError.rightMargin = Util.convertDPToPixels(context, 8);
            holder.imgError.setLayoutParams(imageParamsError);
            // The icon bitmap is decoded from text stored under "ic_error.png" in DaoManager, once
            // for each new row.
            holder.imgError.setImageBitmap(Util.decodeBitmapFromBase64(DaoManager.getInstance(context).getImageByName("ic_error.png")));
            holder.imgError.setVisibility(View.GONE);
            Util.setViewId(holder.imgError);

            holder.imageMessage = new ImageView(context);
            RelativeLayout.LayoutParams imageParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);

            // The image sits between the name and the time, so the space left between them bounds
            // its width.
            imageParams.addRule(RelativeLayout.RIGHT_OF, holder.textUserName.getId());
            imageParams.addRule(RelativeLayout.LEFT_OF, holder.textTime.getId());
            imageParams.addRule(RelativeLayout.ALIGN_TOP, holder.textUserName.getId());
            imageParams.rightMargin = Util.convertDPToPixels(context, 8);
            imageParams.topMargin = Util.convertDPToPixels(context, 8);
            imageParams.leftMargin = Util.convertDPToPixels(context, 8);
            // When both dimensions are known, calculateImageRatio replaces these params with a new
            // set that has a bottom margin in place of this top margin. An unsized bind later only
            // resets the width and height of whichever set is present.
            holder.imageMessage.setLayoutParams(imageParams);

            baseHolder.addView(holder.textUserName);
            baseHolder.addView(holder.textTime);
            baseHolder.addView(holder.imageMessage);
            // The icon is added last, so it is drawn above the other children where they overlap.
            baseHolder.addView(holder.imgError);
            convertView = baseHolder;
            convertView.setTag(holder);
        } else {
            // For a reused row the children come from the holder, and every value below is set
            // again over those of its previous message.
            holder = (ViewHolder) convertView.getTag();
        }

        // The size is applied only when both dimensions are known. Otherwise the view wraps its
        // content, whatever size a previous binding gave it.
        if(message.getHeight() > 0 && message.getWidth() > 0) {
            calculateImageRatio(message.getWidth(), message.getHeight(), holder);
        } else {
            holder.imageMessage.getLayoutParams().width = RelativeLayout.LayoutParams.WRAP_CONTENT;
            holder.imageMessage.getLayoutParams().height = RelativeLayout.LayoutParams.WRAP_CONTENT;
        }

        // For the sender's own messages, a later load into the same ImageView below replaces this
        // one, because Picasso cancels the earlier request for that target; it is cancelled
        // before an in-memory bitmap is set.
        Picasso.with(context).load(message.getUrl()).into(holder.imageMessage);

        holder.imageMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        if(byMe) {

            // An in-memory bitmap comes first. Next comes a non-empty local file path, loaded as a
            // file URI. The url is the last choice.
            if(message.getLocalBitmap() != null) {
                Picasso.with(context).cancelRequest(holder.imageMessage);
                holder.imageMessage.setImageBitmap(message.getLocalBitmap());
            } else {
                if(message.getLocalPath() != null && !TextUtils.isEmpty(message.getLocalPath())) {
                    Picasso.with(context).load(Uri.fromFile(new File(message.getLocalPath()))).into(holder.imageMessage);
                } else {
                    Picasso.with(context).load(message.getUrl()).into(holder.imageMessage);
                }
            }
        }

        // The name's visibility, the time or send state and the background are set the same way as
        // for other row kinds.
        bindSenderAndState(context, message, showDivider, byMe, DaoManager.getInstance(context), language, convertView,
                holder.textUserName, holder.textTime, holder.imgError);
        return convertView;
    }

    @Override
    public Message getMessage() {
        return message;
    }

    private void calculateImageRatio(int width, int height, ViewHolder holder) {
        // A width over two thirds of the screen halves both sides, which keeps the aspect ratio.
        // On a 1080-pixel screen the limit is 720, so 1000x800 becomes 500x400 and 600x400 stays
        // as it is. The sizes are used as raw pixels, not converted from dp.
        if(width > ((screenWidth * 2) / 3)) {
            layoutParams = new RelativeLayout.LayoutParams(width / 2, height / 2);
        } else {
            layoutParams = new RelativeLayout.LayoutParams(message.getWidth(), message.getHeight());
        }

        // The new params replace the whole set, so the placement rules and margins must be
        // repeated here.
        layoutParams.addRule(RelativeLayout.RIGHT_OF, holder.textUserName.getId());
        layoutParams.addRule(RelativeLayout.LEFT_OF, holder.textTime.getId());
        layoutParams.addRule(RelativeLayout.ALIGN_TOP, holder.textUserName.getId());
        layoutParams.rightMargin = Util.convertDPToPixels(context, 8);
        layoutParams.bottomMargin = Util.convertDPToPixels(context, 8);
        layoutParams.leftMargin = Util.convertDPToPixels(context, 8);
        holder.imageMessage.setLayoutParams(layoutParams);
    }

    /**
     * Holds the children of one row, kept on the row's tag so a reused row can be rebound.
     */
    protected class ViewHolder {
        private TextView textUserName;
        private TextView textTime;
        private ImageView imageMessage;
        private ImageView imgError;
    }

}
