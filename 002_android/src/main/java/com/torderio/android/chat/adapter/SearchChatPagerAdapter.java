/*
 * Feeds the chat search ViewPager a single page, the clan search, titled by looking up the "clan"
 * string through DaoManager for the language read at construction.
 */
package com.torderio.android.chat.adapter;

import android.content.Context;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import com.torderio.android.chat.SearchClanFragment;
import com.torderio.android.chat.model.DaoManager;
import com.torderio.android.core.utility.TordeRioPreferences;

/**
 * The search dialog's pages: the clan search page, titled in the language current at
 * construction.
 */
public class SearchChatPagerAdapter extends FragmentStatePagerAdapter {

	private String[] titles;

	public SearchChatPagerAdapter(FragmentManager fm, Context context) {
		super(fm);
		DaoManager daoManager = DaoManager.getInstance(context);
		String language = TordeRioPreferences.getInstance().init(context).getCurrentLanguage();
		// The array's length sets the page count, so adding a title here also needs a matching
		// case in getItem.
		titles = new String[] { daoManager.getStringByKey("clan", language) };
	}

	@Override
	public Fragment getItem(int position) {
		// Ignores position; this is correct only while there is one page.
		return SearchClanFragment.newInstance();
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
