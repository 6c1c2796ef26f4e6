package com.vallenor.mobile.lck.consumer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.GridView;

import com.vallenor.mobile.create.R;
import com.vallenor.mobile.util.lck.api.AssetsSaver;
import com.vallenor.mobile.util.lck.api.SharedPreferrenceUtil;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubs.PrintHub;

/** J6: a greeting card from the shipped template, a photo in its hole, printed as one image. */
@RunWith(RobolectricTestRunner.class)
public class GCardMainTest {
	PrintHub hub;
	ConsumerApplication app;

	@Before
	public void setUp() throws Exception {
		hub = new PrintHub(0);
		app = (ConsumerApplication) RuntimeEnvironment.getApplication();
		SharedPreferrenceUtil.saveString(app, R.string.spsn_pm_ip, hub.base);
		app.getSharedPreferences("first_loading", 0).edit().putBoolean("EULA", false).commit();
		app.getSharedPreferences("default_settings", 0).edit().putBoolean("SWM", false).commit();
	}

	@After
	public void tearDown() {
		hub.stop();
	}

	/** Dashboard's greeting-card button opens GCardMain, which offers the shipped card; it is chosen. */
	GCardMain open() throws Exception {
		Activity dash = StartApp.launch(new Intent(app, Dashboard.class));
		assertTrue(StartApp.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing(), 20000)); // the templates imported
		dash.findViewById(R.id.ibtnGreetingCard).performClick();
		Activity act = StartApp.follow(dash);
		assertEquals(GCardMain.class, act.getClass());
		GCardMain g = (GCardMain) act;
		assertTrue(StartApp.waitFor(() -> shadowOf(app).getLatestPopupWindow() != null, 10000));
		GridView grid = (GridView) shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.gcMenuList);
		assertEquals(1, grid.getCount());
		grid.performItemClick(null, 0, 0);
		return g;
	}

	@Test
	public void dashboardOpensTheShippedCard() throws Exception {
		GCardMain g = open();
	}
}
