/*
 * Tests of the collage views drawn into plain bitmaps. A CollageLayoutView hosted in a bare
 * Activity lays out two solid-colour photos, draws them, and saves them to a file at the
 * destination size; this covers both a failed save and a good one. Other tests cover the delete
 * command, removing a path through util, the static fill-over matrix helper, and an AngleLayer's
 * rotated border. count() gives every test a colour check that tolerates JPEG and scaling changes.
 */
package com.vallenor.mobile.util.images;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.os.Looper;
import android.view.ViewGroup;

import com.vallenor.mobile.AppTestBase;
import com.vallenor.mobile.util.lck.layout.bean.Layer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;

@Config(application = Application.class)
public class CollageLayoutViewTest extends AppTestBase {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * A plain Activity, created and set up for each test instance, only hosts the view and gives
	 * it a context.
	 */
	Activity act = Robolectric.buildActivity(Activity.class).setup().get();

	/**
	 * Only every 4th pixel in each direction is sampled, so a threshold such as > 50 counts
	 * sampled pixels, about one in sixteen. A pixel matches when its red, green and blue are each
	 * within 40 of the colour.
	 */
	static int count(Bitmap b, int color) {
		int n = 0;
		for (int y = 0; y < b.getHeight(); y += 4)
			for (int x = 0; x < b.getWidth(); x += 4) {
				int p = b.getPixel(x, y);
				if (Math.abs(Color.red(p) - Color.red(color)) < 40 && Math.abs(Color.green(p) - Color.green(color)) < 40 && Math.abs(Color.blue(p) - Color.blue(color)) < 40) n++;
			}
		return n;
	}

