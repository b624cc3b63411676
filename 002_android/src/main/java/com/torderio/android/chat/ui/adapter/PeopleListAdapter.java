/*
 * Renders one row per person: a 48 dp circular avatar from the person's avatar URL, and to its
 * right the name above a gray line combining localized level and VIP labels with their values.
 * Rows are built in code when no recycled view exists and afterwards reused through the ViewHolder
 * in the tag. Binding therefore only sets the image and the two texts. The label language is read
 * once in the constructor.
 */
package com.torderio.android.chat.ui.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torderio.android.chat.commons.ColorParser;
import com.torderio.android.chat.model.DaoManager;
import com.torderio.android.chat.model.People;
import com.torderio.android.core.data.TordeRioVolley;
import com.torderio.android.core.utility.Constants;
import com.torderio.android.core.utility.TordeRioPreferences;
import com.torderio.android.core.utility.Util;
import com.torderio.android.core.view.CircularNetworkImageView;

import java.util.List;

public class PeopleListAdapter extends ArrayAdapter<People> {
	private Context context;
	/**
	 * Fixed at construction, so a later language switch does not change the labels in this
	 * adapter's rows.
	 */
	private String language;

	public PeopleListAdapter(Context context, int resource,
			List<People> objects) {
		super(context, resource, objects);
		this.context = context;
		language = TordeRioPreferences.getInstance().init(context)
				.getCurrentLanguage();
	}

	@SuppressLint("NewApi")
	@SuppressWarnings("deprecation")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			RelativeLayout root = new RelativeLayout(context);
			root.setLayoutParams(new AbsListView.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
			// Descendant focus is blocked so the avatar and texts cannot take focus, and the list
			// keeps receiving item clicks for the whole row.
			root.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);

			holder.avatar = new CircularNetworkImageView(context);
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					Util.convertDPToPixels(context, 48),
					Util.convertDPToPixels(context, 48));
			params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			params.addRule(RelativeLayout.CENTER_VERTICAL);
			params.leftMargin = Util.convertDPToPixels(context, 8);
			params.rightMargin = Util.convertDPToPixels(context, 8);
			params.topMargin = Util.convertDPToPixels(context, 8);
			params.bottomMargin = Util.convertDPToPixels(context, 8);
			holder.avatar.setLayoutParams(params);
			holder.avatar.setFocusable(false);
			holder.avatar.setFocusableInTouchMode(false);

			// Uses the platform id generator from API 17 (JELLY_BEAN_MR1) and Util's generator
			// below that. The avatar needs an id because the text block is positioned RIGHT_OF it.
			if (Constants.API >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
				holder.avatar.setId(View.generateViewId());
			} else {
				holder.avatar.setId(Util.generateViewId());
			}

			// UserName and Level
			holder.textContainer = new LinearLayout(context);
			RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			params1.addRule(RelativeLayout.CENTER_VERTICAL);
			// Must follow the id assignment above, since it reads the avatar's id.
			params1.addRule(RelativeLayout.RIGHT_OF, holder.avatar.getId());
			params1.rightMargin = Util.convertDPToPixels(context, 8);
			holder.textContainer.setLayoutParams(params1);
			holder.textContainer.setOrientation(LinearLayout.VERTICAL);

			holder.displayName = new TextView(context);
			holder.displayName.setLayoutParams(new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
			holder.displayName.setTextColor(ColorParser.parseColor(ColorParser.COLOR_BLACK));
			holder.displayName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
			holder.displayName.setSingleLine();
			holder.displayName.setEllipsize(TextUtils.TruncateAt.END);

			holder.level = new TextView(context);
			holder.level.setLayoutParams(new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
			holder.level.setTextColor(ColorParser.parseColor(ColorParser.COLOR_GRAY));
			holder.level.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
			holder.level.setSingleLine();
			// Both text lines are single-line and ellipsized at the end, so long values do not
			// change the row height.
			holder.level.setEllipsize(TextUtils.TruncateAt.END);

			holder.textContainer.addView(holder.displayName);
			holder.textContainer.addView(holder.level);

			root.addView(holder.avatar);
			root.addView(holder.textContainer);

			convertView = root;
			convertView.setTag(holder);

		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		People people = getItem(position);

		holder.avatar
				.setImageUrl(people.getAvatar(), TordeRioVolley.getImageLoader());
		holder.displayName.setText(people.getName());

		// Builds the level label, the level, " - ", the VIP label, ":" and the VIP value, adding
		// no other spacing: labels "Level " and "VIP" with level 12 and VIP 3 give "Level 12 -
		// VIP:3". Each bind makes two DAO string lookups, and a null label is written as "null".
		holder.level.setText(new StringBuilder(String.valueOf(DaoManager.getInstance(context)
				.getStringByKey("level", language))).append(people.getLevel())
				.append(" - ")
				.append(DaoManager.getInstance(context).getStringByKey("vip", language))
				.append(":").append(people.getVip())
				.toString());

		return convertView;
	}

	private class ViewHolder {
		CircularNetworkImageView avatar;
		LinearLayout textContainer;
		TextView displayName, level;
	}
}
