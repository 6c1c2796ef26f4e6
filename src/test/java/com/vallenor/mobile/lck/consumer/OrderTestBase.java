package com.vallenor.mobile.lck.consumer;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.vallenor.mobile.AppTestBase;
import com.vallenor.mobile.create.R;
import com.vallenor.mobile.lck.entity.PrintOrderInfo;
import com.vallenor.mobile.util.lck.api.PrintOrder;
import com.vallenor.mobile.util.lck.api.PrintOrderWrapper;
import com.vallenor.mobile.util.lck.api.SharedPreferrenceUtil;

import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** An order through the app's screens against the print-hub stand-in: the cart, ImageList's Print, the summary's OK. */
public abstract class OrderTestBase extends AppTestBase {
	ConsumerApplication app;

	@Before
	public void setUp() throws Exception {
		startHub();
		PrintOrderWrapper.getInstance().clearJob(); // each order starts from Dashboard, whose onResume does this
		app = (ConsumerApplication) RuntimeEnvironment.getApplication();
		// The app reaches the hub at the address stored under this key.
		SharedPreferrenceUtil.saveString(app, R.string.spsn_pm_ip, hub.base);
		// A stored contact name keeps the upload from stopping to ask for one.
		// missingContactIsAskedBeforeTheUpload clears it.
		app.getSharedPreferences("default_settings", 0).edit().putString("contact_name", "Ann").commit();
	}

	/** a photo in the cart at the given size (1 4x6, 2 5x7, 3 6x8) and copies */
	void cart(int size, int copies) throws Exception {
		PrintOrder po = new PrintOrder(photo(600, 400, 0xff3366cc));
		po.setSize(size);
		po.setAmount(copies);
		po.isSet = true;
		app.addPrintOrderInfo(new PrintOrderInfo(po));
	}

	/** ImageList's Print button opens the summary; its OK goes on to the next screens until one stays. */
	Activity order() throws Exception {
		Activity list = launch(new Intent(app, ImageList.class));
		((ImageList) list).buttonClick(list.findViewById(R.id.btnPrint));
		return list;
	}

	/** the summary dialog's OK: the screen it leads to */
	Activity ok(Activity list) throws Exception {
		summary().findViewById(R.id.ibtnOK).performClick();
		// The wait may time out, as when the summary holds the order back, so callers check the
		// outcome themselves.
		waitFor(() -> list.isFinishing(), 10000);
		return follow(list);
	}

	static View summary() {
		// The latest dialog is taken as the summary, and any view inside it leads to its root.
		return ShadowDialog.getLatestDialog().findViewById(R.id.ttv46).getRootView();
	}

	/** waits for UploadPhotos (act) to send the job to the hub, and returns the screen shown then */
	Activity sent(Activity act) throws Exception {
		// Waits up to 30 s until some job on the hub has left the sending state.
		assertTrue(waitFor(() -> hub.jobs.values().stream().anyMatch(j -> !j.status.equals("sending")), 30000));
		waitFor(() -> act.isFinishing(), 10000); // UploadPhotos ends when the job is sent
		return follow(act);
	}
}
