package com.vallenor.mobile.lck.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.ImageView;

/**
 * The photo in a greeting-card hole: one finger moves it, two fingers scale and rotate it.
 * rotation is its rotation in degrees; minX..maxY the bounds of the moved photo in the parent's coordinates;
 * mark is true while a touch is still a tap (not moved).
 */
public class GCardImageView extends ImageView {

	public int optionSize = 1;
	public float rotation = 0;
	public float minX, maxX, minY, maxY;
	public boolean mark = false;
	private String imagePath;
	private GCIVFinishDraw finishDraw;
	private final Matrix matrix = new Matrix();
	private final Matrix savedMatrix = new Matrix();
	private float downX, downY, startDist, startAngle, savedRotation;
	private int touchSlop;

	public GCardImageView(Context context) {
		this(context, null);
	}

	public GCardImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.MATRIX);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setImagePath(String path) {
		imagePath = path;
	}

	public String getImagePath() {
		return imagePath;
	}

	public void setOnFinishDraw(GCIVFinishDraw l) {
		finishDraw = l;
	}

	public int getBitmapWidth() {
		Drawable d = getDrawable();
		return d == null ? 0 : d.getIntrinsicWidth();
	}

	public int getBitmapHeight() {
		Drawable d = getDrawable();
		return d == null ? 0 : d.getIntrinsicHeight();
	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		super.setImageBitmap(bm);
		matrix.reset();
		rotation = 0;
		setImageMatrix(matrix);
	}

	public void handleTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mark = true;
			downX = event.getX();
			downY = event.getY();
			savedMatrix.set(matrix);
			startDist = 0;
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			mark = false;
			savedMatrix.set(matrix);
			savedRotation = rotation;
			startDist = distance(event);
			startAngle = angle(event);
			break;
		case MotionEvent.ACTION_MOVE:
			if (startDist > 10f && event.getPointerCount() > 1) {
				float scale = distance(event) / startDist;
				float degree = angle(event) - startAngle;
				float cx = (event.getX(0) + event.getX(1)) / 2, cy = (event.getY(0) + event.getY(1)) / 2;
				matrix.set(savedMatrix);
				matrix.postScale(scale, scale, cx, cy);
				matrix.postRotate(degree, cx, cy);
				rotation = savedRotation + degree;
			} else if (startDist == 0) {
				float dx = event.getX() - downX, dy = event.getY() - downY;
				if (mark && Math.hypot(dx, dy) < touchSlop)
					break;
				mark = false;
				matrix.set(savedMatrix);
				matrix.postTranslate(dx, dy);
			}
			setImageMatrix(matrix);
			updateBounds();
			break;
		case MotionEvent.ACTION_POINTER_UP:
			// the finger left goes on moving from here
			startDist = -1;
			break;
		}
	}

	private static float distance(MotionEvent e) {
		return (float) Math.hypot(e.getX(0) - e.getX(1), e.getY(0) - e.getY(1));
	}

	private static float angle(MotionEvent e) {
		return (float) Math.toDegrees(Math.atan2(e.getY(1) - e.getY(0), e.getX(1) - e.getX(0)));
	}

	/** bounds of the photo as now moved, in the parent's coordinates */
	private void updateBounds() {
		float w = getBitmapWidth(), h = getBitmapHeight();
		float[] pts = { 0, 0, w, 0, 0, h, w, h };
		matrix.mapPoints(pts);
		minX = maxX = pts[0];
		minY = maxY = pts[1];
		for (int i = 2; i < pts.length; i += 2) {
			minX = Math.min(minX, pts[i]);
			maxX = Math.max(maxX, pts[i]);
			minY = Math.min(minY, pts[i + 1]);
			maxY = Math.max(maxY, pts[i + 1]);
		}
		minX += getLeft();
		maxX += getLeft();
		minY += getTop();
		maxY += getTop();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		updateBounds();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		updateBounds();
		if (finishDraw != null && finishDraw.onFinishDraw(this))
			finishDraw = null;
	}
}
