/*
 * Builds a full-screen dialog entirely in code: a back button at the top left, a tab strip under
 * it, and a view pager filling the rest, whose pages come from SearchChatPagerAdapter. The tab
 * strip is bound to the pager so the two stay in step, and clicking the back button dismisses the
 * dialog. Once the activity exists, the header image is set and a screen view is reported.
 */
package com.torderio.android.chat;

import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;

import android.support.v4.view.ViewPager;
import com.torderio.android.chat.adapter.SearchChatPagerAdapter;
import com.torderio.android.core.TordeRioBaseDialog;
import com.torderio.android.core.utility.DeviceUtil;
import com.torderio.android.core.utility.ResourceUtil;
import com.torderio.android.core.view.PagerSlidingTabStrip;

public class SearchChatFragment extends TordeRioBaseDialog implements
		View.OnClickListener {

	private static final String COLOR_BACKGROUND = "#f4f4f6";
	private static final String COLOR_TAB = "#1d67f1";

	public static SearchChatFragment newInstance() {
		return new SearchChatFragment();
	}

	private ImageView imgBack;
	private ViewPager vp;
	private PagerSlidingTabStrip tab;

	/**
	 * Sizes are given in dp and converted to pixels, so the back button is 48 by 36 dp with an 8
	 * dp top and left margin, and the tab strip reuses the same 36 dp height so it matches the
	 * button row.
	 */
	@Override
	protected View setContentView() {
		int wImgBack = DeviceUtil.convertDpToPixel(context, 48);
		int hImgBack = DeviceUtil.convertDpToPixel(context, 36);
		int margin = DeviceUtil.convertDpToPixel(context, 8);

		RelativeLayout mainLayout = new RelativeLayout(context);
		mainLayout.setBackgroundColor(Color.parseColor(COLOR_BACKGROUND));
		mainLayout.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		imgBack = new ImageView(context);
		// Each view gets an id here because the BELOW rules further down refer to imgBack and tab
		// by their ids; without one the rules would have nothing to anchor to.
		ResourceUtil.setViewId(imgBack);
		ResourceUtil.setImageBitmap(imgBack, daoManager, "btn_menu_back.png");
		LayoutParams lpBack = new LayoutParams(wImgBack, hImgBack);
		lpBack.setMargins(margin, margin, 0, 0);
		imgBack.setLayoutParams(lpBack);
		imgBack.setClickable(true);
		imgBack.setOnClickListener(this);

		tab = new PagerSlidingTabStrip(context);
		ResourceUtil.setViewId(tab);
		tab.setTextColor(Color.parseColor(COLOR_TAB));
		tab.setGravity(Gravity.CENTER);
		tab.setUnderlineColor(Color.parseColor("#e8eaf1"));
		LayoutParams lpTab = new LayoutParams(LayoutParams.MATCH_PARENT,
				hImgBack);
		lpTab.addRule(RelativeLayout.BELOW, imgBack.getId());
		tab.setLayoutParams(lpTab);

		vp = new ViewPager(context);
		ResourceUtil.setViewId(vp);
		vp.setBackgroundColor(Color.WHITE);
		LayoutParams lpVp = new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
		lpVp.addRule(RelativeLayout.BELOW, tab.getId());
		vp.setLayoutParams(lpVp);
		// The child fragment manager is used because the pager's pages live inside this dialog
		// fragment, and the strip is bound only after setAdapter so the pager already holds its
		// pages when the strip reads them.
		vp.setAdapter(new SearchChatPagerAdapter(getChildFragmentManager(),
				context));
		tab.setViewPager(vp);

		mainLayout.addView(imgBack);
		mainLayout.addView(tab);
		mainLayout.addView(vp);

		return mainLayout;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		ResourceUtil.setImageBitmap(imgHeader, daoManager, "head_chat.png");
		ws.sendGaScreenView("search_chat");
	}

	@Override
	public void onClick(View v) {
		if (v == imgBack) {
			dismiss();
		}
	}
}
