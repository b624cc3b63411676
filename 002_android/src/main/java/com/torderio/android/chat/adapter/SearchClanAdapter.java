/*
 * Supplies list rows for clan search results, one row per entry of the list given to the
 * constructor. The first time a row is needed, getView builds it in code and keeps its child views
 * in a ViewHolder stored as the view's tag. On every call, getView binds the clan at that
 * position: an avatar placeholder and image URL, the name, a VIP level and member count line, and
 * a join icon. Icons and the default avatar are images that DaoManager returns by name. Remote
 * images load through the shared Volley image loader.
 */
package com.torderio.android.chat.adapter;

import android.content.Context;
import android.graphics.Bitmap;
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
import com.torderio.android.core.entity.Clan;
import com.torderio.android.core.utility.ColorGenerator;
import com.torderio.android.core.utility.DeviceUtil;
import com.torderio.android.core.utility.ResourceUtil;
import com.torderio.android.core.utility.Util;
import com.torderio.android.core.view.CircularNetworkImageView;
import com.torderio.android.core.view.TextDrawable;

import java.util.ArrayList;

public class SearchClanAdapter extends BaseAdapter {
	private Context context;
	private ArrayList<Clan> arrClan;
	private DaoManager daoManager;
	private ColorGenerator colorGenerator;
	/**
	 * Row height and avatar size in pixels. It is assigned while building a row and read again
	 * while binding to size the letter placeholder. A row is always built before its first bind,
	 * so the value is set by the time binding reads it.
	 */
	private int height;
	// the bundled avatar, decoded when a row is built; rows with a clan image reuse it
	private Bitmap defaultAvatar;
	/**
	 * Keeps a reference to the caller's list rather than a copy, so getCount and getItem see any
	 * later changes to it.
	 */
	public SearchClanAdapter(Context context, ArrayList<Clan> data) {
		this.context = context;
		this.arrClan = data;		
		this.daoManager = DaoManager.getInstance(context);
		colorGenerator = ColorGenerator.DEFAULT;
	}

	@Override
	public int getCount() {
		return arrClan.size();
	}

	@Override
	public Clan getItem(int position) {
		return arrClan.get(position);
	}

