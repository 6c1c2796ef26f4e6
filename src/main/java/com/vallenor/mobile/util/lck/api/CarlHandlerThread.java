/*
 * Runs posted Runnables one at a time on a single background HandlerThread and lets callers cancel
 * them by Runnable or by string key. post wraps each task, records the wrapper in pending and
 * posts it; the wrapper removes itself from pending just before it runs. start must come before
 * post because han stays null until then, and start can be called again after quit.
 */
package com.vallenor.mobile.util.lck.api;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Set;

public class CarlHandlerThread {

	HandlerThread handt;
	Handler han;
	String tname;
	/**
	 * Identity-based because the wrapper's equals matches by key or by Runnable, and an
	 * equals-based set would merge distinct tasks.
	 */
	final Set<CarlRun> pending = Collections.newSetFromMap(new IdentityHashMap<CarlRun, Boolean>());

	public CarlHandlerThread(String name) {
		tname = name;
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
		synchronized (pending) {
			pending.clear();
		}
	}

	public void start() {
		if (han != null) {
			han.getLooper().quit();
		}
		// A thread can start only once, so a quit or already-started thread is replaced.
		if (handt == null || handt.getState() != Thread.State.NEW) {
			handt = new HandlerThread(tname);
		}
		handt.start();
		// getLooper blocks until the new thread has prepared its looper.
		Looper lp = handt.getLooper();
		han = new Handler(lp);
	}

	public void post(Runnable run) {
		post(run, "");
	}

	public void post(Runnable run, String key) {
		CarlRun cl = new CarlRun(run, key);
		synchronized (pending) {
			pending.add(cl);
		}
		han.post(cl);
	}

	public void remove(Runnable run) {
		// The null key makes equals compare the wrapped Runnable by identity.
		CarlRun clr = new CarlRun(run, null);
		removeMatching(clr);
	}

	private void removeMatching(CarlRun clr) {
		synchronized (pending) {
			for (Iterator<CarlRun> it = pending.iterator(); it.hasNext();) {
				CarlRun p = it.next();
				if (clr.equals(p)) {
					// Removes exactly that wrapper instance from the handler queue.
					if (han != null) han.removeCallbacks(p);
					it.remove();
				}
			}
		}
	}

	public void removeKey(String key) {
		CarlRun clr = new CarlRun(null, key);
		removeMatching(clr);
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
			synchronized (pending) {
				pending.remove(this);
			}
			run.run();
		}

		/**
		 * Keys are compared when both are non-null; otherwise the wrapped Runnables are compared
		 * by identity.
		 */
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
