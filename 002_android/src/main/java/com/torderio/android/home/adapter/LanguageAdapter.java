/*
 * Lists languages, one row per Language: its flag image on the left and its name centred in the
 * rest of the row. Rows are built in code on first use, and their views are kept in a ViewHolder
 * tag. Each bind sets the flag URL through the TordeRioVolley image loader and the name text. The
 * list is held by reference, so the adapter shows changes to it only after it is notified.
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
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torderio.android.chat.model.Language;
import com.torderio.android.core.data.TordeRioVolley;
import com.torderio.android.core.utility.DeviceUtil;
import com.android.volley.toolbox.NetworkImageView;

import java.util.ArrayList;

public class LanguageAdapter extends BaseAdapter {

	private Context context;
	private ArrayList<Language> arrlang;

	public LanguageAdapter(Context context, ArrayList<Language> data) {
		this.context = context;
		arrlang = data;
	}

	@Override
	public int getCount() {
		return arrlang.size();
	}

	@Override
	public Language getItem(int position) {
		return arrlang.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position, so it follows the slot rather than the language when the
		// list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View v = convertView;
		ViewHolder holder = null;

		if (v == null) {

			final String COLOR = "#8e8e93";

			// Used for both sides of the flag, so the flag is a 46dp square.
			final int height = DeviceUtil.convertDpToPixel(context, 46);
			holder = new ViewHolder();

			final LinearLayout root = new LinearLayout(context);
			root.setOrientation(LinearLayout.HORIZONTAL);
			root.setLayoutParams(new AbsListView.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

			holder.imgFlag = new NetworkImageView(context);
			holder.imgFlag.setLayoutParams(new LinearLayout.LayoutParams(
					height, height));

			holder.txtLang = new TextView(context);
			holder.txtLang.setTextColor(Color.parseColor(COLOR));
			holder.txtLang.setTextSize(14);
			holder.txtLang.setGravity(Gravity.CENTER);
			// Fills the space left after the flag, and the centre gravity places the name in the
			// middle of that area.
			holder.txtLang.setLayoutParams(new LinearLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

			root.addView(holder.imgFlag);
			root.addView(holder.txtLang);

			v = root;
			v.setTag(holder);

		} else {
			holder = (ViewHolder) v.getTag();
		}

		// Read straight from the list; this is the same element getItem returns.
		final Language item = arrlang.get(position);
		// This adapter never calls TordeRioVolley.init, so the loader must be set up before any row
		// is bound.
		holder.imgFlag.setImageUrl(item.getFlag(), TordeRioVolley.getImageLoader());
		holder.txtLang.setText(item.getName());
		return v;
	}

	private class ViewHolder {
		private NetworkImageView imgFlag;
		private TextView txtLang;
	}
}
