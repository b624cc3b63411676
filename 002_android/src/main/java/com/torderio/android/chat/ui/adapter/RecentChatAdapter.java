/*
 * Shows a list of chat topics, building each row in code rather than from a layout file and
 * caching its child views in a ViewHolder kept in the row's tag. Each row has a round avatar on
 * the left, a time label on the right and a vertical block with the topic name and last message
 * between them. getView creates the view tree only when the list passes no recycled view, then
 * binds the topic at that position every time. A click on a row posts a TopicClickEvent for that
 * topic to the default EventBus.
 */
package com.torderio.android.chat.ui.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.text.TextUtils.TruncateAt;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torderio.android.chat.commons.ColorParser;
import com.torderio.android.chat.model.Event;
import com.torderio.android.chat.model.TopicEntity;
import com.torderio.android.core.data.TordeRioVolley;
import de.greenrobot.event.EventBus;
import com.torderio.android.core.utility.ColorGenerator;
import com.torderio.android.core.utility.Util;
import com.torderio.android.core.view.CircularNetworkImageView;
import com.torderio.android.core.view.TextDrawable;

import java.util.List;

@SuppressLint("NewApi")
public class RecentChatAdapter extends ArrayAdapter<TopicEntity> {
	/**
	 * Kept so getView can construct every row view directly from code.
	 */
	private Context context;
	/**
	 * Picks the background color for letter avatars from the letter itself; assigned once in the
	 * constructor.
	 */
	private ColorGenerator colorGenerator;

	public RecentChatAdapter(Context context, int resource, List<TopicEntity> objects) {
		super(context, resource, objects);
		this.context = context;
		colorGenerator = ColorGenerator.DEFAULT;
	}

