/*
 * Handles the provider call named scan_file by adding the image file whose path arrives as arg,
 * using the inherited addImage. It then returns that image's content Uri under
 * Intent.EXTRA_STREAM. Any other method name gets an empty Bundle. MediaTest installs this
 * provider under MediaStore.AUTHORITY.
 */
package com.torderio.android.media;

import android.content.ContentUris;
import android.content.Intent;
import android.os.Bundle;
import android.provider.MediaStore;

import com.torderio.android.chat.ui.MediaStoreProvider;

import java.io.File;

/**
 * The device's media store (MediaStoreProvider) with its scanner's "scan_file" call, which the
 * platform makes for a file Uri handed to the camera: it adds the file and answers its content Uri.
 */
public class MediaScanner extends MediaStoreProvider {

	@Override
	public Bundle call(String method, String arg, Bundle extras) {
		Bundle out = new Bundle();
		if ("scan_file".equals(method)) {
			long id = addImage(getContext().getContentResolver(), new File(arg), System.currentTimeMillis());
			out.putParcelable(Intent.EXTRA_STREAM, ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id));
		}
		return out;
	}
}
