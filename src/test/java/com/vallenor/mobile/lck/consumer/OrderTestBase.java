package com.vallenor.mobile.lck.consumer;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;

import com.vallenor.mobile.create.R;
import com.vallenor.mobile.lck.entity.PrintOrderInfo;
import com.vallenor.mobile.util.lck.api.PrintOrder;
import com.vallenor.mobile.util.lck.api.PrintOrderWrapper;
import com.vallenor.mobile.util.lck.api.SharedPreferrenceUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubs.PrintHub;

/** An order through the app's screens against the print-hub stand-in: the cart, ImageList's Print, the summary's OK. */
@RunWith(RobolectricTestRunner.class)
public abstract class OrderTestBase {
	PrintHub hub;
	ConsumerApplication app;

	@Before
	public void setUp() throws Exception {
		for (int i = 0; i < 150 && hub == null; i++) // the discovery port may be held a while by another run
			try (DatagramSocket s = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), 9987))) {
				s.close();
				hub = new PrintHub(0);
			} catch (java.net.BindException e) {
				Thread.sleep(200);
			}
		java.lang.reflect.Field pw = PrintOrderWrapper.class.getDeclaredField("pw"); // a fresh wrapper: earlier tests'
		pw.setAccessible(true); // calls may still hold its one worker thread
		pw.set(null, null);
		PrintOrderWrapper.getInstance().clearJob(); // each order starts from Dashboard, whose onResume does this
		app = (ConsumerApplication) RuntimeEnvironment.getApplication();
		SharedPreferrenceUtil.saveString(app, R.string.spsn_pm_ip, hub.base);
		app.getSharedPreferences("default_settings", 0).edit().putString("contact_name", "Ann").commit();
	}

	@After
	public void tearDown() {
		hub.stop();
	}

	/** a photo of w x h in the cart at the given size (1 4x6, 2 5x7, 3 6x8) and copies */
	PrintOrder photo(String name, int size, int copies) throws Exception {
		File f = new File(app.getCacheDir(), name + System.nanoTime() + ".jpg");
		Bitmap bmp = Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888);
		bmp.eraseColor(0xff3366cc);
		try (FileOutputStream out = new FileOutputStream(f)) {
			bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		PrintOrder po = new PrintOrder(f.getPath());
		po.setSize(size);
		po.setAmount(copies);
		po.isSet = true;
		app.addPrintOrderInfo(new PrintOrderInfo(po));
		return po;
	}

	/** ImageList's Print button opens the summary; its OK goes on to the next screens until one stays. */
	Activity order() throws Exception {
		Activity list = StartApp.launch(new Intent(app, ImageList.class));
		((ImageList) list).buttonClick(list.findViewById(R.id.btnPrint));
		return list;
	}

	/** the summary dialog's OK: the screen it leads to */
	Activity ok(Activity list) throws Exception {
		summary().findViewById(R.id.ibtnOK).performClick();
		StartApp.waitFor(() -> list.isFinishing(), 10000);
		return StartApp.follow(list);
	}

	static View summary() {
		return ShadowDialog.getLatestDialog().findViewById(R.id.ttv46).getRootView();
	}

	/** waits for UploadPhotos (act) to send the job to the hub, and returns the screen shown then */
	Activity sent(Activity act) throws Exception {
		assertTrue(StartApp.waitFor(() -> hub.jobs.values().stream().anyMatch(j -> !j.status.equals("sending")), 30000));
		StartApp.waitFor(() -> act.isFinishing(), 10000); // UploadPhotos ends when the job is sent
		return StartApp.follow(act);
	}
}
