/*
 * Supplies the fixed entries of the home menu, each a tile with an icon above a localized label.
 * The constructor picks the entries once: five by default, plus a logout entry when the
 * preferences enable logout. texts and icons are parallel arrays, so index i in one matches index
 * i in the other. getItem returns the text key, not the label shown on screen.
 */
package com.torderio.android.home.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torderio.android.chat.model.DaoManager;
import com.torderio.android.core.utility.DeviceUtil;
import com.torderio.android.core.utility.TordeRioPreferences;
import com.torderio.android.core.utility.ResourceUtil;
import com.torderio.android.core.view.SquareLinearLayout;

public class HomeListAdapter extends BaseAdapter {
	
	private Context context;
	/**
	 * Keys into DaoManager's string table, translated only when a tile is bound.
	 */
	private String[] texts;
	/**
	 * Icon file names, kept at the same length and in the same order as texts.
	 */
	private String[] icons;
	
	private DaoManager daoManager;
	private TordeRioPreferences pref;
	/**
	 * Read once in the constructor, so labels follow a language change only when a new adapter is
	 * created.
	 */
	private String lang;
	
	public HomeListAdapter(Context context) {
		this.context = context;
		daoManager = DaoManager.getInstance(context);
		pref = TordeRioPreferences.getInstance().init(context);
		lang = pref.getCurrentLanguage();
		
		// Logout is appended last, so the other five entries keep the same positions either way.
		if (pref.enableLogout()) {
			texts = new String[] { "invite_friends", "create_new_clan", 
					"support", "profile", "game_details", "logout" };

			icons = new String[] { "ic_invite_friends.png",
					"ic_create_clan.png", "ic_support.png", "ic_profile.png",
					"ic_game_info.png", "ic_logout.png" };
		} else {
			texts = new String[] { "invite_friends", "create_new_clan", 
					"support", "profile", "game_details" };

			icons = new String[] { "ic_invite_friends.png",
					"ic_create_clan.png", "ic_support.png", "ic_profile.png",
					"ic_game_info.png" };
		}
	}

	@Override
	public int getCount() {
		return texts.length;
	}

	@Override
	public String getItem(int position) {
		return texts[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		
		if (convertView == null) {
			// The icon is a 48dp square, and the label sits 4dp below it through its top padding.
			int w = DeviceUtil.convertDpToPixel(context, 48);
			int p = DeviceUtil.convertDpToPixel(context, 4);
			
			SquareLinearLayout root = new SquareLinearLayout(context);
			root.setOrientation(LinearLayout.VERTICAL);
			root.setGravity(Gravity.CENTER);
			ResourceUtil.setViewBackground(root, ResourceUtil.createButtonColorSelector(context, Color.TRANSPARENT, Color.WHITE));
			// The tile is centred vertically, so the icon and label stay together in the middle of
			// the cell.
			root.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			
			holder = new ViewHolder();
			holder.imgIcon = new ImageView(context);
			holder.imgIcon.setLayoutParams(new ViewGroup.LayoutParams(w, w));
			
			holder.txtText = new TextView(context);
			holder.txtText.setTextSize(14);
			holder.txtText.setTextColor(Color.parseColor("#8e8e93"));
			holder.txtText.setPadding(0, p, 0, 0);
			holder.txtText.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			
			root.addView(holder.imgIcon);
			root.addView(holder.txtText);
			
			convertView = root;
			convertView.setTag(holder);
		
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		// Icon and label are both looked up by position on every bind, so a recycled tile has both
		// replaced.
		ResourceUtil.setImageBitmap(holder.imgIcon, daoManager, icons[position]);
		holder.txtText.setText(daoManager.getStringByKey(texts[position], lang));
		
		return convertView;
	}	

	private class ViewHolder {
		private ImageView imgIcon;
		private TextView txtText;
	}
}
