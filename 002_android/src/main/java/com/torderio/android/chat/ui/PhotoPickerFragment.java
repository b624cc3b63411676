/*
 * Shows the device's photos in a horizontally scrolling strip inside a dialog, newest first, and
 * reports the one the user taps on the EventBus. setContentView builds the strip through getView,
 * which pairs a PhotoAdapter with a CursorLoader over MediaStore images. The loader callbacks swap
 * each new cursor into the adapter, and bindView has Picasso load each cell from its row's content
 * URI. A tap posts the row id and closes the dialog. The dialog's size depends on the orientation
 * read in initVariables.
 */
package com.torderio.android.chat.ui;

import android.content.ContentUris;
import android.content.Context;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import com.torderio.android.chat.commons.ColorParser;
import com.torderio.android.chat.model.Event;
import com.torderio.android.chat.widget.SquaredImageView;
import de.greenrobot.event.EventBus;
import com.torderio.android.core.utility.Util;
import com.torderio.android.core.view.hlistview.AbsHListView;
import com.torderio.android.core.view.hlistview.AdapterView;
import com.torderio.android.core.view.hlistview.HListView;
import com.squareup.picasso.Picasso;

public class PhotoPickerFragment extends BaseDialogFragment implements
		AdapterView.OnItemClickListener {

	/**
	 * Set once in initVariables. getWidth and getHeight compare against it, so they rely on
	 * initVariables having run first.
	 */
	private int orientation;
	private PhotoAdapter adapter;
	private LoaderManager.LoaderCallbacks<Cursor> mCursorCallbacks;

	public static PhotoPickerFragment newInstance() {
		return new PhotoPickerFragment();
	}

	private class ViewHolder {
		SquaredImageView photo;
	}

	/**
	 * Starts with no cursor, so rows appear only after onLoadFinished swaps one in.
	 */
	private class PhotoAdapter extends CursorAdapter {

		public PhotoAdapter(Context context) {
			super(context, null, 0);
		}

		@SuppressWarnings("deprecation")
		@Override
		public void bindView(View view, final Context context, Cursor cursor) {
			// Only _ID is projected, so the row id is the only value read. Appending it to the
			// external images URI gives a content URI Picasso can load; for example, id 42 gives a
			// URI ending in /42.
			long id = cursor
					.getLong(cursor
							.getColumnIndex(android.provider.MediaStore.Images.Media._ID));
			Uri uri = ContentUris
					.withAppendedId(
							android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
							id);
			// The holder was attached in newView, so a recycled view reuses its image view instead
			// of building children again.
			ViewHolder holder = (ViewHolder) view.getTag();
			// A gray placeholder shows while the photo loads. Loading into a recycled view
			// replaces any earlier Picasso request on that view.
			Picasso.with(context)
					.load(uri)
					.placeholder(
							new ColorDrawable(ColorParser
									.parseColor(ColorParser.COLOR_GRAY)))
					.into(holder.photo);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			LinearLayout parentView = new LinearLayout(context);
			parentView.setLayoutParams(new AbsHListView.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

			ViewHolder holder = new ViewHolder();
			holder.photo = new SquaredImageView(context);
			// Each cell is half the display height wide; on a display 1920 px tall that is 960 px.
			// Centre-crop lets photos of any aspect fill the cell.
			holder.photo.setLayoutParams(new LinearLayout.LayoutParams(
					Util.getDisplayHeight(mContext) / 2,
					ViewGroup.LayoutParams.WRAP_CONTENT));
			holder.photo.setScaleType(ImageView.ScaleType.CENTER_CROP);
			parentView.addView(holder.photo);
			parentView.setTag(holder);
			return parentView;
		}

		@Override
		public int getCount() {
			// Reports zero items until the loader delivers a cursor, and again after onLoaderReset
			// clears it.
			return getCursor() == null ? 0 : super.getCount();
		}

	}

	@SuppressWarnings("deprecation")
	public View getView(final Context context, LoaderManager loaderManager) {
		HListView listView = new HListView(context);
		listView.setLayoutParams(new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		adapter = new PhotoAdapter(context);
		listView.setDividerWidth(Util.convertDPToPixels(mContext, 4));
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);

		mCursorCallbacks = new LoaderManager.LoaderCallbacks<Cursor>() {

			@Override
			public Loader<Cursor> onCreateLoader(int id, Bundle args) {
				String[] PROJECTION = new String[] {
						android.provider.MediaStore.Images.Media._ID
				};
				return new CursorLoader(
						context,
						android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
						PROJECTION,
						null,
						null,
						android.provider.MediaStore.Images.Media.DATE_ADDED
								+ " DESC");
			}

			@Override
			public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
				adapter.swapCursor(cursor);
			}

			@Override
			public void onLoaderReset(Loader<Cursor> loader) {
				adapter.swapCursor(null);
			}

		};
		// Uses loader id 1. If a loader with that id already exists, initLoader reuses it and
		// delivers its current cursor rather than querying again.
		loaderManager.initLoader(1, null, mCursorCallbacks);

		return listView;
	}

	@Override
	protected void initVariables() {
		orientation = Util.getScreenOrientation(mContext);
	}

	@Override
	protected void loadData() {

	}

	@Override
	protected View getAnchor() {
		return null;
	}

	@Override
	protected int getWidth() {
		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			// In landscape the dialog is three quarters of the display width, so 1920 gives 1440.
			// In portrait it takes the full width.
			return Util.getDisplayWidth(mContext) * 3 / 4;
		}
		return Util.getDisplayWidth(mContext);
	}

	@Override
	protected int getYPos() {
		return 0;
	}

	@Override
	protected int getHeight() {
		// Landscape gets half the display height and portrait a third; for example, a height of
		// 1920 gives 960 or 640.
		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			return Util.getDisplayHeight(mContext) / 2;
		}
		return Util.getDisplayHeight(mContext) / 3;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// CursorAdapter takes the item id from the _id column, so this is the same MediaStore id
		// that bindView appended to the images URI.
		EventBus.getDefault().post(new Event.SelectPhotoEvent(id));
		dismiss();
	}

	@Override
	protected View setContentView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return getView(mContext, getLoaderManager());
	}
	
	@Override
	protected String getWindowBackground() {
		return daoManager.getImageByName("com_torderio_black_transparent_window.9.png");
	}

}
