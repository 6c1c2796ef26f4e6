/*
 * Saves, loads, measures and resizes bitmaps stored as files. Saving builds a timestamped JPEG
 * name and creates the file; saveImage then compresses the bitmap at quality 90, falling back to a
 * MediaFile stream when the file cannot be opened and a ContentResolver was given. Loading decodes
 * in two passes, first only the bounds and then with a sample size from BitmapUtil, so large
 * images are reduced while they decode. Stream input is buffered in memory first so that it can be
 * decoded twice. The remaining helpers split names out of paths and check image sizes from bounds
 * alone.
 */
package com.vallenor.mobile.util.image.tool;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class FileImageUtil {
	/**
	 * Fixed folders under the external storage root; each one ends with a slash so a file name can
	 * be appended directly.
	 */
	public static final String FILEDIR = Environment.getExternalStorageDirectory().getPath()
			+ "/kkt/test/images/";
	public static final String LAOUT_BG_DIR = Environment.getExternalStorageDirectory().getPath()
			+ "/kkt/test/layout_bg/";
	public static final String LAOUT_DIR = Environment.getExternalStorageDirectory().getPath()
			+ "/kkt/test/layout/";
	public static final String PHOTO_DIR = Environment.getExternalStorageDirectory().getPath()
			+ "/kkt/test/photo/";
	public static final String TEMP_DIR = Environment.getExternalStorageDirectory().getPath() + "/kkt/tmp/";
	
	private static final String TAG = "FileImageUtil";

	/**
	 * Appends Statistics_Report-, a yyyyMMdd-HHmmss timestamp and .jpg to filepath, which must
	 * therefore end with a separator. Two saves to the same folder within the same second share a
	 * name, and the later one overwrites the earlier. Returns the full path on success, otherwise
	 * null.
	 */
	@SuppressLint("SimpleDateFormat")
	public static String saveImageLocal(Bitmap bm, String filepath) {
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd-HHmmss");
		Date date = new Date();
		filepath  = filepath + "Statistics_Report-" + simpleDateFormat.format(date)+".jpg";
		File mFile = new File(filepath);
		if(!mFile.exists()) {
			// Parent folders are created before the empty file; if the file cannot be created, the
			// method returns null without writing.
			mFile.getParentFile().mkdirs();
			try {
				mFile.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			}
		}
			
		if(saveImage(bm, filepath, null))
			return filepath;
		else 
			return null;
		
	}
	
	/**
	 * As above, but when the file cannot be created it asks a MediaFile built from the resolver to
	 * create it. The resolver is then passed on so that saveImage can use the same fallback.
	 */
	public static String saveImageLocal(Bitmap bm, String filepath, ContentResolver cr) {
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd-HHmmss");
		Date date = new Date();
		filepath  = filepath + "Statistics_Report-" + simpleDateFormat.format(date)+".jpg";
		File mFile = new File(filepath);
		if(!mFile.exists()) {
			mFile.getParentFile().mkdirs();
			try {
				mFile.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
				MediaFile file = new MediaFile(cr, mFile);
				try {
					if(!file.mkdir()) {
						return null;
					}
				} catch (IOException e1) {
					e1.printStackTrace();
					return null;
				}
			}
		}
			
		if(saveImage(bm, filepath, cr))
			return filepath;
		else 
			return null;
		
	}

	/**
	 * Writes bm as JPEG at quality 90 over filepath, using a MediaFile write stream if the file
	 * cannot be opened and cr is non-null. The result is the compress outcome, turned false when
	 * flush or close throws.
	 */
	public static boolean saveImage(Bitmap bm, String filepath, ContentResolver cr) {
		File file = new File(filepath);
		OutputStream fOut = null;
		try {
			fOut = new FileOutputStream(file);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			if (cr == null) {
				return false;
			} else {
				MediaFile mfile = new MediaFile(cr, file);
				try {
					fOut = mfile.write();
				} catch (IOException e1) {
					e1.printStackTrace();
					return false;
				}
			}

		}
		boolean b = bm.compress(Bitmap.CompressFormat.JPEG, 90, fOut);
		try {
			fOut.flush();
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		try {
			fOut.close();
		} catch (IOException e) {
			e.printStackTrace();
			b = false;
		}
		return b;
	}

	/**
	 * Uses a 100 by 100 target, so large images come back subsampled.
	 */
	public static Bitmap getImageLocal(String path) {
		return getImageLocal(path, 100, 100);
	}

	/**
	 * Setting either dimension to -1 decodes at full size. Returns null for a null path, a missing
	 * file, or content that BitmapFactory cannot decode.
	 */
	public static Bitmap getImageLocal(String path, int reqWidth, int reqHeight) {
		if (path != null) {
			File f = new File(path);
			if (f.exists()) {
				Bitmap bitmap = null;
				if (reqWidth == -1 || reqHeight == -1) {
					bitmap = BitmapFactory.decodeFile(path);
				} else {
					// First decode with inJustDecodeBounds=true to check
					// dimensions
					final BitmapFactory.Options options = new BitmapFactory.Options();
					options.inJustDecodeBounds = true;
					// The bounds-only pass fills outWidth and outHeight without allocating pixels,
					// so the sample size can be chosen before the real decode.
					BitmapFactory.decodeFile(path, options);
					// Calculate inSampleSize
					options.inSampleSize = BitmapUtil
							.calculateInSampleSize(options, reqWidth, reqHeight);
					Log.d(TAG, "options inSampleSize " + options.inSampleSize);
					// Decode bitmap with inSampleSize set
					options.inJustDecodeBounds = false;
					bitmap = BitmapFactory.decodeFile(path, options);
				}
				return bitmap;
			}
		}
		return null;
	}

	/**
	 * Lists every entry in the folder, directories included and unfiltered; a missing folder gives
	 * null rather than an empty list.
	 */
	public static List<String> getPathFromDir(String folderDir) {
		List<String> pathList = null;
		File folder = new File(folderDir);
		if (!folder.exists()) {
			return null;
		}
		File[] files = folder.listFiles();
		pathList = new ArrayList<String>(files.length);
		for (File f : files) {
			pathList.add(f.getAbsolutePath());
		}
		return pathList;
	}

	/**
	 * Drops one trailing slash and then returns the last path segment; for example, /a/b/ gives b.
	 */
	public static String getNameFromDir(String folderDir) {
		if (folderDir.charAt(folderDir.length() - 1) == '/') {
			folderDir = folderDir.substring(0, folderDir.length() - 1);
		}
		int slashPosition = folderDir.lastIndexOf('/');
		return folderDir.substring(slashPosition + 1);
	}

	/**
	 * Returns the last segment without its final extension; for example, /x/photo.jpg gives photo,
	 * and a path with no dot gives its whole last segment.
	 */
	public static String getNameFromPath(String path) {
		Log.d(TAG, "getNameFromPath " + path);
		int slashPosition = path.lastIndexOf('/');
		int point = path.lastIndexOf('.');
		if (point == -1)
			return path.substring(slashPosition + 1);
		return path.substring(slashPosition + 1, point);
	}

	/**
	 * Reads bounds only. True when the image is strictly larger than the slot in both dimensions,
	 * in either orientation: 1200x800 against a 700x1000 slot fails as given but passes rotated,
	 * since 800 > 700 and 1200 > 1000.
	 */
	public static boolean checkPrintValid(String url, int layoutPhotoW,
			int layoutPhotoH) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(url, opts);
		return opts.outWidth > layoutPhotoW && opts.outHeight > layoutPhotoH ||opts.outHeight > layoutPhotoW && opts.outWidth > layoutPhotoH;
	}
	
	/**
	 * True only for an existing file whose bounds exceed 50 pixels on both sides.
	 */
	public static boolean checkPicValid(String url) {
		if(url!=null) {
			File file = new File(url);
			if(file!=null&&file.exists()) {
				BitmapFactory.Options opts = new BitmapFactory.Options();
				opts.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(url, opts);
				return opts.outWidth > 50 && opts.outHeight > 50;
			}
		}
		return false;
	}
	
	/**
	 * Shrinks the image to fit inside reqWidth by reqHeight, keeping its aspect ratio, and
	 * overwrites the file in place as JPEG. Images already inside the box, files that cannot be
	 * decoded, and a null url are left alone, and the input url is always returned.
	 */
	public static String convertBitmap(String url, int reqWidth, int reqHeight) {
		if(url!=null) {
			Bitmap bitmap = BitmapFactory.decodeFile(url);
			if(bitmap == null)
				return url;
			float scale = (float)bitmap.getWidth() / (float)bitmap.getHeight();
			float scaleReq = (float)reqWidth / (float) reqHeight;
			Log.d(TAG, "convertBitmap scaleOrigin "+scale+" scaleReq "+scaleReq);
			// A ratio below the box's ratio means height is the limiting side. For example,
			// 2000x1000 (ratio 2.0) into 800x600 (ratio 1.33) takes the width branch: a scale of
			// 0.4 gives 800x400.
			if(scale < scaleReq) {
				if(bitmap.getHeight() > reqHeight) {
					scaleReq  = (float) reqHeight / (float) bitmap.getHeight();
					int newWidth =(int)(bitmap.getWidth() * scaleReq);
					bitmap = Bitmap.createScaledBitmap(bitmap, newWidth, reqHeight, false);
					saveImage(bitmap, url, null);
				}
			} else {
				if(bitmap.getWidth() > reqWidth) {
					scale  = (float) reqWidth / (float) bitmap.getWidth();
					int newHeight = (int)(bitmap.getHeight() * scale);
					bitmap = Bitmap.createScaledBitmap(bitmap, reqWidth, newHeight, false);
					saveImage(bitmap, url, null);
				}
			}
		}
		return url;
	}
	
	/**
	 * Follows the same -1 rule as getImageLocal. Otherwise the stream is read fully into memory
	 * because the two-pass decode must read the data twice; a read error gives null.
	 */
	public static Bitmap getFromStream(InputStream is, int reqWidth, int reqHeight) {
		Bitmap bitmap = null;
		if (reqWidth == -1 || reqHeight == -1) {
			bitmap = BitmapFactory.decodeStream(is, null, null);
		} else {
			byte[] data;
			try {
				data = readBytes(is);
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			}
			// First decode with inJustDecodeBounds=true to check
			// dimensions
			final BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeByteArray(data, 0, data.length, options);
			// Calculate inSampleSize
			options.inSampleSize = BitmapUtil
					.calculateInSampleSize(options, reqWidth, reqHeight);
			Log.d(TAG, "options inSampleSize " + options.inSampleSize);
			// Decode bitmap with inSampleSize set
			options.inJustDecodeBounds = false;
			bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
		}
		return bitmap;
	}
	
	/**
	 * Two-pass decode with BitmapUtil's default 100 by 100 target.
	 */
	public static Bitmap getFromStream(InputStream is) {
		Bitmap bitmap = null;
		byte[] data;
		try {
			data = readBytes(is);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		// First decode with inJustDecodeBounds=true to check
		// dimensions
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(data, 0, data.length, options);
		// Calculate inSampleSize
		options.inSampleSize = BitmapUtil
				.calculateInSampleSize(options);
		Log.d(TAG, "options inSampleSize " + options.inSampleSize);
		// Decode bitmap with inSampleSize set
		options.inJustDecodeBounds = false;
		bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
		return bitmap;
	}

	/**
	 * Reads to the end of the stream in 8 KB chunks; the caller keeps ownership of the stream,
	 * which is not closed here.
	 */
	public static byte[] readBytes(InputStream is) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		while ((n = is.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	static class BitmapUtil {

		public final static int REQUEST_WIDTH = 100;
		public final static int REQUEST_HEIGHT = 100;

		/**
		 * 计算图片的缩放值
		 * 
		 * @param options
		 */
		public static int calculateInSampleSize(BitmapFactory.Options options) {
			return calculateInSampleSize(options, REQUEST_WIDTH, REQUEST_HEIGHT);
		}
		
		/**
		 * Returns 1 unless the image exceeds the target on at least one side; otherwise it returns
		 * the smaller of the rounded height and width ratios. For example, 4000x3000 against
		 * 100x100 gives ratios of 30 and 40, so the result is 30.
		 */
		public static int calculateInSampleSize(BitmapFactory.Options options,
				int reqWidth, int reqHeight) {
			// Raw height and width of image
			final int height = options.outHeight;
			final int width = options.outWidth;
			int inSampleSize = 1;
			if (height > reqHeight || width > reqWidth) {
				final int heightRatio = Math.round((float) height
						/ (float) reqHeight);
				final int widthRatio = Math
						.round((float) width / (float) reqWidth);
				inSampleSize = heightRatio < widthRatio ? heightRatio
						: widthRatio;
			}
			return inSampleSize;
		}
	}
}
