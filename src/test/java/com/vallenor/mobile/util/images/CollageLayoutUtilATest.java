package com.vallenor.mobile.util.images;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.text.Layout;
import android.view.View.MeasureSpec;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CollageLayoutUtilATest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private String photo(String name, int w, int h) throws Exception {
		File f = tmp.newFile(name);
		FileOutputStream out = new FileOutputStream(f);
		Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return f.getAbsolutePath();
	}

	/** Slots follow the pictures' shapes; a swap moves each picture into the other's slot. */
	@Test
	public void slotsFollowPicturesAndSwap() throws Exception {
		String wide = photo("wide.png", 400, 200), tall = photo("tall.png", 200, 400);
		CollageLayoutUtilA util = new CollageLayoutUtilA();
		util.setPictures(new String[] { wide, tall });
		assertEquals(2, util.getLayoutsModel().length);
		PictureLayer[] ls = util.getPictureLayers(0, 1000, 600);
		assertEquals(wide, ls[0].getPath());
		assertTrue(ls[0].getWidth() > ls[0].getHeight());
		assertTrue(ls[1].getWidth() < ls[1].getHeight());
		ls[0].setId(0);
		ls[1].setId(1);
		util.swap(0, 1);
		assertEquals(tall, util.getPictureLayers()[0].getPath());
		assertTrue(util.getRawPictureLayers(0, 1000, 600)[0].getWidth() < util.getRawPictureLayers(0, 1000, 600)[0].getHeight());
		util.delePic(wide);
		assertEquals(1, util.getPicturesAmount());
		assertEquals(tall, util.getPictureLayers()[0].getPath());
	}

	/** A caption's text shrinks to fit the box it is measured to. */
	@Test
	public void textShrinksIntoItsBox() {
		AutoResizeTextView tv = new AutoResizeTextView(RuntimeEnvironment.getApplication());
		tv.setTextSize(660f);
		tv.setText("Happy birthday to you");
		tv.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(120, MeasureSpec.EXACTLY));
		tv.layout(0, 0, 300, 120);
		Layout l = tv.getLayout();
		assertTrue(tv.getTextSize() < 120);
		assertTrue(l.getHeight() <= 120);
		assertTrue(tv.getTextSize() > 10);
	}
}
