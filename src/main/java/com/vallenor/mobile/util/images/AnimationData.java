/*
 * Holds a point, a scale and a left/top pair; distanceSmallerThan is true when both coordinates
 * are strictly under g in magnitude or point is null. E.g. (3, -4) passes for g 5, not 4.
 */
package com.vallenor.mobile.util.images;

import android.graphics.Point;

public class AnimationData {

	public Point point;
	public float scale;
	public int left,top;
	public AnimationData(int px,int py,float s){
		point = new Point(px,py);
		scale = s;
	}
	public AnimationData(){
		
	}
	
	/**
	 * 瞬时的x 和y的距离是否小于g
	 * @param g
	 * @return
	 */
	public boolean distanceSmallerThan(int g)
	{
		boolean result = true;
		if(point!=null)
		{
			int tmp1 = Math.abs(point.x);
			int tmp2 = Math.abs(point.y);
			result = tmp1<g&&tmp2<g;
		}
		
		return result;
	}
}
