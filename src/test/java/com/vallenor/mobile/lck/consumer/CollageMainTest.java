package com.vallenor.mobile.lck.consumer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.vallenor.mobile.AppTestBase;
import com.vallenor.mobile.create.R;
import com.vallenor.mobile.lck.entity.PrintOrderInfo;
import com.vallenor.mobile.util.images.EditPictureFeedBack;
import com.vallenor.mobile.util.images.PictureCardView;
import com.vallenor.mobile.util.lck.api.PrintOrder;
import com.vallenor.mobile.util.lck.api.PrintOrderWrapper;
import com.vallenor.mobile.util.lck.api.SharedPreferrenceUtil;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import stubs.PrintHub;

public class CollageMainTest extends AppTestBase {
	/**
	 * One opaque colour per photo index; add(i) reads COLOURS[i], so at most six photos can be
	 * made.
	 */
	static final int[] COLOURS = { 0xffff0000, 0xff00ff00, 0xff0000ff, 0xffffff00, 0xffff00ff, 0xff00ffff };
	ConsumerApplication app;
	CollageMain main;
	PictureCardView view;
	/**
	 * The controller is kept so a test can drive the screen's lifecycle after it is open.
	 */
	ActivityController<CollageMain> c;

	@Before
	public void setUp() throws Exception {
		app = (ConsumerApplication) RuntimeEnvironment.getApplication();
		// Blocks until every shipped template is copied; the background test expects two of them.
		importTemplates(app);
		app.setIsCollage(true);
	}

	void pick(int n) throws Exception {
		for (int i = 0; i < n; i++)
			add(i);
	}

	/** photo i picked: added to the print-order list as ImageList does */
	void add(int i) throws Exception {
		// Photo i is (400 + 100 i) x 300, so photo 2 is 600x300: each photo has its own shape and
		// colour.
		app.addPrintOrderInfo(new PrintOrderInfo(new PrintOrder(photo(400 + 100 * i, 300, COLOURS[i]))));
	}

	void open(Intent intent) throws Exception {
		c = Robolectric.buildActivity(CollageMain.class, intent);
		main = c.setup().visible().get();
		view = (PictureCardView) main.findViewById(R.id.collageLayoutView);
		// A full minute is allowed because decoding and placing every photo goes through the
		// looper, which waitFor runs.
		assertTrue(waitFor(this::laidOut, 60000));
	}

	/** every picked photo decoded in its slot */
	boolean laidOut() {
		int n = view.getPictureAmount();
		// The last layer's bitmap is checked after the data length equals the picture amount, so
		// every slot has been filled.
		return view.getWidth() > 0 && view.getAllPictureData() != null && view.getAllPictureData().length == n
				&& !view.isLoading() && view.getLayer(n - 1).getBitmap() != null;
	}

	/** a second of frames: the view's animations run as it is drawn */
	void frames() {
		View root = main.getWindow().getDecorView();
		Canvas canvas = new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
		for (int i = 0; i < 50; i++) {
			// Each of the 50 frames runs 20 ms of looper time before drawing, so animation steps
			// posted between draws run.
			shadowOf(Looper.getMainLooper()).idleFor(20, TimeUnit.MILLISECONDS);
			root.draw(canvas);
		}
	}

	Bitmap render() throws Exception {
		// nanoTime gives each render its own file.
		final String path = new File(app.getCacheDir(), System.nanoTime() + ".jpg").getPath();
		final String[] out = new String[1];
		view.mySaveBitmap(path, new EditPictureFeedBack() {
			public boolean onSaveFinished(String orig, String saved) {
				out[0] = saved;
				return saved != null;
			}
		});
		// The saved path must be set by the time mySaveBitmap returns, so the test needs the
		// callback to run within that call and save to the path given.
		assertEquals(path, out[0]);
		return BitmapFactory.decodeFile(path);
	}

	static boolean same(Bitmap a, Bitmap b) {
		// Sizes are compared first, so a different shape counts as a different render.
		return a.getWidth() == b.getWidth() && a.getHeight() == b.getHeight() && a.sameAs(b);
	}

	/** Three photos picked in collage mode open CollageMain, laid out in a three-photo model. */
	@Test
	public void threePhotosOpenInAThreePhotoModel() throws Exception {
		pick(3);
		ImageList list = Robolectric.buildActivity(ImageList.class).setup().get();
		list.findViewById(R.id.btnMakeCollage).performClick();
		// The start is read from the ImageList screen, and its intent then opens CollageMain as
		// the app would.
		Intent next = shadowOf(list).getNextStartedActivity();
		assertEquals(CollageMain.class.getName(), next.getComponent().getClassName());
		open(next);
		assertEquals(3, view.getPictureAmount());
		assertEquals(5, view.getLayoutModel().length); // the models collage_3_1 .. collage_3_5
		for (int i = 0; i < 3; i++) {
			// Layer i holds the photo of order i, so layers keep the order of the list.
			assertEquals(app.getPrintOrder(i).path, view.getLayer(i).getPath());
			assertTrue(view.getLayer(i).getWidth() > 0);
		}
	}

