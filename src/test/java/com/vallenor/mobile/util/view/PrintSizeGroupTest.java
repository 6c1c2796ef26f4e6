/*
 * Checks which of PrintSizeGroup's children show for the printer's supported sizes, and where they
 * are laid out. group() stores the sizes on the wrapper's shared printer info, then adds four
 * 100x50 children and measures the group 500 wide with at most 400 high. The tests show child i
 * standing for the i-th of 3R, 4R, 5R and 6R.
 */
package com.vallenor.mobile.util.view;

import static org.junit.Assert.*;

import android.app.Application;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup.MarginLayoutParams;

import com.vallenor.mobile.AppTestBase;
import com.vallenor.mobile.util.lck.api.PrintOrderWrapper;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@Config(application = Application.class)
public class PrintSizeGroupTest extends AppTestBase {
	Application app = RuntimeEnvironment.getApplication();

	PrintSizeGroup group(String... sizes) {
		// The sizes are set on the shared singleton first so that the group built next sees them.
		PrintOrderWrapper.getInstance().getPrinterInfo(app).setSurportSize(sizes);
		PrintSizeGroup g = new PrintSizeGroup(app, null);
		for (int i = 0; i < 4; i++) {
			View v = new View(app);
			v.setMinimumWidth(100);
			v.setMinimumHeight(50);
			g.addView(v, new MarginLayoutParams(100, 50));
		}
		g.measure(MeasureSpec.makeMeasureSpec(500, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(400, MeasureSpec.AT_MOST));
		g.layout(0, 0, 500, g.getMeasuredHeight());
		return g;
	}

	@Test public void showsPrinterSizesCentredInRows() {
		PrintOrderWrapper w = PrintOrderWrapper.getInstance();
		PrintSizeGroup g = group(w.get3RString(), w.get5RString());
		assertEquals(View.VISIBLE, g.getChildAt(0).getVisibility());
		assertEquals(View.GONE, g.getChildAt(1).getVisibility());
		assertEquals(View.VISIBLE, g.getChildAt(2).getVisibility());
		assertEquals(View.GONE, g.getChildAt(3).getVisibility());
		// Two visible 100-wide children take 200 of the 500, leaving 150 on each side, so their
		// lefts are 150 and 250.
		assertEquals(150, g.getChildAt(0).getLeft());
		assertEquals(250, g.getChildAt(2).getLeft());
		assertEquals(50, g.getMeasuredHeight());
	}

	@Test public void fourSizesMakeTwoRowsOfTwo() {
		PrintOrderWrapper w = PrintOrderWrapper.getInstance();
		PrintSizeGroup g = group(w.get3RString(), w.get4RString(), w.get5RString(), w.get6RString());
		// Four sizes make two rows of two, 50 high each for 100 in all, and the second row is
		// centred the same way.
		assertEquals(100, g.getMeasuredHeight());
		assertEquals(0, g.getChildAt(1).getTop());
		assertEquals(50, g.getChildAt(2).getTop());
		assertEquals(150, g.getChildAt(2).getLeft());
	}
}
