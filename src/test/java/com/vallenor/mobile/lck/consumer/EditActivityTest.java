/*
 * Opens EditActivity on an 1800x1200 green photo with paper type "8x6". It draws the edit panel so
 * the photo loads, rotates once, presses done, and checks the result code and the size of the file
 * the result names.
 */
package com.vallenor.mobile.lck.consumer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;

import com.vallenor.mobile.AppTestBase;
import com.vallenor.mobile.create.R;
import com.vallenor.mobile.util.images.EditPictureView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class EditActivityTest extends AppTestBase {

	@Test
	public void startedWithAPictureItReturnsTheRegionInItsTurnedFrame() throws Exception {
		String path = EditImageTest.photo();
		Intent in = new Intent(RuntimeEnvironment.getApplication(), EditActivity.class)
				.putExtra("EDIT_PICTURE_PATH_KEY", path).putExtra("EDIT_PICTURE_PAPER_TYPE_KEY", "8x6");
		EditActivity a = Robolectric.buildActivity(EditActivity.class, in).setup().get();
		EditPictureView v = a.findViewById(R.id.edit_panel);
		settle(3);
		// The photo loads once the panel is drawn; settle(20) then runs the looper for about 400
		// ms so the load can finish.
		v.draw(new Canvas(Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888)));
		settle(20);
		a.findViewById(R.id.edit_rotate).performClick();
		a.findViewById(R.id.edit_done).performClick();
		waitFor(a::isFinishing, 4000);
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		BitmapFactory.Options o = new BitmapFactory.Options();
		// Only the bounds are read, not the pixels.
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(shadowOf(a).getResultIntent().getData().getPath(), o);
		assertEquals(1200, o.outHeight); // the 8x6 frame, turned upright by the rotation, cut out of the 1800x1200 photo
		// An upright frame 1200 high at 3:4 is 900 wide; 10 pixels either way are allowed.
		assertEquals(900, o.outWidth, 10);
	}
}
