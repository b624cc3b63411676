/*
 * Backs a list of players with rows built in code. A row has a circular avatar, a bold name over a
 * follower line, and a follow button on the right above a bottom divider. getView builds each new
 * row once and keeps its child views in a ViewHolder tag. Every call then rebinds the avatar,
 * texts and follow button from the Player at that position. The signed-in user, found by comparing
 * the row's user id with the stored preference, reads "me" and gets no follow button.
 */
package com.torderio.android.home.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torderio.android.chat.model.DaoManager;
import com.torderio.android.core.data.TordeRioVolley;
import com.torderio.android.core.entity.Player;
import com.torderio.android.core.utility.ColorGenerator;
import com.torderio.android.core.utility.DeviceUtil;
import com.torderio.android.core.utility.TordeRioPreferences;
import com.torderio.android.core.utility.ResourceUtil;
import com.torderio.android.core.utility.Util;
import com.torderio.android.core.view.CircularNetworkImageView;
import com.torderio.android.core.view.TextDrawable;

import java.util.ArrayList;

public class HomePlayersAdapter extends BaseAdapter {

	private Context context;
	private ArrayList<Player> arrUser;

	private DaoManager daoManager;
	/**
	 * Holds the signed-in user's id, which binding compares with each row's user id.
	 */
	private TordeRioPreferences pref;
	/**
	 * Read once in the constructor and used for the "me" and "followers" labels.
	 */
	private String language;
	private ColorGenerator colorGenerator;
	/**
	 * Row height in pixels (64dp converted), set when a new row is built. It sizes the avatar, the
	 * two half-height text lines and the letter drawable.
	 */
	private int height;
	// the bundled avatar, decoded when a row is built; rows with an avatar URL reuse it
	private Bitmap defaultAvatar;

	public HomePlayersAdapter(Context context, ArrayList<Player> data) {
		this.context = context;
		arrUser = data;

		daoManager = DaoManager.getInstance(context);
		pref = TordeRioPreferences.getInstance().init(context);
		language = pref.getCurrentLanguage();
		colorGenerator = ColorGenerator.DEFAULT;
		// Initialised here because getView takes its image loader from TordeRioVolley.
		TordeRioVolley.init(context);
	}

	@Override
	public int getCount() {
		return arrUser.size();
	}

