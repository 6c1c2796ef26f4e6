/*
 * Draws three draggable handles (top, bottom and middle) with guide lines over a content area, and
 * moves them by touch while keeping the display rectangle mDispalyRect in step with them. The
 * constructor checks the handle bitmaps, ini lays the handles and display rectangle out from the
 * area and a height-to-width rate, draw paints them, and onTouchEvent picks a handle on press and
 * drags it through onMove. ini must run before draw or touch handling because it sets mRect and
 * mRate.
 */
package com.vallenor.mobile.util.images;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;

import com.vallenor.mobile.util.R;

public class EditIDPhotoControleBars{
 
  public static final int TOP = 1;
  public static final int MID = 2;
  public static final int BTM = 3;
  /**
   * Holds TOP, MID or BTM while a handle is dragged and -1 after release; it is 0 before the first
   * touch.
   */
  int mTouching;
  Paint mPaint;
  Rect mTop;
  Rect mBt;
  Rect mMid;
  Rect mRect;
  boolean isvalid;
  Bitmap topBar;
  Bitmap btmBar;
  Bitmap midBar;
  Drawable lineOnTouch;
  Drawable line;
  Drawable lineRange;
  Rect mDispalyRect;
  float mRate;
  public EditIDPhotoControleBars(Context con,Bitmap topBitmap,Bitmap btmBitmap,Bitmap midBitmap){
    topBar=topBitmap;
    btmBar=btmBitmap;
    midBar=midBitmap;
    // Valid only when all three bitmaps exist and are not recycled; otherwise the handle rects,
    // drawables and display rectangle are never created and draw paints nothing.
    isvalid=true;
    if(topBar!=null&&!topBar.isRecycled()){
      
    }else{
      isvalid=false;
    }
    if(btmBar!=null&&!btmBar.isRecycled()){
      
    }else{
      isvalid=false;
    }if(midBar!=null&&!midBar.isRecycled()){
      
    }else{
      isvalid=false;
    }
    mPaint=new Paint();
    if(isvalid){
      mTop=new Rect(0,0,topBar.getWidth(),topBar.getHeight());
      mBt=new Rect(0,0,btmBar.getWidth(),btmBar.getHeight());
      mMid=new Rect(0,0,midBar.getWidth(),midBar.getHeight());
      line=con.getResources().getDrawable(R.drawable.edit_pic_line);
      lineOnTouch=con.getResources().getDrawable(R.drawable.edit_pic_line_on);
      lineRange=con.getResources().getDrawable(R.drawable.edit_pic_line_range);
      mDispalyRect=new Rect();
    }
    // Created whether or not the bitmaps are valid, because onTouchEvent always writes to it.
    last = new PointF();
  }
  
  public void ini(Rect rec,float rate){
    mRect=rec;
    mRate=rate;
    // Centres the middle handle on the area, e.g. left 0 and right 400 give mid 200, so a 40 px
    // wide bar spans 180..220 from the top down to rec.bottom.
    int mid=(rec.left+rec.right)>>1;
    mMid.set(mid-midBar.getWidth()/2, 0,midBar.getWidth()/2+mid, rec.bottom);
    int mwd=mRect.width();
    int mht=mRect.height();
    // Height the display rectangle would need at full width; e.g. width 400 at rate 1.5 needs 600,
    // and if the area is only 500 high the width shrinks to 500/1.5 = 333 and the display spans
    // the full height.
    int dht=(int) (mwd*rate);
    int halfHTt=topBar.getHeight()>>1;
    int halfHTB=btmBar.getHeight()>>1;
    if(dht>mht){
      mwd=(int) (mht/rate);
      // Each side handle is centred vertically on its edge by starting half its height above it.
      mTop.set(0, rec.top-halfHTt, rec.right+topBar.getWidth(),rec.top+halfHTt);
      mBt.set(0, rec.bottom-halfHTB,rec.right+btmBar.getWidth() , rec.bottom+halfHTB);
      mDispalyRect.setCenter(mid, mwd);
      mDispalyRect.setTopBtm(rec.top, rec.bottom);
    }else{
      // Splits the spare height evenly, e.g. area 700 high and dht 600 give a margin of 50 above
      // and below the display rectangle.
      int mag=(mht-dht)>>1;
      int top;
      mDispalyRect.top=rec.top+mag;
      top=mDispalyRect.top-halfHTt;
      mTop.set(0,top , rec.right+topBar.getWidth(),topBar.getHeight()+top);
      mDispalyRect.bottom=rec.bottom-mag;
      top=mDispalyRect.bottom-halfHTB;
      mBt.set(0,top,rec.right+btmBar.getWidth() ,topBar.getHeight()+top);
      mDispalyRect.setCenter(mid, mwd);
    }
  }
  public void setLocation(int center,int TP){
    
  }
  public void setLocation(int left,int top,int right,int bottom,int TP){
    switch (TP) {
    case TOP:
      mTop.set(left, top, right, bottom);
      break;
    case MID:
      mMid.set(left, top, right, bottom);
      break;
    case BTM:
      mBt.set(left, top, right, bottom);
      break;
    default:
      break;
    }

  }
  public void draw(Canvas can){
    if(isvalid){
       // top and btm
    can.drawBitmap(topBar, mRect.right, mTop.top, mPaint);
    can.drawBitmap(btmBar, mRect.right, mBt.top, mPaint);
    can.drawBitmap(midBar, mMid.left, mMid.top, mPaint);
    // Each guide line is 4 px thick and runs from the handle's midpoint - 2 to its midpoint + 2.
    int twd=2;
    int twd2=4;
    int tp,bt,le,ri;
    Drawable line;
    if(mTouching==MID){
       line=lineOnTouch;
    }else line=this.line;
    
    le=mMid.midHoriz()-twd;
    ri=le+twd2;
    line.setBounds(le, mRect.top, ri, mRect.bottom);
    line.draw(can);
    if(mTouching==TOP){
       line=lineOnTouch;
    }else line=this.line;
    tp=mTop.midVert()-twd;
    bt=tp+twd2;
    line.setBounds(mRect.left, tp,mRect.right,bt);
    line.draw(can);
    if(mTouching==BTM){
       line=lineOnTouch;
    }else line=this.line;
    tp=mBt.midVert()-twd;
    bt=tp+twd2;
    line.setBounds(mRect.left, tp,mRect.right,bt);
    line.draw(can);
    // The range outline is shown only while a handle is being dragged.
    if(mTouching!=-1){
      lineRange.setBounds(mDispalyRect.left, mDispalyRect.top, mDispalyRect.right, mDispalyRect.bottom);
      lineRange.draw(can);
    }
    }
  

  }
 
