/*
 * Checks UndoUtil's single-step undo on a PictureCardView built from a 600x400 template of two
 * photos. The card is attached to an activity and drawn until both pictures are loaded, and its
 * data is handed to UndoUtil as the original. A translated picture state is restored into the card
 * and pushed, and undo must bring the first picture's recorded data back and empty the stack.
 */
package com.vallenor.mobile.util.image.tool;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.ViewGroup;

import com.vallenor.mobile.AppTestBase;
import com.vallenor.mobile.util.images.PictureCardView;
import com.vallenor.mobile.util.images.PictureLayerData;
import com.vallenor.mobile.util.lck.layout.bean.PhotoLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

@Config(application = Application.class)
public class UndoUtilTest extends AppTestBase {
	/** A moved picture's state is recorded against the original; undo puts the original back. */
	@Test public void undoRestoresOriginalOfMovedPicture() throws Exception {
		Activity act = Robolectric.buildActivity(Activity.class).setup().get();
		PictureCardView v = new PictureCardView(act, null); // a 600x400 collage card of two photos, laid out and loaded
		PhotoLayout t = new PhotoLayout();
		t.setId("t");
		t.setWidth(600);
		t.setHeight(400);
		t.setBgcolor("#ffffff");
		v.setTemplate(t);
		v.setPictures(new String[] { photo(300, 400, Color.RED), photo(400, 300, Color.BLUE) });
		act.setContentView(v, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		shadowOf(Looper.getMainLooper()).idle();
		Bitmap screen = Bitmap.createBitmap(v.getMeasuredWidth(), v.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
		// The card is drawn on every poll. The wait ends only when nothing is loading and both
		// pictures hold valid data.
		assertTrue(waitFor(() -> { v.draw(new Canvas(screen));
			return !v.isLoading() && !v.getPictureData(0).isInvalid() && !v.getPictureData(1).isInvalid(); }, 10000));
		UndoUtil u = new UndoUtil(2, 5, v);
		PictureLayerData before = v.getPictureData(0);
		u.setOriginalData(v.getAllPictureData());
		PictureLayerData moved = v.getPictureData(0);
		moved.getMatrix().postTranslate(80, 0); // what a drag of the picture leaves
		v.restoreData(moved);
		u.push(v.getPictureData(0));
		assertNotEquals(before, v.getPictureData(0));
		assertEquals(1, u.getCount());
		assertTrue(u.undo());
		assertEquals(before, v.getPictureData(0));
		assertEquals(0, u.getCount());
		// With the single entry undone, a further undo reports false.
		assertFalse(u.undo());
		v.recycle();
	}
}
