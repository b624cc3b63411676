/*
 * A title-less dialog fragment that holds a CameraView and is sized to two thirds of the display.
 * The host has to be set before onCreateView, because the view takes it only there. The preview
 * follows the fragment's resume and pause, and takePicture sends the shot to that same host.
 */
package com.torderio.android.chat.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import android.support.v4.app.DialogFragment;
import com.torderio.android.core.camera.CameraHost;
import com.torderio.android.core.camera.CameraView;
import com.torderio.android.core.camera.PictureTransaction;
import com.torderio.android.core.utility.Util;

/**
 * A dialog holding a camera preview. A subclass sets the host (setHost, in onCreate) that picks
 * the camera and receives the pictures; the camera is open while the dialog is resumed.
 */
public class BaseCameraFragment extends DialogFragment {

	protected Context mContext;
	private CameraHost host;
	private CameraView cameraView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(DialogFragment.STYLE_NO_TITLE, 0);
		mContext = getActivity();
	}

	/** The preview, a CameraView working for the host. */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		cameraView = new CameraView(getActivity());
		// A host set after this line does not reach this view; only takePicture's transaction
		// would see it.
		cameraView.setHost(host);
		return cameraView;
	}

	/** Two thirds of the screen each way, in the middle. */
	@Override
	public void onStart() {
		super.onStart();
		if (getDialog() != null) {
			// For example, a 1080 by 1920 display gives a 720 by 1280 window.
			getDialog().getWindow().setLayout(Util.getDisplayWidth(mContext) * 2 / 3, Util.getDisplayHeight(mContext) * 2 / 3);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		cameraView.onResume();
	}

	@Override
	public void onPause() {
		// The camera view pauses before the fragment's own pause, the mirror of onResume's order.
		cameraView.onPause();
		super.onPause();
	}

	public void setHost(CameraHost host) {
		this.host = host;
	}

	/** The picture goes to the host's saveImage. */
	public void takePicture() {
		// Needs onCreateView to have run, because cameraView is null until then.
		cameraView.takePicture(new PictureTransaction(host));
	}
}
