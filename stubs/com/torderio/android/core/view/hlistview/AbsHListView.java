// Stand-in for the vendored com.torderio.android.core.view.hlistview.AbsHListView (served only as an
// AAR): the adapter binding, view recycling, drag/fling scrolling and item taps of a horizontal list.
// HListView lays the items out.
package com.torderio.android.core.view.hlistview;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ListAdapter;
import android.widget.OverScroller;

import java.util.ArrayList;

public abstract class AbsHListView extends AdapterView<ListAdapter> {

	/**
	 * Item layout parameters; the list also keeps the item's view type in them for recycling.
	 */
	public static class LayoutParams extends ViewGroup.LayoutParams {
		int viewType;

		public LayoutParams(int width, int height) {
			super(width, height);
		}
	}

	protected ListAdapter adapter;
	/** Adapter position of the first child. */
	protected int firstPosition;
	/** Set when the adapter's data changed: every child is bound again at the next layout. */
	protected boolean dataChanged;

	private final SparseArray<ArrayList<View>> scrap = new SparseArray<ArrayList<View>>();
	private final DataSetObserver observer = new DataSetObserver() {
		@Override
		public void onChanged() {
			dataChanged = true;
			requestLayout();
			invalidate();
		}

		@Override
		public void onInvalidated() {
			onChanged();
		}
	};

	private final OverScroller scroller;
	private final int touchSlop;
	private final int minimumVelocity;
	private final int maximumVelocity;
	private VelocityTracker velocityTracker;
	private float downX;
	private float downY;
	private float lastX;
	private boolean dragging;
	private int flingLastX;
	private final Runnable flingRunnable = new Runnable() {
		@Override
		public void run() {
			if (!scroller.computeScrollOffset()) {
				return;
			}
			int x = scroller.getCurrX();
			boolean moved = x == flingLastX || scrollItemsBy(x - flingLastX);
			flingLastX = x;
			if (moved && !scroller.isFinished()) {
				postOnAnimation(this);
			} else {
				scroller.abortAnimation();
			}
		}
	};

	public AbsHListView(Context context) {
		super(context);
		scroller = new OverScroller(context);
		ViewConfiguration configuration = ViewConfiguration.get(context);
		touchSlop = configuration.getScaledTouchSlop();
		minimumVelocity = configuration.getScaledMinimumFlingVelocity();
		maximumVelocity = configuration.getScaledMaximumFlingVelocity();
		setWillNotDraw(false);
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		if (this.adapter != null) {
			this.adapter.unregisterDataSetObserver(observer);
		}
		this.adapter = adapter;
		if (adapter != null) {
			adapter.registerDataSetObserver(observer);
		}
		scrap.clear();
		firstPosition = 0;
		dataChanged = true;
		removeAllViewsInLayout();
		requestLayout();
		invalidate();
	}

	protected int getCount() {
		return adapter == null ? 0 : adapter.getCount();
	}

	/**
	 * Lays the children out again; the children of an unchanged adapter are kept, not bound again.
	 */
	protected abstract void layoutItems();

	/**
	 * Moves the items dx pixels to the left (right when negative); false when an end stopped them.
	 */
	protected abstract boolean scrollItemsBy(int dx);

	/**
	 * The view for position: a recycled view of its type bound again by the adapter, measured.
	 */
	protected View obtainView(int position) {
		int type = adapter.getItemViewType(position);
		View convertView = null;
		ArrayList<View> views = type >= 0 ? scrap.get(type) : null;
		if (views != null && !views.isEmpty()) {
			convertView = views.remove(views.size() - 1);
		}
		View child = adapter.getView(position, convertView, this);
		ViewGroup.LayoutParams params = child.getLayoutParams();
		LayoutParams lp;
		if (params instanceof LayoutParams) {
			lp = (LayoutParams) params;
		} else if (params != null) {
			lp = new LayoutParams(params.width, params.height);
		} else {
			lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
		}
		lp.viewType = type;
		child.setLayoutParams(lp);
		measureItem(child);
		return child;
	}

