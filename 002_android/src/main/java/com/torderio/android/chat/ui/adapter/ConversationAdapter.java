/*
 * Lists chat messages, with each MessageItem building its own row and naming its view type; one
 * view type is declared per MessageType constant. An item-to-number map is kept alongside.
 * updateStableIds renumbers all current items from zero, and addStableIdForDataAtPosition gives
 * one item the next number.
 */
package com.torderio.android.chat.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.torderio.android.chat.item.MessageItem;
import com.torderio.android.chat.item.MessageType;

import java.util.HashMap;
import java.util.List;

public class ConversationAdapter extends ArrayAdapter<MessageItem> {
    private HashMap<MessageItem, Integer> mIdMap = new HashMap<MessageItem, Integer>();
    private int mCounter;

    public ConversationAdapter(Context context, int textViewResourceId, List<MessageItem> objects) {
        super(context, textViewResourceId, objects);
        updateStableIds();
    }

    public void updateStableIds() {
        mIdMap.clear();
        mCounter = 0;
        for (int i = 0; i < getCount(); ++i) {
            mIdMap.put(getItem(i), mCounter++);
        }
    }

    public void addStableIdForDataAtPosition(int position) {
        // Pre-increments the counter, so after updateStableIds on three items (ids 0, 1, 2,
        // counter 3) the next added item gets 4.
        mIdMap.put(getItem(position), ++mCounter);
    }

    @Override
    public boolean hasStableIds() {
        // getItemId gives positions, which change when a row is inserted above
        return false;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public int getItemViewType(int position) {
        // ListView expects each value here to lie between 0 and getViewTypeCount() minus 1.
        return getItem(position).getViewType();
    }

    @Override
    public int getViewTypeCount() {
        return MessageType.values().length;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        return getItem(i).getView(view);
    }
}
