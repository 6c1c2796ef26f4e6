/*
 * Decodes a picture file at a power-of-two sample size that keeps its width at or above the wanted
 * width, then shows the smaller bitmap.
 */
package com.vallenor.mobile.lck.view;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.widget.ImageView;

/** ImageView of the photo grids and template lists; setImageUrl shows a picture file, sampled down to the view. */
public class MyImageView extends ImageView {

	public MyImageView(Context context) {
		super(context);
	}

	public MyImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setImageUrl(String path) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		// This bounds-only pass fills outWidth without allocating pixels.
		BitmapFactory.decodeFile(path, opts);
		int want = Math.max(Math.max(getWidth(), getLayoutParams() == null ? 0 : getLayoutParams().width),
				getResources().getDisplayMetrics().widthPixels / 4);
		opts.inSampleSize = 1;
		// Doubles while one more halving still reaches want, e.g. outWidth 4000, want 270: 2, 4,
		// 8, then 250 < 270 stops at 8, width 500.
		while (opts.outWidth / (opts.inSampleSize * 2) >= want)
			opts.inSampleSize *= 2;
		opts.inJustDecodeBounds = false;
		setImageBitmap(BitmapFactory.decodeFile(path, opts));
	}
}
