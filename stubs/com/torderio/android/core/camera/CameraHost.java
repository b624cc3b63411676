// Stand-in for the camera widget library's CameraHost (the library is served only as an AAR):
// what a CameraView asks of and tells its host. Written from FloatCameraFragment's use.
package com.torderio.android.core.camera;

import android.hardware.Camera;

/**
 * The host decides which camera a CameraView opens and what happens to a picture. As a
 * Camera.AutoFocusCallback it hears the result of a tap-to-focus on the preview.
 */
public interface CameraHost extends Camera.AutoFocusCallback {
	/** Why a CameraView could not use the camera. */
	enum FailureReason {
		/** The device reports no camera. */
		NO_CAMERAS_REPORTED,
		/** The camera could not be opened or set up (in use by another app, broken, ...). */
		UNKNOWN
	}

	/** true: the front camera, false: the back camera (the other one if the device has only that). */
	boolean useFrontFacingCamera();

	/** true: the preview stays stopped after a picture; false: it starts again for the next one. */
	boolean useSingleShotMode();

	/** Receives the JPEG bytes of the picture taken for the transaction, on the main thread. */
	void saveImage(PictureTransaction xact, byte[] image);

	void onCameraFail(FailureReason reason);

	/** The opened camera can focus on demand: a tap on the preview focuses. */
	void autoFocusAvailable();

	/** The opened camera cannot focus on demand. */
	void autoFocusUnavailable();

	/** An exception the camera work could not handle itself. */
	void handleException(Exception e);
}
