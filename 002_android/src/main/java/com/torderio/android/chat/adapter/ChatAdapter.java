/*
 * Adapts the chat home's recent-conversation rows by reusing RecentChatAdapter's views unchanged
 * except for their touch handling.
 */
package com.torderio.android.chat.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.torderio.android.chat.model.TopicEntity;
import com.torderio.android.chat.ui.adapter.RecentChatAdapter;

import java.util.List;

/**
 * The chat home's recent conversations: the rows of RecentChatAdapter. The list itself takes a
 * tap on a row (ChatFragment's item click opens the conversation over the chat home), so the rows
 * do not keep the touch for themselves.
 */
public class ChatAdapter extends RecentChatAdapter {

	public ChatAdapter(Context context, List<TopicEntity> objects) {
		super(context, 0, objects);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = super.getView(position, convertView, parent);
		// Set on every bind, recycled rows included; a clickable row would consume the tap before
		// the ListView's item click listener sees it.
		row.setClickable(false);
		return row;
	}
}
