/*
 * Shows an image file scaled to fit a frame, with EditIDPhotoControleBars drawn over it to choose
 * a crop range, and supports rotation in 90-degree steps and saving the crop. setPath reads the
 * file's aspect ratio, onMeasure sizes the frame, and the first onDraw shows a progress dialog and
 * decodes the image on a CarlHandlerThread with BitmapRegionDecoder. resetContentMatrix then fits
 * the bitmap into the frame. Touches go to the control bars, and on release the crop-range
 * listener receives the size worked out by PictureEditTool. savePicture re-decodes at a requested
 * size on the worker thread, writes a JPEG and reports the path to feedBack. The making flag stops
 * drawing while the worker replaces contentBitmap.
 */
package com.vallenor.mobile.util.images;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Environment;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.vallenor.mobile.util.R;
import com.vallenor.mobile.util.lck.api.AssetsSaver;
import com.vallenor.mobile.util.lck.api.CarlHandlerThread;
import com.vallenor.mobile.util.lck.api.DialogBuilderKodak;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class EditIDPhotoView extends View{
  
   /**
    * Bounds in pixels for the frame width when the width is not measured EXACTLY.
    */
   final int maxWD=900,minWD=200;
   int prevouseDegree;
   int rotateDegree;
   Bitmap contentBitmap;
   Matrix contentMatrix;
   boolean onSave;
   float displayRate;
   Bitmap topBar;
   Bitmap btmBar;
   Bitmap midBar;
   Paint contentPaint;
   private String dataPath="sdcard/baidu/helpss.JPG";
   EditIDPhotoControleBars mControleBars;
   BaseRect displayRect;// to located the cutting area
   Paint p1;
   private ProgressDialog progressDialog;
   CropRangeListener rangeLis;
   EditPictureFeedBack feedBack;
   ReadErro erroLis;
   public  interface ReadErro{
    public void onReadFailed(int errorCode);
  } 
   
 

   public static abstract class CropRangeListener{
    public abstract void onCropRangeChanged(int width,int height);
  } 
   
     
   /**
    * area in which the content is drawn, left of the control bars
    */
   Rect mRect;
   private float mRate=1.5f;

   public EditIDPhotoView(Context context, AttributeSet attrs) {
    super(context, attrs);
    ini();
  }
 
  public EditIDPhotoView(Context context) {
    super(context);
    ini();
  }
  
  public void setPath(String path){
    dataPath=path;
    BitmapFactory.Options op=new BitmapFactory.Options();
    op.inJustDecodeBounds=true;
    BitmapFactory.decodeFile(dataPath, op);
    int bwd=op.outWidth;
    int bht=op.outHeight;
    // Ratio of height to width, e.g. a 3000x4000 image gives 1.333.
    displayRate=bht*1.0f/bwd;
  }
  
  public void setRate(float rate){
    // A zero rate is ignored, so the previous value (1.5 at start) stays.
    if(rate!=0)
      mRate=rate;
  }
  
  public void setPathRate(String path,float rate){
    setPath(path);
    setRate(rate);
  }
 
  boolean measureInDirect;
  @Override
  public void onMeasure(int swd,int sht){
    // drawContent sets measureInDirect, so the first layout measures directly and later layouts
    // reuse the stored frame size.
    if(measureInDirect){
      measureInDirect(swd,sht);
    }else
      measureDirect(swd, sht);
  }
  
  private void measureDirect(int swd,int sht){
    int pwd=MeasureSpec.getSize(swd);
    int pht=MeasureSpec.getSize(sht);
    float mRate=displayRate;
    // After a quarter turn the frame must hold the image on its side, so the ratio is inverted.
    if(rotateDegree==90||rotateDegree==270)
      mRate=1/displayRate;
    log("onMeas:   pwd  "+pwd+" pht  "+pht);
    int mdwd=MeasureSpec.getMode(swd);
    MeasureSpec.getMode(sht);
    // Heights matching the minimum and maximum widths at this ratio; maxHT is also capped by the
    // available height.
    minHT=(int) (minWD*mRate);
    maxHT=(int) (maxWD*mRate);
    maxHT=maxHT<pht?maxHT:pht;
    int minwd,minht;
    int icwd1=btmBar.getWidth();
    int icwd2=topBar.getWidth();
    int mwd;
    if(icwd1>icwd2){
      minwd=icwd1;
    }else{
      minwd=icwd2;
    }
    // The frame is at least as tall as the three bar heights stacked.
    minht=topBar.getHeight()+midBar.getHeight()+btmBar.getHeight();
    mRect.top=midBar.getHeight();
    // EXACTLY gives the frame all the width except the widest bar; otherwise the width is clamped
    // to 200..900, e.g. 1000 available minus a 60 px bar gives 940, clamped to a 900 frame and a
    // 960 view.
    if(mdwd==MeasureSpec.EXACTLY){
      mwd=pwd;
      mRect.right=mwd-minwd;
    }else{
      mwd=pwd-minwd;
      if(mwd<minWD){
        mwd=minwd+minWD;
        mRect.right=minWD;
      }else if(mwd>maxWD){
        mwd=minwd+maxWD;
        mRect.right=maxWD;
      }else{
        mRect.right=mwd;
        mwd=minwd+mwd;
      }
    }
    int mht;
    if(minHT>minht){
        minht=minHT;
    }
    // Half the bottom bar height is reserved below the frame, because that handle is centred on
    // the frame's bottom edge.
    int subIcon=btmBar.getHeight()>>1;
    mht=pht-mRect.top-subIcon;
    // If the height needed at this width fits, the width decides the height; otherwise the height
    // is clamped and the width is derived from it, e.g. a 900 width at 1.333 needs 1200, so with
    // 800 available the frame becomes 800 high and 600 wide.
    int mwdht=(int) (mRect.right*mRate);
    if(mwdht<mht){
      mht=mRect.top+mwdht;
      mRect.bottom=mht;
    }else {
     if(mht<minht){
       mht=mRect.top+minht;
     }else if(mht>maxHT){
       mht=mRect.top+maxHT;
     }else{
       mht=mRect.top+mht;
     }
     mRect.bottom=mht;
     mwd=(int) (mRect.height()/mRate);
     mRect.right=mwd;
     mwd=mwd+minwd;
    }
    mht+=subIcon;
    // Stored for measureInDirect, which rebuilds the frame from these values.
    frmWD=mRect.width();
    frmHT=mRect.height();
    setMeasuredDimension(mwd, mht);
  }
  
  int frmWD,frmHT;
  boolean making;

  /** 
   * measures from the previously measured frame size, swapping width and
   * height when rotated by 90 or 270 degrees; falls back to
   * {@link #measureDirect} when that size does not fit.
   * @param swd
   * @param sht
   */
  private void measureInDirect(int swd,int sht){
    int pwd=MeasureSpec.getSize(swd);
    int rightMag;
    if(topBar.getWidth()>btmBar.getWidth())
      rightMag=topBar.getWidth();
    else 
      rightMag=btmBar.getWidth();
    int pht=MeasureSpec.getSize(sht);
    int subMag=btmBar.getHeight()>>1;
    int topMag=midBar.getHeight();
    int prewd=frmWD;
    int preht=frmHT;
    int mwd,mht;
    // A quarter turn swaps the stored frame width and height.
    if(rotateDegree==0||rotateDegree==180){
      mwd=prewd+rightMag;
      mht=preht+topMag+subMag;
      mRect.right=prewd;
      mRect.bottom=preht+topMag;
    }else{
      mwd=preht+rightMag;
      mht=prewd+topMag+subMag;
      mRect.right=preht;
      mRect.bottom=prewd+topMag;
    }
    // The stored size is used only when it is strictly smaller than the space given in both
    // directions.
    if(pwd>mwd&&pht>mht){
      setMeasuredDimension(mwd, mht);
      making=false;
    }else{
      measureDirect(swd, sht);
    }
  }
  
  private void ini(){
      Resources res=getResources();
      topBar=BitmapFactory.decodeResource(res, R.drawable.topbar);
      btmBar=BitmapFactory.decodeResource(res, R.drawable.btmbar);
      midBar=BitmapFactory.decodeResource(res, R.drawable.midbar);
      mRect=new Rect();
      p1=new Paint();
      p1.setColor(Color.GRAY);
      p1.setStyle(Paint.Style.FILL);
      contentPaint=new Paint();
      contentPaint.setFilterBitmap(true);
      contentPaint.setDither(true);
      mControleBars=new EditIDPhotoControleBars(getContext(), topBar, btmBar, midBar);
      // Decodes for both load and save run on this thread and are queued one after another.
      workingHandler=new CarlHandlerThread("EditIdPhotoView");
      workingHandler.start();
  }
  
  String TAG="EditIDPhotoView:";
  void log(String s){
      Log.e(TAG, s);
  }
  
  public void onDraw(Canvas can){
    // While a save is pending, nothing is drawn.
    if(!onSave){
       drawContent(can);
       mControleBars.draw(can);
    }
  }
  
  boolean loaded;
/** 
 * load and initialize the bitmap load on handler thread
 */
  private void loadBitmap(){
    // Lays the control bars out for the current frame before the decode starts; loaded makes this
    // run once.
    mControleBars.ini(mRect, mRate);
    loaded=true;
    making=true;
    if(dataPath!=null&&new File(dataPath).exists()){
      workingHandler.post(new Runnable() {
        
        @Override
        public void run() {
           loadBitMapImplemention(-1, -1, false);
           dissmissDialog();
        }
      });
     }else{
       // Without an existing file nothing is decoded, error code 0 is reported and the dialog is
       // closed.
       making=false;
       if(erroLis!=null){
         erroLis.onReadFailed(0);
       }
       dissmissDialog();
      }
  }
  
  
  private void loadBitMapImplemention(int pwd,int pht,boolean save){
    int dwd=mRect.width();
    int dht=mRect.height();
    // Explicit target sizes are used only when both are given; -1 means use the frame size.
    if(pwd!=-1&&pht!=-1){
      dwd=pwd;dht=pht;
    }
    // A quarter turn is applied by the matrix, so the bitmap itself is decoded at the swapped
    // size.
    if(rotateDegree==90||rotateDegree==270){
      int temp=dwd;
      dwd=dht;dht=temp;
    }
    BitmapFactory.Options op=new BitmapFactory.Options();
    op.inJustDecodeBounds=true;
    BitmapFactory.decodeFile(dataPath, op);
    int bwd=op.outWidth;
    int bht=op.outHeight;
    // When a displayRect is set, only that region of the file is sized and decoded.
    if(displayRect!=null){
      bwd=displayRect.right-displayRect.left;
      bht=displayRect.bottom-displayRect.top;
    }
    float rate=.99f;
    op.inSampleSize=ImageUtils.getInSampleSize(rate, dwd,dht,bwd,bht,false,false);
    op.inJustDecodeBounds=false;
    BitmapRegionDecoder db;
    try {
      db = BitmapRegionDecoder.newInstance(dataPath, true);
    } catch (IOException e) {
      e.printStackTrace();
      making=false;
      if(erroLis!=null){
        erroLis.onReadFailed(0);
      }
      return;
    }
    if(displayRect==null)
      displayRect=new Rect(0,0,bwd,bht);
    contentBitmap=db.decodeRegion(displayRect.parseRect(), op);
    // If the region decodes to null, the default thumbnail is shown instead.
    if(contentBitmap==null){
      contentBitmap=BitmapFactory.decodeResource(getResources(), R.drawable.default_thumb);
    }
    resetContentMatrix();
    if(save){
      handleSaveAction();
    }else
      handleDrawAction();
    // This runs on the worker thread, so drawing is re-enabled and the redraw is requested with
    // postInvalidate.
    making=false;
    postInvalidate();
  }
  
  /**
   * get the sample size 
   */
  private int getInSampleSize(float sampleRate){
    // Rounds the reciprocal of the rate to a sample size of at least 1, preferring the next
    // integer when its quotient is closer to 1 and above 0.85; e.g. 0.35 gives 2.857, qh 0.952, so
    // 3, but 0.4 gives 2.5, qh 0.833, so 2.
    float sdif=1/sampleRate;
    int a=(int) sdif;
    if(a==0)a=1;
    float dif= (float) (sdif-a>0?sdif:0);
    if(dif!=0){
        int a2=a+1;
        float qw=sdif/a,qh=sdif/a2;
        float dif1=Math.abs(qw-1),dif2=Math.abs(qh-1);
        if(dif2<dif1&&qh>.85f)
          return a2;
        else return a;
    }
    return a;
  }
  

 private void handleRotateEventa(Matrix matrix){ 
   // A half turn, or no change, only rotates the matrix about the view centre; a quarter turn
   // swaps the target size and needs a fresh decode.
   int abs=Math.abs(rotateDegree-prevouseDegree);
   if(abs==180||abs==0){
     int wd=getMeasuredWidth()>>1,ht=getMeasuredHeight()>>1;
     if(abs==180){
       matrix.postRotate(abs, wd,ht);
       prevouseDegree+=abs;
       prevouseDegree%=360;
     }
   }else{
      making=true;
      workingHandler.post(new Runnable() {
      @Override
      public void run() {
        loadBitMapImplemention(-1, -1, false);
    }});
   }
 }
 

/**
  * called after the bitmap has been reloaded for saving
  */
 private void handleSaveAction(){

 }
 
 /**
  *  called after the bitmap has been reloaded for display
  */
  private void handleDrawAction(){
 
  }

 

  private void drawContent(Canvas can){
    // From now on layouts reuse the measured frame size.
    measureInDirect=true;
    if(!loaded){
      showProgressDialog();
      loadBitmap();
    }else if(resetMatrix){
      log(" i am rest matrix ...");
      mControleBars.ini(mRect, mRate);
      resetContentMatrix();
    }
    // The bitmap is drawn only when no decode is running, offset to the frame's corner.
    if(contentBitmap!=null&&!making){
      can.save();
      
       can.translate(mRect.left, mRect.top);
      can.drawBitmap(contentBitmap, contentMatrix, contentPaint);
      can.restore();
    }
  }

  
  public boolean onTouchEvent(MotionEvent event){
    boolean b=mControleBars.onTouchEvent(event);
    if(b){
      invalidate();
      // The crop range is reported only when a drag ends, not on every move.
      if(event.getAction()==MotionEvent.ACTION_UP){
        handleCropeRangeChange();
      }
    }
    // Every event is consumed so the gesture keeps reaching this view.
    return true;
   }
   
  
  public void rotate(int degree){
    // Adding 360 keeps the angle non-negative, e.g. 0 plus -90 gives 270 % 360 = 270.
    rotateDegree+=degree+360;
    rotateDegree%=360;
    resetMatrix=true;
    // The frame's aspect ratio changes with the rotation, so layout and matrix are both redone.
    requestLayout();
    invalidate();
  }
  
  boolean resetMatrix;

  private void resetContentMatrix(){
    resetMatrix=false;
    if(contentMatrix!=null){
      contentMatrix.reset();
    }else contentMatrix=new Matrix();
    if(contentBitmap==null)
      return;
    int bwd=contentBitmap.getWidth();
    int bht=contentBitmap.getHeight();
    int dwd,dht;
    if(rotateDegree==0||rotateDegree==180){
      dwd=mRect.width();
      dht=mRect.height();
    }else{
      dht=mRect.width();
      dwd=mRect.height();
    }

    float sx=dwd*1.0f/bwd;
    float sy=dht*1.0f/bht;
    // The smaller scale fits the whole bitmap, e.g. 300x400 in a 600x600 frame gives sx 2, sy 1.5,
    // so 450x600 with le 75 and tp 0.
    float sc=sx<sy?sx:sy;
    int nwd=(int) (bwd*sc);
    int nht=(int) (bht*sc);
    contentMatrix=null;
    contentMatrix=new Matrix();
    contentMatrix.preScale(sc, sc);
    int le=dwd-nwd>>1,tp=dht-nht>>1;
    switch (rotateDegree) {
    case 0:
      contentMatrix.postTranslate(le, tp);
      prevouseDegree=0;
      break;
    case 90:
      // Rotating about the origin moves the image to negative x, so translating by nht brings it
      // back, offset by tp across and le down.
      contentMatrix.preRotate(90);
      contentMatrix.postTranslate(tp+nht, le);
      prevouseDegree=90;
      break;
    case 180:
      contentMatrix.preRotate(180);
      contentMatrix.postTranslate(le+nwd, tp+nht);
      prevouseDegree=180;
      break;
    case 270:
      contentMatrix.preRotate(270);
      contentMatrix.postTranslate(tp, le+nwd);
      prevouseDegree=270;
      break;

    default:
      break;
    }
    // Runs after every refit, including on the worker thread, which is why the listener call is
    // posted.
    handleCropeRangeChange();
  }

  int minHT;

  int maxHT;
  
  public   void setFeedBack(EditPictureFeedBack back){
      feedBack=back;
  }
  
     public void savePicture(final int dwd,final int dht){
       // With no bitmap loaded the save is reported at once with a null path.
       if(contentBitmap==null){
            // this is erro
         if(feedBack!=null)
         feedBack.onSaveFinished(null, null);
       }else{
         showProgressDialog();
         onSave=true;
         Runnable run=new Runnable() {
          @Override
          public void run() {
            mySave(dwd, dht);
          }
        };
        workingHandler.post(run);
       }
    }
     
    private void mySave(final int dwd,final int dht){
      if(contentBitmap!=null&&!contentBitmap.isRecycled()){
        // The displayed bitmap is released before re-decoding at the requested size, to limit
        // memory use during the save.
        contentBitmap.recycle();
      }
      loadBitMapImplemention(dwd, dht, true);
      final String mPath=save();
      dissmissDialog();
      if(feedBack!=null){
        feedBack.onSaveFinished(null, mPath);
      }
    }
    
    
    private String save() {
      String mPath = null;
      // Returns null when storage is not mounted, the bitmap is missing, no temp file is created
      // or the file cannot be opened.
      if (!Environment.getExternalStorageState().equals(
          Environment.MEDIA_MOUNTED)) {
        showToast(R.string.txt_save_edit_picture_sdcard_not_available);
      }else if (contentBitmap == null || contentBitmap.isRecycled()) {
        showToast(R.string.txt_save_edit_picture_bitmap_not_exist);
      }else {
        File fl=AssetsSaver.getInstance().creatTempFile(getContext(), ".jpg");
        if(fl==null)
          return null;
        mPath=fl.getAbsolutePath();
        FileOutputStream fou;
        try {
          fou = new FileOutputStream(fl);
          contentBitmap.compress(Bitmap.CompressFormat.JPEG, 100,fou);
          try{
          fou.close();
          }catch (IOException e) {
            e.printStackTrace();
          }
        }catch (FileNotFoundException e) {
          e.printStackTrace();
          showToast(R.string.txt_save_edit_picture_save_erro);
          mPath = null;
        }  
      }
      return mPath;
    }
    
    public boolean isInDomain(){
      return mControleBars.isInDomain();
    }
  
    public PictureEditData getPictureEditData(){
     PictureEditData data=new PictureEditData();
     data.path=dataPath;
     // These fields refer to the control bars' own rect objects, so later drags change this data
     // too.
     data.parent=mControleBars.mRect;
     data.content=mControleBars.mDispalyRect;
     data.rotateDegree=rotateDegree;
     data.disPalyRect=displayRect;
      return data;
    }
    public void setDisplayRect(BaseRect rec,boolean reload){
      // Stored only; it takes effect at the next decode.
      displayRect=rec;
   }
    
    public void setCropRangeListener(CropRangeListener lis){
      rangeLis=lis;
    }
    
    private void handleCropeRangeChange(){
       if(rangeLis!=null){
         PictureEditTool editT=new PictureEditTool();
         final PictureEditData editD=getPictureEditData();
         final BaseRect re=editT.getCuttingRect(editD);
         if(re!=null){
           // Posted so the listener always runs on the UI thread; nothing is sent when
           // getCuttingRect returns null.
           post(new Runnable() {
            @Override
            public void run() {
              rangeLis.onCropRangeChanged(re.getWidth(), re.getHeight());
            }
      
          });
         }
        
       }
    }
  CarlHandlerThread workingHandler;
  

  public void recycle() {
    if (contentBitmap != null && !contentBitmap.isRecycled()) {
      contentBitmap.recycle();
      contentBitmap = null;
    }
    contentMatrix = null;
    // The worker is stopped and cleared, so loading or saving must not start after this.
    workingHandler.quit();
    workingHandler = null;
  }
  
  private void showProgressDialog(){
     // An already showing dialog is reused; the new one is indeterminate and cannot be cancelled.
     if(progressDialog==null||!progressDialog.isShowing())
       progressDialog=ProgressDialog.show(getContext(), null, null,true, false);
  }
  private void dissmissDialog(){
    if(progressDialog!=null&&progressDialog.isShowing())
      progressDialog.dismiss();
    progressDialog=null;
  }
  private String getString(int id) {
    return getContext().getString(id);
  }
  
  public void showToast(int sid) {
    DialogBuilderKodak.showToast(getHandler(), getContext(),
        Toast.LENGTH_SHORT, sid, 6000);
  }
  
  public void setReadErrolistener(ReadErro ls){
    erroLis=ls;
  }
}
