/*
 * A BaseLayer that draws its text through an off-screen AutoResizeTextView fitted to the layer
 * bounds and rotated by angle around the layer's center. measure builds or reconfigures that view
 * and sets measured; the setters for text and font re-measure and invalidate only once measured is
 * true, and until then they only store values. copy, restore and applyFraction keep the derived
 * sizes and the view in step with the layer, and hit testing maps the touch point through a cached
 * CordsParse built from the rotated corners.
 */
package com.vallenor.mobile.util.images;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import com.vallenor.mobile.util.lck.api.Fraction;
import com.vallenor.mobile.util.lck.layout.bean.Layer;

public class TextLayer extends BaseLayer {
	String hint;
	public int textSize;
	public boolean isDate;
	public String mText;
	int tank_wd;
	int tank_ht;

	public int color = 0xff000000;
	private int textLineGap = 4;

	String textType;
	String dispaly_type_name;

	private AutoResizeTextView mtv;
	public boolean onSave;

	public TextLayer() {
	}

	public TextLayer(Layer lay) {
		super(lay);
		angle = lay.getRotate();
		ini();
	}

	private void ini() {
	}

	int angle = 0;

	@Override
	public void draw(Canvas can) {
		if (mtv != null) {
			// Half the gap insets the text on each side, e.g. a gap of 4 gives 2 px, matching the
			// full gap taken from the size in measure.
			int padding = textLineGap >> 1;
			can.save();
			can.rotate(angle, getCenterX(), getCenterY());
			// The outline is drawn with the parent's pText paint only while not saving, and the
			// parent must be a PictureCardView.
			if (!onSave) {
				can.drawRect(left, top, right, bottom,
						((PictureCardView) parent).pText);
			}
			can.translate(left + padding, top + padding);
			mtv.draw(can);
			can.restore();
		}
	}

	public void setText(String t) {
		if (t != null && !t.equals(mText)) {
			mText = t;
			// Before the first measure the text is only stored and takes effect at the next
			// measure.
			if (measured) {
				measure();
				invalidate();
			}
		}
	}

	@SuppressWarnings("deprecation")
	public void measure() {
		if (parent != null) {
			if (mtv == null) {
				mtv = new AutoResizeTextView(parent.getContext());
			}
			// The hint is shown while no text is set.
			String s = mText;
			if (s == null)
				s = hint;
			mtv.setTextSize(660f);
			mtv.setText(s);
			// The view is measured exactly to the layer size less the gap, e.g. a 200x100 layer
			// with gap 4 gives 196x96.
			int mwd = getWidth() - textLineGap;
			int mht = getHeight() - textLineGap;
			int pswd = View.MeasureSpec.makeMeasureSpec(mwd, View.MeasureSpec.EXACTLY);
			int psht = View.MeasureSpec.makeMeasureSpec(mht, View.MeasureSpec.EXACTLY);
			if (textType != null) {
				// The typeface is loaded from the file path in textType on every measure.
				mtv.setTypeface(Typeface.createFromFile(textType));
			}
			mtv.setTextColor(color);
			mtv.setGravity(Gravity.CENTER);
			mtv.measure(pswd, psht);
			mtv.setLayoutParams(new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			mtv.layout(0, 0, mtv.getMeasuredWidth(), mtv.getMeasuredHeight());
			measured = true;
		}
	}

	@Override
	public boolean isEmptyContent() {
		// Only a null text counts as empty; a hint does not.
		return mText == null;
	}

	public void setTextColor(int c) {
		this.color = c;
		if (mtv != null) {
			mtv.setTextColor(c);
			invalidate();
		}

	}

	public int getTextColor() {
		return color;
	}

	public String getText() {
		return mText;
	}

	boolean measured;

	public void setTextType(String tp, String dis) {
		if (tp != null && !tp.equals(textType)) {
			textType = tp;
			dispaly_type_name = dis;
			if (measured) {
				measure();
				invalidate();
			}
		}
	}

	public String getTextType() {
		return textType;
	}

	public String getTextTypeDisplay() {
		return dispaly_type_name;
	}

	@Override
	public BaseRect copy() {
		TextLayer tl = new TextLayer();
		tl.set(this);
		tl.mText = mText;
		tl.textLineGap = textLineGap;
		tl.tank_wd = tank_wd;
		tl.tank_ht = tank_ht;
		tl.angle = angle;
		tl.color = color;
		tl.textType = textType;
		tl.dispaly_type_name = dispaly_type_name;
		// The copy is measured at once so it gets its own text view.
		tl.measure();
		return tl;
	}

	public void setHintText(String h) {
		// Only the first hint is kept; later calls are ignored.
		if (hint == null)
			hint = h;
	}

	public void requestLayout() {
		measure();
		invalidate();
	}

	@Override
	public void restore() {
		super.restore();
		// After super.restore, the gap and tank sizes are also passed through frac.devideAsBt so
		// they follow the layer's scale.
		textLineGap = (int) frac.devideAsBt(textLineGap);
		tank_wd = (int) frac.devideAsBt(tank_wd);
		tank_ht = (int) frac.devideAsBt(tank_ht);
	}

	public boolean isDate() {
		return isDate;
	}

	/** judge styles if changed */
	public void setNewContent(String text, int co, String typeName,
			String dispalyTypeName) {
		// ndm marks a change of text or font, which needs a re-measure, while a change of color
		// alone needs only a redraw.
		boolean ndm = false;
		boolean inv = false;
		if (text != null && !text.equals(mText)) {
			ndm = true;
			mText = text;
		}
		if (typeName != null && !typeName.equals(textType)) {
			ndm = true;
			textType = typeName;
			dispaly_type_name = dispalyTypeName;
		}
		// A color of 0 means no change; a new color with no view yet is only stored.
		if (co != 0 && color != co) {
			color = co;
			if (mtv != null) {
				mtv.setTextColor(co);
				inv = true;
			}
		}

		if (ndm) {
			measure();
			inv = true;
		}
		if (inv)
			invalidate();
	}

	public void setTextLineGap(int gap) {
		textLineGap = gap;
	}

	@Override
	public void applyFraction(Fraction frc) {
		super.applyFraction(frc);
		measure();
	}

	CordsParse cdp;

	@Override
	public boolean isWinthinBounds(float x, float y) {
		float[] ds = new float[] { x, y };
		// cdp is built from the bounds and angle at the first call and reused afterwards.
		if (cdp == null) {
			Matrix ma = new Matrix();
			ma.setRotate(angle, getCenterX(), getCenterY());

			float[] pds = new float[] { left, top, right, top, left, bottom,
					right, bottom };
			ma.mapPoints(pds);
			cdp = new CordsParse(pds);
		}
		cdp.convert(ds);
		// The converted point is inside when it lies within 0..width and 0..height, edges
		// included.
		return 0 <= ds[0] && getWidth() >= ds[0] && 0 <= ds[1]
				&& getHeight() >= ds[1];
	}
	
	@Override
	public void invalidate() {
		super.invalidate();
		mtv.postInvalidate();
	}
}
