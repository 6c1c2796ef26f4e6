/*
 * Crops and rescales image files and writes JPEG output with Android bitmap decoding. cropePicture
 * reads only the source bounds to pick a route, then writes the requested rectangle through
 * BitmapRegionDecoder at quality 90. processImage and processImage57 swap the target width and
 * height to match the source orientation and compute a scale. They then pass a whole or centred
 * crop to cropeScaledCropFill, which draws it scaled onto a white canvas. createBitmap decodes a
 * file with subsampling and stretches it onto a new bitmap of the requested size.
 */
package com.vallenor.mobile.util.images;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class CLJPEGlib {
	/**
	 * Pixel-count threshold (1024 × 1024) above which JPEG sources take the cropeImage route.
	 */
	int MAX = 1024 * 1024;

	// The native library cljpeg_lck is not shipped: the native methods called here are done in Java below.
	static {
		try {
			System.loadLibrary("cljpeg_lck");
		} catch (UnsatisfiedLinkError e) {
			Log.w(CLJPEGlib.class.getName(), "Failed to Load The cljpeg_lck library!");
		}
	}

	public void cropePicture(String src, String dest, int sx, int sy, int wd,
			int ht) {

		myCrope(src, dest, sx, sy, wd, ht);
	}

	private void handleResult() {
	}

	private boolean myCrope(String src, String dest, int sx, int sy, int wd,
			int ht) {
		boolean iscrope_success = false;
		if (src == null || dest == null) {
			return iscrope_success;
		}
		File fl = new File(src);
		if (fl == null || !fl.exists()) {
			return iscrope_success;
		}
		File fl1 = new File(dest);
		if (!fl1.exists()) {

			// The parent folders and an empty destination file are created first, so the later
			// output stream has a place to write.
			fl1.getParentFile().mkdirs();
			try {
				fl1.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
				return iscrope_success;
			}
		}
		BitmapFactory.Options op = new BitmapFactory.Options();
		// A bounds-only decode fills outWidth and outHeight without allocating pixels.
		op.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(src, op);
		int outwd = op.outWidth;
		int outht = op.outHeight;
		int total = outwd * outht;
		if ((MAX < total && isJPEG(src))) {
			cropeImage(src, dest, sx, sy, wd, ht);// large JPEGs are cropped natively
		} else
			javaCrope(src, dest, sx, sy, wd, ht);

		iscrope_success = true;

		return iscrope_success;
	}

	/**
	 * Packs pixels row by row as RGB triplets and drops alpha, so a 2x2 bitmap yields 12 bytes.
	 */
	private byte[] parseBytes(Bitmap bim) {
		if (bim == null) {
			return null;
		}
		int dwd = bim.getWidth();
		int dht = bim.getHeight();
		byte[] b = new byte[dwd * dht * 3];
		int red = 0;
		int green = 0;
		int blue = 0;
		int cl;
		int ps = 0;
		for (int i = 0; i < dht; i++) {
			for (int j = 0; j < dwd; j++) {
				cl = bim.getPixel(j, i);
				red = Color.red(cl);
				green = Color.green(cl);
				blue = Color.blue(cl);
				b[ps++] = (byte) (red);
				b[ps++] = (byte) (green);
				b[ps++] = (byte) (blue);
			}
		}
		return b;
	}

	private boolean javaCrope(String src, String dest, int sx, int sy, int wd,
			int ht) {
		boolean iscrope_success = false;
		Bitmap bim = getBitmapRegen(src, sx, sy, wd, ht);
		if (bim == null) {
			iscrope_success = false;
		} else {
			try {
				File fl = new File(dest);
				FileOutputStream fou;
				fou = new FileOutputStream(fl);
				// The cropped region is encoded as JPEG at quality 90, and the stream is closed
				// afterwards.
				iscrope_success = bim.compress(Bitmap.CompressFormat.JPEG, 90, fou);
				fou.close();
			} catch (IOException e) {
				e.printStackTrace();
				iscrope_success = false;
			}

		}
		return iscrope_success;
	}

	private Bitmap getBitmapRegen(String src, int sx, int sy, int wd, int ht) {
		Bitmap bim = null;
		try {
			BitmapRegionDecoder db = BitmapRegionDecoder.newInstance(src, true);
			android.graphics.Rect rec = new android.graphics.Rect(sx, sy, sx + wd, sy + ht);
			BitmapFactory.Options op = new BitmapFactory.Options();
			bim = db.decodeRegion(rec, op);
			if (bim != null) {
				return bim;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	private void handleRename(String ndest, String dest) {
	}

	private int cropeImage(String src, String dest, int sx, int sy,
			int wd, int ht) {
		// Maps the Java crop result to 0 for success and -1 for failure.
		return javaCrope(src, dest, sx, sy, wd, ht) ? 0 : -1;
	}

	public static Bitmap createBitmap(String ph, int dwd, int dht,
			Bitmap.Config conf) {
		if (ph == null) {
			return Bitmap.createBitmap(dwd, dht, conf);
		}
		int cf = 0;
		// The config becomes an int code that createNativeBitmap maps back. Any other config
		// returns null, and a null path yields a blank bitmap.
		if (conf == Bitmap.Config.ALPHA_8)
			cf = 2;
		else if (conf == Bitmap.Config.ARGB_8888)
			cf = 6;
		else if (conf == Bitmap.Config.RGB_565)
			cf = 4;
		else {
			System.out.print("not supported config of bitmap");
			return null;
		}
		return createNativeBitmap(ph, dwd, dht, cf);
	}

	private static Bitmap createNativeBitmap(String ph, int dwd,
			int dht, int cf) {
		BitmapFactory.Options op = new BitmapFactory.Options();
		op.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(ph, op);
		if (op.outWidth <= 0 || op.outHeight <= 0)
			return null;
		op.inJustDecodeBounds = false;
		// The sample size is the smaller of the two integer ratios, at least 1: a 4000x3000 file
		// for 1000x1000 gives min(4,3)=3.
		op.inSampleSize = Math.max(1, Math.min(op.outWidth / dwd, op.outHeight / dht));
		Bitmap bm = BitmapFactory.decodeFile(ph, op);
		if (bm == null)
			return null;
		Bitmap out = Bitmap.createBitmap(dwd, dht, cf == 2 ? Bitmap.Config.ALPHA_8
				: cf == 4 ? Bitmap.Config.RGB_565 : Bitmap.Config.ARGB_8888);
		// The decoded image is stretched to fill dwd x dht with filtering, and its aspect ratio is
		// not kept.
		new Canvas(out).drawBitmap(bm, null, new RectF(0, 0, dwd, dht), new Paint(Paint.FILTER_BITMAP_FLAG));
		bm.recycle();
		return out;
	}

	private int cropeScaledImage(String src, String dest, int sx,
			int sy, int wd, int ht, float rate) {
		// The fill size equals the scaled crop size, so the crop covers the canvas up to rounding.
		return cropeScaledCropFill(src, dest, sx, sy, wd, ht, rate, Math.round(wd * rate), Math.round(ht * rate));
	}

	private boolean isJPEG(String name) {
		name = name.toLowerCase();
		// Only the extension is checked, ignoring case, so "photo.JPG" counts.
		if (name.endsWith("jpg") || name.endsWith("jpeg")) {
			return true;
		}
		return false;
	}

	public int crop_scale(String src, String dest, int sx, int sy, int wd,
			int ht, float rate) {
		return cropeScaledImage(src, dest, sx, sy, wd, ht, rate);
	}

	private void scale_placeCenter() {
	}

	public int processImage(String oldP, String newP, int destwd, int destht,
			boolean ifFill) {

		if (ifFill) {
			BitmapFactory.Options op = new BitmapFactory.Options();
			op.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(oldP, op);
			int out_wd = op.outWidth;
			int out_ht = op.outHeight;
			// Orientations are matched first: a 4000x3000 source with a 600x800 target is treated
			// as 800x600.
			boolean ishort1 = out_wd > out_ht;
			boolean ishort2 = destwd > destht;
			if (ishort1 != ishort2) {
				int tmp = destwd;
				destwd = destht;
				destht = tmp;
			}
			float rate_x = destwd * 1.0f / out_wd;
			float rate_y = destht * 1.0f / out_ht;
			float rate;
			// Fill mode takes the smaller rate, so the whole image fits. For 4000x2000 into
			// 800x600, rate_x is 0.2 and rate_y is 0.3, so the rate is 0.2. The image becomes
			// 800x400 with 100 white pixels above and below.
			if (rate_x < rate_y) {
				rate = rate_x;
			} else {
				rate = rate_y;
			}
			// Sources so small that the rate exceeds 10 are placed at native size on the target
			// canvas.
			if (rate > 10) {
				return cropeScaledCropFill(oldP, newP, 0, 0, out_wd, out_ht, 1,
						destwd, destht);
			}
			return cropeScaledCropFill(oldP, newP, 0, 0, out_wd, out_ht, rate,
					destwd, destht);

		} else {

			BitmapFactory.Options op = new BitmapFactory.Options();
			op.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(oldP, op);
			int out_wd = op.outWidth;
			int out_ht = op.outHeight;
			boolean ishort1 = out_wd > out_ht;
			boolean ishort2 = destwd > destht;
			if (ishort1 != ishort2) {
				int tmp = destwd;
				destwd = destht;
				destht = tmp;
			}
			float rate_x = destwd * 1.0f / out_wd;
			float rate_y = destht * 1.0f / out_ht;
			// The larger rate makes the image cover the target, and the centre is then cropped.
			// For 4000x2000 into 800x600, the rate is 0.3, nwd is 2666, nht is 2000, sx is 667 and
			// sy is 0.
			float rate = rate_x > rate_y ? rate_x : rate_y;
			// When covering would need a 10x or larger enlargement, fit behaviour is used instead.
			if (rate >= 10) {
				rate = rate_x < rate_y ? rate_x : rate_y;
				if (rate > 10) {
					rate = 1;
				}
				return cropeScaledCropFill(oldP, newP, 0, 0, out_wd, out_ht,
						rate, destwd, destht);
			}
			int nwd = (int) (destwd / rate);
			int nht = (int) (destht / rate);
			int sx = (out_wd - nwd) >> 1;
			int sy = (out_ht - nht) >> 1;
			return crop_scale(oldP, newP, sx, sy, nwd, nht, rate);
		}
	}

	/**
	 * Same cover crop as processImage, but the crop is sized against iwd x iht and drawn on a
	 * destwd x destht canvas. Both pairs swap together to match the source orientation.
	 */
	public int processImage57(String oldP, String newP, int iwd, int iht,
			int destwd, int destht) {
		BitmapFactory.Options op = new BitmapFactory.Options();
		op.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(oldP, op);
		int out_wd = op.outWidth;
		int out_ht = op.outHeight;
		boolean ishort1 = out_wd > out_ht;
		boolean ishort2 = iwd > iht;
		if (ishort1 != ishort2) {
			int tmp = iwd;
			iwd = iht;
			iht = tmp;
			tmp = destwd;
			destwd = destht;
			destht = tmp;
		}
		float rate_x = iwd * 1.0f / out_wd;
		float rate_y = iht * 1.0f / out_ht;
		float rate = rate_x > rate_y ? rate_x : rate_y;
		if (rate > 10) {
			rate = rate_x < rate_y ? rate_x : rate_y;
			if (rate > 10) {
				rate = 1;
			}
			return cropeScaledCropFill(oldP, newP, 0, 0, out_wd, out_ht, rate,
					destwd, destht);
		}
		int nwd = (int) (iwd / rate);
		int nht = (int) (iht / rate);
		int sx = (out_wd - nwd) >> 1;
		int sy = (out_ht - nht) >> 1;
		return cropeScaledCropFill(oldP, newP, sx, sy, nwd, nht, rate, destwd,
				destht);
	}

	private native int cropeScaledAround(String oldP, String newP, int sx,
			int sy, int wd, int ht, float rate);

	/** crops (sx,sy,wd,ht), scales it by rate and centres it on a white fillWd x fillHt JPEG; 0 on success */
	private int cropeScaledCropFill(String oldP, String newP, int sx,
			int sy, int wd, int ht, float rate, int fillWd, int fillHt) {
		try {
			BitmapRegionDecoder db = BitmapRegionDecoder.newInstance(oldP, true);
			BitmapFactory.Options op = new BitmapFactory.Options();
			op.inSampleSize = 1;
			// The decoder subsamples by powers of two while the image is still at least as large
			// as needed. At rate 0.2 the size goes 1→2→4 and stops, because 0.2*4*2 is greater
			// than 1. drawBitmap then scales to the exact size.
			while (rate * op.inSampleSize * 2 <= 1)
				op.inSampleSize *= 2;
			Bitmap part = db.decodeRegion(new android.graphics.Rect(sx, sy, sx + wd, sy + ht), op);
			db.recycle();
			if (part == null)
				return -1;
			Bitmap out = Bitmap.createBitmap(fillWd, fillHt, Bitmap.Config.ARGB_8888);
			Canvas c = new Canvas(out);
			c.drawColor(Color.WHITE);
			// These offsets centre the scaled crop on the canvas. They turn negative when the crop
			// is larger than the fill, and the canvas then clips the edges.
			float l = (fillWd - wd * rate) / 2, t = (fillHt - ht * rate) / 2;
			c.drawBitmap(part, null, new RectF(l, t, l + wd * rate, t + ht * rate), new Paint(Paint.FILTER_BITMAP_FLAG));
			part.recycle();
			FileOutputStream fou = new FileOutputStream(newP);
			boolean ok = out.compress(Bitmap.CompressFormat.JPEG, 90, fou);
			fou.close();
			out.recycle();
			return ok ? 0 : -1;
		} catch (IOException | IllegalArgumentException e) {
			e.printStackTrace();
			return -1;
		}
	}

}
