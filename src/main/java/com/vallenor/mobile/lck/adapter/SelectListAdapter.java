/*
 * Supplies an AbsListView with one square cell per print order held by ConsumerApplication, each
 * cell showing a thumbnail, a remove button and a low-resolution alert button. getView takes the
 * thumbnail from BitmapCache when the order's path is cached. Otherwise it shows a placeholder,
 * queues an ItemView and starts a LoaderThread if none is running. That thread drains the queue by
 * running one ThumbLoader AsyncTask at a time, waiting while the shared loader field is set;
 * onPostExecute clears the field, caches the bitmap and places it in the queued ImageView. Only
 * the Context constructors run init, which sets up what getCount, getView and the queue rely on.
 */
package com.vallenor.mobile.lck.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.vallenor.mobile.create.R;
import com.vallenor.mobile.lck.consumer.ConsumerApplication;
import com.vallenor.mobile.lck.util.BitmapCache;
import com.vallenor.mobile.lck.util.PrintsHelper;
import com.vallenor.mobile.util.lck.api.PrintOrder;
import com.vallenor.mobile.util.lck.api.PrintOrderWrapper;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Queue;

public class SelectListAdapter extends BaseAdapter{
	private Context mContext;
	/*是否需要去掉"Remove"符号: True Remove符号存在*/
	public Boolean mSignRemoved=true;
	public static ArrayList<String> alertsIndexList = new ArrayList<String>();
	/**
	 * Side of each square cell and of each requested thumbnail, set in init.
	 */
	public int width;
	/**
	 * Fallback alert thresholds used by getView when an order has no removedPath and isSet is
	 * false; they stay 0 unless a caller assigns them.
	 */
	public int alertWidth;
	public int alertHeight;

	/**
	 * When getView's position equals conIndex and conThum is non-null, conThum is shown instead of
	 * the cache or loader result; -1 matches no position.
	 */
	private int conIndex = -1;
	private Bitmap conThum = null;

	/**
	 * The ThumbLoader now running, or null; LoaderThread waits while it is set, so only one
	 * thumbnail decodes at a time.
	 */
	ThumbLoader loader;

	/**
	 * True while a LoaderThread runs, so getView starts a new thread only when none is draining
	 * the queue.
	 */
	private boolean isLoading = false;
	/**
	 * Pending thumbnail requests, capped at 6 by offer and drained by LoaderThread.
	 */
	private Queue<ItemView> ivQueue;

	/*
	 * 默认mSignRemoved=true
	 * */
	public SelectListAdapter(){
	}

	public SelectListAdapter(Context context){
		init(context);
	}

	public SelectListAdapter(Context context, Boolean isSignRemoved){
		mSignRemoved = isSignRemoved;
		init(context);
	}

	private void init(Context context){
		mContext = context;

		// Example: a display 1080 px wide gives 1080 / 4.3 = 251.16, truncated to 251.
		width = (int)(mContext.getResources().getDisplayMetrics().widthPixels/4.3);
		ivQueue = new LinkedList<ItemView>();
	}

	@Override
	public int getCount() {
		// The count comes from the application's shared list, so any change to that list changes
		// what the adapter reports.
		ConsumerApplication ca = (ConsumerApplication)mContext.getApplicationContext();
		return ca.getPrintOrderInfos().size();
	}

	@Override
	public Object getItem(int position) {
		ConsumerApplication ca = (ConsumerApplication)mContext.getApplicationContext();
		// The order's path is both the cache key and the thumbnail source.
		PrintOrder po = ca.getPrintOrder(position);
		String path = po.path;
		return path;
	}

