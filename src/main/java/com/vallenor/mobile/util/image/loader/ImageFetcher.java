/*
 * Loads image thumbnails off the UI thread through a WorkManager built on a ThreadPool whose
 * capacity is fixed when the single shared instance is created. Requests either bind straight to
 * an ImageView, with a placeholder AsyncDrawable set first, or hand the decoded bitmap to a
 * LoadFinished listener. Both decode paths try the file's embedded EXIF thumbnail first and fall
 * back to ImageUtils. A byte-sized LRU cache recycles bitmaps as they leave it. A main-thread
 * handler sets finished bitmaps on their views.
 */
package com.vallenor.mobile.util.image.loader;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.LruCache;
import android.widget.ImageView;

import com.vallenor.mobile.util.R;
import com.vallenor.mobile.util.images.ImageUtils;

import java.io.IOException;
import java.lang.ref.WeakReference;

@SuppressWarnings("deprecation")
public class ImageFetcher
{
	/**
	 * Runnable keyed by path and list position. run() skips task() once removed is set. equals
	 * compares only id, so two runs for the same position but different keys count as equal.
	 */
	public static class KeyRun implements Runnable
	{
		LoadFinished lf;
		String key;
		boolean removed;
		public int id;
		
		@Override
		public void run()
		{
			if(!removed)
				task();
		}

		public void task()
		{

		}

		public KeyRun(int position,String key)
		{
			this.key = key;
			id = position;
		}

		public void setLis(LoadFinished lf2)
		{
			lf = lf2;
		}
		
		@Override
		public boolean equals(Object o)
		{
			if( o instanceof KeyRun)
			{
				KeyRun kk = (KeyRun) o;
				if(kk.id == this.id)
				{
					return true;
				}
			}
			return false;
		}
	}

	private String TAG = "ImageFetcher";
	
	/**
	 * Bind bitmap Handler message
	 */
	public final static int MSG_SINGTASK_DONE = 2;
	public final static int MSG_ALLTASK_NULL = 1;
	/**
	 * Cache budget in bytes, not entries: 1024 * 1024 * 6 = 6,291,456, measured against sizeOf
	 * below.
	 */
	int cacheSize = 1024 * 1024 * 6;
	public LruCache<String, RFBitmap> mImageCache = new LruCache<String, RFBitmap>(cacheSize) {
		@Override
		protected int sizeOf(String key, RFBitmap bitmap) {
			return getBitmapSize(bitmap);
		}

		// Recycles the bitmap whenever an entry leaves the cache, whether evicted, removed or
		// replaced, so a bitmap must not be drawn after its entry is gone.
		@Override
		protected void entryRemoved(boolean evicted, String key, RFBitmap oldValue, RFBitmap newValue) {
			if (oldValue != null) {
				oldValue.recycle();
			}
		}

	};
	
	/**
	 * Only logs each loaded image; binding is done through the handler.
	 */
	private LoadImageJob.JobCallback jobCallback = new LoadImageJob.JobCallback()
	{
		@Override
		public void imageLoaded(String url, int countId, Bitmap bitmap, WeakReference<ImageView> imageViewReference)
		{
			log("loaded !!!"+ countId+"  "+url);
		}
	};
	
	private LoadImageJob.FinalCallback finalCallback = new LoadImageJob.FinalCallback()
	{
		@Override
		public void finalize(String url, int countId)
		{
			
		}
	};
	
