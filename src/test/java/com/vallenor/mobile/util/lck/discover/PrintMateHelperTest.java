package com.vallenor.mobile.util.lck.discover;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;

import com.vallenor.mobile.util.R;
import com.vallenor.mobile.util.lck.api.SharedPreferrenceUtil;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubs.PrintHub;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PrintMateHelperTest {
	@Test
	public void discoveryStoresTheHubsAddress() throws Exception {
		final Context con = RuntimeEnvironment.getApplication();
		final BlockingQueue<String> found = new LinkedBlockingQueue<String>();
		PrintHub hub = new PrintHub(0);
		try {
			PrintMateHelper.getInstance().seekPrintMate(new PrintMateListener() {
				public void onPrintMateDiscovered(PrintMate pm) { // as Dashboard does
					SharedPreferrenceUtil.saveString(con, R.string.spsn_pm_ip, pm.getIP());
					found.add(pm.getIP());
				}

				public void onError(String msg) {
					found.add("error: " + msg);
				}
			});
			assertEquals(hub.base, found.poll(10, TimeUnit.SECONDS));
			assertEquals(hub.base, SharedPreferrenceUtil.getString(con, R.string.spsn_pm_ip));
		} finally {
			hub.stop();
		}
	}
}
