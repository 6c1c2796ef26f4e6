/*
 * Shows one picture slot of a collage card: a bitmap decoded from a file path, a Matrix that
 * places it inside the layer's rectangle, and up to five icon bitmaps drawn at the corners and
 * centre. decodeFile starts loading, decode samples the file down, and reShapeA builds a
 * fill-and-centre matrix, clears the decoding flag and applies any PictureLayerData that
 * setPictureLayerData queued while the layer was not ready. Finger drags collect in msx/msy and
 * are added to the matrix on release, while scale, rotate and scroll gestures replace the matrix
 * with one passed in by the caller. The parent is always cast to PictureCardView for callbacks,
 * and LK guards postData, which the decode thread and other callers share.
 */
package com.vallenor.mobile.util.images;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.LightingColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.os.Build;
import android.util.Log;
import android.view.MotionEvent;

import com.vallenor.mobile.util.R;
import com.vallenor.mobile.util.lck.api.CarlHandlerThread;
import com.vallenor.mobile.util.lck.layout.bean.Layer;

import java.io.File;

public class PictureLayer extends BaseLayer
{
	protected Bitmap mBim;
	public String mPath;
	Point CNT;// the size of bitmap
	CarlHandlerThread han;
	boolean isdn,decoding;
	/**
	 * Scale from decoded-bitmap pixels to layer units; realWD/realHT are kept as CNT times this
	 * value.
	 */
	private float curSCL=1;
	float mxSCL=0;
	Matrix matrix;
	PointF dn=new PointF(),lst=new PointF();
	Point dnLT=new Point();
	int alertPosi;
	boolean isLowResolution;
	public int degree=0;
	int deg_picture_prerotate;// this rotate is the init rotate value
										// on picture.
	boolean activated;
	PictureCardView.OnItem_PasetIconsClickListener ic_ls;
	/**
	 * Icon positions as x,y pairs: slot id uses indices 2*id and 2*id+1.
	 */
	int[] inMapping;
	boolean scaled;
	Bitmap  drs[];
	/**
	 * realWD/realHT are the displayed content size; origWD/origHT are the file's pixel size before
	 * sampling.
	 */
	int realWD,realHT,origWD,origHT;
	Paint paintBorder;
	Paint paintContent;
	boolean mStartScalling,mStartScrolling;
	android.graphics.Rect dest;
	boolean frame_action;
	boolean postShowActionBar;
	public int slot_id=-1;
	/**
	 * Drag offset not yet added to the matrix; draw_image translates by it so the picture moves
	 * without changing matrix until ACTION_UP.
	 */
	float msx,msy;
	/**
	 * For each icon slot, the slot index reported to the click listener; overlapTest swaps entries
	 * when it moves an icon, and onTransfromEnd puts them back.
	 */
	int[] drs_redirect={0,1,2,3,4};
	boolean erroClicked;
	CollageLayoutUtilA.Pic tag;
	public PictureLayer()
	{ini();
	}
	public PictureLayer(int left,int right,int top,int bottom)
	{
		super(left,right,top,bottom);
		ini();
	}
	public PictureLayer(Layer lay)
	{
		// The layer's pre-rotation is read before ini so the first decode can apply it; ini then
		// copies left/top into LT.
		setLayer(lay);
		deg_picture_prerotate=lay.getRotate();
		ini();
	}
	private void ini()
	{
		paintBorder=new Paint();
		paintBorder.setColor(Color.GREEN);
		paintBorder.setStyle(Paint.Style.STROKE);
		paintBorder.setStrokeWidth(3);
				
		paintContent=new Paint();
		paintContent.setDither(true);
		paintContent.setFilterBitmap(true);
		paintContent.setAntiAlias(true);
		LT.set(left,top);
	}
	@Override
	public void set(BaseLayer bs)
	{
		if(bs!=null)
		{
			super.set(bs);
		if(bs instanceof PictureLayer)
		{
			PictureLayer eLayer=(PictureLayer) bs;
			mPath=eLayer.mPath;
			parent=eLayer.parent;
			han=eLayer.han;
			mid=eLayer.mid;
			pRec=eLayer.pRec;
			curSCL=eLayer.curSCL;
			deg_picture_prerotate=eLayer.deg_picture_prerotate;
			isLowResolution=eLayer.isLowResolution;
			slot_id=eLayer.slot_id;
			degree=eLayer.degree;
			realWD=eLayer.realWD;
			realHT=eLayer.realHT;
			LT.set(left,top);
			origWD=eLayer.origWD;
			origHT=eLayer.origHT;
			// CNT comes from the source when set; otherwise it falls back to this layer's own
			// bitmap, which has not yet been replaced at this point.
			if(eLayer.CNT!=null)
				setCNT(eLayer.CNT.x,eLayer.CNT.y);
			else if(mBim!=null)
				setCNT(mBim.getWidth(),mBim.getHeight());
			frac=eLayer.frac;
			// This layer's own bitmap is recycled before it takes the source's bitmap, so
			// afterwards both layers point to one bitmap and one Matrix instance.
			if(mBim!=null)
				mBim.recycle();
			mBim=eLayer.mBim;
			ic_ls=eLayer.ic_ls;
			drs=eLayer.drs;
			inMapping=eLayer.inMapping;
			drs_redirect=eLayer.drs_redirect;
			activated=false;
			alertPosi=eLayer.alertPosi;
			matrix=eLayer.matrix;
		}		
		}
	}
	@Override
	public void draw(Canvas can)
	{		
		draw_image(can);
		draw_bts(can);
	}
	protected void draw_image(Canvas can)
	{
		if(mBim!=null&&!mBim.isRecycled())
		{
			can.save();
			can.translate(msx,msy);
			can.drawBitmap(mBim, matrix,paintContent);		
			can.restore();
		}
	}
	protected void draw_bts(Canvas can)
	{
			// When the layer is active and not moving as a frame, all icons are drawn; otherwise
			// only the alertPosi slot is drawn, and drawDr shows that slot only when the
			// resolution is low.
			if(drs!=null){
				if(activated&&!frame_action)
					drawDrs(can);
				else
					drawDr(can,alertPosi);}
	}	
	@Override
	public boolean onTouchEvent(MotionEvent ev)
	{boolean rel = false;
	// An empty slot consumes the touch, and a layer with no matrix yet returns false.
	if(mPath==null)
		rel=true;
	else if(matrix==null)
		;
	else
	{		
		float x=ev.getX();
		float y=ev.getY();
		switch(ev.getAction())
		{
		case MotionEvent.ACTION_DOWN:
		{if(!isdn)
		{isdn=true;
		pld=makePictureLayerData();
		}
			// A DOWN that arrives while a scroll is still flagged clears the flag and is not
			// handled.
			if(mStartScrolling)
			{mStartScrolling=false;
			return false;
			}
			((PictureCardView)parent).updateTouching(PictureLayer.this);
			dn.set(x,y);
			dnLT.set(left,top);
			erroClicked=false;
		}break;
		case MotionEvent.ACTION_MOVE:
		{if(mStartScalling)
				return false;
			// lst is set at the end of every handled event, DOWN included, so the first MOVE is
			// measured from the down point.
			float dx=x-lst.x;
			float dy=y-lst.y;
				scrollBy(dx,dy);
		}break;
		case MotionEvent.ACTION_UP:
		{isdn=false;
		// x,y are layer-local, so LT is added to give card coordinates for the swap target, and
		// oRect is this layer's own bounds in card coordinates.
		if(frame_action)
		{android.graphics.Rect oRect = new android.graphics.Rect(LT.x,LT.y,LT.x + getWidth(), LT.y + getHeight());
			((PictureCardView)parent).swap(this,LT.x+x,LT.y+y,oRect);
		}
			else if(msx!=0||msy!=0){
				matrix.postTranslate(msx, msy);
				msx=msy=0;
			}			
		}break;
		}
		lst.set(x, y);
		rel = true;
		}
		return rel;
	}
	protected void decode(String path,int dwd,int dht)
	{
		degree=0;
		BitmapFactory.Options op=new BitmapFactory.Options();
		// The first pass reads only the dimensions, which set origWD/origHT and the sample size
		// for the real decode.
		op.inJustDecodeBounds=true;
		BitmapFactory.decodeFile(path,op);
		int bwd=op.outWidth;int bht=op.outHeight;
		origHT=bht;origWD=bwd;
		int sz=ImageUtils.getInSampleSize(0.9f,dwd,dht,bwd,bht,true,true);
		sz=adjustInsize(bwd,bht,sz);
		op.inJustDecodeBounds=false;
		op.inSampleSize=sz;
		mBim=BitmapFactory.decodeFile(path,op);
		// If the file cannot be decoded, the resource thumbnail is used so that the steps below
		// always have a bitmap.
		if(mBim==null)
			mBim=BitmapFactory.decodeResource(parent.getResources(), R.drawable.default_thumb);
		setCNT(mBim.getWidth(),mBim.getHeight());
		reShapeA(dwd,dht,mBim.getWidth(),mBim.getHeight());
		checkResolution();		
		((PictureCardView)parent).myLoaded(mid,1);
		// The pre-rotation is applied last, after the matrix exists, because rotate uses it
		// through the controller.
		if(deg_picture_prerotate!=0)
			rotate(deg_picture_prerotate);
	}
	public boolean isDecoding()
	{
		return decoding;
	}
	public void decodeFile(CarlHandlerThread handler,boolean ifNew)
	{
		// Only runs when there is no bitmap. A null path, a missing file or a zero-sized layer
		// leaves the layer empty, but han is still stored.
		if(mBim==null){
		han=handler;
		final float dwd=getWidth();
		final float dht=getHeight();
		if(mPath==null||(!(new File(mPath)).exists())||dwd==0||dht==0)
			;
		else{		
		((PictureCardView)parent).myLoaded(mid,-1);		
		decoding=true;
		// With no handler, ifNew decodes on a new thread and otherwise decodes on the calling
		// thread; with a handler, the task is posted under the key mPath+mid after removeKey is
		// called with that same key.
		if(handler==null)
		{if(ifNew){
		Thread th=new Thread()
		{public void run()
		{
			decode(mPath,(int)dwd,(int)dht);			
			invalidate();
		}
		};
	
		th.start();
		}
		else
			decode(mPath,(int)dwd,(int)dht);
		}
		else
		{
			handler.removeKey(mPath+mid);
			handler.post(new Runnable()
			{public void run()
			{
				decode(mPath,(int)dwd,(int)dht);			
				invalidate();
			}
			},mPath+mid);
		}
	}
	}
	}
	public void setbitmap(Bitmap bim){mBim=bim;}
	public Bitmap getBitmap(){return mBim;}
	