	/**
	 * Binds to the looper of the thread that creates the fetcher. Only MSG_SINGTASK_DONE is
	 * handled, and msg.obj must then be a JobData. A live view gets the bitmap, or the
	 * broken-image drawable when the bitmap is null.
	 */
	Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{

			case MSG_SINGTASK_DONE:
				JobData jobData = (JobData) msg.obj;
				WeakReference<ImageView> imageViewReference = jobData.imageViewReference;

				Bitmap bitmap = jobData.bitmap;

				if (imageViewReference != null)
				{
					ImageView imageView = imageViewReference.get();
					if (imageView != null && bitmap != null)
					{

						Log.i(TAG,"bind position "+jobData.countId+" ----- path "+ jobData.url);

						imageView.setImageBitmap(bitmap);
					}
					if(bitmap == null && imageView != null)
					{
						imageView.setImageResource(R.drawable.image_broken);
					}
				} else
				{
					Log.e(TAG,"error bind position "+jobData.countId+" ----- path "+ jobData.url + " imageview null");
				}

				break;
			}

		}
	};
	
	/**
	 * On API 12 and up uses getByteCount. Older versions use rowBytes * height, for example a
	 * 100x100 ARGB_8888 bitmap gives 400 * 100 = 40,000 bytes.
	 */
	@TargetApi(12)
	public int getBitmapSize(RFBitmap bitmap) {
		if (hasHoneycombMR1()) {
			return bitmap.get().getByteCount();
		}else {
			return bitmap.get().getRowBytes() * bitmap.get().getHeight();
		}
	}
	
	public boolean hasHoneycombMR1() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1;
	}
	
	private Bitmap mPlaceHolderBitmap;

	WorkManager workManager;

	private Context activity;

	/**
	 * evictAll runs entryRemoved for each entry, so every cached bitmap is recycled.
	 */
	public void clear() {
		mImageCache.evictAll();
		System.gc();
	}
	
	/**
	 * Afterwards the cache and workManager are null, so this instance must not be used again.
	 * Clearing myFetcher lets the next getInstance(Context, int) build a fresh one.
	 */
	public void destroy() {
		if (mImageCache != null) {
			mImageCache.evictAll();
		}
		workManager.close();
		mImageCache = null;
		workManager = null;
		System.gc();
		myFetcher = null;
	}

	private ImageFetcher(Context con, int taskCapacity)
	{
		activity = con;
		ThreadPool pool = new ThreadPool(taskCapacity);
		workManager = new WorkManager(pool);
		// The placeholder is decoded once and shared by every AsyncDrawable.
		mPlaceHolderBitmap = BitmapFactory.decodeResource(con.getResources(),R.drawable.default_thumb);
	}
	
	private void log(String str)
	{
		Log.e("GRD",str);
	}

	static class JobData
	{
		String url;
		int countId;
		Bitmap bitmap;
		WeakReference<ImageView> imageViewReference;

		public JobData(String url, int countId, Bitmap bitmap, WeakReference<ImageView> imageViewReference)
		{
			this.url = url;
			this.countId = countId;
			this.bitmap = bitmap;
			this.imageViewReference = imageViewReference;
		}

	}

	public void loadBitmap(String url, int position, int reqWidth, int reqHeight, ImageView imageView, LoadFinished lf)
	{
		// The listener is only stored as the view's tag before the view load starts.
		imageView.setTag(lf);
		loadBitmap(url, position, reqWidth, reqHeight, imageView);
	}
	
	public void addTask(Runnable run)
	{
		workManager.addAndRun(run);
	}
	public void removeTask(String key)
	{
		workManager.removeTask(key);
	}

	/**
	 * Returns checkTask's answer: true means the request was declined and nothing was queued,
	 * false means a new job was queued.
	 */
	public boolean loadBitmap(final String url, final int position, final int reqWidth, final int reqHeight, final LoadFinished lf)
	{

		boolean b = workManager.checkTask(url, null);
		
		if (!b)
		{
			
			KeyRun kkr = new KeyRun(position,url)
			{

				// Overrides run() itself, so the removed flag is not consulted here
				@Override
				public void run()
				{
					
					Bitmap bi;
					byte[] data = null;
					try
					{
						ExifInterface exif = new ExifInterface(url);
						data = exif.getThumbnail();
					} catch (IOException e)
					{
						e.printStackTrace();
					}
					if (data != null)
					{
						bi= BitmapFactory.decodeByteArray(data, 0, data.length);
						
					}
					else
					{
						ImageUtils.OPtion op = new ImageUtils.OPtion();
						op.config = Bitmap.Config.ARGB_8888;
						bi = ImageUtils.getThumbnailBitmap(activity, url, reqWidth, reqHeight, 0.95f,false, false, null);
					}
					// The listener may get a null bitmap. If it returns false the bitmap is
					// recycled here, so returning true means the listener now owns it.
					boolean b = this.lf.onLoadPhinished(url, bi,position);
					if(!b && bi != null)
					{
						bi.recycle();
					}
				}
			};
			kkr.setLis(lf);
			workManager.addAndRun(kkr);
		} else
		{
			Log.e("KKT", "loading request is declined");
		}
		return b;

	}
	
	public void loadBitmap(final String url, final int position, final int reqWidth, final int reqHeight, final ImageView imageView)
	{

		// The placeholder is set before the job is queued, so getBitmapJob can find the running
		// job from the view.
		boolean b = workManager.checkTask(url, imageView);
		if (!b)
		{
			LoadImageJob task = new LoadImageJob(url, position, reqWidth, reqHeight, imageView, jobCallback, finalCallback);
			AsyncDrawable asyncDrawable = new AsyncDrawable(activity.getResources(), mPlaceHolderBitmap, task);
			imageView.setImageDrawable(asyncDrawable);
			workManager.addAndRun(task);
			log("new a LoadImageJob + psotion "+position+" url "+url+" task "+task+" imageView "+imageView);
		}
	}

	static class AsyncDrawable extends BitmapDrawable
	{
		/**
		 * Held weakly, so getBitmapWorkerTask returns null once the job has been collected.
		 */
		private final WeakReference<Runnable> bitmapJobReference;

		public AsyncDrawable(Resources res, Bitmap bitmap,
				Runnable bitmapJob)
		{
			super(res, bitmap);
			bitmapJobReference = new WeakReference<Runnable>(bitmapJob);
		}

		public Runnable getBitmapWorkerTask()
		{
			return bitmapJobReference.get();
		}
	}

	// get task from view
	static Runnable getBitmapJob(ImageView imageView)
	{
		// Returns null for a null view, for any drawable that is not an AsyncDrawable, or for a
		// job already collected.
		if (imageView != null)
		{
			Drawable drawable = imageView.getDrawable();
			if (drawable instanceof AsyncDrawable)
			{
				AsyncDrawable asyncDrawable = (AsyncDrawable) drawable;
				return asyncDrawable.getBitmapWorkerTask();
			}
		}
		return null;
	}

	public interface LoadFinished
	{
		public boolean onLoadPhinished(String url, Bitmap bitmap, int position);
	}

	public static ImageFetcher myFetcher;

	/**
	 * Arguments are used only on the first call. Later calls return the existing instance, and
	 * getInstance() returns null until then.
	 */
	public static ImageFetcher getInstance(Context con, int taskCap)
	{
		if (myFetcher == null)
			myFetcher = new ImageFetcher(con, taskCap);
		return myFetcher;
	}

	public static ImageFetcher getInstance()
	{

		return myFetcher;
	}

	/**
	 * Same two-step decode as the listener path, but it runs on the calling thread and the caller
	 * owns the result, which may be null.
	 */
	public Bitmap loadBitmapDirect(final String url, final int position,final int reqWidth, final int reqHeight)
	{
		Bitmap bi;
		byte[] data = null;
		try
		{
			ExifInterface exif = new ExifInterface(url);
			data = exif.getThumbnail();
		} catch (IOException e)
		{
			e.printStackTrace();
		}
		if (data != null)
		{

			bi= BitmapFactory.decodeByteArray(data, 0, data.length);
			
		}
		else
		{
			ImageUtils.OPtion op = new ImageUtils.OPtion();
			op.config = Bitmap.Config.RGB_565;
			bi = ImageUtils.getThumbnailBitmap(activity, url, reqWidth, reqHeight, 0.95f, false, false,null);
			
		}
		return bi;
	}
}
