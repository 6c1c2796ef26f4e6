package com.vallenor.mobile.lck.view;

/** Told when a SlidingLayout has slid to its content or to its left menu. */
public interface SlidingEnd {
	void onScrollToContent();

	void onScrollToLeftMenu();
}
