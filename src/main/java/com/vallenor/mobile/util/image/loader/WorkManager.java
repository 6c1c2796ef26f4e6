package com.vallenor.mobile.util.image.loader;

import android.widget.ImageView;

/** Hands ImageFetcher's jobs to the pool and keeps one job per ImageView or path. */
public class WorkManager {
	private final ThreadPool pool;

	public WorkManager(ThreadPool pool) {
		this.pool = pool;
	}

	public void addAndRun(Runnable run) {
		pool.execute(run);
	}

	/**
	 * @return true when a job for url is already on its way (for imageView, or waiting when imageView is null);
	 * a job of imageView for another url is cancelled.
	 */
	public boolean checkTask(String url, ImageView imageView) {
		if (imageView == null) {
			for (Runnable r : pool.waiting())
				if (r instanceof ImageFetcher.KeyRun && !((ImageFetcher.KeyRun) r).removed && ((ImageFetcher.KeyRun) r).key.equals(url))
					return true;
			return false;
		}
		Runnable job = ImageFetcher.getBitmapJob(imageView);
		if (job instanceof LoadImageJob) {
			LoadImageJob old = (LoadImageJob) job;
			if (old.url.equals(url) && !old.cancelled)
				return true;
			old.cancelled = true;
			pool.remove(old);
		}
		return false;
	}

	public void removeTask(String key) {
		for (Runnable r : pool.waiting()) {
			if (r instanceof ImageFetcher.KeyRun && ((ImageFetcher.KeyRun) r).key.equals(key)) {
				((ImageFetcher.KeyRun) r).removed = true;
				pool.remove(r);
			}
		}
	}

	public void close() {
		pool.shutdown();
	}
}
