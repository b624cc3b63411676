// Stand-in for the camera widget library's PictureTransaction (the library is served only as an
// AAR): one picture request, naming the host that receives the picture.
package com.torderio.android.core.camera;

public class PictureTransaction {
	final CameraHost host;

	/** The host's saveImage receives the picture taken for this transaction. */
	public PictureTransaction(CameraHost host) {
		this.host = host;
	}
}
