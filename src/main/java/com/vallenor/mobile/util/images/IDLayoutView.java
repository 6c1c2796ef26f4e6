/*
 * Shows one photo laid into several EditLayer slots and passes touches to a CLActionControler that
 * decides which slots are drawn and in what order. setPhoto stores the design size (dwd/dht) and
 * the layers, then decodes the photo on a CarlHandlerThread and redraws when it is ready. While
 * ini is set, the next onLayout scales the layers to the measured width through iniLayers. Each
 * slot draws its own bitmap, starts decoding its own file, or falls back to the shared photo.
 * saveBitmap repeats the same drawing on an offscreen bitmap at design size and writes a JPEG on
 * the handler thread.
 */
package com.vallenor.mobile.util.images;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.vallenor.mobile.util.R;
import com.vallenor.mobile.util.lck.api.CarlHandlerThread;
import com.vallenor.mobile.util.lck.api.DialogBuilderKodak;
import com.vallenor.mobile.util.lck.layout.bean.Layer;
import com.vallenor.mobile.util.lck.layout.bean.Layers;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

public class IDLayoutView extends View implements View.OnClickListener{
	/**
	 * Bit flags for setSupportActions that can be ORed together, for example AC_MOVE|AC_SCALE
	 * gives 3.
	 */
	public static final int AC_MOVE=0x01;
	public static final int AC_SCALE=0x02;
	public static final int AC_ROTATE=0x04;
	int alertPosi;
	Bitmap lowResolution;
	CLActionControler controler;
	/**
	 * Width limits used by onMeasure when the width is not EXACTLY; minHT and maxHT come from
	 * these times the design aspect ratio.
	 */
	final int minWD=320;
	final int maxWD=850;
	Paint mP;
	int maxHT;
	protected ProgressDialog progressDialog;
	protected CarlHandlerThread han;
	protected boolean touchable;
	protected String mPath;
	Paint pRect;
	protected EditLayer[] layers;
	/**
	 * Design size of the composed picture in pixels. While either is zero, nothing is drawn, the
	 * view measures 0×0 and saveBitmap does nothing.
	 */
	protected int dwd;
	protected int dht;
	Bitmap[] drs;
	private Bitmap image;
	final String TAG="IDLayoutView:";
	int minHT;
	CollageLayoutUtil util;
	/**
	 * When true, the next onLayout rescales and registers the layers through iniLayers.
	 */
	boolean ini;
	int preLayId=0;
	protected int[] pasetIcs;
	protected OnItem_PasetIconsClickListener mIClis;
	public IDLayoutView(Context context, AttributeSet attrs) {
		super(context, attrs);
		ini=true;
		initialize();
	}
	public IDLayoutView(Context context){
		super(context);
		ini=true;
		initialize();
	}
	
	private void initialize() {
		mP =new Paint();
		mP.setDither(true); 
		mP.setFilterBitmap(true); 			
		setBackgroundColor(Color.WHITE);
		pRect=new Paint();
		pRect.setStyle(Paint.Style.FILL);
		controler=new CLActionControler(getContext());
		han=new CarlHandlerThread("ID_Layout_View");
		han.start();
		lowResolution=BitmapFactory.decodeResource(getResources(), R.drawable.resolution_alert);	
		setOnClickListener(this);
	}
	public void setPhoto(String path,Layers lays,int width,int height){
		if(image!=null){
			if(!image.isRecycled()){
				image.recycle();
				image=null;
			}
		}
		
		dwd=width;
		dht=height;
		// A null Layers keeps the current layer array.
		if(lays != null){
			List<Layer> ls = lays.getLayers();
			int sz = ls.size();
			layers = new EditLayer[sz];
			for(int i=0;i<sz;i++){
				EditLayer eLayer=new EditLayer(ls.get(i));
				layers[i]=eLayer;
			}
		}
		ini=true;
		mPath=path;
		decodeFile();
	}
	public void setPhoto(String path,EditLayer[] lays,int width,int height){
		if(image!=null){
			if(!image.isRecycled()){
				image.recycle();
				image=null;
			}
		}
		dwd=width;
		dht=height;
		layers=lays;
		mPath=path;
		decodeFile();
	}

	
	public void setBitmap(Bitmap bit){
		image=bit;
		
	}
	@Override
	public void onDraw(Canvas canvas) {
		myDraw(canvas);
	}

