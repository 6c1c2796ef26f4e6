/*
 * Routes touch events to a stack of CLRect layers and turns them into drag, pinch-scale,
 * two-finger rotate, click and long-click gestures, then settles the touched layer with an
 * animation. addMovement hit-tests on ACTION_DOWN, keeps the accepted layer in mRec and forwards
 * events in layer-local coordinates. Pinch moves build a preview matrix from the matmp snapshot;
 * ACTION_UP commits it and asks makeAnimationData for a correction. startAnimation plays that
 * correction through a Scroller, which the owner advances by calling computScroll every frame. A
 * separate ValueAnimator path moves several layers' outer rects together, and a popup action bar
 * can be shown over a given rect.
 */
package com.vallenor.mobile.util.images;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.util.FloatMath;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.PopupWindow;
import android.widget.Scroller;

import java.util.Iterator;
import java.util.LinkedList;

/**
 * One instance holds all per-gesture state in fields, so it serves one touch stream at a time; the
 * long-press Runnable runs on the Looper of the thread that built it and reads the same fields as
 * addMovement.
 */
public class CLActionControlerA
{
    Runnable RUN_LONG;
    PopupWindow popupWindow;
    boolean lockRotate;

    /**
     * Dropping the reference after dismiss makes the next showActionBar build a fresh PopupWindow;
     * when nothing is showing, any existing instance is kept for reuse.
     */
    public void dismissActionBar()
    {
        if (isShowing())
        {
            popupWindow.dismiss();
            popupWindow = null;
        }

    }

    /**
     * Sum of the per-move angles seen while rotation is locked; reset whenever a pinch starts or a
     * drag resumes.
     */
    private int                 ACCDEG;
    int ids[];

    boolean                     isClick;
    boolean                     zoom;
    /**
     * Fixed-point unit of the settle animation: the Scroller runs its x from 0 to 1024, so
     * currX/1024 is the progress fraction, and a shift by 10 divides by it.
     */
    final int        scaleMax=1024;
    boolean SCALE_LIMITATION;

    public void setScameMaximun(boolean limit)
    {
        SCALE_LIMITATION=limit;
    }

   
    /**
     * Scale and angle of the pinch in progress, relative to the layer's state at touch-down;
     * ACTION_UP and rotate add them to the layer's stored scale and degree.
     */
    float                       mScale;
    /**
     * True while the transform ValueAnimator runs; addMovement drops one event and clears it.
     */
    boolean                     onTransaction;   
    int                         mDegree;
 
    private AnimationData       animationData;
    /**
     * Snapshot of the layer matrix taken at hit-test or animation start; every preview and
     * animation frame rebuilds from it, so steps never compound.
     */
    Matrix                      matmp;
    Matrix                      matrix;

    PointF                      pt_current   = new PointF();
    PointF                      center       = new PointF();
    

    boolean                     onScrolling;
    float                       dens;

    /**
     * Vector between pointer 0 and pointer 1 when the pinch began; directTmp holds the current
     * one, and toDegree measures the angle between them.
     */
    PointF                      directSt;
    private Point               leftTop      = new Point();
    /**
     * Bitmask of allowed actions, bit 0 move, bit 1 scale, bit 2 rotate; the constructor sets
     * 0xffff, so all are on.
     */
    int                         mSACS;

    ValueAnimator               valA;
    /**
     * Whether a layer accepted ACTION_DOWN; MOVE and UP do nothing for a gesture that started
     * outside every layer.
     */
    boolean                     action_accepted;
    PointF                      distance     = new PointF();

    /**
     * Degrees the accumulated angle must exceed before rotation follows the fingers, so a plain
     * pinch does not tilt the layer.
     */
    private final int      ROTATELOCKLimit = 10;

   
    
    Paint                       paint        = new Paint();

    /**
     * Marks the id array as stale; getIDS rebuilds it only while this is set.
     */
    boolean                     posiChanged  = true;

    /**
     * Layers in hit-test order, with the first topmost; a touched layer is moved to the front.
     */
    LinkedList<CLRect>          rects;

    public final int            AC_MOVE      = 1;
    public final int            AC_SCALE     = 1 << 1;
    public final int            AC_ROTATE    = 1 << 2;

     /**
      * Finger spacing when the pinch began, truncated to whole pixels; -1 means no pinch is
      * active.
      */
     float          start_dest;

    PointF                      directTmp;

   
    /**
     * The layer's last answer from onScalingRotating in this gesture; once false, further pinch
     * moves are ignored and ACTION_UP skips commit and settling.
     */
    boolean                     mAcceptScalingRotating;
    final int                   NEAR_MAX     = 2;
    String                      TAG          = "CLActionControler";
    /**
     * Layer that owns the current gesture or settle animation; null between gestures.
     */
    CLRect                      mRec;

    /**
     * Callback for startTransformAnimation, told CANCELED or FINISHED when the run stops.
     */
    public  interface TransformAnimationLis
    {
        public static final int CANCELED=0;

