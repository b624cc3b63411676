/*
 * Shows a single image in a zoomable view inside a dialog. newInstance stores the image path and
 * its source in the arguments, which onCreate reads back. onCreateView builds the image view,
 * onActivityCreated loads the image into it with Picasso, and onStart sizes the dialog window to
 * the current orientation.
 */
package com.torderio.android.media;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import android.support.v4.app.DialogFragment;
import com.torderio.android.core.utility.DeviceUtil;
import com.torderio.android.core.utility.Util;
import com.torderio.android.media.widget.ImageViewTouch;
import com.torderio.android.media.widget.ImageViewTouchBase;
import com.squareup.picasso.Picasso;

import java.io.File;

public class PhotoViewerFragment extends DialogFragment {
	private Context context;
	private boolean isFromLocal;

	private String imagePath;
	private ImageViewTouch image;

	/**
	 * imageUrl is a file path when isFromLocal is true and a URL otherwise; OnlinePhotoFragment
	 * passes false.
	 */
	public static PhotoViewerFragment newInstance(String imageUrl, boolean isFromLocal) {
		PhotoViewerFragment f = new PhotoViewerFragment();
		Bundle args = new Bundle();
		args.putString("IMAGE_URL", imageUrl);
		args.putBoolean("isFromLocal", isFromLocal);
		f.setArguments(args);
		return f;
	}

	@Override
	public void onStart() {
		super.onStart();
		if (getDialog() != null) {
			final Window window = getDialog().getWindow();
			if (window != null) {
				WindowManager.LayoutParams windowParams = window.getAttributes();
				// A dim amount of 0.2 darkens the screen behind the dialog only slightly.
				windowParams.dimAmount = 0.2f;
				windowParams.type = WindowManager.LayoutParams.TYPE_APPLICATION;
				// This assignment replaces all existing window flags. FLAG_NOT_TOUCH_MODAL passes
				// touches outside the dialog to the windows behind it; FLAG_DIM_BEHIND dims them.
				windowParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_DIM_BEHIND;
				windowParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
				windowParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
				window.setAttributes(windowParams);
				
				// Example with a 1080x1920 screen and 8 dp = 24 px: portrait gives 1032 wide by
				// 1280 high, and landscape on 1920x1080 gives 1280 wide by 1032 high. Any other
				// orientation keeps WRAP_CONTENT.
				int screenWidth = DeviceUtil.getScreenWidth(context);
				int screenHeight = DeviceUtil.getScreenHeight(context);
				int size8 = DeviceUtil.convertDpToPixel(context, 8);
				int orientation = Util.getScreenOrientation(context);
				if (orientation == Configuration.ORIENTATION_PORTRAIT) {
					window.setLayout(screenWidth - 2 * size8, 2 * screenHeight / 3);
				} else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
					window.setLayout(2 * screenWidth / 3, screenHeight - 2 * size8);
				}
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = getActivity();
		// The keys must match the ones written in newInstance.
		isFromLocal = getArguments().getBoolean("isFromLocal");
		imagePath = getArguments().getString("IMAGE_URL");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The title feature has to be requested before the dialog gets its content view, which
		// happens after this method returns.
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		// Touching outside the image does not dismiss the dialog.
		getDialog().setCanceledOnTouchOutside(false);
		Context context = getActivity();

		RelativeLayout root = new RelativeLayout(context);
		root.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));

		image = new ImageViewTouch(context);
		// The image is added centred and at full size within the dialog.
		image.setDisplayType(ImageViewTouchBase.DisplayType.FIT_TO_SCREEN);
		RelativeLayout.LayoutParams lpImage = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		lpImage.addRule(RelativeLayout.CENTER_IN_PARENT);
		image.setLayoutParams(lpImage);
		
		root.addView(image);
		return root;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The flag chooses how Picasso loads the image: from a File for a local path, or from the
		// string as a URL.
		if (isFromLocal) {
			Picasso.with(context).load(new File(imagePath)).into(image);
		} else {
			Picasso.with(context).load(imagePath).into(image);
		}
	}

}
