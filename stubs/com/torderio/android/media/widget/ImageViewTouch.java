// Stand-in for the vendored widget com.torderio.android.media.widget.ImageViewTouch (served only as
// an AAR): a zoomable image view; pinch zooms, a double tap zooms in at the tap (or back out to the
// fitted size) and a drag pans the zoomed image.
package com.torderio.android.media.widget;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

public class ImageViewTouch extends ImageViewTouchBase {

	private static final float DOUBLE_TAP_SCALE = 2f;

	private final ScaleGestureDetector scaleDetector;
	private final GestureDetector gestureDetector;

	public ImageViewTouch(Context context) {
		super(context);
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				zoomTo(getScale() * detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
				return true;
			}
		});
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDoubleTap(MotionEvent e) {
				if (getScale() < DOUBLE_TAP_SCALE) {
					zoomTo(DOUBLE_TAP_SCALE, e.getX(), e.getY());
				} else {
					zoomTo(1f, e.getX(), e.getY());
				}
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				if (scaleDetector.isInProgress() || e2.getPointerCount() > 1) {
					return false;
				}
				panBy(-distanceX, -distanceY);
				return true;
			}
		});
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// a subclass showing its image another way (not through the matrix) is not zoomed
		if (getScaleType() != ScaleType.MATRIX || getDrawable() == null) {
			return super.onTouchEvent(event);
		}
		scaleDetector.onTouchEvent(event);
		gestureDetector.onTouchEvent(event);
		if (getScale() > 1f) {
			getParent().requestDisallowInterceptTouchEvent(true);
		}
		return true;
	}
}
