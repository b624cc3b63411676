/*
 * Gives the media grids a square image cell by reusing the chat's SquaredImageView through its
 * context constructor.
 */
package com.torderio.android.media.widget;

import android.content.Context;

import com.torderio.android.chat.widget.SquaredImageView;

/**
 * A photo cell of the media grids: the square image view of the chat's photo picker under the
 * name the media pages use.
 */
public class PhotoImageView extends SquaredImageView {

	public PhotoImageView(Context context) {
		super(context);
	}
}
