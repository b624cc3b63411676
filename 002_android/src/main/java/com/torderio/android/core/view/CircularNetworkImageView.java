/*
 * Shows a bitmap clipped to a circle, fetched by URL through Volley's ImageLoader. setImageUrl
 * cancels any earlier request, shows the default image and starts a new one. That request's
 * callbacks are dropped once the URL has changed, and its successful or failed loads go through
 * showOwnImage. The setImageDrawable override tells these internal updates apart from images a
 * caller sets, which cancel the request and forget the URL. onDraw clips every frame to the
 * largest circle inside the padding.
 */
package com.torderio.android.core.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.widget.ImageView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

/**
 * An image cut to a circle, loaded from a URL through an ImageLoader. The default image shows
 * while nothing else does (no URL, or still loading); the error image when loading fails. An
 * image set directly stays when the URL is empty.
 */
public class CircularNetworkImageView extends ImageView {

	private String url;
	private Bitmap defaultImage;
	private Bitmap errorImage;
	private ImageLoader.ImageContainer imageContainer;
	/**
	 * True only while showOwnImage is inside setImageBitmap, which reaches setImageDrawable, so
	 * the override skips its caller-image handling for internal updates.
	 */
	private boolean settingOwnImage = false;
	/**
	 * True after a caller set a non-null image; a new URL then keeps that image instead of the
	 * default until a load succeeds.
	 */
	private boolean imageSetDirectly = false;
	private final Path clipPath = new Path();

	public CircularNetworkImageView(Context context) {
		super(context);
		setScaleType(ScaleType.CENTER_CROP);
	}

	public void setDefaultImageResId(Bitmap defaultImage) {
		this.defaultImage = defaultImage;
		if (getDrawable() == null)
			showOwnImage(defaultImage);
	}

	public void setErrorImageResId(Bitmap errorImage) {
		this.errorImage = errorImage;
	}

	public void setImageUrl(final String url, ImageLoader imageLoader) {
		if (imageContainer != null) {
			// Same URL as the request already held, so nothing is restarted.
			if (TextUtils.equals(url, imageContainer.getRequestUrl()))
				return;
			imageContainer.cancelRequest();
			imageContainer = null;
		}
		this.url = url;
		if (TextUtils.isEmpty(url)) {
			if (!imageSetDirectly)
				showOwnImage(defaultImage);
			return;
		}
		if (!imageSetDirectly)
			showOwnImage(defaultImage);
		imageContainer = imageLoader.get(url, new ImageLoader.ImageListener() {

			@Override
			public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
				// A callback for an older URL that arrives after the URL changed is ignored.
				if (!TextUtils.equals(url, CircularNetworkImageView.this.url))
					return;
				// ImageLoader may answer at once with a null bitmap when nothing is cached; the
				// current image then stays until the real response.
				if (response.getBitmap() != null)
					showOwnImage(response.getBitmap());
			}

			@Override
			public void onErrorResponse(VolleyError error) {
				if (!TextUtils.equals(url, CircularNetworkImageView.this.url))
					return;
				if (errorImage != null)
					showOwnImage(errorImage);
			}
		});
	}

	private void showOwnImage(Bitmap bitmap) {
		settingOwnImage = true;
		setImageBitmap(bitmap);
		settingOwnImage = false;
		imageSetDirectly = false;
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		if (!settingOwnImage) {
			// An image set by the caller replaces whatever was loading.
			imageSetDirectly = drawable != null;
			url = null;
			if (imageContainer != null) {
				imageContainer.cancelRequest();
				imageContainer = null;
			}
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int width = getWidth() - getPaddingLeft() - getPaddingRight();
		int height = getHeight() - getPaddingTop() - getPaddingBottom();
		clipPath.reset();
		// For example, 100x80 with padding 10 leaves 80x60 content, centre (50, 40) and radius 30.
		clipPath.addCircle(getPaddingLeft() + width / 2f, getPaddingTop() + height / 2f,
				Math.min(width, height) / 2f, Path.Direction.CW);
		canvas.save();
		canvas.clipPath(clipPath);
		super.onDraw(canvas);
		canvas.restore();
	}
}
