package com.vallenor.mobile.lck.consumer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;

import stubs.PrintHub;

/**
 * The start of the app, run by name (not part of the test suite): mvn -q test -Dtest=StartApp
 * With the print-hub stand-in running, it launches the real ConsumerApplication and the manifest's
 * launcher activity in Robolectric, follows the screens it opens (the terms on first launch), accepts
 * the terms and waits for the hub to be found, and writes PNGs of the screens to target/screens.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Test
	public void start() throws Exception {
		PrintHub hub = new PrintHub(0);
		try {
			Application app = RuntimeEnvironment.getApplication();
			Activity act = follow(launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())));
			System.out.println("Screen " + act.getClass().getSimpleName() + " written to " + snapshot(act, "start"));
			if (act instanceof TermsPrivacy) {
				touch(act.findViewById(com.vallenor.mobile.create.R.id.ibtnAccept));
				act = follow(act);
				waitFor(() -> false, 3000);
				System.out.println("Screen " + act.getClass().getSimpleName() + " written to " + snapshot(act, "accepted"));
			}
		} finally {
			hub.stop();
		}
	}

	/** Starts the activity the intent names as the device would: a screen that finishes in onCreate goes no further. */
	@SuppressWarnings("unchecked")
	static Activity launch(Intent intent) throws ClassNotFoundException {
		ActivityController<Activity> c = Robolectric.buildActivity(
				(Class<Activity>) Class.forName(intent.getComponent().getClassName()), intent).create();
		if (c.get().isFinishing())
			c.destroy();
		else
			c.start().postCreate(null).resume().visible().windowFocusChanged(true);
		return c.get();
	}

	/** Launches the screens act has started, and returns the last. */
	static Activity follow(Activity act) throws ClassNotFoundException {
		shadowOf(Looper.getMainLooper()).idle();
		Intent next;
		while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null)
			act = launch(next);
		return act;
	}

	/** Stops the hub-push listeners (Notification_UDP, port 9879) that screens of earlier tests left running. */
	static void stopPushListeners() throws Exception {
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t.getName().equals("Notification_UDP")) {
				java.lang.reflect.Field outer = t.getClass().getDeclaredField("this$0");
				outer.setAccessible(true);
				((com.vallenor.mobile.util.lck.api.Notification_UDP) outer.get(t)).onDestroy();
				t.join(3000);
			}
	}

	/** A tap: the terms buttons act on the touch itself. */
	static void touch(View v) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until cond holds or ms have passed. */
	static boolean waitFor(java.util.function.BooleanSupplier cond, long ms) throws InterruptedException {
		for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(50)) {
			shadowOf(Looper.getMainLooper()).idle();
			if (cond.getAsBoolean())
				return true;
		}
		return cond.getAsBoolean();
	}

	/** Draws the window's decor view into a PNG under target/screens. */
	static File snapshot(Activity act, String name) throws Exception {
		View root = act.getWindow().getDecorView();
		int w = 480, h = 800;
		root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, w, h);
		Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		root.draw(new android.graphics.Canvas(bmp));
		File f = new File("target/screens/" + name + ".png").getAbsoluteFile();
		f.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(f)) {
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return f;
	}
}
