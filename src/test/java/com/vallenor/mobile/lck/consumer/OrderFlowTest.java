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
import com.vallenor.mobile.lck.entity.PrintOrderInfo;
import com.vallenor.mobile.lck.view.TTextView;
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
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubs.PrintHub;

/** J5: the cart is reviewed in OrderSummary, sent through UploadPhotos to the hub stand-in, and summarised. */
@RunWith(RobolectricTestRunner.class)
public class OrderFlowTest {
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
		PrintOrderWrapper.getInstance().clear(); // each order starts from Dashboard, whose onResume does this
		PrintOrderWrapper.getInstance().clearJob();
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
		File f = new File(app.getCacheDir(), name + ".jpg");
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
		StartApp.waitFor(() -> list.isFinishing(), 5000);
		return StartApp.follow(list);
	}

	static View summary() {
		return ShadowDialog.getLatestDialog().findViewById(R.id.ttv46).getRootView();
	}

	/** waits for the upload to end at the hub, and returns the screen shown then */
	Activity sent(Activity act) throws Exception {
		assertTrue(StartApp.waitFor(() -> hub.jobs.values().stream().anyMatch(j -> !j.status.equals("sending")), 10000));
		StartApp.waitFor(() -> false, 300);
		return StartApp.follow(act);
	}

	@Test
	public void cartIsSummarisedSentAndShown() throws Exception {
		photo("a", 1, 2);
		photo("b", 1, 1);
		photo("c", 2, 3);
		photo("d", 1, 5);
		Activity list = order();
		assertEquals("8", ((TTextView) summary().findViewById(R.id.ttv46)).getNoCount());
		((ViewGroup) summary().findViewById(R.id.lv46)).getChildAt(2).findViewById(R.id.ibtnDelete).performClick();
		shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.btnYes).performClick();
		assertEquals("3", ((TTextView) summary().findViewById(R.id.ttv46)).getNoCount());
		assertEquals("3", ((TTextView) summary().findViewById(R.id.ttv57)).getNoCount());
		Activity act = sent(ok(list));
		assertEquals(PrintSummary.class, act.getClass());
		PrintHub.Job job = hub.jobs.values().iterator().next();
		assertEquals(3, job.assets.size());
		String text = ((TextView) act.findViewById(R.id.tvOrderNo)).getText().toString();
		assertTrue(text, text.endsWith(job.id));
		java.util.Map<String, Integer> prints = new java.util.TreeMap<>();
		for (PrintHub.Asset a : job.assets.values()) {
			prints.merge(a.size, a.copies, Integer::sum);
			Bitmap sent = android.graphics.BitmapFactory.decodeByteArray(a.data, 0, a.data.length);
			assertEquals(a.size.equals("4x6") ? 1844 : 2138, sent.getWidth()); // the printer's pixels
		}
		assertEquals("{4x6=3, 5x7=3}", prints.toString());
		assertEquals("4 X 6: 3 photos\n5 X 7: 3 photos\n", ((TextView) act.findViewById(R.id.tvContentInfo)).getText().toString());
	}

	@Test
	public void unsupportedSizeIsChangedOnTheValidationScreen() throws Exception {
		hub.sizes.remove("6x8");
		photo("a", 1, 1);
		photo("b", 3, 2);
		Activity act = ok(order());
		assertEquals(OrderSummaryValidationActivity.class, act.getClass());
		ViewGroup item = (ViewGroup) ((ViewGroup) act.findViewById(R.id.llytChangeContainer)).getChildAt(0);
		ViewGroup choices = (ViewGroup) item.getChildAt(1);
		for (int i = 0; i < choices.getChildCount(); i++)
			if (choices.getChildAt(i) instanceof TextView && ((TextView) choices.getChildAt(i)).getText().toString().contains("5"))
				choices.getChildAt(i).performClick();
		act.findViewById(R.id.ibtnOkValidation).performClick();
		sent(StartApp.follow(act));
		java.util.List<String> sizes = new java.util.ArrayList<>();
		for (PrintHub.Asset a : hub.jobs.values().iterator().next().assets.values())
			sizes.add(a.size + "*" + a.copies);
		assertEquals("[4x6*1, 5x7*2]", sizes.toString());
	}

	/** J9: a job that must be unlocked shows the QR code of its number; a wrong code leaves it locked, its code unlocks it */
	@Test
	public void lockedJobShowsItsQrCodeAndUnlocksWithItsCode() throws Exception {
		hub.options.put("directPrint", "false");
		photo("a", 1, 1);
		Activity act = sent(ok(order()));
		PrintHub.Job job = hub.jobs.values().iterator().next();
		assertEquals("locked", job.status);
		Bitmap qr = ((BitmapDrawable) ((ImageView) act.findViewById(R.id.imgBarCode)).getDrawable()).getBitmap();
		int[] px = new int[qr.getWidth() * qr.getHeight()];
		qr.getPixels(px, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
		assertEquals(job.id, new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
				new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), px)))).getText());

		Activity unlock = StartApp.launch(new Intent(app, UnlockActivity.class));
		assertEquals(app.getString(R.string.unlock_fail), unlock(unlock, "x" + job.unlockCode));
		assertEquals("locked", job.status);
		assertEquals(app.getString(R.string.unlock_success), unlock(act, job.unlockCode));
		assertEquals("waiting", job.status);
	}

	/** types the code in the screen's unlock box and returns the answer it shows */
	static String unlock(Activity act, String code) throws Exception {
		((TextView) act.findViewById(R.id.etUnlockCode)).setText(code);
		act.findViewById(R.id.btnUnlock).performClick();
		StartApp.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.tvContent) != null
				&& ShadowDialog.getLatestDialog().isShowing(), 5000);
		String text = ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tvContent)).getText().toString();
		ShadowDialog.getLatestDialog().dismiss();
		return text;
	}

	/** J8: the size, copies and contact chosen in Setting are what ImageList and UploadPhotos give a new photo */
	@Test
	public void settingsAreTheDefaultsOfTheNextOrder() throws Exception {
		Activity set = StartApp.launch(new Intent(app, Setting.class));
		set.findViewById(R.id.rbtnSize5x7).performClick();
		set.findViewById(R.id.ibtnUp).performClick();
		set.findViewById(R.id.ibtnUp).performClick();
		((TextView) set.findViewById(R.id.etContactName)).setText("Bob");
		set.findViewById(R.id.ibtnDone).performClick();
		assertTrue(set.isFinishing());
		photo("a", -1, 1);
		Activity list = order();
		assertEquals(View.GONE, summary().findViewById(R.id.rlyt46).getVisibility());
		assertEquals("3", ((TTextView) summary().findViewById(R.id.ttv57)).getNoCount());
		sent(ok(list));
		PrintHub.Job job = hub.jobs.values().iterator().next();
		assertEquals("Bob", job.ownerName);
		assertEquals("5x7", job.assets.get(job.assets.keySet().iterator().next()).size);
	}

	@Test
	public void moreThanTheHubsMaximumIsHeldBackUntilCopiesAreLowered() throws Exception {
		hub.options.put("maxPrints", "3");
		photo("a", 1, 4);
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
		photo("a", 1, 1);
		Activity list = order();
		summary().findViewById(R.id.ibtnOK).performClick();
		assertTrue(StartApp.waitFor(() -> summary().findViewById(R.id.ibtnQR) != null, 5000));
		assertTrue(!list.isFinishing());
	}

	@Test
	public void cancelledUploadCancelsTheJob() throws Exception {
		photo("a", 1, 1);
		photo("b", 1, 1);
		Activity up = ok(order());
		assertTrue(StartApp.waitFor(() -> !hub.jobs.isEmpty(), 10000));
		assertTrue(StartApp.waitFor(() -> ((TextView) up.findViewById(R.id.tvUploadProcess)).getText().toString().matches("Sending photo . of 2.*"), 5000));
		UploadPhotos u = (UploadPhotos) up;
		u.buttonClick(up.findViewById(R.id.btnCancel));
		u.buttonClick(new View(up) {
			public int getId() {
				return R.id.btnYes;
			}
		});
		assertTrue(StartApp.waitFor(() -> up.isFinishing(), 10000));
		assertEquals("canceled", hub.jobs.values().iterator().next().status);
		assertTrue(!(StartApp.follow(up) instanceof PrintSummary));
	}

	@Test
	public void missingContactIsAskedBeforeTheUpload() throws Exception {
		app.getSharedPreferences("default_settings", 0).edit().clear().commit();
		photo("a", 1, 1);
		Activity up = ok(order());
		assertTrue(StartApp.waitFor(() -> up.findViewById(R.id.llytContactInfo).getVisibility() == View.VISIBLE, 5000));
		assertTrue(hub.jobs.isEmpty());
		((TextView) up.findViewById(R.id.etContactName)).setText("Cy");
		up.findViewById(R.id.ibtn_context_next).performClick();
		sent(up);
		assertEquals("Cy", hub.jobs.values().iterator().next().ownerName);
	}
}
