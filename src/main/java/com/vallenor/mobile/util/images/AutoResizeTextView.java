/*
 * After the normal measure, when the text does not fit the inner box, binary-searches between 1 px
 * and the current size for the largest size that fits. It then sets that size and measures again.
 * The found size replaces the current text size, so later measures search downward from it.
 */
package com.vallenor.mobile.util.images;

import android.content.Context;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/** A TextView that shrinks its text size until the text fits into the box it is measured to. */
public class AutoResizeTextView extends TextView {

	public AutoResizeTextView(Context context) {
		super(context);
	}

	public AutoResizeTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int w = getMeasuredWidth() - getCompoundPaddingLeft() - getCompoundPaddingRight();
		int h = getMeasuredHeight() - getCompoundPaddingTop() - getCompoundPaddingBottom();
		CharSequence text = getText();
		// An empty box, empty text, or text that already fits keeps its size.
		if (w <= 0 || h <= 0 || text == null || text.length() == 0 || fits(text, getTextSize(), w, h))
			return;
		float lo = 1, hi = getTextSize();
		// lo always fits (or is 1) and hi does not. For example, starting from 40 px, mid 20.5
		// fits and lo becomes 20.5, then 30.25 fails and hi becomes 30.25, continuing until they
		// are within half a pixel.
		while (hi - lo > 0.5f) {
			float mid = (lo + hi) / 2;
			if (fits(text, mid, w, h))
				lo = mid;
			else
				hi = mid;
		}
		setTextSize(TypedValue.COMPLEX_UNIT_PX, lo);
		// Measures again so the measured height matches the new size.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	/** whether the text at this size fits w x h without breaking a word */
	private boolean fits(CharSequence text, float size, int w, int h) {
		TextPaint paint = new TextPaint(getPaint());
		paint.setTextSize(size);
		// StaticLayout would break a word wider than w across lines, so that case counts as not
		// fitting.
		for (String word : text.toString().split("\\s+")) {
			if (paint.measureText(word) > w)
				return false;
		}
		StaticLayout layout = new StaticLayout(text, paint, w, Layout.Alignment.ALIGN_NORMAL,
				getLineSpacingMultiplier(), getLineSpacingExtra(), getIncludeFontPadding());
		return layout.getHeight() <= h;
	}
}
