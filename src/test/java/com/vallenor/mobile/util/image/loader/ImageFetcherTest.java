/*
 * Exercises ImageFetcher's asynchronous loading into image views and into a listener under
 * Robolectric. Each test gets its own fetcher, created with the argument 2 and destroyed after the
 * test. The view tests start a load, see the AsyncDrawable placeholder at once, and then pump the
 * main looper through shown until a finished drawable is bound. The listener test instead polls a
 * reference that its callback sets.
 */
package com.vallenor.mobile.util.image.loader;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.widget.ImageView;

import org.robolectric.RuntimeEnvironment;

import com.vallenor.mobile.AppTestBase;

import org.junit.After;
import org.junit.Test;
import org.robolectric.annotation.Config;

import java.util.concurrent.atomic.AtomicReference;

@Config(application = android.app.Application.class)
public class ImageFetcherTest extends AppTestBase {
	Context con = RuntimeEnvironment.getApplication();
	/**
	 * Built anew for each test instance; tearDown destroys it after every test.
	 */
	ImageFetcher fetcher = ImageFetcher.getInstance(con, 2);

	@After public void tearDown() { fetcher.destroy(); }

	/** runs the main looper until the view shows a finished (non-placeholder) drawable */
	Drawable shown(ImageView iv) throws InterruptedException {
		// Gives the load up to 250 rounds of about 20 ms each, roughly 5 seconds, before failing.
		for (int i = 0; i < 250; i++) {
			// Idling runs whatever the load has posted to the main thread. The sleep leaves the
			// loading thread time between rounds.
			shadowOf(Looper.getMainLooper()).idle();
			Drawable d = iv.getDrawable();
			if (d != null && !(d instanceof ImageFetcher.AsyncDrawable)) return d;
			Thread.sleep(20);
		}
		fail("image not bound");
		// fail throws, so this return is only here to satisfy the method's return type.
		return null;
	}

	@Test public void loadsScaledImageIntoView() throws Exception {
		ImageView iv = new ImageView(con);
		fetcher.loadBitmap(photo(400, 300, Color.RED), 0, 100, 100, iv);
		assertTrue(iv.getDrawable() instanceof ImageFetcher.AsyncDrawable);
		Bitmap b = ((BitmapDrawable) shown(iv)).getBitmap();
		// A 400x300 source asked for at 100x100 must come back narrower than 400.
		assertTrue(b.getWidth() < 400);
		assertTrue(Color.red(b.getPixel(10, 10)) > 200 && Color.blue(b.getPixel(10, 10)) < 50);
	}

	@Test public void laterRequestForViewReplacesEarlierOne() throws Exception {
		ImageView iv = new ImageView(con);
		String a = photo(400, 300, Color.RED);
		fetcher.loadBitmap(a, 0, 100, 100, iv);
		Drawable first = iv.getDrawable();
		fetcher.loadBitmap(a, 0, 100, 100, iv);
		// A second load of the same path and position into the view leaves the pending drawable
		// untouched.
		assertSame("same request is declined", first, iv.getDrawable());
		// A new path at position 1 takes the view over, and the earlier red request must not win.
		fetcher.loadBitmap(photo(400, 300, Color.BLUE), 1, 100, 100, iv);
		Bitmap b = ((BitmapDrawable) shown(iv)).getBitmap();
		// The pause and the second idle give a stale result from the first request time to be
		// posted. The view must still hold the blue bitmap afterwards.
		Thread.sleep(200);
		shadowOf(Looper.getMainLooper()).idle();
		assertSame(b, ((BitmapDrawable) iv.getDrawable()).getBitmap());
		assertTrue(Color.blue(b.getPixel(10, 10)) > 200);
	}

	@Test public void missingFileShowsBrokenImage() throws Exception {
		ImageView iv = new ImageView(con);
		fetcher.loadBitmap("/no/such.jpg", 0, 100, 100, iv);
		shown(iv);
		// An unreadable path ends with the image_broken resource bound rather than the
		// placeholder.
		assertEquals(com.vallenor.mobile.util.R.drawable.image_broken, shadowOf(iv.getDrawable()).getCreatedFromResId());
	}

	@Test public void listenerGetsBitmapOffMainThread() throws Exception {
		AtomicReference<Bitmap> got = new AtomicReference<>();
		AtomicReference<Thread> on = new AtomicReference<>();
		fetcher.loadBitmap(photo(400, 300, Color.GREEN), 3, 50, 50, (url, bitmap, position) -> {
			on.set(Thread.currentThread());
			got.set(bitmap);
			return true;
		});
		// Same 5 second budget as shown, but without idling the main looper, since the listener is
		// called from the loading thread.
		for (int i = 0; i < 250 && got.get() == null; i++) Thread.sleep(20);
		assertTrue(Color.green(got.get().getPixel(5, 5)) > 200);
		assertNotSame(Looper.getMainLooper().getThread(), on.get());
	}
}
