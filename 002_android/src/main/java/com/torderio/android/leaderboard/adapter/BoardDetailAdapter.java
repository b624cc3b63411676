/*
 * Renders one leaderboard's player rows for a list view, building every row in code instead of
 * inflating a layout. getView builds a row only when no recycled view is passed and keeps the
 * row's child views in a ViewHolder tag. It then binds the player at that position: a medal image
 * for ranks 1 to 3 or a plain "N." rank, a network avatar with a letter or stored fallback, the
 * name, and a points line. The pixel row height is stored in a field when a row is first built,
 * and later binds reuse it to size letter avatars. Stored images come from DaoManager and the
 * points unit from TordeRioPreferences; both are fetched once in the constructor.
 */
package com.torderio.android.leaderboard.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torderio.android.chat.model.DaoManager;
import com.torderio.android.core.data.TordeRioVolley;
import com.torderio.android.core.utility.ColorGenerator;
import com.torderio.android.core.utility.DeviceUtil;
import com.torderio.android.core.utility.TordeRioPreferences;
import com.torderio.android.core.utility.ResourceUtil;
import com.torderio.android.core.utility.Util;
import com.torderio.android.core.view.CircularNetworkImageView;
import com.torderio.android.core.view.TextDrawable;
import com.torderio.android.leaderboard.entity.BoardPlayer;

import java.util.ArrayList;

public class BoardDetailAdapter extends BaseAdapter {
    private Context context;
    private ArrayList<BoardPlayer> arrPlayer;
    private DaoManager daoManager;
    private TordeRioPreferences pref;
    /**
     * Pixel height for 64 dp. It is assigned only while a new row is being built and is read again
     * in the bind step to size letter avatars, so it is already set by the time any recycled row
     * arrives.
     */
    private int height;

    private ColorGenerator colorGenerator;
    // the stored avatar, decoded when a row is built; rows with an avatar URL reuse it
    private Bitmap defaultAvatar;

    /**
     * Holds the child views of one built row, so a recycled row can be rebound without searching
     * its children.
     */
    private class ViewHolder {
        private ImageView imgRank;
        private TextView txtRank;
        private CircularNetworkImageView imgAvatar;
        private TextView txtName;
        private TextView txtDetail;
        private View line;
    }

    /**
     * Keeps a reference to the caller's list rather than a copy, so getCount and getItem follow
     * later changes to it once notifyDataSetChanged is called.
     */
    public BoardDetailAdapter(Context context, ArrayList<BoardPlayer> datta) {
        this.context = context;
        this.arrPlayer = datta;
        daoManager = DaoManager.getInstance(this.context);
        pref = TordeRioPreferences.getInstance().init(this.context);
        colorGenerator = ColorGenerator.DEFAULT;
    }

    @Override
    public int getCount() {
        return arrPlayer.size();
    }

