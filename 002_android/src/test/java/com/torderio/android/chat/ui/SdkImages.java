/*
 * Copies the SDK's bundled images resource into the Image table, one row per entry, so screens
 * find their images without the SDK's start having run.
 */
package com.torderio.android.chat.ui;

import android.content.Context;

import com.torderio.android.chat.model.DaoManager;
import com.torderio.android.chat.model.Image;
import com.torderio.android.chat.model.ImageDao;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * What the SDK's first start stores before any screen shows: every image of its images file
 * (name|base64 entries joined by "|||") in the Image table, for tests that show a screen from a
 * plain host activity.
 */
public final class SdkImages {

	private SdkImages() {
	}

	public static void load(Context context) throws IOException {
		InputStream is = SdkImages.class.getResourceAsStream("/com/torderio/android/core/images");
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int count;
		while ((count = is.read(buffer)) != -1) {
			os.write(buffer, 0, count);
		}
		is.close();
		// Line breaks are stripped so that they cannot end up inside a name or a base64 value.
		String content = os.toString("UTF-8").replace("\n", "").replace("\r", "");
		ImageDao imageDao = DaoManager.getInstance(context).getImageDao();
		// "a.png|data1|||b.png|data2" yields two entries, and each is split at its single bar into
		// name and value; an entry with no bar throws when index 1 is read.
		for (String entry : content.split("\\|{3}")) {
			String[] nameAndData = entry.split("\\|");
			Image image = new Image();
			image.setName(nameAndData[0]);
			image.setValue(nameAndData[1]);
			imageDao.insertOrReplace(image);
		}
	}
}