        public static final int FINISHED=1;

        public  void onAnimationEnd(int state);
    };

    /**
     * Duration in milliseconds for both the settle Scroller and the transform ValueAnimator.
     */
    int                         aniTime      = 250;
    boolean                     long_click;

    /**
     * The Handler binds to the Looper of the calling thread, so long-press checks are posted
     * there; density scales the touch slop used by isNear and the small-move shortcuts.
     */
    public CLActionControlerA(Context con)
    {
        // long press: fires only if the pointer stayed near the down point
        RUN_LONG = new Runnable()
        {
            @Override
            public void run()
            {
                // The position passed to onLongClick is made local by subtracting the layer's
                // left-top, like every forwarded event; a drifted pointer instead cancels the
                // click, so ACTION_UP will not call onClick.
                if (mRec != null)
                {
                    if (isNear(downPoint, pt_current.x, pt_current.y))
                    {
                        long_click = true;
                        Point lt = mRec.getLeftTop();
                        mRec.onLongClick(pt_current.x - lt.x, pt_current.y - lt.y);
                    } else
                        isClick = false;
                }
            }
        };
        scroller = new Scroller(con);
        dens = con.getResources().getDisplayMetrics().density;
        rects = new LinkedList<CLRect>();
        directSt = new PointF();
        directTmp = new PointF();
        matrix = new Matrix();
        matmp = new Matrix();
        paint.setColor(Color.YELLOW);
        paint.setStyle(Paint.Style.FILL);
        mSACS = 0xffff;
        handler = new Handler();

    }

    
    /**
     * Replaces the whole layer list with the array, keeping its order as hit-test order, and
     * rebuilds the id array. A null array still empties the list but leaves posiChanged unset, so
     * getIDS keeps returning its earlier array.
     */
    public void add(CLRect rec[])
    {
        if (rects != null)
            rects.clear();
        if (rec != null)
        {
            for (CLRect re : rec)
                rects.add(re);
            posiChanged = true;
            getIDS();
        }
    }

    /**
     * Null means there is nothing to fix and only closes the layer's scrolling state. A pure move
     * that distanceSmallerThan accepts for 2*dens pixels is applied at once. Otherwise the start
     * matrix is snapshot into matmp and the Scroller runs x from 0 to 1024 over aniTime ms, with
     * computScroll interpolating. mRec must be set.
     */
    public void startAnimation(AnimationData data)
    {
        if (data == null)
            mRec.onScrolling(false, mRec.getScale(), null);
        else if (data.scale == 1.f && data.distanceSmallerThan((int) (2 * dens)))
        {
            Matrix ma = mRec.getMatrix();
            ma.postTranslate(data.point.x, data.point.y);
            mRec.onScrolling(false, mRec.getScale(), ma);

            scroller.abortAnimation();
            onScrolling = false;
            // Clearing mRec releases the layer, so computScroll stops touching it.
            mRec = null;
        } else
        {

            animationData = data;
            matmp.set(mRec.getMatrix());

            distance.set(data.point.x, data.point.y);
            scroller.startScroll(0, 0, scaleMax, 0, aniTime);
            mRec.onScrolling(true, 0, null);
            onScrolling = true;
        }

    }

    /**
     * Jumps to the final frame computScroll would reach: the snapshot scaled by the target factor
     * about the content origin, then moved by the full distance. Unlike that last frame, it leaves
     * mRec set.
     */
    private void forceAnimationEnd()
    {
        if (animationData == null || mRec==null)
            return;
        float scl = animationData.scale;
        
        matrix.set(matmp);
        matrix.postScale(scl, scl, animationData.left, animationData.top);
        matrix.postTranslate(distance.x, distance.y);
        mRec.onScrolling(false, mRec.getScale()*scl, matrix);
        onScrolling = false;
        animationData = null;
    }
    /**
     * Stops both animation paths: the settle animation snaps to its end, and cancelling the
     * ValueAnimator makes its listener apply fraction 1 and report CANCELED.
     */
    public void  abordAnimation()
    {
        scroller.abortAnimation();
        forceAnimationEnd();
        if(valA!=null && valA.isRunning())
        	valA.cancel();
    }

