/*
 * Supplies list rows for player search results, one row per entry of the list given to the
 * constructor. The first time a row is needed, getView builds it in code and keeps its child views
 * in a ViewHolder stored as the view's tag. On every call, getView binds the player at that
 * position: avatar, name, a follower line and a follow button. The constructor reads the stored
 * preferences once, taking the current user id and language from them. Labels come from DaoManager
 * as strings looked up by key in that language, and button images as images looked up by name.
 */
package com.torderio.android.chat.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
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

public class SearchPlayerAdapter extends BaseAdapter {
	private Context context;
	private ArrayList<Player> arrPlayer;
	private DaoManager daoManager;
	private TordeRioPreferences pref;
	private String language;
	private ColorGenerator colorGenerator;
	/**
	 * Row height and avatar size in pixels. It is set while building a row and read while binding
	 * to size the letter placeholder.
	 */
	private int height;
	public SearchPlayerAdapter(Context context, ArrayList<Player> data) {
		this.context = context;
		this.arrPlayer = data;
		this.daoManager = DaoManager.getInstance(context);
		// The language is read only here, so rows keep using the language that was current when
		// this adapter was created.
		this.pref = TordeRioPreferences.getInstance().init(context);
		this.language = pref.getCurrentLanguage();
		colorGenerator = ColorGenerator.DEFAULT;
	}

	@Override
	public int getCount() {
		return arrPlayer.size();
	}

	@Override
	public Player getItem(int position) {
		return arrPlayer.get(position);
	}

