/*
 * Reads the given context's display metrics to convert dp and to report the screen size in pixels.
 */
package com.torderio.android.core.utility;

import android.content.Context;
import android.util.DisplayMetrics;

public class DeviceUtil {

	public static int convertDpToPixel(Context context, int dp) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		// Adding 0.5 before the cast rounds to nearest: 11 dp at density 1.5 is 16.5, plus 0.5 is
		// 17.0, giving 17.
		return (int) (dp * metrics.density + 0.5f);
	}

	public static int getScreenWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	public static int getScreenHeight(Context context) {
		return context.getResources().getDisplayMetrics().heightPixels;
	}
}