    /**
     * Feeds one MotionEvent; the result tells the caller whether a layer owns the gesture.
     * Forwarded events are moved into layer-local coordinates with setLocation, which changes the
     * caller's event object too.
     */
    public boolean addMovement(MotionEvent ev)
    {
        // An event that arrives while a settle or transform animation is flagged is swallowed: the
        // flag is cleared, false is returned, and the event is not hit-tested.
        if (onScrolling)
        {
            onScrolling = false;
            return false;
        }
        else if (onTransaction)
        {
        	onTransaction=false;
        	return false;
        }
            int ct = ev.getAction();
            // pt_current keeps screen coordinates for RUN_LONG and isNear, recorded before any
            // setLocation below.
            pt_current.set(ev.getX(), ev.getY());
            switch (ct)
            {
                case MotionEvent.ACTION_DOWN:
                    downPoint.set(ev.getX(), ev.getY());
                    // The timer is armed before hit-testing; RUN_LONG checks mRec itself, so
                    // nothing happens when no layer was hit.
                    checkLongClick();
                    mScale = 1.f;
                    mDegree = 0;
                    mAcceptScalingRotating = true;
                    zoom = false;
                    // -1 marks that no pinch has started; the first two-pointer move records the
                    // real spacing.
                    start_dest = -1;
                     mRec=getTouching(ev.getX(),ev.getY());
                    if(mRec!=null)
                    {
                        Point pf=mRec.getLeftTop();
                        ev.setLocation(ev.getX()-pf.x, ev.getY()-pf.y);
                        boolean bl=mRec.onTouchEvent(ev);
                        if(bl==false)
                        	mRec=null;
                        else
                        {
                            // Moving the accepted layer to the front makes it win later hit tests
                            // and puts its id last in getIDS.
                            rects.remove(mRec);
                            rects.addFirst(mRec);
                            posiChanged=true;
                        }
                    }
                    
                    isClick = true;
                    if (mRec == null)
                        action_accepted = false;
                    else
                        action_accepted = true;
                    break;
                case MotionEvent.ACTION_UP:
 
                    // Gestures that started outside every layer end here with false.
                    if(!action_accepted)
                        return action_accepted;

                    cancelLongCheck();
                    if (mRec != null)
                    {
                        Point pf=mRec.getLeftTop();
                        
                        float rx=ev.getX()-pf.x;
                        float ry=ev.getY()-pf.y;
                        ev.setLocation(rx, ry);
                        mRec.onTouchEvent(ev);
                        // The layer refused the pinch earlier, so its own state stands and no
                        // commit or settle animation runs.
                        if(mAcceptScalingRotating==false)
                        	return true;
           
                        // After a pinch, the pending mScale and mDegree are added to the layer's
                        // stored scale and degree together with the preview matrix.
                        // makeAnimationData then decides whether the result must be scaled or
                        // moved back into bounds. A pinch is never reported as a click.
                        if (zoom)
                        {
                            isClick=false;
                            float scl = mRec.getScale();
                            int deg = mRec.getDegree();
                            deg+=mDegree;
                            mRec.onScalingRotating(false, mScale * scl, deg, this.matrix);
                            mScale = 1.f;
                            mDegree = 0;
                            AnimationData amd = makeAnimationData();
                            startAnimation(amd);                            

                        }else
                        {
                            // A fired long press or a move past the slop cancels the click. For a
                            // click, onClick gets layer-local coordinates, and a correction
                            // smaller than 2*dens pixels is applied without animation, so the
                            // click lands on a still layer.
                            if(long_click)
                                isClick=false;
                            AnimationData amd=makeAnimationData();
                            if(isClick)
                            {
                                if(amd==null) //pass as a click event
                                {
                                    mRec.onScrolling(false, mRec.getScale(), null);                            
                                    mRec.onClick(rx,ry);
                                    return true;
                                }else
                                {
                                    if(amd.distanceSmallerThan((int) (2 * dens)))
                                    {
                                        Matrix ma = mRec.getMatrix();
                                        ma.postTranslate(amd.point.x, amd.point.y);
                                        mRec.onScrolling(false, mRec.getScale(), ma);
                                        scroller.abortAnimation();
                                        onScrolling = false;
                                        mRec.onClick(rx,ry);
                                        mRec=null;
                                        return true;
                                    }   
                                }
                            }
                            startAnimation(amd);
                        }
                        
                        
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Once the pointer leaves the 2*dens box around the down point, ACTION_UP no
                    // longer counts the gesture as a click.
                    if (!isNear(downPoint, pt_current.x, pt_current.y))
                        isClick = false;
                    if (action_accepted)
                        onMoveTouchEvent(ev);
                    break;
                   default:
                    break;
            }
            return action_accepted;
    }

    /**
     * Returns the first non-null layer in list order whose isWinthinBounds accepts the point, so
     * front layers win overlaps, and snapshots its matrix into matmp for the pinch preview.
     * Returns null when no layer matches.
     */
    private CLRect getTouching(float x, float y)
    {
        CLRect rect=null;
        Iterator<CLRect> iterator=rects.iterator();
        CLRect i;
        while(iterator.hasNext())
        {
            i= iterator.next();
           if(i==null)
               continue;
           if(i.isWinthinBounds(x, y))
           {
               rect=i;
               matmp.set(rect.getMatrix());
               break;
           }
               
            
        }
        
        
        return rect;
    }
    
    /**
     * The owner calls this each frame while onScrolling holds. At progress cs the move is
     * cs*distance>>10 and the scale is 1-(1-target)*cs/1024. With distance.x 100, target scale 0.5
     * and cs 512, a frame moves 50 px and scales by 0.75. Both are applied to the matmp snapshot,
     * scaling about the content origin stored in animationData.
     */
    public void  computScroll()
    {
        if (scroller.computeScrollOffset() && animationData != null)
        {
            if (mRec == null)
                return;
            Matrix ma = mRec.getMatrix();

            int cs = scroller.getCurrX();
            // The last Scroller step lands on exactly 1024; that frame commits the layer's new
            // scale, clears the animation and releases mRec.
            if (cs == scaleMax)
            {
                float scl = animationData.scale;
                ma.set(matmp);
                ma.postScale(scl, scl, animationData.left, animationData.top);
                ma.postTranslate(distance.x, distance.y);
                mRec.onScrolling(false, mRec.getScale()*scl, ma);
                onScrolling = false;
                mRec = null;
                animationData = null;
            } else
            {
                // The int cast comes before the shift, and the shift rounds toward negative
                // infinity, so -51200>>10 gives -50 and -51300>>10 gives -51.
                int dx = (int) (cs * distance.x) >> 10;
                int dy = (int) (cs * distance.y) >> 10;
                
                float scl = 1.f - (1.f - animationData.scale) * cs / scaleMax;
                ma.set(matmp);
                ma.postScale(scl, scl, animationData.left, animationData.top);
                ma.postTranslate(dx, dy);
                mRec.onScrolling(true, 0, ma);
                onScrolling = true;
            }
        }

    }

    public CLRect     getTouchingRect()
    {
        return mRec!=null ? mRec:null;
        
    }
  
    /**
     * Shows or updates a non-focusable popup with v as content at the top of rect, which is given
     * in parent's coordinates. The width is at least v's measured width plus 100 pixels. For rect
     * left 200, width 150 and measured width 250, the popup is 350 wide at left 100, centred on
     * the rect. A null v does nothing.
     */
    public void showActionBar(View v,View parent,Rect rect)
    {

        if(v!=null)
        {
            int wd=rect.width();
            int ht=rect.height();

            int swd = View.MeasureSpec.makeMeasureSpec(wd,View.MeasureSpec.UNSPECIFIED);
            int sht=View.MeasureSpec.makeMeasureSpec(ht,View.MeasureSpec.UNSPECIFIED);
            v.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
            v.measure(swd,sht);
            int minwd=v.getMeasuredWidth()+100;
            int dwd=rect.width();
            int dleft=rect.left;
            if(dwd<minwd)
            {
                dleft=(minwd-dwd)/2;
                dwd=minwd;
                dleft=rect.left-dleft;
            }
                 
            if(popupWindow==null)
            {
                
                popupWindow=new PopupWindow(parent.getContext());
                popupWindow.setFocusable(false);
                popupWindow.setBackgroundDrawable(new BitmapDrawable());
                               
            }
            popupWindow.setWidth(dwd);
            popupWindow.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
            popupWindow.setContentView(v);
            popupWindow.setFocusable(false);
            popupWindow.setOutsideTouchable(false);
            // A popup already on screen only gets its new width and content through update; its
            // position is set only when it is first shown.
            if(!popupWindow.isShowing())
            {
            	int [] vas=new int[2];
            	parent.getLocationInWindow(vas);
                // getLocationInWindow turns the parent-relative rect into window coordinates; the
                // extra pixel places the popup just below rect.top.
                popupWindow.showAtLocation(parent,Gravity.TOP|Gravity.LEFT,vas[0]+dleft,vas[1]+rect.top+1);
            }
            else
                popupWindow.update();
            

        }
    }

    public boolean isShowing()
    {
        return popupWindow!=null && popupWindow.isShowing();
    }
    
    /**
     * True while the current or last gesture still counts as a click: no move past the slop, no
     * pinch and no long press.
     */
    public boolean isvalidClick()
    {
        return isClick;
    }

    /**
     * Returns layer ids in reverse list order, so the topmost layer comes last: list [A, B, C]
     * gives [C.id, B.id, A.id]. The array is cached and rebuilt only after add or a touch reorders
     * the layers. A null entry makes the rebuild return null.
     */
    public int[] getIDS()
    {
        if(posiChanged)
        {
            posiChanged=false;
        int sz=rects.size();
        ids=new int[sz];
        int lst=sz-1;
        for(int i=0;i<sz;i++)
        {
            CLRect cl=rects.get(i);
            if(cl==null)
                return null;
            
            // an array of layers id in the reverse order
            ids[lst-i]=cl.getId();
        }
        return ids;
        }
         return ids;
    }

    /**
     * With one pointer the event is a drag, forwarded to the layer if moves are allowed. With two
     * or more pointers it drives the pinch. The first such event fixes the pivot, start spacing
     * and start vector. Later events measure scale and angle against those start values, never
     * against the previous event.
     */
    public void  onMoveTouchEvent(MotionEvent ev)
    {
        log("onMove");
        if(mRec==null)
        {
            log("mRect is null");
            return ;
        }
        
        int point = ev.getPointerCount();
        Point pf=mRec.getLeftTop();
        ev.setLocation(ev.getX()-pf.x, ev.getY()-pf.y);
        if (point == 1)
        {
           boolean isMoveSupported = isActionSupported(AC_MOVE);
            if (start_dest != -1)
            {
                /*
                 * Leaving scaling mode: restart dragging with the remaining
                 * pointer.
                 */
                ev.setAction(MotionEvent.ACTION_DOWN);

                // The layer restarts its drag from the remaining pointer.
                ACCDEG = 0;
                if (isMoveSupported)
                    mRec.onTouchEvent(ev);
            } else
            {
                if (isMoveSupported)
                    mRec.onTouchEvent(ev);
            }

            // Resetting start_dest lets the next two-pointer move start a fresh pinch with new
            // start values.
            start_dest = -1;

        } else if (mAcceptScalingRotating)
        {
            cancelLongCheck();
            if (start_dest == -1)
            {
                // setLocation above shifted all pointers by the layer's left-top, so the pivot is
                // in layer-local coordinates.
                midPoint(center, ev);
                ACCDEG = 0;
                lockRotate = true;
                zoom = true;
                start_dest = (int) spacing(ev, directSt);
            } else
            {
                float new_dest = spacing(ev, directTmp);
                int a = toDegree(directSt, directTmp);
                // The angle is the total since the pinch began, yet it is added to ACCDEG on every
                // move while locked. With a steady 3 degrees, the fourth move reaches 12 and
                // unlocks rotation.
                int degree = -a;
                // rotation stays locked until the accumulated angle exceeds the limit
                if (lockRotate)
                {
                    ACCDEG += degree;
                    if (Math.abs(ACCDEG) > ROTATELOCKLimit)
                        lockRotate = false;
                    else
                        degree = 0;
                }

                // A disallowed scale pins the spacing to its start value, which makes
                // handleScaleRotate produce a factor of exactly 1.
                if (!isActionSupported(AC_SCALE))
                    new_dest = start_dest;
                if (!isActionSupported(AC_ROTATE))
                    degree = 0;
                handleScaleRotate(new_dest, degree);
            }
        }
    }

    /**
     * The factor is one plus half the relative spacing change. Start 200 and now 300 give
     * 1+100/400=1.25, and 100 gives 0.75; a start spacing of 0 gives 1. The preview is the matmp
     * snapshot scaled, then rotated, about center, and the values wait in mScale and mDegree for
     * ACTION_UP.
     */
    private void handleScaleRotate(float new_dest, int degree)
    {
        float scale = (float) ((new_dest - start_dest) / 2.f);
        if (start_dest == 0.0f)
            scale = 0;
        else
            scale /= start_dest;
        scale += 1.f;
       
        matrix.set(matmp);
        matrix.postScale(scale, scale, center.x, center.y);

        matrix.postRotate(degree, center.x, center.y);

        mScale = scale;
        mDegree = degree;

        // 调用控件显示！ 实际上不能进行裁剪的！ 只能等到end事件出现！
        mAcceptScalingRotating = mRec.onScalingRotating(true, 0, 0, matrix);
    }

    /**
     * Maps the content corners through the controller's working matrix, stores the mapped origin
     * as the layer's left-top and the corners' bounding box as its outer rect, then returns that
     * box's negated top-left.
     */
    private Point adjustBound(Matrix mat)
    {
        Point CNT = mRec.getContentWDHT();

        float[] src = new float[] { 0, 0, CNT.x, 0, 0, CNT.y, CNT.x, CNT.y };
        float[] dst = new float[8];
        matrix.mapPoints(dst, src);
        mRec.setLeftTop((int) dst[0], (int) dst[1]);

        int left = getMaximun(dst[0], dst[2], -1);
        left = getMaximun(left, dst[4], -1);
        left = getMaximun(left, dst[6], -1);

        int top = getMaximun(dst[1], dst[3], -1);
        top = getMaximun(top, dst[5], -1);
        top = getMaximun(top, dst[7], -1);

        int ri = getMaximun(dst[0], dst[2], 1);
        ri = getMaximun(ri, dst[4], 1);
        ri = getMaximun(ri, dst[6], 1);

        int bt = getMaximun(dst[1], dst[3], 1);
        bt = getMaximun(bt, dst[5], 1);
        bt = getMaximun(bt, dst[7], 1);
        mRec.setO(left, top, ri, bt);
        return new Point(-left, -top);
    }

    /**
     * Angle in whole degrees between two vectors, from the arccosine of their normalised dot
     * product, so its size runs from 0 to 180. The sign comes from the y of the point CLrotate
     * returns for to, turned by frm's angle from the x axis. A zero-length vector makes the ratio
     * NaN, and the int cast turns NaN into 0.
     */
    private int toDegree(PointF frm, PointF to)
    {
        double a = frm.x * to.x + frm.y * to.y;
        double b = Math.sqrt(frm.x * frm.x + frm.y * frm.y) * Math.sqrt(to.x * to.x + to.y * to.y);
        a = Math.acos((double) (a / b));
        a = 180 * a / Math.PI;
        // check when the y <0 its flag nagtive!
        double theta = (double) (frm.x * 1.f / Math.sqrt(frm.x * frm.x + frm.y * frm.y));
        theta = 180 * Math.acos(theta) / Math.PI;
        if (frm.y < 0)
            theta = -theta;
        Point pm = CLrotate(to, new PointF(0, 0), (int) theta);
        if (pm.y < 0)
            return -(int) a;
        else
            return (int) a;
    }

    /**
     * 判断两点之间的距离
     * 
     * @param event
     *            MotiEvent
     * @return value of distance
     */
    private float spacing(MotionEvent event, PointF derectA)
    {
        // The vector runs from pointer 1 to pointer 0 and is kept in derectA for toDegree; only
        // the first two pointers count.
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        derectA.set(x, y);
        // 计算两点间的准确距离
        return FloatMath.sqrt(x * x + y * y);
    }

    /**
     * Midpoint of the first two pointers.
     * 
     * @param point
     *            PointF
     * @param event
     *            MotionEvent
     */
    private void midPoint(PointF point, MotionEvent event)
    {
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        point.set(x / 2, y / 2);

    }

    // logging is disabled
    private void log(String x)
    {

    }

    /**
     * Edges count as inside on all four sides.
     */
    private boolean isWithinBounds(CLRect rec, float x, float y)
    {
        Rect r = rec.getORect();
        return (r.left <= x && r.right >= x && r.top <= y && r.bottom >= y);
    }

    /**
     * Tests the point against a box from the origin to rec, edges included.
     */
    private boolean isWithinBounds(Point rec, float x, float y)
    {
        return x >= 0 && x <= rec.x && y >= 0 && y <= rec.y;
    }

    /**
     * Pointer index of a pointer down or up action, taken from the index bits of the action.
     */
    private int getPointerIndex(MotionEvent ev)
    {
        int ind=(ev.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >>
		 MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        return ind;
	
    }

    /**
     * Checks each axis against 2*dens pixels, truncating differences to whole pixels before a
     * strict comparison. At density 3 the limit is 6, so 5.9 px counts as near and 6.2 px does
     * not.
     */
    private boolean isNear(PointF dn, float x, float y)
    {
        int a = (int) Math.abs(dn.x - x);
        int b = (int) Math.abs(dn.y - y);
        int max=(int) ((int)2*dens);
        return a < max && b < max;
    }

    Scroller scroller;

    /**
     * Works out how the touched layer must move or scale to fit, or returns null when it already
     * fits. The content corners are mapped by the layer's matrix into img. A CordsParse built from
     * them converts the outer rect's corners, and their bounding box is compared with
     * getContentReal. A box of 1000 by 600 against real 800 by 600 gives ratios 1.25 and 1.0, so
     * the scale path runs with 1.25.
     */
    private AnimationData makeAnimationData()
    {
        if (mRec == null)
            return null;
        Point bs2 = mRec.getContentWDHT();
        if (bs2 == null)
            return null;

        // get matrix and make source matrix
        Matrix mao = mRec.getMatrix();

        if (mao == null)
        {
            log("mrect matrix is null");
            return null;
        }

        // src proportion sets!
        float[] img = new float[] { 0, 0, bs2.x, 0, 0, bs2.y, bs2.x, bs2.y };

        mao.mapPoints(img);

        CordsParse cds = new CordsParse(img);
        Rect ore = mRec.getORect();
        float[] dst2 = new float[] { 0, 0, ore.width(), 0, 0, ore.height(), ore.width(), ore.height() };

        cds.convert(dst2);

        // getBounds
        int left = getMaximun(dst2[0], dst2[2], -1);
        left = getMaximun(left, dst2[4], -1);
        left = getMaximun(left, dst2[6], -1);

        int top = getMaximun(dst2[1], dst2[3], -1);
        top = getMaximun(top, dst2[5], -1);
        top = getMaximun(top, dst2[7], -1);

        int ri = getMaximun(dst2[0], dst2[2], 1);
        ri = getMaximun(ri, dst2[4], 1);
        ri = getMaximun(ri, dst2[6], 1);

        int bt = getMaximun(dst2[1], dst2[3], 1);
        bt = getMaximun(bt, dst2[5], 1);
        bt = getMaximun(bt, dst2[7], 1);

        int nwd = ri - left;
        int nht = bt - top;
        Point real = mRec.getContentReal();
        // 和边界比较！
        float nscl = nwd * 1.f / real.x;
        float nscly = nht * 1.f / real.y;
        int dx = 0, dy = 0;
        // The larger ratio wins, so both axes end up covered.
        if (nscl > 1 || nscly > 1)
        {
            if (!(nscl > nscly))
                nscl = nscly;
        } else
        {
            // A box that fits on both axes only needs moving, unless getMaxScale is below 1; in
            // that case the layer is scaled to that maximum instead.
            float mxs=mRec.getMaxScale();
            if(!(mxs<1.f))
            {
                // fix position only!
                if (left < 0)
                    dx = left;
                else if (ri > real.x)
                    dx = ri - real.x;
                // dx and dy are how far the box sticks out of the range 0 to real; left beats
                // right and top beats bottom when both apply.
                if (top < 0)
                    dy = top;
                else if (bt > real.y)
                    dy = bt - real.y;
                if (dx == 0 && dy == 0)
                {
                    log("dx dy 0s");
                    return null;
                }
                // The shift is turned by the layer's degree before it is returned, with the scale
                // kept at 1.
                mao.setRotate(mRec.getDegree());
                float[] trs = new float[2];
                trs[0] = dx;
                trs[1] = dy;
                mao.mapPoints(trs);
                return new AnimationData((int) trs[0], (int) trs[1], 1.f);
            }
            nscl=mxs;
        }

        // 相对于中心点支持
        mao.postScale(nscl, nscl, center.x, center.y);
        // 真实的尺寸！
        real.x *= nscl;
        real.y *= nscl;

        // The scaled matrix maps the content origin, converted like the box, into pdxy. real is
        // shifted by it, so overhang is measured against the scaled content's own extent, and pdxy
        // is then added back into the shift.
        float[] pdxy = new float[2];
        pdxy[0] = 0;
        pdxy[1] = 0;

        mao.mapPoints(pdxy);
        cds.convert(pdxy);
        real.x += pdxy[0];
        real.y += pdxy[1];
        if (left < pdxy[0])
        {
            dx = (int) (left - pdxy[0]);
        } else if (ri > real.x)
            dx = ri - real.x;
        if (top < pdxy[1])
            dy = (int) (top - pdxy[1]);
        else if (bt > real.y)
            dy = bt - real.y;
        dx = (int) (dx + pdxy[0]);
        dy = (int) (dy + pdxy[1]);
        // Null only when nothing moves and the scale stays 1.
        if (dx == 0 && dy == 0 && nscl == 1.f)
            return null;
        mao.setRotate(mRec.getDegree());
        // 旋转矩阵！
        float[] trs = new float[2];
        trs[0] = dx;
        trs[1] = dy;
        mao.mapPoints(trs);

        AnimationData amm = new AnimationData((int) trs[0], (int) trs[1], nscl);
        // The content origin from img is the pivot that computScroll and forceAnimationEnd scale
        // about.
        amm.left = (int) img[0];
        amm.top = (int) img[1];
        return amm;
    }

    /**
     * md 1 picks the larger value; any other md picks the smaller.
     */
    private int getMaximun(int a, int b, int md)
    {
        return md == 1 ? (a > b ? a : b) : (a < b ? a : b);
    }

    /**
     * Axis-aligned bounds of four x,y pairs packed into an array of at least 8 floats, with each
     * coordinate truncated toward zero first.
     */
    public static Rect getOuterRect(float[] dst)
    {
        int left = getMaximun(dst[0], dst[2], -1);
        left = getMaximun(left, dst[4], -1);
        left = getMaximun(left, dst[6], -1);

        int top = getMaximun(dst[1], dst[3], -1);
        top = getMaximun(top, dst[5], -1);
        top = getMaximun(top, dst[7], -1);

        int ri = getMaximun(dst[0], dst[2], 1);
        ri = getMaximun(ri, dst[4], 1);
        ri = getMaximun(ri, dst[6], 1);

        int bt = getMaximun(dst[1], dst[3], 1);
        bt = getMaximun(bt, dst[5], 1);
        bt = getMaximun(bt, dst[7], 1);
        return new Rect(left, top, ri, bt);
    }

    /**
     * Truncates toward zero before comparing, so -0.7 and 0.7 both count as 0.
     */
    private static int getMaximun(float a, float b, int md)
    {
        int a2 = (int) a;
        int b2 = (int) b;
        return md == 1 ? (a2 > b2 ? a2 : b2) : (a2 < b2 ? a2 : b2);
    }

    /**
     * Offsets rear from center, truncated to whole pixels, then combines it with the cosine and
     * sine of degree as bx = ax*cos - ay*sin and by = ax*sin - ay*cos before adding center back;
     * toDegree reads only the sign of the returned y.
     */
    private Point CLrotate(PointF rear, PointF center, int degree)
    {
        // 相对圆心
        int ax = (int) (rear.x - center.x);
        int ay = (int) (rear.y - center.y);
        // 角度
        double deg = Math.PI * degree * 1.f / 180;
        double a = Math.cos(deg);
        // 正弦
        double s = Math.sin(deg);

        double bx = ax * a - ay * s + 0.0f;
        double by = ax * s - ay * a + 0.f;

        int i = (int) (center.x + bx);
        int i2 = (int) (center.y + by);
        Point p = new Point(i, i2);
        return p;
    }

    /**
     * Paints the current pinch pivot as a 10 px yellow dot in whatever coordinates the canvas
     * uses.
     */
    public void draw(Canvas can)
    {
        can.drawCircle(center.x, center.y, 10, paint);
    }

    /**
     * Turns rec by degree about (cx, cy), given relative to rec's outer rect, outside any gesture.
     * Passing start_dest as the new spacing makes handleScaleRotate's factor exactly 1 whatever
     * start_dest holds, so only the angle is committed before makeAnimationData may start a
     * settle. While a settle is flagged, the call only clears the flag.
     */
    public void rotate(CLRect rec, int degree, float cx, float cy)
    {

        if (onScrolling)
        {
            onScrolling = false;
        } else
        {
            mRec = rec;
            int deg = rec.getDegree();
            float scl = rec.getScale();

            matmp.set(rec.getMatrix());

            Rect rc = rec.getORect();

            center.set(cx - rc.left, cy - rc.top);

            handleScaleRotate(start_dest, degree);
            float m_cus = scl * mScale;
            int ndeg = deg + mDegree;
            mRec.onScalingRotating(false, m_cus, ndeg, matrix);
            AnimationData amd = makeAnimationData();
            if (amd != null)
                startAnimation(amd);
       
        }

    }

    public void setSupportActions(int a)
    {
        mSACS = a;
    }

    /**
     * Shifts the mask so the wanted bit is lowest: mask 5, binary 101, allows move and rotate but
     * not scale. Any other argument gives false.
     */
    public boolean isActionSupported(int i)
    {
        int p = 0;
        switch (i)
        {
            case AC_MOVE:
                p = mSACS ;
                break;
            case AC_SCALE:
                p = mSACS >> 1;
                break;
            case AC_ROTATE:
                p = mSACS >> 2;

                break;
        }

        return (p & 1) == 1;
    }

    PointF    downPoint     = new PointF();

     TranformData[] tData;

    /**
     * Must run before makeAnimationData(int, ...) and startTransformAnimation; slots left null are
     * skipped.
     */
    public void iniTransformData(int sz)
    {
        tData     = new TranformData[sz];
    
        
    }
    /**
     * Moves every prepared layer from its start rect to its end rect over aniTime ms, setting each
     * outer rect from the animated fraction on every frame. onTransaction stays true until the run
     * stops, so addMovement swallows the next event. Cancelling snaps to fraction 1; Animator
     * calls onAnimationEnd after onAnimationCancel, so the listener hears CANCELED and then
     * FINISHED.
     */
    public void startTransformAnimation(TransformAnimationLis tl)
    {
    
        valA= ValueAnimator.ofFloat(0,1);
        valA.setDuration(aniTime);
        valA.addListener(new Animator.AnimatorListener()
        {
            
            @Override
            public void onAnimationStart(Animator arg0)
            {
                
            }
            
            @Override
            public void onAnimationRepeat(Animator arg0)
            {
                
            }
            
            @Override
            public void onAnimationCancel(Animator arg0)
            {
                applyNewForm(1);
                if(tl!=null)
                    tl.onAnimationEnd(TransformAnimationLis.CANCELED);
                onTransaction=false;
            }
            
            @Override
            public void onAnimationEnd(Animator arg0)
            {
                if(tl!=null)
                    tl.onAnimationEnd(TransformAnimationLis.FINISHED);
                onTransaction=false;
            }

          
        });
        valA.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
        {
            
            @Override
            public void onAnimationUpdate(ValueAnimator animation)
            {
                
               float va=animation.getAnimatedFraction();
                applyNewForm(va);
            }
        });
        valA.start();
        onTransaction=true;
        
    }

    private void applyNewForm(float frc)
    {
        
        for(TranformData da:tData)
        {
            if(da!=null)
            {
                
        	CLRect cl=da.host;
                Rect rc=da.applyNewForm(frc);
            
                cl.setO(rc.left, rc.top, rc.right, rc.bottom);	
            }
        }
    }

    /**
     * Prepares slot id, which must lie within the size given to iniTransformData.
     */
    public void makeAnimationData(int id, CLRect cl, Rect org, Rect dest)
    {
       
        tData[id]=new TranformData();
        tData[id].set(cl, org, dest);
        
    }

    /**
     * Takes effect for animations started afterwards.
     */
    public void setAnimationDuration(int i)
    {
      aniTime=i;
        
    }
    int time_long=300;    
    Handler handler;
    /**
     * Restarts the long-press timer: any pending RUN_LONG is removed, and a new one runs after
     * time_long ms, 300 by default.
     */
    private void checkLongClick()
    {
        long_click=false;
        if(handler!=null)
        {
            handler.removeCallbacks(RUN_LONG);
            handler.postDelayed(RUN_LONG, time_long);
        }
    }
 
    /**
     * Called on ACTION_UP and when a second pointer starts a pinch, so neither ends in a long
     * press.
     */
    private void cancelLongCheck()
    {
        if(handler!=null)
            handler.removeCallbacks(RUN_LONG);
    }
    /**
     * Delay in milliseconds used by the next checkLongClick.
     */
    public void setLongClickTimeOut(int l)
    {
       time_long=l;
    }
}
