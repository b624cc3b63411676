/*
 * Builds a title-less, centred progress dialog: a rounded translucent box holding an indeterminate
 * spinner and, when the message is non-empty, a white caption below it.
 */
package com.torderio.android.core.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.torderio.android.core.utility.DeviceUtil;
import com.torderio.android.core.utility.Util;

/**
 * A waiting dialog: a spinning wheel, with a message under it when one is given.
 */
public class TordeRioProgress extends Dialog {

	public TordeRioProgress(Context context) {
		// A null message leaves the caption out.
		this(context, null);
	}

	public TordeRioProgress(Context context, String message) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// A transparent window leaves only the rounded box visible.
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		int padding = DeviceUtil.convertDpToPixel(context, 16);
		GradientDrawable background = new GradientDrawable();
		// The colour string is ARGB, so the box is partly see-through.
		background.setColor(Color.parseColor("#CC333333"));
		background.setCornerRadius(DeviceUtil.convertDpToPixel(context, 8));

		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setGravity(Gravity.CENTER);
		layout.setPadding(padding, padding, padding, padding);
		Util.setViewBackground(layout, background);

		ProgressBar progressBar = new ProgressBar(context);
		progressBar.setIndeterminate(true);
		layout.addView(progressBar);

		if (!TextUtils.isEmpty(message)) {
			TextView text = new TextView(context);
			text.setText(message);
			text.setTextColor(Color.WHITE);
			text.setGravity(Gravity.CENTER);
			// Half the padding on top separates caption and spinner; if 16dp converts to 48px, the
			// gap is 24px.
			text.setPadding(0, padding / 2, 0, 0);
			layout.addView(text);
		}
		// The dialog appears only when the caller calls show().
		setContentView(layout);
	}
}
