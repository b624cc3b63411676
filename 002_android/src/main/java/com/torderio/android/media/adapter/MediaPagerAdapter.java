/*
 * Supplies the media dialog's pages, creating each fragment through its newInstance when the pager
 * first needs that position.
 */
package com.torderio.android.media.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import com.torderio.android.media.LocalPhotoFragment;
import com.torderio.android.media.OnlinePhotoFragment;

/**
 * The media dialog's two pages: position 0 the photos on the device, position 1 the user's photos
 * on the server.
 */
public class MediaPagerAdapter extends FragmentPagerAdapter {

	/**
	 * Its length sets the page count, while getItem gives the online page for every position
	 * except 0.
	 */
	private static final String[] TITLES = { "Local", "Online" };

	public MediaPagerAdapter(FragmentManager fm) {
		super(fm);
	}

	@Override
	public Fragment getItem(int position) {
		if (position == 0) {
			// FragmentPagerAdapter keeps fragments it already created, so getItem runs only when a
			// position has none.
			return LocalPhotoFragment.newInstance();
		} else {
			return OnlinePhotoFragment.newInstance();
		}
	}

	@Override
	public int getCount() {
		return TITLES.length;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return TITLES[position];
	}
}
