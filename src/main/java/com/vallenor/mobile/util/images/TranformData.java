/*
 * Interpolates a rectangle from an origin to a destination: set stores both and derives the shift
 * and the relative size change, and applyNewForm(fr) returns the frame at fraction fr, where 0
 * gives the origin and 1 the destination.
 */
package com.vallenor.mobile.util.images;

/**class functions : save pre-index data for tranform frame rect
 */
public class TranformData {
     
     android.graphics.Rect rc_orig = new android.graphics.Rect();
     android.graphics.Rect rc_dest= new android.graphics.Rect();
     android.graphics.Rect rc= new android.graphics.Rect();
     int dx;//distance x from orig to dest
     int dy;
     float fx;//  zoom rate
     float fy;

     int mwd;
     int mht;
     public CLRect host;
     
     public TranformData(){
     }

     /**
      * setOrig and setDest do not call genData, so the derived values stay from the last set call.
      */
     public void setOrig(android.graphics.Rect rc){
          this.rc_orig.set(rc);
     }
  
     public void setDest(android.graphics.Rect rc){
          this.rc_dest.set(rc);
     }


     public void set(CLRect h, android.graphics.Rect r, android.graphics.Rect c)
     {
          host = h;
          this.rc_orig.set(r);
          this.rc_dest.set(c);
          genData();
     }

    private void genData()
     {
           dx =rc_dest.left-rc_orig.left;
           dy =rc_dest.top-rc_orig.top;
      

          // Rates are stored as scale minus one, e.g. a width going from 100 to 150 gives 0.5;
          // float division makes a zero-width origin yield an infinite or NaN rate rather than
          // throw.
          fx =  rc_dest.width()*1.f/rc_orig.width();
	  fy =  rc_dest.height()*1.f/rc_orig.height() ;
          fx -=1;
          fy -=1;

          mwd =  rc_orig.width();
          mht =  rc_orig.height();

     }

    public android.graphics.Rect applyNewForm(float fr)
     {
          
          // With origin (0,0,100,100), destination (50,0,250,100) and fr 0.5: dx 50 and fx 1 give
          // left 25, a is 1.5 and right is 175; the casts truncate toward zero.
          rc.left = (int)(dx * fr +rc_orig.left);
          rc.top  = (int)(dy * fr +rc_orig.top);

          float a = fx * fr + 1.f;
          float b = fy * fr + 1.f;
          rc.right = (int)(rc.left + mwd * a );
          rc.bottom= (int)(rc.top+ mht * b );
         
          // The same rc object is returned and overwritten on every call.
          return rc;
     }


};
