/*
 * Checks that IDLayoutView repeats one photo in every EditLayer place of a 220x140 sheet and saves
 * the sheet at that size. The view is measured within twice the sheet size and drawn until the
 * photo shows. saveBitmap then writes the file and reports its path through EditPictureFeedBack,
 * and the decoded file is sampled inside each place and in the gaps.
 */
package com.vallenor.mobile.util.images;

import static org.junit.Assert.*;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import com.vallenor.mobile.AppTestBase;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import java.util.concurrent.atomic.AtomicReference;

@Config(application = Application.class)
public class IDLayoutViewTest extends AppTestBase {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	Activity act = Robolectric.buildActivity(Activity.class).setup().get();

	@Test public void savesSheetWithPhotoInEachPlace() throws Exception {
		IDLayoutView v = new IDLayoutView(act);
		// Read as left, top, right and bottom, the places span x 10 to 100 and x 120 to 210, both
		// from y 10 to 130. Their centres are at x 55 and x 165, y 70, where the blue checks fall.
		v.setPhoto(photo(300, 400, Color.BLUE), new EditLayer[] {new EditLayer(10, 10, 100, 130), new EditLayer(120, 10, 210, 130)}, 220, 140);
		v.measure(View.MeasureSpec.makeMeasureSpec(440, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(280, View.MeasureSpec.AT_MOST));
		v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());
		Bitmap screen = Bitmap.createBitmap(220, 140, Bitmap.Config.ARGB_8888);
		// The screen bitmap has the sheet's size, and drawing repeats until the first place's
		// centre turns blue.
		assertTrue(waitFor(() -> { v.draw(new Canvas(screen)); return Color.blue(screen.getPixel(55, 70)) > 200; }, 10000));
		AtomicReference<String> saved = new AtomicReference<>();
		String dest = tmp.getRoot() + "/sheet/id.jpg";
		v.saveBitmap(dest, new EditPictureFeedBack() {
			@Override public boolean onSaveFinished(String path, String msg) { saved.set(msg); return true; }
		});
		assertTrue(waitFor(() -> saved.get() != null, 10000));
		assertEquals(dest, saved.get());
		Bitmap out = BitmapFactory.decodeFile(dest);
		assertEquals(220, out.getWidth());
		assertEquals(140, out.getHeight());
		for (int x : new int[] {55, 165})
			assertTrue("photo at " + x, Color.blue(out.getPixel(x, 70)) > 200 && Color.red(out.getPixel(x, 70)) < 60);
		// x 110 lies in the gap between the places, y 135 lies below them and (3,3) is in the
		// corner margin. All three must stay white.
		for (int[] p : new int[][] {{110, 70}, {55, 135}, {3, 3}})
			assertTrue("white at " + p[0], Color.red(out.getPixel(p[0], p[1])) > 230 && Color.blue(out.getPixel(p[0], p[1])) > 230);
		v.recycle();
	}
}
