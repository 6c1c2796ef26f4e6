/*
 * Base for layers on a card view: it adds an id, the owning View, a Fraction for scaling, a stored
 * left-top point and a click listener to BaseRect, and gives default CLRect answers, mostly null,
 * 0, false or no-op, for subclasses to override. applyFraction scales the edges and keeps the
 * fraction so restore can map them back; invalidate asks the parent View to redraw.
 */
package com.vallenor.mobile.util.images;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Point;
import android.view.MotionEvent;
import android.view.View;

import com.vallenor.mobile.util.lck.api.Fraction;
import com.vallenor.mobile.util.lck.layout.bean.Layer;

public class BaseLayer extends BaseRect implements CLRect{
	int mid;
	View parent;
	Fraction frac; 
	

	Point LT = new Point();// 第一次继承它做控件必然拥有左上(可以是不固定)
	

	@Override
	public android.graphics.Rect getORect() {
		return new  android.graphics.Rect(left,top,right,bottom);
	}

	@Override
	public float[] getInMapping(float x, float y) {
		return null;
	}

	@Override
	public void setImapping(float[] mapping) {
		
	}

	public float getScale() {
		return 1;
	}

	@Override
	public float getMaxScale() {
		return 0;
	}

	@Override
	public void setO(int le, int tp, int ri, int bt) {
		
	}

	@Override
	public int getDegree() {
		return 0;
	}

	@Override
	public Point getContentReal() {
		return null;
	}

	@Override
	public Point getContentWDHT() {
		return null;
	}

	@Override
	public Matrix getMatrix() {
		return null;
	}
	
	protected void draw(Canvas can){}

	
	public BaseLayer() {
		
	}
	
	public BaseLayer(int a, int b, int c, int d) {
		super(a, b, c, d);
		LT.set(0, 0);

	}
	public BaseLayer(Layer lay) {
		setLayer(lay);
	}

	public void setparent(View pa) {
		parent = pa;
	}
	
	/**
	 * @param f
	 */
	public void setFraction(Fraction f) {
		frac = f;
	}
	
	BaseRect pRec;
	public void setParentRect(BaseRect  rec)
	{
		pRec = rec;
	}
	
	/**
	 * 恢复到原始状态，不做乘缩放系数
	 */
	public void restore() {
		// Needs frac from applyFraction or setFraction first; LT is left unchanged, and the int
		// casts here and in applyFraction can leave edges differing from the original.
		left = (int) frac.devideAsBt(left);
		right = (int) frac.devideAsBt(right);
		top = (int) frac.devideAsBt(top);
		bottom = (int) frac.devideAsBt(bottom);
	}
	
	
	
	
	
	/**
	 * 调用时传入的必须是图片资源的缩放因数
	 * 
	 * 
	 * @param frc
	 */
	public void applyFraction(Fraction frc) {

		left = (int) frc.multiplay(left);
		top = (int) frc.multiplay(top);
		right = (int) frc.multiplay(right);
		bottom = (int) frc.multiplay(bottom);
		LT.set(left, top);
		frac = frc;
	}
	
	public boolean isEmptyContent() {
		
		return true;
	}
	
	public void invalidate()
	{
		// postInvalidate queues a redraw and may be called from any thread; with no parent nothing
		// happens.
		if(parent!=null) parent.postInvalidate();
	}
	
	@Override
	public int getId() {
		return mid;
	}
	
	public void setId(int id) {
		this.mid = id;
	}

	
	public void setLayer(Layer lay) {

		left = lay.getX();
		top = lay.getY();
		// E.g. x 10 and width 100 give left 10 and right 110.
		right = left + lay.getWidth();
		bottom = top + lay.getHeight();
		LT.set(left, top);

	}

	PictureCardView.ItemCLickListener itemClick;

	public void setOnClickListener(PictureCardView.ItemCLickListener it) {
		itemClick = it;
	}

	public void onClick(float x, float y) {
		if (itemClick != null)
			itemClick.onItemClicked(this);
	}
	
	@Override
	public void onLongClick(float x, float y) {
		
	}
	
	public Point getLeftTop() {
		return LT;
	}

	public void setLeftTop(int left, int top) {
		LT.set(left, top);
	}
	
	public void set(BaseLayer bs) {
		super.set(bs);
		// Copies the rect, left-top, fraction and parent reference; the id and click listener stay
		// this object's own.
		LT.set(bs.LT.x, bs.LT.y);
		this.frac = bs.frac;
		this.parent = bs.parent;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Returns true, so every touch counts as handled.
		return true;
	}

	@Override
	public boolean isWinthinBounds(float x, float y) {
		// Edges count as inside here, unlike BaseRect.isWithBounds, which excludes them.
		return (left <= x && right >= x) && (top <= y && bottom >= y);
	}

	@Override
	public boolean onScalingRotating(boolean isScaling, float scalefactor,
			int id, Matrix ma) {
		return false;
	}
	
	@Override
	public void onScrolling(boolean isscroll, float dis, Matrix ma) {
		
	}
}
