/*
 * Backs a list of clans and builds each row in code instead of inflating a layout. A row has a
 * circular avatar on the left, a name line stacked over a level line, a join-state icon on the
 * right and a divider along the bottom. getView builds the view tree once for each new row and
 * keeps its child views in a ViewHolder tag, so a recycled row only rebinds data. Icons come from
 * DaoManager by file name, and clan images load through the shared TordeRioVolley image loader.
 * The clan list is held by reference, so the adapter shows changes to it only after it is
 * notified.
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
import com.torderio.android.core.entity.Clan;
import com.torderio.android.core.utility.ColorGenerator;
import com.torderio.android.core.utility.DeviceUtil;
import com.torderio.android.core.utility.ResourceUtil;
import com.torderio.android.core.utility.Util;
import com.torderio.android.core.view.CircularNetworkImageView;
import com.torderio.android.core.view.TextDrawable;

import java.util.ArrayList;

public class HomeClansAdapter extends BaseAdapter {

	private Context context;
	private ArrayList<Clan> arrClan;

	private DaoManager daoManager;
	/**
	 * Supplies the fill colour of the letter avatar, looked up by that letter during binding.
	 */
	private ColorGenerator colorGenerator;
	/**
	 * Row height in pixels (64dp converted), set when a new row is built. It sizes the avatar,
	 * each half-height text line and the letter drawable during binding.
	 */
	private int height;
	// the bundled avatar, decoded when a row is built; rows with a clan image reuse it
	private Bitmap defaultAvatar;

	public HomeClansAdapter(Context context, ArrayList<Clan> data) {
		this.context = context;
		arrClan = data;

		daoManager = DaoManager.getInstance(context);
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
		// The id is just the position, so an id follows the slot rather than the clan when the
		// list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// The two placeholders are filled in order by level and by member total. For example,
		// level 3 with 25 members shows "Vip 3 - 25 members".
		String LEVEL_FORMAT = "Vip %1$d - %2$d members";
		ViewHolder holder;

		// Only a fresh row builds its view tree here. A recycled convertView already carries the
		// ViewHolder set in this branch.
		if (convertView == null) {

			String COLOR_NAME = "#292f33";
			String COLOR_LEVEL = "#8e8e93";
			String COLOR_LINE = "#e8eaf1";

			height = DeviceUtil.convertDpToPixel(context, 64);
			int padding = DeviceUtil.convertDpToPixel(context, 8);

			holder = new ViewHolder();

			RelativeLayout root = new RelativeLayout(context);
			root.setLayoutParams(new AbsListView.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

			holder.imgAvatar = new CircularNetworkImageView(context);
			// Each child gets an id so the RelativeLayout rules below (RIGHT_OF, LEFT_OF, BELOW,
			// ALIGN_BOTTOM) can refer to it. The id must be set before getId is used in a rule.
			ResourceUtil.setViewId(holder.imgAvatar);
			holder.imgAvatar.setPadding(padding, padding, padding, padding);
			holder.imgAvatar.setLayoutParams(new RelativeLayout.LayoutParams(
					height, height));
			// The stored image's toString form goes to the Base64 decoder. The result becomes the
			// placeholder and error image until binding below replaces them.
			defaultAvatar = ResourceUtil.decodeBitmapFromBase64(daoManager.getImageByName(
					"com_torderio_default_avatar.png").toString());
			holder.imgAvatar.setDefaultImageResId(defaultAvatar);
			holder.imgAvatar.setErrorImageResId(defaultAvatar);

			holder.imgJoin = new ImageView(context);
			ResourceUtil.setViewId(holder.imgJoin);

			RelativeLayout.LayoutParams lpJoin = new RelativeLayout.LayoutParams(
					DeviceUtil.convertDpToPixel(context, 48),
					DeviceUtil.convertDpToPixel(context, 32));
			// The icon is 48x32dp, pinned to the right edge and centred vertically, with one
			// padding of space from the edge.
			lpJoin.setMargins(0, 0, padding, 0);
			lpJoin.addRule(RelativeLayout.CENTER_VERTICAL);
			lpJoin.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			holder.imgJoin.setLayoutParams(lpJoin);

			holder.txtName = new TextView(context);
			ResourceUtil.setViewId(holder.txtName);
			holder.txtName.setTextSize(14);
			holder.txtName.setTextColor(Color.parseColor(COLOR_NAME));
			holder.txtName.setTypeface(holder.txtName.getTypeface(),
					Typeface.BOLD);
			holder.txtName.setGravity(Gravity.BOTTOM);

			RelativeLayout.LayoutParams lpName = new RelativeLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, height / 2);
			// Both text lines are bounded by the avatar on the left and the join icon on the
			// right, so long text cannot run under either.
			lpName.addRule(RelativeLayout.RIGHT_OF, holder.imgAvatar.getId());
			lpName.addRule(RelativeLayout.LEFT_OF, holder.imgJoin.getId());
			holder.txtName.setLayoutParams(lpName);

			holder.txtLevel = new TextView(context);
			ResourceUtil.setViewId(holder.txtLevel);
			holder.txtLevel.setTextSize(14);
			holder.txtLevel.setTextColor(Color.parseColor(COLOR_LEVEL));

			RelativeLayout.LayoutParams lpLevel = new RelativeLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, height / 2);
			lpLevel.addRule(RelativeLayout.RIGHT_OF, holder.imgAvatar.getId());
			lpLevel.addRule(RelativeLayout.LEFT_OF, holder.imgJoin.getId());
			lpLevel.addRule(RelativeLayout.BELOW, holder.txtName.getId());
			holder.txtLevel.setLayoutParams(lpLevel);

			holder.line = new View(context);
			ResourceUtil.setViewId(holder.line);
			holder.line.setBackgroundColor(Color.parseColor(COLOR_LINE));
			RelativeLayout.LayoutParams lpLine = new RelativeLayout.LayoutParams(
					LayoutParams.MATCH_PARENT,
					DeviceUtil.convertDpToPixel(context, 1));
			// The divider starts at the avatar's right edge and lines up with its bottom, so it
			// runs under the text only.
			lpLine.addRule(RelativeLayout.RIGHT_OF, holder.imgAvatar.getId());
			lpLine.addRule(RelativeLayout.ALIGN_BOTTOM,
					holder.imgAvatar.getId());
			holder.line.setLayoutParams(lpLine);

			root.addView(holder.imgAvatar);
			root.addView(holder.imgJoin);
			root.addView(holder.txtName);
			root.addView(holder.txtLevel);
			root.addView(holder.line);

			convertView = root;
			convertView.setTag(holder);

		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		Clan clan = getItem(position);

		// A clan without an image gets a round drawable showing the first letter of its name,
		// uppercased. A missing or empty name falls back to "A"; a clan named "wolves" shows "W".
		if (clan.getImage() == null || TextUtils.isEmpty(clan.getImage())) {

			String text = "A";

			if (clan.getName() == null || TextUtils.isEmpty(clan.getName()))
				text = "A";
			else
				text = clan.getName().substring(0, 1).toUpperCase();

			TextDrawable defaultDrawable = TextDrawable.builder().beginConfig()
					.width(height).height(height).endConfig()
					.buildRound(text, colorGenerator.getColor(text));

			// The same drawable is rendered to a bitmap twice, once as the placeholder and once as
			// the error image.
			holder.imgAvatar.setDefaultImageResId(Util
					.drawableToBitmap(defaultDrawable));

			holder.imgAvatar.setErrorImageResId(Util
					.drawableToBitmap(defaultDrawable));
		} else {
			// Both images must be reset here, because a recycled row may still hold the letter
			// bitmap of the clan it showed before.
			holder.imgAvatar.setDefaultImageResId(defaultAvatar);
			holder.imgAvatar.setErrorImageResId(defaultAvatar);
		}

		// Called for every row, with or without an image, so a reused row never keeps the previous
		// clan's URL.
		holder.imgAvatar.setImageUrl(clan.getImage(),
				TordeRioVolley.getImageLoader());

		holder.txtName.setText(clan.getName());
		holder.txtLevel.setText(String.format(LEVEL_FORMAT, clan.getLevel(),
				clan.getTotalMember()));

		// Only the exact status "joined" shows the done icon; any other value shows the add icon.
		if (clan.getMemberStatus().equals("joined")) {
			ResourceUtil.setImageBitmap(holder.imgJoin, daoManager,
					"btn_menu_done.png");
		} else {
			ResourceUtil.setImageBitmap(holder.imgJoin, daoManager,
					"btn_menu_add.png");
		}
		return convertView;
	}

	/**
	 * Holds one row's child views. It is stored as the row's tag so that rebinding skips
	 * rebuilding the row.
	 */
	private class ViewHolder {
		private CircularNetworkImageView imgAvatar;
		private TextView txtName;
		private TextView txtLevel;
		private ImageView imgJoin;
		private View line;
	}
}
