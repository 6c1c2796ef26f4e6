package com.vallenor.mobile.lck.consumer;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.view.View;

import com.vallenor.mobile.AppTestBase;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start of the app, run by name (not part of the test suite): mvn -q test -Dtest=StartApp
 * With the print-hub stand-in running, it launches the real ConsumerApplication and the manifest's
 * launcher activity in Robolectric, follows the screens it opens (the terms on first launch), accepts
 * the terms and waits for the hub to be found, and writes PNGs of the screens to target/screens.
 */
public class StartApp extends AppTestBase {
	@Test
	public void start() throws Exception {
		startHub();
		Application app = RuntimeEnvironment.getApplication();
		// The package's launch intent opens the manifest's launcher activity.
		Activity act = follow(launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())));
		System.out.println("Screen " + act.getClass().getSimpleName() + " written to " + snapshot(act, "start"));
		if (act instanceof TermsPrivacy) {
			tap(act.findViewById(com.vallenor.mobile.create.R.id.ibtnAccept));
			act = follow(act);
			// A plain three-second wait for the hub to be found. Nothing checks that it was.
			waitFor(() -> false, 3000);
			System.out.println("Screen " + act.getClass().getSimpleName() + " written to " + snapshot(act, "accepted"));
		}
	}

	/** Draws the window's decor view into a PNG under target/screens. */
	static File snapshot(Activity act, String name) throws Exception {
		View root = act.getWindow().getDecorView();
		int w = 480, h = 800;
		// The decor view is measured and laid out at exactly 480x800, so the views are placed
		// before drawing and every PNG has the same size.
		root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, w, h);
		Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		root.draw(new android.graphics.Canvas(bmp));
		File f = new File("target/screens/" + name + ".png").getAbsoluteFile();
		f.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(f)) {
			// PNG is lossless, so the quality of 100 is ignored.
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return f;
	}
}
