/*
 * Backs a horizontal strip of photo thumbnails whose cell width follows each image's aspect ratio
 * at a fixed height of mHlvImageThumbSize. On a cache miss getView shows a placeholder and starts
 * a ThumbLoader, which fetches a small thumbnail cached under the path plus "+". It also starts a
 * DecodeBitmapThread, which after a pause builds a larger thumbnail cached under the path plus
 * "++"; getView prefers the "++" entry. Rows are recycled, so each background path writes into a
 * row only if the image view's tag still equals its path. For selected photos an alert icon flags
 * an image whose pixel size is below the minimum for its print order's size, or below alertWidth
 * by alertHeight when no set order applies.
 */
package com.vallenor.mobile.lck.adapter;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.vallenor.mobile.create.R;
import com.vallenor.mobile.lck.consumer.ConsumerApplication;
import com.vallenor.mobile.lck.entity.ImageInfo;
import com.vallenor.mobile.lck.entity.PrintOrderInfo;
import com.vallenor.mobile.lck.util.BitmapCache;
import com.vallenor.mobile.lck.util.PrintsHelper;
import com.vallenor.mobile.util.lck.api.PrintOrder;

import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.List;

public class HLVListAdapter extends BaseAdapter {

    private Context context;
    public List<ImageInfo> pList;

    /**
     * Fallback minimum width in pixels for the low-resolution alert, used when no set print order
     * matches a selected photo; while it stays 0 the fallback never fires for positive sizes.
     */
    public int alertWidth;

    public int alertHeight;

    /**
     * Fixed cell height in pixels, also the height passed when building the larger thumbnail; the
     * owner must set it before rows are drawn, since every cell width is scaled by it.
     */
    public int mHlvImageThumbSize;
    /**
     * penultimatePosition and lastPosition hold the last two positions passed to getView, from
     * which DecodeBitmapThread infers the scroll direction.
     */
    private int penultimatePosition;
    private int lastPosition;
    public LayoutInflater mInflater;
    ContentResolver cr;

    public HLVListAdapter() {

    }

