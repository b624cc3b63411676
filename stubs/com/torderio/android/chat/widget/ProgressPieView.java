// Stand-in for the vendored widget com.torderio.android.chat.widget.ProgressPieView (served only as an
// AAR): an image view that draws a round track with a pie slice for progress / max, clockwise from
// the top, under its image.
package com.torderio.android.chat.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.widget.ImageView;

public class ProgressPieView extends ImageView {

	private int max = 100;
	private int progress;
	private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint piePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF oval = new RectF();

	public ProgressPieView(Context context) {
		super(context);
		setScaleType(ScaleType.CENTER_INSIDE);
		trackPaint.setColor(Color.parseColor("#e8eaf1"));
		piePaint.setColor(Color.parseColor("#1d67f1"));
	}

	public void setMax(int max) {
		this.max = max;
		invalidate();
	}

	public void setProgress(int progress) {
		this.progress = progress;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
				getHeight() - getPaddingTop() - getPaddingBottom());
		float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - size) / 2f;
		float top = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - size) / 2f;
		oval.set(left, top, left + size, top + size);
		canvas.drawOval(oval, trackPaint);
		if (max > 0 && progress > 0) {
			canvas.drawArc(oval, -90f, 360f * Math.min(progress, max) / max, true, piePaint);
		}
		super.onDraw(canvas);
	}
}
