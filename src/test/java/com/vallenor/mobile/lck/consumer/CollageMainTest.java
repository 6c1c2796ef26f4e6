package com.vallenor.mobile.lck.consumer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.AdapterView;

import com.vallenor.mobile.create.R;
import com.vallenor.mobile.lck.entity.PrintOrderInfo;
import com.vallenor.mobile.util.images.EditPictureFeedBack;
import com.vallenor.mobile.util.images.PictureCardView;
import com.vallenor.mobile.util.lck.api.AssetsSaver;
import com.vallenor.mobile.util.lck.api.PrintOrder;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class CollageMainTest {
	static final int[] COLOURS = { 0xffff0000, 0xff00ff00, 0xff0000ff, 0xffffff00, 0xffff00ff, 0xff00ffff };
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	ConsumerApplication app;
	CollageMain main;
	PictureCardView view;

	@Before
	public void importTemplates() throws Exception {
		app = (ConsumerApplication) RuntimeEnvironment.getApplication();
		AssetsSaver saver = AssetsSaver.getInstance();
		saver.ini(app);
		final CountDownLatch done = new CountDownLatch(1);
		saver.startCopying(app, new AssetsSaver.CopyProgress() {
			public void progress(int cur, int all) {
				if (cur == all)
					done.countDown();
			}
		});
		assertTrue(done.await(30, TimeUnit.SECONDS));
		app.setIsCollage(true);
	}

	/** n photos picked: the print-order list as ImageList fills it */
	void pick(int n) throws Exception {
		for (int i = 0; i < n; i++) {
			Bitmap b = Bitmap.createBitmap(400 + 100 * i, 300, Bitmap.Config.ARGB_8888);
			b.eraseColor(COLOURS[i]);
			File f = tmp.newFile("photo" + i + ".jpg");
			try (FileOutputStream os = new FileOutputStream(f)) {
				b.compress(Bitmap.CompressFormat.JPEG, 95, os);
			}
			app.addPrintOrderInfo(new PrintOrderInfo(new PrintOrder(f.getPath())));
		}
	}

	static void waitFor(BooleanSupplier done) {
		long end = System.currentTimeMillis() + 20000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
			SystemClock.sleep(20);
		}
	}

	void open(Intent intent) {
		ActivityController<CollageMain> c = Robolectric.buildActivity(CollageMain.class, intent);
		main = c.setup().visible().get();
		view = (PictureCardView) main.findViewById(R.id.collageLayoutView);
		waitFor(() -> view.getWidth() > 0 && view.getLayer(0) != null && !view.isLoading()
				&& view.getLayer(0).getBitmap() != null);
	}

	Bitmap render() throws Exception {
		final String path = new File(tmp.getRoot(), System.nanoTime() + ".jpg").getPath();
		final String[] out = new String[1];
		view.mySaveBitmap(path, new EditPictureFeedBack() {
			public boolean onSaveFinished(String orig, String saved) {
				out[0] = saved;
				return saved != null;
			}
		});
		assertEquals(path, out[0]);
		return BitmapFactory.decodeFile(path);
	}

	static boolean same(Bitmap a, Bitmap b) {
		return a.getWidth() == b.getWidth() && a.getHeight() == b.getHeight() && a.sameAs(b);
	}

	/** J7: three photos picked in collage mode open CollageMain, laid out in a three-photo model. */
	@Test
	public void threePhotosOpenInAThreePhotoModel() throws Exception {
		pick(3);
		ImageList list = Robolectric.buildActivity(ImageList.class).setup().get();
		list.findViewById(R.id.btnMakeCollage).performClick();
		Intent next = shadowOf(list).getNextStartedActivity();
		assertEquals(CollageMain.class.getName(), next.getComponent().getClassName());
		open(next);
		assertEquals(3, view.getPictureAmount());
		assertEquals(5, view.getLayoutModel().length); // the models collage_3_1 .. collage_3_5
		for (int i = 0; i < 3; i++) {
			assertEquals(app.getPrintOrder(i).path, view.getLayer(i).getPath());
			assertTrue(view.getLayer(i).getWidth() > 0);
		}
	}

	/** Swapping two photos changes the rendered collage; undo puts them back. */
	@Test
	public void swapChangesTheRenderAndUndoRestoresIt() throws Exception {
		pick(3);
		open(null);
		Bitmap before = render();
		view.swap(0, 1, false);
		shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS); // the swap animation
		assertFalse(same(before, render()));
		main.findViewById(R.id.ibtnUndo).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
		assertTrue(same(before, render()));
	}

	/** Another background template changes the rendered collage; undo brings the first back. */
	@Test
	public void backgroundTemplateChangesTheRender() throws Exception {
		pick(2);
		open(null);
		Bitmap before = render();
		AdapterView<?> templates = (AdapterView<?>) main.findViewById(R.id.hlvTemplateCatelog);
		assertEquals(2, templates.getAdapter().getCount());
		templates.performItemClick(null, 1, 0);
		Bitmap blue = render();
		assertEquals(before.getWidth() + "x" + before.getHeight(), blue.getWidth() + "x" + blue.getHeight());
		assertNotEquals(before.getPixel(5, 5), blue.getPixel(5, 5));
		main.findViewById(R.id.ibtnUndo).performClick();
		assertEquals(before.getPixel(5, 5), render().getPixel(5, 5));
	}
}
