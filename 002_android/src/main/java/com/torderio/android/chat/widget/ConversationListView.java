/*
 * Message list whose appended rows fade in. addRow only appends to the list given to setData and
 * notifies the adapter, so that list must be the one the adapter displays. Both setData and an
 * adapter must be set before addRow. After adding, it waits for the next pre-draw, finds the new
 * row's view and animates its alpha. The listener's start and end calls bracket the whole step,
 * even when no view is found.
 */
package com.torderio.android.chat.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.torderio.android.chat.item.MessageItem;
import com.torderio.android.chat.ui.adapter.ConversationAdapter;

import java.util.List;

/**
 * The conversation's message list: addRow appends a message row to the data the adapter shows and
 * fades the new row in, telling the listener when that starts and ends.
 */
public class ConversationListView extends ListView {
	/**
	 * Fade length in milliseconds.
	 */
	private static final long ROW_ADDITION_DURATION = 300;

	private List<MessageItem> data;
	private OnRowAdditionAnimationListener rowAdditionAnimationListener;

	public ConversationListView(Context context) {
		super(context);
	}

	public void setData(List<MessageItem> data) {
		this.data = data;
	}

	public void setRowAdditionAnimationListener(OnRowAdditionAnimationListener listener) {
		this.rowAdditionAnimationListener = listener;
	}

	public void addRow(MessageItem item) {
		if (rowAdditionAnimationListener != null) {
			rowAdditionAnimationListener.onRowAdditionAnimationStart();
		}

		data.add(item);
		// The new item is always last, so its data position is the size minus one.
		final int dataPosition = data.size() - 1;
		ConversationAdapter adapter = getConversationAdapter();
		// The id is registered before notifying, so the adapter already knows it when the rows are
		// rebuilt.
		adapter.addStableIdForDataAtPosition(dataPosition);
		adapter.notifyDataSetChanged();

		// the adapter position counts the header rows in front of the data
		final int position = dataPosition + getHeaderViewsCount();
		// once the list has laid the new row out, before it is drawn
		getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
			@Override
			public boolean onPreDraw() {
				// Removed first so that this listener runs for one frame only and each row fades
				// once.
				getViewTreeObserver().removeOnPreDrawListener(this);
				// Child views count from the first visible row. For example, position 42 with row
				// 38 first visible is child 4. A row outside the visible range gives null, and the
				// end call still fires so the listener is not left waiting.
				View row = getChildAt(position - getFirstVisiblePosition());
				if (row == null) {
					endRowAddition();
					return true;
				}
				row.setAlpha(0f);
				row.animate().alpha(1f).setDuration(ROW_ADDITION_DURATION).withEndAction(new Runnable() {
					@Override
					public void run() {
						endRowAddition();
					}
				});
				// Returning true lets the frame draw.
				return true;
			}
		});
	}

	private void endRowAddition() {
		if (rowAdditionAnimationListener != null) {
			rowAdditionAnimationListener.onRowAdditionAnimationEnd();
		}
	}

	/**
	 * The list has a header, so getAdapter gives the adapter wrapped with it.
	 */
	private ConversationAdapter getConversationAdapter() {
		ListAdapter adapter = getAdapter();
		if (adapter instanceof HeaderViewListAdapter) {
			adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
		}
		// The cast throws ClassCastException when the adapter is not a ConversationAdapter.
		return (ConversationAdapter) adapter;
	}
}
