/*
 * An integer rectangle on BaseRect's left, top, right and bottom fields, adding size and midpoint
 * helpers, a strict hit test, and resizing driven by height at a fixed rate.
 */
package com.vallenor.mobile.util.images;

public class Rect extends BaseRect{
	public Rect(){
		
	}
	
	public Rect(int le, int to, int ri, int bo){
		this.set(le, to, ri, bo);
	}
	public int width() {
		return right - left;
	}

	public int height() {
		return bottom - top;
	}

	public int midHoriz() {
		// The shift floors the mean, e.g. (3+6)>>1 gives 4.
		return (left + right) >> 1;
	}

	public int midVert() {
		return (bottom + top) >> 1;
	}

	@Override
	public void set(int le, int to, int ri, int bo) {
		this.left = le;
		this.right = ri;
		this.top = to;
		this.bottom = bo;
	}

	public boolean isWithinBounds(float x, float y) {
		// The comparisons are strict, so a point exactly on an edge is outside.
		return left < x && right > x && top < y && bottom > y;
	}

	public void setCenter(int center, int wd) {
		// An odd width loses one pixel: wd 11 gives half 5 and a width of 10.
		int half = wd >> 1;
		left = center - half;
		right = center + half;
	}

	public void setTopBtm(int tp, int bt) {
		top = tp;
		bottom = bt;
	}

	/**
	 * Moves top and bottom, then sets the width to height/rate around the old horizontal midpoint;
	 * e.g. (0,0,100,200) with tp -20, bt 20 and rate 2 becomes height 240, width 120, left -10,
	 * right 110.
	 */
	public void dyAutoX(int tp, int bt, float rate) {
		top += tp;
		bottom += bt;
		int mht = bottom - top;
		int mwd = (int) (mht / rate);
		int semi = mwd >> 1;
		left = midHoriz() - semi;
		right = left + mwd;
	}

	public int tryDyAutoX(int tp, int bt, float rate, Rect parentRec) {
		// Zero deltas mean nothing to change.
		if(tp ==0&&bt ==0){
			return 0;
		}
		int to = top + tp;
		int bo = bottom + bt;

		if (to < parentRec.top) {
			tp = parentRec.top - top;
		}
		if (bo > parentRec.bottom) {
			bt = parentRec.bottom - bottom;
		}
		// mht is taken from the unclamped to and bo.
		int mht = bo - to;
		int mid = this.midHoriz();
		int a = parentRec.right - mid;
		int b = mid - parentRec.left;
		a = a >= b ? b : a;
		// max is twice the smaller distance from the midpoint to a parent side, times rate; with
		// the parent's sides at 0 and 300 and the midpoint at 100, it is 200*rate.
		int max = a * 2;
		max = (int) (max * rate);
		if (mht < max)
			return tp + bt;
		// When the new height reaches max, the returned delta puts the moving edge max away from
		// the fixed one.
		return tp != 0 ? bottom - max - top : top + max - bottom;
	}
}
