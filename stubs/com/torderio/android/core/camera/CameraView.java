// Stand-in for the camera widget library's CameraView (the library is served only as an AAR): a
// view on the platform's android.hardware.Camera that shows the preview of the camera its
// CameraHost picks and hands pictures to the host. Written from FloatCameraFragment's use.
package com.torderio.android.core.camera;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import java.io.IOException;
import java.util.List;

/**
 * Use: new CameraView(context), setHost(host), then onResume() / onPause() from the owner's
 * onResume / onPause: onResume opens the camera (front or back as the host says) and starts the
 * preview, onPause stops it and releases the camera. takePicture(new PictureTransaction(host))
 * delivers the JPEG bytes to that host's saveImage on the main thread. A tap on the preview
 * focuses when the camera can (the host's onAutoFocus hears the result).
 */
public class CameraView extends FrameLayout implements SurfaceHolder.Callback {
	private static final String TAG = "CameraView";

	private final SurfaceView preview;
	private CameraHost host;
	private Camera camera;
	private SurfaceHolder surfaceHolder;
	private boolean inPreview;
	private boolean autoFocusAvailable;

	public CameraView(Context context) {
		super(context);
		preview = new SurfaceView(context);
		preview.getHolder().addCallback(this);
		preview.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (camera != null && inPreview && autoFocusAvailable) {
					camera.autoFocus(host);
				}
			}
		});
		addView(preview, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setHost(CameraHost host) {
		this.host = host;
	}

	/** Opens the camera the host asks for and starts the preview; a failure goes to host.onCameraFail. */
	public void onResume() {
		if (host == null) {
			throw new IllegalStateException("CameraView: setHost must be called before onResume");
		}
		if (camera != null) {
			return;
		}
		int cameraId = chooseCamera();
		if (cameraId < 0) {
			host.onCameraFail(CameraHost.FailureReason.NO_CAMERAS_REPORTED);
			return;
		}
		try {
			camera = Camera.open(cameraId);
			camera.setDisplayOrientation(displayOrientation(cameraId));
			if (surfaceHolder != null) {
				camera.setPreviewDisplay(surfaceHolder);
			}
			// The preview shows once a surface is set (surfaceCreated sets it when it comes later).
			camera.startPreview();
			inPreview = true;
		} catch (IOException e) {
			failOpen(e);
			return;
		} catch (RuntimeException e) {
			failOpen(e);
			return;
		}
		List<String> focusModes = camera.getParameters().getSupportedFocusModes();
		autoFocusAvailable = focusModes != null
				&& (focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)
						|| focusModes.contains(Camera.Parameters.FOCUS_MODE_MACRO));
		if (autoFocusAvailable) {
			host.autoFocusAvailable();
		} else {
			host.autoFocusUnavailable();
		}
	}

	/** Stops the preview and releases the camera. */
	public void onPause() {
		if (camera == null) {
			return;
		}
		if (inPreview) {
			camera.stopPreview();
			inPreview = false;
		}
		camera.release();
		camera = null;
	}

	/**
	 * Takes a picture; its JPEG bytes go to the transaction's host (saveImage). Afterwards the
	 * preview starts again unless that host uses single-shot mode. Ignored while no preview runs
	 * (camera not open, or a picture still being taken).
	 */
	public void takePicture(final PictureTransaction xact) {
		if (camera == null || !inPreview) {
			Log.w(TAG, "takePicture ignored: no preview running");
			return;
		}
		inPreview = false;
		try {
			camera.takePicture(null, null, new Camera.PictureCallback() {
				@Override
				public void onPictureTaken(byte[] data, Camera pictureCamera) {
					if (!xact.host.useSingleShotMode() && camera == pictureCamera) {
						try {
							pictureCamera.startPreview();
							inPreview = true;
						} catch (RuntimeException e) {
							xact.host.handleException(e);
						}
					}
					xact.host.saveImage(xact, data);
				}
			});
		} catch (RuntimeException e) {
			inPreview = true;
			xact.host.handleException(e);
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		surfaceHolder = holder;
		if (camera != null) {
			try {
				camera.setPreviewDisplay(holder);
			} catch (IOException e) {
				host.handleException(e);
			}
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		surfaceHolder = null;
	}

	/** The camera facing the way the host wants, else the first one; -1 when there is none. */
	private int chooseCamera() {
		int count = Camera.getNumberOfCameras();
		if (count == 0) {
			return -1;
		}
		int wanted = host.useFrontFacingCamera()
				? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
		Camera.CameraInfo info = new Camera.CameraInfo();
		for (int i = 0; i < count; i++) {
			Camera.getCameraInfo(i, info);
			if (info.facing == wanted) {
				return i;
			}
		}
		return 0;
	}

	/** Turns the preview so it stands upright on the display as it is rotated now. */
	private int displayOrientation(int cameraId) {
		Camera.CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(cameraId, info);
		WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
		int degrees;
		switch (windowManager.getDefaultDisplay().getRotation()) {
			case Surface.ROTATION_90:
				degrees = 90;
				break;
			case Surface.ROTATION_180:
				degrees = 180;
				break;
			case Surface.ROTATION_270:
				degrees = 270;
				break;
			default:
				degrees = 0;
				break;
		}
		if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			// the front camera's preview is mirrored
			return (360 - (info.orientation + degrees) % 360) % 360;
		}
		return (info.orientation - degrees + 360) % 360;
	}

	private void failOpen(Exception e) {
		Log.e(TAG, "Camera could not be opened", e);
		if (camera != null) {
			camera.release();
			camera = null;
		}
		inPreview = false;
		host.onCameraFail(CameraHost.FailureReason.UNKNOWN);
	}
}
