package com.vallenor.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

// The native library rssimageutil is not shipped: the methods that ImageProcessor calls do its work in Java
// (android.graphics) below; png2Jpg, reverse and addImageWithMask, which nothing calls, stay native.
public class ImageUtil
{
	private final static String TAG = ImageUtil.class.getName();

	private static boolean isLoadLibrary;

	/**
	 * A failed load is only logged. The Java methods below never use the library. Only the native
	 * methods need it, and they throw UnsatisfiedLinkError when called without it.
	 */
	static
	{
		isLoadLibrary = false;
		try
		{
			/*
			 * 如果java.library.path没设置，调用时会报java.lang.UnsatisfiedLinkError异常；
			 * 如果heap memory不足，java.lang.OutOfMemoryError; 可能抛出SecurityException错误
			 */
			System.loadLibrary("rssimageutil");
			isLoadLibrary = true;
			Log.i(TAG, "Load Image Util library Successfully!");
		} catch (UnsatisfiedLinkError ule)
		{
			isLoadLibrary = false;
			Log.w(TAG, "Failed to Load The Image Util library!");
		}
	}

	/**
	 * to convert one png image to jpg
	 * 
	 * @param srcImagePath
	 *            input image path
	 * @param tarImagePath
	 *            target image path
	 * @return result code of the native call
	 */
	public native static int png2Jpg(String srcImagePath, String tarImagePath);
	
	/**
	 * 自由旋转
	 * @param srcImagePath
	 * @param tarImagePath
	 * @param degree
	 *            正数逆时针旋转
	 * @return
	 */
	public static int freeRotate(String srcImagePath, String tarImagePath,
			double degree) {
		Bitmap src = decode(srcImagePath, 0, 0);
		if (src == null)
			return -1;
		Matrix m = new Matrix();
		// Negated because a positive Matrix rotation turns clockwise on screen, while degree is
		// documented as counter-clockwise.
		m.setRotate((float) -degree);
		RectF box = new RectF(0, 0, src.getWidth(), src.getHeight());
		// The bounding box of the rotated image becomes the output size; for example, 100x50
		// turned 90 degrees gives 50x100. The translate moves that box to start at 0,0.
		m.mapRect(box);
		m.postTranslate(-box.left, -box.top);
		// Corners the rotated image does not cover stay white.
		Bitmap out = canvasOf(Math.round(box.width()), Math.round(box.height()), Color.WHITE);
		new Canvas(out).drawBitmap(src, m, PAINT);
		return save(out, tarImagePath);
	}

	/**
	 * 
	 * @param srcImagePath
	 * @param tarImagePath
	 * @param degree
	 *            90的倍数
	 * @return
	 */
	public static int rotate90(String srcImagePath, String tarImagePath,
			int degree) {
		// Negative multiples and 0 pass, because -90 % 90 == 0.
		if (degree % 90 != 0)
			return -1;
		return freeRotate(srcImagePath, tarImagePath, degree);
	}

	/**
	 * reverse
	 * 
	 * @param srcImagePath
	 * @param tarImagePath
	 * @return
	 */
	public native static int reverse(String srcImagePath, String tarImagePath);

	/**
	 * crop source image
	 * 
	 * @param srcImagePath
	 *            input image path
	 * @param tarImagePath
	 *            target image path
	 * @param left
	 * @param top
	 * @param width
	 * @param height
	 * @return
	 */
	public static int crop(String srcImagePath, String tarImagePath,
			int left, int top, int width, int height) {
		Bitmap src = decode(srcImagePath, 0, 0);
		// Decoded at full size so that the crop is in source pixels. A rectangle that is even
		// partly outside the image is rejected, not clipped.
		if (src == null || width <= 0 || height <= 0 || left < 0 || top < 0
				|| left + width > src.getWidth() || top + height > src.getHeight())
			return -1;
		return save(Bitmap.createBitmap(src, left, top, width, height), tarImagePath);
	}

	/**
	 * 图片resize
	 * 
	 * @param srcImagePath
	 * @param tarImagePath
	 * @param width
	 * @param hegiht
	 * @return
	 */
	public static int resize(String srcImagePath, String tarImagePath,
			int width, int hegiht) {
		Bitmap src = decode(srcImagePath, width, hegiht);
		if (src == null || width <= 0 || hegiht <= 0)
			return -1;
		// Stretches to exactly width x height; the aspect ratio is not kept.
		return save(Bitmap.createScaledBitmap(src, width, hegiht, true), tarImagePath);
	}

