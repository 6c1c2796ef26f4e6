/*
 * Draws a crop frame and drags it with the finger. The frame has a translucent dark overlay
 * outside the content rectangle, a red outline around that rectangle and a small white square at
 * the point CropeRect reports as its midpoint. setParentRect must run first: it sets the outer
 * bounds and builds the content rect inside them from a Fraction. onTouchEvent then shifts the
 * content rect by the finger's movement since the previous event, which is kept in last.
 */
package com.vallenor.mobile.util.images;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Region;
import android.view.MotionEvent;

import com.vallenor.mobile.util.lck.api.Fraction;

public class FloatingRectView {
    int colorBackground=0x55000000;
    private String TAG="FloatingRectView:";
    CropeRect rec;
    CropeRect contentRect;
    Paint paintContentrect;
    Paint paintRec;
    PointF last;
    /**
     * Touch tolerance in pixels once the constructor multiplies it by display density. The
     * compound assignment truncates to int, so at density 1.5 it becomes 22, not 22.5.
     */
    int mGap=15;
    public FloatingRectView(Context context){
        rec=new CropeRect();
        contentRect =new CropeRect();
        paintContentrect=new Paint();
        paintContentrect.setColor(0xFFFF0000);
        paintContentrect.setStyle(Paint.Style.STROKE);
        paintContentrect.setStrokeWidth(3);

        paintRec=new Paint();
        paintRec.setStyle(Paint.Style.STROKE);
        paintRec.setStrokeWidth(2);
        paintRec.setColor(Color.WHITE);
        last=new PointF();
        float mgap=context.getResources().getDisplayMetrics().density;
        mGap*=mgap;
    }
    public void setParentRect(int left,int top,int right,int bottom,Fraction rate){
        rec.set(left,top,right,bottom);
        // The content rect is built from the same bounds plus the ratio, then linked to rec so
        // later moves have a parent to refer to.
        contentRect.set(left,top,right,bottom,rate);
        contentRect.setParentRect(rec);
    }
    public final void draw(Canvas can){
        drawBackGround(can);
        drawContentRect(can);
        drawMidlePoints(can);
    }

    private void drawMidlePoints(Canvas can) {
        PointF fp=contentRect.getMidpoint();
        if(fp!=null){
            drawRect(can,fp.x,fp.y);
        }
    }

    private void drawContentRect(Canvas can){
        can.drawRect(contentRect.left,contentRect.top,contentRect.right,contentRect.bottom,paintContentrect);
    }
    private void drawBackGround(Canvas can) {
        // save/restore limits the DIFFERENCE clip to the overlay; without restore, the red outline
        // and the midpoint square would be clipped away too.
        can.save();
        can.clipRect(contentRect.left, contentRect.top, contentRect.right, contentRect.bottom, Region.Op.DIFFERENCE);
        can.drawARGB(0x99,0x00,0x00,0x00);
        can.restore();
    }
    private void drawRect(Canvas canvas,float x,float y){
        // A 10×10 pixel square centered on the given point.
        canvas.drawRect(x - 5, y - 5, x + 5, y + 5, paintRec);
    }
    // Accepts touches inside the parent rect extended by mGap on every side.
    private boolean checkAccepable(float x,float y){
        if(x<rec.left-mGap||x>rec.right+mGap)return false;
        if(y<rec.top-mGap||y>rec.bottom+mGap)return false;
        return true;
    }
    public boolean onTouchEvent(MotionEvent ev){
        float x=ev.getX();
        float y=ev.getY();
        switch (ev.getAction()){
            case MotionEvent.ACTION_DOWN:
                boolean accepted=checkAccepable(x,y);
                if(!accepted)return false;
                contentRect.setPointerDown(x, y);
                break;
            case MotionEvent.ACTION_MOVE:
                // Moves are skipped while the content rect reports mode 7; otherwise the rect
                // shifts by the delta from the previous event.
                if(contentRect.getMode()!=7){
                	float dx=x-last.x;
                	float dy=y-last.y;
                	contentRect.move(dx, dy);
                }
              break;
            default:
                break;
        }
        // last is updated on DOWN as well, so the first MOVE delta is measured from the touch-down
        // point. A rejected DOWN returns before this line and leaves last untouched.
        last.set(x,y);
        return true;
    }

    public boolean isInDomain() {
        int pwd=rec.getWidth(); 
        int cwd=contentRect.getWidth();

        int pht=rec.getHeight();
        int cht=contentRect.getHeight();

        // True when either dimension differs by more than 10 pixels; for example, a parent 400
        // wide and content 385 wide give 15, so it returns true.
        return Math.abs(pwd-cwd)>10||Math.abs(pht-cht)>10;
    }

    public void setRate(Fraction rate) {
        // Rebuilds the content rect from the current parent bounds with the new ratio.
        contentRect.set(rec.left, rec.top, rec.right, rec.bottom, rate);
    }
}
