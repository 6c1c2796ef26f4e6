package com.vallenor.mobile.lck.consumer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.PopupWindow;

import com.vallenor.mobile.AppTestBase;
import com.vallenor.mobile.lck.entity.PrintOrderInfo;
import com.vallenor.mobile.lck.view.GCardImageView;
import com.vallenor.mobile.util.lck.api.PrintOrder;
import com.vallenor.mobile.util.lck.api.PrintOrderWrapper;

import com.vallenor.mobile.create.R;
import com.vallenor.mobile.util.lck.api.SharedPreferrenceUtil;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;

import stubs.PrintHub;

/** A greeting card from the shipped template, a photo in its hole, printed as one image. */
public class GCardMainTest extends AppTestBase {
	ConsumerApplication app;

	@Before
	public void setUp() throws Exception {
		startHub();
		app = (ConsumerApplication) RuntimeEnvironment.getApplication();
		SharedPreferrenceUtil.saveString(app, R.string.spsn_pm_ip, hub.base);
		app.getSharedPreferences("first_loading", 0).edit().putBoolean("EULA", false).commit();
		app.getSharedPreferences("default_settings", 0).edit().putBoolean("SWM", false).putString("contact_name", "Ann").commit();
	}

	/** Dashboard's greeting-card button opens GCardMain, which offers the shipped card; it is chosen. */
	GCardMain open() throws Exception {
		return open(false);
	}

