package com.vallenor.mobile.lck.consumer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.vallenor.mobile.create.R;
import com.vallenor.mobile.lck.entity.PrintOrderInfo;
import com.vallenor.mobile.util.images.BaseRect;
import com.vallenor.mobile.util.images.EditPictureView;
import com.vallenor.mobile.util.lck.api.PrintOrder;
import com.vallenor.mobile.util.view.FloatTextsView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class EditImageTest {
	private final ConsumerApplication app = (ConsumerApplication) RuntimeEnvironment.getApplication();

	/** a 1800x1200 green JPEG */
	static String photo() throws Exception {
		Bitmap b = Bitmap.createBitmap(1800, 1200, Bitmap.Config.ARGB_8888);
		b.eraseColor(Color.GREEN);
		File f = File.createTempFile("photo", ".jpg");
		try (FileOutputStream out = new FileOutputStream(f)) { b.compress(Bitmap.CompressFormat.JPEG, 90, out); }
		return f.getPath();
	}

	static void settle(int times) throws InterruptedException {
		for (int i = 0; i < times; i++) { Thread.sleep(20); shadowOf(Looper.getMainLooper()).idle(); }
	}

	static EditPictureView iv(Activity e) { return e.findViewById(R.id.edit_sele_pics_view); }

	/** the photo put in the cart as ImageList does, then EditImage opened and drawn (drawing loads the photo) */
	EditImage open(String path) throws Exception {
		PrintOrder po = new PrintOrder(path);
		po.setSize(1);
		po.setAmount(1);
		app.addPrintOrderInfo(new PrintOrderInfo(po));
		EditImage edit = Robolectric.buildActivity(EditImage.class).setup().get();
		draw(edit);
		return edit;
	}

	static void draw(EditImage e) throws Exception {
		settle(3);
		iv(e).draw(new Canvas(Bitmap.createBitmap(iv(e).getWidth(), iv(e).getHeight(), Bitmap.Config.ARGB_8888)));
		settle(25);
	}

	static void click(Activity a, int id) throws Exception {
		a.findViewById(id).performClick();
		settle(10);
	}

	/** Print, then Continue in the order summary; the cart then holds what is sent */
	void print(EditImage e) throws Exception {
		click(e, R.id.ibtnPrint);
		settle(30);
		Field os = EditImage.class.getDeclaredField("os");
		os.setAccessible(true);
		Object summary = os.get(e);
		assertNotNull(summary);
		Field ok = OrderSummary.class.getDeclaredField("okClickListener");
		ok.setAccessible(true);
		((View.OnClickListener) ok.get(summary)).onClick(null);
		for (int i = 0; i < 100 && shadowOf(e).getNextStartedActivity() == null; i++)
			settle(1);
	}

	static int[] size(String path) {
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, o);
		return new int[] { o.outWidth, o.outHeight };
	}

	@Test
	public void aCropIsSavedIntoThePrintedPhoto() throws Exception {
		String path = photo();
		EditImage e = open(path);
		assertEquals(path, iv(e).getPictureEditData().path);
		Rect c = iv(e).getContentRect(); // the 4x6 frame, upright, in the middle of the landscape photo
		iv(e).setCropRect(new BaseRect(c.left, c.top, c.left + c.width() / 2, c.top + c.height() / 2));
		click(e, R.id.ibtnDone);
		draw(e);
		print(e);
		PrintOrder po = app.getPrintOrder(0);
		assertEquals(path, po.removedPath);
		int[] s = size(po.path);
		assertTrue(s[0] * 3 > s[1] * 2 - 30 && s[0] * 3 < s[1] * 2 + 30 && s[1] < 700);
	}
}
