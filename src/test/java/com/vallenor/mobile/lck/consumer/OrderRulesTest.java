package com.vallenor.mobile.lck.consumer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.vallenor.mobile.create.R;

import org.junit.Test;

/** The rules and error paths of an order: the hub's maximum, no hub, a cancelled upload, a missing contact */
public class OrderRulesTest extends OrderTestBase {
	@Test
	public void moreThanTheHubsMaximumIsHeldBackUntilCopiesAreLowered() throws Exception {
		hub.options.put("maxPrints", "3");
		cart(1, 4);
		Activity list = order();
		ok(list);
		assertTrue(summary().findViewById(R.id.tvPrintsExceedLimit).isShown());
		assertTrue(!list.isFinishing() && hub.jobs.isEmpty());
		summary().findViewById(R.id.btnClose).performClick();
		summary().findViewById(R.id.ibtnDown).performClick();
		sent(ok(list));
		assertEquals(3, hub.jobs.values().iterator().next().assets.values().iterator().next().copies);
	}

	@Test
	public void noHubStopsAtTheSummary() throws Exception {
		hub.stop();
		cart(1, 1);
		Activity list = order();
		summary().findViewById(R.id.ibtnOK).performClick();
		assertTrue(waitFor(() -> summary().findViewById(R.id.ibtnQR) != null, 5000));
		assertTrue(!list.isFinishing());
	}

	@Test
	public void cancelledUploadCancelsTheJob() throws Exception {
		cart(1, 1);
		cart(1, 1);
		Activity up = ok(order());
		assertTrue(waitFor(() -> !hub.jobs.isEmpty(), 10000));
		assertTrue(waitFor(() -> ((TextView) up.findViewById(R.id.tvUploadProcess)).getText().toString().matches("Sending photo . of 2.*"), 5000));
		UploadPhotos u = (UploadPhotos) up;
		u.buttonClick(up.findViewById(R.id.btnCancel));
		shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.btnYes).performClick();
		assertTrue(waitFor(() -> up.isFinishing(), 10000));
		assertEquals("canceled", hub.jobs.values().iterator().next().status);
		assertTrue(!(follow(up) instanceof PrintSummary));
	}

	@Test
	public void missingContactIsAskedBeforeTheUpload() throws Exception {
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