	/**
	 * Reads only the bounds first, then takes the largest-area layer and checks whether the photo
	 * fits it better upright or turned. For a 600×400 layer and a 3000×2000 photo,
	 * a=max(0.2,0.2)=0.2 and b=max(0.133,0.3)=0.3, so a<=b and the target stays 600×400. The
	 * chosen target and dimly set the sample size for the real decode.
	 */
	private Bitmap decode(String path,float dimly){
		BitmapFactory.Options op=new BitmapFactory.Options();
		op.inJustDecodeBounds=true;
		BitmapFactory.decodeFile(path,op);
		int bwd=op.outWidth;
		int bht=op.outHeight;
		PointF pf=getMax();
		float a=getScaleRate((int) pf.x, (int) pf.y, bwd, bht);
		float b=getScaleRate((int) pf.y, (int) pf.x, bwd,bht);
		float fitWidth,fitHeight;
		if(a<=b){
			fitWidth=pf.x;
			fitHeight=pf.y;
			
		}else{
			 fitWidth=pf.y;
			 fitHeight=pf.x;
		}
		int sz=ImageUtils.getInSampleSize(dimly,(int)fitWidth, (int)fitHeight,bwd, bht,true,true);
		op.inSampleSize=sz;
		op.inJustDecodeBounds=false;
		Bitmap decoded=BitmapFactory.decodeFile(path,op);
		return decoded;
	}
	/**
	 * On equal areas the first layer wins; an empty array gives (0,0).
	 */
	private PointF getMax() {
		int mwd=0,mht=0;
		long max=0;
		for(EditLayer lay:layers){
			int wd=lay.getWidth();
			int ht=lay.getHeight();
			long sc=wd*ht;
			if(sc>max){
				max=sc;
				mwd=wd;
				mht=ht;
			}
		}
		return new PointF(mwd,mht);
	}
	/**
	 * Returns at once, with no callback, when there is no path or no design size. The callback
	 * receives the path on success and null when the file cannot be created or written.
	 */
	public void saveBitmap(final String path,final EditPictureFeedBack feedBack){
		if(path==null||dwd==0||dht==0)return;
		showProgressDialog();
		final Runnable run=new Runnable(){
			@Override
			public void run() {
				Bitmap bi=getBitmap();
				if(bi==null)return;
				File fl=new File(path);
				// A missing file is created together with its parent directories.
				if(!fl.exists()){
					fl.getParentFile().mkdirs();
					try {
						fl.createNewFile();
					} catch (IOException e) {
						e.printStackTrace();
						dismissProgressDialog();
						if (feedBack != null) feedBack.onSaveFinished(null, null);
						return;
					}
				}
				try {
					FileOutputStream fos=new FileOutputStream(fl);
					try {
						bi.compress(Bitmap.CompressFormat.JPEG,100, fos);
						fos.flush();
					} finally {
						fos.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
					dismissProgressDialog();
					if (feedBack != null) feedBack.onSaveFinished(null, null);
					return;
				}
				dismissProgressDialog();
				if (feedBack != null){
					feedBack.onSaveFinished(null, path);
				}
			}};
			// The work is queued on han after han.clear(); a plain thread is started only if han
			// is null.
			if(han!=null){
			  han.clear();
			  han.post(run);
			}else{
				Thread th=new Thread(){
					
					@Override
					public void run() {
						run.run();
					}
				};
				th.start();
			}
	}

	private Bitmap getBitmap() {
		// The canvas is at design size, not view size, and is filled white first so uncovered
		// areas are not transparent in the JPEG.
		Bitmap bi=Bitmap.createBitmap(dwd,dht,Bitmap.Config.ARGB_8888);
		Canvas can  =new Canvas(bi);		
		Paint p=new Paint();
		p.setColor(Color.WHITE);
		can.drawRect(0,0,dwd,dht,p);
		if(layers!=null)for(EditLayer lay:layers){
			lay.restore();
		}
		myDraw(can);
		// Setting ini again makes the next layout rescale the layers back to the view after this
		// design-size render.
		ini=true;
		return bi;
	}
	
	/**
	 * When there are no layers, asks util for them at the measured size; if that also yields null,
	 * the controller gets null and nothing is drawn.
	 */
	protected void myDraw(Canvas canvas){
		if(dwd==0||dht==0)return;
		if (layers == null) {
			if(util==null)return;
			layers = util.getEditLayers(0,getMeasuredWidth(),getMeasuredHeight());
			if (layers == null) {
				controler.add(null);
				return;
			}
		}else if (ini) {
			resetLayout(preLayId, false);
		}
		// The controller's ids are used directly as array indices, which matches the ids iniLayers
		// assigns. Their order is the drawing order, so later slots paint over earlier ones.
		int[] ids=controler.getIDS();
		for(int i:ids){
			EditLayer lay=layers[i];
			if(lay==null)continue;
			Rect rec = lay.getRect();
			canvas.save();
			canvas.clipRect(rec);
			canvas.translate(rec.left, rec.top);		    
			// Each slot is drawn in its own coordinates after the clip and translate, and filled
			// first with pRect, whose color is Paint's default black.
			canvas.drawRect(0,0, lay.getWidth(), lay.getHeight(), pRect);
			drawLayout(canvas,lay);
			canvas.restore();
		}
	}
	
	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		 if(dwd==0||dht==0){
			 setMeasuredDimension(0, 0);
			 return;
		 }
		// Example with a 600×900 design (ratio 1.5) under AT_MOST 1080×1500: width clamps to 850,
		// 850×1.5=1275 is below 1500, so the result is 850×1275.
		int pwd = MeasureSpec.getSize(widthMeasureSpec);
		int pht = MeasureSpec.getSize(heightMeasureSpec);
		float mRate=dht*1.0f/dwd;
		int mdwd=MeasureSpec.getMode(widthMeasureSpec);
		int mdht=MeasureSpec.getMode(heightMeasureSpec);
		int mwd,mht;
		minHT=(int)(minWD*mRate);
		maxHT=(int)(maxWD*mRate);
		if(mdwd==MeasureSpec.EXACTLY){
			mwd=pwd;			
		}else if(pwd<minWD){
			mwd=minWD;
		}else if(pwd>maxWD){
			mwd=maxWD;
		}else{
			mwd=pwd;
		}
		mht=pht;
		int mwdht=(int)(mRate*mwd);
		// If the ratio-derived height does not fit, the height is clamped to minHT..maxHT and the
		// width is recomputed from it. This can shrink even an EXACTLY width: 1080 exact by 1200
		// gives 800×1200.
		if(mwdht<mht){
			mht=mwdht;
		}else{
			if(mht<minHT){
				mht=minHT;
			}else if(mht>maxHT){
				mht=maxHT;
			}
			mwd=(int)(mht/mRate);
		}
		setMeasuredDimension(mwd,mht);
	}
	
