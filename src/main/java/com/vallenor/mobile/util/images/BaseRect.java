/*
 * Serializable integer rectangle whose four public edges are read and moved directly; width and
 * height are edge differences, so nothing keeps left below right. Beyond plain moves it offers
 * clamping: tryMoveX and tryMoveY compute a delta limited by a parent rectangle without moving,
 * and adjustBoudns shrinks the rect to fit a parent, then shifts it inside.
 */
package com.vallenor.mobile.util.images;

import android.graphics.Matrix;
import android.graphics.RectF;

import java.io.Serializable;

public class BaseRect implements Serializable{
	public int top, left, bottom, right;

	public BaseRect() {

	}

	public BaseRect(int le, int tp, int ri, int bt) {
		set(le, tp, ri, bt);
	}

	public int getWidth() {
		return right - left;
	} 

	public int getHeight() {

		return bottom - top;
	}
	
	public android.graphics.Rect parseRect(){
		
		return new android.graphics.Rect(left, top, right, bottom);
		
	}
	
	public void moveX(int dx) {
		left += dx;
		right += dx;
	}

	/**
	 * 沿Y轴移动
	 * 
	 * @param dx
	 */
	public void moveY(int dx) {
		top += dx;
		bottom += dx;
	}

	public void moveXY(int dx, int dy) {
		left += dx;
		right += dx;
		top += dy;
		bottom += dy;
	}

	

	// //////////////////Special Operation 针对具体的功能而制定 基本不具有通用性//////////////////////////
	public void set(int le, int tp, int ri, int bt) {
		left = le;
		right = ri;
		top = tp;
		bottom = bt;

	}

	public void set(float le, float tp, float ri, float bt) {
		// Casts truncate toward zero, e.g. 2.7 becomes 2 and -2.7 becomes -2.
		left = (int) le;
		right = (int) ri;
		top = (int) tp;
		bottom = (int) bt;
	}

	public void print() {
		
	}

	/**
	 * @param dx
	 * @param parentRec
	 * @return
	 */
	public int tryMoveX(int dx, BaseRect parentRec) {
		if (dx == 0)
			return 0;
		// Only reports the allowed delta; the rect itself is unchanged. E.g. left 10, right 50,
		// parent 0 to 60, dx 20: right would reach 70, so 10 is returned.
		int le = left + dx;
		int ri = right + dx;
		if (ri > parentRec.right) {
			dx = parentRec.right - right;
		} else if (le < parentRec.left) {
			dx = parentRec.left - left;
		}
		return dx;
	}

	public int tryMoveY(int dy, BaseRect parentRec) {
		if (dy == 0)
			return 0;
		int le = top + dy;
		int ri = bottom + dy;
		if (ri > parentRec.bottom) {
			dy = parentRec.bottom - bottom;
		} else if (le < parentRec.top) {
			dy = parentRec.top - top;
		} 
		return dy;

	}

	//////////////////////////////////////////////////////////////////////////////////////////////////////////
	
	
	public int getCenterX(){
		// The shift halves toward negative infinity, so (3 + 6) >> 1 is 4 and -3 >> 1 is -2.
		return (left + right) >> 1;
	}
	
	public int getCenterY(){
		return (top+bottom) >> 1;
	}
	
	
	public android.graphics.Rect getRect(){
		android.graphics.Rect rec = new android.graphics.Rect();
		rec.set(left, top, right, bottom);
		return rec;
	}
	
	public RectF getRectF(){
		RectF rec = new RectF();
		rec.left = left;
		rec.top = top;
		rec.right = right;
		rec.bottom = bottom;
		return rec;
	}
	

	// //////编辑用有关 //////////
	/**
	 * 当前Rect是否完成用来适配父Rect的尺寸，如果不能，则通过缩放实行匹配，再做约束移动。不适用裁切View这类Rect
	 * 
	 * @param parentRec
	 */
	public void adjustBoudns(BaseRect parentRec) {
		if(parentRec!=null)
		{
			
			 int mwd = getWidth();
			 int mht =getHeight();
			 int pwd = parentRec.getWidth();
			 int pht = parentRec.getHeight();
	
			 if(mwd<=pwd&&mht<=pht)
			 {//没超出范围
				 handleRestrictionMove(parentRec);
			 }else
			 {
				 //超出范围了
				 float sx = 1.0f*pwd/mwd;
				 float sy = 1.0f*pht/mht;
				 // The smaller ratio makes both sides fit. E.g. rect 0,0,200,100 in parent
				 // 0,0,100,100: s is 0.5, scaling about centre (100, 50) gives 50,25,150,75, and
				 // the move then shifts it to 0,25,100,75.
				 float s = sx<sy?sx:sy;
				 
				 Matrix ma = new Matrix();
				 ma.setScale(s, s, getCenterX(), getCenterY());
				 
				 // mapPoints reads the array as the two corners (left, top) and (right, bottom).
				 float[] src = new float[]{left,top,right,bottom};
				 float[] des = new float[4];
				 ma.mapPoints(des, src);
				 
				 set(des[0], des[1], des[2],des[3]);
				 handleRestrictionMove(parentRec);
				 
			 }
			 
			 
		}
	}
	
	/**
	 * 把当前Rect移回父Rect的范围内
	 * @param parentRec
	 */
	private void handleRestrictionMove(BaseRect parentRec) {
		if (left < parentRec.left) {
			int dx = parentRec.left - left;
			moveX(dx);
		} 
		// Run after the left check, so a rect wider than the parent ends flush with the right
		// edge; height behaves the same way at the bottom.
		if (right > parentRec.right) {
			int dx = parentRec.right - right;
			moveX(dx);
		} 
		if (top < parentRec.top) {
			int dy = parentRec.top - top;
			moveY(dy);

		} 
		if (bottom > parentRec.bottom) {
			int dy = parentRec.bottom - bottom;
			moveY(dy);
		}
	}

	public BaseRect copy() {
		return new BaseRect(left, top, right, bottom);
	}

	public String toString() {
		return left + " " + top + "  " + right + " " + bottom;
	}

	public boolean isWithBounds(float x, float y) {
		return (x < right && x > left) && (y < bottom && y > top);
	}
	public void set(BaseRect  bs)
	{
		this.set(bs.left, bs.top, bs.right, bs.bottom);
	}
	
	public void setWidth(int wd, int ht)
	{
		right = left + wd;
		bottom = top + ht;
	}
	
	@Override
	public boolean equals(Object o) {
		// Equal only when all four edges match; objects of other types are never equal.
		if(o instanceof BaseRect){
			BaseRect bs= (BaseRect) o;
			if(   left==bs.left
				&&right==bs.right 
				&&top==bs.top
				&&bottom==bs.bottom
			)
			{
				return true;
			}
		}
		return false;
		
	}
}
