package com.vallenor.mobile.util.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.vallenor.mobile.util.R;

import java.io.File;

/**
 * The layer of caption texts over a photo. Each caption is a view_textview child, laid out at the layer's
 * centre and placed by its translation, kept inside the limited rect (the photo). A touched caption gets the
 * focus and shows its buttons: remove, rotate (drag), text size more and less; a touch elsewhere clears it.
 * The text view's tag is its font, its tag rotate_text_rect the limited rect it was placed in.
 */
public class FloatTextsView extends FrameLayout {

	public interface TextLayerListener {
		void onChildCountChange(int count);
	}

	/**
	 * The limit on captions per layer; addTextView returns null beyond it.
	 */
	private static final int MAX_TEXT_LAYER_COUNT = 5;
	/**
	 * Each tap multiplies or divides the size by 1.2, clamped to 8..300 px. For example, 20
	 * becomes 24, then 28.8.
	 */
	private static final float SIZE_STEP = 1.2f;
	private static final float MIN_SIZE = 8f;
	private static final float MAX_SIZE = 300f;
	private TextLayerListener listener;
	private final Rect limitedRect = new Rect();
	private boolean limitedRectStale; // from removeAllText (another photo) until its rect is set
	private View focusView;
	/**
	 * Index 0 is the focused text background; indices 1 to 4 are the buttons, in the order of ids
	 * in addTextView.
	 */
	private final Drawable[] backgrounds = new Drawable[5];
	private float lastX, lastY, startAngle, startRotation;

	public FloatTextsView(Context context) {
		this(context, null);
	}

