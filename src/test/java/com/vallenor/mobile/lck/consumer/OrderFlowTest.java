/*
 * The tests drive an order from the cart to the print hub and check the result on both sides. Each
 * test adds photos with cart, opens the order's summary with order, and passes it with ok and
 * sent. It then reads what the hub recorded in hub.jobs: sizes, copies, status and owner. It also
 * reads what the app's screens show. The assertions show how cart's arguments map to a size and a
 * copy count. Changing the summary's rows, the hub's options or the saved settings comes before
 * ok, so that the job is built from them.
 */
package com.vallenor.mobile.lck.consumer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.vallenor.mobile.create.R;
import com.vallenor.mobile.lck.view.TTextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import stubs.PrintHub;

/** The order is summarised, sent and shown; a locked job; settings as the next order's defaults */
public class OrderFlowTest extends OrderTestBase {
	@Test
	public void cartIsSummarisedSentAndShown() throws Exception {
		// Going by the counts asserted below, a first argument of 1 is 4x6 and 2 is 5x7: here 2 +
		// 1 + 5 = 8 copies of 4x6 and 3 of 5x7.
		cart(1, 2);
		cart(1, 1);
		cart(2, 3);
		cart(1, 5);
		Activity list = order();
		assertEquals("8", ((TTextView) summary().findViewById(R.id.ttv46)).getNoCount());
		((ViewGroup) summary().findViewById(R.id.lv46)).getChildAt(2).findViewById(R.id.ibtnDelete).performClick();
		// Deleting the row of 5 copies and confirming leaves 8 - 5 = 3 copies of 4x6.
		shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.btnYes).performClick();
		assertEquals("3", ((TTextView) summary().findViewById(R.id.ttv46)).getNoCount());
		assertEquals("3", ((TTextView) summary().findViewById(R.id.ttv57)).getNoCount());
		Activity act = sent(ok(list));
		assertEquals(PrintSummary.class, act.getClass());
		PrintHub.Job job = hub.jobs.values().iterator().next();
		// Three photos are left after the delete, and each becomes one asset.
		assertEquals(3, job.assets.size());
		String text = ((TextView) act.findViewById(R.id.tvOrderNo)).getText().toString();
		assertTrue(text, text.endsWith(job.id));
		java.util.Map<String, Integer> prints = new java.util.TreeMap<>();
		for (PrintHub.Asset a : job.assets.values()) {
			// Copies are summed per size: 2 + 1 for 4x6 and 3 for 5x7. The TreeMap orders the
			// sizes so the string compares reliably.
			prints.merge(a.size, a.copies, Integer::sum);
			Bitmap sent = android.graphics.BitmapFactory.decodeByteArray(a.data, 0, a.data.length);
			assertEquals(a.size.equals("4x6") ? 1844 : 2138, sent.getWidth()); // the printer's pixels
		}
		assertEquals("{4x6=3, 5x7=3}", prints.toString());
		assertEquals("4 X 6: 3 photos\n5 X 7: 3 photos\n", ((TextView) act.findViewById(R.id.tvContentInfo)).getText().toString());
	}

	@Test
	public void unsupportedSizeIsChangedOnTheValidationScreen() throws Exception {
		// Once the hub no longer offers 6x8, the photo added with 3 must be moved to a size it
		// does offer before anything is sent.
		hub.sizes.remove("6x8");
		cart(1, 1);
		cart(3, 2);
		Activity act = ok(order());
		assertEquals(OrderSummaryValidationActivity.class, act.getClass());
		ViewGroup item = (ViewGroup) ((ViewGroup) act.findViewById(R.id.llytChangeContainer)).getChildAt(0);
		ViewGroup choices = (ViewGroup) item.getChildAt(1);
		for (int i = 0; i < choices.getChildCount(); i++)
			if (choices.getChildAt(i) instanceof TextView && ((TextView) choices.getChildAt(i)).getText().toString().contains("5"))
				choices.getChildAt(i).performClick();
		act.findViewById(R.id.ibtnOkValidation).performClick();
		sent(follow(act));
		java.util.List<String> sizes = new java.util.ArrayList<>();
		for (PrintHub.Asset a : hub.jobs.values().iterator().next().assets.values())
			sizes.add(a.size + "*" + a.copies);
		assertEquals("[4x6*1, 5x7*2]", sizes.toString());
	}

	/** A job that must be unlocked shows the QR code of its number; a wrong code leaves it locked, its code unlocks it */
	@Test
	public void lockedJobShowsItsQrCodeAndUnlocksWithItsCode() throws Exception {
		// With direct printing off, the hub holds the job as locked until its unlock code arrives.
		hub.options.put("directPrint", "false");
		cart(1, 1);
		Activity act = sent(ok(order()));
		PrintHub.Job job = hub.jobs.values().iterator().next();
		assertEquals("locked", job.status);
		Bitmap qr = ((BitmapDrawable) ((ImageView) act.findViewById(R.id.imgBarCode)).getDrawable()).getBitmap();
		int[] px = new int[qr.getWidth() * qr.getHeight()];
		qr.getPixels(px, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
		// ZXing reads the pixels of the shown QR code back, and the decoded text must be the job's
		// id.
		assertEquals(job.id, new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
				new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), px)))).getText());

		Activity unlock = launch(new Intent(app, UnlockActivity.class));
		// The first try uses a separate UnlockActivity with a code that is wrong by one leading
		// character. The correct code is then typed on the summary screen itself, which has the
		// same unlock box.
		assertEquals(app.getString(R.string.unlock_fail), unlock(unlock, "x" + job.unlockCode));
		assertEquals("locked", job.status);
		assertEquals(app.getString(R.string.unlock_success), unlock(act, job.unlockCode));
		assertEquals("waiting", job.status);
	}

	/** types the code in the screen's unlock box and returns the answer it shows */
	static String unlock(Activity act, String code) throws Exception {
		((TextView) act.findViewById(R.id.etUnlockCode)).setText(code);
		act.findViewById(R.id.btnUnlock).performClick();
		// The wait requires a shown dialog that has the message view, so any other dialog that is
		// already up is not read.
		waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.tvContent) != null
				&& ShadowDialog.getLatestDialog().isShowing(), 5000);
		String text = ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tvContent)).getText().toString();
		// Dismissing the dialog makes sure the next call waits for a new answer instead of reading
		// this one again.
		ShadowDialog.getLatestDialog().dismiss();
		return text;
	}

	/** The size, copies and contact chosen in Setting are what ImageList and UploadPhotos give a new photo */
	@Test
	public void settingsAreTheDefaultsOfTheNextOrder() throws Exception {
		Activity set = launch(new Intent(app, Setting.class));
		set.findViewById(R.id.rbtnSize5x7).performClick();
		// Two clicks up, which the summary below counts as 3 copies.
		set.findViewById(R.id.ibtnUp).performClick();
		set.findViewById(R.id.ibtnUp).performClick();
		((TextView) set.findViewById(R.id.etContactName)).setText("Bob");
		set.findViewById(R.id.ibtnDone).performClick();
		assertTrue(set.isFinishing());
		// With -1 as the first argument, the photo takes the size chosen in Setting. That is why
		// the 4x6 row is hidden and the 5x7 count is 3.
		cart(-1, 1);
		Activity list = order();
		assertEquals(View.GONE, summary().findViewById(R.id.rlyt46).getVisibility());
		assertEquals("3", ((TTextView) summary().findViewById(R.id.ttv57)).getNoCount());
		sent(ok(list));
		PrintHub.Job job = hub.jobs.values().iterator().next();
		assertEquals("Bob", job.ownerName);
		assertEquals("5x7", job.assets.get(job.assets.keySet().iterator().next()).size);
	}
}
