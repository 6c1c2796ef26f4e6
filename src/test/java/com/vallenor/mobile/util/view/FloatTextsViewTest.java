package com.vallenor.mobile.util.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Application;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.View;
import android.view.View.MeasureSpec;

import org.robolectric.RuntimeEnvironment;

import com.vallenor.mobile.util.R;
import com.vallenor.mobile.util.image.contruct.FloatTextData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FloatTextsViewTest {
	private final int[] lastCount = { -1 };

	private FloatTextsView layer() {
		FloatTextsView layer = new FloatTextsView(RuntimeEnvironment.getApplication());
		layer.measure(MeasureSpec.makeMeasureSpec(400, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(400, MeasureSpec.EXACTLY));
		layer.layout(0, 0, 400, 400);
		layer.setTextLayerListener(count -> lastCount[0] = count);
		layer.setLimitedRect(new Rect(100, 100, 300, 300), true);
		return layer;
	}

	@Test
	public void theLayerHoldsAtMostItsLimitOfTexts() {
		FloatTextsView layer = layer();
		for (int i = 0; i < layer.getMaxTextLayerCount(); i++)
			layer.addTextView("t" + i, 30f, Color.RED, null, false);
		assertNull(layer.addTextView("one more", 30f, Color.RED, null));
		assertEquals(layer.getMaxTextLayerCount(), layer.getChildCount());
		assertEquals(layer.getMaxTextLayerCount(), lastCount[0]);
		assertNull(layer.getFocusTextView());
	}

	@Test
	public void removeButtonAndUndoTakeTheTextAway() {
		FloatTextsView layer = layer();
		layer.addTextView("first", 30f, Color.RED, null);
		View second = layer.addTextView("second", 30f, Color.BLUE, null);
		assertEquals("second", layer.getFocusTextView().getText().toString());
		second.findViewById(R.id.ibtnRemove).performClick();
		assertEquals(1, layer.getChildCount());
		assertEquals(1, lastCount[0]);
		assertNull(layer.getFocusTextView());
		new FloatTextData(layer).undo();
		assertEquals(0, lastCount[0]);
	}

	@Test
	public void aTextIsKeptInsideTheLimitedRect() {
		FloatTextsView layer = layer();
		View v = layer.addTextView("t", 30f, Color.RED, null);
		layer.adjustTranslation(v, 500, -30);
		assertEquals(100f, v.getTranslationX(), 0f); // centre at the rect's right edge
		assertEquals(-30f, v.getTranslationY(), 0f);
		layer.setLimitedRect(new Rect(150, 150, 250, 250), true);
		assertEquals(50f, v.getTranslationX(), 0f);
		assertSame(Rect.class, v.findViewById(R.id.tvContent).getTag(R.id.rotate_text_rect).getClass());
	}
}