	/** as open(); the screen's first focus change may be a loss (a dialog over it), the focus coming after */
	GCardMain open(boolean focusLostFirst) throws Exception {
		Activity dash = launch(new Intent(app, Dashboard.class));
		assertTrue(waitFor(() -> ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing(), 20000)); // the templates imported
		dash.findViewById(R.id.ibtnGreetingCard).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Activity act = !focusLostFirst ? follow(dash) : Robolectric.buildActivity(GCardMain.class, shadowOf(app).getNextStartedActivity())
				.create().start().postCreate(null).resume().visible().windowFocusChanged(false).windowFocusChanged(true).get();
		assertEquals(GCardMain.class, act.getClass());
		GCardMain g = (GCardMain) act;
		assertTrue(waitFor(() -> shadowOf(app).getLatestPopupWindow() != null, 10000));
		GridView grid = (GridView) shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.gcMenuList);
		assertEquals(1, grid.getCount());
		grid.performItemClick(null, 0, 0);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		return g;
	}

	/** A touch on the card's hole offers the photo sources; the popup's button (camera or library) is clicked. */
	Intent choose(GCardMain g, int button) {
		tap(g.findViewById(R.id.rlytGCMain));
		PopupWindow pop = shadowOf(app).getLatestPopupWindow();
		assertTrue(pop.isShowing());
		pop.getContentView().findViewById(button).performClick();
		shadowOf(app).getNextStartedActivity(); // the device would now show it
		return shadowOf(g).getNextStartedActivityForResult().intent;
	}

	/** The library: FolderList then ImageList in greeting-card mode hand the picked photo back. */
	void pick(GCardMain g, String path) {
		Intent lib = choose(g, R.id.ibtnChooseLibrary);
		assertEquals(FolderList.class.getName(), lib.getComponent().getClassName());
		app.addPrintOrderInfo(new PrintOrderInfo(new PrintOrder(path))); // as ImageList's item click does
		app.setIsGCCancelChoose(false);
		shadowOf(g).receiveResult(lib, Activity.RESULT_CANCELED, null);
		shadowOf(Looper.getMainLooper()).idle();
	}

	static GCardImageView hole(GCardMain g) {
		ViewGroup card = (ViewGroup) g.findViewById(R.id.rlytGCMain);
		for (int i = 0; i < card.getChildCount(); i++)
			if (card.getChildAt(i) instanceof GCardImageView)
				return (GCardImageView) card.getChildAt(i);
		return null;
	}

	static final int PHOTO = 0xff3366cc, MASK = 0xfffadc78;

	/** the colour at x, y without JPEG noise in the low bits */
	static int at(Bitmap b, int x, int y) {
		return b.getPixel(x, y) | 0x030303;
	}

	@Test
	public void libraryPhotoInTheHoleIsPrintedUnderTheMask() throws Exception {
		GCardMain g = open();
		String path = photo(1500, 2000, PHOTO);
		pick(g, path);
		assertEquals(path, hole(g).getImagePath());
		g.findViewById(R.id.ibtnUp).performClick();
		print(g);
		assertEquals(UploadPhotos.class, follow(g).getClass());
		assertTrue(waitFor(() -> hub.jobs.values().stream().anyMatch(j -> !j.status.equals("sending")), 20000));
		PrintHub.Job job = hub.jobs.values().iterator().next();
		assertEquals(PrintOrderWrapper.JOB_TYPE_GREET, job.jobType);
		assertEquals(1, job.assets.size());
		PrintHub.Asset a = job.assets.values().iterator().next();
		assertEquals(2, a.copies);
		Bitmap sent = BitmapFactory.decodeByteArray(a.data, 0, a.data.length);
		assertEquals("4x6", a.size); // the 1200x1800 card, turned, at the printer's pixels once the hub has told them
		assertTrue(sent.getWidth() >= 1800 && Math.abs(sent.getWidth() * 2 - sent.getHeight() * 3) < 60);
		assertEquals(PHOTO | 0x030303, at(sent, sent.getWidth() / 2, sent.getHeight() / 2));
		assertEquals(MASK | 0x030303, at(sent, 10, 10));
	}

	/** the alert over the hole's photo, once the photo is drawn */
	static int alert(GCardMain g) {
		GCardImageView v = hole(g);
		v.draw(new android.graphics.Canvas(Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888)));
		ViewGroup card = (ViewGroup) v.getParent();
		return card.getChildAt(card.getChildCount() - 1).getVisibility();
	}

	@Test
	public void photoTooSmallForTheHoleIsFlagged() throws Exception {
		GCardMain g = open();
		pick(g, photo(1500, 2000, PHOTO));
		assertEquals(View.INVISIBLE, alert(g));
		pick(g, photo(300, 400, PHOTO));
		assertEquals(View.VISIBLE, alert(g));
		ViewGroup card = (ViewGroup) g.findViewById(R.id.rlytGCMain);
		shadowOf(Looper.getMainLooper()).idle();
		tap(card.getChildAt(card.getChildCount() - 1)); // the user taps the alert
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(g.getString(R.string.low_definition_warning),
				((android.widget.TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tvContent)).getText().toString());
	}

	/**
	 * A camera that returns nothing leaves the hole's photo. Then the camera app writes its photo where it is told
	 * and answers OK (the device's media store lists an older one): that photo goes into the hole and is printed.
	 */
	@Test
	public void cameraPhotoGoesIntoTheHole() throws Exception {
		GCardMain g = open();
		String path = photo(1500, 1900, PHOTO);
		pick(g, path);
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		Intent cam = choose(g, R.id.ibtnTakeCamera);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, cam.getAction());
		shadowOf(g).receiveResult(cam, Activity.RESULT_CANCELED, null);
		assertEquals(path, g.photoPath);
		assertEquals(path, hole(g).getImagePath());
		final String old = photo(600, 800, PHOTO);
		new File(old).setLastModified(System.currentTimeMillis() - 60000);
		ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new ContentProvider() {
			public Cursor query(Uri u, String[] cols, String sel, String[] args, String order) {
				MatrixCursor c = new MatrixCursor(cols);
				c.addRow(new Object[] { 1, old, "image/jpeg", 1, 1 });
				return c;
			}
			public boolean onCreate() { return true; }
			public String getType(Uri u) { return null; }
			public Uri insert(Uri u, ContentValues v) { return null; }
			public int delete(Uri u, String s, String[] a) { return 0; }
			public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
		});
		cam = choose(g, R.id.ibtnTakeCamera);
		Uri out = cam.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		new File(photo(1500, 2000, PHOTO)).renameTo(new File(out.getPath()));
		shadowOf(g).receiveResult(cam, Activity.RESULT_OK, null);
		assertEquals(out.getPath(), hole(g).getImagePath());
		assertEquals(PHOTO | 0x030303, at(print(g), 600, 900));
	}

	/** Print is clicked: the card rendered for the order */
	Bitmap print(GCardMain g) throws Exception {
		g.findViewById(R.id.ibtnPrint).performClick();
		assertTrue(waitFor(() -> g.isFinishing(), 20000));
		return BitmapFactory.decodeFile(app.getPrintOrder(0).path);
	}

	@Test
	public void movedPhotoIsRenderedWhereItWasMoved() throws Exception {
		GCardMain g = open();
		pick(g, photo(1500, 2000, PHOTO));
		GCardImageView v = hole(g);
		long t = SystemClock.uptimeMillis();
		v.handleTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 50, 0));
		v.handleTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 50 + v.getWidth() / 2, 50, 0));
		Bitmap b = print(g); // the hole is x 150..1050 of the 1200 x 1800 card
		assertEquals(0xffffffff, at(b, 200, 900));
		assertEquals(PHOTO | 0x030303, at(b, 1000, 900));
	}

	@Test
	public void emptyHoleIsPrintedBlank() throws Exception {
		Bitmap b = print(open(true));
		assertEquals(1200 + "x" + 1800, b.getWidth() + "x" + b.getHeight());
		assertEquals(0xffffffff, at(b, 600, 900));
		assertEquals(MASK | 0x030303, at(b, 10, 10));
	}

}
