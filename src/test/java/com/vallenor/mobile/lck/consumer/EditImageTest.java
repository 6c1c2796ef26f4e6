/*
 * Tests EditImage, the photo editor, on photos put in the cart as ImageList puts them: crop,
 * rotation, captions typed in EditTextActivity, dragging a frame edge, undo and reset, a size menu
 * limited to the printer's sizes, opening with no photos, the caption limit and captions kept per
 * photo. open() adds the photo at 4x6 with one copy, builds the screen and draws it. print()
 * presses Print, calls the private OrderSummary's OK listener through reflection, and waits until
 * UploadPhotos is started; by then the cart holds the paths and crops that would be sent.
 */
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
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.vallenor.mobile.AppTestBase;
import com.vallenor.mobile.create.R;
import com.vallenor.mobile.lck.entity.PrintOrderInfo;
import com.vallenor.mobile.util.images.BaseRect;
import com.vallenor.mobile.util.images.EditPictureView;
import com.vallenor.mobile.util.lck.api.PrintOrder;
import com.vallenor.mobile.util.lck.api.PrintOrderWrapper;
import com.vallenor.mobile.util.view.FloatTextsView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;

public class EditImageTest extends AppTestBase {
	private final ConsumerApplication app = (ConsumerApplication) RuntimeEnvironment.getApplication();

	/** a 1800x1200 green JPEG */
	static String photo() throws Exception {
		return photo(1800, 1200, Color.GREEN);
	}

	static EditPictureView iv(Activity e) { return e.findViewById(R.id.edit_sele_pics_view); }

	/** the photo put in the cart as ImageList does, then EditImage opened and drawn (drawing loads the photo) */
	EditImage open(String path) throws Exception {
		// The cart entry gets 4x6 and one copy, the size and count the tests below expect.
		PrintOrder po = new PrintOrder(path);
		po.setSize(PrintOrder.TYPE46);
		po.setAmount(1);
		app.addPrintOrderInfo(new PrintOrderInfo(po));
		EditImage edit = Robolectric.buildActivity(EditImage.class).setup().get();
		draw(edit);
		return edit;
	}

	static void draw(EditImage e) throws Exception {
		// settle(3) lets layout give the view its size before the draw; settle(25) then runs the
		// looper for about 500 ms so the load the draw starts can finish.
		settle(3);
		iv(e).draw(new Canvas(Bitmap.createBitmap(iv(e).getWidth(), iv(e).getHeight(), Bitmap.Config.ARGB_8888)));
		settle(25);
	}

	static void click(Activity a, int id) throws Exception {
		a.findViewById(id).performClick();
		// Each click is followed by about 200 ms of looper time.
		settle(10);
	}

	/** Print, then the order summary's Continue (its OK asks the hub first: that part is the order screen's);
	 *  when UploadPhotos starts, the cart holds what is sent */
	void print(EditImage e) throws Exception {
		click(e, R.id.ibtnPrint);
		settle(30);
		// os and okClickListener are private, so reflection reaches them; if either field is
		// renamed, these lookups throw.
		Field os = EditImage.class.getDeclaredField("os");
		os.setAccessible(true);
		OrderSummary summary = (OrderSummary) os.get(e);
		assertTrue(summary.isShowing());
		Field ok = OrderSummary.class.getDeclaredField("okClickListener");
		ok.setAccessible(true);
		((View.OnClickListener) ok.get(summary)).onClick(null);
		Intent next = null;
		// Up to 1000 rounds of 20 ms, about 20 seconds, for the upload screen to be started.
		for (int i = 0; i < 1000 && next == null; i++) {
			settle(1);
			next = shadowOf(e).getNextStartedActivity();
			if (next != null && !UploadPhotos.class.getName().equals(next.getComponent().getClassName()))
				next = null; // an earlier start (the caption editor), not the upload
		}
		assertNotNull(next);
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
		// On the 1800x1200 photo the upright 4x6 frame is 800x1200; its top-left quarter, 400x600,
		// becomes the crop.
		Rect c = iv(e).getContentRect(); // the 4x6 frame, upright, in the middle of the landscape photo
		iv(e).setCropRect(new BaseRect(c.left, c.top, c.left + c.width() / 2, c.top + c.height() / 2));
		click(e, R.id.ibtnDone);
		draw(e);
		print(e);
		PrintOrder po = app.getPrintOrder(0);
		// removedPath keeps the opened photo, and path is the cut file.
		assertEquals(path, po.removedPath);
		int[] s = size(po.path);
		// The printed file must keep the 2:3 upright shape within 30 pixels and be under 700 high,
		// as the 400x600 quarter is.
		assertTrue(s[0] * 3 > s[1] * 2 - 30 && s[0] * 3 < s[1] * 2 + 30 && s[1] < 700);
	}

