/*
 * Shows one image file, scaled and centred inside the view's padding, under a draggable crop
 * rectangle (floatingRect), and can crop or re-decode that image to a chosen region. Loading is
 * lazy: setContent or setDisplayRect clears state, the next onDraw calls loadBitmap, and that
 * posts a region decode to _workingHandler, which posts a redraw when it is done. Each decode or
 * rotation ends in handleRotateEvent, which rebuilds displayMatrix and the crop rect's parent
 * bounds from rotateDegree and the decoded size, then reports the new cutting rect to the
 * CropRangeListener. displayRect (source-pixel region), rotateDegree, iniBitmap and the
 * loaded/making flags are shared by the UI thread and the worker runnables. Saving crops the
 * source file on the worker with ImageProcessor and reports the result through
 * EditPictureFeedBack.
 */
package com.vallenor.mobile.util.images;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Environment;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.vallenor.mobile.util.R;
import com.vallenor.mobile.util.lck.api.AssetsSaver;
import com.vallenor.mobile.util.lck.api.CarlHandlerThread;
import com.vallenor.mobile.util.lck.api.DialogBuilderKodak;
import com.vallenor.mobile.util.lck.api.Fraction;
import com.vallenor.mobile.util.lck.api.PrintOrderWrapper;
import com.vallenor.mobile.util.opencv.ImageProcessor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class EditPictureView extends View
{

    /**
     * Called from the runnable that loadBitmap posts to _workingHandler, after the decode attempt
     * and after the progress dialog has been dismissed.
     */
    public static interface LoadFinish
    {
        public void onLoadFinish();
    }

    /**
     * Receives the width and height of the rect that PictureEditTool.getCuttingRect computes.
     * handleCropeRangeChange delivers it through View.post, so it runs on the UI thread.
     */
    public abstract static class CropRangeListener
    {
        public abstract void onCropRangeChanged(int width, int height);
    }

    /**
     * Defaults to false, so showProgressDialog does nothing until setShowProgressDialog(true) is
     * called.
     */
    boolean                               ifShowProgressDialog;

    /***
     * the bitmaps original width and height
     */
    int                                   WD_ORIG, HT_ORIG;
    /**
     * When true, drawContent paints BitmapAlertIcon at bitmapLeft/bitmapTop, the top-left corner
     * of the fitted image.
     */
    boolean                               showAlertIcon;
    /**
     * Decoded, sub-sampled pixels of displayRect. Several paths recycle it or set it to null, and
     * drawContent draws nothing while it is null or recycled.
     */
    private Bitmap                        iniBitmap;
    Bitmap                                BitmapAlertIcon;
    Paint                                 contentPaint;
    /**
     * displayMatrix is rebuilt by handleRotateEvent to map iniBitmap into the padded content area
     * at the current rotation.
     */
    Matrix                                contentMatrix_, displayMatrix;
    FloatingRectView                      floatingRect;
    /**
     * loaded becomes true as soon as a load starts, not when it finishes, so later onDraw calls do
     * not start it again. making stays true while a decode is running.
     */
    public boolean                        making, loaded;
    String                                dataPath;

    /**
     * View coordinates, padding included, of the top-left corner of the fitted and rotated image.
     */
    int                                   bitmapLeft, bitmapTop;
    /**
     * Region of the source file, in its full-size pixel coordinates, that is decoded and shown.
     * Null means the whole file; the first load sets it to the file's full bounds.
     */
    BaseRect                              displayRect;
    EditPictureFeedBack                   feedBack;
    /**
     * Aspect ratio passed to floatingRect, built by parseRate.
     */
    Fraction                              mRate;
    LoadFinish                            loadF;
    CarlHandlerThread                     _workingHandler;
    /***
     * when the picture is loaded , need prerotate the view to make decode more accurately
     */
    public boolean                        needPrerotate;
    /**
     * Persistent setting. setContent re-arms needPrerotate from it, so the orientation check runs
     * again for each new file.
     */
    public boolean                        prerotate;
    /**
     * While true, onDraw paints nothing. savePicture sets it and only setContent clears it.
     */
    private boolean                       onSave;
    CropRangeListener                     rangeLis;

    private ProgressDialog                progressDialog;
    /**
     * When true, parseRate swaps the two sides of the parsed print size.
     */
    boolean                               rotateCropRect;
    /**
     * Set when decoding fails and the default_thumb resource is shown instead; setContent clears
     * it.
     */
    private boolean                       isBroken = false;

    final String                          RATE_4x6  = "4x6";

    final String                          RATE_5x7  = "5x7";

    final String                          RATE_6x8  = "6x8";

    final String                          RATE_6x4  = "6x4";

    final String                          RATE_7x5  = "7x5";

    final String                          RATE_8x6  = "8x6";

    String                                RATE_TYPE;

    /**
     * rotate(int) keeps this within 0..359. rotate2, restore and the prerotate check assign it
     * directly.
     */
    private int                           rotateDegree = 0;
    @SuppressWarnings("unused")
    int                                   prevouseDegree = 0;

    String                                TAG  ="EditPictureView:";

    public EditPictureView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        // Both constructors go through initView, so the worker thread and paints exist before any
        // layout or load.
        initView();
    }

    public EditPictureView(Context context)
    {
        super(context);
        initView();
    }

    /**
     * Sets up rendering state and the worker thread that every decode and save later posts to. The
     * alert bitmap is read once here from resources.
     */
    @SuppressLint("NewApi") private void initView()
    {
        //only for android 3.0 or higher;
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            // Draws this view in software. The version check is needed because setLayerType exists
            // only from API 11.
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        _workingHandler = new CarlHandlerThread("Edit_Picture");
        _workingHandler.start();

        setDrawingCacheEnabled(false);
        contentPaint = new Paint();
        contentPaint.setFilterBitmap(true);
        contentPaint.setDither(true);
        floatingRect = new FloatingRectView(getContext());
        BitmapDrawable bda = (BitmapDrawable) getResources().getDrawable(R.drawable.alert_64);
        BitmapAlertIcon = bda.getBitmap();
    }

    /**
     * Resets the view for a new file without decoding anything. Clearing displayRect makes the
     * next load read the file's full bounds, and postInvalidate leads to onDraw, which triggers
     * loadBitmap.
     */
    public void setContent(String path)
    {
        if (iniBitmap != null && !iniBitmap.isRecycled())
        {
            iniBitmap.recycle();
        }
        isBroken = false;

        loaded = false;
        iniBitmap = null;
        dataPath = path;
        displayRect = null;
        onSave = false;
        // A new file always starts unrotated. The prerotate check during load may then set 90.
        setRotateDegree(0);
        if (prerotate)
        {
            needPrerotate = true;
        }
        postInvalidate();

    }

    /**
     * Arms needPrerotate immediately, so the next load checks orientation even when the file is
     * unchanged.
     */
    public void setPreRotate(boolean b)
    {
        this.prerotate = b;
        needPrerotate = true;
    }

    /**
     * Drawing also drives loading: drawContent calls loadBitmap before it paints.
     */
    @Override
    public void onDraw(Canvas can)
    {
        if (!onSave)
        {
            Log.e(TAG, "---------ondraw------------");
            drawContent(can);
            floatingRect.draw(can);
        }

    }

    /**
     * Call setCropRectDirection first, because parseRate reads rotateCropRect at this moment. The
     * new ratio goes to floatingRect and the listener is told the resulting crop size.
     */
    public void setRate(String rateType)
    {
        setRATE_TYPE(rateType);
        mRate = parseRate(rateType);
        if (floatingRect != null)
        {
            floatingRect.setRate(mRate);
        }
        handleCropeRangeChange();
        postInvalidate();
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

    }

    /**
     * On the pass that starts a load, iniBitmap is still null and this returns early. The worker's
     * postInvalidate brings the next pass, which draws the decoded bitmap.
     */
    private void drawContent(Canvas can)
    {
        loadBitmap();
        if (iniBitmap == null || iniBitmap.isRecycled())
        {
            return;
        }

        can.save();
        // displayMatrix was fitted to the area inside the padding, so the canvas is shifted by the
        // padding first.
        can.translate(getPaddingLeft(), getPaddingTop());
        can.drawBitmap(iniBitmap, displayMatrix, contentPaint);
        can.restore();

        if (showAlertIcon)
        {
            // Drawn after restore because bitmapLeft/bitmapTop already include the padding.
            can.drawBitmap(BitmapAlertIcon, bitmapLeft, bitmapTop, contentPaint);
        }

    }

    /**
     * A null rate gives a default Fraction. Otherwise the size Point from parseSize becomes
     * Fraction(x, y), or Fraction(y, x) when rotateCropRect is set; for example (4, 6) becomes
     * Fraction(6, 4).
     */
    private Fraction parseRate(String rate)
    {
        Fraction fraction;
        if (rate == null)
        {
            fraction = new Fraction();
        }
        else
        {
            Point pf= PrintOrderWrapper.getInstance().parseSize(rate);
            if(rotateCropRect==true)
            {
            fraction = new Fraction(pf.y, pf.x);
            }
            else
            {
                fraction = new Fraction(pf.x, pf.y);

            }
        }

        return fraction;
    }

    /**
     * loaded is set before the file check, so a missing file is not checked again on every draw;
     * making is cleared at once in that case. dataPath is passed along with the runnable on the
     * post call.
     */
    private void loadBitmap()
    {
        if (!loaded)
        {
            loaded = true;
            making = true;

            if (dataPath == null || !new File(dataPath).exists())
            {
                making = false;
                return;
            }
            showProgressDialog();
            _workingHandler.clear();
            _workingHandler.post(new Runnable(){
                @Override
                public void run()
                {
                    if (prerotate)
                    {
                    }
                    // 0.75f is the dimly factor passed on to ImageUtils.getInSampleSize.
                    loadBitMapImplemention(0.75f);

                    dissmissDialog();
                    if (loadF != null)
                    {
                        loadF.onLoadFinish();
                    }
                }
            }, dataPath);

        }
    }

    /**
     * Decodes the whole file with BitmapFactory rather than a region. pwd and pht replace the
     * view's content size only when both differ from -1. A failed decode falls back to the
     * default_thumb resource.
     */
    private void loadBitMapImplemention_(int pwd, int pht, boolean save, float dimly)
    {
        int pLe = getPaddingLeft();
        int pRi = getPaddingRight();
        int pTp = getPaddingTop();
        int pBt = getPaddingBottom();
        int dwd = getMeasuredWidth() - pLe - pRi;
        int dht = getMeasuredHeight() - pTp - pBt;
        if (pwd != -1 && pht != -1)
        {
            dwd = pwd;
            dht = pht;
        }

        int bwd, bht;
        BitmapFactory.Options op = new BitmapFactory.Options();
        op.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(dataPath, op);
        bwd = op.outWidth;
        bht = op.outHeight;

        if (prerotate)
        {
            // A negative product means the view and the image differ in orientation. For example,
            // a view of 1080x720 gives b1 = 360 and an image of 3000x4000 gives b2 = -1000, so the
            // image is turned 90 degrees.
            int b1 = dwd - dht;
            int b2 = bwd - bht;
            if (b1 * b2 < 0)
            {
                // need rotate the view to make decode more precisely
                setRotateDegree(90);
            }

        }
        // A known display region overrides the file bounds for the sample-size calculation.
        if (displayRect != null)
        {
            bwd = displayRect.right - displayRect.left;
            bht = displayRect.bottom - displayRect.top;
        }

        op.inSampleSize = ImageUtils.getInSampleSize(dimly, dwd, dht, bwd, bht, true, true);
        op.inJustDecodeBounds = false;

        if (displayRect == null)
        {
            displayRect = new BaseRect(0, 0, bwd, bht);
        }

        iniBitmap = BitmapFactory.decodeFile(dataPath, op);
        if (iniBitmap == null)
        {
            iniBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.default_thumb);
        }
        bwd = iniBitmap.getWidth();
        bht = iniBitmap.getHeight();

        handleRotateEvent(dwd, dht, bwd, bht);

        making = false;

        postInvalidate();

    }

    /**
     * Region-decoding variant that also records the full-size bounds in WD_ORIG/HT_ORIG. An
     * IOException from the decoder clears making and leaves iniBitmap as it was.
     */
    private void loadBitMapImplemention__(int pwd, int pht, boolean save, float dimly)
    {
        int pLe = getPaddingLeft();
        int pRi = getPaddingRight();
        int pTp = getPaddingTop();
        int pBt = getPaddingBottom();
        int dwd = getMeasuredWidth() - pLe - pRi;
        int dht = getMeasuredHeight() - pTp - pBt;
        if (pwd != -1 && pht != -1)
        {
            dwd = pwd;
            dht = pht;
        }

        int bwd, bht;
        BitmapFactory.Options op = new BitmapFactory.Options();
        op.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(dataPath, op);
        bwd = op.outWidth;
        bht = op.outHeight;

        WD_ORIG = bwd;
        HT_ORIG = bht;

        if (prerotate)
        {
            int b1 = dwd - dht;
            int b2 = bwd - bht;
            if (b1 * b2 < 0)
            {
                // need rotate the view to make decode more precisely
                setRotateDegree(90);
            }

        }
        if (displayRect != null)
        {
            bwd = displayRect.right - displayRect.left;
            bht = displayRect.bottom - displayRect.top;
        }

        op.inSampleSize = ImageUtils.getInSampleSize(dimly, dwd, dht, bwd, bht, true, true);
        op.inJustDecodeBounds = false;

        BitmapRegionDecoder db;
        try
        {
            db = BitmapRegionDecoder.newInstance(dataPath, true);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            making = false;
            return;
        }

        if (displayRect == null)
        {
            displayRect = new BaseRect(0, 0, bwd, bht);
        }

        // Decodes only displayRect of the file, sub-sampled by op.inSampleSize.
        iniBitmap = db.decodeRegion(displayRect.parseRect(), op);
        bwd = iniBitmap.getWidth();
        bht = iniBitmap.getHeight();

        handleRotateEvent(dwd, dht, bwd, bht);

        making = false;

        postInvalidate();

    }

    /**
     * floatingRect handles the gesture, and the view redraws only when it consumed the event. The
     * crop size is reported once, on ACTION_UP, not on every move.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev)
    {
        boolean bm = floatingRect.onTouchEvent(ev);
        if (bm)
        {
            invalidate();
        }
        if (ev.getAction() == MotionEvent.ACTION_UP)
        {
            handleCropeRangeChange();
        }
        return bm;
    }

    public void rotate()
    {
        rotate(90);
    }

    /**
     * Adds delta and folds the result into 0..359. For example, 0 + (-90) = -90, which becomes 270
     * after adding 360; 270 + 90 = 360 becomes 0 after % 360. The layout is rebuilt from the
     * current bitmap's size without decoding again. Does nothing while no live bitmap exists.
     */
    public void rotate(int delta)
    {
        if (iniBitmap != null && !iniBitmap.isRecycled())
        {
            setRotateDegree(getRotateDegree() + delta);
            while (getRotateDegree() < 0)
            {
                setRotateDegree(getRotateDegree() + 360);
            }
            setRotateDegree(getRotateDegree() % 360);

            int pLe = getPaddingLeft();
            int pRi = getPaddingRight();
            int pTp = getPaddingTop();
            int pBt = getPaddingBottom();
            int dwd = getMeasuredWidth() - pLe - pRi;
            int dht = getMeasuredHeight() - pTp - pBt;

            handleRotateEvent(dwd, dht, iniBitmap.getWidth(), iniBitmap.getHeight());
            invalidate();
        }
    }

    /**
     * Does nothing without a listener, with invalid edit data, or when no cutting rect can be
     * computed. re is final so the posted runnable can read it later on the UI thread.
     */
    private void handleCropeRangeChange()
    {
        if (rangeLis == null)
        {
            return;
        }
        PictureEditTool editT = new PictureEditTool();
        PictureEditData editD = getPictureEditData();
        if (editD.isInvalid())
        {
            return;
        }
        final BaseRect re = editT.getCuttingRect(editD);
        if (re == null)
        {
            return;
        }
        post(new Runnable(){
            @Override
            public void run()
            {
                rangeLis.onCropRangeChanged(re.getWidth(), re.getHeight());
            }
        });
    }

    /**
     * Snapshot of the current edit state: the crop rect, its parent bounds on screen, the source
     * region and the rotation. PictureEditTool turns it into a cutting rect, and restore reads it
     * back.
     */
    public PictureEditData getPictureEditData()
    {
        PictureEditData data = new PictureEditData();
        data.path = dataPath;
        data.setConetent(floatingRect.contentRect);
        data.setParent(floatingRect.rec);
        data.setDisplay(displayRect);
        data.rotateDegree = getRotateDegree();
        return data;
    }

    /**
     * reSet the displayRect,display rect is a relative part of the picture the new display rect will not affect the
     * contentRect and should not affect the parentRect
     * 
     * @param rec
     * @param reload
     *            need reload the display
     */
    public void setDisplayRect(BaseRect rec, boolean reload)
    {
        // The bitmap is recycled at once in either case. With reload false, loaded stays true, so
        // nothing is decoded or drawn until setContent or a reloading call.
        displayRect = rec;

        if (iniBitmap != null)
        {
            iniBitmap.recycle();
            iniBitmap = null;
        }
        if (reload)
        {
            loaded = false;
            invalidate();
        }

    }

    /**
     * Saves the region currently shown from the current file.
     */
    public void savePicture()
    {
        savePicture(displayRect, dataPath);
    }

    /**
     * Returns at once on a null region. Otherwise it hides drawing through onSave, frees the
     * bitmap, and crops the file on the worker into a new temporary .jpg. feedBack receives the
     * source path plus the output path, or null as the output path when the crop result is
     * nonzero. Without feedBack the result is not reported.
     */
    public void savePicture(final BaseRect displayRect, final String file)
    {
        if (displayRect == null)
        {
            return;
        }
        onSave = true;
        if (iniBitmap != null && !iniBitmap.isRecycled())
        {
            iniBitmap.recycle();
        }
        Point pf = PrintOrderWrapper.getInstance().parseSize(getRATE_TYPE());
        final int x = pf.x;
        final int y = pf.y;
        making = true;
        _workingHandler.clear();
        showProgressDialog();


        _workingHandler.post(new Runnable(){
            @Override
            public void run()
            {
                ImageProcessor imp = new ImageProcessor();
                File tmpf = AssetsSaver.getInstance().creatTempFile(getContext(),".jpg");
                String mPath = tmpf.getAbsolutePath();
                // The region is passed as left, top, width and height in source-file pixels.
                int result = imp.crop(file, mPath, displayRect.left, displayRect.top, displayRect.getWidth(), displayRect.getHeight());
                if (feedBack != null)
                {
                    if (result != 0)
                    {
                    	mPath = null;
                    }

                    feedBack.onSaveFinished(file,mPath);
                }
                dissmissDialog();

            }
        });
    }

    public void setOnLoadFinish(LoadFinish loadFinish)
    {
        this.loadF = loadFinish;
    }

    /**
     * Requires mounted external storage and shows a toast otherwise. Writes iniBitmap as a JPEG at
     * quality 100 into a temporary file.
     */
    private String save()
    {
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
        {
            showToast(R.string.txt_save_edit_picture_sdcard_not_available);
            return null;
        }
        if (iniBitmap != null)
        {
            File fl = AssetsSaver.getInstance().creatTempFile(getContext(), ".jpg");

            if (fl != null)
            {
                FileOutputStream fou;
                try
                {
                    fou = new FileOutputStream(fl);
                    iniBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fou);
                    try
                    {
                        fou.close();
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                    }
                }
                catch (FileNotFoundException e)
                {
                    e.printStackTrace();
                    showToast(R.string.txt_save_edit_picture_save_erro);
                }

            }
        }
        else
        {
            showToast(R.string.txt_save_edit_picture_bitmap_not_exist);
        }
        return null;
    }

    /**
     * True when the shown region is smaller than the original in either dimension, or when
     * floatingRect reports it. displayRect must already be set by a load.
     */
    public boolean isInDomain()
    {
        return WD_ORIG > displayRect.getWidth() || HT_ORIG > displayRect.getHeight() || floatingRect.isInDomain();
    }

    public void setFeedBack(EditPictureFeedBack back)
    {
        this.feedBack = back;
    }

    /**
     * Call when the view is discarded: it quits the worker, frees the bitmap and closes any
     * progress dialog.
     */
    public void recycle()
    {
        if (_workingHandler != null)
        {
            _workingHandler.quit();
        }
        if (iniBitmap != null && !iniBitmap.isRecycled())
        {
            iniBitmap.recycle();
        }
        dissmissDialog();

    }

    /**
     * Shows the string resource as a toast through this view's handler, with 6000 as the duration
     * argument.
     */
    public void showToast(int sid)
    {
        DialogBuilderKodak.showToast(getHandler(), getContext(), 0, sid, 6000);
    }

    /**
     * Runs only when enabled, and opens no second dialog while one is showing. The dialog is
     * indeterminate and cannot be cancelled.
     */
    private void showProgressDialog()
    {
        if (!ifShowProgressDialog)
        {
            return;
        }
        if (progressDialog == null || !progressDialog.isShowing())
        {
            Context con = getContext();

            progressDialog = ProgressDialog.show(getContext(), null, con.getString(R.string.d_loading), true, false);
        }
    }

    /**
     * Also called from the worker runnables. The field is set to null in every case, so the next
     * show creates a new dialog.
     */
    private void dissmissDialog()
    {
        if (progressDialog != null && progressDialog.isShowing())
        {
            progressDialog.dismiss();
        }
        progressDialog = null;
    }

    public void setCropRangeListener(CropRangeListener lis)
    {
        this.rangeLis = lis;
    }

    /**
     * Returns null unless isInDomain. The returned snapshot is taken before displayRect is
     * replaced by the cutting rect. The save then runs asynchronously without reloading the view.
     */
    public PictureEditData crop()
    {
        if (!isInDomain())
        {
            return null;
        }
        PictureEditTool editT = new PictureEditTool();
        PictureEditData editd = getPictureEditData();
        final BaseRect re = editT.getCuttingRect(editd);
        setDisplayRect(re, false);
        savePicture();
        return editd;

    }

    /**
     * Replaces the shown region with the cutting rect and reloads the view. The returned snapshot
     * describes the state before the cut, so it can be passed to restore.
     */
    public PictureEditData cut()
    {
        PictureEditTool editTool = new PictureEditTool();
        PictureEditData editData = getPictureEditData();
        BaseRect rec = editTool.getCuttingRect(editData);
        setDisplayRect(rec, true);

        return editData;
    }

    /**
     * With the same region, only the rotation is reapplied through rotate2, with no decode.
     * Otherwise rotateDegree is set before the reload, because the decode path ends in
     * handleRotateEvent, which reads it.
     */
    public void restore(PictureEditData edl)
    {
        if (edl != null)
        {
            if (edl.disPalyRect.equals(displayRect))
            {
                if (edl.rotateDegree != getRotateDegree())
                {
                    rotate2(edl.rotateDegree);
                }
            }
            else
            {
                setRotateDegree(edl.rotateDegree);
                setDisplayRect(edl.disPalyRect, true);
            }
        }
    }

    /**
     * Main decode path. The file bounds are read only when displayRect is null, and that first
     * load also records WD_ORIG/HT_ORIG. Later loads size the decode from displayRect.
     * needPrerotate is consumed here, so the orientation check runs once per arming.
     */
    private void loadBitMapImplemention(float dimly)
    {
        int pLe = getPaddingLeft();
        int pRi = getPaddingRight();
        int pTp = getPaddingTop();
        int pBt = getPaddingBottom();

        int dwd = getMeasuredWidth() - pLe - pRi;
        int dht = getMeasuredHeight() - pTp - pBt;

        int bwd, bht;
        BitmapFactory.Options op = new BitmapFactory.Options();
        if (displayRect == null) {
            op.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(dataPath, op);
            bwd = op.outWidth;
            bht = op.outHeight;

            WD_ORIG = bwd;
            HT_ORIG = bht;
        }
        else{
            bwd = displayRect.right-displayRect.left;
            bht = displayRect.bottom-displayRect.top;
        }

        op.inSampleSize = ImageUtils.getInSampleSize(dimly, dwd, dht, bwd, bht, true, true);
        // Cleared before the check, so a later reload of a cut region keeps the rotation that is
        // already set.
        if (needPrerotate)
        {
            needPrerotate = false;
            int b1 = dwd - dht;
            int b2 = bwd - bht;
            if (b1 * b2 < 0)
            {
                // need rotate the view to make decode more precisely
                setRotateDegree(90);
            }

        }
        op.inJustDecodeBounds = false;
        BitmapRegionDecoder db;
        try
        {
            db = BitmapRegionDecoder.newInstance(dataPath, true);
        }
        catch (IOException e)
        {

            e.printStackTrace();
            making = false;
            // The fallback thumbnail is used only when no bitmap exists. displayRect still gets
            // the file bounds, so crop calculations have a region.
            if (iniBitmap == null)
            {
                isBroken = true;
                iniBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.default_thumb);
                if (displayRect == null) {
                    displayRect = new BaseRect(0, 0, bwd, bht);
                }
                bwd = iniBitmap.getWidth();
                bht = iniBitmap.getHeight();

                handleRotateEvent(dwd, dht, bwd, bht);
                making = false;
                postInvalidate();
            }
            return;
        }

        if (displayRect == null) {
            displayRect = new BaseRect(0, 0, bwd, bht);
        }
        iniBitmap = db.decodeRegion(displayRect.parseRect(), op);
        // A region decode that returns null also falls back to the default thumbnail and marks the
        // view broken.
        if (iniBitmap == null)
        {
            isBroken = true;
            iniBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.default_thumb);
        }
        bwd = iniBitmap.getWidth();
        bht = iniBitmap.getHeight();

        // Uses the decoded, sub-sampled size, not the file size, to fit the image on screen.
        handleRotateEvent(dwd, dht, bwd, bht);

        making = false;
        postInvalidate();
    }

    public boolean getIsBroken()
    {
        return isBroken;
    }

    /**
     * getMatrixFitCenter fills displayMatrix, and the y component of the returned point is used as
     * the scale. At 90/270 the on-screen sides swap. For example, a 1000x500 bitmap at 90 degrees
     * with scale 0.5 gives 250x500; in a 720x1080 area that gives le = 235 and tp = 290. Any
     * degree other than 0, 90, 180 or 270 leaves both sizes at 0 before the clamp.
     */
    private void handleRotateEvent(int dwd, int dht, int bwd, int bht)
    {

        if (displayMatrix == null)
        {
            displayMatrix = new Matrix();
        }
        else
        {
            displayMatrix.reset();
        }
        PointF pf = ImageUtils.getMatrixFitCenter(displayMatrix, dwd, dht, bwd, bht, getRotateDegree());
        float nwd = 0, nht = 0;

        switch (getRotateDegree())
        {
        case 0:
        case 180:
            nwd = bwd * pf.y;
            nht = bht * pf.y;
            break;
        case 90:
        case 270:
            nwd = bht * pf.y;
            nht = bwd * pf.y;
            break;
        }
        // Keeps the parent rect at least 1 pixel in each direction.
        if (nwd < 1)
        {
            nwd = 1;
        }
        if (nht < 1)
        {
            nht = 1;
        }

        int le = (int) ((dwd - nwd) / 2f);
        int tp = (int) ((dht - nht) / 2f);

        bitmapLeft = getPaddingLeft() + le;
        bitmapTop = getPaddingTop() + tp;

        // The crop rect is bounded by the on-screen image and uses the current ratio, which is
        // null until setRate.
        floatingRect.setParentRect(bitmapLeft, bitmapTop, (int) (bitmapLeft + nwd), (int) (bitmapTop + nht), mRate);

        prevouseDegree = getRotateDegree();

        handleCropeRangeChange();

    }

    /**
     * Takes effect the next time parseRate runs, that is, on the next setRate.
     */
    public void setCropRectDirection(boolean b)
    {
        this.rotateCropRect = b;
    }


    /**
     * Sets an absolute angle without folding it into 0..359, then refits the current bitmap. Does
     * nothing while no live bitmap exists.
     */
    public void rotate2(int deg)
    {
        if (iniBitmap != null && !iniBitmap.isRecycled())
        {
            setRotateDegree(deg);
            int pLe = getPaddingLeft();
            int pRi = getPaddingRight();
            int pTp = getPaddingTop();
            int pBt = getPaddingBottom();
            int dwd = getMeasuredWidth() - pLe - pRi;
            int dht = getMeasuredHeight() - pTp - pBt;
            handleRotateEvent(dwd, dht, iniBitmap.getWidth(), iniBitmap.getHeight());
            invalidate();
        }
    }

    public int getRotateDegree()
    {
        return rotateDegree;
    }

    public void setRotateDegree(int rotateDegree)
    {
        this.rotateDegree = rotateDegree;
    }

    public void setShowProgressDialog(boolean b)
    {
        this.ifShowProgressDialog = b;

    }

    /**
     * Saves the cutting rect of the given data only when the shown region is already smaller than
     * the original; otherwise returns false without saving.
     */
    public boolean crop(PictureEditData edl)
    {
        PictureEditTool editT = new PictureEditTool();
        final BaseRect re = editT.getCuttingRect(edl);
        if (WD_ORIG > displayRect.getWidth() || HT_ORIG > displayRect.getHeight())
        {
            savePicture(re, ""+dataPath);
            return true;
        }
        else
        {
            return false;
        }

    }

    /**
     * Invalidates only when the value actually changes.
     */
    public void showAlertIcon(boolean b)
    {
        if (showAlertIcon != b)
        {
            this.showAlertIcon = b;
            invalidate();
        }

    }

    public Rect getContentRect()
    {
        return floatingRect.contentRect.getRect();
    }

    public void setMinCropSize(int m)
    {

        // Passes the minimum crop size straight to the crop rect.
        floatingRect.contentRect.setMinRect(m);
    }

    /**
     * Replaces the crop rect directly and redraws. The crop-range listener is not notified here.
     */
    public void setCropRect(BaseRect brs)
    {
        floatingRect.contentRect.set(brs);
        invalidate();

    }

    public String getRATE_TYPE()
    {
        return RATE_TYPE;
    }

    private void setRATE_TYPE(String ratetype)
    {
        this.RATE_TYPE = ratetype;
    }
    

}
