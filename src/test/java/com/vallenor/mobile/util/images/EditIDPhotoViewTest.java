/*
 * Drives EditIDPhotoView through loading a photo with an ID-photo rate, reporting the crop range
 * and saving. It also covers the case where the picture cannot be read. The view is attached to an
 * activity and drawn, then waitFor polls its package-visible fields contentBitmap and making.
 * Results come back through CropRangeListener, the read-error listener and EditPictureFeedBack.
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
import android.os.Environment;
import android.os.Looper;
import android.view.ViewGroup;

import com.vallenor.mobile.AppTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.concurrent.atomic.AtomicReference;

@Config(application = Application.class)
public class EditIDPhotoViewTest extends AppTestBase {
	Activity act = Robolectric.buildActivity(Activity.class).setup().get();

	@Test public void loadsPictureShowsCropRangeAndSaves() throws Exception {
		// Storage is marked as mounted only here, in the test whose save must succeed.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		EditIDPhotoView v = new EditIDPhotoView(act);
		// 1.25 is height over width, since the range check below divides height by width.
		v.setPathRate(photo(600, 800, Color.RED), 1.25f);
		AtomicReference<int[]> range = new AtomicReference<>();
		v.setCropRangeListener(new EditIDPhotoView.CropRangeListener() {
			@Override public void onCropRangeChanged(int width, int height) { range.set(new int[] {width, height}); }
		});
		act.setContentView(v, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		shadowOf(Looper.getMainLooper()).idle();
		Bitmap screen = Bitmap.createBitmap(v.getMeasuredWidth(), v.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(screen));
		// Waits until the bitmap is read, nothing is being made and a range has been reported. The
		// view is then drawn again so screen shows the loaded picture.
		assertTrue(waitFor(() -> v.contentBitmap != null && !v.making && range.get() != null, 10000));
		v.draw(new Canvas(screen));
		int cx = v.mRect.midHoriz(), cy = v.mRect.midVert();
		// 20 px left of the crop rectangle's centre must show the red photo.
		assertTrue(Color.red(screen.getPixel(cx - 20, cy)) > 200 && Color.green(screen.getPixel(cx - 20, cy)) < 60);
		assertEquals(1.25f, range.get()[1] / (float) range.get()[0], 0.05f); // the ID-photo rate, in picture pixels
		// The range is in picture pixels, so it cannot exceed the 600x800 source.
		assertTrue(range.get()[0] <= 600 && range.get()[1] <= 800);

		AtomicReference<String> saved = new AtomicReference<>();
		v.setFeedBack(new EditPictureFeedBack() {
			@Override public boolean onSaveFinished(String path, String msg) { saved.set(msg); return true; }
		});
		v.savePicture(300, 400);
		assertTrue(waitFor(() -> saved.get() != null, 10000));
		Bitmap out = BitmapFactory.decodeFile(saved.get());
		// The saved file must be at least the requested width and no wider than the source. Its
		// height over 4 must equal its width over 3 in whole numbers, the 3:4 shape of the
		// requested 300x400.
		assertTrue(out.getWidth() >= 300 && out.getWidth() <= 600);
		assertEquals(out.getHeight() / 4, out.getWidth() / 3);
		v.recycle();
	}

	@Test public void missingPictureIsReadError() throws Exception {
		EditIDPhotoView v = new EditIDPhotoView(act);
		v.setPath("/no/such.jpg");
		AtomicReference<Integer> err = new AtomicReference<>();
		v.setReadErrolistener(err::set);
		act.setContentView(v, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		shadowOf(Looper.getMainLooper()).idle();
		v.draw(new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)));
		assertTrue(waitFor(() -> err.get() != null, 10000));
		// An unreadable path is reported with error code 0.
		assertEquals(Integer.valueOf(0), err.get());
		// Starting from a non-null value shows that a save with no picture calls back at once with
		// a null message.
		AtomicReference<String> saved = new AtomicReference<>("unset");
		v.setFeedBack(new EditPictureFeedBack() {
			@Override public boolean onSaveFinished(String path, String msg) { saved.set(msg); return true; }
		});
		v.savePicture(300, 400);
		assertNull(saved.get());
		v.recycle();
	}
}
