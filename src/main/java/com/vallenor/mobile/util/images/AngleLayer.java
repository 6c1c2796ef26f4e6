/*
 * Draws a picture layer rotated by frame_deg around its centre. The parent class first paints into
 * an offscreen bitmap, which is then drawn rotated onto the target canvas. The bitmap is repainted
 * only when the dirty flag is set, and it is rebuilt whenever iniDraw is set. A CordsParse built
 * from the rotated corners turns touch and scroll input into the layer's own coordinates.
 */
package com.vallenor.mobile.util.images;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

import com.vallenor.mobile.util.lck.layout.bean.Layer;

public class AngleLayer extends PictureLayer
{

	public AngleLayer(Layer lay)
	{
		super(lay);
		this.frame_deg = lay.frame_angle;
		initPaints();
	}
	public AngleLayer()
	{

	}
	
	@Override
	public BaseRect copy()
	{
		AngleLayer npl = new AngleLayer();
		npl.set(this);
		
		//如果只调用到base Rect的话就没法得到正确的大小；(这是由于父类的实际的wd\ht没有被设置过)
		npl.realWD = this.realWD;
		npl.realHT = this.realHT;
		// The copy gets the same angle, and through set() it also shares the source's cdp.
		npl.frame_deg = this.frame_deg;
		return npl;
	}

	Paint p;
	Paint pcc;
	
	private void initPaints()
	{
		p = new Paint();
		p.setAntiAlias(true);
		p.setStyle(Paint.Style.STROKE);
		p.setDither(true);
		pcc = new Paint();
		pcc = new Paint();
		// The CLEAR mode wipes the bitmap to transparent before each repaint.
		pcc.setXfermode(new PorterDuffXfermode(
				PorterDuff.Mode.CLEAR));
		// 设置画笔模式为填充
		pcc.setStyle(Paint.Style.FILL_AND_STROKE);
		// 设置填充模式为透明
		pcc.setColor(0x00000000);
	}

	boolean iniDraw = true;
	public int frame_deg;

	Bitmap bi_cnt;
	Canvas mcan;
	private boolean dirty;

	private void iniCanvas()
	{
		int wd = getWidth();
		int ht = getHeight();

		
		// An existing bitmap is reused unless the size changed: a 200x100 bitmap on a layer now
		// 200x120 is recycled and replaced.
		if (bi_cnt == null || bi_cnt.isRecycled())
		{
			bi_cnt = Bitmap.createBitmap(wd, ht, Bitmap.Config.ARGB_8888);
			mcan = new Canvas(bi_cnt);
		} else
		{
			if(wd != bi_cnt.getWidth() || ht != bi_cnt.getHeight())
			{
				bi_cnt.recycle();
				bi_cnt = Bitmap.createBitmap(wd, ht, Bitmap.Config.ARGB_8888);
				mcan = new Canvas(bi_cnt);
			}
		}
		Matrix ma = new Matrix();
		// The corners are rotated in the order top-left, top-right, bottom-left, bottom-right.
		ma.setRotate(frame_deg, getCenterX(),getCenterY());
		float[] pds = new float[]
		{ left, top, right, top, left, bottom, right, bottom };
		ma.mapPoints(pds);
		cdp = new CordsParse(pds);
		dirty = true;
	}

	@Override
	public void draw(Canvas can)
	{
		if (p == null) initPaints();
		if (iniDraw)
		{
			iniCanvas();
			iniDraw = false;
		}

		// After recycle() sets bi_cnt to null, nothing is drawn until iniDraw is set again.
		if(bi_cnt==null||bi_cnt.isRecycled()) return;
		can.save();
		if(dirty)
		{//有刷新的标志才去做裁剪的画面
			mcan.drawRect(0,0,getWidth(),getHeight(),pcc);
			super.draw(mcan);
			dirty = false;
		}
		
		// With left 0, right 200, top 0 and bottom 100, the canvas moves to (100,50), rotates, and
		// the bitmap is drawn from (-100,-50), centred on the pivot.
		int cwd = -(getWidth()>>1);
		int cht = -(getHeight()>>1);
		
		can.translate((right + (cwd)), bottom + (cht));
		can.rotate(frame_deg);
		can.drawBitmap(bi_cnt, cwd, cht, p);
		// The cast requires the parent to be a PictureCardView.
		can.drawRect(cwd,cht,cwd+getWidth(),cht+getHeight(),((PictureCardView)parent).pRect);//调试的画笔
		can.restore();

	}

	@Override
	public void recycle()
	{
		super.recycle();
		if (bi_cnt == null || bi_cnt.isRecycled()) return;
		bi_cnt.recycle();
		bi_cnt = null;
		mcan = null;
			
	}

	@Override
	public void invalidate()
	{
		dirty = true;
		super.invalidate();
	}


	// 因为角度切割了，点击 不再是 在BaseLayer里的left到right，而应该重新换算所点击的点是不是大于0（width）和高度（height）的点内
	CordsParse cdp;

	@Override
	public boolean isWinthinBounds(float x, float y)
	{
		float[] ds = new float[]
		{
				x, y
		};
		// cdp is assigned only by iniCanvas or set(), so a draw must come first.
		cdp.convert(ds);
		return (0 <= ds[0] && getWidth() >= ds[0] && 0 <= ds[1] && getHeight() >= ds[1]);
	}

	@Override
	protected void scrollBy(float dx, float dy)
	{
		// Subtracting the converted origin from the converted delta cancels any offset, leaving
		// only the rotated movement.
		float[] ps = new float[]
		{ 0, 0, dx, dy };
		cdp.convert(ps);
		float deltaX = ps[2] - ps[0];
		float deltaY = ps[3] - ps[1];
		if (frame_action) moveXY((int) deltaX, (int) deltaY);
		else
		{
			msx += deltaX;
			msy += deltaY;
		}	
			invalidate();

	}

	@Override
	public void swap(PictureLayer pic)
	{
		super.swap(pic);
		invalidate();
	}

	public void set(PictureLayer eLayer)
	{
		super.set(eLayer);
		if (eLayer instanceof AngleLayer)
		{
			AngleLayer ang = (AngleLayer) eLayer;
			// Our own bitmap is discarded and rebuilt on the next draw.
			if (this.bi_cnt != null) this.bi_cnt.recycle();
			this.bi_cnt = null;
			this.frame_deg = ang.frame_deg;
			this.mcan = null;
			this.cdp = ang.cdp;
			iniDraw = true;
			dirty = true;
		}

	}


	@Override
	public void setR(PictureLayer bs)
	{
		// Keeps this layer's angle and mid while taking everything else from bs.
		int deg = frame_deg;
		int id = mid;
		set(bs);
		frame_deg = deg;
		mid = id;
	}

	@Override
	public void onTransfromEnd()
	{
		super.onTransfromEnd();
		iniDraw = true;
		dirty = true;
	}
	
	@Override
	public void onClick(float x, float y)
	{
		// The click is made absolute with left/top before conversion.
		float []ps = new float[]{left+x,top+y};
		cdp.convert(ps);
		super.onClick(ps[0],ps[1]);
	}
	@Override
	public boolean changePicture(String newPath)
	{
		// Only the picture is released; bi_cnt is kept and repainted with the new path.
		super.recycle();
		setPath(newPath);
		dirty = true;
		return true;
	}
}