	@Override
	public Player getItem(int position) {
		return arrUser.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position, so it follows the slot rather than the player when the list
		// changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		// Only a fresh row builds its views; a recycled convertView already carries its
		// ViewHolder.
		if (convertView == null) {

			String COLOR_NAME = "#292f33";
			String COLOR_FOLLOW = "#8e8e93";
			String COLOR_LINE = "#e8eaf1";
			
			height = DeviceUtil.convertDpToPixel(context, 64);
			int padding = DeviceUtil.convertDpToPixel(context, 8);

			holder = new ViewHolder();

			RelativeLayout root = new RelativeLayout(context);
			root.setLayoutParams(new AbsListView.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

			holder.imgAvatar = new CircularNetworkImageView(context);
			// Ids let the RelativeLayout rules below place views relative to each other, so each
			// id must exist before its getId call.
			ResourceUtil.setViewId(holder.imgAvatar);
			holder.imgAvatar.setPadding(padding, padding, padding, padding);
			holder.imgAvatar.setLayoutParams(new RelativeLayout.LayoutParams(
					height, height));
			defaultAvatar = ResourceUtil.decodeBitmapFromBase64(daoManager.getImageByName(
					"com_torderio_default_avatar.png").toString());
			holder.imgAvatar.setDefaultImageResId(defaultAvatar);
			holder.imgAvatar.setErrorImageResId(defaultAvatar);

			holder.imgFollow = new ImageView(context);
			ResourceUtil.setViewId(holder.imgFollow);

			// The follow button is 48x32dp, pinned to the right edge and centred vertically, with
			// one padding of margin.
			RelativeLayout.LayoutParams lpFollowImg = new RelativeLayout.LayoutParams(
					DeviceUtil.convertDpToPixel(context, 48),
					DeviceUtil.convertDpToPixel(context, 32));
			lpFollowImg.setMargins(0, 0, padding, 0);
			lpFollowImg.addRule(RelativeLayout.CENTER_VERTICAL);
			lpFollowImg.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			holder.imgFollow.setLayoutParams(lpFollowImg);

			holder.txtName = new TextView(context);
			ResourceUtil.setViewId(holder.txtName);
			holder.txtName.setTextSize(14);
			holder.txtName.setTextColor(Color.parseColor(COLOR_NAME));
			holder.txtName.setTypeface(holder.txtName.getTypeface(),
					Typeface.BOLD);
			holder.txtName.setGravity(Gravity.BOTTOM);

			RelativeLayout.LayoutParams lpName = new RelativeLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, height / 2);
			lpName.addRule(RelativeLayout.RIGHT_OF, holder.imgAvatar.getId());
			lpName.addRule(RelativeLayout.LEFT_OF, holder.imgFollow.getId());
			holder.txtName.setLayoutParams(lpName);

			holder.txtFollow = new TextView(context);
			ResourceUtil.setViewId(holder.txtFollow);
			holder.txtFollow.setTextSize(14);
			holder.txtFollow.setTextColor(Color.parseColor(COLOR_FOLLOW));

			RelativeLayout.LayoutParams lpFollow = new RelativeLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, height / 2);
			lpFollow.addRule(RelativeLayout.RIGHT_OF, holder.imgAvatar.getId());
			lpFollow.addRule(RelativeLayout.LEFT_OF, holder.imgFollow.getId());
			lpFollow.addRule(RelativeLayout.BELOW, holder.txtName.getId());
			holder.txtFollow.setLayoutParams(lpFollow);

			holder.line = new View(context);
			ResourceUtil.setViewId(holder.line);
			holder.line.setBackgroundColor(Color.parseColor(COLOR_LINE));
			RelativeLayout.LayoutParams lpLine = new RelativeLayout.LayoutParams(
					LayoutParams.MATCH_PARENT,
					DeviceUtil.convertDpToPixel(context, 1));
			// The divider runs from the avatar's right edge to the parent's edge and aligns with
			// the avatar's bottom.
			lpLine.addRule(RelativeLayout.RIGHT_OF, holder.imgAvatar.getId());
			lpLine.addRule(RelativeLayout.ALIGN_BOTTOM,
					holder.imgAvatar.getId());
			holder.line.setLayoutParams(lpLine);

			root.addView(holder.imgAvatar);
			root.addView(holder.imgFollow);
			root.addView(holder.txtName);
			root.addView(holder.txtFollow);
			root.addView(holder.line);

			convertView = root;
			convertView.setTag(holder);

		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		Player user = getItem(position);

		// A player without an avatar URL gets a round drawable with the uppercased first letter of
		// the name, or "A" when the name is null or empty. For example, "maria" becomes "M".
		if (user.getAvatar() == null || TextUtils.isEmpty(user.getAvatar())) {

			String text = "A";

			if (user.getName() == null || TextUtils.isEmpty(user.getName()))
				text = "A";
			else
				text = user.getName().substring(0, 1).toUpperCase();

			TextDrawable defaultDrawable = TextDrawable.builder().beginConfig()
					.width(height).height(height).endConfig()
					.buildRound(text, colorGenerator.getColor(text));

			holder.imgAvatar.setDefaultImageResId(Util
					.drawableToBitmap(defaultDrawable));

			holder.imgAvatar.setErrorImageResId(Util
					.drawableToBitmap(defaultDrawable));
		} else {
			// Reset on every bind, because a recycled row may still hold the letter bitmap of
			// another player.
			holder.imgAvatar.setDefaultImageResId(defaultAvatar);
			holder.imgAvatar.setErrorImageResId(defaultAvatar);
		}

		holder.imgAvatar
				.setImageUrl(user.getAvatar(), TordeRioVolley.getImageLoader());

		holder.txtName.setText(user.getName());
		// The signed-in user's row reads "me". Other rows read the follower count, a space, then
		// the localized word; 12 followers shows "12 " followed by the "followers" string.
		if (user.getUserId().equals(pref.getUserId())) {
			holder.txtFollow.setText(daoManager.getStringByKey("me", language));
		} else {
			holder.txtFollow.setText(user.getTotalFollowers() + " "
					+ daoManager.getStringByKey("followers", language));
		}

		// The button is hidden for players with a non-empty alias id and for the signed-in user.
		// INVISIBLE keeps its space, so the text lines keep the same width.
		if (!TextUtils.isEmpty(user.getAliasId())
				|| user.getUserId().equals(pref.getUserId())) {
			holder.imgFollow.setVisibility(View.INVISIBLE);
		} else {
			// Visibility must be restored here, because a recycled row may have been hidden for an
			// earlier player.
			holder.imgFollow.setVisibility(View.VISIBLE);
			// The icon reflects the current followed state each time the row is bound.
			if (user.isFollowed()) {
				ResourceUtil.setImageBitmap(holder.imgFollow,
						daoManager, "btn_followed.png");
			} else {
				ResourceUtil.setImageBitmap(holder.imgFollow,
						daoManager, "btn_follow.png");
			}
		}

		return convertView;
	}

	private class ViewHolder {
		private CircularNetworkImageView imgAvatar;
		private TextView txtName;
		private TextView txtFollow;
		private ImageView imgFollow;
		private View line;
	}
}