	/**
	 * Builds a new row tree when convertView is null, otherwise reuses the recycled one. It then
	 * rebinds every field, because a recycled row still shows the previous topic's image, text,
	 * style and click target.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;

		if (convertView == null) {
			holder = new ViewHolder();

			convertView = new RelativeLayout(context);
			// AbsListView.LayoutParams is used because the row's parent is the list itself.
			convertView.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

			// make click selector for item
			Util.setViewBackground(convertView, Util.createButtonColorSelector(context, Color.parseColor(ColorParser.COLOR_BLUE_TRANSPARENT), Color.TRANSPARENT));

			holder.avatar = new CircularNetworkImageView(context);
			// A 48dp square with 8dp margins on every side, so the avatar takes 64dp of row
			// height.
			RelativeLayout.LayoutParams avatarLayoutParams = new RelativeLayout.LayoutParams(Util.convertDPToPixels(context, 48), Util.convertDPToPixels(context, 48));
			avatarLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			avatarLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
			avatarLayoutParams.leftMargin = Util.convertDPToPixels(context, 8);
			avatarLayoutParams.rightMargin = Util.convertDPToPixels(context, 8);
			avatarLayoutParams.topMargin = Util.convertDPToPixels(context, 8);
			avatarLayoutParams.bottomMargin = Util.convertDPToPixels(context, 8);
			holder.avatar.setLayoutParams(avatarLayoutParams);
			holder.avatar.setFocusable(false);
			// The avatar and the time label need ids before the text container's RIGHT_OF and
			// LEFT_OF rules read them, so these setViewId calls must come first.
			Util.setViewId(holder.avatar);

			// date time
			holder.time = new TextView(context);
			RelativeLayout.LayoutParams timeLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			// Pinned to the right edge so the text block can end where the time begins.
			timeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			timeLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
			timeLayoutParams.rightMargin = Util.convertDPToPixels(context, 8);
			holder.time.setLayoutParams(timeLayoutParams);
			holder.time.setTextColor(ColorParser.parseColor(ColorParser.COLOR_GRAY));
			holder.time.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
			holder.time.setSingleLine();
			holder.time.setEllipsize(TruncateAt.END);
			Util.setViewId(holder.time);

			// text-wrapper with topic-name & last message
			holder.textContainer = new LinearLayout(context);
			// MATCH_PARENT width is bounded by the RIGHT_OF and LEFT_OF rules, so long names
			// ellipsize instead of running under the time.
			RelativeLayout.LayoutParams tcLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			tcLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
			tcLayoutParams.addRule(RelativeLayout.RIGHT_OF, holder.avatar.getId());
			tcLayoutParams.addRule(RelativeLayout.LEFT_OF, holder.time.getId());
			tcLayoutParams.rightMargin = Util.convertDPToPixels(context, 8);
			holder.textContainer.setLayoutParams(tcLayoutParams);
			holder.textContainer.setOrientation(LinearLayout.VERTICAL);
			holder.topicName = new TextView(context);
			LinearLayout.LayoutParams tcHeaderLayoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			holder.topicName.setLayoutParams(tcHeaderLayoutParams);
			holder.topicName.setTextColor(ColorParser.parseColor(ColorParser.COLOR_BLACK));
			holder.topicName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
			holder.topicName.setSingleLine();
			holder.topicName.setEllipsize(TruncateAt.END);
			holder.lastMessage = new TextView(context);
			LinearLayout.LayoutParams tcLayoutParams1 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			holder.lastMessage.setLayoutParams(tcLayoutParams1);
			holder.lastMessage.setTextColor(ColorParser.parseColor(ColorParser.COLOR_GRAY));
			holder.lastMessage.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
			holder.lastMessage.setSingleLine();
			holder.lastMessage.setEllipsize(TruncateAt.END);
			// add to text-container
			holder.textContainer.addView(holder.topicName);
			// Adding order gives the vertical order: the name on top, the last message below.
			holder.textContainer.addView(holder.lastMessage);

			((RelativeLayout) convertView).addView(holder.avatar);
			((RelativeLayout) convertView).addView(holder.textContainer);
			((RelativeLayout) convertView).addView(holder.time);

			convertView.setClickable(true);

			// The holder travels with the row, so a recycled row skips all of the construction
			// above.
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		final TopicEntity topic = getItem(position);

		// Replaced on every bind so the click carries the topic now shown, not the one the
		// recycled row first held.
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				EventBus.getDefault().post(new Event.TopicClickEvent(topic.getTopicId(), "topic"));
			}
		});

		// A non-empty image URL is loaded through the Volley image loader; otherwise a round
		// drawable with a single letter is used.
		if (topic.getImage() != null && !TextUtils.isEmpty(topic.getImage())) {
			holder.avatar.setImageUrl(topic.getImage(), TordeRioVolley.getImageLoader());
		} else {
			String letter = "A";

			if (topic.getName() != null && !TextUtils.isEmpty(topic.getName())) {
				// Takes the first character of the name, e.g. "Design" gives "D"; a null or empty
				// name keeps "A".
				letter = topic.getName().substring(0, 1);
			}
			TextDrawable defaultDrawable = TextDrawable.builder().buildRound(letter, colorGenerator.getColor(letter));
			holder.avatar.setImageDrawable(defaultDrawable);
		}

		holder.topicName.setText(topic.getName());
		holder.lastMessage.setText(topic.getLastMessage());
		// an unread conversation shows its name and last message in bold
		int style = topic.getUnread() ? Typeface.BOLD : Typeface.NORMAL;
		// Set in both cases so a recycled row that was bold goes back to normal for a read topic.
		holder.topicName.setTypeface(null, style);
		holder.lastMessage.setTypeface(null, style);
		// The topic time goes through getFullUnixTime before printChatTime formats it for display.
		holder.time.setText(Util.printChatTime(Util.getFullUnixTime(topic.getTime())));

		return convertView;
	}

	/**
	 * Holds the row's child views so binding doesn't have to look them up again.
	 */
	private class ViewHolder {
		CircularNetworkImageView avatar;
		LinearLayout textContainer;
		TextView topicName, lastMessage, time;
	}
}
