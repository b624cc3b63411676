/*
 * Checks how CircularNetworkImageView picks what it shows. An empty URL leaves a bitmap that was
 * already set, an empty URL on a bare view shows the default bitmap, and a real URL is fetched
 * from the test server through the SDK's Volley image loader. Every test starts and ends with
 * Harness.reset, so each one begins from the harness's cleared state.
 */
package com.torderio.android.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;

import com.android.volley.toolbox.ImageLoader;
import com.torderio.android.Harness;
import com.torderio.android.core.data.TordeRioVolley;
import com.torderio.android.core.view.CircularNetworkImageView;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CircularNetworkImageViewTest {

	@Before
	public void setUp() throws Exception {
		Harness.reset();
		Harness.server();
	}

	@After
	public void tearDown() throws Exception {
		Harness.reset();
	}

	/**
	 * A dialog header's own image stays when its topic has no image; a row without one shows the
	 * default; an image URL shows the server's image.
	 */
	@Test
	public void directImageStaysDefaultFillsInUrlLoads() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		ImageLoader loader = TordeRioVolley.getImageLoader();
		Bitmap own = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
		final Bitmap fallback = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);

		CircularNetworkImageView header = new CircularNetworkImageView(context);
		header.setImageBitmap(own);
		// The default is given as a Bitmap object, so assertSame can tell it apart from own by
		// identity.
		header.setDefaultImageResId(fallback);
		header.setImageUrl("", loader);
		assertSame(own, shown(header));

		final CircularNetworkImageView row = new CircularNetworkImageView(context);
		row.setDefaultImageResId(fallback);
		row.setImageUrl("", loader);
		assertSame(fallback, shown(row));
		// the server's leaderboard icon, 64 x 64
		row.setImageUrl("http://127.0.0.1:8765/files/board-2.png", loader);
		Harness.waitFor("the server's image", new Callable<Boolean>() {
			public Boolean call() {
				// the loader hands out its answers in batches, 100 ms apart
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
				// Polls until the shown bitmap is no longer the default one, which the loaded
				// image replaces.
				return shown(row) != fallback;
			}
		});
		// The loaded image keeps the server image's 64-pixel width, and its corner pixel is fully
		// opaque.
		assertEquals(64, shown(row).getWidth());
		assertEquals(Color.alpha(shown(row).getPixel(0, 0)), 255);
	}

	private static Bitmap shown(CircularNetworkImageView view) {
		return ((BitmapDrawable) view.getDrawable()).getBitmap();
	}
}
