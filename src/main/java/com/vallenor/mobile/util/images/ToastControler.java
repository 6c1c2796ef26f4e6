/*
 * A singleton that shows toast views in a ViewFlipper added straight to the WindowManager as a
 * phone-type window at the bottom left. The first toast creates the window; later ones are queued
 * in postToast and flipped in one at a time with slide-and-fade animations. Every shown toast
 * restarts the hide runnable, so the window goes away du ms after the latest toast began. The
 * out-animation's end callback trims old children and moves the queue on, while ani and
 * in_post_show track a running or pending flip. All timing runs through mHandler, bound to the
 * Looper of the thread that first calls getControler.
 */
package com.vallenor.mobile.util.images;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ViewFlipper;

import java.util.LinkedList;

public class ToastControler {
	ViewFlipper container;

	/**
	 * Created lazily by getControler.
	 */
	static ToastControler cc;

	LinkedList<Toast> postToast = new LinkedList<Toast>();
	Object LK = new Object();
	Object OL = new Object();

	Animation in, out;

	Handler mHandler = new Handler();
	Runnable hide = new Runnable() {

		@Override
		public void run() {
			hide();
		}
	};

	private ToastControler() {
		iniAnimation();
	}

	public static ToastControler getControler() {
		if (cc == null) {
			cc = new ToastControler();
		}
		return cc;
	}

	/**
	 * With a window already up the toast is queued; otherwise it is shown and hidden after du ms.
	 */
	public void addToast(Toast tt) {// add new toasts
		if (container != null) {// add to tail
			setNewContent(tt);
		} else if (tt != null) {
			display(tt);
			mHandler.postDelayed(hide, tt.du);
		}
	}

	/**
	 * Removes the window, empties the queue and clears ani; a flip still pending finds container
	 * null and does nothing.
	 */
	public void hide() {
		if (container != null) {
			View mView = container;
			WindowManager wim = (WindowManager) mView.getContext()
					.getApplicationContext()
					.getSystemService(Context.WINDOW_SERVICE);
			wim.removeView(mView);
			container.removeAllViews();
			container = null;
			postToast.clear();
			ani = false;
		}
	}

	boolean ani;

	private void setNewContent(Toast newt) {

		if (container == null) {
			display(newt);
		} else {
			postToast.addLast(newt);
			// While a flip animates, the toast waits and is picked up by showNext from
			// handleAniEnd.
			if (ani) {
				log("display is flipping , add tail" + newt);
			} else {
				log("display is not flipping, invoke show next" + newt);
				showNext();
			}
		}

	}

	private void display(Toast tt) {
		log("display is called");
		Context con = tt.mNextView.getContext().getApplicationContext();
		container = new ViewFlipper(con);
		View mView = container;
		addView(tt.mNextView);
		WindowManager wim = (WindowManager) con
				.getSystemService(Context.WINDOW_SERVICE);

		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		lp.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
				| WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
		// TYPE_PHONE windows need the overlay permission on Android.
		lp.type = WindowManager.LayoutParams.TYPE_PHONE;
		lp.format = PixelFormat.RGBA_8888;
		lp.gravity = Gravity.BOTTOM | Gravity.LEFT;

		wim.addView(mView, lp);

		// The animations are set after the first child is added, so only later flips animate.
		container.setInAnimation(in);
		container.setOutAnimation(out);

	}

	private boolean showNext() {
		// in_post_show allows one pending flip at a time; another toast stays queued until the
		// delayed runnable clears it.
		if (postToast.size() > 0 && !in_post_show) {
			in_post_show = true;
			ani = true;
			log("show next..." + container.getChildCount());
			final Toast tt = postToast.pop();
			View v = tt.mNextView;

			addView(v);

			// The view is added at once but the flip waits MIN_SHOW_TIME ms, keeping the current
			// toast on screen at least that long.
			mHandler.postDelayed(new Runnable() {

				@Override
				public void run() {
					in_post_show = false;
					if(container!=null){
						container.showNext();
						log("show next was invoked...."+tt);
					}
				}
			}, MIN_SHOW_TIME);

			// Restarting the timer means toasts of 2000 ms then 1000 ms shown 500 ms apart hide at
			// 1500 ms.
			mHandler.removeCallbacks(hide);
			mHandler.postDelayed(hide, tt.du);

			return true;
		}
		return false;
	}

	boolean in_post_show;

	private void addView(View v) {
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT);
		lp.gravity = Gravity.CENTER;
		container.addView(v, lp);
	}

	private void log(String s) {
	}

	private void iniAnimation() {
		AccelerateDecelerateInterpolator ad = new AccelerateDecelerateInterpolator();
		TranslateAnimation in = null;
		in = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0f,
				Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_PARENT, 1f,
				Animation.RELATIVE_TO_PARENT, 0f);

		AlphaAnimation in_a = new AlphaAnimation(0f, 1f);
		AnimationSet in_set = new AnimationSet(true);
		in_set.addAnimation(in_a);
		in_set.addAnimation(in);
		in_set.setInterpolator(ad);
		in_set.setDuration(300);

		TranslateAnimation out = new TranslateAnimation(
				Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT, 0,
				Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT, -1);

		AlphaAnimation out_a = new AlphaAnimation(1f, 0f);

		AnimationSet out_set = new AnimationSet(true);
		out_set.addAnimation(out_a);
		out_set.addAnimation(out);
		out_set.setInterpolator(ad);
		out_set.setDuration(300);
		out_set.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				log("<<<ani start>>>");
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// Posting at the front runs handleAniEnd before other queued messages.
				mHandler.postAtFrontOfQueue(new Runnable() {

					@Override
					public void run() {
						handleAniEnd();
					}
				});
			}
		});
		this.in = in_set;
		this.out = out_set;
	}

	private void handleAniEnd() {
		if (container == null) {
			return;
		}
		synchronized (LK) {
			log("in remove");
			// With more toasts waiting and several children built up, only the last added child is
			// kept.
			if (postToast.size() > 0) {
				int n = container.getChildCount();
				if (n > 1) {
					View v = container.getChildAt(n - 1);
					container.removeAllViews();
					container.addView(v);
				}
			}
		}
		// ani becomes false when the queue is empty or a flip is already pending, so the next
		// addToast calls showNext directly.
		ani = showNext();
		log("<<<ani end>>> " + ani + "   " + container.getChildCount());
	}

	/**
	 * Static, so the value applies to every toast.
	 */
	private static int MIN_SHOW_TIME = 150;

	public static void setMinShowTime(int l) {
		// The value is clamped to 150..800 ms, e.g. 50 becomes 150 and 1000 becomes 800.
		if (l > 800)
			l = 800;
		else if (l < 150) {
			l = 150;
		}
		MIN_SHOW_TIME = l;
	}

}