	protected void recycleView(View child) {
		int type = ((LayoutParams) child.getLayoutParams()).viewType;
		if (type == Adapter.IGNORE_ITEM_VIEW_TYPE) {
			return;
		}
		ArrayList<View> views = scrap.get(type);
		if (views == null) {
			views = new ArrayList<View>();
			scrap.put(type, views);
		}
		views.add(child);
	}

	protected void measureItem(View child) {
		ViewGroup.LayoutParams lp = child.getLayoutParams();
		int width = getWidth() - getPaddingLeft() - getPaddingRight();
		int height = getHeight() - getPaddingTop() - getPaddingBottom();
		int widthSpec;
		if (lp.width >= 0) {
			widthSpec = MeasureSpec.makeMeasureSpec(lp.width, MeasureSpec.EXACTLY);
		} else if (lp.width == LayoutParams.MATCH_PARENT && width > 0) {
			widthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
		} else {
			widthSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		}
		int heightSpec;
		if (lp.height >= 0) {
			heightSpec = MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY);
		} else if (height <= 0) {
			heightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		} else if (lp.height == LayoutParams.MATCH_PARENT) {
			heightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
		} else {
			heightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST);
		}
		child.measure(widthSpec, heightSpec);
	}

	/**
	 * Without an exact height the list is as tall as its first item.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		if (heightMode != MeasureSpec.EXACTLY) {
			int itemHeight = 0;
			if (getChildCount() > 0) {
				itemHeight = getChildAt(0).getMeasuredHeight();
			} else if (getCount() > 0) {
				View child = obtainView(0);
				itemHeight = child.getMeasuredHeight();
				recycleView(child);
			}
			int wanted = itemHeight + getPaddingTop() + getPaddingBottom();
			height = heightMode == MeasureSpec.AT_MOST ? Math.min(wanted, height) : wanted;
		}
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		layoutItems();
		dataChanged = false;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				startTouch(event);
				break;
			case MotionEvent.ACTION_MOVE:
				startDragAfterSlop(event);
				break;
			default:
				break;
		}
		trackVelocity(event);
		return dragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				startTouch(event);
				trackVelocity(event);
				return true;
			case MotionEvent.ACTION_MOVE:
				trackVelocity(event);
				startDragAfterSlop(event);
				if (dragging) {
					scrollItemsBy((int) (lastX - event.getX()));
					lastX = event.getX();
				}
				return true;
			case MotionEvent.ACTION_UP:
				trackVelocity(event);
				if (dragging) {
					velocityTracker.computeCurrentVelocity(1000, maximumVelocity);
					int velocity = (int) velocityTracker.getXVelocity();
					if (Math.abs(velocity) > minimumVelocity) {
						flingLastX = 0;
						scroller.fling(0, 0, -velocity, 0, Integer.MIN_VALUE, Integer.MAX_VALUE, 0, 0);
						postOnAnimation(flingRunnable);
					}
				} else {
					clickItemAt(downX, downY);
				}
				endTouch();
				return true;
			case MotionEvent.ACTION_CANCEL:
				endTouch();
				return true;
			default:
				return true;
		}
	}

	private void startTouch(MotionEvent event) {
		scroller.abortAnimation();
		removeCallbacks(flingRunnable);
		downX = event.getX();
		downY = event.getY();
		lastX = downX;
		dragging = false;
	}

	/**
	 * A move beyond the touch slop starts a drag, which scrolls from the slop on.
	 */
	private void startDragAfterSlop(MotionEvent event) {
		float x = event.getX();
		if (!dragging && Math.abs(x - downX) > touchSlop) {
			dragging = true;
			lastX = x > downX ? downX + touchSlop : downX - touchSlop;
			getParent().requestDisallowInterceptTouchEvent(true);
		}
	}

	private void trackVelocity(MotionEvent event) {
		if (velocityTracker == null) {
			velocityTracker = VelocityTracker.obtain();
		}
		velocityTracker.addMovement(event);
	}

	private void endTouch() {
		dragging = false;
		if (velocityTracker != null) {
			velocityTracker.recycle();
			velocityTracker = null;
		}
	}

	private void clickItemAt(float x, float y) {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (x >= child.getLeft() && x < child.getRight() && y >= child.getTop() && y < child.getBottom()) {
				int position = firstPosition + i;
				performItemClick(child, position, adapter.getItemId(position));
				return;
			}
		}
	}
}
