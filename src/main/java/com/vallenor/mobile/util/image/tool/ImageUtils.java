/*
 * Converts bitmaps to compressed byte arrays and to RGB_565 copies, which store 16 bits per pixel
 * and no alpha channel.
 */
package com.vallenor.mobile.util.image.tool;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

import java.io.ByteArrayOutputStream;

public class ImageUtils {
	
	/**
	 * Returns null for a null bitmap or a failed compression; 8 KB is only the buffer's starting
	 * capacity.
	 */
	public static final byte[] compressToByteArray(Bitmap bitmap, int quality) {
		byte[] data = null;
		if (bitmap != null) {
			ByteArrayOutputStream baos = new ByteArrayOutputStream(8 * 1024);
			if (bitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos)) {
				data = baos.toByteArray();
			}
		}
		return data;
	}
	
	/**
	 * Requires a non-null bitmap; returns null if compression reports failure.
	 */
	public static final byte[] compressToPNGByteArray(Bitmap bitmap, int quality) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream(8 * 1024);
		if (bitmap.compress(Bitmap.CompressFormat.PNG, quality, baos)) {
			return baos.toByteArray();
		}
		return null;
	}
	
	/**
	 * Copies the source at its own size into a new RGB_565 bitmap, so transparent areas lose their
	 * alpha.
	 */
	public static final Bitmap createRGB565(Bitmap source) {
		Bitmap rgb565 = Bitmap.createBitmap(source.getWidth(),
				source.getHeight(), Bitmap.Config.RGB_565);

		Canvas canvas = new Canvas(rgb565);

		canvas.drawBitmap(source, 0f, 0f, null);
		return rgb565;
	}
	
	/**
	 * Stretches the whole source to exactly width by height, ignoring its aspect ratio; a null
	 * source yields a blank bitmap of that size.
	 */
	public static final Bitmap createRGB565(Bitmap source, int width, int height) {
		Bitmap rgb565 = Bitmap.createBitmap(width,
				height, Bitmap.Config.RGB_565);
		if(source != null) {
			Canvas canvas = new Canvas(rgb565);
			canvas.drawBitmap(source, new Rect(0, 0, source.getWidth(), source.getHeight()), new Rect(0, 0, width, height) , null);
		}
		return rgb565;
	}
}
