/*
 * Builds paths on external storage: one shared folder plus one subfolder per package, along with a
 * stream-copy helper. APP_FOLDER and LOCAL_PHOTO_DIRECTORY are fixed once when the class loads,
 * while getAppFolder and getFolder build fresh File objects on every call. Util relies on
 * getFolder and mkdir for its per-package files.
 */
package com.torderio.android.core.utility;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The SDK's files live on external storage: APP_FOLDER holds what all games share (downloaded
 * images, voice records, the old SDK session) and one folder per game package below it holds that
 * game's saved answers and picked photos.
 */
public class StorageUtil {

	private static final String FOLDER_NAME = "TordeRio";

	/**
	 * Ends with a separator, so a file name can be appended directly.
	 */
	public static final String APP_FOLDER = Environment.getExternalStorageDirectory().getAbsolutePath()
			+ File.separator + FOLDER_NAME + File.separator;

	/**
	 * A format string that takes the package name; ends with a separator.
	 */
	public static final String LOCAL_PHOTO_DIRECTORY = APP_FOLDER + "%s" + File.separator + "photos"
			+ File.separator;

	/**
	 * Name of the session file kept for the older SDK, in APP_FOLDER.
	 */
	public static final String OLD_SDK_SESSION_FILE = "session.old";

	/**
	 * Creates the folder of the given package (and APP_FOLDER).
	 */
	public static boolean mkdir(String packageName) {
		File shared = new File(APP_FOLDER);
		if (!shared.exists())
			shared.mkdirs();
		File folder = getFolder(packageName);
		// True when the folder already existed or was just made; false when mkdirs failed, for
		// instance without storage access.
		return folder.exists() || folder.mkdirs();
	}

	/**
	 * The file of this name in APP_FOLDER, or null when there is none.
	 */
	public static File getFile(Context context, String fileName) {
		// Looks only in APP_FOLDER, never in a package folder, so callers must handle the null.
		File file = new File(APP_FOLDER, fileName);
		if (file.exists())
			return file;
		return null;
	}

	public static void copyStream(InputStream is, OutputStream os) throws IOException {
		byte[] buffer = new byte[8192];
		int count;
		while ((count = is.read(buffer)) != -1) {
			os.write(buffer, 0, count);
		}
		// Flushes but closes neither stream; the caller owns both.
		os.flush();
	}

	/**
	 * APP_FOLDER, looked up again on each call (a test host gives each test its own storage).
	 */
	static File getAppFolder() {
		return new File(Environment.getExternalStorageDirectory(), FOLDER_NAME);
	}

	static File getFolder(String packageName) {
		return new File(getAppFolder(), packageName);
	}
}