	@Override
	public long getItemId(int position) {

		// The position doubles as the id, so an id stays tied to a player only while the list
		// order is unchanged.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder;
		if (convertView == null) {
			String COLOR_NAME = "#292f33";
			String COLOR_FOLLOW = "#8e8e93";
			String COLOR_LINE = "#e8eaf1";
			height = DeviceUtil.convertDpToPixel(context, 64);
			
			int padding = DeviceUtil.convertDpToPixel(context, 8);
			
			holder = new ViewHolder();
			RelativeLayout root = new RelativeLayout(context);
			root
					.setLayoutParams(new AbsListView.LayoutParams(
							LayoutParams.MATCH_PARENT,
							LayoutParams.MATCH_PARENT));

			holder.imgAvatar = new CircularNetworkImageView(context);
			ResourceUtil.setViewId(holder.imgAvatar);
			holder.imgAvatar.setPadding(padding, padding, padding, padding);
			holder.imgAvatar.setLayoutParams(new LayoutParams(height, height));
			// The default and error images are decoded separately from the same stored base64
			// image, so each new row decodes it twice.
			holder.imgAvatar.setDefaultImageResId(ResourceUtil.decodeBitmapFromBase64(daoManager.getImageByName("com_torderio_default_avatar.png").toString()));
			holder.imgAvatar.setErrorImageResId(ResourceUtil.decodeBitmapFromBase64(daoManager.getImageByName("com_torderio_default_avatar.png").toString()));

			holder.imgFollow = new ImageView(context);
			ResourceUtil.setViewId(holder.imgFollow);
			LayoutParams lpFollowImg = new LayoutParams(DeviceUtil
					.convertDpToPixel(context, 48), DeviceUtil
					.convertDpToPixel(context, 32));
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
			LayoutParams lpName = new LayoutParams(
					LayoutParams.WRAP_CONTENT, height / 2);
			lpName.addRule(RelativeLayout.RIGHT_OF, holder.imgAvatar.getId());
			lpName.addRule(RelativeLayout.LEFT_OF, holder.imgFollow.getId());
			holder.txtName.setLayoutParams(lpName);			
			
			
			holder.txtFollow = new TextView(context);
			ResourceUtil.setViewId(holder.txtFollow);
			holder.txtFollow.setTextSize(14);
			holder.txtFollow.setTextColor(Color.parseColor(COLOR_FOLLOW));
			LayoutParams lpFollow = new LayoutParams(
					LayoutParams.WRAP_CONTENT, height / 2);
			lpFollow.addRule(RelativeLayout.RIGHT_OF, holder.imgAvatar.getId());
			lpFollow.addRule(RelativeLayout.LEFT_OF, holder.imgFollow.getId());
			// Placed under the name, between the avatar and the follow button.
			lpFollow.addRule(RelativeLayout.BELOW, holder.txtName.getId());
			holder.txtFollow.setLayoutParams(lpFollow);
			
			holder.line = new View(context);
			ResourceUtil.setViewId(holder.line);
			holder.line.setBackgroundColor(Color.parseColor(COLOR_LINE));
			LayoutParams lpLine = new LayoutParams(
					LayoutParams.MATCH_PARENT,
					DeviceUtil.convertDpToPixel(context, 1));
			lpLine.addRule(RelativeLayout.RIGHT_OF, holder.imgAvatar.getId());
			// The divider starts right of the avatar and sits on the avatar's bottom edge.
			lpLine.addRule(RelativeLayout.ALIGN_BOTTOM, holder.imgAvatar.getId());
			holder.line.setLayoutParams(lpLine);
			
			root.addView(holder.imgAvatar);
			root.addView(holder.imgFollow);
			root.addView(holder.txtName);
			root.addView(holder.txtFollow);			
			root.addView(holder.line);

			convertView = root;
			// The holder rides on the view, so a recycled row only rebinds.
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		Player itemPlayer = getItem(position);
		
		// Without an avatar, show a round placeholder with the first letter of the name
		if (itemPlayer.getAvatar() == null || TextUtils.isEmpty(itemPlayer.getAvatar())) {				
			// A missing or empty name falls back to "A". "Mika" yields "M", which is passed to the
			// color generator.
			String bg = "A";
			if (itemPlayer.getName() == null || TextUtils.isEmpty(itemPlayer.getName())) {
				bg = "A";
			} else {
				bg = itemPlayer.getName().substring(0, 1).toUpperCase();
			}			
			// Sized to the row height so the placeholder fills the avatar box.
			TextDrawable drawable = TextDrawable.builder().beginConfig()
			        .width(height)
			        .height(height).endConfig()
			        .buildRound(bg, colorGenerator.getColor(bg));
			
			holder.imgAvatar.setDefaultImageResId(Util.drawableToBitmap(drawable));
			holder.imgAvatar.setErrorImageResId(Util.drawableToBitmap(drawable));
		}
		
		// Set on every bind after the placeholder step, with the player's avatar URL as is.
		holder.imgAvatar.setImageUrl(itemPlayer.getAvatar(),
				TordeRioVolley.getImageLoader());
		
		holder.txtName.setText(itemPlayer.getName());
		// The current user is matched by user id against the id stored in preferences, and gets
		// the localized "me" label instead of a follower count.
		if(itemPlayer.getUserId().equals(pref.getUserId()))
			holder.txtFollow.setText(daoManager.getStringByKey("me", language)); 
		else
		holder.txtFollow.setText(itemPlayer.getTotalFollowers() + " " + daoManager.getStringByKey("followers", language));
		// The follow button is shown only for real players other than the current user
		if (TextUtils.isEmpty(itemPlayer.getAliasId()) && !itemPlayer.getUserId().equals(pref.getUserId())) {
			holder.imgFollow.setVisibility(View.VISIBLE);
			if (itemPlayer.isFollowed()) {
				ResourceUtil.setImageBitmap(holder.imgFollow, daoManager, "btn_followed.png");	
			} else {
				ResourceUtil.setImageBitmap(holder.imgFollow, daoManager, "btn_follow.png");	
			}			
		} else {
			// INVISIBLE rather than GONE keeps the button's 48-pixel slot, so the name and
			// follower lines, laid out left of it, keep the same width on every row.
			holder.imgFollow.setVisibility(View.INVISIBLE);
		}		
		return convertView;
	}

	/**
	 * Holds the five child views of one row so binding needs no lookups.
	 */
	private class ViewHolder {
		private CircularNetworkImageView imgAvatar;
		private ImageView imgFollow;
		private TextView txtName;
		private TextView txtFollow;
		private View line;
	}

}
