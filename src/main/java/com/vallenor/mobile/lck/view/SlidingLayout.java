package com.vallenor.mobile.lck.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

/**
 * A left menu under a content view: the content slides right by the menu's width to show the menu and back
 * to cover it. A tap on the uncovered part of the content while the menu shows slides it back.
 */
public class SlidingLayout extends RelativeLayout {

	private View scrolledView;
	private int leftMenuWidth;
	private boolean isLeftMenuVisible = false;
	private SlidingEnd slidingEnd;

	public SlidingLayout(Context context) {
		super(context);
	}

	public SlidingLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** the content that slides */
	public void setScrolledView(View view) {
		scrolledView = view;
	}

	public void setScrollEnd(SlidingEnd end) {
		slidingEnd = end;
	}

	/** the width the content slides by; every other child (the menu) gets this width */
	public void setLeftMenuWidth(int width) {
		leftMenuWidth = width;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child != scrolledView) {
				ViewGroup.LayoutParams lp = child.getLayoutParams();
				lp.width = width;
				child.setLayoutParams(lp);
			}
		}
	}

	public boolean getIsLeftMenuVisible() {
		return isLeftMenuVisible;
	}

	public void scrolltoLeftMenu() {
		slide(true);
	}

	public void scrollToContent() {
		slide(false);
	}

	private void slide(boolean toMenu) {
		isLeftMenuVisible = toMenu;
		if (scrolledView != null)
			scrolledView.setTranslationX(toMenu ? leftMenuWidth : 0);
		if (slidingEnd != null) {
			if (toMenu)
				slidingEnd.onScrollToLeftMenu();
			else
				slidingEnd.onScrollToContent();
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return isLeftMenuVisible && ev.getX() >= leftMenuWidth;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (isLeftMenuVisible && event.getX() >= leftMenuWidth) {
			if (event.getAction() == MotionEvent.ACTION_UP)
				scrollToContent();
			return true;
		}
		return super.onTouchEvent(event);
	}
}
