// Stand-in for the vendored com.torderio.android.core.view.TextDrawable (served only as an AAR): a
// round letter avatar, a filled circle in one colour with the text centred on it in white.
package com.torderio.android.core.view;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

public class TextDrawable extends Drawable {

	private final String text;
	private final int width;
	private final int height;
	private final Paint shapePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	private TextDrawable(Builder builder, String text, int color) {
		this.text = text;
		width = builder.width;
		height = builder.height;
		shapePaint.setColor(color);
		textPaint.setColor(Color.WHITE);
		textPaint.setTypeface(Typeface.DEFAULT_BOLD);
		textPaint.setTextAlign(Paint.Align.CENTER);
	}

	public static Builder builder() {
		return new Builder();
	}

	/**
	 * Size first (beginConfig, width, height, endConfig), then the shape with its text and colour.
	 * Without a size the drawable fills the bounds it is given.
	 */
	public static class Builder {
		private int width = -1;
		private int height = -1;

		private Builder() {
		}

		public Builder beginConfig() {
			return this;
		}

		public Builder width(int width) {
			this.width = width;
			return this;
		}

		public Builder height(int height) {
			this.height = height;
			return this;
		}

		public Builder endConfig() {
			return this;
		}

		public TextDrawable buildRound(String text, int color) {
			return new TextDrawable(this, text, color);
		}
	}

	@Override
	public void draw(Canvas canvas) {
		Rect bounds = getBounds();
		float radius = Math.min(bounds.width(), bounds.height()) / 2f;
		canvas.drawCircle(bounds.exactCenterX(), bounds.exactCenterY(), radius, shapePaint);
		textPaint.setTextSize(radius);
		// the baseline that puts the middle of the glyphs on the centre
		float baseline = bounds.exactCenterY() - (textPaint.descent() + textPaint.ascent()) / 2f;
		canvas.drawText(text, bounds.exactCenterX(), baseline, textPaint);
	}

	@Override
	public int getIntrinsicWidth() {
		return width;
	}

	@Override
	public int getIntrinsicHeight() {
		return height;
	}

	@Override
	public void setAlpha(int alpha) {
		shapePaint.setAlpha(alpha);
		textPaint.setAlpha(alpha);
	}

	@Override
	public void setColorFilter(ColorFilter colorFilter) {
		shapePaint.setColorFilter(colorFilter);
		textPaint.setColorFilter(colorFilter);
	}

	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}
}
