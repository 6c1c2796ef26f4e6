/*
 * Supplies a grid of square photo thumbnails, four per screen width, with a mark on selected
 * photos. getView shows cached bitmaps directly. On a miss it shows a placeholder and starts a
 * ThumbLoader only when none is running, so thumbnails load one at a time. Each finished load
 * caches its bitmap under the plain path and calls notifyDataSetChanged, which redraws the grid
 * and lets getView start the next missing thumbnail. tempCache lists the last eight loaded paths
 * so those rows are not reloaded.
 */
package com.vallenor.mobile.lck.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.vallenor.mobile.create.R;
import com.vallenor.mobile.lck.consumer.ConsumerApplication;
import com.vallenor.mobile.lck.entity.ImageInfo;
import com.vallenor.mobile.lck.util.BitmapCache;
import com.vallenor.mobile.lck.util.PrintsHelper;
import com.vallenor.mobile.util.lck.api.PrintOrder;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public class ImageListAdapter extends BaseAdapter {

    private Context context;
    public List<ImageInfo> pList;
    private int mImageThumbSize;
    public LayoutInflater mInflater;
    ContentResolver cr;
    public static ImageListAdapter instance;
    public static List<PrintOrder> removedSelectedImages;
    @SuppressLint("UseSparseArrays")
    public static HashMap<Integer, ImageInfo> allImgWidHeight = new HashMap<Integer, ImageInfo>();

    public HashMap<Integer, View> viewHolders;

    /**
     * Kept to at most eight entries by ThumbLoader; a path listed here is neither reloaded nor
     * reset to the placeholder, even when its bitmap is absent from BitmapCache.
     */
    Queue<String> tempCache;

    public ImageListAdapter(Context context, List<ImageInfo> list) {
        this.context = context;
        this.pList = list;

        mInflater = LayoutInflater.from(this.context);

        // A quarter of the screen width minus 4 dp of spacing; on a 1080 px screen at density 3
        // this is 270 - 12 = 258 px per side.
        mImageThumbSize = (int) (context.getResources().getDisplayMetrics().widthPixels / 4 - (4 * context.getResources().getDisplayMetrics().density));

        cr = this.context.getContentResolver();
        tempCache = new LinkedList<String>();
    }

    public int getCount() {
        return pList != null ? pList.size() : 0;
    }

    public Object getItem(int position) {
        return pList != null ? pList.get(position) : null;
    }

    public long getItemId(int position) {
        return position;
    }

    private class ViewHolder {
        ImageView sel, img;
    }

    ThumbLoader loader;

    @SuppressLint("UseSparseArrays")
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.image_item, null);

            holder = new ViewHolder();
            holder.img = (ImageView) convertView.findViewById(R.id.ivshow);
            holder.sel = (ImageView) convertView.findViewById(R.id.ivSelectedIcon);

            // Square cells of the computed size, set only when a row is first inflated.
            convertView.setLayoutParams(new AbsListView.LayoutParams(mImageThumbSize, mImageThumbSize));
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        ImageInfo info = ((ImageInfo) getItem(position));
        SoftReference<Bitmap> bmp = new SoftReference<Bitmap>(BitmapCache.getInstance(context).getBitmapFromCache(info.getPath()));
        if (bmp.get() != null) {
            holder.img.setImageBitmap(bmp.get());
        } else {
            // A recently loaded path, for example one whose bitmap was just dropped from the soft
            // cache, keeps whatever the row already shows instead of starting another load.
            if (!tempCache.contains(info.getPath())) {
                holder.img.setImageResource(R.drawable.roll_photo_bg);
                // Only one ThumbLoader runs at a time; other missing rows keep the placeholder
                // until the redraw after completion reaches them.
                if (loader == null) {
                    loader = new ThumbLoader();
                    loader.execute(new ImageInfo[]{info});
                }
            }

        }
        if (info.getIsSelected()) {
            holder.sel.setVisibility(View.VISIBLE);
        } else {
            holder.sel.setVisibility(View.INVISIBLE);
        }
        return convertView;
    }

    public static class ThumbHolder {

        public ThumbHolder(ImageInfo info, Bitmap bitmap) {
            this.bitmap = bitmap;
            this.info = info;
        }

        public Bitmap bitmap;
        public ImageInfo info;
    }

    class ThumbLoader extends AsyncTask<ImageInfo, Void, ThumbHolder> {

        @Override
        protected ThumbHolder doInBackground(ImageInfo... params) {
            ImageInfo info = params[0];
            Bitmap bmp = PrintsHelper.getInstance(context).getThumbnail(context.getContentResolver(), true, info.getPath(),
                    info.getId(), mImageThumbSize, mImageThumbSize);

            // Unreadable images fall back to the broken-image drawable and their path is recorded
            // with the application, which requires the context to be an Activity.
            if (bmp == null) {
                bmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.image_broken);
                ConsumerApplication ca = (ConsumerApplication) ((Activity) context).getApplication();
                ca.getBrokenImageList().add(info.getPath());
            }

            // remember the most recently loaded paths (up to 8)
            if (tempCache.size() == 8) {
                tempCache.poll();
            }
            tempCache.offer(info.getPath());

            return new ThumbHolder(info, bmp);
        }

        @Override
        protected void onPostExecute(ThumbHolder result) {
            // Cleared before the redraw so that the getView calls it triggers can start the next
            // load.
            loader = null;
            ImageInfo info = result.info;
            SoftReference<Bitmap> bitmap = new SoftReference<Bitmap>(result.bitmap);
            if (bitmap.get() != null) {
                BitmapCache.getInstance(context).addBitmapToCache(info.getPath(), bitmap.get());
            }

            // Redraws the grid instead of setting the bitmap on one row, so no path check is
            // needed; the row finds its bitmap in the cache on the next getView.
            notifyDataSetChanged();
        }

    }

}