	/**
	 * 
	 * @param basePath
	 * @param overlayImagePath
	 * @param outputPath
	 * @param dx
	 * @param dy
	 * @return
	 */
	public static int overlayImage(String basePath,
			String overlayImagePath, String outputPath, int dx, int dy) {
		Bitmap base = decode(basePath, 0, 0), over = decode(overlayImagePath, 0, 0);
		if (base == null || over == null)
			return -1;
		// Drawn on a mutable ARGB_8888 copy, because Canvas needs a mutable bitmap. Parts of the
		// overlay that fall outside the base are clipped.
		Bitmap out = base.copy(Bitmap.Config.ARGB_8888, true);
		new Canvas(out).drawBitmap(over, dx, dy, PAINT);
		return save(out, outputPath);
	}

	/**
	 * 添加原图片区域
	 * 
	 * @param srcImagePath
	 * @param maskImagePath
	 * @param background
	 * @param resultPath
	 * @param x
	 *            left of source image place transparent
	 * @param y
	 *            top of source image place transparent
	 */
	public native static int addImageWithMask(String srcImagePath,
			String maskImagePath, String background, String resultPath, int x,
			int y);

	/**
	 * 放置图片
	 * 
	 * @param srcImagePath
	 * @param resultPath
	 * @param width
	 * @param height
	 *            the image keeps its size (shrunk only when larger), centred on width x height
	 * @param bgColor
	 * @return
	 */
	public static int placeImage(String srcImagePath,
			String resultPath, int width, int height, int bgColor) {
		Bitmap src = decode(srcImagePath, width, height);
		if (src == null || width <= 0 || height <= 0)
			return -1;
		// Capped at 1, so the image is never enlarged. For example, 2000x1000 into 500x500 gives
		// 0.25, which is 500x250 centred.
		float s = Math.min(1f, Math.min(width * 1f / src.getWidth(), height * 1f / src.getHeight()));
		return save(render(src, width, height, s, bgColor), resultPath);
	}

	/**
	 * 补足图片剪裁以外区域
	 * 
	 * @param srcImagePath
	 * @param tarImagePath
	 * @param width
	 * @param height
	 *            size of the result
	 * @param fitMode
	 *            0: the whole image fits in, the rest is filled with bgColor; 1: the image covers
	 *            the area, cropped at its centre. An image turned the other way from the area is
	 *            rotated by 90 degrees first.
	 * @return
	 */
	public static int fillImage(String srcImagePath,
			String tarImagePath, int width, int height, int fitMode,
			int bgColor) {
		return kktImageRender(srcImagePath, tarImagePath, 0, 0, 0, 0, width, height, fitMode, bgColor);
	}

