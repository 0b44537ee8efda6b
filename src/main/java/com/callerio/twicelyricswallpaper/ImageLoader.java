/*
 * Loads asset images off the main thread and caches the decoded bitmaps by asset path. load()
 * answers from the LruCache at once on a hit; on a miss it decodes on a shared two-thread pool,
 * then posts back to the main thread to cache the bitmap and call the ImageLoadCallback, which
 * checks the view's tag. One instance is kept per application context through getInstance().
 */
package com.callerio.twicelyricswallpaper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Reads images from the app's assets in the background and keeps them in a memory cache.
 */
public final class ImageLoader
{
	/**
	 * Shared by all instances, so at most two images decode at the same time.
	 */
	private static final Executor executor = Executors.newFixedThreadPool(2);
	private static ImageLoader instance;

	private final Context context;
	private final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * The limit is an eighth of the maximum heap in bytes, and sizeOf counts each bitmap's bytes:
	 * a 256 MB heap allows 32 MB of bitmaps.
	 */
	private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
		@Override
		protected int sizeOf(String key, Bitmap bitmap)
		{
			return bitmap.getByteCount();
		}
	};

	private ImageLoader(Context context)
	{
		this.context = context;
	}

	public static synchronized ImageLoader getInstance(Context context)
	{
		Context app = context.getApplicationContext();
		// Compares with the application context, so any activity of the app gets the same instance
		// and its cache.
		if (instance == null || instance.context != app) {
			instance = new ImageLoader(app);
		}
		return instance;
	}

	/**
	 * Returns the asset's image at once when it is cached; otherwise returns null, reads it in the
	 * background and hands it to the callback on the main thread (null if it cannot be read).
	 */
	public BitmapDrawable load(final String path, final ImageLoadCallback callback)
	{
		// A hit needs no background work and returns a new drawable around the cached bitmap.
		Bitmap cached = cache.get(path);
		if (cached != null) {
			return new BitmapDrawable(context.getResources(), cached);
		}
		executor.execute(new Runnable() {
			@Override
			public void run()
			{
				final Bitmap bitmap = decode(path);
				// Posting to the main thread makes the cache write and the callback happen there,
				// where views may be touched.
				handler.post(new Runnable() {
					@Override
					public void run()
					{
						if (bitmap == null) {
							callback.onImageLoaded(null);
							return;
						}
						// Only decoded bitmaps are cached, so a failed path is tried again on the
						// next load; two loads of one path before either finishes both decode it.
						cache.put(path, bitmap);
						callback.onImageLoaded(new BitmapDrawable(context.getResources(), bitmap));
					}
				});
			}
		});
		return null;
	}

	private Bitmap decode(String path)
	{
		InputStream in = null;
		try {
			in = context.getAssets().open(path);
			// BitmapFactory returns null when the data is not an image it can decode.
			return BitmapFactory.decodeStream(in);
		} catch (IOException e) {
			// A missing asset also yields null, which the callback receives.
			return null;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
	}
}
