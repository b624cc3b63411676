/*
 * Builds an ImageView from a GIF stream by reading every byte into memory and decoding them once
 * with BitmapFactory, so a still image is shown. The view takes ownership of the stream and closes
 * it whether decoding worked or failed.
 */
package com.torderio.android.core.utility;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Shows a GIF read from a stream.
 */
public class GifImageUtil {

	/**
	 * The GIF's first frame, scaled to the view's width; nothing when the stream is null or
	 * unreadable.
	 */
	public static class GifImageView extends ImageView {

		public GifImageView(Context context, InputStream inputStream) {
			super(context);
			setAdjustViewBounds(true);
			setScaleType(ScaleType.FIT_CENTER);
			if (inputStream == null)
				return;
			try {
				byte[] data = readAll(inputStream);
				// decodeByteArray returns null for bytes it cannot read as an image, so the view
				// then stays empty rather than failing.
				Bitmap frame = BitmapFactory.decodeByteArray(data, 0, data.length);
				if (frame != null)
					setImageBitmap(frame);
			} catch (IOException e) {
				TordeRioLog.d("gif not read: " + e.getMessage());
			} finally {
				// The stream is closed in every case, including after a read error, so callers
				// must not use it afterwards.
				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		private static byte[] readAll(InputStream inputStream) throws IOException {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int read;
			// read returns -1 only at end of stream; each pass copies just the count read, since
			// the last chunk may not fill the 4096-byte buffer.
			while ((read = inputStream.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
			return out.toByteArray();
		}
	}
}
