package com.vallenor.mobile.lck.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import org.robolectric.RuntimeEnvironment;

import com.vallenor.mobile.create.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ViewsTest {
	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void mockListViewLaysOutEveryRowAndFollowsTheAdapter() {
		ArrayAdapter<String> adapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1,
				new ArrayList<>(Arrays.asList("a", "b", "c")));
		MockListView lv = new MockListView(context);
		lv.setAdapter(adapter);
		assertEquals(3, lv.getChildCount());
		assertEquals(1, lv.getIndex(lv.getChildAt(1)));
		adapter.remove("a");
		assertEquals(2, lv.getChildCount());
		assertEquals(-1, lv.getIndex(new View(context)));
	}

	@Test
	public void horizontalListGivesTheTappedRemoveButtonToTheClickListener() {
		MyHorizontialListView hlv = new MyHorizontialListView(context);
		hlv.setAdapter(new BaseAdapter() {
			public int getCount() { return 10; }
			public Object getItem(int p) { return p; }
			public long getItemId(int p) { return p; }
			public View getView(int p, View convertView, ViewGroup parent) {
				FrameLayout row = new FrameLayout(context);
				row.setLayoutParams(new ViewGroup.LayoutParams(100, 100));
				ImageButton remove = new ImageButton(context);
				remove.setId(R.id.ibtnRemove);
				remove.setTag(p);
				row.addView(remove, new FrameLayout.LayoutParams(40, 40));
				return row;
			}
		});
		hlv.measure(MeasureSpec.makeMeasureSpec(350, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(100, MeasureSpec.EXACTLY));
		hlv.layout(0, 0, 350, 100);
		assertEquals(4, hlv.getChildCount()); // only the rows in sight
		final View[] clicked = new View[1];
		final int[] item = { -1 };
		hlv.setOnClickListener(v -> clicked[0] = v);
		hlv.setOnItemClickListener((parent, v, position, id) -> item[0] = position);
		tap(hlv, 210, 20);
		assertEquals(2, clicked[0].getTag());
		clicked[0] = null;
		tap(hlv, 310, 80); // on row 3 but off its button
		assertSame(null, clicked[0]);
		assertEquals(3, item[0]);
	}

	@Test
	public void gcardPhotoMovesWithADragAndATapStaysAClick() {
		GCardImageView iv = new GCardImageView(context);
		iv.setImageBitmap(Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888));
		iv.measure(MeasureSpec.makeMeasureSpec(100, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(50, MeasureSpec.EXACTLY));
		iv.layout(20, 10, 120, 60);
		assertEquals(20f, iv.minX, 0f);
		assertEquals(60f, iv.maxY, 0f);
		long t = SystemClock.uptimeMillis();
		iv.handleTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 20, 0));
		iv.handleTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 51, 20, 0));
		assertTrue(iv.mark);
		iv.handleTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 80, 40, 0));
		assertFalse(iv.mark);
		assertEquals(50f, iv.minX, 0.01f);
		assertEquals(80f, iv.maxY, 0.01f);
	}

	private static void tap(View v, float x, float y) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
	}
}
