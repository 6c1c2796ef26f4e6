package com.vallenor.mobile.lck.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.ThumbnailUtils;
import android.util.TypedValue;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.vallenor.mobile.create.R;
import com.vallenor.mobile.lck.consumer.Dashboard;
import com.vallenor.mobile.util.lck.api.PrintOrder;
import com.vallenor.mobile.util.lck.api.PrintOrderWrapper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** Helpers the screens share: thumbnails, print-size texts, the home dialog, QR codes, caption bitmaps. */
public class PrintsHelper {
	/**
	 * Holds only the application context, so no Activity is kept alive by the singleton.
	 */
	private static PrintsHelper instance;
	private final Context context;

	private PrintsHelper(Context c) {
		context = c.getApplicationContext();
	}

	/**
	 * The first caller's context is kept; contexts passed later are ignored.
	 */
	public static synchronized PrintsHelper getInstance(Context c) {
		if (instance == null)
			instance = new PrintsHelper(c);
		return instance;
	}

	/** The photo at path, decoded at a fitting sample size and cut to w x h from its centre. */
	public Bitmap createThumbnail(String path, int w, int h) {
		BitmapFactory.Options op = new BitmapFactory.Options();
		op.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, op);
		// Returns null for an unreadable file or a non-positive target size.
		if (op.outWidth <= 0 || op.outHeight <= 0 || w <= 0 || h <= 0)
			return null;
		// Sampling by the smaller ratio keeps both sides at or above the target. For example,
		// 4000x3000 to 200x200 gives min(20, 15) = 15, which the decoder rounds down to 8, giving
		// 500x375 before the centre crop.
		op.inSampleSize = Math.max(1, Math.min(op.outWidth / w, op.outHeight / h));
		op.inJustDecodeBounds = false;
		Bitmap bmp = BitmapFactory.decodeFile(path, op);
		// The larger decoded bitmap is recycled by the crop.
		return bmp == null ? null : ThumbnailUtils.extractThumbnail(bmp, w, h, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
	}

	/** A media photo's thumbnail: cut square from its centre (crop) or fitted whole into w x h. */
	public Bitmap getThumbnail(ContentResolver cr, boolean crop, String path, Integer id, int w, int h) {
		if (crop)
			return createThumbnail(path, w, h);
		BitmapFactory.Options op = new BitmapFactory.Options();
		op.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, op);
		if (op.outWidth <= 0 || op.outHeight <= 0)
			return null;
		// Fits the whole photo. For example, 4000x3000 into 200x200 gives s = 0.05 and a 200x150
		// thumbnail, which the crop does not cut.
		float s = Math.min((float) w / op.outWidth, (float) h / op.outHeight);
		return createThumbnail(path, Math.max(1, (int) (op.outWidth * s)), Math.max(1, (int) (op.outHeight * s)));
	}

	/** The small thumbnail of the selected-photos strip. */
	public Bitmap getThumbnailMini(ContentResolver cr, boolean crop, String path, Integer id) {
		// A 96 dp square, for example 192 px at density 2.
		int size = (int) (96 * context.getResources().getDisplayMetrics().density);
		return getThumbnail(cr, crop, path, id, size, size);
	}

	/** The QR code of text, w x h, black on white. */
	public Bitmap CreateTwoDCode(String text, int w, int h) throws WriterException {
		BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, w, h);
		// The matrix may be larger than w x h when the code needs more room, so its own size is
		// used.
		int[] px = new int[m.getWidth() * m.getHeight()];
		for (int y = 0; y < m.getHeight(); y++)
			for (int x = 0; x < m.getWidth(); x++)
				px[y * m.getWidth() + x] = m.get(x, y) ? Color.BLACK : Color.WHITE;
		return Bitmap.createBitmap(px, m.getWidth(), m.getHeight(), Bitmap.Config.ARGB_8888);
	}

	/** Shrinks the text of tv until it fits maxWidth. */
	public void fitTextView(TextView tv, int maxWidth) {
		String text = tv.getText().toString();
		float size = tv.getTextSize();
		// Shrinks 1 px at a time while the text is wider than the space inside the compound
		// padding, and stops at 1 px.
		while (size > 1 && tv.getPaint().measureText(text) > maxWidth - tv.getCompoundPaddingLeft() - tv.getCompoundPaddingRight())
			tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, --size);
	}

	/** The size buttons share one text size, the largest at which every label fits its button. */
	public void setTextSizeForPrintSize(RadioButton... buttons) {
		// Buttons not yet laid out (width 0) are not fitted but still count toward the minimum.
		// With no buttons, neither loop runs.
		float size = Float.MAX_VALUE;
		for (RadioButton b : buttons) {
			if (b.getWidth() > 0)
				fitTextView(b, b.getWidth());
			size = Math.min(size, b.getTextSize());
		}
		for (RadioButton b : buttons)
			b.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
	}

	/** The saved default size, or 4x6 (1) when it is 3.5x5 (4) and the printer lacks 3.5x5. */
	public int getDefaultPrintSize(int size) {
		return size == PrintOrder.TYPE35 && !PrintOrderWrapper.getInstance().isNoritsuSupport3RWrapper() ? PrintOrder.TYPE46 : size;
	}

	public String getAppVersionName() {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (Exception e) {
			// Returns an empty string when the package info cannot be read.
			return "";
		}
	}

	/** Asks whether to start over; yes drops the cart and returns to Dashboard. */
	public void startHomeActivityDialog(final Activity act, final Runnable onYes) {
		new AlertDialog.Builder(act).setMessage(R.string.startover)
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// onYes runs before Dashboard starts. CLEAR_TOP drops the activities above
						// an existing Dashboard.
						if (onYes != null)
							onYes.run();
						Intent i = new Intent(act, Dashboard.class);
						i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						act.startActivity(i);
						act.finish();
					}
				}).setNegativeButton(R.string.no, null).show();
	}

	/**
	 * Draws the caption view scaled to width into a PNG (its height clipped to maxHeight at
	 * view scale, maxWidth being the view's width) and returns the file's path.
	 */
	public String saveTextView(TextView v, int width, int maxWidth, int maxHeight) {
		// For example, width 1200 and maxWidth 600 give scale 2. A view 100 high with maxHeight 80
		// gives h = 160. A maxHeight of 0 or less means no clipping.
		float scale = (float) width / Math.max(1, maxWidth);
		int h = Math.max(1, (int) (Math.min(v.getHeight(), maxHeight > 0 ? maxHeight : v.getHeight()) * scale));
		Bitmap bmp = Bitmap.createBitmap(Math.max(1, width), h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bmp);
		canvas.scale(scale, scale);
		v.draw(canvas);
		try {
			// createTempFile gives a unique name in the cache directory; the caller keeps the
			// file.
			File f = File.createTempFile("text", ".png", context.getCacheDir());
			FileOutputStream out = new FileOutputStream(f);
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
			return f.getAbsolutePath();
		} catch (IOException e) {
			return null;
		} finally {
			// The bitmap is recycled on success and on failure alike; only the file remains.
			bmp.recycle();
		}
	}
}