	@Test
	public void aRotationTurnsTheFrameAndSoThePrintedRegion() throws Exception {
		EditImage e = open(photo());
		// The unrotated cut is 800 wide: 1200 high times 2/3.
		assertEquals(800f, new com.vallenor.mobile.util.images.PictureEditTool().getCuttingRect(iv(e).getPictureEditData()).getWidth(), 2f);
		click(e, R.id.ibtnRotate);
		assertEquals(90, iv(e).getRotateDegree());
		print(e);
		BaseRect sent = app.getPrintOrder(0).getCropRect();
		// After one turn the frame lies along the photo, so the whole 1800x1200 is sent.
		assertEquals(1800, sent.getWidth());
		assertEquals(1200, sent.getHeight());
	}

	/** the red caption pixels of a picture: their count and centre */
	static float[] red(Bitmap b) {
		int n = 0, sx = 0, sy = 0;
		// Every other pixel is sampled in each direction, so n counts about a quarter of the red
		// pixels. On the green photos, red above 180 with green below 120 picks out the caption.
		// With no match, n is 0 and the centre is NaN.
		for (int y = 0; y < b.getHeight(); y += 2)
			for (int x = 0; x < b.getWidth(); x += 2)
				if (Color.red(b.getPixel(x, y)) > 180 && Color.green(b.getPixel(x, y)) < 120) { n++; sx += x; sy += y; }
		return new float[] { n, sx / (float) n, sy / (float) n };
	}