		public void setPath(String path)
		{
			// A null path or a path to a file that does not exist is ignored, and the previous
			// mPath stays.
			if(path!=null&&(new File(path)).exists())
			mPath=path;
		}
		public String getPath(){return mPath;}		
		private void log(String s)
		{}
		public void reset(PictureLayer eLayer)
		{
			if(eLayer!=null)
			{
				mPath=eLayer.mPath;
				parent=eLayer.parent;
				han=eLayer.han;
				mid=eLayer.mid;
				pRec=eLayer.pRec;				
				isLowResolution=eLayer.isLowResolution;
				slot_id=eLayer.slot_id;
				degree=0;
				frac=eLayer.frac;				
				Bitmap old=eLayer.mBim;
				boolean get_old=false;
				// The source bitmap is reused when it is within 2 px on each axis of what a fresh
				// decode at this layer's size would give; for example, an original of 4000x3000
				// with insz 4 expects 1000x750, so a 1001x750 bitmap is kept.
				if(old!=null&&(!old.isRecycled())){
				origWD=eLayer.origWD;
				origHT=eLayer.origHT;
				int insz=ImageUtils.getInSampleSize(0.9f,getWidth(),getHeight(),eLayer.origWD,eLayer.origHT,true,true);
				int nwd=origWD/insz;
				int nht=origHT/insz;
				nwd=Math.abs(nwd-old.getWidth());
				nht=Math.abs(nht-old.getHeight());
				matrix=null;
				if(nwd<3&&nht<3)
					get_old=true;
				}
				if(get_old)
				{
					mBim=old;
					reShapeA(getWidth(),getHeight(),mBim.getWidth(),mBim.getHeight());
					setCNT(eLayer.CNT.x,eLayer.CNT.y);
					checkResolution();
					return;
				}
				else
				{
					// A bitmap that is not reused is recycled even though it belongs to eLayer,
					// and then this layer decodes again.
					if(old!=null&&(!old.isRecycled()))
					{old.recycle();old=null;}
					
				}	
				mBim=null;
				decodeFile(han,true);				
			}
		}
		
