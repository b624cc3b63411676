/*
 * Extends PagerSlidingTabStrip so that each tab shows an icon instead of a title.
 * notifyDataSetChanged rebuilds all tabs from the pager's adapter. Pages with an icon URL get an
 * ImageView that Picasso fills; the others get the adapter's icon resource. After the rebuild, a
 * one-shot layout listener scrolls the strip to the pager's current page.
 */
package com.torderio.android.chat.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

public class DynamicIconTabPageIndicator extends PagerSlidingTabStrip {

	public DynamicIconTabPageIndicator(Context context) {
		super(context);
	}

	public DynamicIconTabPageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DynamicIconTabPageIndicator(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void notifyDataSetChanged() {
		tabsContainer.removeAllViews();
		tabCount = pager.getAdapter().getCount();
		String url = "";
		for (int i = 0; i < tabCount; i++) {
			// Tabs are added only when the adapter implements DynamicIconTabProvider; any other
			// adapter leaves the strip empty.
			if (pager.getAdapter() instanceof DynamicIconTabProvider) {
				url = ((DynamicIconTabProvider) pager.getAdapter()).getPageIconUrl(i);
				// if url is null or empty use the icon resource
				if (TextUtils.isEmpty(url) || url == null) {
					addIconTab(i, ((DynamicIconTabProvider) pager.getAdapter()).getPageIconResId(i));
				} else {
					addIconTab(i, url);
				}
			}
		}
		updateTabStyles();
		// Scrolling has to wait until the new tabs are laid out, since scrollToChild needs their
		// positions.
		getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@SuppressWarnings("deprecation")
			@SuppressLint("NewApi")
			@Override
			public void onGlobalLayout() {
				// The listener removes itself on its first call, so later layouts don't snap the
				// strip back. The removal method was renamed in Jelly Bean, hence the version
				// check.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
					getViewTreeObserver().removeGlobalOnLayoutListener(this);
				} else {
					getViewTreeObserver().removeOnGlobalLayoutListener(this);
				}
				currentPosition = pager.getCurrentItem();
				scrollToChild(currentPosition, 0);
			}
		});
	}

	private void addIconTab(final int position, String url) {
		ImageView tab = new ImageView(getContext());
		// Picasso library
		Picasso.with(getContext()).load(url).into(tab);
		addTab(position, tab);
	}
}
