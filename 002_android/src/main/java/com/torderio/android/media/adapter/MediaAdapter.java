/*
 * Adapts a list of Media to thumbnail cells. getView reuses or creates a PhotoImageView and has
 * Picasso load the thumb into it, from a file path or a URL depending on isFromLocal.
 */
package com.torderio.android.media.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView.ScaleType;

import com.squareup.picasso.Picasso;
import com.torderio.android.core.entity.Media;
import com.torderio.android.media.widget.PhotoImageView;

import java.io.File;
import java.util.List;

/**
 * Grid cells of photos: each shows the photo's thumbnail, read from a file when isFromLocal,
 * else from its URL.
 */
public class MediaAdapter extends ArrayAdapter<Media> {

	/**
	 * Chosen once per adapter, so every thumb is then either a file path or a URL.
	 */
	private boolean isFromLocal;

	public MediaAdapter(Context context, List<Media> objects, boolean isFromLocal) {
		super(context, 0, objects);
		this.isFromLocal = isFromLocal;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Recycled cells are always PhotoImageViews, because getView creates no other view.
		PhotoImageView imgThumb = (PhotoImageView) convertView;
		if (imgThumb == null) {
			imgThumb = new PhotoImageView(getContext());
			imgThumb.setScaleType(ScaleType.CENTER_CROP);
			// A grid child needs AbsListView layout params.
			imgThumb.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
					AbsListView.LayoutParams.MATCH_PARENT));
		}
		String thumb = getItem(position).getThumb();
		// The placeholder keeps the cell grey while the thumbnail loads or when it fails.
		ColorDrawable placeholder = new ColorDrawable(Color.parseColor("#8e8e93"));
		if (isFromLocal) {
			// Picasso cancels an earlier load into a recycled view, so a scrolled cell is not
			// overwritten by its previous item's late thumbnail.
			Picasso.with(getContext()).load(new File(thumb)).placeholder(placeholder).error(placeholder)
					.into(imgThumb);
		} else {
			Picasso.with(getContext()).load(thumb).placeholder(placeholder).error(placeholder).into(imgThumb);
		}
		return imgThumb;
	}
}