		public void recycle()
		{
			if(mBim!=null&&!mBim.isRecycled())
			{mBim.recycle();
			mBim=null;
			}
			matrix=null;
		}
		public int getIWidth()
		{
			if(mBim!=null&&!mBim.isRecycled())
				return mBim.getWidth();
			else
				return 0;
		}
		public int getIHeight()
		{
			if(mBim!=null&&!mBim.isRecycled())
				return mBim.getHeight();
			else
				return 0;
		}
		public void checkResolution()
		{
			if(mBim!=null&&!mBim.isRecycled())
			{
				// The displayed size is divided by frac and compared with the file's pixels; if it
				// is larger on either axis, the picture counts as low resolution. Having no bitmap
				// also counts as low.
				float realwd=frac.devideAsBt(realWD);
				float realht=frac.devideAsBt(realHT);
				if(realwd>this.origWD||realht>this.origHT)
					isLowResolution=true;
				else
					isLowResolution=false;
			}
			else
				isLowResolution=true;	
		}
		void log_(String s)
		{}
		private void reShapeA(int dwd,int dht,int bwd,int bht)
		{

			// Fills the layer by taking the larger of the two ratios, then centres the result. For
			// a 300x200 layer and a 600x300 bitmap, sx=0.5 and sy=0.667, so the scale is 0.667,
			// the size is 400x200 and the translation is (-50,0).
			float sx=dwd*1f/bwd;
			float sy=dht*1f/bht;
			if(!(sx>sy))sx=sy;
			curSCL=sx;
			int nwd=(int) (bwd*sx);
			int nht=(int) (bht*sx);
			realWD=nwd;
			realHT=nht;
			matrix=new Matrix();
			matrix.setScale(sx,sx);
			
			int scxMax=dwd-nwd;
			int scymax=dht-nht;
			int scx=scxMax>>1;int scy=scymax>>1;
			matrix.postTranslate(scx,scy);
			print();
			// This is the point where the layer becomes ready, so the decoding flag is cleared and
			// any queued data is applied here.
			decoding=false;
			setPostData();
		}
		PictureLayerData postData;
		Object LK=new Object();
		private void setPostData()
		{synchronized(LK)
		{
			if(postData!=null)
			{setPictureLayerData(postData);
			postData=null;
			}
		}
		}
		private void setCNT(int wd,int ht)
		{
			// The Point is reused, so a reference returned earlier by getContentWDHT sees later
			// sizes.
			if(CNT==null)
				CNT=new Point(wd,ht);
			else
				CNT.set(wd, ht);
		}
		@Override
		public Point getContentWDHT()
		{
			return CNT;
		}
		@Override
		public int getDegree()
		{
			return degree;
		}
		@Override
		public int getId()
		{
			return mid;
		}
		@Override
		public float[] getInMapping(float x,float y){return null;}
		@Override
		public float getScale()
		{return curSCL;}
		@Override
		public Point getContentReal() 
		{
			return new Point(realWD,realHT);
		}
		@Override
		public boolean onScalingRotating(boolean started,float scl,int deg,Matrix mat)
		{boolean rel=false;
			// Ignored during a frame move, and returns false then. Filtering and anti-aliasing are
			// off while the gesture runs and are turned back on when it ends.
			if(!frame_action){
			if(started)
			{
				if(!mStartScalling)
				{
					scaled=true;
					paintContent.setFilterBitmap(false);
					paintContent.setAntiAlias(false);
					mStartScalling=true;
				}
				matrix.set(mat);
			}
			else
			{
				mStartScalling=false;scaled=false;
				paintContent.setFilterBitmap(true);
				paintContent.setAntiAlias(true);
				curSCL=scl;
				degree=deg;
				// At the end of the gesture, the displayed size is worked out again from the
				// bitmap size and the final scale.
				realWD=(int) (CNT.x*curSCL);
				realHT=(int) (CNT.y*curSCL);
				checkResolution();
			}
			invalidate();
			rel=true;
			}
			return rel;
		}
		@Override
		public void onScrolling(boolean started,float scale,Matrix ma)
		{
			if(matrix!=null){
				if(ma!=null)
					matrix.set(ma);
				if(started)
				{
					if(!mStartScrolling)
					{
						paintContent.setFilterBitmap(false);
						paintContent.setAntiAlias(false);
						mStartScrolling=true;
					}
				}
				else
				{mStartScrolling=false;
				curSCL=scale;
				realWD=(int) (CNT.x*curSCL);
				realHT=(int) (CNT.y*curSCL);
				paintContent.setFilterBitmap(true);
				paintContent.setAntiAlias(true);
				checkResolution();
				boolean kkb=((PictureCardView)parent).controler.isvalidClick();
				// When no data is queued, the snapshot taken at touch-down is saved, but only if
				// the controller does not report a valid click or an icon click was handled.
				// Queued data is applied now, because mStartScrolling has just been cleared.
				if(postData==null)
				{
					if(!kkb||erroClicked)
						onSave();
				}
				else
					setPostData();
				}
			invalidate();
			}
		}
		@Override
		public void setImapping(float[] mapping){}
		@Override
		public void setLeftTop(int left,int top){ }
		@Override
		public void setO(int left,int right,int top,int bottom)
		{
			set(left,right,top,bottom);
			if(mBim!=null&&!mBim.isRecycled()){
			// Reshaping builds a new matrix, which drops any pan, zoom or rotation the user
			// applied.
			reShapeA(getWidth(),getHeight(),mBim.getWidth(),mBim.getHeight());
			invalidate();}
		}
		protected void scrollBy(float dx,float dy)
		{			
			if(frame_action){
				// In frame mode the layer itself moves, by offsets cut to whole numbers; otherwise
				// only the picture's pending offset grows.
				moveXY((int)dx,(int)dy);
			}				
			else
			{
			msx+=dx;
			msy+=dy;
			
			}
			invalidate();
		}		
		public void setTag(CollageLayoutUtilA.Pic obj)
		{
			tag=obj;
			// Links the tag back to this layer; obj must not be null.
			tag.edl=this;
		}
		@Override
		public void restore() 
		{
			super.restore();	
			// After the base bounds are restored, the displayed size is divided by frac in the
			// same way.
			realWD=(int) frac.devideAsBt(realWD);
			realHT=(int) frac.devideAsBt(realHT);
		}
		@Override
		public BaseRect copy() 
		{
			PictureLayer npl=new PictureLayer();
			// Uses set, so the copy shares this layer's bitmap and Matrix.
			npl.set(this);		
			return npl;
		}
		@Override
		public Matrix getMatrix()
		{
			Matrix ma;
			// Returns a separate copy, or null when there is no usable bitmap.
			if(matrix!=null&&mBim!=null&&(!mBim.isRecycled()))
			{
				ma=new Matrix();
				ma.set(matrix);
			}
			else
				ma=null;
			return ma;
		}
		public boolean isClickHandled()
		{
			return erroClicked;
		}
		public void rotate(int deg)
		{
			Log.d("picture layer","rotate informed  "+mStartScrolling);
			// Ignored while a scroll is active; otherwise the current state goes to the parent
			// before the controller rotates the layer about its centre.
			if(mStartScrolling)
				;
			else
			{
				postShowActionBar=true;
				((PictureCardView)parent).onSaveData(getPictureLayerData());
				((PictureCardView)parent).getController() .rotate(this, deg, getCenterX(), getCenterY());
			}
		}
		public float[] getImagePoints()
		{
			// The bitmap's corners in the order top-left, top-right, bottom-left, bottom-right,
			// mapped through the matrix and then scaled by the inverse of frac's value.
			float[] lt=CNT==null?null:new float[]{0,0,CNT.x,0,0,CNT.y,CNT.x,CNT.y};
			if(lt==null)
				return null;
			float val=frac.getValue();
			Matrix mal=new Matrix();
			mal.set(matrix);
			mal.postScale(1f/val, 1f/val);
			mal.mapPoints(lt);
			return lt;
		}
		private void showActionBar()
		{postShowActionBar=false;
			((PictureCardView)parent).showActionBar(this);
		}
		public void setCompundDrawables(Bitmap[] b,int alertP)
		{
			if(b!=null)
			{
				// drawDrs, makeInMapping and iconsClick read slots 0 to 4, so b must have at least
				// five entries.
				drs=new Bitmap[b.length];
				int len=b.length;
				for(int i=0;i<len;i++)
					drs[i]=b[i];					
				alertPosi=alertP;
				makeInMapping();
			}
		}
		private void drawDrs(Canvas can)
		{
			for(int id=0;id<5;id++)
				if(drs[id]!=null&&(alertPosi!=id||isLowResolution))
				{
					int st=id*2;
				can.drawBitmap(drs[id],inMapping[st],inMapping[st+1],paintContent);
				}
		}
		private void drawDr(Canvas can,int id)
		{
			if(drs[id]!=null&&(alertPosi!=id||isLowResolution))
			{
				int st=id*2;
			can.drawBitmap(drs[id],inMapping[st],inMapping[st+1],paintContent);
			}
		}
		private void makeInMapping()
		{
			if(drs!=null){
				overlapTest();
				int pwd=getWidth();
				int pht=getHeight();
				// Slots 0 to 3 are the corners in the order top-left, top-right, bottom-left,
				// bottom-right, and slot 4 is the centre. overlapTest runs first so that moved
				// icons get positions for their new slots.
				inMapping=new int[2*5];
				if(drs[0]!=null)
				{inMapping[0]=0;inMapping[1]=0;}
				if(drs[1]!=null)
				{inMapping[2]=pwd-drs[1].getWidth();inMapping[3]=0;}
				if(drs[2]!=null)
				{inMapping[4]=0;inMapping[5]=pht-drs[2].getHeight();}
				if(drs[3]!=null)
				{inMapping[6]=pwd-drs[3].getWidth();inMapping[7]=pht-drs[3].getHeight();}
				if(drs[4]!=null)
				{inMapping[8]=pwd-drs[4].getWidth()>>1;inMapping[9]=pht-drs[4].getHeight()>>1;}
				}
		}
		public void setOnIconsClickListener(PictureCardView.OnItem_PasetIconsClickListener l)
		{
			ic_ls=l;
		}
		private void iconsClick(float x,float y)
		{
			// The first slot hit, checked in order 0 to 4, is reported under its redirected index,
			// and the listener's result is stored in erroClicked. A click that hits no icon
			// deactivates the layer; ic_ls must be set.
			for(int id=0;id<5;id++)
			{if(isIconClicked(id,x,y))
			{
				erroClicked=ic_ls.onIconCliced(this,drs_redirect[id]);
				return;
			}
			}
			activated=false;
			((PictureCardView)parent).dismissActionBar();
		}
		private boolean isIconClicked(int id,final float x,final float y)
		{
			boolean rel=false;
			if(drs[id]!=null)
			{
				int iwd=drs[id].getWidth();
				int iht=drs[id].getHeight();
				int st=id*2;
				float px=x-inMapping[st];
				float py=y-inMapping[st+1];
				// Strict bounds, so an icon's edge pixels do not count. The alert slot can be
				// clicked only while it is drawn, which is when the resolution is low.
				if(px>0&&px<iwd&&py>0&&py<iht)
				{if(alertPosi!=id||isLowResolution)
							rel=true;					
				}					
			}
			return rel;
		}
		@Override
		public float getMaxScale() 
		{
			// Evaluated left to right. For realWD=500 and realHT=600: 1000/500=2, 2*3000=6000,
			// 6000/600=10, so the result is sqrt(10), about 3.16.
			return (float) Math.sqrt(1000f/realWD*3000f/realHT);
		}
		public void setActivated(boolean av)
		{
			activated=av;
		}
		public boolean isActivated()
		{return activated;}	
		public PictureLayerData getPictureLayerData()
		{
			return makePictureLayerData();
		}
		private PictureLayerData makePictureLayerData()
		{
			PictureLayerData pd=new PictureLayerData();
			pd.deg=degree;
			pd.scale=this.curSCL;
			pd.setMatrix(matrix);
			pd.slot_id=slot_id;
			pd.id=mid;
			pd.setPath(mPath);
			pd.rwd=realWD;
			pd.rht=realHT;
			// bwd records the bitmap width, so the data can be applied later to a bitmap sampled
			// differently.
			if(mBim!=null)
			pd.bwd=mBim.getWidth();
			return pd;
		}
		public void setPictureLayerData(PictureLayerData d)
		{
			if(matrix==null||mStartScalling||mStartScrolling||mBim==null)
			{
				// not ready yet: keep the data and apply it once the bitmap is shaped
				synchronized (LK) {
					// Only the latest pending data is kept, because an older one is overwritten.
					postData=d;				
				}
			}
			else
			{
				degree=d.deg;
				curSCL=d.scale;
				matrix.set(d.getMatrix());
				mid=d.id;
				realWD=d.rwd;
				realHT=d.rht;
				int bwd=d.bwd;
				// Scales the saved matrix to the current bitmap: if the saved width is 1000 and
				// the bitmap is 500 wide, sx=2 is applied first, so the same content size appears
				// on screen.
				if(bwd!=mBim.getWidth())
				{
					float sx=bwd*1f/mBim.getWidth();
					matrix.preScale(sx,sx);
				}
				checkResolution();
				invalidate();	
			}
		}
		private int adjustInsize(int bwd,int bht,int csz)
		{
			do
			{
				// Doubles the sample size until the decoded pixel count is at most MAX_OOM_CHECK.
				// For 4000x3000 starting at 2: 3,000,000 is too many, and at 4 the count is
				// 750,000, so 4 is returned.
				int kl=(int) (1f*bwd/csz*bht/csz);
				if(kl>MAX_OOM_CHECK)
					csz*=2;
				else
					return csz;
			}while(true);
		}
		int MAX_OOM_CHECK=1000*1000;
		/**
		 * Snapshot taken at the first touch-down of a gesture, which onSave passes to the parent.
		 */
		PictureLayerData pld;
		private void onSave()
		{
			((PictureCardView)parent).onSaveData(pld);
		}		
		public void setDestination(EditLayer ned)
		{
			dest=ned.getRect();
		}
		public void onTransfromEnd()
		{
			LT.set(left,top);
			degree=0;
		// Undoes the icon moves from overlapTest by following each redirect chain until every slot
		// points to itself. For example, with slot 1 moved to 3, the icon goes back to drs[1] and
		// both entries reset; then makeInMapping tests overlap again for the new size.
		for(int i=0;i<5;i++)
			if(drs_redirect[i]!=i)
		{
			int next=drs_redirect[i];
			Bitmap next_dr=drs[next];
			Bitmap cur_dr=drs[i];
			drs[i]=null;
			while(next_dr!=null)
			{
				drs[next]=cur_dr;
				int tmp=drs_redirect[next];
				drs_redirect[next]=next;
				cur_dr=next_dr;
				next=tmp;
				next_dr=drs[next];
			}
			drs[next]=cur_dr;
			drs_redirect[next]=next;
		}
			makeInMapping();
			checkResolution();
			frame_action=false;
		}
		@Override
		public void onClick(float x,float y)
		{
			Log.e("PICTURE LATER","ON CLICK");
			// An empty slot reports -1 to the listener. Otherwise the first click activates the
			// layer and shows the action bar, and later clicks go to the icons.
			if(mPath==null)
				ic_ls.onIconCliced(this,-1);		
			else
			{
				if(activated)
				{
					iconsClick(x,y);
				}
				else
				{
					activated=true;
					showActionBar();
				}
				invalidate();
			}
		}
		private void switch2FrameMove()
		{
			// While frame_action is set, drags move the whole layer and ACTION_UP asks the parent
			// to swap layers.
			frame_action=true;
			((PictureCardView)parent).updateFrameBoard(true);
		}
		@Override
		public boolean isEmptyContent(){return mBim==null||mBim.isRecycled();}
		@Override
		public void setId(int id)
		{
			mid=slot_id=id;
		}		
		public boolean changePicture(String newPath)
		{
			// Frees the bitmap and matrix. The path changes only if the new file exists, and
			// loading needs a separate decodeFile call. The result is always true.
			recycle();
			setPath(newPath);				
			return true;
		}
		public void statrDrag()
		{
			((PictureCardView)parent).startDrag(this);
			ColorMatrix cm=new ColorMatrix();
			cm.setSaturation(0);
			// The multiply colour scales each RGB channel by 0x44/0xff, about 27%, which darkens
			// the picture while it is dragged; endDrag removes the filter.
			LightingColorFilter lcf=new LightingColorFilter(0xff444444, 0);
			paintContent.setColorFilter(lcf);
			invalidate();
		}
		@Override
		public void onLongClick(float x, float y)
		{
			// Drag starts only for a slot that has a path and on API 11 or later.
			if(mPath!=null&&Build.VERSION.SDK_INT>=11)
				statrDrag();
		}
		public void endDrag()
		{
			paintContent.setColorFilter(null);
			invalidate();
		}
		public void resetBounds(PictureLayer eLayer)
		{
			if(eLayer!=null)
			{
				// Copies only the base bounds, keeping this layer's own path, id and icons.
				super.set(eLayer); 
				Bitmap old=mBim;		
				boolean get_old=false;
				if(old!=null&&(!old.isRecycled())){
				int insz=ImageUtils.getInSampleSize(0.9f,getWidth(),getHeight(),origWD,origHT,true,true);
				int nwd=origWD/insz;
				int nht=origHT/insz;
				// The differences are signed, so the bitmap is kept when a fresh decode would be
				// fewer than 5 px larger on both axes; an existing bitmap that is larger always
				// qualifies.
				nwd-=old.getWidth();
				nht-=old.getHeight();
				matrix=null;
				if(nwd<5&&nht<5)
					get_old=true;
				}
				if(get_old)
				{
					mBim=old;
					reShapeA(getWidth(),getHeight(),mBim.getWidth(),mBim.getHeight());
					checkResolution();
					return;
				}
				else
				{
					if(old!=null&&(!old.isRecycled()))
					{old.recycle();old=null;}
					
				}	
				mBim=null;
				decodeFile(han,true);				
			}
		}
		private void overlapTest()
		{
			// Applies only when just the two top icons exist. If their widths add up to more than
			// the layer's width, icon 1 moves to bottom-right when their heights also add up to
			// more than the layer's height, and to bottom-left otherwise. The redirect is recorded
			// in both directions so clicks still report slot 1.
			if(drs[0]!=null&&drs[1]!=null&&drs[2]==null&&drs[3]==null)
			{int wd=getWidth();
			int wd0=drs[0].getWidth()+drs[1].getWidth();
			if(wd0>wd)
			{
				int ht=getHeight();
				int ht0=drs[0].getHeight()+drs[1].getHeight();
				if(ht0>ht)
				{
					drs[3]=drs[1];
					drs[1]=null;
					drs_redirect[1]=3;
					drs_redirect[3]=1;
				}
				else
				{
					drs[2]=drs[1];
					drs[1]=null;
					drs_redirect[2]=1;
					drs_redirect[1]=2;
				}
			}
			}
		}
		public void swap(PictureLayer pic)
		{
			PictureLayer temp=(PictureLayer) copy();
			// mBim is cleared before each set call because set recycles any bitmap it holds, and
			// that bitmap is now referenced by temp or by this layer.
			mBim=null;
			set(pic);
			pic.mBim=null;
			pic.set(temp);
			if(pic instanceof AngleLayer)
			{
				((AngleLayer)pic).invalidate();
			}
		}
		
		public void setR(PictureLayer bs)
		{
			if(bs==null)
				recycle();
			else
			{
				// An AngleLayer source has its bi_cnt bitmap recycled and its matrix cleared
				// before its state is copied.
				if(bs instanceof AngleLayer){
					AngleLayer ang=(AngleLayer) bs;
					if(ang.bi_cnt!=null)
					{
						ang.bi_cnt.recycle();
						ang.bi_cnt=null;
						ang.matrix=null;
					}
					}
				// The copied state includes the source's id, so this layer's own mid is saved and
				// restored around set.
				int id=mid;
				set(bs);
				mid=id;
	
			}
		}
		public void setPicturePreRotateAngle(int ic)
		{
			// Stored only; the next decode applies it through rotate.
			deg_picture_prerotate=ic;
		}
}
