/*
 * Builds a short toast whose view is white, centred 14sp text on a rounded translucent dark box.
 */
package com.torderio.android.core.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

import com.torderio.android.core.utility.DeviceUtil;
import com.torderio.android.core.utility.Util;

/**
 * The SDK's toast: a short message in a rounded dark box near the bottom of the screen.
 */
public class TordeRioToast extends Toast {

	public TordeRioToast(Context context, String message) {
		super(context);
		int padding = DeviceUtil.convertDpToPixel(context, 10);

		GradientDrawable background = new GradientDrawable();
		background.setColor(Color.parseColor("#CC333333"));
		background.setCornerRadius(DeviceUtil.convertDpToPixel(context, 6));

		TextView text = new TextView(context);
		text.setText(message);
		text.setTextColor(Color.WHITE);
		text.setTextSize(14);
		text.setGravity(Gravity.CENTER);
		// The sides get twice the padding: if 10dp is 30px, the text is inset 60px left and right
		// and 30px top and bottom.
		text.setPadding(2 * padding, padding, 2 * padding, padding);
		Util.setViewBackground(text, background);

		// This replaces the toast's own view; it appears only once the caller calls show().
		setView(text);
		setDuration(Toast.LENGTH_SHORT);
	}
}
