/*
 * Feeds the home pager two pages: the player page at position 0 and the clan page at every other
 * position. Page titles are localized once in the constructor. The title array also sets the page
 * count, so adding a page needs both a new title here and a matching branch in getItem.
 */
package com.torderio.android.home.adapter;

import android.content.Context;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import com.torderio.android.chat.model.DaoManager;
import com.torderio.android.core.utility.TordeRioPreferences;
import com.torderio.android.home.HomeClanFragment;
import com.torderio.android.home.HomePlayerFragment;

public class HomePagerAdapter extends FragmentStatePagerAdapter {

	private String[] titles;

	public HomePagerAdapter(FragmentManager fm, Context context) {
		super(fm);
		DaoManager daoManager = DaoManager.getInstance(context);
		String language = TordeRioPreferences.getInstance().init(context).getCurrentLanguage();
		titles = new String[] { daoManager.getStringByKey("user_info", language),
				daoManager.getStringByKey("clan", language) };
	}

	@Override
	public Fragment getItem(int pos) {
		// A new fragment is created on each call. The base state pager adapter keeps and restores
		// each page's state itself.
		if (pos == 0) {
			return HomePlayerFragment.newInstance();
		} else {
			return HomeClanFragment.newInstance();
		}
	}

	@Override
	public int getCount() {
		return titles.length;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return titles[position];
	}
}
