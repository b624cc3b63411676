/*
 * Lazily created static singletons shared across the SDK: one Volley queue and one ImageLoader
 * built on it, all guarded by the class lock. The first caller decides the queue. init creates one
 * with a disk cache, while getRequestQueue creates one with no cache. Once a queue exists, a later
 * init does nothing.
 */
package com.torderio.android.core.data;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NoCache;
import com.android.volley.toolbox.Volley;

/**
 * The SDK's one request queue and its image loader. init(context) gives the queue a disk cache;
 * a caller that never called init still gets a working queue, without one.
 */
public class TordeRioVolley {

	private static RequestQueue requestQueue;
	private static ImageLoader imageLoader;

	public static synchronized void init(Context context) {
		// Volley.newRequestQueue creates and starts the queue; the application context keeps no
		// activity alive.
		if (requestQueue == null)
			requestQueue = Volley.newRequestQueue(context.getApplicationContext());
	}

	public static synchronized RequestQueue getRequestQueue() {
		if (requestQueue == null) {
			// Without init, the queue has no cache at all and must be started here, because the
			// constructor does not start it.
			requestQueue = new RequestQueue(new NoCache(), new BasicNetwork(new HurlStack()));
			requestQueue.start();
		}
		return requestQueue;
	}

	public static synchronized ImageLoader getImageLoader() {
		// Built over getRequestQueue, so it shares whichever queue exists first.
		if (imageLoader == null)
			imageLoader = new ImageLoader(getRequestQueue(), new BitmapLruCache());
		return imageLoader;
	}

	/**
	 * Decoded images kept in memory, up to an eighth of the VM's memory.
	 */
	private static class BitmapLruCache extends LruCache<String, Bitmap> implements ImageLoader.ImageCache {

		BitmapLruCache() {
			// maxMemory is in bytes. For example, a 256 MB heap allows 32 MB of images, and the
			// min keeps the int from overflowing on very large heaps.
			super((int) Math.min(Runtime.getRuntime().maxMemory() / 8, Integer.MAX_VALUE));
		}

		@Override
		protected int sizeOf(String key, Bitmap value) {
			// The size is in bytes, matching the limit. For example, 1080 rows of 4320 bytes count
			// as about 4.7 MB.
			return value.getRowBytes() * value.getHeight();
		}

		@Override
		public Bitmap getBitmap(String url) {
			return get(url);
		}

		@Override
		public void putBitmap(String url, Bitmap bitmap) {
			put(url, bitmap);
		}
	}
}