	@Test
	public void captionsTypedInEditTextArePrintedWhereTheScreenShowedThem() throws Exception {
		String wide = photo(2400, 800, Color.GREEN); // beside the 1800x1200 photo: another frame
		// This photo is cart entry 0; open() adds the wide one as entry 1.
		app.addPrintOrderInfo(new PrintOrderInfo(new PrintOrder(photo(), PrintOrder.TYPE46, PrintOrder.TYPE_SMT)));
		EditImage e = open(wide);
		FloatTextsView layer = e.findViewById(R.id.textLayer);
		com.vallenor.mobile.lck.view.MyHorizontialListView list = e.findViewById(R.id.hlvSelectedList);
		float[][] shown = new float[2][];
		for (int i = 0; i < 2; i++) {
			list.performItemClick(null, i, i);
			draw(e);
			click(e, R.id.ibtnAddText);
			// Add text starts EditTextActivity for a result, and its intent builds that screen
			// here.
			Intent asked = shadowOf(e).getNextStartedActivityForResult().intent;
			EditTextActivity text = Robolectric.buildActivity(EditTextActivity.class, asked).setup().get();
			((EditText) text.findViewById(R.id.etContent)).setText(i == 0 ? "SUMMER" : "KIOSK");
			click(text, R.id.ibtnT); // no fonts on this device: no list to show
			text.colors[7].performClick(); // #e93f2d
			click(text, R.id.ibtnOK);
			ShadowActivity st = shadowOf(text);
			assertTrue(text.isFinishing());
			// The caption screen's result is handed back to the editor as the system would.
			shadowOf(e).receiveResult(asked, st.getResultCode(), st.getResultIntent());
			settle(10);
			assertEquals(1, layer.getChildCount());
			Rect c = iv(e).getContentRect();
			layer.adjustTranslation(layer.getChildAt(0), -c.width() * 2 / 5, c.height() / 4); // down left, out of the other frame
			Bitmap screen = Bitmap.createBitmap(layer.getWidth(), layer.getHeight(), Bitmap.Config.ARGB_8888);
			layer.draw(new Canvas(screen));
			float[] r = red(screen);
			assertTrue(r[0] > 20);
			Rect p = iv(e).getPictureEditData().parent.getRect(); // the photo on the screen
			// The caption's centre is kept as a fraction of the photo's rect on the screen, so it
			// can be compared with the printed file at any size.
			shown[i] = new float[] { (r[1] - p.left) / p.width(), (r[2] - p.top) / p.height() };
		}
		list.performItemClick(null, 0, 0); // to the first photo and back: the captions are put back
		draw(e);
		list.performItemClick(null, 1, 1);
		draw(e);
		print(e);
		for (int i = 0; i < 2; i++) {
			Bitmap b = BitmapFactory.decodeFile(app.getPrintOrder(i).path);
			float[] r = red(b);
			assertTrue(r[0] > 50);
			// The fraction times the printed size must be within 30 pixels of the printed
			// caption's centre.
			assertEquals(shown[i][0] * b.getWidth(), r[1], 30);
			assertEquals(shown[i][1] * b.getHeight(), r[2], 30);
		}
	}