	/**
	 * A layer's own bitmap is drawn as is. A layer with a file that is not yet decoding starts
	 * decoding on han and draws nothing this pass. Otherwise the shared photo is scaled to cover
	 * the slot, upright or turned 90 degrees, whichever needs the smaller scale.
	 */
	private void drawLayout(Canvas can,EditLayer lay) {
		int wd=lay.getWidth();
		int ht=lay.getHeight();
		Bitmap bi=lay.getBitmap();
		if(bi!=null){
			lay.draw(can);
			return;
		}
		
		if(lay.getPath()!=null&&!lay.isDecoding()){
			lay.decodeFile(han,true);
			return;
		}
		if(image==null||image.isRecycled())return;
		bi=image;
		lay.origWD=image.getWidth();
		lay.origHT=image.getHeight();
		lay.checkResolution();
		Matrix ma=new Matrix();
		int bwd=bi.getWidth();
		int bht=bi.getHeight();
		// For a 300×400 slot and a 1200×800 photo, sx=max(0.25,0.5)=0.5 and
		// sy=max(0.333,0.375)=0.375, so the turned branch is chosen with a scale of 0.375.
		float sx=getScaleRate(wd, ht,bwd, bht);
		float sy=getScaleRate(ht,wd, bwd, bht);
		int nwd,nht;
		if(sx<=sy){
			ma.setScale(sx, sx);
			nwd=(int) (bwd*sx);
			nht=(int) (bht*sx);
			ma.postTranslate((wd-nwd)>>1, (ht-nht)>>1);
		}else{
			// rotated by 90 degrees, then centered
			ma.setScale(sy, sy);
			ma.postRotate(90);		
			nwd=(int) (bht*sy);
			nht=(int) (bwd*sy);
			// After postRotate(90) the image spans x from -nwd to 0, so shifting by (wd+nwd)/2
			// puts its left edge at (wd-nwd)/2, the same centering as the upright branch.
			ma.postTranslate((wd+nwd)>>1, (ht-nht)>>1);
		}
		can.drawBitmap(bi, ma, mP);
		lay.draw(can);
	}
	void log(String message){
		Log.e(TAG, message);
	}
	// Larger of the two axis scale factors, so the source covers the target area.
	private float getScaleRate(int designWidth,int designHeight,int srcWidth,int srcHeight){
		float sx=designWidth*1.0f/srcWidth;
		float sy=designHeight*1.0f/srcHeight;
		if(!(sx>sy)){sx=sy;}
		return sx;
	}
	/**
	 * The dwd/dht parameters shadow the fields. The smaller, fitting scale is taken and capped at
	 * 1; for a 500×500 target and a 2000×1000 image that gives 0.25 before the sample size is
	 * computed.
	 */
	private Bitmap mDecode(String path,float dwd,float dht){
		BitmapFactory.Options op=new BitmapFactory.Options();
		op.inJustDecodeBounds=true;
		BitmapFactory.decodeFile(path,op);
		int bwd=op.outWidth;
		int bht=op.outHeight;
		float sx=dwd/bwd;
		float sy=dht/bht;
		if(!(sx<sy)){sx=sy;}
		if(sx>1)sx=1;
		int sz=ImageUtils.getInSampleSize(sx);
		op.inJustDecodeBounds=false;
		op.inSampleSize=sz;
		Bitmap decoded=BitmapFactory.decodeFile(path,op);
		return decoded;
	}
	private void decodeFile(){
		// Nothing is decoded without an existing file, at least one layer and a design size,
		// because decode sizes the photo to the largest layer.
		if(mPath==null||!new File(mPath).exists()||layers==null||layers.length==0||dwd==0||dht==0)return;
		// The post is keyed by mPath, the same key passed to removeKey just before it.
		han.removeKey(mPath);
		han.post(new Runnable(){
			@Override
			public void run() {
				image=decode(mPath, 0.95f);
				// postInvalidate is used because this runs on han rather than the UI thread.
				postInvalidate();
			}},mPath);
		// This immediate redraw finds image still null or recycled, so the slots fall back to
		// their own bitmaps or decoding.
		invalidate();
	}
	public void resetLayouts(EditLayer[] lays){
		int sz=lays.length;
		// State is copied index by index only over the overlap: 3 old and 2 new layers copy j=0
		// and j=1.
		if(layers!=null)for(int j=0;j<sz&&j<layers.length;j++){
			lays[j].reset(layers[j]);
			layers[j]=null;
		}
		layers=null;
		layers=lays;
		iniLayers();
		invalidate();
	}
	public void resetLayout(int layID,boolean delay) {
		
	}
	public void resetlayouts(Layers lays) {
		// Every new layer takes the state of the old layer at the same index, so the current array
		// must be at least as long as the new one. With 4 old and 3 new, the fourth old layer is
		// dropped.
		if (layers.length < lays.size()) {
			showToast(R.string.txt_warning_less_hole);
			return;
		}
		List<Layer> ls = lays.getLayers();
		int sz = ls.size();
		EditLayer[] nLayers = new EditLayer[sz];
		for (int j = 0; j < sz; j++) {
			nLayers[j] = new EditLayer(ls.get(j));
			nLayers[j].reset(layers[j]);
			layers[j] =null;
		}
		layers=null;
		layers = nLayers;
		controler.add(layers);
		invalidate();
	}
	PointF dn=new PointF();
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// When not editable, the down point is kept for onClick, which receives no coordinates.
		// super still runs so click detection works, and returning true keeps the rest of the
		// gesture coming.
		if(!touchable){
			super.onTouchEvent(ev);
			if(ev.getAction()==MotionEvent.ACTION_DOWN){
				dn.set(ev.getX(),ev.getY());
			}
			return true;
		}
		controler.addMovement(ev);
		super.onTouchEvent(ev);
		return true;
	}


	@Override
	public void computeScroll() {
		controler.computScroll();
	}

	public void showToast(int sid){
		DialogBuilderKodak.showToast(getHandler(), getContext(), 0,sid, 6000);
	}
	public void setLayerUtil(CollageLayoutUtil uti) {
		util=uti;
	}

	protected void iniLayers() {
		ini=false;
		if(layers==null)return;
		float sc=1;
		if(dwd!=0){
		    // Maps design pixels to view pixels; a 1080-wide view and a 2160-wide design give 0.5.
		    sc=getMeasuredWidth()*1.0f/dwd;
		}
		int cc=0;
		for(EditLayer lay:layers){
			lay.scale(sc, true);	
			lay.setParentRect(null);
			lay.setparent(this);
			// Ids follow array positions from 0, which myDraw relies on when it indexes layers
			// with the controller's ids.
			lay.setId(cc++);
			// Icons take effect only for layers initialized after setIconsOnPic.
			lay.setCompundDrawables(drs,alertPosi);
			lay.setOnIconsClickListener(mIClis);
		}
		controler.add(layers);
	}
	protected void recycleImages(){
		if(image!=null){
			if(!image.isRecycled()){
				image.recycle();
				image=null;
			}
		}
		if(layers!=null)for(EditLayer edl:layers){
			if(edl!=null){
				edl.recycle();
			}
		}
	}
	public void recycle(){
		recycleImages();
		if(lowResolution!=null&&!lowResolution.isRecycled()){
			lowResolution.recycle();
		}
		if(han!=null)han.quit();
	}
   protected void showProgressDialog() {
        progressDialog = ProgressDialog.show(this.getContext(), null, null, true, false);
    }
   protected void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }
	@Override
	public void onClick(View v) {
		// Hit-tests the last touch-down point and checks its error alert only when an icon
		// listener is set.
		EditLayer edl=getTouching(dn.x,dn.y);
		if(edl!=null&&mIClis!=null){
			edl.isErroAlertClicked(dn.x, dn.y);
		}
		
	}
	private EditLayer getTouching(float x, float y) {
		// The first layer in array order whose bounds contain the point wins.
		for(EditLayer layer:layers){
			if(layer!=null){
				if(layer.isWithBounds(x, y))return layer;
			}
		}
		return null;
	}
	public void setIconsOnPic(int[] ics,OnItem_PasetIconsClickListener ls,int alerPosi) {
		pasetIcs=ics;
		mIClis=ls;
		drs=new Bitmap[5];
		Resources rs=getContext().getResources();
		int i=0;
		// ics needs at least five entries; a zero entry leaves that slot null.
		for(i=0;i<5;i++){
			if(ics[i]!=0)drs[i]=BitmapFactory.decodeResource(rs, ics[i]);
		}
		mIClis=ls;
		this.alertPosi=alerPosi;
	}
	
	public interface OnItem_PasetIconsClickListener{
		boolean onIconCliced(EditLayer lay,int i);
	}
	public CLActionControler getController() {
		return controler;
	}
	public void setSupportActions(int actions) {
		if(controler!=null)controler.setSupportActions(actions);
	}
	@Override
	public void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if(ini){
			// With no design size, ini stays true, so a later layout pass tries again.
			if(dwd==0||dht==0)return;
			iniLayers();
			ini=false;
		}
	}
}
