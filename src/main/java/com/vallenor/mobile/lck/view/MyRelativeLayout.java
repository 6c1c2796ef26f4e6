/*
 * While the flag is set, every touch is intercepted and consumed by this layout itself, so
 * children get none; while it is clear, both methods fall back to RelativeLayout.
 */
package com.vallenor.mobile.lck.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

/** RelativeLayout whose children get no touches while setInterceptTouch(true) (the left menu is shown). */
public class MyRelativeLayout extends RelativeLayout {

	private boolean isIntercept = false;

	public MyRelativeLayout(Context context) {
		super(context);
	}

	public MyRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setInterceptTouch(boolean intercept) {
		isIntercept = intercept;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Intercepting sends the gesture to onTouchEvent below, which returns true to claim it.
		return isIntercept || super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return isIntercept || super.onTouchEvent(event);
	}
}
