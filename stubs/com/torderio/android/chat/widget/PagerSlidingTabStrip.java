// Stand-in for the vendored widget com.torderio.android.chat.widget.PagerSlidingTabStrip (served only
// as an AAR): a scrolling row of icon tabs for a ViewPager, with an underline under the selected tab
// that follows the pager. DynamicIconTabPageIndicator extends it and rebuilds the tabs itself.
package com.torderio.android.chat.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class PagerSlidingTabStrip extends HorizontalScrollView {

	/**
	 * An adapter that gives each page an icon: a URL, or a resource id when there is no URL.
	 */
	public interface DynamicIconTabProvider {
		public String getPageIconUrl(int position);

		public int getPageIconResId(int position);
	}

	private static final int INDICATOR_COLOR = Color.parseColor("#1d67f1");
	private static final int UNDERLINE_COLOR = Color.parseColor("#e8eaf1");

	protected LinearLayout tabsContainer;
	protected ViewPager pager;
	protected int tabCount;
	protected int currentPosition;
	private float currentPositionOffset;
	private final Paint paint = new Paint();
	private int tabWidth;
	private int tabPadding;
	private int indicatorHeight;
	private int underlineHeight;

	public PagerSlidingTabStrip(Context context) {
		this(context, null);
	}

	public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public PagerSlidingTabStrip(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setFillViewport(true);
		setHorizontalScrollBarEnabled(false);
		setWillNotDraw(false);
		float density = context.getResources().getDisplayMetrics().density;
		tabWidth = (int) (56 * density);
		tabPadding = (int) (6 * density);
		indicatorHeight = (int) (3 * density);
		underlineHeight = Math.max(1, (int) density);
		tabsContainer = new LinearLayout(context);
		tabsContainer.setOrientation(LinearLayout.HORIZONTAL);
		tabsContainer.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		addView(tabsContainer);
	}

	public void setViewPager(ViewPager pager) {
		this.pager = pager;
		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				currentPosition = position;
				currentPositionOffset = positionOffset;
				View tab = tabsContainer.getChildAt(position);
				scrollToChild(position, tab == null ? 0 : (int) (positionOffset * tab.getWidth()));
				invalidate();
			}

			@Override
			public void onPageSelected(int position) {
				updateTabStyles();
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
		notifyDataSetChanged();
	}

	/**
	 * Builds one tab per page: the page icon from a DynamicIconTabProvider, else the page title.
	 */
	public void notifyDataSetChanged() {
		tabsContainer.removeAllViews();
		PagerAdapter adapter = pager.getAdapter();
		tabCount = adapter.getCount();
		for (int i = 0; i < tabCount; i++) {
			if (adapter instanceof DynamicIconTabProvider) {
				addIconTab(i, ((DynamicIconTabProvider) adapter).getPageIconResId(i));
			} else {
				TextView tab = new TextView(getContext());
				tab.setText(adapter.getPageTitle(i));
				tab.setGravity(Gravity.CENTER);
				tab.setSingleLine();
				addTab(i, tab);
			}
		}
		currentPosition = pager.getCurrentItem();
		currentPositionOffset = 0f;
		updateTabStyles();
	}

	protected void addIconTab(int position, int resId) {
		ImageView tab = new ImageView(getContext());
		tab.setImageResource(resId);
		addTab(position, tab);
	}

	protected void addTab(final int position, View tab) {
		tab.setFocusable(true);
		tab.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				pager.setCurrentItem(position);
			}
		});
		tabsContainer.addView(tab, new LinearLayout.LayoutParams(tabWidth, LayoutParams.MATCH_PARENT));
	}

	/**
	 * The selected tab is drawn opaque, the others dimmed.
	 */
	protected void updateTabStyles() {
		int selected = pager == null ? -1 : pager.getCurrentItem();
		for (int i = 0; i < tabsContainer.getChildCount(); i++) {
			View tab = tabsContainer.getChildAt(i);
			tab.setPadding(tabPadding, tabPadding, tabPadding, tabPadding);
			tab.setAlpha(i == selected ? 1f : 0.5f);
		}
		invalidate();
	}

	/**
	 * Scrolls so that the tab at position, moved right by offset pixels, is in the middle.
	 */
	protected void scrollToChild(int position, int offset) {
		View tab = tabsContainer.getChildAt(position);
		if (tab == null) {
			return;
		}
		scrollTo(tab.getLeft() + offset - (getWidth() - tab.getWidth()) / 2, 0);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int height = getHeight();
		paint.setColor(UNDERLINE_COLOR);
		canvas.drawRect(0, height - underlineHeight, tabsContainer.getWidth(), height, paint);
		View tab = tabsContainer.getChildAt(currentPosition);
		if (tab == null) {
			return;
		}
		float left = tab.getLeft();
		float right = tab.getRight();
		View next = tabsContainer.getChildAt(currentPosition + 1);
		if (next != null && currentPositionOffset > 0f) {
			left += currentPositionOffset * (next.getLeft() - left);
			right += currentPositionOffset * (next.getRight() - right);
		}
		paint.setColor(INDICATOR_COLOR);
		canvas.drawRect(left, height - indicatorHeight, right, height, paint);
	}
}
