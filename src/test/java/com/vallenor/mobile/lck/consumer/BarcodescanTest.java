package com.vallenor.mobile.lck.consumer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.hardware.Camera;
import android.os.Looper;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.vallenor.mobile.create.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BarcodescanTest {

	/** an NV21 preview frame, white, with the QR code of text in its middle when text is not null */
	private static byte[] frame(Camera camera, String text) throws Exception {
		Camera.Size size = camera.getParameters().getPreviewSize();
		int w = size.width, h = size.height;
		byte[] data = new byte[w * h * 3 / 2];
		Arrays.fill(data, (byte) 200);
		if (text != null) {
			BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240);
			for (int y = 0; y < m.getHeight(); y++)
				for (int x = 0; x < m.getWidth(); x++)
					if (m.get(x, y))
						data[(y + (h - 240) / 2) * w + x + (w - 240) / 2] = 10;
		}
		Arrays.fill(data, w * h, data.length, (byte) 128);
		return data;
	}

	private static void settle(Activity a, int times) throws InterruptedException {
		for (int i = 0; i < times && !a.isFinishing(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void aFrameWithoutQrKeepsScanningAndAQrFrameReturnsItsText() throws Exception {
		Barcodescan scan = Robolectric.buildActivity(Barcodescan.class).setup().get();
		Camera camera = scan.camera;
		shadowOf(camera).invokePreviewCallback(frame(camera, null));
		settle(scan, 15);
		assertFalse(scan.isFinishing());
		byte[] qr = frame(camera, "KioskNet\nsecret1");
		for (int i = 0; i < 100 && !scan.isFinishing(); i++) {
			shadowOf(camera).invokePreviewCallback(qr);
			settle(scan, 5);
		}
		ShadowActivity sa = shadowOf(scan);
		assertEquals(Activity.RESULT_OK, sa.getResultCode());
		assertEquals("KioskNet\nsecret1", sa.getResultIntent().getStringExtra("RESULT"));
	}

	@Test
	public void cancelReturnsCanceled() {
		Barcodescan scan = Robolectric.buildActivity(Barcodescan.class).setup().get();
		scan.findViewById(R.id.btnCancel).performClick();
		assertTrue(scan.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(scan).getResultCode());
	}
}