    @Override
    public BoardPlayer getItem(int position) {
        return arrPlayer.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Uses the position as the id, so an id stays tied to a player only while the list order
        // does not change.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        ViewHolder holder = null;
        if (v == null) {
            String COLOR_TEXT = "#292F33";
            String COLOR_LINE = "#e8eaf1";

            // The rank column is half this height, 32 dp square. The name and detail lines are 32
            // dp each and stack to fill the 64 dp avatar box.
            height = DeviceUtil.convertDpToPixel(context, 64);
            int padding = DeviceUtil.convertDpToPixel(this.context, 8);

            RelativeLayout root = new RelativeLayout(context);
            root.setLayoutParams(new AbsListView.LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

            holder = new ViewHolder();

            holder.imgRank = new ImageView(this.context);
            // Each anchored child gets a generated id because the RIGHT_OF, BELOW and ALIGN_BOTTOM
            // rules below refer to views by id. The divider needs none, since nothing anchors to
            // it.
            ResourceUtil.setViewId(holder.imgRank);

            RelativeLayout.LayoutParams lpRankImg = new RelativeLayout.LayoutParams(
                    height / 2, height / 2);
            lpRankImg.setMargins(padding, 0, 0, 0);
            lpRankImg.addRule(RelativeLayout.CENTER_VERTICAL);
            holder.imgRank.setLayoutParams(lpRankImg);

            // Has the same size, margin and vertical centring as imgRank and no horizontal rule,
            // so the number sits on top of the medal image. Adding it after imgRank keeps it drawn
            // above the medal.
            holder.txtRank = new TextView(this.context);
            ResourceUtil.setViewId(holder.txtRank);
            holder.txtRank.setTextSize(13);
            holder.txtRank.setTextColor(Color.WHITE);
            holder.txtRank.setGravity(Gravity.CENTER);
            RelativeLayout.LayoutParams lpRankTxt = new RelativeLayout.LayoutParams(
                    height / 2, height / 2);
            lpRankTxt.setMargins(padding, 0, 0, 0);
            lpRankTxt.addRule(RelativeLayout.CENTER_VERTICAL);
            holder.txtRank.setLayoutParams(lpRankTxt);

            holder.imgAvatar = new CircularNetworkImageView(context);
            ResourceUtil.setViewId(holder.imgAvatar);
            holder.imgAvatar.setPadding(padding, padding, padding, padding);
            RelativeLayout.LayoutParams lpAvatar = new RelativeLayout.LayoutParams(
                    height, height);
            lpAvatar.addRule(RelativeLayout.RIGHT_OF, holder.imgRank.getId());
            holder.imgAvatar.setLayoutParams(lpAvatar);
            // Decoded again for every newly built row. The string form of the fetched image is
            // read as Base64 data.
            defaultAvatar = ResourceUtil.decodeBitmapFromBase64(daoManager
                    .getImageByName("com_torderio_default_avatar.png").toString());
            holder.imgAvatar.setDefaultImageResId(defaultAvatar);
            holder.imgAvatar.setErrorImageResId(defaultAvatar);

            holder.txtName = new TextView(this.context);
            ResourceUtil.setViewId(holder.txtName);
            // Bottom gravity pushes the name down onto the detail line, so the two read as one
            // block centred in the 64 dp row.
            holder.txtName.setGravity(Gravity.BOTTOM);
            holder.txtName.setTextSize(14);
            holder.txtName.setTextColor(Color.parseColor(COLOR_TEXT));
            holder.txtName.setTypeface(holder.txtName.getTypeface(),
                    Typeface.BOLD);
            RelativeLayout.LayoutParams lpName = new RelativeLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, height / 2);
            lpName.addRule(RelativeLayout.RIGHT_OF, holder.imgAvatar.getId());
            holder.txtName.setLayoutParams(lpName);

            holder.txtDetail = new TextView(this.context);
            ResourceUtil.setViewId(holder.txtDetail);
            holder.txtDetail.setTextSize(14);
            holder.txtDetail.setTextColor(Color.parseColor(COLOR_TEXT));
            RelativeLayout.LayoutParams lpDetail = new RelativeLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, height / 2);
            lpDetail.addRule(RelativeLayout.RIGHT_OF, holder.imgAvatar.getId());
            lpDetail.addRule(RelativeLayout.BELOW, holder.txtName.getId());
            holder.txtDetail.setLayoutParams(lpDetail);

            holder.line = new View(this.context);
            holder.line.setBackgroundColor(Color.parseColor(COLOR_LINE));
            RelativeLayout.LayoutParams lpLine = new RelativeLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT,
                    DeviceUtil.convertDpToPixel(this.context, 1));
            // Aligning the 1 dp divider with the avatar's bottom edge and starting it right of the
            // avatar puts it under the text only, not under the rank or the picture.
            lpLine.addRule(RelativeLayout.ALIGN_BOTTOM, holder.imgAvatar.getId());
            lpLine.addRule(RelativeLayout.RIGHT_OF, holder.imgAvatar.getId());
            holder.line.setLayoutParams(lpLine);

