/*
 * Covers the app's first screens: the terms screen on first launch, exit, finding the hub on the
 * loopback address, falling back to the print place's Wi-Fi network when no hub answers, and the
 * hub's pushes on UDP port 9879. start() launches the package's launch intent and follows every
 * screen it starts, and accepted() clears the EULA flag first, so the launch lands on Dashboard.
 * tearDown stops the screen's push listener, waits for the discovery threads and releases a
 * discovery port a test held, so nothing carries into the next test.
 */
package com.vallenor.mobile.lck.consumer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.widget.ImageButton;

import com.vallenor.mobile.AppTestBase;
import com.vallenor.mobile.create.R;
import com.vallenor.mobile.util.lck.api.BaseActivity;
import com.vallenor.mobile.util.lck.api.SharedPreferrenceUtil;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.security.Permission;

/** The start, the terms, finding and joining the hub, the hub's pushes. */
public class DashboardTest extends AppTestBase {
	Application app = RuntimeEnvironment.getApplication();
	Activity dash;
	/**
	 * Holds the discovery port so that no hub can answer; closed in tearDown.
	 */
	DatagramSocket silent;

	@After
	public void tearDown() throws InterruptedException {
		// Only a BaseActivity has a push server to stop; dash may be null or the terms screen.
		if (dash instanceof BaseActivity)
			((BaseActivity) dash).stopNotificationUDPServer();
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t.getName().startsWith("PrintMate")) // a discovery still running would answer the next test's screen
				t.join(7000);
		if (silent != null)
			silent.close();
	}

	Activity start() throws Exception {
		return follow(launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())));
	}

	Activity accepted() throws Exception {
		app.getSharedPreferences("first_loading", Context.MODE_PRIVATE).edit().putBoolean("EULA", false).commit();
		return dash = start();
	}

	int wifiIcon() {
		// The resource the Wi-Fi button's drawable came from shows the hub state: print_connect or
		// print_broken.
		return shadowOf(((ImageButton) dash.findViewById(R.id.ibtnWifiSign)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void firstLaunchShowsTermsAndAcceptOpensDashboard() throws Exception {
		Activity terms = start();
		assertTrue(terms instanceof TermsPrivacy);
		tap(terms.findViewById(R.id.ibtnAccept));
		dash = follow(terms);
		assertTrue(terms.isFinishing());
		assertTrue(dash instanceof Dashboard);
		// EULA is read with a default of true, so false here means accepting stored it.
		assertFalse(app.getSharedPreferences("first_loading", 0).getBoolean("EULA", true));
		for (int id : new int[] { R.id.ibtnPrint, R.id.ibtnCollages, R.id.ibtnGreetingCard, R.id.ibtnSetting })
			assertTrue(dash.findViewById(id).isShown());
	}

	@Test
	public void exitEndsTheApp() throws Exception {
		Activity terms = start();
		SecurityManager old = System.getSecurityManager();
		final int[] status = { -1 };
		// checkPermission allows everything, so the old manager can be put back. checkExit records
		// the status and throws, so exit does not end the test JVM.
		System.setSecurityManager(new SecurityManager() {
			public void checkPermission(Permission p) {
			}

			public void checkExit(int s) {
				status[0] = s;
				throw new SecurityException("exit");
			}
		});
		try {
			tap(terms.findViewById(R.id.ibtnExit));
		} catch (SecurityException expected) {
		} finally {
			System.setSecurityManager(old);
		}
		assertEquals(0, status[0]);
		// Exit stored nothing: the flag still reads the default true.
		assertTrue(app.getSharedPreferences("first_loading", 0).getBoolean("EULA", true));
	}

	@Test
	public void dashboardFindsTheHubOnLoopback() throws Exception {
		startHub();
		accepted();
		// Discovery gets up to 8 seconds to reach the hub and set the connected icon.
		assertTrue(waitFor(() -> wifiIcon() == R.drawable.print_connect, 8000));
		assertEquals(hub.base, SharedPreferrenceUtil.getString(app, R.string.spsn_pm_ip));
	}

	@Test
	public void aHubThatDoesNotAnswerLeadsToThePrintPlaceNetwork() throws Exception {
		silent = discoveryPort(); // held: no hub answers
		accepted();
		WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		// A scan result with the print place's name is handed to the shadow WifiManager, and the
		// broadcast tells the app that results are ready.
		ScanResult place = new ScanResult();
		place.SSID = "KODAK-PRINT-PLACE";
		shadowOf(wm).setScanResults(java.util.Arrays.asList(place));
		app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		assertTrue(waitFor(() -> !wm.getConfiguredNetworks().isEmpty(), 9000));
		// The configured SSID is wrapped in double quotes.
		assertEquals("\"KODAK-PRINT-PLACE\"", wm.getConfiguredNetworks().get(0).SSID);
		assertEquals(R.drawable.print_broken, wifiIcon());
		assertNull(SharedPreferrenceUtil.getString(app, R.string.spsn_pm_ip));
	}

	@Test
	public void hubPushesReachTheHandler() throws Exception {
		silent = discoveryPort(); // held: no hub answers
		stopPushListeners();
		// Binding and closing throws if an earlier listener still holds the push port.
		new DatagramSocket(9879).close(); // the push port is free for this test's screen
		accepted();
		// Gives the new screen's listener time to bind the port before the first push.
		Thread.sleep(300);
		// The event numbers come from the app's integer resources, so the test follows their
		// values.
		push("{\"event\":" + app.getResources().getInteger(R.integer.ServiceAlive) + "}");
		assertTrue(waitFor(() -> wifiIcon() == R.drawable.print_connect, 3000));
		push("{\"event\":" + app.getResources().getInteger(R.integer.ServiceShutdown) + "}");
		assertTrue(waitFor(() -> wifiIcon() == R.drawable.print_broken, 3000));
		assertEquals(app.getString(R.string.event_service_down), ShadowToast.getTextOfLatestToast());
	}

	static void push(String json) throws Exception {
		byte[] b = json.getBytes("UTF-8");
		// One datagram goes to the loopback address, and the socket is closed after it.
		try (DatagramSocket s = new DatagramSocket()) {
			s.send(new DatagramPacket(b, b.length, InetAddress.getLoopbackAddress(), 9879));
		}
	}
}
