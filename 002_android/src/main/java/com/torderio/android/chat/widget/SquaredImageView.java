/*
 * An ImageView whose measured height always equals its measured width.
 */
package com.torderio.android.chat.widget;

import android.content.Context;
import android.widget.ImageView;

/**
 * An image view as high as it is wide.
 */
public class SquaredImageView extends ImageView {

	public SquaredImageView(Context context) {
		super(context);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// The width the parent allows wins. For example, a cell 200 pixels wide becomes 200 by 200
		// whatever its height spec was.
		setMeasuredDimension(getMeasuredWidth(), getMeasuredWidth());
	}
}
