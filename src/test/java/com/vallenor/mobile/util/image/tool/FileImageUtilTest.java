/*
 * Robolectric tests of the image file helpers: a solid green bitmap is saved as a JPEG, read back
 * sampled down to a requested size, shrunk in place, and run through the picture and print
 * validity checks. One test also checks that FileExplorer's folder list holds no null entry. The
 * temporary folder gives each test its own files.
 */
package com.vallenor.mobile.util.image.tool;

import static org.junit.Assert.*;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileInputStream;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FileImageUtilTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The width is used as the folder name, so the 120- and 40-wide saves in validityRules land in
	 * different folders and cannot get the same time-based name.
	 */
	String saved(int w, int h) { // one file a second per folder: the name is the time
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		b.eraseColor(Color.GREEN);
		return FileImageUtil.saveImageLocal(b, tmp.getRoot().getPath() + "/" + w + "/");
	}

	@Test public void savesLoadsAndShrinksImageFiles() throws Exception {
		String path = saved(400, 200);
		assertTrue(new File(path).getName().startsWith("Statistics_Report-"));
		// For 400x200 asked down to 100x100 the ratios are 4 and 2. Sampling by 2 gives 200x100,
		// so the result is never smaller than the request on either side.
		Bitmap small = FileImageUtil.getImageLocal(path, 100, 100);
		assertEquals(200, small.getWidth()); // sampled by the smaller ratio, 2
		assertTrue(Color.green(small.getPixel(5, 5)) > 200);
		assertEquals(200, FileImageUtil.getFromStream(new FileInputStream(path), 100, 100).getWidth());
		// The file is rewritten at the same path, fitted into 100x100 with its 2:1 shape kept, so
		// 400x200 becomes 100x50.
		FileImageUtil.convertBitmap(path, 100, 100);
		Bitmap b = BitmapFactory.decodeFile(path);
		assertEquals(100, b.getWidth());
		assertEquals(50, b.getHeight());
		assertEquals(FileImageUtil.getNameFromPath(path), new File(path).getName().replace(".jpg", ""));
		// Only one file is found because this folder, named "400", holds just the one save.
		assertEquals(1, FileImageUtil.getPathFromDir(new File(path).getParent()).size());
	}

	@Test public void noUsbDiskLeavesNoEmptyFolder() {
		assertFalse(new FileExplorer().fetchParentFolders().contains(null));
	}

	@Test public void validityRules() {
		String path = saved(120, 60);
		assertTrue(FileImageUtil.checkPicValid(path));
		assertFalse(FileImageUtil.checkPicValid(saved(40, 200)));
		assertFalse(FileImageUtil.checkPicValid(tmp.getRoot() + "/none.jpg"));
		assertTrue(FileImageUtil.checkPrintValid(path, 50, 100)); // either orientation fits
		// A 120x60 picture fails 130x50 in both orientations because 130 exceeds both 120 and 60.
		assertFalse(FileImageUtil.checkPrintValid(path, 130, 50));
		assertNull(FileImageUtil.getImageLocal(tmp.getRoot() + "/none.jpg"));
		// A missing source file leaves nothing to convert, and the path is returned unchanged.
		assertEquals(tmp.getRoot() + "/none.jpg", FileImageUtil.convertBitmap(tmp.getRoot() + "/none.jpg", 100, 100));
		assertNull(FileImageUtil.getPathFromDir(tmp.getRoot() + "/none"));
	}
}
