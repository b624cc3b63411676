/*
 * Calls the listener when scrolling comes to rest with the first row at the top of a non-empty
 * list, which suits chat lists that load older items upward.
 */
package com.torderio.android.chat.widget;

import android.util.Log;
import android.widget.AbsListView;

public class ReverseEndlessScrollListener implements AbsListView.OnScrollListener {
	private int currentTotalItem = 0;
	private int currentFirstVisibleItem = 0;
	private int currentScrollState;

	private ReverseLoadMoreListener listener;

	public interface ReverseLoadMoreListener {
		public void onReverseLoadMore();
	}

	public ReverseEndlessScrollListener(ReverseLoadMoreListener listener) {
		this.listener = listener;
	}

	/**
	 * Only records the latest positions; the load decision waits until scrolling stops.
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		currentTotalItem = totalItemCount;
		currentFirstVisibleItem = firstVisibleItem;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
        currentScrollState = scrollState;
        // There is no flag against repeat calls, so every stop at the top calls the listener
        // again.
        if (currentFirstVisibleItem == 0 && currentTotalItem > 0 && currentScrollState == SCROLL_STATE_IDLE ) {
        	Log.d("LOAD MORE", "loadmore");
        	if (listener != null){
        		listener.onReverseLoadMore();
        	}
        }
	}
}
