/*
 * Declares the contract for one movable, rotatable, scalable rectangular item: click, long-click,
 * scroll and scale/rotate handlers given a Matrix, position and original-rect access, hit testing,
 * scale, degree and maximum-scale queries, and mapping of points into content coordinates.
 */
package com.vallenor.mobile.util.images;

import android.graphics.Matrix;
import android.graphics.Point;
import android.view.MotionEvent;

public interface CLRect {
	void onClick(float x, float y);

	boolean onScalingRotating(boolean degree_not_scale, float scale, int degree,Matrix m);

	void onScrolling(boolean direction, float distance,Matrix m);

	void onLongClick(float x, float y);

	void setO(int left, int top, int right, int bottom);

	int getDegree();

	void setLeftTop(int left, int top);

	Point getLeftTop();

	float getScale();

	boolean isWinthinBounds(float x, float y);
	
	Point getContentReal();

	void setImapping(float[] imapping);

	float[] getInMapping(float x, float y);

	Matrix getMatrix();

	int getId();

	Point getContentWDHT();

	android.graphics.Rect getORect();

	float getMaxScale();

	boolean onTouchEvent(MotionEvent event);

}