	@Override
	public long getItemId(int position) {

		// The position doubles as the id, so an id stays tied to a clan only while the list order
		// is unchanged.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Level is the first argument and member count the second, so level 3 with 25 members
		// reads "Vip 3 - 25 members".
		String LEVEL_FORMAT = "Vip %1$d - %2$d members"; 
		ViewHolder holder;
		if (convertView == null) {
			String COLOR_NAME = "#292f33";
			String COLOR_FOLLOW = "#8e8e93";
			String COLOR_LINE = "#e8eaf1";
			// Computed once per new row, and reused below for the avatar box and for the two
			// half-height text lines.
			height = DeviceUtil.convertDpToPixel(context, 64);
			
			int padding = DeviceUtil.convertDpToPixel(context, 8);
			
			holder = new ViewHolder();
			RelativeLayout root = new RelativeLayout(context);
			root
					.setLayoutParams(new AbsListView.LayoutParams(
							LayoutParams.MATCH_PARENT,
							LayoutParams.MATCH_PARENT));

			holder.imgAvatar = new CircularNetworkImageView(context);
			// The RelativeLayout rules below refer to views by getId(), so each view gets its id
			// before any rule that names it is built.
			ResourceUtil.setViewId(holder.imgAvatar);
			holder.imgAvatar.setPadding(padding, padding, padding, padding);
			holder.imgAvatar.setLayoutParams(new LayoutParams(height, height));
			defaultAvatar = ResourceUtil.decodeBitmapFromBase64(daoManager.getImageByName("com_torderio_default_avatar.png").toString());
			holder.imgAvatar.setDefaultImageResId(defaultAvatar);
			holder.imgAvatar.setErrorImageResId(defaultAvatar);

			holder.imgJoin = new ImageView(context);
			ResourceUtil.setViewId(holder.imgJoin);
			LayoutParams lpFollowImg = new LayoutParams(DeviceUtil
					.convertDpToPixel(context, 48), DeviceUtil
					.convertDpToPixel(context, 32));
			lpFollowImg.setMargins(0, 0, padding, 0);
			lpFollowImg.addRule(RelativeLayout.CENTER_VERTICAL);
			lpFollowImg.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			holder.imgJoin.setLayoutParams(lpFollowImg);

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
			lpName.addRule(RelativeLayout.LEFT_OF, holder.imgJoin.getId());
			holder.txtName.setLayoutParams(lpName);			
			
			
			holder.txtLevel = new TextView(context);
			ResourceUtil.setViewId(holder.txtLevel);
			holder.txtLevel.setTextSize(14);
			holder.txtLevel.setTextColor(Color.parseColor(COLOR_FOLLOW));
			LayoutParams lpFollow = new LayoutParams(
					LayoutParams.WRAP_CONTENT, height / 2);
			lpFollow.addRule(RelativeLayout.RIGHT_OF, holder.imgAvatar.getId());
			lpFollow.addRule(RelativeLayout.LEFT_OF, holder.imgJoin.getId());
			// Placed under the name in the same column, between the avatar and the join icon.
			lpFollow.addRule(RelativeLayout.BELOW, holder.txtName.getId());
			holder.txtLevel.setLayoutParams(lpFollow);

			holder.line = new View(context);
			ResourceUtil.setViewId(holder.line);
			holder.line.setBackgroundColor(Color.parseColor(COLOR_LINE));
			LayoutParams lpLine = new LayoutParams(
					LayoutParams.MATCH_PARENT,
					DeviceUtil.convertDpToPixel(context, 1));
			lpLine.addRule(RelativeLayout.RIGHT_OF, holder.imgAvatar.getId());
			// Starting right of the avatar and aligned to its bottom edge, the divider runs under
			// the text and icon but not under the avatar.
			lpLine.addRule(RelativeLayout.ALIGN_BOTTOM, holder.imgAvatar.getId());
			holder.line.setLayoutParams(lpLine);
			
			root.addView(holder.imgAvatar);
			root.addView(holder.imgJoin);
			root.addView(holder.txtName);
			root.addView(holder.txtLevel);
			root.addView(holder.line);

			convertView = root;
			// The holder rides on the view, so a recycled row skips construction and only rebinds.
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		Clan itemClan = getItem(position);
		
		// Without an image, show a round placeholder with the first letter of the name
		if (itemClan.getImage() == null || TextUtils.isEmpty(itemClan.getImage())) {				
			// A missing or empty name falls back to "A". A name such as "river" yields "R", and
			// the same letter is passed to the color generator.
			String bg = "A";
			if (itemClan.getName() == null || TextUtils.isEmpty(itemClan.getName())) {
				bg = "A";
			} else {
				bg = itemClan.getName().substring(0, 1).toUpperCase();
			}			
			// Sized to the row height, so the placeholder fills the same box as a loaded avatar.
			TextDrawable drawable = TextDrawable.builder().beginConfig()
			        .width(height)
			        .height(height).endConfig()
			        .buildRound(bg, colorGenerator.getColor(bg));
			
			holder.imgAvatar.setDefaultImageResId(Util.drawableToBitmap(drawable));
			holder.imgAvatar.setErrorImageResId(Util.drawableToBitmap(drawable));			
		} else {
			// A recycled row may still hold a previous clan's letter placeholder, so it is reset
			// to the shared default avatar here.
			holder.imgAvatar.setDefaultImageResId(defaultAvatar);
			holder.imgAvatar.setErrorImageResId(defaultAvatar);
		}
		
		// Set after the placeholders so the view already has this row's default and error images
		// when the request starts.
		holder.imgAvatar.setImageUrl(itemClan.getImage(),
				TordeRioVolley.getImageLoader());
		
		holder.txtName.setText(itemClan.getName());
		holder.txtLevel.setText(String.format(LEVEL_FORMAT, itemClan.getLevel(), itemClan.getTotalMember()));				
		// Only the exact status "joined" shows the done icon; every other status shows the add
		// icon.
		if (itemClan.getMemberStatus().equals("joined")) {
			ResourceUtil.setImageBitmap(holder.imgJoin, daoManager, "btn_menu_done.png");	
		} else {
			ResourceUtil.setImageBitmap(holder.imgJoin, daoManager, "btn_menu_add.png");	
		}		
				
		return convertView;
	}

	/**
	 * Holds the five child views of one row so binding needs no lookups.
	 */
	private class ViewHolder {
		private CircularNetworkImageView imgAvatar;
		private ImageView imgJoin;
		private TextView txtName;
		private TextView txtLevel;
		private View line;
	}

}
