/*
 * Builds the whole dialog layout in code: a close image at top left, a camera image at top right,
 * a tab strip under that row, and a pager filling the rest with pages from MediaPagerAdapter. Both
 * images share one click handler, which tells them apart by reference. The camera path builds a
 * file path from StorageUtil's directory pattern and the current time, then hands that path to the
 * system image-capture activity.
 */
package com.torderio.android.media;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import android.support.v4.view.ViewPager;
import com.torderio.android.core.TordeRioBaseDialog;
import com.torderio.android.core.TordeRioEvent;
import de.greenrobot.event.EventBus;
import com.torderio.android.core.utility.DeviceUtil;
import com.torderio.android.core.utility.ResourceUtil;
import com.torderio.android.core.utility.StorageUtil;
import com.torderio.android.core.view.PagerSlidingTabStrip;
import com.torderio.android.media.adapter.MediaPagerAdapter;

import java.io.File;

/**
 * Dialog holding the media pager with a close button, a camera button and a tab strip. Every way
 * it is dismissed ends up posting FinishTordeRioActivity.
 */
public class MediaFragment extends TordeRioBaseDialog implements View.OnClickListener {
	private static final String COLOR_BACKGROUND = "#f4f4f6";
	private static final String COLOR_TAB = "#1d67f1";

	private ViewPager vp;
	private ImageView imgClose;
	private PagerSlidingTabStrip tab;
	private ImageView imgCamera;

	public static MediaFragment newInstance() {
		return new MediaFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Override
	protected View setContentView() {
		// Sizes are converted from dp once so the layout scales with screen density: buttons are
		// 48x36 dp and margins 8 dp.
		int size48 = DeviceUtil.convertDpToPixel(context, 48);
		int size36 = DeviceUtil.convertDpToPixel(context, 36);
		int size8 = DeviceUtil.convertDpToPixel(context, 8);
		RelativeLayout root = new RelativeLayout(context);
		root.setBackgroundColor(Color.parseColor(COLOR_BACKGROUND));
		root.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		imgClose = new ImageView(context);
		// Ids are required here because the tab and pager are placed with BELOW rules that refer
		// to getId() of imgClose and tab.
		ResourceUtil.setViewId(imgClose);
		ResourceUtil.setImageBitmap(imgClose, daoManager, "btn_menu_close.png");
		RelativeLayout.LayoutParams lpClose = new RelativeLayout.LayoutParams(size48, size36);
		lpClose.setMargins(size8, size8, 0, 0);
		imgClose.setLayoutParams(lpClose);
		imgClose.setClickable(true);
		imgClose.setOnClickListener(this);

		imgCamera = new ImageView(context);
		ResourceUtil.setViewId(imgCamera);
		ResourceUtil
				.setImageBitmap(imgCamera, daoManager, "btn_menu_camera.png");
		RelativeLayout.LayoutParams lpCamera = new RelativeLayout.LayoutParams(size48, size36);
		lpCamera.setMargins(0, size8, size8, 0);
		// Only the camera gets an alignment rule; the close image keeps RelativeLayout's default
		// top-left position.
		lpCamera.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		imgCamera.setLayoutParams(lpCamera);
		imgCamera.setClickable(true);
		imgCamera.setOnClickListener(this);

		tab = new PagerSlidingTabStrip(context);
		ResourceUtil.setViewId(tab);
		tab.setTextColor(Color.parseColor(COLOR_TAB));
		tab.setGravity(Gravity.CENTER);
		tab.setUnderlineColor(Color.parseColor("#e8eaf1"));
		RelativeLayout.LayoutParams lpTab = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, size36);
		// Both images are 36 dp tall with the same 8 dp top margin, so placing the strip below
		// imgClose puts it under the whole button row.
		lpTab.addRule(RelativeLayout.BELOW, imgClose.getId());
		tab.setLayoutParams(lpTab);

		vp = new ViewPager(context);
		ResourceUtil.setViewId(vp);
		vp.setBackgroundColor(Color.WHITE);
		RelativeLayout.LayoutParams lpVp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		// MATCH_PARENT height combined with BELOW lets the pager take all space left under the
		// strip.
		lpVp.addRule(RelativeLayout.BELOW, tab.getId());
		vp.setLayoutParams(lpVp);
		// The child fragment manager is used because the pager's pages live inside this dialog
		// fragment.
		vp.setAdapter(new MediaPagerAdapter(getChildFragmentManager()));

		// bind ViewPager to PagerSlidingTabStrip
		tab.setViewPager(vp);

		// The order of addView only sets drawing order; the BELOW rules place the views whatever
		// the order.
		root.addView(imgClose);
		root.addView(imgCamera);
		root.addView(tab);
		root.addView(vp);
		return root;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// imgHeader and daoManager come from the base dialog; the header image is set only after
		// super.onViewCreated has run.
		ResourceUtil.setImageBitmap(imgHeader, daoManager, "head_media.png");
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		EventBus.getDefault().post(new TordeRioEvent.FinishTordeRioActivity());
	}

	@Override
	public void onClick(View v) {
		// One listener serves both images, so the clicked view is matched against the stored
		// fields; any other view is ignored.
		if (v == imgClose) {
			dismiss();
		} else if (v == imgCamera) {
			// The finish event is posted before the camera activity is started.
			EventBus.getDefault().post(new TordeRioEvent.FinishTordeRioActivity());
			// LOCAL_PHOTO_DIRECTORY is a format pattern that takes the package name. The file name
			// is appended directly, so the formatted folder must end with a separator: a folder
			// "…/photos/" and time 123456 give "…/photos/123456.png".
			String recordFolder = String.format(StorageUtil.LOCAL_PHOTO_DIRECTORY,
					context.getPackageName());
			String recordFile = recordFolder + System.currentTimeMillis()
					+ ".png";
			// The device's camera writes the picture to that file, where the Local page lists it.
			startActivity(new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT,
					Uri.fromFile(new File(recordFile))));
		}
	}

}
