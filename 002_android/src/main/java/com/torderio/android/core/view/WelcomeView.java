/*
 * Shows a short-lived welcome banner at the top centre of the activity's window: an avatar loaded
 * by URL next to a one-line localized welcome text. The banner root is added straight to the
 * WindowManager as a non-focusable attached dialog, so touches and keys keep going to the
 * activity. All the work happens in the constructor. A flip-down and fade-in animation starts at
 * once, a posted runnable reverses it 2100 ms later, and a second runnable removes the window 1500
 * ms after that.
 */
package com.torderio.android.core.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.view.ViewHelper;
import com.torderio.android.chat.model.DaoManager;
import com.torderio.android.core.data.TordeRioVolley;
import com.torderio.android.core.utility.DeviceUtil;
import com.torderio.android.core.utility.TordeRioPreferences;
import com.torderio.android.core.utility.ResourceUtil;

public class WelcomeView extends FrameLayout {

	/**
	 * Rotation time in ms for both the show and hide flips; the alpha fade uses 900 ms, so it
	 * outlasts the flip by 300 ms.
	 */
	private static final int DURATION = 600;
	private WindowManager windowManager;
	private WindowManager.LayoutParams lpWindowManager;
	private DaoManager daoManager;
	private AnimatorSet mAnimatorSet;

	public WelcomeView(final Activity activity, String name, String avatar) {
		super(activity);

		// Calls init so the preferences work even if nothing initialised them before this view was
		// built.
		String language = TordeRioPreferences.getInstance().init(activity).getCurrentLanguage();
		daoManager = DaoManager.getInstance(activity);

		windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
		// FLAG_NOT_FOCUSABLE keeps input focus with the activity, and TRANSLUCENT lets the
		// transparent root show what lies beneath it.
		lpWindowManager = new WindowManager.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
				PixelFormat.TRANSLUCENT);
		lpWindowManager.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;

		// 48dp sets both the banner height and the avatar size; the text box is 4 x 48 = 192dp
		// wide.
		int height = DeviceUtil.convertDpToPixel(activity, 48);
		int padding = DeviceUtil.convertDpToPixel(activity, 8);

		final LinearLayout root = new LinearLayout(activity);
		root.setOrientation(LinearLayout.HORIZONTAL);
		root.setBackgroundColor(Color.TRANSPARENT);
		root.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		final LinearLayout child = new LinearLayout(activity);
		child.setOrientation(LinearLayout.HORIZONTAL);
		child.setBackgroundColor(Color.parseColor("#2C3E50"));
		child.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

		CircularNetworkImageView imgAvatar = new CircularNetworkImageView(activity);
		imgAvatar.setLayoutParams(new FrameLayout.LayoutParams(height, height));
		imgAvatar.setPadding(padding, padding, padding, padding);
		// The same bundled avatar serves while loading and when the URL fails, so a blank or
		// broken avatar URL still shows a picture.
		imgAvatar.setDefaultImageResId(ResourceUtil.decodeBitmapFromBase64(daoManager
				.getImageByName("com_torderio_default_avatar.png")));
		imgAvatar.setErrorImageResId(ResourceUtil.decodeBitmapFromBase64(daoManager
				.getImageByName("com_torderio_default_avatar.png")));
		imgAvatar.setImageUrl(avatar, TordeRioVolley.getImageLoader());

		TextView txtMessage = new TextView(activity);
		txtMessage.setGravity(Gravity.CENTER_VERTICAL);
		txtMessage.setLayoutParams(new FrameLayout.LayoutParams(height * 4, height));
		txtMessage.setSingleLine(true);
		txtMessage.setEllipsize(TextUtils.TruncateAt.MARQUEE);
		txtMessage.setTextSize(14);
		txtMessage.setTextColor(Color.WHITE);
		// The stored "welcome" string is used as a format pattern with name as its argument; if
		// the pattern has no placeholder, the name is not shown.
		txtMessage.setText(String.format(daoManager.getStringByKey("welcome", language), name));

		child.addView(imgAvatar);
		child.addView(txtMessage);

		root.addView(child);

		windowManager.addView(root, lpWindowManager);

		mAnimatorSet = new AnimatorSet();
		ViewHelper.setPivotX(child, child.getWidth() / 2);
		// A pivot Y of 0 hinges the rotation on the top edge, so rotationX going from -90 to 0
		// swings the banner down into view.
		ViewHelper.setPivotY(child, 0);
		mAnimatorSet.playTogether(
				ObjectAnimator.ofFloat(child, "rotationX", -90, 0).setDuration(DURATION),
				ObjectAnimator.ofFloat(child, "alpha", 0, 1).setDuration(900));
		mAnimatorSet.start();

		// The delay is 600*3+300 = 2100 ms, so with the 900 ms fade-in the banner stays fully
		// visible from about 900 ms to 2100 ms. new Handler() binds to the looper of the
		// constructing thread, so this view must be built on a thread that has one.
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				ViewHelper.setPivotX(child, child.getWidth() / 2);
				ViewHelper.setPivotY(child, 0);
				// A new AnimatorSet reverses the show: fold back to -90 while fading out.
				mAnimatorSet = new AnimatorSet();
				mAnimatorSet.playTogether(
						ObjectAnimator.ofFloat(child, "rotationX", 0, -90).setDuration(DURATION),
						ObjectAnimator.ofFloat(child, "alpha", 1, 0).setDuration(900));
				mAnimatorSet.start();
				// A 1500 ms delay lets the 900 ms fade-out finish before removal, which comes
				// about 3600 ms after construction.
				new Handler().postDelayed(new Runnable() {

					@Override
					public void run() {
						// The window goes with the activity if it finished in the meantime.
						if (root.getWindowToken() != null) {
							windowManager.removeView(root);
						}

					}
				}, 1500);

			}
		}, 600 * 3 + 300);
	}

}
