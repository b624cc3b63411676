/*
 * Turns AbsListView scroll callbacks into paged-load requests: onScroll checks whether the last
 * row is visible and calls the registered listener. The only state is the item count at the last
 * request, kept per instance.
 */
package com.torderio.android.core.interfaces;

import android.widget.AbsListView;

/**
 * For lists that grow downward: asks for the next page when the last row comes into view. It asks
 * once per page: only after the list has grown since the last request (so an empty last page
 * ends the paging).
 */
public class LoadMoreScrollListener implements AbsListView.OnScrollListener {
	private LoadMoreListener listener;
	/**
	 * Starts at -1 so the first non-empty list can trigger a request.
	 */
	private int requestedAtTotal = -1;

	public interface LoadMoreListener {
		public void onLoadMore();
	}

	public LoadMoreScrollListener(LoadMoreListener listener) {
		this.listener = listener;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// Example: 20 rows with rows 12 to 19 visible gives 12 + 8 >= 20 and 20 > -1, so
		// onLoadMore runs and requestedAtTotal becomes 20; no further request comes until the
		// adapter grows, say to 40.
		if (totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount && totalItemCount > requestedAtTotal) {
			requestedAtTotal = totalItemCount;
			if (listener != null) {
				listener.onLoadMore();
			}
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}
}
