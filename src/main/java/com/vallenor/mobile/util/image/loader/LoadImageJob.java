/*
 * Runs on a pool thread and decodes one image. The job stops early if it was cancelled or its view
 * is gone. After decoding it checks again that the view's current job is still this one, and
 * otherwise recycles the bitmap. jobCallback runs on the worker thread. The result is then posted
 * to ImageFetcher's handler, which checks a third time before dispatching MSG_SINGTASK_DONE.
 * finalCallback runs on every path, including early returns and exceptions.
 */
package com.vallenor.mobile.util.image.loader;

import android.graphics.Bitmap;
import android.os.Message;
import android.widget.ImageView;

import com.vallenor.mobile.util.images.ImageUtils;

import java.lang.ref.WeakReference;

/** Decodes one image at about the requested size off the main thread; ImageFetcher's handler binds it to the view. */
public class LoadImageJob implements Runnable {
	public interface JobCallback {
		void imageLoaded(String url, int countId, Bitmap bitmap, WeakReference<ImageView> imageViewReference);
	}

	public interface FinalCallback {
		void finalize(String url, int countId);
	}

	final String url;
	final int countId;
	private final int reqWidth, reqHeight;
	/**
	 * Held weakly, so a queued job does not keep a discarded view alive.
	 */
	private final WeakReference<ImageView> imageViewReference;
	private final JobCallback jobCallback;
	private final FinalCallback finalCallback;
	/**
	 * Volatile because WorkManager sets it from another thread while the job runs.
	 */
	volatile boolean cancelled;

	public LoadImageJob(String url, int countId, int reqWidth, int reqHeight, ImageView imageView,
			JobCallback jobCallback, FinalCallback finalCallback) {
		this.url = url;
		this.countId = countId;
		this.reqWidth = reqWidth;
		this.reqHeight = reqHeight;
		this.imageViewReference = new WeakReference<ImageView>(imageView);
		this.jobCallback = jobCallback;
		this.finalCallback = finalCallback;
	}

	@Override
	public void run() {
		try {
			if (cancelled || imageViewReference.get() == null)
				return;
			Bitmap bitmap = ImageUtils.getBitmap(url, reqWidth, reqHeight, 0.95f, false, false, null);
			ImageFetcher fetcher = ImageFetcher.getInstance();
			if (cancelled || fetcher == null || ImageFetcher.getBitmapJob(imageViewReference.get()) != this) {
				// Nobody will show this bitmap, so its memory is freed at once.
				if (bitmap != null)
					bitmap.recycle();
				return;
			}
			if (jobCallback != null)
				jobCallback.imageLoaded(url, countId, bitmap, imageViewReference);
			// Dispatched directly inside the posted runnable rather than queued, so the check
			// there always runs first.
			final Message msg = Message.obtain(fetcher.handler, ImageFetcher.MSG_SINGTASK_DONE,
					new ImageFetcher.JobData(url, countId, bitmap, imageViewReference));
			fetcher.handler.post(new Runnable() {
				@Override
				public void run() {// binds only if the view still waits for this job
					if (!cancelled && ImageFetcher.getBitmapJob(imageViewReference.get()) == LoadImageJob.this)
						msg.getTarget().dispatchMessage(msg);
				}
			});
		} finally {
			if (finalCallback != null)
				finalCallback.finalize(url, countId);
		}
	}
}
