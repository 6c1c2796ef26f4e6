/*
 * Tracks a stacked list of CLRect items and turns touch input into drag, pinch-scale and rotate
 * changes on the touched item, plus a timed move-and-scale animation and a popup action bar. A
 * down event hit-tests from the list head, moves the hit item to the head and keeps it in mRec.
 * One-finger moves are forwarded to that item. Two-finger moves build ma from the base transform
 * saved in matmp and LT, then push the new corner, bounding box and matrix back to the item.
 * startAnimation seeds matmp and a Scroller, computScroll must be called repeatedly to step it,
 * and touches are ignored until it ends.
 */
package com.vallenor.mobile.util.images;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.util.FloatMath;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.PopupWindow;
import android.widget.Scroller;

import java.util.Iterator;
import java.util.LinkedList;

public class CLActionControler {
    PopupWindow ppo;
    public CLActionControler(Context con)
    {
        sc = new Scroller(con);
        rects = new LinkedList<CLRect>();
        directSt = new PointF();
        directTmp = new PointF();
        ma = new Matrix();
        matmp = new Matrix();
        pm.setColor(Color.YELLOW);
        pm.setStyle(Paint.Style.FILL);
        // 0xFFFF sets the move, scale and rotate bits tested by isActionSupported, so all three
        // actions start enabled.
        mSACS = 0xFFFF;
    }
    
    /**
     * Replaces the whole list with the array's items in array order, so index 0 becomes the front
     * item that getTouching tests first. Only a non-null array marks the order as changed and
     * rebuilds ids.
     */
    public void add(CLRect[] rec){
        if(rects != null)
        {
            rects.clear();
        }
        if(rec != null)
        {
            for( CLRect re : rec)
            {
                rects.add(re);
            }
            posiChanged = true;
            getIDS();
        }
    }
    /**
     * Target of the running animation, read on every computScroll step and by abordAnimation for
     * the final left-top.
     */
    private AnimationData amd; 
    /**
     * Needs mRec already chosen by a down event or rotate(). Its current corner, degree and scale
     * form the base transform matmp = translate(LT)·rotate(deg)·scale(scl), which each animation
     * step starts from.
     */
    public void startAnimation(AnimationData data)
    {
        amd = data;
        if(data != null)
        {
            int deg = mRec.getDegree();
            float scl = mRec.getScale();
            log("scale bf ani:----------------"+scl +"   "+amd.scale);        
            Point pf = mRec.getLeftTop();
            LT.set(pf.x, pf.y);
            matmp.setTranslate(LT.x, LT.y);
            matmp.preRotate(deg);
            matmp.preScale(scl, scl);
         
            // Offset from the item's current left-top to the target point: for a corner at (50,80)
            // and a target at (150,30) it is (100,-50).
            distance.set(data.point.x - pf.x, data.point.y - pf.y);
            // The Scroller only supplies progress: x runs from 0 to SCMX (100) over 800 ms, and
            // computScroll reads it as a percentage.
            sc.startScroll(0, 0, 100, 0, 800);
            mRec.onScrolling(true, 0, null);
            onScrolling = true;
        }
    }
    
    final int SCMX = 100;
    /**
     * Stops the scroller and puts the item's left-top exactly on the target point, overriding the
     * truncated corner set by the last computed frame.
     */
    public void abordAnimation(){
        sc.abortAnimation();
        if(mRec != null && amd != null)
        {mRec.setLeftTop(amd.point.x, amd.point.y);}
        
    }
    
    Paint pm = new Paint();
    Scroller sc;
    int mDegree;
    float mScale;
    long dnTime;
    /**
     * Item being manipulated. It is set by a down event or rotate() and cleared when an animation
     * finishes.
     */
    CLRect mRec;
    /**
     * Touch offset from the hit item's corner in its unrotated frame, recorded by getTouching and
     * used to relocate the up event.
     */
    PointF dn = new PointF();
    /**
     * Finger spread at the start of a two-finger gesture. -1 means no pinch is in progress, and
     * handleScaleRotate divides by this value.
     */
    float start_dest;
    /**
     * Set once a second finger has been used, so the up event is not forwarded to the item as the
     * end of a drag.
     */
    boolean zoom;
    
