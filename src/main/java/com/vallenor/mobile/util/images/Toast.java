/*
 * Pairs a view with a duration; show and hide pass the work to the shared ToastControler.
 */
package com.vallenor.mobile.util.images;

import android.content.Context;
import android.view.View;

public class Toast {
	int du;
	View mNextView;

	public static Toast makeText(Context con, View contentView, int duar) {
		Toast ts = new Toast();
		ts.du = duar;
		ts.mNextView = contentView;
		return ts;
	}

	public void show() {
		if (mNextView == null) {
			// show on a toast without a view, such as one not made by makeText, throws.
			throw new RuntimeException("make text has not been called");
		}
		ToastControler.getControler().addToast(this);
	}

	public void hide() {
		ToastControler.getControler().hide();
	}
}