	@Test
	@Config(qualifiers = "w480dp-h640dp") // a frame wide enough to be made narrower
	public void aDragOnTheFramesEdgeBesideACaptionMovesTheEdge() throws Exception {
		EditImage e = open(photo());
		((FloatTextsView) e.findViewById(R.id.textLayer)).addTextView("x", 30f, Color.RED, null);
		Rect c = iv(e).getContentRect();
		int[] at = new int[2];
		iv(e).getLocationInWindow(at);
		// x is the frame's left edge in window terms and y a fifth of the way down it.
		float x = at[0] + c.left, y = at[1] + c.top + c.height() / 5;
		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP })
			e.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(0, 0, action, action == MotionEvent.ACTION_DOWN ? x : x + 30, y, 0));
		assertEquals(c.left + 30, iv(e).getContentRect().left);
	}

	@Test
	public void undoStepsBackAndResetRestoresTheOpenedPhoto() throws Exception {
		EditImage e = open(photo());
		click(e, R.id.ibtnRotate);
		// Two turns give 180 degrees, so two undos step back through 90 to 0.
		click(e, R.id.ibtnRotate);
		assertEquals(View.VISIBLE, e.findViewById(R.id.ibtnUndo).getVisibility());
		click(e, R.id.ibtnUndo);
		assertEquals(90, iv(e).getRotateDegree());
		click(e, R.id.ibtnUndo);
		assertEquals(0, iv(e).getRotateDegree());
		assertEquals(View.GONE, e.findViewById(R.id.ibtnUndo).getVisibility());
		click(e, R.id.ibtnRotate);
		click(e, R.id.ibtnReset);
		// Reset asks first, and its Yes button is in the latest popup.
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.btnYes).performClick();
		draw(e);
		assertEquals(0, iv(e).getRotateDegree());
		assertEquals(View.GONE, e.findViewById(R.id.ibtnReset).getVisibility());
		assertEquals(View.GONE, e.findViewById(R.id.ibtnUndo).getVisibility());
	}

	@Test
	public void theMenuOffersOnlyThePrintersSizesAndSetsSizeAndCopies() throws Exception {
		PrintOrderWrapper w = PrintOrderWrapper.getInstance();
		// The printer then offers only 4R and 6R, so the menu hides 3.5x5 and 5x7 and shows 6x8.
		w.getPrinterInfo(app).setSurportSize(new String[] { w.get4RString(), w.get6RString() });
		EditImage e = open(photo());
		assertEquals(View.GONE, e.findViewById(R.id.rbtnSize35X5).getVisibility());
		assertEquals(View.GONE, e.findViewById(R.id.rbtnSize5x7).getVisibility());
		assertEquals(View.VISIBLE, e.findViewById(R.id.rbtnSize6x8).getVisibility());
		click(e, R.id.ibtnLeftMenu);
		click(e, R.id.rbtnSize6x8);
		click(e, R.id.ibtnUp);
		click(e, R.id.ibtnLeftMenu);
		PrintOrder po = app.getPrintOrder(0);
		assertEquals(PrintOrder.TYPE68, po.getSize());
		assertEquals(2, po.getAmount());
		// The view's rate type reads "8x6" for the TYPE68 size.
		assertEquals("8x6", iv(e).getRATE_TYPE());
		w.getPrinterInfo(app).setSurportSize(new String[] { w.get4RString(), w.get5RString(), w.get6RString() });
		click(e, R.id.ibtnAddImages);
		// Adding images starts FolderList for a result.
		assertEquals(FolderList.class.getName(), shadowOf(e).getNextStartedActivityForResult().intent.getComponent().getClassName());
	}

	@Test
	public void anEditScreenOpenedWithNoPhotosShowsThoseThenPickedInTheFolderList() throws Exception {
		// With an empty cart the screen starts FolderList at once.
		EditImage e = Robolectric.buildActivity(EditImage.class).setup().get();
		Intent asked = shadowOf(e).getNextStartedActivityForResult().intent;
		assertEquals(FolderList.class.getName(), asked.getComponent().getClassName());
		String path = photo();
		app.addPrintOrderInfo(new PrintOrderInfo(new PrintOrder(path, PrintOrder.TYPE46, PrintOrder.TYPE_SMT)));
		// The cart is filled before the OK result arrives with no data, so the screen shows what
		// the cart then holds.
		shadowOf(e).receiveResult(asked, Activity.RESULT_OK, null);
		draw(e);
		assertEquals(path, iv(e).getPictureEditData().path);
	}

	@Test
	public void aFullTextLayerRefusesAnotherCaption() throws Exception {
		EditImage e = open(photo());
		FloatTextsView layer = e.findViewById(R.id.textLayer);
		for (int i = 0; i < layer.getMaxTextLayerCount(); i++)
			layer.addTextView("t" + i, 30f, Color.RED, null, false);
		click(e, R.id.ibtnAddText);
		// A full layer starts no caption screen and shows a dialog.
		assertNull(shadowOf(e).getNextStartedActivity());
		assertTrue(org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void eachPhotoKeepsItsCaptionsWhenTheUserSwitchesPhotos() throws Exception {
		String first = photo(), second = photo();
		app.addPrintOrderInfo(new PrintOrderInfo(new PrintOrder(first, PrintOrder.TYPE46, PrintOrder.TYPE_SMT)));
		EditImage e = open(second);
		FloatTextsView layer = e.findViewById(R.id.textLayer);
		// The screen opens on cart entry 0, so this caption belongs to the first photo.
		layer.addTextView("x", 30f, Color.RED, null);
		com.vallenor.mobile.lck.view.MyHorizontialListView list = e.findViewById(R.id.hlvSelectedList);
		list.performItemClick(null, 1, 1);
		draw(e);
		assertEquals(second, iv(e).getPictureEditData().path);
		assertEquals(0, layer.getChildCount());
		list.performItemClick(null, 0, 0);
		draw(e);
		assertEquals(first, iv(e).getPictureEditData().path);
		assertEquals("x", ((android.widget.TextView) layer.getChildAt(0).findViewById(R.id.tvContent)).getText().toString());
	}
}
