/*
 * Checks ImageProcessor's file-to-file operations: each test renders two-colour PNGs, runs one
 * operation and samples pixels of the output. image() writes a source split into two coloured
 * halves, and out() gives a fresh output path in the temporary folder. assertPixels reads the
 * result back and compares its size and chosen pixels. A return of 0 means success; any other
 * value is an error.
 */
package com.vallenor.mobile.util.opencv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.io.File;

import com.vallenor.mobile.AppTestBase;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.annotation.Config;

@Config(application = android.app.Application.class)
public class ImageProcessorTest extends AppTestBase {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	final ImageProcessor ip = new ImageProcessor();

	/** a w x h PNG, left half in the first colour, right half in the second (top/bottom when vertical) */
	String image(int w, int h, int first, int second, boolean vertical) throws Exception {
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		// The whole bitmap is filled with the second colour first, then the first colour is
		// painted over the left or top half.
		b.eraseColor(second);
		Paint p = new Paint();
		p.setColor(first);
		new Canvas(b).drawRect(0, 0, vertical ? w : w / 2f, vertical ? h / 2f : h, p);
		return save(b, new File(out()));
	}

	String out() {
		// nanoTime keeps the names apart when one test asks for several outputs.
		return new File(tmp.getRoot(), System.nanoTime() + ".png").getPath();
	}

	static void assertPixels(String path, int w, int h, int... xyColour) {
		Bitmap b = BitmapFactory.decodeFile(path);
		assertEquals(w + "x" + h, b.getWidth() + "x" + b.getHeight());
		// xyColour is read in triples of x, y and ARGB colour. They are compared as hex strings so
		// that a mismatch shows both colours, alpha included.
		for (int i = 0; i < xyColour.length; i += 3)
			assertEquals("pixel " + xyColour[i] + "," + xyColour[i + 1], Integer.toHexString(xyColour[i + 2]),
					Integer.toHexString(b.getPixel(xyColour[i], xyColour[i + 1])));
	}

	@Test
	public void fillModeCropsToCoverAndFitModePadsWithTheBackground() throws Exception {
		String src = image(400, 200, Color.RED, Color.BLUE, false), cover = out(), fit = out();
		// For cover, 400x200 scales by 1.5 to 600x300 and the centre 300 columns are kept, so the
		// red/blue edge moves from x 300 to x 150, between the samples at 140 and 160.
		assertEquals(0, ip.fillImage(src, cover, 300, 300));
		assertPixels(cover, 300, 300, 5, 5, Color.RED, 294, 294, Color.BLUE, 140, 5, Color.RED, 160, 5, Color.BLUE);
		// For fit, the source scales by 0.75 to 300x150 and is centred, leaving green bands above
		// and below; the RGB background is read back as opaque green.
		assertEquals(0, ip.fillImage(src, fit, 300, 300, true, 0x00ff00));
		assertPixels(fit, 300, 300, 150, 5, Color.GREEN, 5, 150, Color.RED, 294, 150, Color.BLUE, 150, 294, Color.GREEN);
	}

	@Test
	public void cropRegionIsRenderedAndTurnedToThePaperOrientation() throws Exception {
		String src = image(400, 200, Color.RED, Color.BLUE, false), dst = out();
		// the portrait region 150..250 x 0..200 (red left, blue right) on landscape paper: turned a quarter clockwise
		assertEquals(0, ip.kktImageRender(src, dst, 150, 0, 100, 200, 400, 200, 1));
		// After the turn, the region's red half becomes the top and its blue half the bottom,
		// sampled at y 20 and y 180.
		assertPixels(dst, 400, 200, 200, 20, Color.RED, 200, 180, Color.BLUE);
	}

	@Test
	public void placeKeepsTheSizeAndCentres() throws Exception {
		String dst = out();
		// The 100x50 image is not scaled. It sits at 100..200 by 75..125, so 105,80 falls inside,
		// while 95,100 and 150,70 land on the blue background.
		assertEquals(0, ip.placeImageToRegion(image(100, 50, Color.RED, Color.RED, false), dst, 300, 200, 0x0000ff));
		assertPixels(dst, 300, 200, 150, 100, Color.RED, 105, 80, Color.RED, 95, 100, Color.BLUE, 150, 70, Color.BLUE);
	}

	@Test
	public void layoutDrawsLayersRotatedAndClippedToRegionAndMask() throws Exception {
		LayoutInfo li = new LayoutInfo();
		li.setDestImageFileName(out());
		li.setTargetWidth(200);
		li.setTargetHeight(200);
		li.setBackgroundColor(0xffffff);
		LayoutLayer l = new LayoutLayer();
		l.setSrcImageFile(image(100, 50, Color.RED, Color.BLUE, true)); // red top, blue bottom
		l.setImgWidth(100);
		l.setImgHeight(50);
		l.setImgRotation(90); // counter-clockwise: red goes left
		l.setImgCenterX(100);
		l.setImgCenterY(100);
		l.setRegionCenterX(100);
		l.setRegionCenterY(100);
		l.setRegionWidth(50);
		l.setRegionHeight(80);
		l.setMaskImageFile(image(10, 10, Color.WHITE, Color.BLACK, true)); // only the top half shows
		li.addLayer(l);
		// Rotated, the image spans 75..125 by 50..150, red left of x 100. The 50x80 region clips
		// it to 60..140 vertically, and the mask keeps only the upper half, down to y 100.
		assertEquals(0, ip.processLayout(li));
		// 85,55 lies above the region and 85,130 lies in the masked half, so both show the white
		// background.
		assertPixels(li.getDestImageFileName(), 200, 200, 85, 70, Color.RED, 85, 55, Color.WHITE, 115, 70, Color.BLUE, 85, 130, Color.WHITE,
				100, 20, Color.WHITE, 100, 180, Color.WHITE);
	}

	@Test
	public void rotationsCropAndErrors() throws Exception {
		String src = image(40, 20, Color.RED, Color.BLUE, false), turned = out(), part = out();
		assertEquals(0, ip.rotate90(src, turned, 90)); // counter-clockwise: the right (blue) half goes up
		assertPixels(turned, 20, 40, 10, 5, Color.BLUE, 10, 35, Color.RED);
		// Columns 20..40 of the source are its blue half.
		assertEquals(0, ip.crop(src, part, 20, 0, 20, 20));
		assertPixels(part, 20, 20, 2, 2, Color.BLUE);
		// x 30 plus width 20 runs past the 40-pixel width, so the crop fails.
		assertTrue(ip.crop(src, part, 30, 0, 20, 20) != 0);
		assertTrue(ip.fillImage(tmp.getRoot() + "/missing.jpg", out(), 10, 10) != 0);
		LayoutInfo li = new LayoutInfo();
		li.setDestImageFileName(out());
		li.setTargetWidth(10);
		li.setTargetHeight(10);
		LayoutLayer l = new LayoutLayer();
		l.setSrcImageFile(tmp.getRoot() + "/missing.png");
		li.addLayer(l);
		// A single layer whose source file is missing fails the whole layout.
		assertTrue(ip.processLayout(li) != 0);
	}
}
