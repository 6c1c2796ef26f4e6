/*
 * The update check runs against a local HttpServer. /new.txt answers version 7 with a download
 * URL, any other .txt path answers "1", and every other path gets a 404. AutoUpdate reports each
 * check through a callback whose codes go into a queue that check() reads. Wi-Fi is switched
 * through Robolectric's ConnectivityManager shadow, and the started service intent shows whether a
 * download was handed off.
 */
package com.vallenor.mobile.util.lck.api;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.IntentFilter;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AutoUpdateTest {
	Application app = RuntimeEnvironment.getApplication();
	HttpServer server;
	String base;
	/**
	 * The callback codes arrive here from AutoUpdate; check() takes one for each call.
	 */
	BlockingQueue<Integer> prompts = new LinkedBlockingQueue<>();

	@Before public void serve() throws Exception {
		// Port 0 lets the system choose a free port; base is built from the port that was actually
		// bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			byte[] b = ("/new.txt".equals(ex.getRequestURI().getPath()) ? "7\nhttp://127.0.0.1/app.apk\n" : "1\n").getBytes();
			// Status 200 goes only to .txt paths, so "/gone" gets a 404 with the same "1" body.
			ex.sendResponseHeaders(ex.getRequestURI().getPath().endsWith(".txt") ? 200 : 404, b.length);
			ex.getResponseBody().write(b);
			ex.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		// Every test starts with Wi-Fi connected; noWifiOrVersionFileIsNoConnection switches it
		// off itself.
		wifi(true);
	}

	void wifi(boolean on) {
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
				ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_WIFI, 0, true, on ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
	}

	@After public void stop() { server.stop(0); }

	int check(String path) throws InterruptedException {
		// The same URL is given to getInstance and to checkDownload, and each code the check
		// reports is pushed into prompts.
		AutoUpdate.getInstance(app, base + path).checkDownload(app, base + path, prompts::add);
		// Up to 10 seconds is allowed for the code; a null here means the check never called back,
		// and the test fails.
		Integer code = prompts.poll(10, TimeUnit.SECONDS);
		assertNotNull(code);
		return code;
	}

	@Test public void newerVersionIsReportedAndDownloadStarted() throws Exception {
		for (String pkg : new String[] { "com.example.other", "com.vallenor.mobile.lck.store" }) { // another app with a service of that name
			ComponentName service = new ComponentName(pkg, pkg + ".Downloader");
			shadowOf(app.getPackageManager()).addServiceIfNotPresent(service);
			shadowOf(app.getPackageManager()).addIntentFilterForService(service, new IntentFilter("com.vallenor.mobile.lck.store.AutoUpdate"));
		}
		assertEquals(AutoUpdate.CB_DOWNLOADING, check("/new.txt"));
		Intent in = null;
		// The service may start after the callback, so started services are polled for up to 100 x
		// 20 ms = 2 seconds.
		for (int i = 0; i < 100 && (in = shadowOf(app).getNextStartedService()) == null; i++) Thread.sleep(20);
		assertEquals("com.vallenor.mobile.lck.store", in.getPackage()); // the URL goes to the store's downloader only
		assertEquals("http://127.0.0.1/app.apk", in.getStringExtra("AutoUpdateURL"));
		// The destination file's name starts with the served version number, 7.
		assertTrue(new File(in.getStringExtra("AutoUpdateDEST")).getName().startsWith("7"));
	}

	@Test public void sameVersionIsUpToDate() throws Exception {
		// The "1" answer from /same.txt is reported as up to date, and no download service is
		// started.
		assertEquals(AutoUpdate.CB_UP2DATE, check("/same.txt"));
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test public void noWifiOrVersionFileIsNoConnection() throws Exception {
		// A 404 for the version file is reported the same way as having no network.
		assertEquals(AutoUpdate.CB_NO_CONNECTION, check("/gone"));
		assertNull(prompts.poll(500, TimeUnit.MILLISECONDS)); // reported once
		// With Wi-Fi down even the good version file gives no connection, and no download is
		// started.
		wifi(false);
		assertEquals(AutoUpdate.CB_NO_CONNECTION, check("/new.txt"));
		assertNull(shadowOf(app).getNextStartedService());
	}
}