  public  void addMovement(MotionEvent ev)
    {
        // Input is dropped while an animation runs, so a touch cannot change the same item that
        // computScroll is moving.
        if(onScrolling)
        {
           return;
        }
        int ac = ev.getAction();
        log("add movement: "+ev.getX() + "   "+ev.getY());
        
        switch (ac) {
        case MotionEvent.ACTION_DOWN:    
            zoom = false;
            start_dest = -1;
            mRec = getTouching(ev.getX(),ev.getY());
            if(mRec != null)
            {
                // Putting the hit item at the list head makes it the first one getTouching tests
                // and the last id in getIDS, which is the front of the stack.
                rects.remove(mRec);
                rects.addFirst(mRec); 
                posiChanged = true; 
                mRec.onTouchEvent(ev);
            }
            dnTime = System.currentTimeMillis();
            isClick = true;
            
            break;
        case MotionEvent.ACTION_UP:
            // A press counts as a click only if it is released within 200 ms. Movement alone does
            // not clear isClick.
            if(System.currentTimeMillis() - dnTime >200) isClick = false;
            if(mRec != null)
            {
                if(zoom){
                    mRec.getScale();
                    mRec.getDegree();}
                else{
                    ev.setLocation(dn.x, dn.y);
                    mRec.onTouchEvent(ev);}
            }
            break;
        case MotionEvent.ACTION_MOVE:
            onMoveTouchEvent(ev);
            break;
        }
    }
  /**
   * Walks the list from the front and returns the first item whose box contains the point, or
   * null. Each item's content corners are mapped through translate(left-top)·rotate·scale. The
   * corners and the touch point are then rotated back by -deg about the origin, so the box is
   * axis-aligned again and a plain range test works. matmp and LT are left holding the transform
   * of the last item examined; on a hit that is the returned item, which a following pinch uses as
   * its base.
   */
  private CLRect getTouching(float x,float y)
  {
      log("-----get touching------" +x+"  "+y);
      Matrix mm = new Matrix();
      Iterator<CLRect> iterator = rects.iterator();
      CLRect rect;
      
      while(iterator.hasNext())
      {
          rect =  iterator.next();
          log("[stt-----------------------");
          
          Point lt = rect.getLeftTop() ;
          LT.set(lt.x, lt.y);
          int deg = rect.getDegree();
          float scl = rect.getScale();
          matmp.setTranslate(LT.x, LT.y);
          matmp.preRotate(deg);
          matmp.preScale(scl, scl);
          Point cnt   = rect.getContentWDHT();
          log("LT:"+lt.x+"  "+lt.y +" cnt?null  "+(cnt == null));
          // An item without a content size ends the whole search with no hit, even if items behind
          // it would match.
          if(cnt == null)
          {
              return null;
          }
          log(deg+"   "+scl+"  "+cnt.x+"   "+cnt.y);
          float ars[] = new float[]{
                0,0,
                cnt.x,0,
                0,cnt.y,
                cnt.x,cnt.y,
                0,0};
          
          matmp.mapPoints(ars);
          log("position:"+ ars[0]+"  "+ars[1]);
          
          mm.setRotate(-deg);
          // The last pair holds the touch point, so the same inverse rotation is applied to it.
          ars[8]=x;ars[9]=y;
          mm.mapPoints(ars);
          float dx = ars[8], dy = ars[9];
          log(ars[0]+" "+ars[1]+" "+ars[2]+" "+ars[3]+" "+ars[4]+" "+ars[5]+" "+ars[6]+" "+ars[7]+" "+ars[8]+" "+ars[9]+" ");
          // The bounds are strict, so a point exactly on an edge is not a hit. With degree 0,
          // scale 1, corner (10,20) and content 100×50, the box runs from (10,20) to (110,70). A
          // touch at (60,40) then hits and dn becomes (50,20).
          if(dx > ars[0] && dx < ars[2] && dy > ars[1] && dy < ars[5])
          {
              log("&&&&&&&  FOUND IT  &&&&&&");
              dn.set(dx-ars[0], dy-ars[1]);
              return rect;
          }
          
          log("-----------------------edd]");
      }
      
      return null;
  }
  boolean onScrolling;
  Point distance = new Point();
  boolean posiChanged=true ;
  /**
   * Steps the animation started by startAnimation and must keep being called until onScrolling
   * turns false. Each step rebuilds ma from matmp, scales it about LT and translates it by a share
   * of distance. The item's corner and bounding box are then derived from the four mapped content
   * corners.
   */
  public void computScroll()
  {
       if (sc.computeScrollOffset()) {
           int cs = sc.getCurrX();
           // Last frame: applies the full target scale and offset, gives the item its final
           // combined scale with the finished flag, snaps it to the target and releases mRec.
           if(cs == SCMX){
               float scl = amd.scale;
               ma.set(matmp);
               ma.postScale(scl,scl,LT.x,LT.y);
               ma.postTranslate(distance.x, distance.y);
               
               Point CNT = mRec.getContentWDHT();
               float[] src = new float[]{0,0,CNT.x,0,0,CNT.y,CNT.x,CNT.y};
               float[] dst = new float[src.length];
               ma.mapPoints(dst, src);
              
              // The lengths of the mapped top and left edges give the on-screen width and height
              // after rotation and scale.
              int ddx = (int) (dst[2] - dst[0]), ddy = (int) (dst[3] - dst[1]);
              int readlX = (int) android.util.FloatMath.sqrt(ddx * ddx + ddy * ddy);//width
               
              ddx = (int) (dst[4] - dst[0]); ddy = (int) (dst[5] - dst[1]);
              int readlY =(int) android.util.FloatMath.sqrt(ddx * ddx + ddy * ddy);//height
          
              float []src1 = mRec.getInMapping(readlX, readlY);
              Matrix man = new Matrix() ;
              man.setRotate(mRec.getDegree());
              man.postTranslate(dst[0], dst[1]);
              man.mapPoints(src1);
              mRec.setLeftTop((int)dst[0], (int)dst[1]);
              // The min and max of the four mapped corners, truncated to int, form the
              // axis-aligned bounding box passed to setO.
              int left =  getMaximun(dst[0]    ,dst[2],-1);left = getMaximun(left, dst[4], -1);left=getMaximun(left,dst[6],-1);
               int top =  getMaximun(dst[1]    ,dst[3],-1);top = getMaximun(top, dst[5], -1);top = getMaximun(top,dst[7],-1);
               int ri =  getMaximun(dst[0]    ,dst[2],1);ri = getMaximun(ri, dst[4], 1);ri=getMaximun(ri,dst[6],1);
               int bt =  getMaximun(dst[1]    ,dst[3],1);bt = getMaximun(bt, dst[5], 1);bt = getMaximun(bt,dst[7],1);
               log("new outer man&&&&&&&&&&&&&:"+left+"  "+top+"  "+ri+"  "+bt);               
          
               mRec.setO(left, top, ri, bt);
               
               log("scale ani end :---------------------****"+scl);
               
               
               // Shifting by the box's top-left makes ma map content into box-local coordinates.
               ma.postTranslate(-left, -top);
               // The final scale is the target factor times the item's current scale.
               mRec.onScrolling(false, scl*mRec.getScale(), this.ma);
               onScrolling = false;
               abordAnimation();
               mRec = null;
               return;
           }
           
           // Progress is linear. With cs 40, distance (100,-50) and target scale 0.5, the step
           // offset is (40,-20) and the scale is 1-(1-0.5)*0.4 = 0.8.
           float rate = cs*1.0f/100;
           int dx = (int)(distance.x*rate),dy = (int)(distance.y * rate);
           float scl = 1 - (1- amd.scale)*rate;
           ma.set(matmp);
           ma.postScale(scl,scl,LT.x,LT.y);
           ma.postTranslate(dx, dy);
           
           Point CNT = mRec.getContentWDHT();
          float[] src = new float[]{0,0,CNT.x,0,0,CNT.y,CNT.x,CNT.y};
          float[] dst = new float[src.length];
          ma.mapPoints(dst, src);
         
         int ddx = (int) (dst[2] - dst[0]), ddy = (int) (dst[3] - dst[1]);
         int readlX = (int) android.util.FloatMath.sqrt(ddx * ddx + ddy * ddy);//width
          
         ddx = (int) (dst[4] - dst[0]); ddy = (int) (dst[5] - dst[1]);
         int readlY =(int) android.util.FloatMath.sqrt(ddx * ddx + ddy * ddy);//height
     
         float []src1 = mRec.getInMapping(readlX, readlY);
         Matrix man = new Matrix() ;
         man.setRotate(mRec.getDegree());
         man.postTranslate(dst[0], dst[1]);
         man.mapPoints(src1);
         mRec.setLeftTop((int)dst[0], (int)dst[1]);
         int left =  getMaximun(dst[0]    ,dst[2],-1);left = getMaximun(left, dst[4], -1);left=getMaximun(left,dst[6],-1);
          int top =  getMaximun(dst[1]    ,dst[3],-1);top = getMaximun(top, dst[5], -1);top = getMaximun(top,dst[7],-1);
          int ri =  getMaximun(dst[0]    ,dst[2],1);ri = getMaximun(ri, dst[4], 1);ri=getMaximun(ri,dst[6],1);
          int bt =  getMaximun(dst[1]    ,dst[3],1);bt = getMaximun(bt, dst[5], 1);bt = getMaximun(bt,dst[7],1);
          log("new outer man:>>>>>>>>"+left+"  "+top+"  "+ri+"  "+bt);               
          
          mRec.setO(left, top, ri, bt);
           
          ma.postTranslate(-left, -top);
          mRec.onScrolling(true, 0, this.ma);
          onScrolling = true;
          }
       
   }
  
