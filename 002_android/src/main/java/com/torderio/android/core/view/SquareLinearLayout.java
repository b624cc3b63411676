/*
 * Makes a LinearLayout square by measuring its height against the width constraint.
 */
package com.torderio.android.core.view;

import android.content.Context;
import android.widget.LinearLayout;

/**
 * A LinearLayout as tall as it is wide: a cell of the home grid, whose column sets the width.
 */
public class SquareLinearLayout extends LinearLayout {

	public SquareLinearLayout(Context context) {
		super(context);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Passing the width spec twice turns an exact 120px width into a 120px height as well.
		super.onMeasure(widthMeasureSpec, widthMeasureSpec);
	}
}
