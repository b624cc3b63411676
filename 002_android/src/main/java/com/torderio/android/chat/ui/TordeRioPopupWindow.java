/*
 * Base class for the app's popups. init loads DaoManager and sets a wrap-content size. It applies
 * a nine-patch background decoded from a stored base64 image and takes the content view from the
 * subclass's getView. It also makes the window focusable and closes it 200 ms after an outside
 * touch. getView runs inside this constructor, before a subclass's field initializers and
 * constructor body, so only daoManager and the fields set here are ready at that point.
 */
package com.torderio.android.chat.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.PopupWindow;

import android.support.v4.app.FragmentManager;
import com.torderio.android.chat.model.DaoManager;
import com.torderio.android.core.utility.Util;

public abstract class TordeRioPopupWindow extends PopupWindow {
	private Handler mHandler = new Handler();
	/**
	 * Delay in milliseconds between an outside touch and dismissal.
	 */
	private static final int DEFAULT_DELAY = 200;
	protected DaoManager daoManager;
	private Context context;
	private View contentView;
	
	public TordeRioPopupWindow(Context context) {
		super();
		init(context);
	}

	public TordeRioPopupWindow(Context context, FragmentManager fragmentManager) {
		super();
		init(context, fragmentManager);
	}
	
	private void init(Context context) {
		// Passes a null fragment manager, so subclasses built this way must not need one in
		// getView.
		init(context, null);
	}

	private void init(Context context, FragmentManager fragmentManager) {
		this.context = context;
		
		daoManager = DaoManager.getInstance(context);
		setWidth(LayoutParams.WRAP_CONTENT);
		setHeight(LayoutParams.WRAP_CONTENT);

		setAnimationStyle(android.R.anim.accelerate_decelerate_interpolator);

		String base64Bitmap = daoManager.getImageByName("com_torderio_window_background.9.png");
		Bitmap bg = Util.decodeBitmapFromBase64(base64Bitmap);
		
		// The bitmap's nine-patch chunk supplies the stretch regions, and the empty Rect gives
		// zero padding.
		setBackgroundDrawable(new NinePatchDrawable(context.getResources(),
	            bg, bg.getNinePatchChunk(), new Rect(), null));

		contentView = getView(context, fragmentManager);
		setContentView(contentView);

		setTouchable(true);
		setOutsideTouchable(true);
		setFocusable(true);

		// Touches outside the window close it after a short delay
		setTouchInterceptor(new View.OnTouchListener() {
			@SuppressLint("ClickableViewAccessibility")
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
					mHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							dismiss();
						}
					}, DEFAULT_DELAY);
					// Returning true consumes the outside touch, and the dismissal runs later from
					// the handler.
					return true;
				}
				return false;
			}
		});
	}

	public abstract View getView(Context context, FragmentManager fragmentManager);
	
	@Override
	public void showAtLocation(View parent, int gravity, int x, int y) {
		int[] location = new int[2];
		parent.getLocationOnScreen(location);
		int sourceX = location[0];

		// The x and y arguments are ignored. x becomes the parent's screen x minus its width, and
		// y half the display height. E.g. a parent at x 300 that is 100 wide, on a display 1920
		// pixels high, gives (200, 960), with gravity passed through unchanged.
		super.showAtLocation(parent, gravity, sourceX - parent.getWidth(), Util.getDisplayHeight(context) / 2);
	}

}
