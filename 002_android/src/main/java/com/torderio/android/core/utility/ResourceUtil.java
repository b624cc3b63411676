/*
 * Looks up an image by name through DaoManager and decodes it with Util.decodeBitmapFromBase64. It
 * then attaches the result to an ImageView, to a TextView's left side or to a View's background;
 * the remaining methods forward straight to Util. When decoding yields null, the ImageView is
 * cleared, the TextView loses its left drawable and the background is left unchanged.
 */
package com.torderio.android.core.utility;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.NinePatch;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.torderio.android.chat.model.DaoManager;

/**
 * The SDK's images are base64 PNG text in the Image table, looked up by file name.
 */
public class ResourceUtil {

	public static Bitmap decodeBitmapFromBase64(String base64) {
		return Util.decodeBitmapFromBase64(base64);
	}

	public static void setImageBitmap(ImageView imageView, DaoManager daoManager, String name) {
		// A null bitmap clears the image instead of keeping the previous one.
		imageView.setImageBitmap(decodeBitmapFromBase64(daoManager.getImageByName(name)));
	}

	/**
	 * Shows the named image at the left of the text.
	 */
	public static void setCompoundDrawablesLeft(Context context, TextView textView, DaoManager daoManager,
			String name) {
		Bitmap bitmap = decodeBitmapFromBase64(daoManager.getImageByName(name));
		// The BitmapDrawable is built with the context's resources so it is scaled for the screen
		// density.
		Drawable left = bitmap == null ? null : new BitmapDrawable(context.getResources(), bitmap);
		// Top, right and bottom are passed as null, so any drawables set there before are removed.
		textView.setCompoundDrawablesWithIntrinsicBounds(left, null, null, null);
	}

	/**
	 * A "*.9.png" image stretched as a nine-patch (a plain image when it carries no nine-patch
	 * chunk).
	 */
	public static void setViewBackgroundNinePatch(Context context, View view, DaoManager daoManager, String name) {
		Bitmap bitmap = decodeBitmapFromBase64(daoManager.getImageByName(name));
		// Without a bitmap the view keeps its current background.
		if (bitmap == null)
			return;
		byte[] chunk = bitmap.getNinePatchChunk();
		Drawable background;
		// getNinePatchChunk is non-null only when the decoder found nine-patch data;
		// isNinePatchChunk validates it before NinePatchDrawable relies on it.
		if (chunk != null && NinePatch.isNinePatchChunk(chunk))
			background = new NinePatchDrawable(context.getResources(), bitmap, chunk, new Rect(), null);
		else
			background = new BitmapDrawable(context.getResources(), bitmap);
		setViewBackground(view, background);
	}

	public static void setViewBackground(View view, Drawable drawable) {
		Util.setViewBackground(view, drawable);
	}

	public static Drawable createButtonColorSelector(Context context, int pressedColor, int normalColor) {
		return Util.createButtonColorSelector(context, pressedColor, normalColor);
	}

	public static void setViewId(View view) {
		Util.setViewId(view);
	}
}
