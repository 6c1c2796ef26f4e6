/*
 * Drives the browsing screens (Dashboard, FolderList and ImageList) against an in-memory media
 * store filled with nine photos in three folders. The tests check the album list and counts,
 * picking with the default size and copies, the settings popup, the small-photo alert, the
 * five-photo collage limit and the one-pick greeting-card and make modes. Each test's setup
 * registers Media under the "media" authority and fills it through photo(...). album() then goes
 * from a Dashboard button through FolderList into one album's ImageList. It sets the folders and
 * grid fields that pick, path and text read, so it must run before them.
 */
package com.vallenor.mobile.lck.consumer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vallenor.mobile.AppTestBase;
import com.vallenor.mobile.create.R;
import com.vallenor.mobile.lck.adapter.ImageListAdapter;
import com.vallenor.mobile.lck.adapter.SelectListAdapter;
import com.vallenor.mobile.lck.entity.ImageInfo;
import com.vallenor.mobile.lck.entity.PrintOrderInfo;
import com.vallenor.mobile.util.lck.api.PrintOrder;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

public class BrowseTest extends AppTestBase {
	/** The device's media store as the screens query it: one table of images. */
	public static class Media extends ContentProvider {
		SQLiteDatabase db;
		public boolean onCreate() {
			// SQLiteDatabase.create(null) opens a database held only in memory, so each registered
			// provider starts with an empty table; its columns are the ones photo() fills.
			db = SQLiteDatabase.create(null);
			db.execSQL("create table i(_id integer primary key, _data text, mime_type text, bucket_id integer, bucket_display_name text, date_modified integer)");
			return true;
		}
		/**
		 * Every uri reads the one table: projection, selection, arguments and sort order pass
		 * straight through, with no grouping.
		 */
		public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return db.query("i", p, s, a, null, null, o); }
		/**
		 * The new row id is appended to the uri, so the inserted photo gets a media id the way a
		 * real store gives one.
		 */
		public Uri insert(Uri u, ContentValues v) { return ContentUris.withAppendedId(u, db.insert("i", null, v)); }
		public String getType(Uri u) { return null; }
		/**
		 * Delete and update change nothing and report zero rows.
		 */
		public int delete(Uri u, String s, String[] a) { return 0; }
		public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
	}

	/**
	 * time counts the photos made so far in this test and sets each photo's colour, file name and
	 * date.
	 */
	ConsumerApplication app;
	int time;

	/** a w x h photo in the album's folder, entered in the media store (newer photos first) */
	void photo(String album, int bucket, String mime, int w, int h) throws Exception {
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
		// The colour steps by 0x181800 per photo, so photos differ; for time 2, 0xff204080 +
		// 0x303000 gives 0xff507080.
		b.eraseColor(0xff204080 + time * 0x181800);
		ContentValues v = new ContentValues();
		// The file is <album>/p<time>, ending .png when the mime type ends in png and .jpg
		// otherwise; the second photo made (time 1) is Camera/p1.jpg.
		v.put("_data", save(b, new File(Environment.getExternalStorageDirectory(), album + "/p" + time + (mime.endsWith("png") ? ".png" : ".jpg"))));
		v.put("mime_type", mime);
		v.put("bucket_id", bucket);
		v.put("bucket_display_name", album);
		// Dates fall as time rises, so the first photo made in an album is its newest:
		// Camera/p1.jpg has 99, and the five after it have 98 down to 94.
		v.put("date_modified", 100 - time++);
		app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
	}

	@Before
	public void photos() throws Exception {
		app = (ConsumerApplication) RuntimeEnvironment.getApplication();
		// MediaStore's image uri uses the "media" authority, so the app's queries and the inserts
		// below reach this provider.
		Robolectric.setupContentProvider(Media.class, "media");
		ImageListAdapter.allImgWidHeight.clear(); // photo sizes by media id, kept across screens
		// Times run 0 for kkt, 1 to 6 for Camera (p1 is the 120x80 one) and 7 to 9 for Trips, so
		// the listing tests expect Camera to hold 6 and Trips 1.
		photo("kkt", 33, "image/jpeg", 1200, 1800); // the app's own output is no album
		photo("Camera", 11, "image/jpeg", 120, 80);
		for (int i = 0; i < 5; i++)
			photo("Camera", 11, "image/jpeg", 1800, 1200);
		photo("Trips", 22, "image/png", 40, 60); // too small to count or to be the cover
		photo("Trips", 22, "image/jpeg", 1200, 1800);
		photo("Trips", 22, "image/gif", 1200, 1800);
	}

	/**
	 * Takes the next screen the application started, checks its class and builds it with that same
	 * intent through create, start and resume. When nothing was started, i is null and the test
	 * stops with a NullPointerException.
	 */
	static <T extends Activity> T next(Class<T> c) {
		Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(c.getName(), i.getComponent().getClassName());
		return Robolectric.buildActivity(c, i).setup().get();
	}

	/** Dashboard's button (or FolderList alone when 0), then the album at index in FolderList */
	ImageList album(int button, int index) throws Exception {
		FolderList fl;
		if (button != 0) {
			// Both flags are cleared before Dashboard is built, so that the button's click leads
			// straight to FolderList, which next() then checks.
			app.getSharedPreferences("first_loading", 0).edit().putBoolean("EULA", false).commit();
			app.getSharedPreferences("default_settings", 0).edit().putBoolean("SWM", false).commit();
			Robolectric.buildActivity(Dashboard.class).setup().get().findViewById(button).performClick();
			fl = next(FolderList.class);
		} else
			fl = Robolectric.buildActivity(FolderList.class).setup().get();
		folders = fl.findViewById(R.id.data);
		// kkt is not listed, so the two rows are Camera and Trips; the wait needs the second row's
		// tag as well as the row count before any row is clicked.
		assertTrue(waitFor(() -> folders.getChildCount() == 2 && folders.getChildAt(1).getTag() != null, 5000));
		folders.getChildAt(index).performClick();
		ImageList il = next(ImageList.class);
		grid = il.findViewById(R.id.gvFolders);
		// The grid's adapter arrives later, and path() and pick() read the adapter.
		assertTrue(waitFor(() -> grid.getAdapter() != null, 5000));
		return il;
	}

	/**
	 * Both are null until album() runs.
	 */
	LinearLayout folders;
	GridView grid;

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	String path(int i) {
		return ((ImageInfo) grid.getAdapter().getItem(i)).getPath();
	}

	void pick(int... items) {
		// Each click passes a null view and uses the index as both position and id.
		for (int i : items)
			grid.performItemClick(null, i, i);
	}

	@Test
	public void albumsAreListedWithCountsAndPickedPhotosGetTheDefaultSizeAndCopies() throws Exception {
		// Index 1 is Trips; only its JPEG is a photo in its grid.
		ImageList il = album(R.id.ibtnPrint, 1);
		assertEquals("Camera (6)", text(folders.getChildAt(0), R.id.name) + " " + text(folders.getChildAt(0), R.id.picturecount));
		assertEquals("Trips (1)", text(folders.getChildAt(1), R.id.name) + " " + text(folders.getChildAt(1), R.id.picturecount));
		assertEquals(1, grid.getCount());
		assertNotNull(((ImageView) folders.getChildAt(1).findViewById(R.id.icon)).getDrawable()); // the next photo's
		il.finish();
		// The first ImageList is finished before the second album() call, which then takes Camera
		// at index 0.
		il = album(R.id.ibtnPrint, 0);
		assertEquals(6, grid.getCount());
		pick(1, 2);
		assertEquals(2, app.getPrintOrderInfos().size());
		for (int i = 0; i < 2; i++) {
			PrintOrder po = app.getPrintOrder(i);
			// Order i holds grid item i + 1, so orders keep the order the clicks came in.
			assertEquals(path(i + 1), po.path);
			assertEquals(PrintOrder.TYPE46, po.getSize());
			assertEquals(1, po.getAmount());
		}
		assertEquals("2 photos selected, 2 prints", text(il.getWindow().getDecorView(), R.id.tvSelectedCount));
		il.findViewById(R.id.btnCancelToAlbum).performClick(); // back to the albums: Camera shows its 2 picks
		LinearLayout data = next(FolderList.class).findViewById(R.id.data);
		assertTrue(waitFor(() -> data.getChildCount() == 2 && data.getChildAt(1).getTag() != null, 5000));
		assertEquals("2", text(data.getChildAt(0), R.id.tvCollageSignCount));
		assertEquals(View.GONE, data.getChildAt(1).findViewById(R.id.tvCollageSignCount).getVisibility());
	}

	@Test
	public void anAlbumWhosePhotoFileIsGoneIsListedWithoutIt() throws Exception {
		// Deleting the first Camera photo (date 99) takes Camera from 6 photos to 5.
		assertTrue(new File(Environment.getExternalStorageDirectory(), "Camera/p1.jpg").delete()); // its newest: the cover
		album(R.id.ibtnPrint, 0);
		assertEquals("Camera (5)", text(folders.getChildAt(0), R.id.name) + " " + text(folders.getChildAt(0), R.id.picturecount));
	}

	@Test
	public void theSettingsPopupChangesTheDefaultSizeAndCopies() throws Exception {
		ImageList il = album(R.id.ibtnPrint, 0);
		// The pick comes before the settings change, so the test shows the new size and copies
		// reach photos already picked as well as later ones.
		pick(1);
		il.findViewById(R.id.ibtnPrintSetting).performClick();
		PopupWindow pop = shadowOf(app).getLatestPopupWindow();
		assertTrue(pop.isShowing());
		pop.getContentView().findViewById(R.id.rbtnSize6x8).performClick();
		// One press of up takes the copies from 1 to 2; two photos at 2 copies make the 4 prints
		// asserted below.
		pop.getContentView().findViewById(R.id.ibtnUp).performClick();
		pop.dismiss();
		assertEquals(PrintOrder.TYPE68, app.getSharedPreferences("default_settings", 0).getInt("print_size", 0));
		assertEquals(PrintOrder.TYPE68, app.getPrintOrder(0).getSize());
		assertEquals(2, app.getPrintOrder(0).getAmount());
		pick(2);
		assertEquals(PrintOrder.TYPE68, app.getPrintOrder(1).getSize());
		assertEquals(2, app.getPrintOrder(1).getAmount());
		assertEquals("2 photos selected, 4 prints", text(il.getWindow().getDecorView(), R.id.tvSelectedCount));
	}

	@Test
	public void aPhotoTooSmallForItsSizeIsFlaggedAndTheStripUnpicksAPhoto() throws Exception {
		ImageList il = album(R.id.ibtnPrint, 0);
		pick(0, 1);
		// Grid item 0 is the newest Camera photo, the 120x80 one, which is too small for 4x6; item
		// 1 is 1800x1200 and gets no alert.
		assertTrue(SelectListAdapter.alertsIndexList.contains(path(0)));
		assertFalse(SelectListAdapter.alertsIndexList.contains(path(1)));
		ViewGroup strip = il.findViewById(R.id.hlvSelectedList);
		assertTrue(waitFor(() -> strip.getChildCount() == 2, 5000));
		assertEquals(View.GONE, strip.getChildAt(1).findViewById(R.id.ibtnAlert).getVisibility());
		tap(strip.getChildAt(0).findViewById(R.id.ibtnAlert));
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		// The strip's second entry is grid item 1, so removing it clears that item's selection and
		// leaves one order.
		tap(strip.getChildAt(1).findViewById(R.id.ibtnRemove));
		assertEquals(1, app.getPrintOrderInfos().size());
		assertFalse(((ImageInfo) grid.getAdapter().getItem(1)).getIsSelected());
	}

	@Test
	public void aCollageTakesAtMostFivePhotos() throws Exception {
		ImageList il = album(R.id.ibtnCollages, 0);
		assertEquals(View.VISIBLE, il.findViewById(R.id.btnMakeCollage).getVisibility());
		// All six Camera photos are clicked, but only five orders remain and the limit's toast is
		// shown.
		pick(0, 1, 2, 3, 4, 5);
		assertEquals(5, app.getPrintOrderInfos().size());
		assertEquals(il.getString(R.string.at_most_5), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aGreetingCardOrACollageBeingMadeTakesOnePhotoAndReturns() throws Exception {
		app.setIsGreetingCard(true);
		// An order already in the list shows that the greeting-card pick replaces it instead of
		// adding to it.
		app.addPrintOrderInfo(new PrintOrderInfo(new PrintOrder("/old.jpg")));
		ImageList il = album(0, 0);
		pick(2);
		assertTrue(il.isFinishing());
		assertEquals(1, app.getPrintOrderInfos().size());
		assertEquals(path(2), app.getPrintOrder(0).path);
		assertFalse(app.getIsGCCancelChoose());
		app.setIsGreetingCard(false);
		app.setIsCollage(true);
		app.setIsMake(true);
		// Index 1 is Trips, whose one photo is picked in make mode; it is added to the greeting
		// card's order, giving two, and the make flag is cleared.
		il = album(0, 1);
		pick(0);
		assertTrue(il.isFinishing());
		assertEquals(2, app.getPrintOrderInfos().size());
		assertFalse(app.getIsMake());
	}
}