    public HLVListAdapter(Context context, List<ImageInfo> list) {
        this.context = context;
        this.pList = list;

        mInflater = LayoutInflater.from(this.context);

        cr = this.context.getContentResolver();

        // A no-argument Handler binds to the looper of the thread constructing the adapter, so
        // runnables posted from DecodeBitmapThread run there, which must be the UI thread for
        // their view updates.
        mHandler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
            }
        };
    }

    @Override
    public int getCount() {
        return pList != null ? pList.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return pList != null ? pList.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    private class ViewHolder {
        ImageView sel, img;
        ImageButton alert;
    }

    ThumbLoader loader;

    private Handler mHandler;

    /**
     * Builds the larger thumbnail for one row off the UI thread, skipping the work if the list has
     * moved away from that row during its delay.
     */
    private class DecodeBitmapThread extends Thread {
        private ViewHolder mHolder = new ViewHolder();
        private ImageInfo mImageInfo;
        private int mWidth;
        private int mPosition;

        public DecodeBitmapThread() {

        }

        public DecodeBitmapThread(ViewHolder mHolder, ImageInfo mImageInfo, int mWidth) {
            super();
            this.mHolder = mHolder;
            this.mImageInfo = mImageInfo;
            this.mWidth = mWidth;
        }

        public void setPosition(int position) {
            mPosition = position;
        }

        public void setMHolder(ViewHolder mHolder) {
            this.mHolder = mHolder;
        }

        public void setMImageInfo(ImageInfo mImageInfo) {
            this.mImageInfo = mImageInfo;
        }

        public void setWidth(int mWidth) {
            this.mWidth = mWidth;
        }

        @Override
        public void run() {
            super.run();
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_LOWEST);
            try {
                // The 1200 ms pause lets fast scrolling move lastPosition on, so threads started
                // for rows that flew past skip decoding.
                sleep(1200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // only decode when the item is still the one in view (or its neighbour in scroll direction)
            int offset = 0;
            // Example: getView called for 5 then 6 gives offset -1, so positions 6 and 5 are
            // decoded; 6 then 5 gives offset 1, accepting 5 and 6; two equal positions accept only
            // that one.
            if (lastPosition > penultimatePosition) {
                offset = -1;
            } else if (lastPosition < penultimatePosition) {
                offset = 1;
            }
            if (mPosition == lastPosition || mPosition == (lastPosition + offset)) {
                SoftReference<Bitmap> sBmp = new SoftReference<Bitmap>(BitmapCache.getInstance(context).getBitmapFromCache(
                        mImageInfo.getPath() + "++"));
                // If the "++" entry is absent, a thumbnail is created at this row's width and
                // mHlvImageThumbSize height, then stored under the "++" key.
                if (sBmp.get() == null) {
                    sBmp = new SoftReference<Bitmap>(PrintsHelper.getInstance(
                            context).createThumbnail(mImageInfo.getPath(), mWidth, mHlvImageThumbSize));
                    BitmapCache.getInstance(context).addBitmapToCache(mImageInfo.getPath() + "++", sBmp.get());
                }

                final Bitmap bmp = sBmp.get();
                // Rechecked because the decode can take long enough for the list to have scrolled
                // on.
                if (mPosition == lastPosition || mPosition == (lastPosition + offset)) {
                    mHandler.post(new Runnable() {

                        @Override
                        public void run() {
                            // The holder may now belong to another position; the tag comparison
                            // keeps a bitmap for the wrong photo out of a recycled row.
                            if (mImageInfo.getPath().equals(mHolder.img.getTag())) {
                                mHolder.img.setImageBitmap(bmp);
                            }
                        }
                    });
                }
            }
        }
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Updated on every getView call, so DecodeBitmapThread always compares against the two
        // most recent calls.
        penultimatePosition = lastPosition;
        lastPosition = position;
        ViewHolder holder;

        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.image_item_hlv, null);

            holder = new ViewHolder();
            holder.img = (ImageView) convertView.findViewById(R.id.ivshow);
            holder.sel = (ImageView) convertView.findViewById(R.id.ivSelectedIcon);
            holder.alert = (ImageButton) convertView.findViewById(R.id.ibtnAlert);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        ImageInfo imgInfo = (ImageInfo) getItem(position);
        String path = imgInfo.getPath();

        // Dimensions come from the EXIF width and length tags when both exist, otherwise from a
        // bounds-only decode that reads the header without allocating pixels.
        ExifInterface exif = null;
        try {
            exif = new ExifInterface(path);
        } catch (IOException e) {
            e.printStackTrace();
        }
        int width, height;
        if (exif == null || exif.getAttribute(ExifInterface.TAG_IMAGE_WIDTH) == null || exif.getAttribute(ExifInterface.TAG_IMAGE_LENGTH) == null) {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, opts);
            width = opts.outWidth;
            height = opts.outHeight;
        } else {
            width = Integer.parseInt(exif.getAttribute(ExifInterface.TAG_IMAGE_WIDTH));
            height = Integer.parseInt(exif.getAttribute(ExifInterface.TAG_IMAGE_LENGTH));
        }
        // The cell width keeps the aspect ratio at the fixed height: a 4000x3000 photo with a 200
        // px height gets 4000 * 200 / 3000 = 266 px (integer division); height must be nonzero
        // here.
        convertView.setLayoutParams(new AbsListView.LayoutParams(width * mHlvImageThumbSize / height, mHlvImageThumbSize));
        Log.d("RESOLUTION", width + "-" + height + "-"
                + width * mHlvImageThumbSize / height + "-" + mHlvImageThumbSize);
        ImageInfo info = ((ImageInfo) getItem(position));
        // The path tag marks which photo the recycled row now shows, and both loaders compare
        // against it before setting their bitmap.
        holder.img.setTag(info.getPath());
        SoftReference<Bitmap> bmp = new SoftReference<Bitmap>(BitmapCache.getInstance(context)
                .getBitmapFromCache(info.getPath() + "++"));
        if (bmp.get() == null) {
            // Falls back to the smaller "+" thumbnail when the larger "++" one is not cached.
            bmp = new SoftReference<Bitmap>(BitmapCache.getInstance(context).getBitmapFromCache(info.getPath() + "+"));
        }
        if (bmp.get() != null) {
            holder.img.setImageBitmap(bmp.get());
        } else {
            // loader is set back to null right after execute, so this check passes on every cache
            // miss and each miss starts its own ThumbLoader and DecodeBitmapThread.
            if (loader == null) {
                holder.img.setImageResource(R.drawable.roll_photo_bg);
                loader = new ThumbLoader();
                loader.vHolder = holder;
                loader.execute(new ImageInfo[]{info});
                loader = null;
                decodeThread = new DecodeBitmapThread();
                decodeThread.setMHolder(holder);
                decodeThread.setMImageInfo(info);
                decodeThread.setPosition(position);
                decodeThread.setWidth(width * mHlvImageThumbSize / height);
                decodeThread.start();
            }
        }
        if (info.getIsSelected()) {
            holder.sel.setVisibility(View.VISIBLE);
            // The alert is hidden first and only made visible below, so a recycled row never keeps
            // an earlier alert.
            holder.alert.setVisibility(View.INVISIBLE);

            boolean isBreak = false;
            List<PrintOrderInfo> pos = ((ConsumerApplication) context.getApplicationContext()).getPrintOrderInfos();
            for (PrintOrderInfo poi : pos) {
                PrintOrder po = poi.getPrintOrder();
                // An order whose removedPath matches decides the result alone: its stored
                // photoWidth and photoHeight replace the image's own size, and the loop stops
                // whether or not the order is set.
                if (po.removedPath != null && po.removedPath.equals(info.getPath())) {
                    width = po.photoWidth;
                    height = po.photoHeight;
                    if (po.isSet) {
                        int wid = 0, hei = 0;

                        // Minimum pixel sizes per print size code; any other code leaves both at
                        // 0, so that order raises no alert. Example: a 1000x1500 photo on size 1
                        // fails 1000 < 1200 and shows the alert.
                        switch (po.getSize()) {
                            // 4*6 in
                            case 1:
                                wid = 1200;
                                hei = 1800;
                                break;
                            // 5*7 in
                            case 2:
                                wid = 1500;
                                hei = 2100;
                                break;
                            // 6*8 in
                            case 3:
                                wid = 1800;
                                hei = 2400;
                                break;
                        }
                        if (width < wid || height < hei) {
                            holder.alert.setVisibility(View.VISIBLE);
                        }
                        isBreak = true;
                    }
                    break;
                } else {
                    // Here the loop goes on after a match, so several set orders for the same path
                    // can each raise the alert, using the image's own dimensions.
                    if (po.path.equals(info.getPath())) {
                        if (po.isSet) {
                            int wid = 0, hei = 0;

                            switch (po.getSize()) {
                                // 4*6 in
                                case 1:
                                    wid = 1200;
                                    hei = 1800;
                                    break;
                                // 5*7 in
                                case 2:
                                    wid = 1500;
                                    hei = 2100;
                                    break;
                                // 6*8 in
                                case 3:
                                    wid = 1800;
                                    hei = 2400;
                                    break;
                            }
                            if (width < wid || height < hei) {
                                holder.alert.setVisibility(View.VISIBLE);
                            }
                            isBreak = true;
                        }
                    }
                }
            }
            // Only when no set order matched does the generic alertWidth by alertHeight threshold
            // apply.
            if (!isBreak) {
                if (width < alertWidth || height < alertHeight) {
                    holder.alert.setVisibility(View.VISIBLE);
                }
            }

        } else {
            holder.sel.setVisibility(View.INVISIBLE);
            holder.alert.setVisibility(View.INVISIBLE);
        }

        return convertView;
    }

    DecodeBitmapThread decodeThread;

    public static class ThumbHolder {
        public ThumbHolder(ImageInfo info, Bitmap bitmap) {
            this.bitmap = bitmap;
            this.info = info;
        }

        public Bitmap bitmap;
        public ImageInfo info;
    }

    /**
     * Fetches the small thumbnail for one photo; vHolder is the row that asked for it.
     */
    class ThumbLoader extends AsyncTask<ImageInfo, Void, ThumbHolder> {

        public ViewHolder vHolder;

        @Override
        protected ThumbHolder doInBackground(ImageInfo... params) {
            ImageInfo info = params[0];
            Bitmap bmp = PrintsHelper.getInstance(context)
                    .getThumbnailMini(context.getContentResolver(), true, info.getPath(), info.getId());
            // A missing thumbnail is replaced by the broken-image drawable and its path recorded
            // in the application's broken-image list; the cast requires the adapter's context to
            // be an Activity.
            if (bmp == null) {

                bmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.image_broken);
                ConsumerApplication ca = (ConsumerApplication) ((Activity) context).getApplication();
                ca.getBrokenImageList().add(info.getPath());

            }

            return new ThumbHolder(info, bmp);
        }

        @Override
        protected void onPostExecute(ThumbHolder result) {
            Log.e("BIGTHUMBLOADER", "onPostExcute" + result.info.getName());
            // Clears the field on completion; getView has already reset it right after execute.
            loader = null;
            ImageInfo info = result.info;
            SoftReference<Bitmap> bitmap = new SoftReference<Bitmap>(result.bitmap);
            if (bitmap.get() != null) {
                BitmapCache.getInstance(context).addBitmapToCache(info.getPath() + "+", bitmap.get());
                // The newly cached bitmap is shown only if vHolder still displays this photo.
                if (info.getPath().equals(vHolder.img.getTag())) {
                    vHolder.img.setImageBitmap(bitmap.get());
                }
            }

        }

    }

}
