/*
 * A layer that covers its picture with a mask-shaped overlay. The mask is scaled to the layer
 * width and its blue channel is saved for each pixel. The parent PictureCardView then draws into
 * the same bitmap through drawMask, and each pixel's alpha becomes 255 minus the saved value. draw
 * paints the picture, the overlay, then draw_bts, and builds the overlay there when none is usable
 * and dirty is set.
 */
package com.vallenor.mobile.util.images;

import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.PorterDuff.Mode;
import android.graphics.PorterDuffXfermode;

import com.vallenor.mobile.util.lck.api.Fraction;
import com.vallenor.mobile.util.lck.layout.bean.Layer;

public class MaskLayer extends PictureLayer{
	/**
	 * The finished overlay; after set, another layer may hold the same Bitmap object.
	 */
	Bitmap bi_cnt;
	String mask_file;
	int orig_wd,orig_ht;
	Paint p;
	/**
	 * Acted on by draw only while there is no usable overlay.
	 */
	boolean dirty;
	public MaskLayer(Layer lay){
		super(lay);
		mask_file = lay.getMaskAbsolutePath();
		ini();
	}
	public MaskLayer(){}
	private void ini(){
		p = new Paint();
		p.setAntiAlias(true);
		p.setStyle(Style.STROKE);
		p.setDither(true);
	}
	public void applyFraction(Fraction frc){
        super.applyFraction(frc);
	}
	private void _decode(int dwd,int dht){
		int d_w = dwd;
		int d_h = dht;
		PictureCardView pv = (PictureCardView) parent;
		// Without a parent background, building the overlay waits for a later draw.
		if(pv.getBackground() == null){
			dirty = true;
			return;
		}
		Bitmap msk = BitmapFactory.decodeFile(mask_file);
		if(msk != null){
			orig_wd = msk.getWidth();
			orig_ht = msk.getHeight();
			int mask_wd = msk.getWidth();
			Matrix ma = new Matrix();
			Bitmap bi = Bitmap.createBitmap(dwd, dht, Config.ARGB_8888);
			Canvas can = new Canvas(bi);
			// Only the width sets the scale: a 200-pixel-wide mask on a 400x300 layer is doubled
			// on both axes. A mask with a different aspect ratio therefore falls short of or past
			// the layer height.
			float scl = dwd * 1f / mask_wd;
			ma.setScale(scl, scl);
			can.drawBitmap(msk, ma, p);

			// keep the mask's blue channel per pixel, column by column
			int pos = 0;
			int[] dos = new int[d_w * d_h];
			int px ;
			int pts;
			for (int i = 0; i < d_w; i++) {
				for (int j = 0; j < d_h; j++) {
					px = bi.getPixel(i, j);
					dos[pos++] = px & 0xff;
				}
			}
			msk.recycle();
			msk = null;
			Paint pc = new Paint();
			Paint pcc = new Paint();
			pcc.setXfermode(new PorterDuffXfermode(Mode.CLEAR));
			pcc.setStyle(Style.FILL_AND_STROKE);
			pcc.setColor(Color.TRANSPARENT);
			// Clearing after the mask values are read hands drawMask an empty, transparent canvas.
			can.drawRect(0, 0, dwd, dht, pcc);
			// Shifts parent coordinates into this layer's bitmap, using the layer's left and top.
			can.translate(-left, -top);
			pv.drawMask(can,this);
			pos = 0;
			// This loop must walk in the same column order as the first one so pos matches. Blue
			// 255 gives alpha 0 and blue 0 gives alpha 255, while the drawn RGB is kept.
			for (int i = 0; i < d_w; i++) {
				for (int j = 0; j < d_h; j++) {
					px = bi.getPixel(i, j) & 0xffffff;
					pts = 255 - dos[pos];
					px |= (pts<<24);
					bi.setPixel(i, j, px);
					pos++;
				}
			}
			bi_cnt = bi;
			invalidate();
		}else{
			bi_cnt = null;
		}
	}
    protected void decode(String file,int dwd,int dht){
    	// The overlay is built before super.decode decodes the picture.
    	if(mask_file != null)
    		_decode(dwd,dht);
    	super.decode(file, dwd, dht);
	}
    public void draw(Canvas can){

    	// Layers made by the no-arg constructor have no paint until their first draw.
    	if(p == null) ini();
    	draw_image(can);
    	if (bi_cnt != null&&!bi_cnt.isRecycled()) {
    		can.drawBitmap(bi_cnt, 0, 0, p);
    	}else if(dirty){
    		dirty = false;
			// With a handler, the rebuild is posted rather than run inside this draw.
			if(han != null)
				han.post(new Runnable(){
					@Override
					public void run() {
						_decode(getWidth(),getHeight());
					}
				});
			else
				_decode(getWidth(),getHeight());
    	}
    	draw_bts(can);
    }
    public void recycle(){
    	super.recycle();
		if(bi_cnt != null&&!bi_cnt.isRecycled()){
			bi_cnt.recycle();
			bi_cnt = null;
		}
	}
    public void set(PictureLayer eLayer) {
    	recycle();
    	super.set(eLayer);
    	if(eLayer instanceof MaskLayer){
    		MaskLayer mask = (MaskLayer) eLayer; 
    		// This copies a reference, so both layers share one overlay bitmap.
    		this.bi_cnt = mask.bi_cnt;
    		this.mask_file = mask.mask_file;
    		this.orig_ht = mask.orig_ht;
    		this.orig_wd = mask.orig_wd;
    	}
	}
	public void setR(PictureLayer bs) {
		// mid is preserved across super.set.
		int id = mid;
		super.recycle();
		super.set(bs);
		mid = id;
		if(mask_file != null){
			if(bi_cnt != null&&!bi_cnt.isRecycled()){
				
			}else{

			}
		}
	}
	public BaseRect copy() {
		MaskLayer npl = new MaskLayer();
		npl.set(this);
		return npl;
	}
	public void swap(PictureLayer pic){
		Bitmap b2 = null;
		// Both overlays are held aside during super.swap and put back on their own objects
		// afterwards.
		Bitmap bic = this.bi_cnt;
		this.bi_cnt = null;
		if(pic instanceof MaskLayer){
			MaskLayer msk = (MaskLayer) pic;
			b2 = msk.bi_cnt;
			msk.bi_cnt = null;
		}
		super.swap(pic);
		if(pic instanceof MaskLayer){
			MaskLayer msk = (MaskLayer) pic;
			if(b2 != null)
				msk.bi_cnt = b2;
		}
		if(bic != null )
			this.bi_cnt = bic;
	}
	public void onTransfromEnd(){
		super.onTransfromEnd();
		dirty = true;
	}
}