   public CLRect getTouchingRect()
   {
       return mRec != null?mRec:null;
   }
   
   public boolean isShowing(){
       return ppo!=null&&ppo.isShowing();
   }
   
   /**
    * Shows v in a popup along the top edge of rect, which is given in parent's coordinates. v is
    * measured against rect's size in unspecified mode. The popup takes rect's width, or the
    * measured width plus 100 if that is larger, and any extra width is split equally on both
    * sides.
    */
   public void showActionBar(View v,View parent, Rect rect)
   {
        int wd  = rect.width();
        int ht = rect.height();
        int swd = View.MeasureSpec.makeMeasureSpec(wd, 0), sht = View.MeasureSpec.makeMeasureSpec(ht, 0);
        v.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        v.measure(swd, sht);
        
        int minwd = (int) ( v.getMeasuredWidth() + 100);
        int dwd = rect.width();
        int dleft = rect.left;
        // For rect left 200, width 80 and a measured width of 120, minwd is 220, so the popup
        // starts at 200 - 70 = 130 with width 220.
        if(dwd<minwd)
        {
            dleft = (minwd-dwd)/2;
            dwd = minwd;
            dleft = rect.left - dleft;
        }
        if(ppo == null)
        {
            ppo = new PopupWindow(parent.getContext());
            ppo.setFocusable(false);
            ppo.setBackgroundDrawable(new BitmapDrawable());
        }
        

        ppo.setWidth(dwd);
        ppo.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        ppo.setContentView(v);
        ppo.setFocusable(false);
        ppo.setOutsideTouchable(false);
        // The position is set only when the popup is first shown. A popup that is already visible
        // just gets update().
        if (!ppo.isShowing()) {
            int vas[] = new int[2];
            // Parent's window coordinates turn rect's parent-relative offsets into a position for
            // showAtLocation.
            parent.getLocationInWindow(vas);
            ppo.showAtLocation(parent, Gravity.TOP | Gravity.LEFT, vas[0]+dleft, vas[1] + rect.top + 1);
        } else
            ppo.update();
   }
   
