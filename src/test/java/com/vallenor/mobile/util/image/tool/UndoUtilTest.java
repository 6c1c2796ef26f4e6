package com.vallenor.mobile.util.image.tool;

import static com.vallenor.mobile.util.images.CLCollageUndoUtilTest.loadedCard;
import static com.vallenor.mobile.util.images.CLCollageUndoUtilTest.moved;
import static org.junit.Assert.*;

import android.app.Activity;
import android.app.Application;

import com.vallenor.mobile.util.images.PictureCardView;
import com.vallenor.mobile.util.images.PictureLayerData;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UndoUtilTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	Activity act = Robolectric.buildActivity(Activity.class).setup().get();

	/** A moved picture's state is recorded against the original; undo puts the original back. */
	@Test public void undoRestoresOriginalOfMovedPicture() throws Exception {
		PictureCardView v = loadedCard(act, tmp.getRoot());
		UndoUtil u = new UndoUtil(2, 5, v);
		PictureLayerData before = v.getPictureData(0);
		u.setOriginalData(v.getAllPictureData());
		v.restoreData(moved(v.getPictureData(0), 80));
		u.push(v.getPictureData(0));
		assertNotEquals(before, v.getPictureData(0));
		assertEquals(1, u.getCount());
		assertTrue(u.undo());
		assertEquals(before, v.getPictureData(0));
		assertEquals(0, u.getCount());
		assertFalse(u.undo());
		v.recycle();
	}

	/** A repeated state is recorded once, null not at all; past the maximum the oldest step goes; clear empties. */
	@Test public void keepsAtMostMaximumSteps() throws Exception {
		PictureCardView v = loadedCard(act, tmp.getRoot());
		UndoUtil u = new UndoUtil(2, 3, v);
		u.setOriginalData(v.getAllPictureData());
		PictureLayerData m = moved(v.getPictureData(1), 10);
		u.push(m);
		u.push(m);
		u.push(null);
		assertEquals(1, u.getCount());
		assertEquals(m, u.getLastPicData());
		for (int i = 0; i < 3; i++) u.push(new int[] {0, 1});
		assertEquals(3, u.getCount());
		assertNull(u.getLastPicData());
		u.clear();
		assertEquals(0, u.getCount());
		assertFalse(u.undo());
		v.recycle();
	}
}