	/**
	 * 
	 * @param outPath
	 *            output file to store the image for the layout
	 * @param width
	 * @param height
	 * @param bgColor
	 *            0xRRGGBB, used when bgImage is null
	 * @param bgImage
	 *            image stretched over the whole result, or null
	 * @param layers
	 *            layers as ImageProcessor writes them: *layer*, then *image*, *mask*, *imgCX*,
	 *            *imgCY*, *imgW*, *imgH*, *imgR*, *regionCX*, *regionCY*, *regionW*, *regionH*,
	 *            *regionR* lines; rotations are counter-clockwise degrees; a layer is clipped
	 *            to its region (when it has a size) and shown where its mask is light
	 */
	public static int processLayout(String outPath, int width,
			int height, long bgColor, String bgImage, String layers) {
		if (width <= 0 || height <= 0)
			return -1;
		// The high bits of bgColor are dropped, and canvasOf makes the result opaque.
		Bitmap out = canvasOf(width, height, (int) bgColor);
		Canvas can = new Canvas(out);
		if (bgImage != null) {
			Bitmap bg = decode(bgImage, width, height);
			if (bg == null)
				return -1;
			can.drawBitmap(bg, null, new Rect(0, 0, width, height), PAINT);
		}
		// Text before the first marker forms a chunk too. It is skipped at the image check when it
		// has no *image* line.
		for (String layer : layers.split("\\n\\*layer\\*")) {
			java.util.Map<String, String> v = new java.util.HashMap<String, String>();
			// Each line reads *key*value. A repeated key keeps its last value.
			for (String line : layer.split("\n"))
				if (line.startsWith("*") && line.indexOf('*', 1) > 0)
					v.put(line.substring(1, line.indexOf('*', 1)), line.substring(line.indexOf('*', 1) + 1));
			if (v.get("image") == null)
				continue;
			int iw = num(v, "imgW"), ih = num(v, "imgH"), rw = num(v, "regionW"), rh = num(v, "regionH");
			Bitmap img = decode(v.get("image"), iw, ih);
			// Any layer that fails to decode aborts the whole call, and no output is written.
			if (img == null)
				return -1;
			iw = iw > 0 ? iw : img.getWidth();
			ih = ih > 0 ? ih : img.getHeight();
			// Order matters: scale to iw x ih, centre on the origin, rotate counter-clockwise,
			// then move the centre to imgCX, imgCY.
			Matrix m = new Matrix();
			m.setScale(iw * 1f / img.getWidth(), ih * 1f / img.getHeight());
			m.postTranslate(-iw / 2f, -ih / 2f);
			m.postRotate(-num(v, "imgR"));
			m.postTranslate(num(v, "imgCX"), num(v, "imgCY"));
			if (rw <= 0 || rh <= 0) {
				can.drawBitmap(img, m, PAINT);
				continue;
			}
			// Maps canvas coordinates into the region's own frame. The region centre lands at
			// rw/2, rh/2, and its counter-clockwise rotation is undone.
			Matrix toRegion = new Matrix();
			toRegion.setTranslate(-num(v, "regionCX"), -num(v, "regionCY"));
			toRegion.postRotate(num(v, "regionR"));
			toRegion.postTranslate(rw / 2f, rh / 2f);
			m.postConcat(toRegion);
			// A transparent bitmap the size of the region, so anything drawn outside the region is
			// cut off.
			Bitmap part = Bitmap.createBitmap(rw, rh, Bitmap.Config.ARGB_8888);
			Canvas pc = new Canvas(part);
			pc.drawBitmap(img, m, PAINT);
			if (v.get("mask") != null) {
				Bitmap mask = decode(v.get("mask"), rw, rh);
				if (mask == null)
					return -1;
				mask = Bitmap.createScaledBitmap(mask, rw, rh, true);
				int[] px = new int[rw * rh];
				mask.getPixels(px, 0, rw, 0, 0, rw, rh);
				for (int i = 0; i < px.length; i++)
					px[i] = ((px[i] & 0xff) * (px[i] >>> 24) / 255) << 24;
				Paint p = new Paint(PAINT);
				// DST_IN keeps the layer only where the mask has alpha.
				p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
				pc.drawBitmap(Bitmap.createBitmap(px, rw, rh, Bitmap.Config.ARGB_8888), 0, 0, p);
			}
			// The inverse of toRegion puts the clipped part back in place. Rotation plus
			// translation can always be inverted.
			toRegion.invert(m);
			can.drawBitmap(part, m, PAINT);
		}
		return save(out, outPath);
	}


