/*
 * Shows each color string in the list as a 96 by 48 dp swatch, painted as the background of an
 * image view with the color ColorParser reads from that string. The cell is built once per
 * recycled view and its ImageView is kept in the tag-held holder, so rebinding only repaints the
 * background.
 */
package com.torderio.android.chat.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.torderio.android.chat.commons.ColorParser;
import com.torderio.android.core.utility.Util;

import java.util.List;

public class ColorPickerAdapter extends ArrayAdapter<String> {
    private Context context;

    public ColorPickerAdapter(Context context, int resource, List<String> objects) {
        super(context, resource, objects);
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        if (convertView == null) {
            LinearLayout root = new LinearLayout(context);
            root.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            holder = new ViewHolder();

            holder.colorView = new ImageView(context);
            holder.colorView.setLayoutParams(new LinearLayout.LayoutParams(Util.convertDPToPixels(context, 96),
                                             Util.convertDPToPixels(context, 48)));
            // Not focusable, so focus and clicks stay with the list item itself.
            holder.colorView.setFocusable(false);
            root.addView(holder.colorView);

            convertView = root;

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Runs on every bind, so a recycled swatch always shows the color at its current position.
        holder.colorView.setBackgroundColor(ColorParser.parseColor(getItem(position)));
        return convertView;
    }

    private class ViewHolder {
        ImageView colorView;
    }
}
