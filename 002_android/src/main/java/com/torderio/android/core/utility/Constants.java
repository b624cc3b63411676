/*
 * Holds a single value, read once from the platform build info when the class loads.
 */
package com.torderio.android.core.utility;

import android.os.Build;

public class Constants {

	/**
	 * API level of the device the SDK runs on.
	 */
	public static final int API = Build.VERSION.SDK_INT;
}