	/**
	 * 应用kkt相关图片
	 * 
	 * @param srcImagePath
	 *            source image
	 * @param kktImagePath
	 *            result image: the region cropX, cropY, cropWidth, cropHeight of the source (the
	 *            whole source when cropWidth or cropHeight is 0) rendered at width x height as
	 *            fillImage does with fitMode and bgColor
	 */
	public static int kktImageRender(String srcImagePath, String kktImagePath, int cropX, int cropY, int cropWidth, int cropHeight ,int width, int height, int fitMode, int bgColor) {
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(srcImagePath, o);
		// Reads only the bounds. outWidth <= 0 means the file could not be decoded.
		if (o.outWidth <= 0 || width <= 0 || height <= 0)
			return -1;
		Rect r = cropWidth > 0 && cropHeight > 0 ? new Rect(cropX, cropY, cropX + cropWidth, cropY + cropHeight)
				: new Rect(0, 0, o.outWidth, o.outHeight);
		// Clips r to the image in place and fails when they do not overlap.
		if (!r.intersect(0, 0, o.outWidth, o.outHeight))
			return -1;
		// Decode size large enough that the crop still fills the target. Example: a 300x200 target
		// on a whole 4000x3000 image gives 300*4000/3000 = 400, and decode returns 2000x1500.
		int need = (int) (Math.max(width, height) * 1f * Math.max(o.outWidth, o.outHeight) / Math.min(r.width(), r.height()));
		Bitmap src = decode(srcImagePath, need, need);
		if (src == null)
			return -1;
		// Converts source coordinates to decoded ones; in that example the factor is 0.5.
		float scale = src.getWidth() * 1f / o.outWidth;
		src = Bitmap.createBitmap(src, (int) (r.left * scale), (int) (r.top * scale),
				Math.max(1, (int) (r.width() * scale)), Math.max(1, (int) (r.height() * scale)));
		// Turns 90 degrees clockwise only when both sides are non-square and their orientations
		// differ.
		if ((src.getWidth() > src.getHeight()) != (width > height) && src.getWidth() != src.getHeight() && width != height) {
			Matrix m = new Matrix();
			m.setRotate(90);
			src = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), m, true);
		}
		float sx = width * 1f / src.getWidth(), sy = height * 1f / src.getHeight();
		// With fitMode 1 the image covers the area and the excess is cut at the edges; any other
		// value fits the whole image. Example: 2000x1500 into 300x200 gives 0.15 (300x225) for
		// cover or 0.133 (266x200) for fit.
		return save(render(src, width, height, fitMode == 1 ? Math.max(sx, sy) : Math.min(sx, sy), bgColor), kktImagePath);
	}

	/**
	 * Shared and never changed. processLayout copies it before it sets a transfer mode.
	 */
	private static final Paint PAINT = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

	private static int num(java.util.Map<String, String> v, String key) {
		// A missing key reads as 0. A value that is not an integer throws NumberFormatException.
		return v.get(key) == null ? 0 : Integer.parseInt(v.get(key).trim());
	}

	private static Bitmap canvasOf(int width, int height, int rgb) {
		Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		// Forces full alpha, so the canvas is always opaque whatever the top byte of rgb is.
		b.eraseColor(0xff000000 | rgb);
		return b;
	}

	/** src scaled by s and centred on a width x height image of colour bgColor */
	private static Bitmap render(Bitmap src, int width, int height, float s, int bgColor) {
		Bitmap out = canvasOf(width, height, bgColor);
		Matrix m = new Matrix();
		m.setScale(s, s);
		m.postTranslate((width - src.getWidth() * s) / 2f, (height - src.getHeight() * s) / 2f);
		new Canvas(out).drawBitmap(src, m, PAINT);
		return out;
	}

	/** decodes a file, subsampled while it stays at least twice as large as width x height (0: full size) */
	private static Bitmap decode(String path, int width, int height) {
		if (path == null)
			return null;
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, o);
		o.inJustDecodeBounds = false;
		o.inSampleSize = 1;
		// Halves while the result stays at least twice the target on both sides. For example,
		// 4000x3000 with 400x400 stops at inSampleSize 2, which is 2000x1500. A zero target
		// decodes at full size.
		while (width > 0 && height > 0 && o.outWidth / (o.inSampleSize * 2) >= width * 2
				&& o.outHeight / (o.inSampleSize * 2) >= height * 2)
			o.inSampleSize *= 2;
		return o.outWidth > 0 ? BitmapFactory.decodeFile(path, o) : null;
	}

	/** writes PNG for a .png path, JPEG otherwise; 0 on success */
	private static int save(Bitmap bmp, String path) {
		OutputStream os = null;
		try {
			os = new FileOutputStream(path);
			// Locale.US keeps the extension check independent of the device language.
			boolean png = path.toLowerCase(java.util.Locale.US).endsWith(".png");
			// Quality applies only to JPEG. A false return from compress gives -1.
			return bmp.compress(png ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 95, os) ? 0 : -1;
		} catch (IOException e) {
			Log.w(TAG, "Failed to write " + path, e);
			return -1;
		} finally {
			// A failure to close is only logged. The result chosen above is still returned.
			try {
				if (os != null)
					os.close();
			} catch (IOException e) {
				Log.w(TAG, "Failed to close " + path, e);
			}
		}
	}
}
