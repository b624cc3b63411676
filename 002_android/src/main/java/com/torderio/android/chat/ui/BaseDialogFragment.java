/*
 * Template for panels shown as title-less dialogs that maps fragment lifecycle steps to abstract
 * hooks. When the dialog starts, the base decodes the subclass's background and sizes the window.
 * It then places the window relative to an anchor view or the bottom edge. mContext and daoManager
 * are shared with subclasses and are set before any hook runs.
 */
package com.torderio.android.chat.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.NinePatch;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import android.support.v4.app.DialogFragment;
import com.torderio.android.chat.model.DaoManager;
import com.torderio.android.core.utility.Util;

/**
 * A picker panel shown as a dialog over the conversation. Hooks, in the order they run:
 * initVariables (onCreate, mContext and daoManager set), setContentView (onCreateView), loadData
 * (onActivityCreated, the view exists), then getWindowBackground, getWidth, getHeight, getAnchor
 * and getYPos size and place the window when it shows (onStart): right above the anchor when
 * there is one, else across the bottom of the screen, getYPos pixels up from it.
 */
public abstract class BaseDialogFragment extends DialogFragment {

	protected Context mContext;
	protected DaoManager daoManager;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Theme 0 keeps the default dialog theme and only drops the title bar.
		setStyle(DialogFragment.STYLE_NO_TITLE, 0);
		mContext = getActivity();
		daoManager = DaoManager.getInstance(mContext);
		// Runs last so that a subclass can already use mContext and daoManager.
		initVariables();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return setContentView(inflater, container, savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		loadData();
	}

	@Override
	public void onStart() {
		super.onStart();
		// No dialog exists when the fragment is embedded instead of shown as a dialog, so there is
		// no window to style.
		if (getDialog() == null) {
			return;
		}
		Window window = getDialog().getWindow();
		window.setBackgroundDrawable(createBackground(getWindowBackground()));
		window.setLayout(getWidth(), getHeight());

		WindowManager.LayoutParams params = window.getAttributes();
		View anchor = getAnchor();
		// An anchor not yet attached to a window has no screen position, so it falls back to
		// bottom placement.
		if (anchor != null && anchor.getWindowToken() != null) {
			// The panel's bottom edge meets the anchor's top edge.
			int[] location = new int[2];
			anchor.getLocationOnScreen(location);
			params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
			// For example, an anchor whose top is at screen y 900 with a 400-pixel panel gives y
			// 500. An anchor at y 300 clamps y to 0, so the panel then overlaps the anchor.
			params.y = Math.max(0, location[1] - getHeight());
		} else {
			params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
			// With bottom gravity, y counts upward from the screen's bottom edge.
			params.y = getYPos();
		}
		// An x of 0 under CENTER_HORIZONTAL leaves the window centred.
		params.x = 0;
		window.setAttributes(params);
	}

	/** A base64 image from the Image table; a nine-patch stretches as one. */
	private Drawable createBackground(String base64) {
		Bitmap bitmap = Util.decodeBitmapFromBase64(base64);
		// A chunk exists only when the image was encoded as a nine-patch. Any other image becomes
		// a plain BitmapDrawable stretched as a whole.
		byte[] chunk = bitmap.getNinePatchChunk();
		if (chunk != null && NinePatch.isNinePatchChunk(chunk)) {
			// The empty Rect gives the background no padding.
			return new NinePatchDrawable(mContext.getResources(), bitmap, chunk, new Rect(), null);
		}
		return new BitmapDrawable(mContext.getResources(), bitmap);
	}

	/** Reads the arguments and sets up what the content needs; mContext is set. */
	protected abstract void initVariables();

	/** Starts loading what the content shows; its view exists. */
	protected abstract void loadData();

	/** The view the panel sits right above, or null for the bottom of the screen. */
	protected abstract View getAnchor();

	/** Window width in pixels. */
	protected abstract int getWidth();

	/** Window height in pixels. */
	protected abstract int getHeight();

	/** Without an anchor: how far up from the bottom of the screen the panel sits, in pixels. */
	protected abstract int getYPos();

	/** The window background: base64 image text from the Image table. */
	protected abstract String getWindowBackground();

	/**
	 * Returns the panel's content, which onCreateView hands to the fragment unchanged.
	 */
	protected abstract View setContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);
}
