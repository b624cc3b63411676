/*
 * Builds and binds the list row for a voice message and drives its playback. The row's
 * ProgressPieView is both button and progress display: a tap starts or stops the shared
 * SingletonMediaPlayer, which updates that pie. The playing state lives in the pie's content
 * description and the last bound message in the ViewHolder, so a rebind of the same message keeps
 * a running clip while reuse for another message resets the row.
 */
package com.torderio.android.chat.item;

import android.app.Activity;
import android.util.TypedValue;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torderio.android.chat.commons.ColorParser;
import com.torderio.android.chat.commons.SingletonMediaPlayer;
import com.torderio.android.chat.model.DaoManager;
import com.torderio.android.chat.model.Message;
import com.torderio.android.chat.model.VoiceMessage;
import com.torderio.android.chat.widget.ProgressPieView;
import com.torderio.android.core.utility.TordeRioPreferences;
import com.torderio.android.core.utility.Util;

/**
 * A list row for a voice message: a play button that plays the message's URL through the shared
 * player, its pie filling with the progress, and the length in seconds.
 */
public class VoiceMessageItem extends MessageItem {

    /**
     * The play button's content description tells its state: "stop" while idle (the player sets
     * it back on completion), "play" while playing.
     */
    private static final String STATE_IDLE = "stop";
    private static final String STATE_PLAYING = "play";

    private VoiceMessage message;
    private Activity context;
    /**
     * Sender name colour, used when a row is created.
     */
    private int userTextColor;
    private boolean showDivider;
    private boolean byMe;
    private DaoManager daoManager;
    private String language;

    /**
     * The Activity is kept to build views, look up the play drawable and initialise the player on
     * each tap.
     */
    public VoiceMessageItem(Activity context, VoiceMessage message, int userTextColor, boolean showDivider, boolean byMe) {
        this.context = context;
        this.message = message;
        this.userTextColor = userTextColor;
        this.showDivider = showDivider;
        this.byMe = byMe;
        daoManager = DaoManager.getInstance(context);
        language = TordeRioPreferences.getInstance().init(context).getCurrentLanguage();
    }

    @Override
    public int getViewType() {
        return MessageType.TYPE_VOICE.ordinal();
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

            holder.progressPlay = new ProgressPieView(context);
            RelativeLayout.LayoutParams playParams = new RelativeLayout.LayoutParams(Util.convertDPToPixels(context, 36), Util.convertDPToPixels(context, 36));
            playParams.addRule(RelativeLayout.RIGHT_OF, holder.textUserName.getId());
            playParams.addRule(RelativeLayout.ALIGN_TOP, holder.textUserName.getId());
            playParams.leftMargin = Util.convertDPToPixels(context, 8);
            holder.progressPlay.setLayoutParams(playParams);
            // Clickable so the pie takes the tap for the listener set at bind time.
            holder.progressPlay.setClickable(true);
            // The length text is placed RIGHT_OF this view by id, so the id is set before that
            // rule is built.
            Util.setViewId(holder.progressPlay);

            holder.textLength = new TextView(context);
            RelativeLayout.LayoutParams lengthParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            lengthParams.addRule(RelativeLayout.RIGHT_OF, holder.progressPlay.getId());
            lengthParams.addRule(RelativeLayout.CENTER_VERTICAL);
            lengthParams.leftMargin = Util.convertDPToPixels(context, 8);
            holder.textLength.setLayoutParams(lengthParams);
            holder.textLength.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            holder.textLength.setTextColor(ColorParser.parseColor(ColorParser.COLOR_GRAY));

            baseHolder.addView(holder.textUserName);
            baseHolder.addView(holder.textTime);
            baseHolder.addView(holder.progressPlay);
            baseHolder.addView(holder.textLength);
            baseHolder.addView(holder.imgError);
            convertView = baseHolder;
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // A row bound to another message starts idle; binding the same message again (a list
        // refresh) keeps a clip that is playing.
        final ProgressPieView progressPlay = holder.progressPlay;
        // Compared by reference: a different VoiceMessage object counts as another message even
        // with the same id, e.g. after the list is rebuilt from fresh objects, and the row resets
        // to idle.
        if (holder.boundMessage != message) {
            holder.boundMessage = message;
            progressPlay.setContentDescription(STATE_IDLE);
            progressPlay.setProgress(0);
            // The play image is drawn over the pie while idle.
            progressPlay.setImageResource(getPlayImageId());
        }
        // Replaced on every bind so the listener captures this item's message; a recycled row
        // would otherwise play the URL it showed before.
        progressPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SingletonMediaPlayer player = SingletonMediaPlayer.getInstance().initMediaPlayer(context);
                // Only the exact description "play" means playing; any other value, null included,
                // starts playback.
                if (STATE_PLAYING.equals(progressPlay.getContentDescription())) {
                    progressPlay.setContentDescription(STATE_IDLE);
                    // Given the same pie that was passed to startPlaying.
                    player.stopPlaying(progressPlay);
                } else {
                    // While playing, the pie shows the progress without the play image over it.
                    progressPlay.setContentDescription(STATE_PLAYING);
                    progressPlay.setImageDrawable(null);
                    // Streams from the message's URL; the pie passed in is the view the player
                    // updates.
                    player.startPlaying(message.getUrl(), progressPlay);
                }
            }
        });

        // The length followed by a double quote for seconds, e.g. 12 shows as 12".
        holder.textLength.setText(message.getLength() + "\"");

        bindSenderAndState(context, message, showDivider, byMe, daoManager, language, convertView,
                holder.textUserName, holder.textTime, holder.imgError);
        return convertView;
    }

    @Override
    public Message getMessage() {
        return message;
    }

    /** The play image the player also shows when a clip ends. */
    private int getPlayImageId() {
        // Looked up by name in the app's package on every call; getIdentifier returns 0 if no
        // drawable has that name.
        return context.getResources().getIdentifier("com_torderio_ic_play_voice", "drawable", context.getPackageName());
    }

    protected class ViewHolder {
        private TextView textUserName;
        private TextView textTime;
        private TextView textLength;
        private ProgressPieView progressPlay;
        private ImageView imgError;
        /**
         * The message this row was last bound to, kept to tell a rebind of the same message from
         * reuse for another.
         */
        private VoiceMessage boundMessage;
    }
}
