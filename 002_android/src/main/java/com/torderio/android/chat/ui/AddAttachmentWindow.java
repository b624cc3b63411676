/*
 * Shows a popup with a row of three equal-width icon buttons: camera, photo picker and stickers.
 * Each button closes the popup and opens its own dialog fragment through the fragment manager
 * given to the constructor. The parent constructor calls getView, so the views and listeners are
 * built before this constructor's body stores preferences and anchor. The listeners only read
 * those fields when clicked, and by then both are set. Every button follows the same steps:
 * dismiss, remove any fragment already under its tag, add the transaction to the back stack, then
 * show the new dialog under that tag.
 */
package com.torderio.android.chat.ui;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import com.torderio.android.chat.commons.ColorParser;
import com.torderio.android.core.utility.TordeRioPreferences;
import com.torderio.android.core.utility.Util;

public class AddAttachmentWindow extends TordeRioPopupWindow {
	/**
	 * Passed to StickerHolderFragment.newInstance when the sticker button is clicked.
	 */
	private View anchor;
	private TordeRioPreferences preferences;
	public AddAttachmentWindow(Context context, FragmentManager fragmentManager, View anchor) {
		super(context, fragmentManager);
		// Read at click time to choose the front or back camera for the camera dialog.
		preferences = TordeRioPreferences.getInstance().init(context);
		this.anchor = anchor;
	}
	
	@Override
	public View getView(Context context, final FragmentManager fragmentManager) {
		LinearLayout parent = new LinearLayout(context);
		parent.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		parent.setOrientation(LinearLayout.HORIZONTAL);
		
		RelativeLayout layout = new RelativeLayout(context);
		// Width 0 with weight 1 gives each of the three cells an equal share of the row's width.
		layout.setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
		layout.setClickable(true);
		Util.setViewBackground(layout, Util.createButtonColorSelector(context, Color.parseColor(ColorParser.COLOR_BLUE_TRANSPARENT), Color.TRANSPARENT));
		ImageView icon = new ImageView(context);
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		icon.setLayoutParams(layoutParams);
		// Icons are stored as base64 strings looked up by name and decoded to bitmaps. daoManager
		// is already set by the parent's init before getView runs.
		icon.setImageBitmap(Util.decodeBitmapFromBase64(daoManager.getImageByName("com_torderio_ic_camera.png")));
		
		layout.addView(icon);
		
		layout.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// Closes the popup before the transaction, so only the new dialog stays on screen.
				dismiss();
				
				FragmentTransaction ft = fragmentManager.beginTransaction();
				Fragment prev = fragmentManager.findFragmentByTag("camera");
				// Removing any fragment already tagged "camera" in the same transaction keeps at
				// most one camera dialog attached.
				if (prev != null) {
					ft.remove(prev);
				}
				ft.addToBackStack(null);

				// Create and show the dialog.
				FloatCameraFragment cameraFragment = FloatCameraFragment.newInstance(preferences.isUseFrontCamera());
				cameraFragment.show(ft, "camera");
			}
		});
		
		RelativeLayout layout2 = new RelativeLayout(context);
		layout2.setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
		layout2.setClickable(true);
		Util.setViewBackground(layout2, Util.createButtonColorSelector(context, Color.parseColor(ColorParser.COLOR_BLUE_TRANSPARENT), Color.TRANSPARENT));
		ImageView icon2 = new ImageView(context);
		// Reuses the first icon's RelativeLayout.LayoutParams object, so CENTER_IN_PARENT applies
		// here too. A change to layoutParams affects all three icons.
		icon2.setLayoutParams(layoutParams);
		icon2.setImageBitmap(Util.decodeBitmapFromBase64(daoManager.getImageByName("com_torderio_ic_photo.png")));
		
		layout2.addView(icon2);
		
		layout2.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				dismiss();
				
				FragmentTransaction ft = fragmentManager.beginTransaction();
				Fragment prev = fragmentManager.findFragmentByTag("photoPickerFragment");
				if (prev != null) {
					ft.remove(prev);
				}
				ft.addToBackStack(null);

				// Create and show the dialog.
				PhotoPickerFragment photoPickerFragment = PhotoPickerFragment.newInstance();
				photoPickerFragment.show(ft, "photoPickerFragment");
			}
		});
		
		RelativeLayout layout3 = new RelativeLayout(context);
		layout3.setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
		layout3.setClickable(true);
		Util.setViewBackground(layout3, Util.createButtonColorSelector(context, Color.parseColor(ColorParser.COLOR_BLUE_TRANSPARENT), Color.TRANSPARENT));
		ImageView icon3 = new ImageView(context);
		icon3.setLayoutParams(layoutParams);
		icon3.setImageBitmap(Util.decodeBitmapFromBase64(daoManager.getImageByName("com_torderio_ic_sticker.png")));
		
		layout3.addView(icon3);
		
		layout3.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				dismiss();
				
				FragmentTransaction ft = fragmentManager.beginTransaction();
				Fragment prev = fragmentManager.findFragmentByTag("sticker");
				if (prev != null) {
					ft.remove(prev);
				}
				ft.addToBackStack(null);

				// Create and show the dialog.
				StickerHolderFragment fragment = StickerHolderFragment.newInstance(anchor);
				fragment.show(ft, "sticker");
			}
		});
		
		// The order of addView calls fixes the left-to-right order: camera, photo, sticker.
		parent.addView(layout);
		parent.addView(layout2);
		parent.addView(layout3);
		
		return parent;
	}

}
