// Stand-in for the vendored widget com.torderio.android.media.widget.ImageViewTouchBase (served only
// as an AAR): an image view that fits its image into the view through a Matrix and keeps a zoom and
// pan on top of it, never leaving a gap at an edge of an image larger than the view.
package com.torderio.android.media.widget;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

public class ImageViewTouchBase extends ImageView {

	/**
	 * How the image is fitted into the view before any zoom: FIT_TO_SCREEN scales it, up or down,
	 * to the largest size that fits whole, centred.
	 */
	public enum DisplayType {
		FIT_TO_SCREEN
	}

	protected static final float MAX_SCALE = 4f;

	/** Fits the image into the view. */
	protected final Matrix baseMatrix = new Matrix();
	/** The user's zoom and pan, applied after baseMatrix. */
	protected final Matrix suppMatrix = new Matrix();
	private final Matrix displayMatrix = new Matrix();
	private final float[] values = new float[9];
	private final RectF rect = new RectF();
	private DisplayType displayType = DisplayType.FIT_TO_SCREEN;

	public ImageViewTouchBase(Context context) {
		super(context);
		setScaleType(ScaleType.MATRIX);
	}

	public void setDisplayType(DisplayType type) {
		displayType = type;
		updateBaseMatrix();
		applyMatrix();
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		suppMatrix.reset();
		updateBaseMatrix();
		applyMatrix();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		updateBaseMatrix();
		center();
		applyMatrix();
	}

	/**
	 * The zoom on top of the fitted image: 1 is the fitted size.
	 */
	protected float getScale() {
		suppMatrix.getValues(values);
		return values[Matrix.MSCALE_X];
	}

	/**
	 * Zooms to scale (1 to MAX_SCALE) keeping the image point under (centerX, centerY) in place.
	 */
	protected void zoomTo(float scale, float centerX, float centerY) {
		scale = Math.max(1f, Math.min(MAX_SCALE, scale));
		float factor = scale / getScale();
		suppMatrix.postScale(factor, factor, centerX, centerY);
		center();
		applyMatrix();
	}

	protected void panBy(float dx, float dy) {
		suppMatrix.postTranslate(dx, dy);
		center();
		applyMatrix();
	}

	private void updateBaseMatrix() {
		baseMatrix.reset();
		Drawable drawable = getDrawable();
		int viewWidth = getWidth() - getPaddingLeft() - getPaddingRight();
		int viewHeight = getHeight() - getPaddingTop() - getPaddingBottom();
		if (drawable == null || viewWidth <= 0 || viewHeight <= 0
				|| drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
			return;
		}
		if (displayType == DisplayType.FIT_TO_SCREEN) {
			float width = drawable.getIntrinsicWidth();
			float height = drawable.getIntrinsicHeight();
			float scale = Math.min(viewWidth / width, viewHeight / height);
			baseMatrix.postScale(scale, scale);
			baseMatrix.postTranslate((viewWidth - width * scale) / 2f, (viewHeight - height * scale) / 2f);
		}
	}

	/**
	 * Centres the image on an axis where it is smaller than the view, and closes any gap at an edge
	 * where it is larger.
	 */
	private void center() {
		Drawable drawable = getDrawable();
		if (drawable == null || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
			return;
		}
		rect.set(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
		getDisplayMatrix().mapRect(rect);
		int viewWidth = getWidth() - getPaddingLeft() - getPaddingRight();
		int viewHeight = getHeight() - getPaddingTop() - getPaddingBottom();
		suppMatrix.postTranslate(shift(rect.left, rect.right, viewWidth), shift(rect.top, rect.bottom, viewHeight));
	}

	private static float shift(float start, float end, int size) {
		float length = end - start;
		if (length <= size) {
			return (size - length) / 2f - start;
		}
		if (start > 0) {
			return -start;
		}
		if (end < size) {
			return size - end;
		}
		return 0;
	}

	private Matrix getDisplayMatrix() {
		displayMatrix.set(baseMatrix);
		displayMatrix.postConcat(suppMatrix);
		return displayMatrix;
	}

	private void applyMatrix() {
		setImageMatrix(getDisplayMatrix());
	}
}
