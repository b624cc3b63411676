/*
 * Shows each emoticon string as 20 sp brand-colored text inside a clickable grid cell; tapping a
 * cell posts an EmoticonClickEvent carrying that string on the default EventBus. Cells are built
 * in code once and reused through the tag-held holder, so each bind only resets the text and the
 * click listener.
 */
package com.torderio.android.chat.ui.adapter;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torderio.android.chat.commons.ColorParser;
import com.torderio.android.chat.model.Event;
import de.greenrobot.event.EventBus;
import com.torderio.android.core.utility.Util;

import java.util.List;

public class EmoticonsGridAdapter extends ArrayAdapter<String> {
    private Context context;

    public EmoticonsGridAdapter(Context context, int resource, List<String> objects) {
        super(context, resource, objects);
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        if (convertView == null) {
            holder = new ViewHolder();
            LinearLayout root = new LinearLayout(context);
            root.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // The cell background is a selector built by Util from a translucent blue and
            // transparent.
            Util.setViewBackground(root, Util.createButtonColorSelector(context, Color.parseColor(ColorParser.COLOR_BLUE_TRANSPARENT), Color.TRANSPARENT));

            holder.emoticon = new TextView(context);
            holder.emoticon.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            holder.emoticon.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            holder.emoticon.setTextColor(ColorParser.parseColor(ColorParser.COLOR_BRAND));

            root.addView(holder.emoticon);

            convertView = root;

            convertView.setClickable(true);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final String emo = getItem(position);
        holder.emoticon.setText(emo);

        // A new listener is set on every bind so it captures the string now at this position, not
        // the one a recycled cell last showed.
        convertView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                EventBus.getDefault().post(new Event.EmoticonClickEvent(emo));
            }
        });

        return convertView;
    }

    private class ViewHolder {
        TextView emoticon;
    }
}