  PointF last;
  
  /**
   * Returns false when no handle is grabbed, so the caller can skip redrawing; ACTION_UP returns
   * true without updating last.
   */
  public boolean onTouchEvent(MotionEvent event) {
    float x = event.getX(), y = event.getY();
    boolean result=true;
    switch (event.getAction()) {
    case MotionEvent.ACTION_DOWN:
      mTouching = getTouching(x, y);
      break;
    case MotionEvent.ACTION_UP:
      mTouching = -1;
      return result;
    case MotionEvent.ACTION_MOVE:
      if (mTouching != -1) {
        onMove(x, y);
      }
      break;
      
    }
    // last must be updated after onMove, because onMove measures the drag as the distance from it.
    last.set(x, y);
    if(mTouching==-1){
      result=false;
    }
    return result;
  }
  private int getTouching(float x,float y){
    // Checks run in the order top, middle, bottom, so the top handle wins where rects overlap.
    if(mTop.isWithinBounds(x, y)){
      return TOP;
    }else if(mMid.isWithinBounds(x, y))
      return MID;
    else if(mBt.isWithinBounds(x, y)){
      return BTM;
    }
    return -1;
  }
  private void onMove(float x, float y){
    float xd = x - last.x;
    if(mTouching==MID){
      int dx=(int) (xd);
      // The drag is first limited by tryMoveX against mRect, then the same value moves both the
      // handle and the display rectangle, so they stay aligned.
      dx=mDispalyRect.tryMoveX(dx, mRect);
      mMid.moveX(dx);
      mDispalyRect.moveX(dx);
    }else if(mTouching==TOP){
      float yd=y-last.y;
      int ret=(int) (yd);
      // Keeps the top handle above the bottom one, e.g. mTop.bottom 100, mBt.top 110 and a drag of
      // +30 give ret 10.
      if(ret+mTop.bottom>mBt.top){
        ret=mBt.top-mTop.bottom;
      }
      // tryDyAutoX may reduce ret further; the handle and the rectangle then move by that same
      // amount.
      ret=mDispalyRect.tryDyAutoX(ret, 0, mRate, mRect);
      mTop.moveY(ret);
      mDispalyRect.dyAutoX(ret, 0, mRate);
    }else if(mTouching==BTM){
      float yd=y-last.y;
      int ret=(int) (yd);
      if(mBt.top+ret<mTop.bottom){
        ret=mTop.bottom-mBt.top;
      }
      ret=mDispalyRect.tryDyAutoX(0,ret , mRate, mRect);
      mBt.moveY(ret);
      mDispalyRect.dyAutoX(0, ret, mRate);
    }

  }
  
  /**
   * True when the display rectangle is within 10 px of the area in both width and height, e.g.
   * 400x600 against 395x592.
   */
  public boolean isInDomain(){
    int pwd=mRect.width(),cwd=mDispalyRect.width();
    int pht=mRect.height(),cht=mDispalyRect.height();
    return Math.abs(pwd-cwd)<10&&Math.abs(pht-cht)<10;
  }
  
}
