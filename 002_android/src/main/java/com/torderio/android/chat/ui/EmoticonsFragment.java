/*
 * Dialog fragment that shows the emoji strings from its "emojis" argument in an eight-column grid.
 * Its size depends on the screen orientation read when the fragment is created. newInstance stores
 * the anchor view in a static field, so the latest call sets the anchor that every instance
 * returns from getAnchor.
 */
package com.torderio.android.chat.ui;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.GridView;

import com.torderio.android.chat.ui.adapter.EmoticonsGridAdapter;
import com.torderio.android.core.utility.Util;

import java.util.ArrayList;

public class EmoticonsFragment extends BaseDialogFragment {
	private static View anchor;
	private ArrayList<String> emojiCharacters;
	
	private int orientation;
	
	/**
	 * data must hold a string ArrayList under "emojis", which initVariables reads.
	 */
	public static EmoticonsFragment newInstance(View anchorView, Bundle data) {
		EmoticonsFragment fragment = new EmoticonsFragment();
		fragment.setArguments(data);
		anchor = anchorView;
		return fragment;
	}
	
	@Override
	protected void initVariables() {
		emojiCharacters = getArguments().getStringArrayList("emojis");
		// Orientation is read once here, and getWidth and getHeight use this stored value.
		orientation = Util.getScreenOrientation(mContext);
	}

	@Override
	protected void loadData() {

	}

	@Override
	protected View getAnchor() {
		return anchor;
	}

	@Override
	protected int getWidth() {
		// Landscape uses two thirds of the display width with integer division, e.g. 1920 * 2 / 3
		// = 1280. Portrait uses the full width.
		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			return Util.getDisplayWidth(mContext) * 2 / 3;
		} else {
			return Util.getDisplayWidth(mContext);
		}
	}

	@Override
	protected int getHeight() {
		// Landscape uses half the display height and portrait a third, e.g. a 1920-pixel height
		// gives 960 or 640.
		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			return Util.getDisplayHeight(mContext) / 2;
		} else {
			return Util.getDisplayHeight(mContext) / 3;
		}
	}

	@Override
	protected View setContentView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		GridView gridView = new GridView(mContext);
        gridView.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // Only the left edge gets padding: 8 dp converted to pixels.
        gridView.setPadding(Util.convertDPToPixels(mContext, 8), 0, 0, 0);
        gridView.setHorizontalSpacing(Util.convertDPToPixels(mContext, 4));
		gridView.setVerticalSpacing(Util.convertDPToPixels(mContext, 4));
		gridView.setNumColumns(8);
		gridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
		
		EmoticonsGridAdapter adapter = new EmoticonsGridAdapter(mContext, 0, emojiCharacters);
		gridView.setAdapter(adapter);
		
		return gridView;
	}

	@Override
	protected String getWindowBackground() {
		return daoManager.getImageByName("com_torderio_black_transparent_window.9.png");
	}

	@Override
	protected int getYPos() {
		// Vertical offset of 37 dp, converted to pixels for this screen.
		return Util.convertDPToPixels(mContext, 37);
	}
}
