/*
 * Camera dialog fragment that adds a shutter button and a front/back switch button over the base
 * camera fragment's preview. The camera facing is fixed per instance by the newInstance argument.
 * Switching replaces this fragment with a new one under the same "camera" tag and flips the stored
 * preference. A captured picture reaches FloatCameraHost.saveImage and is written to the host's
 * photo path on a background task. It is then handed to the media scanner with this fragment as
 * listener. onScanCompleted looks up the newest image in MediaStore, posts its id as a
 * SelectPhotoEvent and dismisses the dialog.
 */
package com.torderio.android.chat.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.database.Cursor;
import android.hardware.Camera;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import com.torderio.android.chat.model.DaoManager;
import com.torderio.android.chat.model.Event;
import bolts.Task;
import com.torderio.android.core.camera.CameraHost;
import com.torderio.android.core.camera.CameraView;
import com.torderio.android.core.camera.PictureTransaction;
import com.torderio.android.core.camera.SimpleCameraHost;
import de.greenrobot.event.EventBus;
import com.torderio.android.core.utility.TordeRioPreferences;
import com.torderio.android.core.utility.Util;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.Callable;

public class FloatCameraFragment extends BaseCameraFragment
							implements MediaScannerConnection.OnScanCompletedListener {
	private TordeRioPreferences preferences;

	/**
	 * Bundle key written by newInstance and read back in useFrontFacingCamera.
	 */
	private static final String KEY_USE_FFC =
			"com.commonsware.cwac.camera.demo.USE_FFC";
	/**
	 * MIME type passed to scanFile, one entry for the single scanned path.
	 */
	private static final String[] SCAN_TYPES = new String[] {"image/jpeg"};
	private DaoManager daoManager;

	interface Contract {
		boolean isSingleShotMode();
		void setSingleShotMode(boolean mode);
	}

	private boolean singleShotProcessing = true;

	public static FloatCameraFragment newInstance(boolean useFFC) {
		FloatCameraFragment f = new FloatCameraFragment();
		Bundle args = new Bundle();

		args.putBoolean(KEY_USE_FFC, useFFC);
		f.setArguments(args);

		return f;
	}

	@Override
	public void onCreate(Bundle state) {
		super.onCreate(state);
		// Used by the switch button to read and flip the stored camera choice.
		preferences = TordeRioPreferences.getInstance().init(mContext);
		SimpleCameraHost.Builder builder=
				new SimpleCameraHost.Builder(new FloatCameraHost(getActivity()));

		// The builder wraps a FloatCameraHost and turns scan-after-save on. savePhoto checks that
		// setting through scanSavedImage().
		setHost(builder.scanSavedImage(true).useSingleShotMode(false).build());
		daoManager = DaoManager.getInstance(mContext);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		RelativeLayout parent = new RelativeLayout(mContext);
		parent.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

		// The base class's view is cast to CameraView. It is added to the layout before the
		// buttons so the buttons draw on top of the preview.
		CameraView cameraView = (CameraView)super.onCreateView(inflater, container, savedInstanceState);

		ImageButton btnTakePicture = new ImageButton(mContext);
		// Shutter button: 48 dp square, centered horizontally, 8 dp above the bottom edge.
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(Util.convertDPToPixels(mContext, 48), Util.convertDPToPixels(mContext, 48));
		layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		layoutParams.bottomMargin = Util.convertDPToPixels(mContext, 8);
		btnTakePicture.setLayoutParams(layoutParams);
		Util.setViewBackground(btnTakePicture, null);
		btnTakePicture.setImageBitmap(Util.decodeBitmapFromBase64(daoManager.getImageByName("com_torderio_btn_take_picture.png")));

		btnTakePicture.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				takePicture();
			}
		});
		
		ImageButton btnChangeCamera = new ImageButton(mContext);
		// Switch button: 32 dp square, in the bottom-left corner with 8 dp margins.
		layoutParams = new RelativeLayout.LayoutParams(Util.convertDPToPixels(mContext, 32), Util.convertDPToPixels(mContext, 32));
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		layoutParams.leftMargin = Util.convertDPToPixels(mContext, 8);
		layoutParams.bottomMargin = Util.convertDPToPixels(mContext, 8);
		btnChangeCamera.setLayoutParams(layoutParams);
		Util.setViewBackground(btnChangeCamera, null);
		btnChangeCamera.setImageBitmap(Util.decodeBitmapFromBase64(daoManager.getImageByName("com_torderio_btn_change_camera.png")));
		
		btnChangeCamera.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// This dialog is dismissed first, and the new instance then takes the "camera"
				// tag. Unlike in AddAttachmentWindow, this transaction is not added to the back
				// stack.
				dismiss();
				FloatCameraFragment fragment = null;
				
				// The new instance gets the opposite of the stored value, and that opposite is
				// stored. E.g. a stored true gives newInstance(false) and stores false.
				boolean useFrontCamera = preferences.isUseFrontCamera();
				FragmentTransaction ft = getFragmentManager().beginTransaction();
				Fragment prev = getFragmentManager().findFragmentByTag("camera");
				if (prev != null) {
					ft.remove(prev);
				}
				
				if (useFrontCamera) {
					fragment = FloatCameraFragment.newInstance(false);
					preferences.setUseFrontCamera(false);
				} else {
					fragment = FloatCameraFragment.newInstance(true);
					preferences.setUseFrontCamera(true);
				}

				fragment.show(ft, "camera");
			}
		});

		parent.addView(cameraView);
		parent.addView(btnTakePicture);
		parent.addView(btnChangeCamera);

		return parent;
	}

	boolean isSingleShotProcessing() {
		return singleShotProcessing;
	}

	Contract getContract() {
		return ((Contract) getActivity());
	}

	class FloatCameraHost extends SimpleCameraHost {
		public FloatCameraHost(Context _ctxt) {
			super(_ctxt);
		}

		@Override
		public boolean useFrontFacingCamera() {
			// Comes from the fragment's argument, so it stays fixed for this instance.
			return(getArguments().getBoolean(KEY_USE_FFC));
		}

		@Override
		public boolean useSingleShotMode() {
			return(true);
		}

		@Override
		public void saveImage(PictureTransaction xact, byte[] image) {
			// Hands the JPEG bytes to a background task so file writing happens off the calling
			// thread.
			savePhotoAsync(image);
		}

		private void savePhotoAsync(final byte[] image) {
			// Task.callInBackground runs the callable on a background executor. Passing this
			// fragment as the listener routes a finished scan to onScanCompleted.
			Task.callInBackground(
					new Callable<Void>() {
						@Override
						public Void call() throws Exception {
							savePhoto(image, FloatCameraFragment.this);
							return null;
						}
					}
					);
		}

		private void savePhoto(byte[] image, final MediaScannerConnection.OnScanCompletedListener onScanCompletedListener) {
			File photo = getPhotoPath();

			// Deletes any file already at the path, so each new picture replaces the previous one
			// written there.
			if (photo.exists()) {
				photo.delete();
			}

			try {
				FileOutputStream fos = new FileOutputStream(photo.getPath());
				BufferedOutputStream bos = new BufferedOutputStream(fos);

				try {
					bos.write(image);
					bos.flush();
					// flush moves the buffered bytes into fos, and sync forces them to disk before the
					// scanner reads the file. close also closes fos, on failure too.
					fos.getFD().sync();
				} finally {
					bos.close();
				}

				// Only with scanning on is onScanCompleted reached. Otherwise no event is posted
				// and the dialog stays open.
				if (scanSavedImage()) {
					MediaScannerConnection.scanFile(mContext,
							new String[] { photo.getPath() },
							SCAN_TYPES, onScanCompletedListener);
				}
			}
			catch (IOException e) {
				// An IOException from opening, writing, syncing or closing goes to the host's
				// handleException, and no scan is started.
				handleException(e);
			}
		}

		@Override
		public void autoFocusAvailable() {
		}

		@Override
		public void autoFocusUnavailable() {
		}

		@Override
		public void onCameraFail(CameraHost.FailureReason reason) {
			super.onCameraFail(reason);

			// The message is shown after the base class has handled the failure.
			Toast.makeText(getActivity(), "Sorry, but you cannot use the camera now!", Toast.LENGTH_LONG).show();
		}

		@TargetApi(16)
		@Override
		public void onAutoFocus(boolean success, Camera camera) {
			super.onAutoFocus(success, camera);
		}
	}

	@Override
	public void onScanCompleted(String path, Uri uri) {
		// Return the latest photo
		String columnId = MediaStore.Images.Media._ID;
		String[] proj = { columnId };
		// Sorts every external image by DATE_TAKEN, newest first, and takes the first row. The
		// path and uri given to this callback are not used in the query.
		Cursor cursor = getActivity().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				proj, null, null, MediaStore.Images.Media.DATE_TAKEN + " DESC");

		// With no rows, no event is posted, but the cursor is still closed and the dialog
		// dismissed.
		if (cursor.moveToFirst()) {
			long photoId = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media._ID));
			EventBus.getDefault().post(new Event.SelectPhotoEvent(photoId));
		}
		cursor.close();

		dismiss();
	}
}
