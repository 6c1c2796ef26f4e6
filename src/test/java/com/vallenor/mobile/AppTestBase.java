package com.vallenor.mobile;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.vallenor.mobile.lck.util.PrintsHelper;
import com.vallenor.mobile.lck.util.WifiHelper;
import com.vallenor.mobile.util.image.tool.DBUtil;
import com.vallenor.mobile.util.lck.api.AssetsSaver;
import com.vallenor.mobile.util.lck.api.Notification_UDP;
import com.vallenor.mobile.util.lck.api.PrintOrderWrapper;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubs.PrintHub;

/**
 * What the tests share. Each test starts with the app's singletons (the template store and its database, the
 * print-order wrapper with its printer info, the helpers that keep a context) made anew on its own application:
 * otherwise they keep the application of the test that first made them.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	/** the print-hub stand-in the test started, stopped after it */
	protected PrintHub hub;

	/**
	 * Only static fields typed as their own class are nulled, so each listed class's other statics
	 * keep their values.
	 */
	@Before
	public void freshSingletons() throws Exception {
		// A class's getInstance then has no instance from an earlier test's application to hand
		// back.
		for (Class<?> k : new Class<?>[] { AssetsSaver.class, DBUtil.class, PrintOrderWrapper.class, PrintsHelper.class, WifiHelper.class })
			for (Field f : k.getDeclaredFields())
				if (f.getType() == k && Modifier.isStatic(f.getModifiers())) {
					f.setAccessible(true);
					f.set(null, null);
				}
	}

	@After
	public void stopHub() {
		if (hub != null)
			hub.stop();
	}

	/** Stops the hub-push listeners (Notification_UDP, port 9879) that screens of earlier tests left running. */
	public static void stopPushListeners() throws Exception {
		// The listener threads are found by name; any other thread called "Notification_UDP" would
		// be treated the same way.
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t.getName().equals("Notification_UDP")) {
				// The thread is an inner-class instance, and this$0 holds the Notification_UDP it
				// belongs to.
				Field outer = t.getClass().getDeclaredField("this$0");
				outer.setAccessible(true);
				((Notification_UDP) outer.get(t)).onDestroy();
				// Waits up to 3 s for the thread to end, so that it has let go of its port before
				// the next screen opens it again.
				t.join(3000);
			}
	}

	/** Starts the print-hub stand-in once the discovery port is free. */
	protected PrintHub startHub() throws Exception {
		// The port is bound and closed again at once; this only waits until no earlier hub holds
		// it.
		discoveryPort().close();
		return hub = new PrintHub(0);
	}

	/** Holds the hub-discovery port 9987, once an earlier test's hub has let it go. */
	public static DatagramSocket discoveryPort() throws InterruptedException {
		// 150 tries 200 ms apart give an earlier hub about 30 s to let the port go before the test
		// fails.
		for (int i = 0;; i++)
			try {
				return new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), 9987));
			} catch (SocketException e) {
				assertTrue("no other print hub answers on this machine", i < 150);
				Thread.sleep(200);
			}
	}

	/** The shipped templates imported as Dashboard imports them; returns how many there were to import. */
	public static int importTemplates(Context con) throws InterruptedException {
		AssetsSaver saver = AssetsSaver.getInstance();
		int n = saver.ini(con);
		CountDownLatch done = new CountDownLatch(1);
		saver.startCopying(con, (cur, all) -> {
			// Only the last progress call, where cur equals all, ends the wait.
			if (cur == all)
				done.countDown();
		});
		// Fails the test if copying has not finished within 30 s.
		assertTrue(done.await(30, TimeUnit.SECONDS));
		return n;
	}

	/** a w x h JPEG of one colour in the app's cache */
	public static String photo(int w, int h, int colour) throws Exception {
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		b.eraseColor(colour);
		return save(b, new File(RuntimeEnvironment.getApplication().getCacheDir(), System.nanoTime() + ".jpg"));
	}

	/** writes b to f, a PNG when f's name ends in .png, else a JPEG; returns f's path */
	public static String save(Bitmap b, File f) throws Exception {
		// The folder may not exist yet, as with a new album folder under external storage.
		f.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(f)) {
			// The quality of 90 counts only for JPEG; PNG output is lossless.
			b.compress(f.getName().endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, out);
		}
		return f.getPath();
	}

	/**
	 * Runs the main looper until cond holds or ms have passed. A NullPointerException from cond counts as not yet: a
	 * view's thread may still be loading its picture.
	 */
	public static boolean waitFor(BooleanSupplier cond, long ms) throws InterruptedException {
		// The condition is always checked at least once, and once more after the deadline, before
		// giving up.
		for (long end = System.currentTimeMillis() + ms;; Thread.sleep(20)) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				if (cond.getAsBoolean())
					return true;
			} catch (NullPointerException e) {
			}
			if (System.currentTimeMillis() > end)
				return false;
		}
	}

	/** Runs the main looper for times x 20 ms. */
	public static void settle(int times) throws InterruptedException {
		// The condition never holds, so this just idles; settle(10) runs about 10 rounds, or 200
		// ms.
		waitFor(() -> false, times * 20);
	}

	/** A finger's tap at x, y of v: down and up go to v's window, which hands them on as the device does. */
	public static void tap(View v, float x, float y) {
		int[] at = new int[2];
		v.getLocationInWindow(at);
		long t = SystemClock.uptimeMillis();
		// Window coordinates are the view's place in its window plus the offset: a view at 100,300
		// tapped at 10,20 gets 110,320.
		v.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at[0] + x, at[1] + y, 0));
		// The up event comes 50 ms after the down, a short press rather than a long one.
		v.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, at[0] + x, at[1] + y, 0));
		// Runs the click handlers the touch posted to the main looper.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** a tap on v's middle */
	public static void tap(View v) {
		tap(v, v.getWidth() / 2f, v.getHeight() / 2f);
	}

	/** Starts the activity the intent names as the device would: a screen that finishes in onCreate goes no further. */
	@SuppressWarnings("unchecked")
	public static Activity launch(Intent intent) throws ClassNotFoundException {
		// The intent must name its component explicitly, or getComponent returns null.
		ActivityController<Activity> c = Robolectric.buildActivity(
				(Class<Activity>) Class.forName(intent.getComponent().getClassName()), intent).create();
		// A screen that finished in onCreate is destroyed instead of going on to start and resume.
		if (c.get().isFinishing())
			c.destroy();
		else
			c.start().postCreate(null).resume().visible().windowFocusChanged(true);
		return c.get();
	}

	/** Launches the screens act has started, and returns the last. */
	public static Activity follow(Activity act) throws ClassNotFoundException {
		shadowOf(Looper.getMainLooper()).idle();
		Intent next;
		// Each screen launched here may start another in turn; this stops once none is left to
		// start.
		while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null)
			act = launch(next);
		return act;
	}
}