            root.addView(holder.imgRank);
            root.addView(holder.txtRank);
            root.addView(holder.imgAvatar);
            root.addView(holder.txtName);
            root.addView(holder.txtDetail);
            root.addView(holder.line);

            v = root;
            v.setTag(holder);
        } else {
            holder = (ViewHolder) v.getTag();
        }

        BoardPlayer item = arrPlayer.get(position);
        // Reset to white on every bind because a recycled row may still carry the dark colour set
        // for ranks beyond 3.
        holder.txtRank.setTextColor(Color.WHITE);
        if (item.getRank() == 1) {
            holder.imgRank.setVisibility(View.VISIBLE);
            ResourceUtil.setImageBitmap(holder.imgRank, daoManager,
                    "ic_top1.png");
            holder.txtRank.setText(String.valueOf(item.getRank()));
        } else if (item.getRank() == 2) {
            holder.imgRank.setVisibility(View.VISIBLE);
            ResourceUtil.setImageBitmap(holder.imgRank, daoManager,
                    "ic_top2.png");
            holder.txtRank.setText(String.valueOf(item.getRank()));
        } else if (item.getRank() == 3) {
            holder.imgRank.setVisibility(View.VISIBLE);
            ResourceUtil.setImageBitmap(holder.imgRank, daoManager,
                    "ic_top3.png");
            holder.txtRank.setText(String.valueOf(item.getRank()));
        } else {
            // INVISIBLE rather than GONE keeps the rank column's width, so the avatar anchored
            // RIGHT_OF it lines up with the medal rows.
            holder.imgRank.setVisibility(View.INVISIBLE);
            holder.txtRank.setTextColor(Color.parseColor("#292F33"));
            // For example, rank 7 becomes "7."; a rank of 0 or below also lands in this branch.
            holder.txtRank.setText(String.format(FORMAT_RANK, item.getRank()));
        }

        // A player without an avatar URL gets a round letter image as both placeholder and error
        // image. For example, "mai" gives "M", and a null or empty name gives "A".
        if (item.getAvatar() == null || TextUtils.isEmpty(item.getAvatar())) {
            String text = "A";
            if (item.getFullName() != null
                    && !TextUtils.isEmpty(item.getFullName())) {
                text = item.getFullName().substring(0, 1).toUpperCase();
            }
            // Sized from the height field so it fills the 64 dp avatar box. The colour is picked
            // by ColorGenerator from the letter itself.
            TextDrawable defaultDrawable = TextDrawable
                    .builder().beginConfig().width(height).height(height)
                    .endConfig().buildRound(text, colorGenerator.getColor(text));

            // drawableToBitmap is called once here and once for the error image, giving two
            // separate bitmaps.
            holder.imgAvatar
                    .setDefaultImageResId(Util.drawableToBitmap(defaultDrawable));
            holder.imgAvatar
                    .setErrorImageResId(Util.drawableToBitmap(defaultDrawable));
        } else {
            // A reused row may still hold an earlier player's letter avatar.
            holder.imgAvatar.setDefaultImageResId(defaultAvatar);
            holder.imgAvatar.setErrorImageResId(defaultAvatar);
        }

        // Called for every row, including rows whose avatar is null or empty, using the shared
        // image loader from TordeRioVolley.
        holder.imgAvatar.setImageUrl(item.getAvatar(),
                TordeRioVolley.getImageLoader());
        holder.txtName.setText(item.getFullName());
        // For example, 120 points with a unit of "pts" gives "120 pts".
        holder.txtDetail.setText(String.format(FORMAT_DETAIL, item.getPoint(),
                pref.getPointUnit()));
        return v;
    }

    /**
     * %1$d needs an integer value; any other type makes String.format throw
     * IllegalFormatConversionException.
     */
    private static final String FORMAT_DETAIL = "%1$d %2$s";
    private static final String FORMAT_RANK = "%1$d.";
}