   public void dismissActionBar()
   {
       // Dropping the window here makes the next showActionBar create a fresh one.
       if(isShowing()){ppo.dismiss();ppo = null;}
   }
   
   boolean isClick; public boolean isvalidClick(){return isClick;}
   
   int [] ids; 
  
   /**
    * Returns item ids ordered back to front, cached until the list order changes. The list head is
    * the front, so it is written last: a list [A, B, C] gives {C.id, B.id, A.id}.
    */
   public int[] getIDS(){
       if(!posiChanged)
       {return ids;}
       posiChanged = false;
       int sz = rects.size();
       ids = new int[sz];
       int lst = sz -1;
       CLRect cl;
       for(int i=0;i<sz;i++)
       {
           cl = rects.get(i);
           ids[lst-i] = cl.getId();
       }
       return ids;
   }
   
    /**
     * matmp holds the base transform from the start of a gesture or animation. ma is rebuilt from
     * it on every step, so scale and rotation are always relative to that start and do not
     * accumulate per event.
     */
    Matrix ma;Matrix matmp;
    LinkedList<CLRect> rects;
   /**
    * With one finger, the item is dragged if moving is supported. With two fingers, the first move
    * records the midpoint, the starting finger vector and the spread. Later moves measure spread
    * and twist against those values and apply them through handleScaleRotate.
    */
   public void onMoveTouchEvent(MotionEvent ev)
   {
       log("onMove");
       if(mRec == null)
       {
           log("mRect is null");
           return;
       }
       int point = ev.getPointerCount();
        if (point == 1) {
            Point pnf = mRec.getLeftTop();Rect pff= mRec.getORect();
            log("single moving..." + mRec.getDegree() + " ----  "
                    + mRec.getScale() + " lefttop " + pnf.x + "   " + pnf.y + " "+pff.left + "   " + pff.top+ "   " + pff.right + "   " + pff.bottom );
            boolean isMoveSupported = isActionSupported(AC_MOVE);
            if(start_dest!=-1)//a touch down has just started , when the 1st is transfered to be a single move event, you must reset the touch location! ....
            {
                // The caller's event is rewritten in place as a down event.
                ev.setAction(MotionEvent.ACTION_DOWN);
                ACCDEG = 0;
                if (isMoveSupported) mRec.onTouchEvent(ev);
                start_dest = -1;
                return;
            }
            start_dest = -1;
            if(isMoveSupported) mRec.onTouchEvent(ev);
        } else {
            log("2 zoom...");
            if(start_dest == -1)
            {
                // center fixes the pivot for the whole gesture and is not updated as the fingers
                // move.
                midPoint(center, ev);ACCDEG = 0;
                lockRotate = true;
                zoom = true;
                int dest = (int) spacing(ev, directSt);
                start_dest =dest;
            }
            else
            {
                float new_dest = spacing(ev, directTmp);
                // degree is the total twist since the gesture started. It is positive when the
                // finger vector turns toward larger angles, which is clockwise on screen because y
                // points down.
                int degree = -(int) toDegree(directSt, directTmp);
                if(lockRotate)//in rotate =0 status , not rotate!
                {   
                    // Rotation stays at 0 until the summed angles exceed 10 degrees in magnitude.
                    // After that the lock stays off for the rest of the gesture.
                    ACCDEG+= degree;
                    if(Math.abs(ACCDEG)>ROTATELOCKLimit)
                    {
                        lockRotate = false;
                    }
                    else
                    {degree = 0;}
                }        
                // With scaling disabled the spread stays at its start value, so the factor is 1.
                // With rotation disabled, degree is forced to 0.
                if(!isActionSupported(AC_SCALE)){new_dest = start_dest;}
                if(!isActionSupported(AC_ROTATE)){degree = 0;}
                handleScaleRotate(new_dest,degree);
            }
        }
   }
   boolean lockRotate;
   private final int ROTATELOCKLimit = 10;
   private int ACCDEG;
   /**
    * The unsigned angle comes from acos of the normalized dot product, in degrees from 0 to 180.
    * The sign comes from CLrotate's y result, which here equals |to|·sin(θfrm−θto) and is negative
    * when to lies at a larger angle. For frm (1,0) and to (0,1): a = 90, te = 0, CLrotate gives y
    * = -1, so the result is -90.
    */
   private int toDegree(PointF frm, PointF to) {
        double a = frm.x * to.x + frm.y * to.y;
        double b = Math.sqrt(frm.x * frm.x + frm.y * frm.y)
                * Math.sqrt(to.x * to.x + to.y * to.y);
        a = a / b; a = Math.acos(a);
        Log.e("CLCC :", "degree float " + a);
        a = 180*a / Math.PI;
        Log.e("CLCC :", "degree deg " + a);

        double te = frm.x * 1F / Math.sqrt(frm.x * frm.x + frm.y * frm.y);// frm--  [1~-1]
        te = Math.acos(te);
        te = (180*te / Math.PI);// frm degree
        if (frm.y < 0) te = -te;
        Point pm = CLrotate(to, new PointF(0, 0), (int)te) ;
        // CLrotate truncates to int, so a y between -1 and 0 counts as non-negative and gives the
        // positive sign.
        return (pm.y < 0 ? (int) -a : (int) a);
    }
   
