package com.vallenor.mobile.lck.view;

import android.view.View;

/** Told when a GCardImageView has drawn; returning true stops further calls. */
public interface GCIVFinishDraw {
	boolean onFinishDraw(View v);
}