	public FloatTextsView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.FloatTexts);
		for (int i = 0; i < backgrounds.length; i++)
			backgrounds[i] = a.getDrawable(i);
		a.recycle();
	}

	public void setTextLayerListener(TextLayerListener l) {
		listener = l;
	}

	public int getMaxTextLayerCount() {
		return MAX_TEXT_LAYER_COUNT;
	}

	public void callChildCountChange() {
		if (listener != null)
			listener.onChildCountChange(getChildCount());
	}

	/** the rect the captions stay in; adjust moves the captions now outside it back in */
	public void setLimitedRect(Rect rect, boolean adjust) {
		if (rect == null)
			return;
		limitedRect.set(rect);
		// The only place the stale flag is cleared.
		limitedRectStale = false;
		if (adjust)
			for (int i = 0; i < getChildCount(); i++)
				adjustTranslation(getChildAt(i), 0, 0);
	}

	public View addTextView(String text, float size, int color, String font) {
		return addTextView(text, size, color, font, true);
	}

	/** adds a caption (size in px, font a font file path); null when the layer is full */
	public View addTextView(String text, float size, int color, String font, boolean focus) {
		if (getChildCount() >= MAX_TEXT_LAYER_COUNT)
			return null;
		final View view = LayoutInflater.from(getContext()).inflate(R.layout.view_textview, this, false);
		TextView tv = (TextView) view.findViewById(R.id.tvContent);
		// Keeps a copy of the limited rect as it was when the caption was added.
		tv.setTag(R.id.rotate_text_rect, new Rect(limitedRect));
		setText(tv, text, size, color, font);
		int[] ids = { R.id.tvContent, R.id.ibtnRemove, R.id.ibtnRotate, R.id.ibtnTextSizeMore, R.id.ibtnTextSizeLess };
		for (int i = 1; i < ids.length; i++)
			if (backgrounds[i] != null)
				view.findViewById(ids[i]).setBackgroundDrawable(backgrounds[i].getConstantState().newDrawable());
		view.setOnTouchListener(moveTouch);
		view.findViewById(R.id.ibtnRotate).setOnTouchListener(rotateTouch);
		view.findViewById(R.id.ibtnRemove).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				removeView(view);
				setFocusTextView(null);
				callChildCountChange();
			}
		});
		view.findViewById(R.id.ibtnTextSizeMore).setOnClickListener(sizeClick);
		view.findViewById(R.id.ibtnTextSizeLess).setOnClickListener(sizeClick);
		// Centred by gravity; the caption is placed only by its translation.
		addView(view, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		// A caption starts with its buttons hidden and gets the focus next, if asked.
		showFocus(view, false);
		// lay it out now so its size is known to the caller
		if (getWidth() > 0) {
			view.measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.AT_MOST),
					MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.AT_MOST));
			int l = (getWidth() - view.getMeasuredWidth()) / 2, t = (getHeight() - view.getMeasuredHeight()) / 2;
			view.layout(l, t, l + view.getMeasuredWidth(), t + view.getMeasuredHeight());
		}
		if (focus)
			setFocusTextView(view);
		callChildCountChange();
		return view;
	}

	private void setText(TextView tv, String text, float size, int color, String font) {
		tv.setText(text);
		tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
		tv.setTextColor(color);
		// The tag holds the font path, or "" when there is none.
		tv.setTag(font == null ? "" : font);
		Typeface tf = Typeface.DEFAULT;
		// A missing font file falls back to the default typeface.
		if (font != null && new File(font).isFile())
			tf = Typeface.createFromFile(font);
		tv.setTypeface(tf);
	}

	/** the focused caption's text view, or null */
	public TextView getFocusTextView() {
		return focusView == null ? null : (TextView) focusView.findViewById(R.id.tvContent);
	}

	/** changes the focused caption */
	public void setFocusTextView(String text, float size, int color, String font) {
		if (focusView != null)
			setText(getFocusTextView(), text, size, color, font);
	}

	/** gives the focus to a caption (null: to none) */
	public void setFocusTextView(View view) {
		if (focusView != null)
			showFocus(focusView, false);
		focusView = view;
		if (view != null)
			showFocus(view, true);
		// Called on focus changes too, even though the count is unchanged.
		callChildCountChange();
	}

	private void showFocus(View view, boolean focused) {
		int[] ids = { R.id.ibtnRemove, R.id.ibtnRotate, R.id.ibtnTextSizeMore, R.id.ibtnTextSizeLess };
		for (int id : ids)
			view.findViewById(id).setVisibility(focused ? VISIBLE : INVISIBLE);
		Drawable bg = focused && backgrounds[0] != null ? backgrounds[0].getConstantState().newDrawable() : null;
		view.findViewById(R.id.tvContent).setBackgroundDrawable(bg);
	}

	public void removeAllText() {
		removeAllViews();
		focusView = null;
		// Until setLimitedRect runs, adjustTranslation does not clamp to the previous photo's
		// rect.
		limitedRectStale = true;
		callChildCountChange();
	}

	/** sets the point the caption is rotated about */
	public void computeRenderOffset(View view, float x, float y) {
		view.setPivotX(x);
		view.setPivotY(y);
	}

	/** moves a caption by (tx, ty), keeping its centre inside the limited rect */
	public void adjustTranslation(View view, float tx, float ty) {
		float x = view.getTranslationX() + tx, y = view.getTranslationY() + ty;
		// Translation is measured from the layer's centre. For example, a layer 800 wide and a
		// rect from 100 to 700 give cx 400, so x stays within -300..300. There is no clamping
		// while the rect is stale or empty, or before layout.
		if (!limitedRectStale && !limitedRect.isEmpty() && getWidth() > 0) {
			float cx = getWidth() / 2f, cy = getHeight() / 2f;
			x = Math.max(limitedRect.left - cx, Math.min(limitedRect.right - cx, x));
			y = Math.max(limitedRect.top - cy, Math.min(limitedRect.bottom - cy, y));
		}
		view.setTranslationX(x);
		view.setTranslationY(y);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// a touch on no caption clears the focus and goes on to the views below
		if (event.getAction() == MotionEvent.ACTION_DOWN && focusView != null)
			setFocusTextView(null);
		// Returning false lets the touch go on to the views below.
		return false;
	}

	private final OnTouchListener moveTouch = new OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				if (focusView != v)
					setFocusTextView(v);
				break;
			case MotionEvent.ACTION_MOVE:
				// Raw screen coordinates keep the caption's own movement out of the deltas. lastX
				// and lastY are updated on every event, DOWN included.
				adjustTranslation(v, event.getRawX() - lastX, event.getRawY() - lastY);
				break;
			}
			lastX = event.getRawX();
			lastY = event.getRawY();
			return true;
		}
	};

	private final OnTouchListener rotateTouch = new OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			View view = (View) v.getParent();
			int[] loc = new int[2];
			getLocationOnScreen(loc);
			// The caption's centre on screen is the layer's centre plus the caption's translation.
			// The rotation is the angle swept since down, added to the rotation at down.
			float cx = loc[0] + getWidth() / 2f + view.getTranslationX();
			float cy = loc[1] + getHeight() / 2f + view.getTranslationY();
			float angle = (float) Math.toDegrees(Math.atan2(event.getRawY() - cy, event.getRawX() - cx));
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				startAngle = angle;
				startRotation = view.getRotation();
			} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
				view.setRotation(startRotation + angle - startAngle);
			}
			return true;
		}
	};

	private final OnClickListener sizeClick = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// The size buttons sit beside tvContent in the same parent.
			TextView tv = (TextView) ((View) v.getParent()).findViewById(R.id.tvContent);
			float size = tv.getTextSize() * (v.getId() == R.id.ibtnTextSizeMore ? SIZE_STEP : 1 / SIZE_STEP);
			tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, Math.max(MIN_SIZE, Math.min(MAX_SIZE, size)));
		}
	};
}
