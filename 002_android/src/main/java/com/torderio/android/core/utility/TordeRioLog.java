/*
 * Thin static wrapper over android.util.Log with one pair of methods for each level: debug, error,
 * info, wtf, verbose and warning. Every call first checks the shared LOG flag, so that one flag
 * silences all levels at once. The plain overload tags messages with a fixed tag. The Context
 * overload tags them with the simple class name of the context passed in, so a null context
 * throws.
 */
package com.torderio.android.core.utility;

import android.content.Context;
import android.util.Log;

public final class TordeRioLog {

	/**
	 * Shared tag used by every overload that takes no Context.
	 */
	private static final String TAG = "TordeRioLog";
	/**
	 * Starts true and nothing in this class assigns it afterwards; each method reads it before it
	 * logs anything.
	 */
	private static boolean LOG = true;

	// ========================================================================
	// debug methods

	public static void d(String msg) {
		if (LOG)
			Log.d(TAG, msg);
	}

	/**
	 * The tag comes from the runtime class, so a subclass logs under its own class name rather
	 * than under TAG.
	 */
	public static void d(Context context, String msg) {
		if (LOG)
			Log.d(context.getClass().getSimpleName(), msg);
	}

	// ========================================================================
	// error methods

	public static void e(String msg) {
		if (LOG)
			Log.e(TAG, msg);
	}

	public static void e(Context context, String msg) {
		if (LOG)
			Log.e(context.getClass().getSimpleName(), msg);
	}

	// ========================================================================
	// info methods

	public static void i(String msg) {
		if (LOG)
			Log.i(TAG, msg);
	}

	public static void i(Context context, String msg) {
		if (LOG)
			Log.i(context.getClass().getSimpleName(), msg);
	}

	// ========================================================================
	// wtf methods

	public static void wtf(String msg) {
		if (LOG)
			Log.wtf(TAG, msg);
	}

	public static void wtf(Context context, String msg) {
		if (LOG)
			Log.wtf(context.getClass().getSimpleName(), msg);
	}

	// ========================================================================
	// verbose methods

	public static void v(String msg) {
		if (LOG)
			Log.v(TAG, msg);
	}

	public static void v(Context context, String msg) {
		if (LOG)
			Log.v(context.getClass().getSimpleName(), msg);
	}

	// ========================================================================
	// warning methods

	public static void w(String msg) {
		if (LOG)
			Log.w(TAG, msg);
	}

	public static void w(Context context, String msg) {
		if (LOG)
			Log.w(context.getClass().getSimpleName(), msg);
	}

}