	/** The picked photos are laid out side by side on screen and composed into the collage file at the destination size. */
	@Test public void laysOutPicturesAndSavesCollage() throws Exception {
		String red = photo(400, 300, Color.RED), blue = photo(300, 400, Color.BLUE);
		CollageLayoutView v = new CollageLayoutView(act);
		v.setDestWDHT(600, 400);
		v.setPictures(new String[] {red, blue});
		assertEquals(2, v.getPictureAmount());
		act.setContentView(v, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		shadowOf(Looper.getMainLooper()).idle();
		// The screen bitmap takes the size the view measured for itself after the main looper has
		// run layout.
		Bitmap screen = Bitmap.createBitmap(v.getMeasuredWidth(), v.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
		// Drawing is repeated inside waitFor because the pictures may appear on a later draw, not
		// the first.
		assertTrue(waitFor(() -> { v.draw(new Canvas(screen)); return count(screen, Color.RED) > 50 && count(screen, Color.BLUE) > 50; }, 10000));

		// a picture gone at saving: failure is reported, and when the caller does not handle it the layout is set up again
		File bf = new File(blue);
		// The bytes are kept so the save callback can write the blue file back after the failed
		// save.
		byte[] bytes = Files.readAllBytes(bf.toPath());
		assertTrue(bf.delete());
		AtomicReference<String> saved = new AtomicReference<>();
		// The callback restores the deleted file before returning false. Returning false means the
		// failure is not handled, so the view sets the layout up again, and the next wait expects
		// both colours back on screen.
		v.saveBitmap(tmp.getRoot() + "/out/failed.jpg", new EditPictureFeedBack() {
			@Override public boolean onSaveFinished(String path, String msg) {
				try { Files.write(bf.toPath(), bytes); } catch (Exception e) { throw new RuntimeException(e); }
				saved.set(String.valueOf(msg));
				return false;
			}
		});
		assertTrue(waitFor(() -> saved.get() != null, 10000));
		// A failed save passes a null message, which String.valueOf turns into "null".
		assertEquals("null", saved.get());
		assertTrue(waitFor(() -> { v.draw(new Canvas(screen)); return count(screen, Color.RED) > 50 && count(screen, Color.BLUE) > 50; }, 10000));

		saved.set(null);
		String dest = tmp.getRoot() + "/out/collage.jpg";
		v.saveBitmap(dest, new EditPictureFeedBack() {
			@Override public boolean onSaveFinished(String path, String msg) { saved.set(String.valueOf(msg)); return true; }
		});
		assertTrue(waitFor(() -> saved.get() != null, 10000));
		// On success the message is the destination path itself.
		assertEquals(dest, saved.get());
		Bitmap out = BitmapFactory.decodeFile(dest);
		// The saved file takes the size given to setDestWDHT (600x400), not the size of the view
		// on screen.
		assertEquals(600, out.getWidth());
		assertEquals(400, out.getHeight());
		assertTrue(count(out, Color.RED) > 500 && count(out, Color.BLUE) > 500);
		v.recycle();
	}

	/** Delete with no picture selected keeps them all; a deleted picture leaves the paths. */
	@Test public void deleteTakesOnlyTheSelectedPicture() throws Exception {
		String red = photo(40, 30, Color.RED), blue = photo(30, 40, Color.BLUE);
		CollageLayoutView v = new CollageLayoutView(act);
		v.setPictures(new String[] {red, blue});
		// With no picture selected, the delete command returns null and removes nothing.
		assertNull(v.cmd(CollageLayoutView.CMD_DELE));
		assertEquals(2, v.getPictureAmount());
		v.util.delePic(blue);
		assertEquals(java.util.Arrays.asList(red), v.getPicturePaths());
	}

	/** No destination: the save reports failure at once. Fill-over stretches a picture onto the whole area. */
	@Test public void saveWithoutPathFailsAndFillOverStretches() {
		AtomicReference<String> saved = new AtomicReference<>();
		// With a null path the callback runs before mySaveBitmap returns, so the assertion needs
		// no wait.
		new CollageLayoutView(act).mySaveBitmap(null, new EditPictureFeedBack() {
			@Override public boolean onSaveFinished(String path, String msg) { saved.set(String.valueOf(msg)); return true; }
		});
		assertEquals("null", saved.get());
		// With a null matrix only the scale factors come back: 600 / 300 = 2 across and 400 / 100
		// = 4 down. The two axes scale separately, which is why the picture is stretched.
		PointF f = CollageLayoutView.getMatrixFillOver(null, 600, 400, 300, 100, 0);
		assertEquals(2f, f.x, 0.001f);
		assertEquals(4f, f.y, 0.001f);
		Matrix ma = new Matrix();
		// Given a matrix, the same scales are written into it, so the source corner (300, 100)
		// maps onto the target corner (600, 400).
		CollageLayoutView.getMatrixFillOver(ma, 600, 400, 300, 100, 0);
		float[] p = {300, 100};
		ma.mapPoints(p);
		assertArrayEquals(new float[] {600, 400}, p, 0.5f);
		// A zero source width gives no scale and yields null.
		assertNull(CollageLayoutView.getMatrixFillOver(ma, 600, 400, 0, 100, 0));
	}

	/** A card's angled hole shows its border on the screen, and its cached picture stays without it. */
	@Test public void angledHoleBorderIsDrawnOnTheScreenOnly() {
		Layer l = new Layer();
		l.setWidth(100);
		l.setHeight(60);
		l.setRotate(30);
		AngleLayer hole = new AngleLayer(l);
		// A parent card view is set by hand because the layer draws through its parent.
		hole.parent = new PictureCardView(act, null);
		Bitmap screen = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
		hole.draw(new Canvas(screen));
		// 0xffffc20e is the border colour the check expects on the screen canvas.
		assertTrue(count(screen, 0xffffc20e) > 0);
		// The second draw runs once the first has filled the cached bi_cnt bitmap, whose pixel (1,
		// 1) must stay fully transparent.
		hole.draw(new Canvas(screen));
		assertEquals(0, hole.bi_cnt.getPixel(1, 1));
	}
}