	@Override
	public long getItemId(int position) {
		// Every item reports id 0.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// A new cell is inflated on every call and convertView is ignored, so each queued ItemView
		// keeps its own ImageView.
		View v = android.view.View.inflate(mContext, R.layout.selected_item, null);
		ViewHolder vh = new ViewHolder();
		vh.ibtn = (ImageButton)v.findViewById(R.id.ibtnRemove);
		vh.img = (ImageView)v.findViewById(R.id.ivSelected);
		vh.ibtnAlert = (ImageButton)v.findViewById(R.id.ibtnAlert);
		v.setLayoutParams(new AbsListView.LayoutParams(width, width));
		v.setTag(vh);

		if (position == conIndex && conThum != null) {
			vh.img.setImageBitmap(conThum);
		}
		else {
			Log.e("SELECTEDADAPTER", "loader position:" + position);

			// The cache is keyed by the order's path.
			if(BitmapCache.getInstance(mContext).getBitmapFromCache(getItem(position).toString()) == null) {
				vh.img.setImageResource(R.drawable.roll_photo_bg);

				// If the queue already holds 6 requests, the oldest is dropped before this one is
				// added.
				offer(new ItemView(getItem(position).toString(), vh.img, position));
				if (!isLoading) new LoaderThread().start();

			} else {
				vh.img.setImageBitmap(BitmapCache.getInstance(mContext).getBitmapFromCache(getItem(position).toString()));
			}
		}

		vh.img.setScaleType(ImageView.ScaleType.CENTER_CROP);
		// The remove button carries its position as its tag.
		vh.ibtn.setTag(position);
		if(mSignRemoved==true){
			vh.ibtn.setVisibility(View.VISIBLE);
		}else{
			vh.ibtn.setVisibility(View.GONE);
		}
		/** 宽高。x=宽，y=高(x>y)*/
		PrintOrder po = ((ConsumerApplication)mContext.getApplicationContext()).getPrintOrder(position);
		// These locals hide the width field, which holds the cell size.
		int width = 0;
		int height = 0;
		PrintOrderWrapper wrapper = PrintOrderWrapper.getInstance();

		// Example: size code 1 looks up the 4R resolution and uses its y as the width threshold
		// and its x as the height threshold; a code outside 1 to 4 leaves both at 0, which hides
		// the alert for any non-negative photo size.
		if(po.removedPath != null) {
			switch (po.getSize()) {
				case 1:
					width = wrapper.getPrinterSupportResolution(wrapper.get4RString()).y;
					height = wrapper.getPrinterSupportResolution(wrapper.get4RString()).x;
					break;
				case 2:
					width = wrapper.getPrinterSupportResolution(wrapper.get5RString()).y;
					height = wrapper.getPrinterSupportResolution(wrapper.get5RString()).x;
					break;
				case 3:
					width = wrapper.getPrinterSupportResolution(wrapper.get6RString()).y;
					height = wrapper.getPrinterSupportResolution(wrapper.get6RString()).x;
					break;
				case 4:
					width = wrapper.getPrinterSupportResolution(wrapper.get3RString()).y;
					height = wrapper.getPrinterSupportResolution(wrapper.get3RString()).x;
					break;
			}
			// The alert shows if either dimension falls below its threshold.
			if (po.photoWidth < width || po.photoHeight < height) {
				vh.ibtnAlert.setVisibility(View.VISIBLE);
			} else
				vh.ibtnAlert.setVisibility(View.GONE);
		} else {
			/** 默认width = alertWidth， height = alertHeight*/
			switch (po.getSize()) {
				case 1:
					width = wrapper.getPrinterSupportResolution(wrapper.get4RString()).y;
					height = wrapper.getPrinterSupportResolution(wrapper.get4RString()).x;
					break;
				case 2:
					width = wrapper.getPrinterSupportResolution(wrapper.get5RString()).y;
					height = wrapper.getPrinterSupportResolution(wrapper.get5RString()).x;
					break;
				case 3:
					width = wrapper.getPrinterSupportResolution(wrapper.get6RString()).y;
					height = wrapper.getPrinterSupportResolution(wrapper.get6RString()).x;
					break;
				case 4:
					width = wrapper.getPrinterSupportResolution(wrapper.get3RString()).y;
					height = wrapper.getPrinterSupportResolution(wrapper.get3RString()).x;
					break;
			}
			// When isSet is false, the printer resolution found above is dropped and alertWidth
			// and alertHeight become the thresholds.
			if (po.isSet) {
				width = width;
				height = height;
			} else {
				width = alertWidth;
				height = alertHeight;
			}

			if (po.photoWidth < width || po.photoHeight < height) {
				vh.ibtnAlert.setVisibility(View.VISIBLE);
			} else
				vh.ibtnAlert.setVisibility(View.GONE);
		}
		return v;
	}

