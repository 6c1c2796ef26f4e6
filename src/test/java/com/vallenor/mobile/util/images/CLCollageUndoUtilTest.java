package com.vallenor.mobile.util.images;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.ViewGroup;

import com.vallenor.mobile.util.lck.layout.bean.PhotoLayout;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CLCollageUndoUtilTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	Activity act = Robolectric.buildActivity(Activity.class).setup().get();

	/** A collage card of 600x400 with two real photos, laid out and loaded. */
	public static PictureCardView loadedCard(Activity act, File dir) throws Exception {
		String[] pics = new String[2];
		for (int i = 0; i < 2; i++) {
			Bitmap b = Bitmap.createBitmap(300 + 100 * i, 400 - 100 * i, Bitmap.Config.ARGB_8888);
			b.eraseColor(i == 0 ? Color.RED : Color.BLUE);
			pics[i] = new File(dir, "p" + i + ".jpg").getPath();
			try (FileOutputStream o = new FileOutputStream(pics[i])) { b.compress(Bitmap.CompressFormat.JPEG, 95, o); }
		}
		PictureCardView v = new PictureCardView(act, null);
		PhotoLayout t = new PhotoLayout();
		t.setId("t");
		t.setWidth(600);
		t.setHeight(400);
		t.setBgcolor("#ffffff");
		v.setTemplate(t);
		v.setPictures(pics);
		act.setContentView(v, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		shadowOf(Looper.getMainLooper()).idle();
		Bitmap screen = Bitmap.createBitmap(v.getMeasuredWidth(), v.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
		EditIDPhotoViewTest.await(() -> { v.draw(new Canvas(screen));
			return !v.isLoading() && !v.getPictureData(0).isInvalid() && !v.getPictureData(1).isInvalid(); });
		return v;
	}

	/** The layer's data moved by dx: what a drag of the picture leaves. */
	public static PictureLayerData moved(PictureLayerData d, float dx) {
		d.getMatrix().postTranslate(dx, 0);
		return d;
	}

	/** A move of a picture is recorded and undo puts the picture back where it was. */
	@Test public void undoRestoresMovedPicture() throws Exception {
		PictureCardView v = loadedCard(act, tmp.getRoot());
		CLCollageUndoUtil u = new CLCollageUndoUtil(v);
		u.setMaximum(5);
		PictureLayerData before = v.getPictureData(0);
		u.changeMoveRotate(before);
		v.restoreData(moved(v.getPictureData(0), 80));
		assertNotEquals(before, v.getPictureData(0));
		assertTrue(u.undo());
		assertEquals(before, v.getPictureData(0));
		assertFalse(u.undo());
		v.recycle();
	}

	/** The same state is recorded once; beyond the maximum the oldest step is dropped; clear forgets all. */
	@Test public void keepsAtMostMaximumSteps() throws Exception {
		PictureCardView v = loadedCard(act, tmp.getRoot());
		CLCollageUndoUtil u = new CLCollageUndoUtil(v);
		u.setMaximum(2);
		PictureLayerData d = v.getPictureData(0);
		u.changeMoveRotate(d);
		u.changeMoveRotate(v.getPictureData(0));
		u.changeMoveRotate(moved(v.getPictureData(0), 10));
		u.changeMoveRotate(moved(v.getPictureData(0), 20));
		u.changeMoveRotate(null);
		assertTrue(u.undo());
		assertTrue(u.undo());
		assertFalse(u.undo());
		assertEquals(moved(d, 10), v.getPictureData(0)); // the oldest step (d) was dropped
		u.changeMoveRotate(d);
		u.clear();
		assertFalse(u.undo());
		v.recycle();
	}
}
