// Stand-in for the camera widget library's SimpleCameraHost with its Builder (the library is
// served only as an AAR): a CameraHost with plain defaults that subclasses override. Written from
// FloatCameraFragment's use.
package com.torderio.android.core.camera;

import android.content.Context;
import android.hardware.Camera;
import android.media.MediaScannerConnection;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Defaults: the back camera, the preview starts again after each picture, a picture is written to
 * getPhotoPath() and handed to the media scanner.
 */
public class SimpleCameraHost implements CameraHost {
	private static final String TAG = "SimpleCameraHost";
	private static final String[] SCAN_TYPES = { "image/jpeg" };

	private final Context context;
	private boolean scanSavedImage = true;
	private boolean useSingleShotMode = false;

	public SimpleCameraHost(Context context) {
		this.context = context;
	}

	/** Sets the options of a host (or of a subclass) and gives it back. */
	public static class Builder {
		private final SimpleCameraHost host;

		public Builder(SimpleCameraHost host) {
			this.host = host;
		}

		public Builder scanSavedImage(boolean scanSavedImage) {
			host.scanSavedImage = scanSavedImage;
			return this;
		}

		public Builder useSingleShotMode(boolean useSingleShotMode) {
			host.useSingleShotMode = useSingleShotMode;
			return this;
		}

		public SimpleCameraHost build() {
			return host;
		}
	}

	@Override
	public boolean useFrontFacingCamera() {
		return false;
	}

	@Override
	public boolean useSingleShotMode() {
		return useSingleShotMode;
	}

	/** Whether a saved picture is handed to the media scanner. */
	public boolean scanSavedImage() {
		return scanSavedImage;
	}

	/** A new file in the shared Pictures directory (created if missing), named by the time. */
	public File getPhotoPath() {
		File directory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		directory.mkdirs();
		String name = "Photo_" + new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date()) + ".jpg";
		return new File(directory, name);
	}

	/** Writes the picture to getPhotoPath() and, if scanSavedImage(), has the media scanner index it. */
	@Override
	public void saveImage(PictureTransaction xact, byte[] image) {
		File photo = getPhotoPath();
		try {
			FileOutputStream fos = new FileOutputStream(photo);
			try {
				fos.write(image);
				fos.getFD().sync();
			} finally {
				fos.close();
			}
			if (scanSavedImage()) {
				MediaScannerConnection.scanFile(context, new String[] { photo.getPath() }, SCAN_TYPES, null);
			}
		} catch (IOException e) {
			handleException(e);
		}
	}

	@Override
	public void onCameraFail(FailureReason reason) {
		Log.e(TAG, "Camera failed: " + reason);
	}

	@Override
	public void autoFocusAvailable() {
	}

	@Override
	public void autoFocusUnavailable() {
	}

	@Override
	public void onAutoFocus(boolean success, Camera camera) {
		Log.d(TAG, "Auto focus " + (success ? "succeeded" : "failed"));
	}

	@Override
	public void handleException(Exception e) {
		Log.e(TAG, "Camera error", e);
	}
}