	private void offer(ItemView iv) {

		// ivQueue is null only after the no-argument constructor, because init never ran.
		if (ivQueue != null) {
			synchronized (ivQueue) {
				// Example: while requests for positions 0 to 5 are waiting, queuing position 6
				// evicts position 0, whose cell keeps its placeholder.
				if (ivQueue.size() == 6) {
					ivQueue.poll();
				}

				ivQueue.offer(iv);
			}
		}
	}

	/**
	 * Callers must hold the ivQueue lock; LoaderThread calls this inside its synchronized block.
	 */
	private ItemView poll() {
		return ivQueue.poll();
	}

	private class ViewHolder {
		ImageView img;
		ImageButton ibtn;
		ImageButton ibtnAlert;
	}

	/**
	 * One thumbnail request: the image path, the ImageView to fill and the list position.
	 */
	private class ItemView {
		private String _path;
		private ImageView _iv;
		private int _posi;

		public ItemView() {

		}

		public ItemView(String path, ImageView iv, int position) {
			_path = path;
			_iv = iv;
			_posi = position;
		}

	}

	private class LoaderThread extends Thread {
		@Override
		public void run() {

			this.setName("LoaderThreadInSelectedList");

			isLoading = true;

			while (ivQueue.size() > 0) {

				//等待Laoder线程结束
				while (loader != null) {
					try {
						sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}

				// The size is checked again under the lock; if the queue emptied, continue returns
				// to the outer loop, which then exits.
				synchronized (ivQueue) {
					if (ivQueue.size() == 0)
						continue;

					// Each run needs a fresh task, because an AsyncTask instance can be executed
					// only once.
					loader = new ThumbLoader();

					Log.e("SELECTEDADAPTER", ivQueue.peek() + " ");

					loader.execute(poll());

				}
			}

			isLoading = false;
		}
	}

	private class ThumbLoader extends AsyncTask<ItemView, Void, ThumbHolder> {
		@Override
		protected ThumbHolder doInBackground(ItemView... params) {

			ItemView iv = params[0];

			Log.e("SELECTEDADAPTER", iv + " ");


			// The thumbnail is requested at the cell size on both sides.
			Bitmap bmp = PrintsHelper.getInstance(mContext).createThumbnail(iv._path, width, width);

			if (bmp == null)
			{
				// A failed decode falls back to the broken-image drawable and records the path in
				// the application's broken list; this cast requires mContext to be an Activity.
				bmp = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.image_broken);
				ConsumerApplication ca = (ConsumerApplication)((Activity)mContext).getApplication();
				ca.getBrokenImageList().add(iv._path);
			}

			return new ThumbHolder(iv._path, bmp, iv._iv, iv._posi);

		}

		@Override
		protected void onPostExecute(ThumbHolder result) {
			// Clearing loader on the UI thread lets LoaderThread start the next request.
			loader = null;
			ImageView iv = result._iv;
			String path = result._path;
			SoftReference<Bitmap> bitmap = new SoftReference<Bitmap>(result._bmp);

			// The broken-image fallback is cached under the path too, so later getView calls show
			// it without decoding again.
			if (bitmap.get() != null) {
				//底面加入缓存
				BitmapCache.getInstance(mContext).addBitmapToCache(path, bitmap.get());
				iv.setImageBitmap(bitmap.get());
			}

		}
	}

	private static class ThumbHolder {
		private Bitmap _bmp;
		private String _path;
		private ImageView _iv;
		private int _posi;

		public ThumbHolder() {

		}

		public ThumbHolder(String path, Bitmap bmp, ImageView iv, int position) {
			_path = path;
			_bmp = bmp;
			_iv = iv;
			_posi = position;
		}
	}

	public int getConIndex() {
		return conIndex;
	}

	/**
	 * Set together with setConThum to override one position's thumbnail; see conIndex.
	 */
	public void setConIndex(int conIndex) {
		this.conIndex = conIndex;
	}

	public Bitmap getConThum() {
		return conThum;
	}

	public void setConThum(Bitmap conThum) {
		this.conThum = conThum;
	}
}
