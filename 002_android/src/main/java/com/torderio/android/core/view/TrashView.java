/*
 * Builds, in code, a relative layout holding an 80dp square frame pinned to the bottom centre with
 * a 10dp margin. Inside the frame sits a 48dp trash icon, centred. The icon bitmap is decoded from
 * base64 data stored under "ic_trash.png" in DaoManager. Callers reach the frame and the image
 * through getters to recolour or reposition them.
 */
package com.torderio.android.core.view;

import android.content.Context;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.torderio.android.chat.model.DaoManager;
import com.torderio.android.core.utility.ResourceUtil;
import com.torderio.android.core.utility.Util;

public class TrashView extends RelativeLayout {
	private FrameLayout trashFrame;
	private ImageView trash;

	public TrashView(Context context) {
		super(context);
		trashFrame = new FrameLayout(context);
		// Converting dp to pixels keeps the frame the same physical size across screen densities.
		int tf_h_w = Util.convertDPToPixels(context, 80);
		LayoutParams lp = new LayoutParams(tf_h_w, tf_h_w);
		lp.addRule(ALIGN_PARENT_BOTTOM);
		lp.addRule(CENTER_HORIZONTAL);
		lp.bottomMargin = Util.convertDPToPixels(context, 10);
		trashFrame.setLayoutParams(lp);

		trash = new ImageView(context);
		int s = Util.convertDPToPixels(context, 48);
		FrameLayout.LayoutParams lp_img = new FrameLayout.LayoutParams(s, s);
		lp_img.gravity = Gravity.CENTER;
		trash.setLayoutParams(lp_img);

		DaoManager daoManager = DaoManager.getInstance(context);
		// Looks the image up by file name in the local data store rather than in app resources.
		String resData = daoManager.getImageByName("ic_trash.png");
		trash.setImageBitmap(ResourceUtil.decodeBitmapFromBase64(resData));

		trashFrame.addView(trash);

		addView(trashFrame);
	}

	public FrameLayout getTrashFrame() {
		return trashFrame;
	}

	public ImageView getImageView() {
		return trash;
	}

	public void setFrameBackgroundColor(int color) {
		getTrashFrame().setBackgroundColor(color);
	}
}