	/** Swapping two photos or rotating one changes the rendered collage; undo puts it back. */
	@Test
	public void swapAndRotateChangeTheRenderAndUndoRestoresIt() throws Exception {
		pick(3);
		open(null);
		Bitmap before = render();
		// Layer 2's centre is tapped through the window, which opens the popup whose rotate button
		// is read below.
		tap(view, view.getLayer(2).getCenterX(), view.getLayer(2).getCenterY());
		shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.edit_collage_rotate).performClick();
		frames();
		assertFalse(same(before, render()));
		main.findViewById(R.id.ibtnUndo).performClick();
		frames();
		assertTrue(same(before, render()));
		// The last argument is passed as false; the undo after it still restores the first render.
		view.swap(0, 1, false);
		frames();
		assertFalse(same(before, render()));
		main.findViewById(R.id.ibtnUndo).performClick();
		frames();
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
		// Position 1 is the second of the two imported templates.
		templates.performItemClick(null, 1, 0);
		Bitmap blue = render();
		assertEquals(before.getWidth() + "x" + before.getHeight(), blue.getWidth() + "x" + blue.getHeight());
		// Pixel (5, 5) in the corner is compared, and the same pixel shows the undo restored the
		// first template.
		assertNotEquals(before.getPixel(5, 5), blue.getPixel(5, 5));
		main.findViewById(R.id.ibtnUndo).performClick();
		assertEquals(before.getPixel(5, 5), render().getPixel(5, 5));
	}

	/** Print renders the collage and sends it as one image of the collage's size, a job of type 3. */
	@Test
	public void printSendsOneImageOfTheCollage() throws Exception {
		SharedPreferrenceUtil.saveString(app, R.string.spsn_pm_ip, startHub().base);
		app.getSharedPreferences("default_settings", 0).edit().putString("contact_name", "Ann").commit();
		pick(3);
		open(null);
		main.findViewById(R.id.ibtnPrint).performClick();
		assertTrue(waitFor(() -> main.isFinishing(), 10000));
		// peek leaves the start queued, so follow() below still launches the upload screen.
		Intent upload = shadowOf(app).peekNextStartedActivity();
		assertEquals(PrintOrderWrapper.JOB_TYPE_COLLAGE, upload.getIntExtra("JOB_TYPE", 0));
		assertEquals(1, app.getPrintOrderInfos().size());
		follow(main);
		// The job counts once any job's status has moved past "sending".
		assertTrue(waitFor(() -> hub.jobs.values().stream().anyMatch(j -> !j.status.equals("sending")), 10000));
		PrintHub.Job job = hub.jobs.values().iterator().next();
		assertEquals(PrintOrderWrapper.JOB_TYPE_COLLAGE, job.jobType);
		assertEquals(1, job.assets.size());
		PrintHub.Asset sent = job.assets.values().iterator().next();
		assertEquals("4x6", sent.size);
		Bitmap image = BitmapFactory.decodeByteArray(sent.data, 0, sent.data.length);
		// the 1800x1200 collage, at the printer's pixels for 4x6 once the hub has told them
		assertTrue(image.getWidth() >= 1800 && Math.abs(image.getWidth() * 2 - image.getHeight() * 3) < 60);
	}

	/** One to five photos each get their layout models; added photos join the collage, a sixth is refused. */
	@Test
	public void modelsForOneToFivePhotosAndNoSixth() throws Exception {
		// Entry n - 1 is the number of layout models for n photos: 1, 2, 5, 4 and 4 for one to
		// five photos.
		int[] models = { 1, 2, 5, 4, 4 };
		pick(1);
		open(null);
		for (int n = 1;; n++) {
			assertEquals(n, view.getPictureAmount());
			assertEquals(models[n - 1], view.getLayoutModel().length);
			main.findViewById(R.id.btnChange).performClick();
			GridView grid = (GridView) shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.gcMenuList);
			assertEquals(models[n - 1], grid.getAdapter().getCount());
			// The last model is chosen each round, so model index models - 1 is expected; with one
			// photo that is index 0.
			grid.performItemClick(null, models[n - 1] - 1, 0);
			frames();
			assertEquals(models[n - 1] - 1, view.getCurrentLayoutIndex());
			main.findViewById(R.id.ibtnAddImages).performClick();
			// With five photos the add button must start nothing, so the loop stops before reading
			// a start.
			if (n == 5)
				break;
			Intent add = shadowOf(app).getNextStartedActivity();
			assertEquals(FolderList.class.getName(), add.getComponent().getClassName());
			assertTrue(app.getIsMake());
			// add(n) adds photo index n, the (n + 1)th photo.
			add(n); // ImageList in make mode adds the photo and finishes
			// The screen is stopped and resumed as if returning from the picker, so it takes up
			// the longer print-order list and lays out again.
			c.pause().stop().restart().start().resume();
			assertTrue(waitFor(this::laidOut, 60000));
		}
		assertEquals(null, shadowOf(app).getNextStartedActivity());
		assertEquals(app.getString(R.string.at_most_5), ShadowToast.getTextOfLatestToast());
		// undo of the last model choice goes back to the first model
		main.findViewById(R.id.ibtnUndo).performClick();
		frames();
		assertEquals(0, view.getCurrentLayoutIndex());
	}
}
