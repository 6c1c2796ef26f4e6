package com.vallenor.mobile.util.lck.api;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

public class CarlHandlerThread {

	HandlerThread handt;
	Handler han;

	public CarlHandlerThread(String name) {
		handt = new HandlerThread(name);
		han = null;
	}

	public void quit() {
		if (han != null) {
			han.getLooper().quit();
			han = null;
		}
		handt.quit();
		handt = null;
	}

	/**
	 * Empty post all message
	 */
	public void clear() {
		if (han != null) han.removeCallbacksAndMessages(null);
	}

	public void start() {
		if (han != null) {
			han.getLooper().quit();
		}
		handt.start();
		Looper lp = handt.getLooper();
		han = new Handler(lp);
	}

	public void post(Runnable run) {
		post(run, "");
	}

	public void post(Runnable run, String key) {
		CarlRun cl = new CarlRun(run, key);
		han.post(cl);
	}

	public void remove(Runnable run) {
		CarlRun clr = new CarlRun(run, null);
		if (han != null) {
			han.removeCallbacks(clr);
		}
	}

	public void removeKey(String key) {
		CarlRun clr = new CarlRun(null, key);
		han.removeCallbacks(clr);
	}

	public class CarlRun implements Runnable {
		String key;
		Runnable run;

		public CarlRun(Runnable r, String k) {
			run = r;
			key = k;
		}

		@Override
		public void run() {
			run.run();
		}

		public boolean equals(Object ob) {
			if (ob != null) {
				CarlRun r = (CarlRun) ob;
				if (key != null && r.key != null) {
					return key.equals(r.key);
				} else if (r.run != null && run != null) {
					return r.run == run;
				}
			}
			return false;
		}
	}
}
