// Stand-in for the vendored com.torderio.android.core.view.hlistview.HListView (served only as an
// AAR): a horizontal list of the adapter's items, side by side with a gap between them, showing only
// the items in view.
package com.torderio.android.core.view.hlistview;

import android.content.Context;
import android.view.View;

public class HListView extends AbsHListView {

	private int dividerWidth;
	/** Left edge of the first child. */
	private int firstLeft;

	public HListView(Context context) {
		super(context);
	}

	/**
	 * The gap, in pixels, between two items.
	 */
	public void setDividerWidth(int width) {
		dividerWidth = width;
		requestLayout();
	}

	@Override
	protected void layoutItems() {
		int count = getCount();
		if (dataChanged) {
			boolean empty = getChildCount() == 0;
			for (int i = 0; i < getChildCount(); i++) {
				recycleView(getChildAt(i));
			}
			removeAllViewsInLayout();
			if (empty || firstPosition >= count) {
				firstPosition = 0;
				firstLeft = getPaddingLeft();
			}
		} else {
			int x = firstLeft;
			for (int i = 0; i < getChildCount(); i++) {
				View child = getChildAt(i);
				measureItem(child);
				placeChild(child, x);
				x = child.getRight() + dividerWidth;
			}
		}
		fill();
		keepInBounds();
	}

	@Override
	protected boolean scrollItemsBy(int dx) {
		if (dx == 0 || getChildCount() == 0) {
			return false;
		}
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).offsetLeftAndRight(-dx);
		}
		firstLeft -= dx;
		fill();
		boolean moved = !keepInBounds();
		invalidate();
		return moved;
	}

	private void placeChild(View child, int left) {
		int top = getPaddingTop();
		child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
	}

	/**
	 * Drops the children scrolled out of view and adds the items that came into view on both sides.
	 */
	private void fill() {
		int start = getPaddingLeft();
		int end = getWidth() - getPaddingRight();
		int count = getCount();
		while (getChildCount() > 0 && getChildAt(0).getRight() < start) {
			View child = getChildAt(0);
			removeViewInLayout(child);
			recycleView(child);
			firstPosition++;
		}
		while (getChildCount() > 0 && getChildAt(getChildCount() - 1).getLeft() > end) {
			View child = getChildAt(getChildCount() - 1);
			removeViewInLayout(child);
			recycleView(child);
		}
		if (getChildCount() > 0) {
			firstLeft = getChildAt(0).getLeft();
		}
		int x = getChildCount() > 0 ? getChildAt(getChildCount() - 1).getRight() + dividerWidth : firstLeft;
		int position = firstPosition + getChildCount();
		while (x < end && position < count) {
			View child = obtainView(position);
			addViewInLayout(child, -1, child.getLayoutParams(), true);
			placeChild(child, x);
			x = child.getRight() + dividerWidth;
			position++;
		}
		while (firstLeft > start && firstPosition > 0) {
			View child = obtainView(firstPosition - 1);
			addViewInLayout(child, 0, child.getLayoutParams(), true);
			placeChild(child, firstLeft - dividerWidth - child.getMeasuredWidth());
			firstPosition--;
			firstLeft = child.getLeft();
		}
	}

	/**
	 * Moves the items back when the first one has left the start or the last one the end of the
	 * list; true when it had to.
	 */
	private boolean keepInBounds() {
		if (getChildCount() == 0) {
			return false;
		}
		int start = getPaddingLeft();
		int end = getWidth() - getPaddingRight();
		int shift = 0;
		if (firstPosition + getChildCount() == getCount()) {
			int lastRight = getChildAt(getChildCount() - 1).getRight();
			if (lastRight < end) {
				shift = end - lastRight;
			}
		}
		if (firstPosition == 0 && firstLeft + shift > start) {
			shift = start - firstLeft;
		}
		if (shift == 0) {
			return false;
		}
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).offsetLeftAndRight(shift);
		}
		firstLeft += shift;
		fill();
		return true;
	}
}
