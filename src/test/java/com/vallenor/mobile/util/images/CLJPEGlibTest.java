/*
 * Checks CLJPEGlib's crop, fit, fill and scale operations on JPEGs written to a temporary folder.
 * Every input comes from jpeg, a red picture with a blue left quarter. Where the blue band lands
 * in the decoded output shows which part of the source was kept and how it was placed. White marks
 * background added around a fitted picture.
 */
package com.vallenor.mobile.util.images;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.vallenor.mobile.AppTestBase;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.annotation.Config;

import java.io.File;

@Config(application = android.app.Application.class)
public class CLJPEGlibTest extends AppTestBase {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	CLJPEGlib lib = new CLJPEGlib();

	/** red picture whose left quarter is blue */
	String jpeg(int w, int h) throws Exception {
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		b.eraseColor(Color.RED);
		Paint p = new Paint();
		p.setColor(Color.BLUE);
		new Canvas(b).drawRect(0, 0, w / 4, h, p);
		return save(b, new File(out()));
	}

	/**
	 * nanoTime keeps the names apart when one test asks for several files.
	 */
	String out() { return new File(tmp.getRoot(), "out" + System.nanoTime() + ".jpg").getPath(); }

	/**
	 * The colour checks allow for JPEG's lossy drift: a channel counts as full above 200 and as
	 * absent below 60.
	 */
	static boolean red(Bitmap b, int x, int y) { int c = b.getPixel(x, y); return Color.red(c) > 200 && Color.blue(c) < 60; }
	static boolean blue(Bitmap b, int x, int y) { int c = b.getPixel(x, y); return Color.blue(c) > 200 && Color.red(c) < 60; }
	static boolean white(Bitmap b, int x, int y) { int c = b.getPixel(x, y); return Color.red(c) > 230 && Color.green(c) > 230 && Color.blue(c) > 230; }

	@Test public void cropsLargeJpegRegion() throws Exception {
		String dest = out();
		// In the 1200x1000 source the blue quarter ends at x 300. The 200x100 output, blue at x 50
		// and red at x 150, fits a region that starts at x 200 and crosses that edge at output x
		// 100.
		lib.cropePicture(jpeg(1200, 1000), dest, 200, 100, 200, 100);
		Bitmap b = BitmapFactory.decodeFile(dest);
		assertEquals(200, b.getWidth());
		assertEquals(100, b.getHeight());
		assertTrue(blue(b, 50, 50) && red(b, 150, 50));
	}

	@Test public void processImageFillFitsWholePictureOnWhite() throws Exception {
		String dest = out();
		// Fitting 400x200 (2:1) into the turned 150x100 scales it to 150x75, which leaves white
		// bands of about 12 px above and below. Those bands are where the checks at y 3 and y 96
		// fall, and the blue quarter, about 37 px, covers x 10.
		assertEquals(0, lib.processImage(jpeg(400, 200), dest, 100, 150, true));
		Bitmap b = BitmapFactory.decodeFile(dest);
		assertEquals(150, b.getWidth()); // turned to the picture's orientation
		assertEquals(100, b.getHeight());
		assertTrue(white(b, 75, 3) && white(b, 75, 96));
		assertTrue(blue(b, 10, 50) && red(b, 100, 50));
	}

	@Test public void processImageCropsCentreToSize() throws Exception {
		String dest = out();
		// Covering 150x100 from a 2:1 picture scales it to height 100, 200 wide, and then trims
		// the width.
		assertEquals(0, lib.processImage(jpeg(400, 200), dest, 150, 100, false));
		Bitmap b = BitmapFactory.decodeFile(dest);
		assertEquals(150, b.getWidth());
		assertEquals(100, b.getHeight());
		assertTrue(red(b, 75, 3) && red(b, 140, 50)); // no white bands
		assertTrue(blue(b, 5, 50)); // 50 px cut from each side leave 50 px of blue
	}

	@Test public void processImage57PlacesCropOnLargerPaper() throws Exception {
		String dest = out();
		// The output takes the last pair, 120x160, as its size. The checks at x 3 and y 3 land in
		// the white margin, while (90,80) lies inside the placed red part.
		assertEquals(0, lib.processImage57(jpeg(200, 300), dest, 100, 140, 120, 160));
		Bitmap b = BitmapFactory.decodeFile(dest);
		assertEquals(120, b.getWidth());
		assertEquals(160, b.getHeight());
		assertTrue(white(b, 3, 80) && white(b, 60, 3) && red(b, 90, 80));
	}

	@Test public void createBitmapScalesFileToSizeAndConfig() throws Exception {
		// Scaled to 80x40, the blue quarter spans the first 20 px, so x 5 is blue and x 60 is red.
		Bitmap b = CLJPEGlib.createBitmap(jpeg(400, 200), 80, 40, Bitmap.Config.RGB_565);
		assertEquals(80, b.getWidth());
		assertEquals(Bitmap.Config.RGB_565, b.getConfig());
		assertTrue(blue(b, 5, 20) && red(b, 60, 20));
	}

	@Test public void missingOrUnknownInputFails() throws Exception {
		String none = new File(tmp.getRoot(), "none.jpg").getPath();
		assertNotEquals(0, lib.processImage(none, out(), 100, 150, true));
		assertNotEquals(0, lib.crop_scale(none, out(), 0, 0, 10, 10, 1f));
		assertNull(CLJPEGlib.createBitmap(none, 10, 10, Bitmap.Config.ARGB_8888));
		// ARGB_4444 is refused with null even for a readable file.
		assertNull(CLJPEGlib.createBitmap(jpeg(40, 40), 10, 10, Bitmap.Config.ARGB_4444));
	}
}
