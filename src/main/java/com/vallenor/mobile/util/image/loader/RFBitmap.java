package com.vallenor.mobile.util.image.loader;

import android.graphics.Bitmap;

/** A bitmap held by ImageFetcher's cache; recycled when the cache drops it. */
public class RFBitmap {
	private final Bitmap bitmap;

	public RFBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	public Bitmap get() {
		return bitmap;
	}

	public void recycle() {
		if (!bitmap.isRecycled())
			bitmap.recycle();
	}
}
