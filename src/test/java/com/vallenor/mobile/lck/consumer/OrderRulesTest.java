/*
 * The tests exercise the order's limits and error paths against the hub held by the base class.
 * With hub.options a test lowers the hub's maximum, and with hub.stop it takes the hub away.
 * scanQr then drives the summary's QR button and the camera scanner by hand. It returns the
 * scanner's result to ImageList, which parses the scanned text as a network and password and asks
 * the shadowed WifiManager to join. A connectivity broadcast then stands for the network coming
 * up, after which ImageList finds the restarted hub and goes on. The test that cancels before the
 * broadcast checks that the old summary no longer reacts to it.
 */
package com.vallenor.mobile.lck.consumer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.vallenor.mobile.create.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;

/** The rules and error paths of an order: the hub's maximum, no hub (and the summary's QR scan), a cancelled upload, a missing contact */
public class OrderRulesTest extends OrderTestBase {
	/**
	 * Shadowed by Robolectric, this manager records the networks the app adds and enables, and it
	 * reports whatever scan results and connection info a test sets.
	 */
	WifiManager wm = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);

	@Test
	public void moreThanTheHubsMaximumIsHeldBackUntilCopiesAreLowered() throws Exception {
		// With a maximum of 3 prints, a single photo with 4 copies is over the limit, so ok must
		// not send it.
		hub.options.put("maxPrints", "3");
		cart(1, 4);
		Activity list = order();
		ok(list);
		assertTrue(summary().findViewById(R.id.tvPrintsExceedLimit).isShown());
		assertTrue(!list.isFinishing() && hub.jobs.isEmpty());
		summary().findViewById(R.id.btnClose).performClick();
		// Lowering the count by one brings it to 3, which is within the limit, and the next ok
		// sends it.
		summary().findViewById(R.id.ibtnDown).performClick();
		sent(ok(list));
		assertEquals(3, hub.jobs.values().iterator().next().assets.values().iterator().next().copies);
	}

	/** With no hub the summary stops; its QR scan joins the network the code names, where the hub is found and the order goes on */
	@Test
	public void noHubStopsAtTheSummaryUntilItsQrScanJoinsTheHubsNetwork() throws Exception {
		Activity list = scanQr("KioskNet\nsecret123");
		WifiConfiguration joined = wm.getConfiguredNetworks().get(0);
		// WifiConfiguration keeps its SSID and pre-shared key in double quotes, so the two lines
		// of the QR text come back quoted.
		assertEquals("\"KioskNet\"", joined.SSID);
		assertEquals("\"secret123\"", joined.preSharedKey);
		assertEquals(joined.networkId, (int) shadowOf(wm).getLastEnabledNetwork().first);
		assertTrue(!list.isFinishing());
		startHub(); // the hub on the joined network
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setInetAddress(InetAddress.getLoopbackAddress());
		// The device now reports a connection with the loopback address, and the broadcast then
		// tells ImageList that connectivity has changed.
		shadowOf(wm).setConnectionInfo(info);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		assertTrue(waitFor(list::isFinishing, 10000));
		sent(follow(list));
	}

	@Test
	public void aCancelledSummarysQrScanNoLongerActs() throws Exception {
		Activity list = scanQr("KioskNet\nsecret123");
		summary().findViewById(R.id.ibtnCancel).performClick();
		((ImageList) list).buttonClick(list.findViewById(R.id.btnPrint)); // a new summary
		startHub();
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setInetAddress(InetAddress.getLoopbackAddress());
		shadowOf(wm).setConnectionInfo(info);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// A condition that is never true makes this a plain 3-second pause, giving a late reaction
		// to the broadcast time to appear.
		waitFor(() -> false, 3000);
		assertTrue(!list.isFinishing() && hub.jobs.isEmpty());
	}

	@Test
	public void aQrThatIsNotANetworkJoinsNothing() throws Exception {
		scanQr("https://example.com/a/page/that/is/no/network");
		assertTrue(wm.getConfiguredNetworks().isEmpty());
		assertEquals(app.getString(R.string.connect_network_failed), ShadowToast.getTextOfLatestToast());
	}

	/** With no hub, ImageList's summary shows its QR button; the scanner it opens sees text as a QR code and answers ImageList */
	Activity scanQr(String text) throws Exception {
		hub.stop();
		cart(1, 1);
		Activity list = order();
		summary().findViewById(R.id.ibtnOK).performClick();
		assertTrue(waitFor(() -> summary().findViewById(R.id.ibtnQR) != null, 5000));
		ScanResult net = new ScanResult();
		net.SSID = "KioskNet";
		// The network named in the QR text must be among the scan results.
		shadowOf(wm).setScanResults(java.util.Arrays.asList(net));
		summary().findViewById(R.id.ibtnQR).performClick();
		Barcodescan scanner = (Barcodescan) follow(list);
		Camera.Size size = scanner.camera.getParameters().getPreviewSize();
		// An all-zero frame is completely dark, so it holds no code and the scanner must stay
		// open.
		shadowOf(scanner.camera).invokePreviewCallback(new byte[size.width * size.height * 3 / 2]);
		waitFor(() -> false, 300);
		assertTrue("a frame without a code is skipped", !scanner.isFinishing());
		shadowOf(scanner.camera).invokePreviewCallback(frame(text, size.width, size.height));
		assertTrue(waitFor(scanner::isFinishing, 3000));
		// The scanner's result code and intent are handed to ImageList by hand, and idling the
		// main looper then lets ImageList act on them.
		shadowOf(list).receiveResult(scanner.getIntent(), shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();
		return list;
	}

	/** An NV21 preview frame whose luminance shows text as a QR code. */
	static byte[] frame(String text, int w, int h) throws Exception {
		// The code is drawn as a square whose side is the shorter edge of the frame, so that it
		// fits. For a 640x480 preview it is 480x480, in the frame's top-left.
		BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, Math.min(w, h), Math.min(w, h));
		// NV21 holds a full luminance plane of w*h bytes followed by w*h/2 bytes of interleaved
		// chroma. Only the first plane is written below.
		byte[] f = new byte[w * h * 3 / 2];
		// A value of 255 is white luminance, and each dark module of the code is then set to 0.
		java.util.Arrays.fill(f, (byte) 255);
		for (int y = 0; y < m.getHeight(); y++)
			for (int x = 0; x < m.getWidth(); x++)
				if (m.get(x, y))
					f[y * w + x] = 0;
		return f;
	}

	@Test
	public void cancelledUploadCancelsTheJob() throws Exception {
		cart(1, 1);
		cart(1, 1);
		Activity up = ok(order());
		assertTrue(waitFor(() -> !hub.jobs.isEmpty(), 10000));
		// The cancel comes only once the text shows that one of the 2 photos is being sent, so the
		// hub already has the job.
		assertTrue(waitFor(() -> ((TextView) up.findViewById(R.id.tvUploadProcess)).getText().toString().matches("Sending photo . of 2.*"), 5000));
		((UploadPhotos) up).buttonClick(up.findViewById(R.id.btnCancel));
		shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.btnYes).performClick();
		assertTrue(waitFor(() -> up.isFinishing(), 10000));
		assertEquals("canceled", hub.jobs.values().iterator().next().status);
		// After a cancelled upload the app goes on to some screen other than the print summary.
		assertTrue(!(follow(up) instanceof PrintSummary));
	}

	@Test
	public void missingContactIsAskedBeforeTheUpload() throws Exception {
		// With the saved settings cleared, no contact name remains, so UploadPhotos must ask for
		// one before it creates a job.
		app.getSharedPreferences("default_settings", 0).edit().clear().commit();
		cart(1, 1);
		Activity up = ok(order());
		assertTrue(waitFor(() -> up.findViewById(R.id.llytContactInfo).getVisibility() == View.VISIBLE, 5000));
		assertTrue(hub.jobs.isEmpty());
		((TextView) up.findViewById(R.id.etContactName)).setText("Cy");
		up.findViewById(R.id.ibtn_context_next).performClick();
		sent(up);
		assertEquals("Cy", hub.jobs.values().iterator().next().ownerName);
	}
}
