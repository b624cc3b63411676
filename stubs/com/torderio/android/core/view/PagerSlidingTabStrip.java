// Stand-in for the vendored widget com.torderio.android.core.view.PagerSlidingTabStrip (served only as
// an AAR): a row of text tabs taken from the ViewPager adapter's page titles, with an underline under
// the selected tab that follows the pager.
package com.torderio.android.core.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class PagerSlidingTabStrip extends HorizontalScrollView {

	private final LinearLayout tabsContainer;
	private final Paint paint = new Paint();
	private ViewPager pager;
	private int currentPosition;
	private float currentPositionOffset;
	private int textColor = Color.BLACK;
	private int underlineColor = Color.LTGRAY;
	private int gravity = Gravity.CENTER;
	private final int indicatorHeight;
	private final int underlineHeight;
	private final int tabPadding;

	public PagerSlidingTabStrip(Context context) {
		super(context);
		setFillViewport(true);
		setHorizontalScrollBarEnabled(false);
		setWillNotDraw(false);
		float density = context.getResources().getDisplayMetrics().density;
		indicatorHeight = (int) (3 * density);
		underlineHeight = Math.max(1, (int) density);
		tabPadding = (int) (12 * density);
		tabsContainer = new LinearLayout(context);
		tabsContainer.setOrientation(LinearLayout.HORIZONTAL);
		tabsContainer.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		addView(tabsContainer);
	}

	public void setTextColor(int color) {
		textColor = color;
		updateTabStyles();
	}

	public void setGravity(int gravity) {
		this.gravity = gravity;
		updateTabStyles();
	}

	public void setUnderlineColor(int color) {
		underlineColor = color;
		invalidate();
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
		buildTabs();
	}

	private void buildTabs() {
		tabsContainer.removeAllViews();
		int count = pager.getAdapter().getCount();
		for (int i = 0; i < count; i++) {
			final int position = i;
			TextView tab = new TextView(getContext());
			CharSequence title = pager.getAdapter().getPageTitle(i);
			tab.setText(title == null ? "" : title);
			tab.setSingleLine();
			tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
			tab.setPadding(tabPadding, 0, tabPadding, 0);
			tab.setFocusable(true);
			tab.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					pager.setCurrentItem(position);
				}
			});
			tabsContainer.addView(tab, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
					LayoutParams.MATCH_PARENT, 1f));
		}
		currentPosition = pager.getCurrentItem();
		currentPositionOffset = 0f;
		updateTabStyles();
	}

	private void updateTabStyles() {
		int selected = pager == null ? -1 : pager.getCurrentItem();
		for (int i = 0; i < tabsContainer.getChildCount(); i++) {
			TextView tab = (TextView) tabsContainer.getChildAt(i);
			tab.setGravity(gravity);
			// the selected tab in the full colour, the others at half its alpha
			tab.setTextColor(i == selected ? textColor
					: (textColor & 0x00ffffff) | ((Color.alpha(textColor) / 2) << 24));
		}
		invalidate();
	}

	private void scrollToChild(int position, int offset) {
		View tab = tabsContainer.getChildAt(position);
		if (tab == null) {
			return;
		}
		// keeps the selected tab in the middle of the strip when the tabs are wider than it
		scrollTo(tab.getLeft() + offset - (getWidth() - tab.getWidth()) / 2, 0);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int height = getHeight();
		paint.setColor(underlineColor);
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
		paint.setColor(textColor);
		canvas.drawRect(left, height - indicatorHeight, right, height, paint);
	}
}
