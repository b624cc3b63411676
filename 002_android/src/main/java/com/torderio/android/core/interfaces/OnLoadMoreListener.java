/*
 * Adds no behaviour of its own: the constructor hands the listener to the parent, which keeps all
 * paging state.
 */
package com.torderio.android.core.interfaces;

/**
 * LoadMoreScrollListener under the name some screens use: the same listener, asking for the next
 * page the same way. OnLoadMoreListener.LoadMoreListener is LoadMoreScrollListener.LoadMoreListener.
 */
public class OnLoadMoreListener extends LoadMoreScrollListener {

	public OnLoadMoreListener(LoadMoreListener listener) {
		super(listener);
	}
}