    /**
     * Stores the vector from the second pointer to the first in derectA and returns its length. It
     * needs at least two pointers.
     */
    private float spacing(MotionEvent event,PointF derectA) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        derectA.set(x, y);
        return FloatMath.sqrt(x * x + y * y);
    }
    
    private void midPoint(PointF point, MotionEvent event) {
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        point.set(x / 2, y / 2);
    }
    PointF center = new PointF();
    PointF directSt;
    PointF directTmp;
    private void log(String s)
    {
        Log.d("NKN", s);
    }
    
    /**
     * Any md other than 1 yields the minimum.
     */
    private int getMaximun(int a,int b ,int md)//1 mean Maximun , -1 means minimum
    {
        if(md == 1)
        {return a>b?a:b;
        }
        else{
            return a<b?a:b;
        }
    }
    private int getMaximun(float a1,float b1 ,int md)//1 mean Maximun , -1 means minimum
    {
        // Both values are truncated toward zero before they are compared.
        int a = (int) a1;
        int b = (int) b1;
        if(md == 1)
        {return a>b?a:b;
        }
        else{
            return a<b?a:b;
        }
    }
    /**
     * The item's left-top at the start of the current gesture or animation, used as the pivot for
     * animation scaling.
     */
    private Point LT = new Point();
    
    /**
     * Returns center plus (ax·cos−ay·sin, ax·sin−ay·cos) truncated to int, where (ax, ay) is rear
     * minus center. With degree 0 the y offset comes back negated, and toDegree reads only y.
     */
    private Point CLrotate(PointF rear,PointF center, int degree)
    { 
    float ax =  rear.x-center.x;
    float ay =rear.y- center.y;
    double deg = Math.PI*degree*1.0 / 180;
    double cos = Math.cos(deg);
    double sin = Math.sin(deg);
    double bx = (ax*cos - ay*sin);
    double by = (ax*sin - ay*cos);
    int ix = (int) (center.x+bx);
    int iy = (int) (center.y+by);
    return new Point(ix,iy);
    } 
    
    public void draw(Canvas can)
    {
        // Marks the current pinch pivot with a yellow dot of radius 10.
        can.drawCircle(center.x, center.y, 10, pm);
        
    }
    
    /**
     * Rotates rec by degree about (cx, cy), relative to its stored degree, using the same base
     * transform a touch would set. Passing start_dest as the new spread makes the scale factor
     * exactly 1 as long as start_dest is not 0; after a down event it is -1.
     */
    public void rotate(CLRect rec, int degree, float cx, float cy)
    {
        mRec = rec;
        Point lt = rec.getLeftTop();
        LT.set(lt.x, lt.y);
        int deg = rec.getDegree();
        float scl = rec.getScale();
        matmp.setTranslate(LT.x, LT.y);
        matmp.preRotate(deg);
        matmp.preScale(scl, scl);
        center.set(cx, cy);
        handleScaleRotate(start_dest, degree);
    }
    
    /**
     * Scale is half the relative change in spread plus 1: going from 200 to 300 gives 100/2/200+1
     * = 1.25. Scaling and then rotation are applied about center after the base transform. The
     * item gets its new corner from the mapped origin, a bounding box from the mapped corners, ma
     * in box-local coordinates, and its total degree.
     */
    private void handleScaleRotate(float new_dest, int degree) {
        
        float scale = (new_dest-start_dest)/2/start_dest+1;
        
        ma.set(matmp);
        ma.postScale(scale,scale,center.x,center.y);
        ma.postRotate(degree, center.x, center.y);
        
        Point CNT = mRec.getContentWDHT();
       float[] src = new float[]{0,0,CNT.x,0,0,CNT.y,CNT.x,CNT.y};
       float[] dst = new float[src.length];
       ma.mapPoints(dst, src);
      
      int ddx = (int) (dst[2] - dst[0]), ddy = (int) (dst[3] - dst[1]);
      int readlX = (int) android.util.FloatMath.sqrt(ddx * ddx + ddy * ddy);//width
       
      ddx = (int) (dst[4] - dst[0]); ddy = (int) (dst[5] - dst[1]);
      int readlY =(int) android.util.FloatMath.sqrt(ddx * ddx + ddy * ddy);//height
  
      float []src1 = mRec.getInMapping(readlX, readlY);
      Matrix man = new Matrix() ;
      man.setRotate(mRec.getDegree()+degree);
      man.postTranslate(dst[0], dst[1]);
      man.mapPoints(src1);
      mRec.setLeftTop((int)dst[0], (int)dst[1]);
      int left =  getMaximun(dst[0]    ,dst[2],-1);left = getMaximun(left, dst[4], -1);left=getMaximun(left,dst[6],-1);
       int top =  getMaximun(dst[1]    ,dst[3],-1);top = getMaximun(top, dst[5], -1);top = getMaximun(top,dst[7],-1);
       int ri =  getMaximun(dst[0]    ,dst[2],1);ri = getMaximun(ri, dst[4], 1);ri=getMaximun(ri,dst[6],1);
       int bt =  getMaximun(dst[1]    ,dst[3],1);bt = getMaximun(bt, dst[5], 1);bt = getMaximun(bt,dst[7],1);
       log("new outer man:"+left+"  "+top+"  "+ri+"  "+bt);               
       
       mRec.setO(left, top, ri, bt);
        ma.postTranslate(-left, -top);
        // The last applied factor and angle, both relative to the gesture start.
        mScale = scale;
        mDegree = degree;
        int deg = mRec.getDegree();
        mRec.onScalingRotating( true, 0, deg +degree,this.ma);
    }
    /**
     * Recomputes the item's corner and bounding box from ma and returns the offset that moves ma
     * into box-local coordinates.
     */
    private Point adjustBound(Matrix mat)
    {
        Point CNT = mRec.getContentWDHT();
        float[] src = new float[]{0,0,CNT.x,0,0,CNT.y,CNT.x,CNT.y};
        float[] dst = new float[8];
        ma.mapPoints(dst, src);
        
        mRec.setLeftTop((int)dst[0], (int)dst[1]);
        
        int left =  getMaximun(dst[0]    ,dst[2],-1);left = getMaximun(left, dst[4], -1);left=getMaximun(left,dst[6],-1);
         int top =  getMaximun(dst[1]    ,dst[3],-1);top = getMaximun(top, dst[5], -1);top = getMaximun(top,dst[7],-1);
         int ri =  getMaximun(dst[0]    ,dst[2],1);ri = getMaximun(ri, dst[4], 1);ri=getMaximun(ri,dst[6],1);
         int bt =  getMaximun(dst[1]    ,dst[3],1);bt = getMaximun(bt, dst[5], 1);bt = getMaximun(bt,dst[7],1);
         log("new outer man:"+left+"  "+top+"  "+ri+"  "+bt);               
         
         mRec.setO(left, top, ri, bt);
         
        return new Point(-left,-top);
    }
    public final int AC_MOVE = 0x00000001;
   public  final int AC_SCALE = 0x00000002;
   public  final int AC_ROTATE = 0x00000004;
    int mSACS;
    /**
     * Bit 0 enables moving, bit 1 scaling and bit 2 rotation. For example, 5 (binary 101) allows
     * moving and rotating but not scaling.
     */
    public void  setSupportActions(int a)
    {
        this.mSACS = a;
    }
    // each action is enabled by its own bit in mSACS
    public boolean isActionSupported(int i)
    {
        // An unknown action code leaves p at 0, so it is reported as unsupported.
        int p = 0;
        switch(i)
        {
        case AC_MOVE:p = mSACS;break;
        case AC_SCALE:p = mSACS>>1;break;
        case AC_ROTATE:p=mSACS>>2;break;
        }
       return (p &0x00000001)==1;
    }
  
}
