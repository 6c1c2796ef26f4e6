/*
 * One process-wide LRU thumbnail cache. Entries are weighed in bytes by sizeOf against a limit of
 * an eighth of the maximum heap; a 256 MB heap, for example, allows 32 MB. Null keys and null
 * bitmaps are ignored.
 */
package com.vallenor.mobile.lck.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

/** The app's in-memory thumbnail cache, keyed by path or media id, sized to an eighth of the heap. */
public class BitmapCache {
	private static BitmapCache instance;
	private final LruCache<String, Bitmap> cache;

	private BitmapCache() {
		cache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
			@Override
			protected int sizeOf(String key, Bitmap value) {
				return value.getByteCount();
			}
		};
	}

	/**
	 * The context is not used; every caller shares the single lazily created instance.
	 */
	public static synchronized BitmapCache getInstance(Context context) {
		if (instance == null)
			instance = new BitmapCache();
		return instance;
	}

	public Bitmap getBitmapFromCache(String key) {
		return key == null ? null : cache.get(key);
	}

	public void addBitmapToCache(String key, Bitmap bitmap) {
		if (key != null && bitmap != null)
			cache.put(key, bitmap);
	}

	public void removeCache() {
		cache.evictAll();
	}
}
