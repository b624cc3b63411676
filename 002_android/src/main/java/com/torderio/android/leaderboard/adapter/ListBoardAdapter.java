/*
 * Lists the available leaderboards as rows showing an icon loaded from a URL next to the board
 * name, building each row in code. getView builds a RelativeLayout row with a ViewHolder tag only
 * when no recycled view is passed. It then binds the item at that position on every call, so
 * recycled rows pick up the current board's icon and name.
 */
package com.torderio.android.leaderboard.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torderio.android.core.data.TordeRioVolley;
import com.torderio.android.core.utility.DeviceUtil;
import com.torderio.android.core.utility.ResourceUtil;
import com.torderio.android.core.view.CircularNetworkImageView;
import com.torderio.android.leaderboard.entity.BoardItem;

import java.util.ArrayList;

public class ListBoardAdapter extends BaseAdapter {

    private class ViewHolder {
        private CircularNetworkImageView imgIcon;
        private TextView txtBoard;
        private View line;
    }

    private Context context;
    /**
     * Held by reference, not copied, so changes made to the caller's list show up after
     * notifyDataSetChanged.
     */
    private ArrayList<BoardItem> arrBoards;

    public ListBoardAdapter(Context context, ArrayList<BoardItem> data) {
        this.context = context;
        this.arrBoards = data;
    }

    @Override
    public int getCount() {
        return arrBoards.size();
    }

    @Override
    public BoardItem getItem(int position) {
        return arrBoards.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an id does not follow a board if the list is
        // reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        ViewHolder holder = null;
        if (v == null) {
            String COLOR_TEXT = "#292F33";
            String COLOR_LINE = "#e8eaf1";
            // The icon box is 64 dp square with 8 dp padding on each side, which leaves a 48 dp
            // image area.
            int height = DeviceUtil.convertDpToPixel(context, 64);
            int padding = DeviceUtil.convertDpToPixel(this.context, 8);
            RelativeLayout root = new RelativeLayout(context);
            root.setLayoutParams(new AbsListView.LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

            holder = new ViewHolder();
            holder.imgIcon = new CircularNetworkImageView(context);
            // Ids are needed so the text and divider rules below can anchor RIGHT_OF and
            // ALIGN_BOTTOM to the icon.
            ResourceUtil.setViewId(holder.imgIcon);
            // Plain ViewGroup.LayoutParams carry no rules, so RelativeLayout places the icon at
            // its top-left corner.
            holder.imgIcon
                    .setLayoutParams(new LayoutParams(height,
                            height));
            holder.imgIcon.setPadding(padding, padding, padding, padding);

            holder.txtBoard = new TextView(this.context);
            ResourceUtil.setViewId(holder.txtBoard);
            holder.txtBoard.setTextSize(14);
            holder.txtBoard.setTextColor(Color.parseColor(COLOR_TEXT));
            RelativeLayout.LayoutParams lpBoard = new RelativeLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            // The name is centred vertically in the row, whose height comes from the 64 dp icon
            // because the root wraps its content.
            lpBoard.addRule(RelativeLayout.CENTER_VERTICAL);
            lpBoard.addRule(RelativeLayout.RIGHT_OF, holder.imgIcon.getId());
            holder.txtBoard.setLayoutParams(lpBoard);

            holder.line = new View(this.context);
            holder.line.setBackgroundColor(Color.parseColor(COLOR_LINE));
            RelativeLayout.LayoutParams lpLine = new RelativeLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT,
                    DeviceUtil.convertDpToPixel(this.context, 1));
            // The 1 dp divider runs from the icon's right edge to the end of the row, along the
            // icon's bottom.
            lpLine.addRule(RelativeLayout.RIGHT_OF, holder.imgIcon.getId());
            lpLine.addRule(RelativeLayout.ALIGN_BOTTOM, holder.imgIcon.getId());
            holder.line.setLayoutParams(lpLine);

            root.addView(holder.imgIcon);
            root.addView(holder.txtBoard);
            root.addView(holder.line);

            v = root;
            v.setTag(holder);
        } else {
            holder = (ViewHolder) v.getTag();
        }
        BoardItem item = arrBoards.get(position);
        // Runs on every call, recycled rows included, which is what replaces the previous board's
        // icon and name.
        holder.imgIcon.setImageUrl(item.getImage(),
                TordeRioVolley.getImageLoader());
        holder.txtBoard.setText(item.getName());
        return v;
    }

}
