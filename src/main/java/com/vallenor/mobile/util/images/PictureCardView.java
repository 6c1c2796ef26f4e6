/*
 * A custom Android view that shows a collage of picture layers and text layers laid out by a
 * template, lets the user move, scale, rotate and drag-swap pictures, and exports the result.
 * setTemplate stores the design size dwd×dht and the background, then asks for a new layout.
 * onMeasure fits that aspect ratio into the available space. onLayout runs iniLayers whenever the
 * ini flag is set. iniLayers builds the layers either from the template itself or from the util
 * helper, splits them into pictures and text, and starts decoding on the worker thread han. Two
 * action controllers own touch handling and the drawing order. mySaveBitmap turns every layer into
 * an entry of a LayoutInfo that ImageProcessor renders to a file.
 */
package com.vallenor.mobile.util.images;

import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PathEffect;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;

import com.vallenor.mobile.util.R;
import com.vallenor.mobile.util.image.tool.KAUtil;
import com.vallenor.mobile.util.lck.api.AssetsSaver;
import com.vallenor.mobile.util.lck.api.CarlHandlerThread;
import com.vallenor.mobile.util.lck.api.DialogBuilderKodak;
import com.vallenor.mobile.util.lck.api.Fraction;
import com.vallenor.mobile.util.lck.layout.bean.Layer;
import com.vallenor.mobile.util.lck.layout.bean.Layers;
import com.vallenor.mobile.util.lck.layout.bean.PhotoLayout;
import com.vallenor.mobile.util.opencv.ImageProcessor;
import com.vallenor.mobile.util.opencv.LayoutInfo;
import com.vallenor.mobile.util.opencv.LayoutLayer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

/**
 * 一个用于显示 和 编辑 图片的 自定义组件 ，给与用户操作图片的  接口 ， 
 * 你需要 先 设置 
 * @see : #setLayerUtil(CollageLayoutUtilA) 
 * <p> 设置图片 切图 工具类 ,</p>
 * 然后
 * @see: setPictures(String[] pics) 
 * <p>设置图片的地址，</p>
 *  然后 
 * @see:  setTemplate(PhotoLayout layout)
 * <p> 来设置 模板 </p>
 *  layout 中的 配置有 宽，高 ，图片切图位置，背景色，就可以显示这个模板下的图片了
 *  在照片上 你可以 复写 <code> onClick(View v) </code> 来监听点击操作 
 *  另外，它还负责 处理 每张图片的旋转, 拖动,缩放,删除...(View small)  事件，
 *  
 */
public  class PictureCardView extends View implements View.OnClickListener {
	int test_loading;
	/**
	 * Bit flags that can be combined, e.g. AC_MOVE | AC_SCALE == 3, and are passed to
	 * setSupportActions; the text controller is limited to AC_MOVE in ini.
	 */
	public static final int AC_MOVE = 1,  AC_SCALE = 1 << 1, AC_ROTATE = 1 << 2;// 用于 设置图片组件 支持的操作类型   
	/**
	 * Command ids accepted by cmd(int): CMD_EDIT returns the selected layer's path and CMD_DELE
	 * returns the remaining picture count.
	 */
	public static final int CMD_ROTATE = 1,CMD_EDIT = 2, CMD_DELE=3;//用于命令 图片进行 旋转操作
	/**
	 * Width bounds in pixels that onMeasure applies when the width spec is not EXACTLY.
	 */
	final int minWD = 320, maxWD = 850;
	/**
	 * Set by setBitmap and by the background task in decodeFile; recycled and nulled in
	 * recycleImages.
	 */
	private Bitmap bim;
	Paint mP;
	CollageLayoutUtilA util;
	/**
	 * Picture layers indexed by view id. The whole array is replaced by resetlayouts, resetLayers,
	 * animateResetLayers and handleDeleted, and each replacement is handed to controler.add so the
	 * controller indexes the new array.
	 */
	protected PictureLayer[] layers;
	/**
	 * Template design size from setTemplate. While either value is 0, onMeasure reports 0×0,
	 * myDraw draws nothing and decodeFile does nothing.
	 */
	protected int dwd,  dht;
	/**
	 * pRect strokes picture borders, and its colour is switched between color_norm and color_drag
	 * while dragging; pText is a dashed stroke paint in color_text.
	 */
	Paint  pRect,  pText;
	/**
	 * Worker thread that receives decoding, background building and save tasks; recycle quits it
	 * and nulls it.
	 */
	protected CarlHandlerThread han;
	protected ProgressDialog progressDialog ;
	public  ItemCLickListener itemClick;
	
	/**
	 * Pending delayed reset runnable; it is removed before a new one is posted, so rapid calls
	 * collapse into the last one.
	 */
	Runnable resetLayout;
	/**
	 * When false, onTouchEvent skips both controllers and uses the default View handling.
	 */
	protected  boolean touchable;//图片是否可以点击
	final String TAG ="IDLayoutView:";
	protected int [] pasetIcs;
	
	public boolean isCustomTemplate;
	/**
	 * Separate controller for text layers, allowed only to move; it sees touch events before the
	 * picture controller.
	 */
	CLActionControlerA textLayerController;
	TextLayer[] textLayers;
	CLActionControlerA controler;
	void  log(String e){//输出日志
		Log.e(TAG, e);
	}
	/**
	 * True means iniLayers must run at the next onLayout. It is set by setTemplate on a size
	 * change, by setPictures when the picture count changes, and by handleDeleted.
	 */
	boolean ini = true;
	public PictureCardView(Context context, AttributeSet attrs) {
		super(context, attrs);
		ini();
	}
	   Bitmap lowResolution;
	/**
	 * Layout index passed to util; reset to 0 when the picture count changes or a picture is
	 * deleted.
	 */
	public int preLayId = 0;
	public PhotoLayout preTemplate;
	
	 float density = 1.0f;
	
	
	int color_norm = 0xffffc20e,   color_drag = 0xff219903,   color_text = 0xff0078ff;//非选中状态边框颜色 ，拖动操作边框颜色 ，文字颜色
	/**
	 * Index of the picture layer under the current drag point, or -1 when none.
	 */
	int last_drg_in = -1;

	/**
	 * The paints are scaled by screen density, e.g. density 2 gives a 10 px border and an 8 px
	 * dashed text stroke. The worker thread is started here, before anything can post to it. The
	 * drag shadow builder is created only on API 11+, because DragShadowBuilder needs that level.
	 */
	private void ini(){
		touchable = true;//初始化 图片可以点击
		mP = new Paint();
		mP.setDither(true);
		mP.setFilterBitmap(true);
		
		
		 setBackgroundColor(0xffffffff);
		  density = getContext().getResources().getDisplayMetrics().density;
		  int wds =( int) (density * 5) ;
		  pRect = new Paint();
		  pRect.setStyle(Paint.Style.STROKE);
		  pRect.setStrokeWidth(wds);
		  pRect.setColor(color_norm);
		  pRect.setAntiAlias(true);
		  pText = new Paint();
		  pText.setStyle(Paint.Style.STROKE);
		  pText.setStrokeWidth(4 * density);
		  pText.setColor(color_text);
		  // Dash of 12 px on and 4 px off, with phase 1.
		  PathEffect effects = new DashPathEffect(new float[]{12,4},1);  
		  pText.setPathEffect(effects);
		  pText.setAntiAlias(true);
		  controler = new CLActionControlerA(getContext() );
		  textLayerController = new CLActionControlerA(getContext()); 
		  textLayerController.setSupportActions(AC_MOVE);
		  han = new CarlHandlerThread("ID_Layout_View");
		  han.start();
		 // Decoded once here and recycled in recycle.
		 lowResolution =  BitmapFactory.decodeResource(getResources(), R.drawable.resolution_alert);
		
		  setOnClickListener(this);
		  // mdb stays null below Honeycomb; changePicture checks the API level before touching it.
		  if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		  mdb = new MyDragShadowBuilder(); 
	}
	public void setBitmap(Bitmap bit){
		bim = bit;
	}
	
	@Override
	public void onDraw(Canvas canvas) {
		// Pictures are drawn first and text on top, each in the order of its controller's id list.
		myDraw(  canvas, layers,  controler);
		myDraw(  canvas, textLayers,  textLayerController);
	}
	
	/**
	 * Reads only the bounds first, so no pixels are allocated. It then picks the target
	 * orientation that needs less upscaling to cover the largest layer. E.g. largest layer 400×300
	 * and image 3000×4000: a = max(0.133, 0.075) = 0.133 and b = max(0.1, 0.1) = 0.1, so b wins
	 * and the target is 300×400. ImageUtils.getInSampleSize derives the subsample from that
	 * target, the source size and the given 0.95 factor.
	 */
	private Bitmap decode(String path,  float dimly){
		BitmapFactory.Options op = new BitmapFactory.Options();
		op.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, op);
		int bwd = op.outWidth;
		int bht = op.outHeight;
		PointF pf = getMax();
		float a = getScaleRate((int)pf.x, (int) pf.y, bwd, bht);
		float b = getScaleRate((int)pf.y, (int) pf.x, bwd, bht);
		float  dwd, dht;
		if(a <= b){
			dwd = pf.x;
			dht = pf.y;
			
		}else{
			dwd = pf.y;
			dht = pf.x;
		}
		int sz = ImageUtils.getInSampleSize(dimly,   (int)dwd,         (int) dht    ,  bwd, bht, true, true);
		op.inSampleSize = sz;
		op.inJustDecodeBounds = false;
		Bitmap bim = BitmapFactory.decodeFile(path, op);
		return bim;
	} 
	/** 
	 * 返回layers 中  面积最大的那个Picturelayer 的宽 高，没有就 0,0  ;
	 * @return
	 */
	private PointF getMax(){
		// Reads every layer's size, so layers must be non-null.
		int mwd = 0;
		int mht = 0;
		long max = 0;
		for( PictureLayer lay : layers){
			int wd = lay.getWidth();
			int ht = lay.getHeight();
			long sc = wd * ht;
			// Strict > keeps the first of several layers with equal area; if every area is 0 the
			// result stays (0,0).
			if(sc > max){
				max = sc;
				mwd = wd;
				mht = ht;
			}
		}
		return new PointF(mwd, mht);
	}
	/**
	 * Renders the composition off-screen at design size on white, using the same myDraw calls as
	 * onDraw. restore is called on every picture layer first. Bitmap.createBitmap rejects a zero
	 * size, so dwd and dht must already be set.
	 */
	private Bitmap getBitmap(){
		Bitmap bi = Bitmap.createBitmap( dwd, dht, Bitmap.Config.ARGB_8888);
		Canvas can = new Canvas(bi);
		Paint p = new Paint();
		p.setColor(0xffffffff);
		can.drawRect(0, 0,  dwd, dht, p);
		if(layers != null){
			for(PictureLayer lay : layers){
				lay.restore();
			}
		}
		myDraw(can, layers,  controler);
		myDraw(can, textLayers,  textLayerController);
		return bi;
	}
	
	/**
	 * Walks the controller's id list and uses each id as an index into the given array, so ids
	 * must stay within its length; null entries are skipped. AngleLayer and TextLayer draw
	 * unclipped. Other layers are clipped to their rect and translated so they draw in local
	 * coordinates. Borders: none on a mask with content. During a drag only the hovered layer gets
	 * a drag-coloured border. Otherwise the selected layer mClicking gets one, and in custom
	 * templates every empty layer does too.
	 */
	protected  void myDraw(Canvas canvas, BaseLayer[] layers, CLActionControlerA controler) {
		if ( dwd == 0  || dht == 0 || layers == null) return;
		int[] ids = controler.getIDS();//layers 的ID 支持移动的集合
		if (ids == null)
			return;
		for (int i : ids) {
			BaseLayer lay = layers[i];
			if(lay == null)continue;
			if(lay instanceof AngleLayer){
				 // The shared border paint takes the drag colour only for the hovered layer's draw
				 // and is put back right after.
				 if(in_drag_mood){
					 if(lay.getId() ==  last_drg_in){
						 pRect.setColor(color_drag);
						 lay.draw(canvas);
						 pRect.setColor(color_norm);
					 }else{
						 lay.draw(canvas);
					 }
				 }else{
					 lay.draw(canvas);
				 }
			}else{
				if( lay instanceof TextLayer){
					lay.draw(canvas);
					continue;
				}
			boolean  isDrawnBoarder = false;
			Rect rec = lay.getRect();//裁剪显示 部分，其余的不需要
			// Every path after this save reaches a restore, including the early continue for masks
			// with content; an unmatched save would leave later layers clipped.
			canvas.save();
			canvas.clipRect(rec.left, rec.top, rec.right, rec.bottom);
			canvas.translate(rec.left, rec.top);
			lay.draw(canvas);		
				if(  (lay instanceof MaskLayer) && !lay.isEmptyContent()){
					canvas.restore();//有图片的蒙板不显示边框
					continue;
				}
			if(in_drag_mood){
				 if(lay.getId() ==  last_drg_in){
					 pRect.setColor(color_drag);
					 canvas.drawRect(0, 0, lay.getWidth(), lay.getHeight(), pRect);
					 pRect.setColor(color_norm);
				 }
			 }else{
				 if(lay  == mClicking) {
				canvas.drawRect(0, 0, lay.getWidth(), lay.getHeight(), pRect);
				 }else if(isCustomTemplate &&  lay.isEmptyContent() && !isDrawnBoarder ){
						canvas.drawRect(0, 0, lay.getWidth(), lay.getHeight(), pRect);
					}
			 }
			canvas.restore();
			}
		}
	}

	/**
	 * Height bounds derived in onMeasure from the width bounds and the template's aspect ratio.
	 */
	int minHT, maxHT;
	
	/**
	 * Keeps the template aspect ratio dht/dwd. E.g. template 600×900 (ratio 1.5, height 480..1275)
	 * with width AT_MOST 1080: width clamps to 850. For a height of 1920, 850×1.5 = 1275 < 1920,
	 * so the result is 850×1275. For a height of 1000, 1275 is not below it, so the height stays
	 * 1000 and the width becomes 1000/1.5 = 666.
	 */
	@Override
	public void onMeasure(int swd, int sht) {
		if ( dwd  == 0 ||  dht == 0) {
			setMeasuredDimension(0, 0);
			return;
		}
		int pwd = MeasureSpec.getSize(swd);
		int pht = MeasureSpec.getSize(sht);
		float mRate = dht * 1.0f / dwd;
		int mdwd = MeasureSpec.getMode(swd);
		int mht = MeasureSpec.getMode(sht);
		minHT = (int) (minWD * mRate);
		maxHT = (int) (this.maxWD * mRate);
		// An exact width is used as given, without the 320..850 clamp.
		if (mdwd == MeasureSpec.EXACTLY) {

		} else if (pwd < minWD) {
			pwd = minWD;
		} else if (pwd > this.maxWD) {
			pwd = this.maxWD;

		}
		if ((int) (pwd * mRate) < pht) {
			pht = (int) (pwd * mRate);

		} else {
			if (pht < minHT) {
				pht = minHT;
			} else if (pht > maxHT) {
				pht = maxHT;
			}
			pwd = (int) (pht / mRate);
		}
		setMeasuredDimension(pwd, pht);
	}

	

	
	/**
	 * Returns the larger ratio, which is the factor needed to cover the target. E.g. target
	 * 400×300 and source 800×1200 give 0.5 and 0.25, so 0.5.
	 */
	private float getScaleRate(int dwd, int dht, int wd,  int ht){
		float sx =  dwd *1.0f/ wd;
		float sy = dht *1.0f/ ht;
		return sx > sy ? sx : sy;
	}
	/**
	 * Fit-inside scale: the smaller ratio, capped at 1 so the image is never upsampled. E.g.
	 * target 500×500 from 2000×1000 gives 0.25 and 0.5, so 0.25, before ImageUtils turns it into a
	 * sample size.
	 */
	private  Bitmap mDecode(String path, float dwd, float dht){
		BitmapFactory.Options op = new BitmapFactory.Options();
		op.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, op);
		int bwd = op.outWidth;
		int bht = op.outHeight;
		float sx = dwd / bwd;
		float sy = dht / bht;
		float scale = (sx < sy ? sx : sy);
		if(scale > 1.0f){
			scale = 1.0f;
		}
		int sz = ImageUtils.getInSampleSize(scale);
		op.inJustDecodeBounds = false;
		op.inSampleSize = sz;
		Bitmap bim = BitmapFactory.decodeFile(path, op);
		return bim;
	}
	//新建任务 去解码图片
	private void decodeFile(){
		// Returns without work when there is no existing file, no layers or no template size. The
		// task is posted with mPath as its key, and removeKey is called with that same key first.
		// The result is assigned on the worker, so postInvalidate is used there to redraw.
		if(mPath == null || (!new File(mPath).exists())  || layers == null || layers.length == 0 ||  dwd == 0 ||  dht == 0 ){
			return ;
		}
		han.removeKey(mPath);
		han.post(new Runnable() {
			public void run() {
				bim = decode(mPath, 0.95f);
				postInvalidate();
			}
		}, mPath);
		invalidate();
	}
  
	public void resetLayouts() {
		// Rebuilds layers from the current template or util for preLayId and redraws.
		iniLayers();
		invalidate();
	}
	/**
	 * 重置 模板, 复制 lays中的数据，替换掉 原来的layers 里的数据
	 * @param lays
	 */
	public void resetlayouts(Layers lays){
		 // Needs at least as many current layers as the new Layers has entries. Each new layer
		 // copies state from the old layer at the same index, and old layers beyond the new count
		 // are dropped.
		 if(layers.length < lays.size()){//图片数量不够
			 showToast(R.string.txt_warning_less_hole);
		 }else{
			 List<Layer> ls = lays.getLayers();
			 int sz = ls.size();
			  PictureLayer[] nLayers = new PictureLayer[sz];
			  for(int j = 0; j < sz; j++){
			  nLayers[j] = new PictureLayer(ls.get(j));
			  nLayers[j].reset(layers[j]);
			  // Old entries are nulled as they are consumed, and the controller is re-pointed at
			  // the new array below.
			  layers[j] = null;//辅助 回收资源的
			  }
			  layers = null;
			  layers =  nLayers;
			  controler.add(layers);
			  invalidate();
		 }
	}
	
	
	
	
	boolean in_drag_mood;//是否处于拖动状态
	/**
	 * The text controller gets the first chance at each event, and the picture controller only
	 * sees events the text controller did not consume. When not touchable, default handling runs
	 * (clicks reach onClick) and true is still returned so the gesture keeps being delivered.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		boolean b ;
		if(  !touchable){
			super.onTouchEvent(ev);
			b = true;
		}else{
			b = textLayerController.addMovement(ev);
			if(!b)
		 b = controler.addMovement(ev);
		}
		
		return b;
	}
	
	

	/**
	 * View calls this during drawing; the controller advances its scroll or fling state here.
	 */
	@Override
	public void computeScroll() {
		controler.computScroll();
	}
	
	public void showToast(int sid){
		DialogBuilderKodak.showToast(getHandler(), getContext(), 0, sid, 6000);
	}
	
	
	
	
	/*****************************CollageActivity...Interactive***************************/
	public void setLayerUtil(CollageLayoutUtilA uti){
		// Needed before setPictures in non-custom mode; setPictures creates a default
		// CollageLayoutUtilA when none is set.
		util = uti;
	}
	
	/**
	 * Ratio of measured width to design width, e.g. 850/600, built in iniLayers and applied to
	 * every layer so design coordinates map to view pixels.
	 */
	Fraction frs;
	/**
	 * Throws when no template size is set. For a custom template the layers come from preTemplate,
	 * scaled by frs. Otherwise util builds them for preLayId at the measured size, and nothing
	 * happens without util. On the first build (layers null) the new pictures are adopted,
	 * numbered and decoded. Later builds keep the existing pictures and move them into the new
	 * slots, posted to the UI queue.
	 */
	protected void iniLayers(){
		ini = false;
		if(dwd == 0){
			throw new  NullPointerException("template has a dwd of 0");
		}
		frs = new Fraction(getMeasuredWidth(), dwd);
		BaseLayer[] players;
		if(isCustomTemplate){
				players  = preTemplate.getBaseLayerArray();
			int len = players.length;
			for(int i =0; i < len; i++){
				players[i].applyFraction( frs);
			}
		}else{
		if (util == null) return;
		   players  = util.getPictureLayers(preLayId, getMeasuredWidth(), getMeasuredHeight());
		}
		  
		if(  players == null){
			controler.add(null);
		}else{
				
				//分出 图片层 和 文字层
				int   plen = players.length;
				int pic_sz = 0;//图片数量
				// Counts pictures first so both arrays can be sized. Any layer that is not a
				// PictureLayer is cast to TextLayer, so other types fail with ClassCastException.
				for(BaseLayer b : players ){
					if( b instanceof PictureLayer)pic_sz++;
				}
				textLayers = new TextLayer[plen -  pic_sz];
				PictureLayer[ ] pls   = new  PictureLayer[pic_sz];
				int ic = 0, ib = 0;
				for(BaseLayer b : players ){
					if( b instanceof PictureLayer){
						pls[ib++] = (PictureLayer) b;
						continue;
					}
					textLayers[ic] = (TextLayer) b;
					// Empty date layers get the current local date; other empty text layers show
					// default_text as a hint.
					if(textLayers[ic].isEmptyContent()){//如果没有内容
						if(textLayers[ic].isDate){
							textLayers[ic].setText(KAUtil.getInstance().getLocalDate(getContext()));
						}else{
							textLayers[ic].setHintText(default_text);
						}
					}
					ic++;
				}
			
			// Both counters start at the picture count, so isLoading is false. myLoaded(0,0) below
			// adds nothing, and with equal counters it posts onLoadFinished when a listener is
			// set.
			LDMAX= pic_sz;
			LDING = pic_sz;
			if(layers != null){

				if(textLayers != null){
					int c2 = 0;
					for(TextLayer lay : textLayers){
					lay.setParentRect(null);
					lay.setparent(PictureCardView.this);
					lay.setOnClickListener(itemClick);
					lay.setTextLineGap((int)(4 * density));
					lay.measure();
					lay.setId(c2++);
					}
				}
				textLayerController.add(textLayers);
				//重置 布局，支持时加入 动画
				 post(new Runnable() {public void run() {
					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				 animateResetLayers(pls); else resetLayers(pls);}});
				 
			}else{
				layers =  pls;
				myLoaded(0,0);
				int c1 = 0, c2 = 0;
				for(BaseLayer lay : players){
					lay.setFraction(frs);
					lay.setParentRect(null);
					lay.setparent(PictureCardView.this);
					lay.setOnClickListener(itemClick);
					if(lay instanceof PictureLayer){
					// Pictures and texts are numbered from 0 with separate counters, so each id
					// indexes its own array as myDraw expects.
					lay.setId(c1++);
					final PictureLayer la = (PictureLayer) lay;
					// Decoding starts only if the layer is not already decoding, so repeated
					// builds do not queue duplicate work.
					if(!la.isDecoding()){
					la.decodeFile(han, true);
					}
					la.setCompundDrawables(drs, alertPosi);
					la.setOnIconsClickListener(mIClis);
					}else{
						TextLayer tl = (TextLayer) lay;
						tl.setTextLineGap((int)(4 * density));
						tl.measure();
						lay.setId(c2++);
					}
				
				}
				controler.add(layers);
				textLayerController.add(textLayers);
			}
		}
		
	}
		
		

		
	
	
	
	/**
	 * 回收 Bitmap 资源
	 */
protected void	recycleImages(){
		// Frees the full bitmap and every non-null picture layer; call it before dropping the view
		// or replacing all pictures.
		if(bim != null && !bim.isRecycled()){
			bim.recycle();
			bim = null;
		}
		if(layers != null)
			for(	PictureLayer edl :layers){
				if(edl != null)edl.recycle();
			}
	}
	
	/*
	 * 
	 * 回收资源，并且终止线程 
	 */
	public void recycle(){
		// After this han is null, so saveBitmap falls back to a new Thread.
		recycleImages();
		if(lowResolution != null && !lowResolution.isRecycled()){
			lowResolution.recycle();
			lowResolution = null;
		}
		if(han != null){
			han.quit();
			han = null;
		}
	}

	@Override
	public void onClick(View v) {
	}
	
	/**
	 * Returns the first non-null layer, in array order, whose bounds contain the point, or null.
	 */
	private PictureLayer getTouching(float x,  float y){
		for(PictureLayer layer : layers){
			if(layer != null && layer.isWithBounds(x, y)){
				return layer;
			}
		}
		return null;
	}
	
	//每个 layerPicture 可能可以支持的操作
	Bitmap[] drs;
	int alertPosi;
	protected OnItem_PasetIconsClickListener mIClis;
	/**
	 * Reads exactly five icon ids, so ics needs at least five entries; a 0 entry leaves that slot
	 * null. Layers get drs and the listener when they are built, so call this before iniLayers for
	 * it to take effect.
	 */
	public void setIconsOnPic(int[] ics, OnItem_PasetIconsClickListener ls, int alerPosi){
		pasetIcs = ics;
		mIClis = ls;
		drs = new  Bitmap[5];
		Resources rs = getContext().getResources();
		for(int i = 0; i < 5; i++){
			if( ics[i] != 0){
			drs[i] = BitmapFactory.decodeResource(rs, ics[i]);
			}
		}
		mIClis = ls;
		this.alertPosi = alerPosi;
	}
	
	public CLActionControlerA getController(){
		return  controler;
	}
	/**
	 * 设置 支持的操作类型，AC_ROTATE | AC_SCALE | AC_MOVE 的组合
	 * @param a   
	 */
	public void  setSupportActions(int a){
		// The new flags go only to the picture controller; text stays move-only.
		if(controler != null){
		controler.setSupportActions(a);
		}
	}

	/**
	 * Builds layers on the first layout after a template size is known and clears ini. drawBG runs
	 * on every layout but returns at once once the background is in place.
	 */
	@Override
	public void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if(ini){
			if(dwd != 0 && dht != 0){
			 iniLayers();
			 ini = false;
			}
		}
		drawBG();
	}
	
	int bgColor = 0xffffffff;
	
	String mbgPath;

	/**
	 * Returns false for null, for the template already shown, and for a zero size. Note that
	 * preTemplate is already replaced when the zero-size check returns. Returns true when the size
	 * changed and the layers will be built at the next onLayout. Otherwise the new template is
	 * applied right away and false is returned.
	 */
	public boolean setTemplate(PhotoLayout layout) {
		if (layout == null) return false;
		if(preTemplate != null && preTemplate.getId().equals(layout.getId())) return false;
		
		// Background image paths in the template are relative to this assets folder.
		String resPath = AssetsSaver.getInstance().getFolder(0);
		preTemplate = layout;
		int lwd = layout.getWidth();
		int lht = layout.getHeight();
		if (lwd == 0 || lht == 0)
			return false;

		// A size change goes through requestLayout, then onMeasure and onLayout, and finally
		// iniLayers, because frs depends on the new measured width.
		if (dwd != lwd || dht != lht) {
			dwd = layout.getWidth();
			dht = layout.getHeight();
			requestLayout();
			ini = true;//pass to onLayout ,and iniLayers
		}
		
		
		String bgSrc = layout.getBgimage();
		if (bgSrc != null && !bgSrc.isEmpty()) {
			setBackGround(resPath + bgSrc);
		} else {
			mbgPath = null;
			if (layout.getBgcolor() != null
					&& !layout.getBgcolor().isEmpty()) {
				try {
					// Color.parseColor throws IllegalArgumentException for a bad colour string;
					// white is used then, and also when no colour is given.
					bgColor = Color.parseColor(layout.getBgcolor());
				} catch (Exception e) {
					bgColor = 0xffffffff;
				}
			} else {
				bgColor = 0xffffffff;
			}
			setBackgroundColor(bgColor);
		}
		

		if(ini){
			return true;
		}else{
			// Same size but a custom template: text layers are rebuilt here, every layer is
			// rescaled with the existing frs, and pictures move into the new slots. A non-custom
			// template only redraws, since util supplies its layers.
			if(isCustomTemplate){
				BaseLayer[] players = layout.getBaseLayerArray();
				//分出 图片层 和 文字层
				int   plen = players.length;
				int pic_sz = 0;//图片数量
				for(BaseLayer b : players ){
					if( b instanceof PictureLayer)pic_sz++;
				}
				textLayers = new TextLayer[plen -  pic_sz];
				PictureLayer[ ] pls   = new  PictureLayer[pic_sz];
				int ic = 0, ib = 0;
				for(BaseLayer b : players ){
					if( b instanceof PictureLayer){
						pls[ib++] = (PictureLayer) b;
						continue;
					}
					textLayers[ic] = (TextLayer) b;
					if(textLayers[ic].isEmptyContent()){//如果没有内容
						if(textLayers[ic].isDate){
							textLayers[ic].setText(KAUtil.getInstance().getLocalDate(getContext()));
						}else{
							textLayers[ic].setHintText(default_text);
						}
					}
					textLayers[ic].setParentRect(null);
					textLayers[ic].setparent(PictureCardView.this);
					textLayers[ic].setId(ic);
					textLayers[ic].setOnClickListener(itemClick);
					textLayers[ic].setTextLineGap((int)(4 * density));

					ic++;
				}
				
                textLayerController.add(textLayers);

				int len = players.length;
				for(int i =0; i < len; i++){
					players[i].applyFraction(frs);
				}
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				    animateResetLayers(pls); else resetLayers(pls);
			}else{invalidate();}
			
		}

	
		return false;
	}
	
	/**
	 * Only records the path and clears the old background. The image is loaded later by drawBG,
	 * because drawn is set false. An empty path shows a warning and then also fails the existence
	 * check. mbgPath changes only when the path is an existing regular file.
	 */
	private	void setBackGround(String path ){
		if(path == null || path.equals("")){//背景没有设置 就提示
			showToast(R.string.txt_warning_background_file_erro);
		}
		File fl = new File(path);
		if(fl == null || !fl.exists()){
			showToast( R.string.txt_warning_background_file_not_exist);
		}else{
			if(!path.equals(mbgPath)){
				File tempF = new File(path);
				if(tempF.exists() && !tempF.isDirectory()){
					mbgPath = path;
				}
				// The drawable is cleared before the cached bitmap is recycled, so the view never
				// draws a recycled bitmap.
				super.setBackgroundDrawable(null);
				if(BG != null){
					BG.recycle();
					BG = null;
				}
				drawn = false;
			}
		}
	}
	/**
	 * A colour background replaces any image: the cached BG and mbgPath are dropped, and drawn is
	 * set true so drawBG does not build an image.
	 */
	@Override
	public void setBackgroundColor(int color) {
		super.setBackgroundColor(color);
		if(BG != null){
			BG.recycle();
			BG = null;
			mbgPath = null;
		}
		drawn = true;
		invalidate();
	}
	
	/**
	 * Custom template: paths go to the first min(layers, pics) layers, e.g. 3 layers and 5 paths
	 * fill 3, and each is decoded. Otherwise util takes the paths; if the count changed, the
	 * layout index resets to 0 and layers are rebuilt at the next layout.
	 */
	public void setPictures(String[] pics){
		if (isCustomTemplate) {
			if (layers != null) {
				int i = layers.length < pics.length ? layers.length
						: pics.length;
				for (int i1 = 0; i1 < i; i1++) {
					layers[i1].setPath(pics[i1]);
					layers[i1].decodeFile(han, false);
				}
			}
		}else{
		if(util == null){
			util = new CollageLayoutUtilA(); 
		}
		int on = util.getPicturesAmount();
		 util.setPictures(pics);
		 if(on != util.getPicturesAmount()){
			//图片数量变化 就重置布局
			 preLayId = 0;
			 requestLayout();
			 ini = true;
		 }
		
		}
}
	
	
	protected void showProgressDialog(){
		// Indeterminate and not cancelable; shown from the caller's thread, so call on the UI
		// thread.
		progressDialog= ProgressDialog.show(getContext(), null, null, true,false);
	}
	protected void dismissProgressDialog(){
		if(progressDialog != null && progressDialog.isShowing()){
			progressDialog.dismiss();
		}
	}
	/**
	 * BG caches the scaled background image. drawn is true once a colour or image background is in
	 * place. mMakingBG blocks overlapping builds.
	 */
	Bitmap BG;//背景图缓存
	boolean drawn;
	boolean mMakingBG;
	/**
	 * Runs at most one build at a time. The worker loads mbgPath at the measured size, fills the
	 * view using ImageUtils.getMatrixFillOver, draws into BG and frees the source. Only the post
	 * to the UI thread installs the drawable. A null load clears mMakingBG but leaves drawn false,
	 * so the next onLayout tries again.
	 */
	private void drawBG(){
		if(drawn)return;
		if(mMakingBG){
			return;
		}
		mMakingBG = true;
		Runnable run = new Runnable() {
			
			@Override
			public void run() {
				int dwd = getMeasuredWidth();
				int dht = getMeasuredHeight();
				  Bitmap BMG = ImageUtils.getBitmap(mbgPath, dwd, dht, 0.8f, false,  true, null);
				  
				  if(BMG == null){//the path dose not exsit
					  mMakingBG = false;
					  return;
				  }
				  Matrix maBG = new Matrix();
				  BG = Bitmap.createBitmap(dwd, dht, Bitmap.Config.ARGB_8888);
				 ImageUtils.getMatrixFillOver(maBG, dwd, dht, BMG.getWidth(), BMG.getHeight(), 0, 0, 0);
				 Canvas can = new Canvas(BG);
				 can.drawBitmap(BMG, maBG, new Paint());
				 BMG.recycle();
				 post(new Runnable() {
					public void run() {
						BitmapDrawable dr = new BitmapDrawable(BG);
						  setBackgroundDrawable(dr);
						  drawn = true;
						  mMakingBG = false;
						  postInvalidate();
					}
				});
				 
			}
		};
		han.post(run);
	}
	
	
	protected String mPath;
	public int[] getLayoutModel(){
		return util != null ? util.getLayoutsModel() : null;
	}
	public  int getPictureAmount(){
		// Non-custom mode reports util's count; a custom template reports how many picture layers
		// have no path yet, i.e. empty slots.
		if(!isCustomTemplate){
			if(util != null){
				return util.getPicturesAmount();
			}else{
				return 0;
			}
		}else{
			if(preTemplate != null){
				int c = 0;
				 for(PictureLayer p : layers){
					 if(p.getPath() == null)c++;
				 }
				 return c;
			}
		}
		return 0;
	}
	
	
	public int getTypeSize(){
		return getPrintSizeType();
	}
	public interface ItemCLickListener{
		public void onItemClicked( BaseLayer layer);
	}
	
	
	/*****************************CollageActivity.onActivityResult***************************/
	public void onEditFinished(String path){
	}
	
	
	/*****************************Resetlayout Property***************************/
	public void resetLayout(int layID, boolean delay){
		// The delayed form waits 800 ms, and a newer call cancels the pending one, so rapid calls
		// apply only the last layout id; the immediate form rebuilds now.
		if(delay){
		if(resetLayout != null){
			removeCallbacks(resetLayout);
		}
		 resetLayout = new Runnable() {
			public void run() {
			preLayId = layID;
			iniLayers();
			invalidate();
			resetLayout = null;
			}
		};
		postDelayed(resetLayout, 800);
		}else{
			preLayId = layID;
			iniLayers();
			invalidate();
		}
	}
	private View popUpView;
	public void setPopUpView(View popUp){//用于设置 控制条上显示的扩展 view
		popUpView = popUp;
	}
	
	public Object cmd(int id){
		// Works on the selected layer mClicking: rotate by 90, return its path, or delete it.
		// Returns null when nothing is selected or the command is unknown.
		switch(id){
		case CMD_ROTATE:
			if(mClicking != null){
				mClicking.rotate(90);
			}
			break;
		case CMD_EDIT:
			if(mClicking != null){
				return mClicking.getPath();
			}
			break;
		case CMD_DELE:
			if(mClicking == null)
				break;
			return deletePic(mClicking.getPath(), true);
			default:
		}
		return null;
	}

	/*****************************Save Bitmap***************************/
	public void saveBitmap(final String path,   final EditPictureFeedBack feedBack){
		// The dialog appears on the calling thread and the work runs off it. clear is called on
		// han before the save is posted. Without han a plain thread runs the same task.
		showProgressDialog();
		 	Runnable run = new Runnable() {public void run() {
		 		mySaveBitmap(path ,   feedBack);
		}};
		
		if(han != null){
			han.clear();//clear last Task
			 han.post(run);
		}else{
			Thread th = new Thread(){public void run() {run.run();};};
			th.start();
		}
		
	}
	
	
	/**
	 * Runs off the UI thread. The destination file and its parent folders are created when
	 * missing, and failure reports null to the listener. The LayoutInfo targets the design size,
	 * not the view size. Each picture and each non-empty text layer becomes one LayoutLayer. A
	 * result code of 0 is treated as success. On failure, if the listener returns false, the
	 * current layout is rebuilt on the UI thread.
	 */
	public void mySaveBitmap(String path,   EditPictureFeedBack feedBack){
		
		String bmpPath = path;
		if(path == null){
			handleSaveErro(feedBack);
			return;
		}
		File fl = new File(path);
		if(!fl.exists()){
			fl.getParentFile().mkdirs();
			try {
				fl.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
				handleSaveErro(feedBack);
				return;
			}
			
		}
		
		LayoutInfo li = new LayoutInfo();
		
		li.setDestImageFileName(bmpPath);
		li.setTargetHeight(dht);
		li.setTargetWidth( dwd);
		if(mbgPath == null){
		   // Alpha is masked off, e.g. 0xffffc20e becomes 0x00ffc20e.
		   li.setBackgroundColor(bgColor & 0x00ffffff);
		}else{
			li.setBackgroundImageName(mbgPath);
		}
		
		int[] ids = controler.getIDS();
		if (ids != null) {
			for (int i = 0; i < ids.length; i++) {
				// Ids come from the picture controller and index layers; a layer without image
				// points has nothing to export.
				PictureLayer elay = layers[ids[i]];
				if(elay == null)continue;//not have a image;
				float[] lt = elay.getImagePoints();
				if (lt == null)
					continue;
				// A restored copy gives the content size and position, and the live layer is left
				// as shown.
				PictureLayer tempElay = (PictureLayer) elay.copy();
				tempElay.restore();
				Point cnPoint = tempElay.getContentReal();// 原图上要用来切出选中的部分的图片，
				
				double d =  cnPoint.x * 1.0 / elay.origWD;//目标显示图片 与 原图的比例
				double d1 = cnPoint.y * 1.0 / elay.origHT;
				/** 注意： 选中区域 对应的 原图图片中心点，
				 *   就是选中的这块 区域 的  正中心点 ,它在 tempElay 的坐标系里。 换算过去就行。
				 */
				
				Rect mrc = CLActionControlerA.getOuterRect(lt);
				 LayoutLayer layerItem = new LayoutLayer();
                   layerItem.setSrcImageFile(elay.mPath);

                   
                   // Java's % keeps the sign of the dividend, e.g. degree 450 gives -450 % 360 =
                   // -90.
                   layerItem.setImgRotation( -elay.degree % 360 );
                    
                    layerItem.setImgWidth(cnPoint.x);
                    layerItem.setImgHeight(cnPoint.y);
                    // Image centre = centre of the bounding box of the image corner points plus
                    // the layer offset, e.g. box left 10, width 200 and layer left 30 give 10 +
                    // 100 + 30 = 140.
                    int px = mrc.left + ( mrc.width() >> 1)  + tempElay.left ;
                    int py = mrc.top + (mrc.height() >> 1) + tempElay.top;
                    layerItem.setImgCenterX(px);
                    layerItem.setImgCenterY(py);
                    layerItem.setRegionCenterX(tempElay.getCenterX());
                    layerItem.setRegionCenterY(tempElay.getCenterY());
                    layerItem.setRegionWidth(tempElay.getWidth());
                    layerItem.setRegionHeight(tempElay.getHeight());
                    // Angle frames also export their frame rotation, negated. Masks export their
                    // mask file and use the mask's original size as the region.
                    if(elay instanceof  AngleLayer){
                    	layerItem.setRegionRotation(-((AngleLayer)elay).frame_deg);
                    }else if( elay instanceof MaskLayer){
                    	layerItem.setMaskImageFile( ((MaskLayer)elay).mask_file);
                    	layerItem.setRegionWidth(((MaskLayer)elay).orig_wd);
                    	layerItem.setRegionHeight(((MaskLayer)elay).orig_ht);
                    }
                      li.addLayer(layerItem);
			}
		}
		
		//textLayers
		int[] ids1 = textLayerController.getIDS();
		if(ids1 != null){
			for(int i = 0; i < ids1.length; i++){
				 // Each text layer is copied and restored; empty or zero-sized texts are skipped.
				 TextLayer tl = (TextLayer) textLayers[i].copy();//copy it to prepare for restore
				 if(tl == null )continue;
				 if(tl.isEmptyContent())continue;
				 tl.restore();

				int cwd = tl.getWidth();//to text bitmap's  size
				int cht = tl.getHeight();
				if(cwd == 0 || cht == 0)continue;//the text has no size;
				tl.requestLayout();
				float[] caps = new float[]{tl.left , tl.top, tl.right , tl.top , tl.left , tl.bottom , tl.right, tl.bottom};
				
				Bitmap bit ;
				Canvas can  ;
				Rect rc;
				// Rotated text: the four corners are rotated about the centre, and their bounding
				// rect sets the bitmap size. The copy is shifted so that rect starts at the
				// origin, drawn, and later shifted back to read its true centre.
				if(tl.angle != 0){
					Matrix ma = new Matrix();
					ma.setRotate( tl.angle , tl.getCenterX(),  tl.getCenterY());
					ma.mapPoints(caps);
				   rc = CLActionControlerA.getOuterRect(caps);
				  
				   // One pixel is added to each side length so the right and bottom edge pixels
				   // fit.
				   bit = Bitmap.createBitmap(rc.width() + 1 , rc.height() + 1 , Bitmap.Config.ARGB_8888);
				   can  = new Canvas(bit);
				  tl.moveXY(-rc.left, -rc.top);
				  // onSave is set only around the draw into the export bitmap.
				  tl.onSave = true;
				  tl.draw(can);
				  tl.onSave = false;
				}else{
					int nwd = cwd + 1, nht = cht + 1;
				   bit = Bitmap.createBitmap( nwd , nht, Bitmap.Config.ARGB_8888);
				  can  = new Canvas(bit);
				  can.translate(-tl.left, -tl.top);
				  tl.onSave = true;
				  tl.draw(can);
				  rc = tl.getORect();//可以完全覆盖
				  tl.onSave = false;
				}
				// Each text is written as a PNG temp file and referenced as the layer's source
				// image; a write failure skips only that text.
				fl = AssetsSaver.getInstance().creatTempFile(getContext(), ".png");
				try {
					 bit.compress(Bitmap.CompressFormat.PNG, 99, new FileOutputStream(fl));
				} catch (FileNotFoundException e) {
					 e.printStackTrace();
					 continue;
				}
				LayoutLayer layerItem = new LayoutLayer();
				layerItem.setSrcImageFile(fl.getAbsolutePath());
				// For text the image and region are the same rect, centred on the text centre.
				int pcwd = rc.width(), pcht = rc.height();
				layerItem.setImgWidth(pcwd);
				layerItem.setImgHeight(pcht);
				layerItem.setRegionWidth(pcwd );
				layerItem.setRegionHeight(pcht);
				if(tl.angle != 0){
					tl.moveXY(rc.left, rc.top);//移回原位置 再取中心点
				}
				int px = tl.getCenterX(), py = tl.getCenterY();
				layerItem.setImgCenterX(px);
				layerItem.setImgCenterY(py);
				layerItem.setRegionCenterX(px);
				layerItem.setRegionCenterY(py);
				li.addLayer(layerItem);
			}
		}
		
		
		
		
		ImageProcessor ip = new ImageProcessor();
		int code = ip.processLayout(li);
		dismissProgressDialog();
		if( feedBack != null){
			 if(code == 0){  feedBack.onSaveFinished(null, bmpPath);
		 }else{
			 boolean b =  feedBack.onSaveFinished(null, null);
			 if(!b){
				 post(new Runnable() {
					public void run() {
					resetLayout(preLayId, false);
					}
				});
			 }
		 }
		}
	}
	/**
	 * Hides the dialog and reports null paths to the listener.
	 */
	private void handleSaveErro(EditPictureFeedBack feedBack){
		dismissProgressDialog();
		if(feedBack != null){
			feedBack.onSaveFinished(null, null);
		}
	}
	
	
	
	/*****************************Edit Control Bar And Copy Control Bar***************************/
	public void dismissActionBar(){
		// Also forgets lastTouching.
		getController().dismissActionBar(); 
		lastTouching = null;
	}
	PictureLayer  mClicking;// used to set moreActions,edit,copy
	/**
	 * A null argument is ignored. Otherwise the layer becomes the selection and the action bar is
	 * shown at its rect, with popUpView as its extra view.
	 */
	public void showActionBar(PictureLayer edl){
		if(edl == null){// a tap has already made edl mClicking (updateTouching)
			return;
			}
			mClicking = edl;
			 controler.showActionBar(popUpView,  PictureCardView.this, mClicking.getORect());
            invalidate();
	}
	/**
	 * Removes the selected layer's picture from util, so util and mClicking must be set. The
	 * layout is rebuilt only if the count actually changed, and the new count is returned.
	 */
	public int deletePic(String path, boolean ifAni){
		int osz = util.getPicturesAmount();
		 util.delePic(mClicking.getPath());
		 int sz = util.getPicturesAmount();
		 if(controler != null && controler.isShowing()){
		 controler.dismissActionBar();
		 }
		 if(osz != sz){
		 handleDeleted(ifAni);
		 }
		return sz;
	}
	/**
	 * Deletes all paths first and relayouts once, only if util's count changed.
	 */
	public void deletePictures(String[] pics, boolean ifAni){
		  if(pics == null || pics.length == 0)return;
		  int osz = util.getPicturesAmount();
			for(String p : pics){
			util.delePic(p);
			}
			if(osz != util.getPicturesAmount()){
			handleDeleted(ifAni);
			}
	}
	
	/**
	 * 实现这个接口，就可以在 changePicture(int  id, String path) 切换照片后，保存和恢复 原来的状态
	 */
	public static interface Rollback{
		/**
		 * Receives the layer data handed to onSaveData together with this view.
		 */
		public void onSaveData(PictureLayerData data, PictureCardView view);
	}
	
	
	Rollback rbk;
	public void onSaveData(PictureLayerData ped){
		if(rbk != null)
		rbk.onSaveData(ped, this);
	}
	
	public void  restoreData(PictureLayerData[] pds){
		if(pds != null){
			for(PictureLayerData p : pds){
				restoreData(p);
			}
		}
	}
	/**
	 * The target slot is slot_id, or id when the slot is -1. If that slot is out of range or holds
	 * a different path, the first layer with the same path gets the data; if no path matches,
	 * nothing changes.
	 */
	public void restoreData(PictureLayerData pds){
		if(pds != null && !pds.isInvalid()){
			int id = pds.slot_id;
			if(id == - 1)id = pds.id;
			  if(id < 0 || id >= layers.length
					  || layers[id] == null ||
					  layers[id].mPath == null   || ! layers[id].mPath.equals(pds.getPath())){
				for(PictureLayer pi :layers){
					if(pi.mPath != null && pi.mPath.equals(pds.getPath())){
						pi.setPictureLayerData(pds);
						break;
					}
				}
			}else{
			layers[id].setPictureLayerData(pds);
			}
		}
	}
	/**
	 * 
	 * @param id
	 * @return  if id is out of bounds , return null
	 */
	
	public PictureLayerData getPictureData(int id){
		if(id < 0 || id >= layers.length)return null;
		else
		return layers[id].getPictureLayerData();
	}
	/**
	 * 
	 * @return null or the pictures Data
	 */
	public PictureLayerData[] getAllPictureData(){
		// One entry per layer in array order; every entry must be non-null.
		if(layers == null)return null;
		int sz = layers.length;
		PictureLayerData[] pds = new PictureLayerData[sz];
		for(int i =0; i < sz; i++){
			pds[i] =layers[i].getPictureLayerData();
		}
		return pds;
		
	}
	/*****************************BitmapReset***************************/
	public static interface LoadFinishLis{
		public void onLoadFinished();
		public void onLayoutAnimationEnd();
	}
	public void setRollBack(Rollback rk) {
		rbk = rk;
	}
	LoadFinishLis ldf;
	public void setLoadFinishLis(LoadFinishLis rk) {
		ldf = rk;
	}
	/**
	 * LDMAX is the number of pictures to load and LDING the number finished so far; isLoading
	 * compares them.
	 */
	int LDMAX, LDING ;
	/**
	 * Synchronized so increments from different threads do not interleave. When LDING reaches
	 * LDMAX, onLoadFinished is posted to the UI thread, e.g. LDMAX 3 and LDING 0 fire after three
	 * calls with i = 1.
	 */
	synchronized protected void myLoaded(int id, int i){
		LDING += i;
		if(LDMAX == LDING && ldf != null){
			post(new Runnable() {public void run() {ldf.onLoadFinished();};});
		}
	}
	
	public boolean isLoading(){
		return LDING < LDMAX;
	}
	/*****************************LayoutRest***************************/
	public void resetLayout(int layID, boolean ifDelay, boolean ifAnimation) {
		// Without animation this defers to the two-argument form; with animation it uses the same
		// 800 ms debounce.
		if(!ifAnimation){
			resetLayout(layID, ifDelay);
		}else{
		if(ifDelay){
		if(resetLayout != null){
			removeCallbacks(resetLayout);
		}
		final int lay = layID;
		 resetLayout = new Runnable() {
				public void run() {
				animationedResetLayout(lay);
				resetLayout = null;}};
		postDelayed(resetLayout, 800);
		}else{
			animationedResetLayout(layID);
		}
		}
	}

	/**
	 * Reads the rects of layout newLayID from util. Each current layer animates from its rect to
	 * the rect of its slot (slot_id, or its own index when -1). The loop runs over the new
	 * layout's count and reads layers[i], so the current array must be at least that long.
	 */
	private void animationedResetLayout(final int newLayID){
		preLayId = newLayID;
		controler.iniTransformData(layers.length);
		PictureLayer[] nely = util.getRawPictureLayers(newLayID, getMeasuredWidth(), getMeasuredHeight());
		if(nely == null)return;
		
		 int n = nely.length;
		for( int i = 0; i < n; i++){
			int slt = layers[i].slot_id;
			if(slt == -1 )slt = i;
			controler.makeAnimationData(i, layers[i], layers[i].getRect(), nely[slt].getRect());
		}
		controler.startTransformAnimation(new CLActionControlerA.TransformAnimationLis() {
			@Override
			public void onAnimationEnd(int stt) {
				 for(PictureLayer p : layers){
					 p.onTransfromEnd();
				 }
				 		if(ldf != null){
				 			 ldf.onLayoutAnimationEnd();
				 		}
				       updateFrameBoard(false);
			}});
	}

	/**
	 * Finds the first other layer under the drop point. With none, el animates back to orect, its
	 * rect before the drag. Otherwise el and the target animate into each other's rects. When the
	 * animation ends they exchange slot ids, util order, layer data and array positions, and the
	 * listeners are told.
	 */
	public void swap(final PictureLayer el, final float rawX, final float rawY, final Rect orect) {
		PictureLayer dest = null;
		for(PictureLayer p : layers){//找出 落点所在的 另一张图片
			if(p.equals(el))continue;
			else{
				if(p.isWithBounds(rawX, rawY)){
                     dest = p;
                     break;
				}
			}
		}
		if(dest == null){
			controler.iniTransformData(1);
			controler.makeAnimationData(0, el,el.getRect(), orect);
	     controler.startTransformAnimation(new CLActionControlerA.TransformAnimationLis() {
				@Override
				public void onAnimationEnd(int stt) {
					el.onTransfromEnd();
					updateFrameBoard(false);
				}
	     });
		}else{
			final PictureLayer _dest = dest;
			controler.iniTransformData(2);
			controler.makeAnimationData(0, el,el.getRect(), dest.getRect());
			controler.makeAnimationData(1, dest, dest.getRect(), orect);
			if(swap_stt != null){
			swap_stt.onSwapStart(el.getId(), _dest.getId(), false);
			}
			controler.startTransformAnimation(new CLActionControlerA.TransformAnimationLis() {
				@Override
				public void onAnimationEnd(int stt) {
					for(PictureLayer p : layers){
						if(p == null)continue;
						if(p.mid == el.getId() || p.mid == _dest.getId() )
						p.onTransfromEnd();
					}
					// Slot -1 means the layer's own id, e.g. ids 0 and 2 with no slots end as
					// el.slot_id 2 and dest.slot_id 0.
					int slta = el.slot_id;
					int sltb = _dest.slot_id;
					
					if(slta == -1)slta= el.getId();
					if(sltb == -1)sltb= _dest.getId();
					el.slot_id = sltb;
					_dest.slot_id = slta;
					
					if(util != null)
					util.swap(el.getId(), _dest.getId());
					if(swapLis != null){
					swapLis.onSwapEnd(el.getId(), _dest.getId(), false);
					}
					swapData((PictureLayer)el, (PictureLayer)_dest);
					updateFrameBoard(false);
				}
			});
		}
	}
	
	   SwapEnd swapLis;
	public void setSwapEnd(SwapEnd se ){
		swapLis = se;
	}
	
	public static  interface SwapEnd{
		public void onSwapEnd(int a, int b,boolean undo);//调用撤销命令的时候 ，对方是undo = true , 不需要管
	}
	
	
	SwapStart swap_stt;
	public void setSwapStart(SwapStart se ){
		swap_stt = se;
	}
	
	public static  interface SwapStart{
		public void onSwapStart(int a, int b,boolean undo);//调用撤销命令的时候 ，对方是undo = true , 不需要管
	}
	
	
	/**
	 * Swaps by index with the same end-of-animation bookkeeping as the drop-based swap. Both
	 * indices are checked first; undo is only passed on to the listeners.
	 */
	public void swap(final int a, final int b, final boolean undo){
		assetValid(a);
		assetValid(b);
		final PictureLayer pa = layers[a];
		final PictureLayer pb = layers[b];
		controler.iniTransformData(2);
		Rect ra = pa.getRect();
		Rect rb = pb.getRect();
		controler.makeAnimationData(0, pa,ra, rb);
		controler.makeAnimationData(1, pb, rb, ra);
		if(swap_stt != null){
			swap_stt.onSwapStart(a, b, undo);
			}
		controler.startTransformAnimation(new CLActionControlerA.TransformAnimationLis() {
			
			@Override
			public void onAnimationEnd(int stt) {
				for(PictureLayer p : layers){
					if(p == null)continue;
					if(p.mid == a || p.mid == b)
					p.onTransfromEnd();
				}
				int slta = pa.slot_id;
				int sltb = pb.slot_id;
				
				if(slta == -1)slta= a;
				if(sltb == -1)sltb= b;
				pa.slot_id = sltb;
				pb.slot_id = slta;
				if(util != null){
				util.swap(a, b);
				}
				if(swapLis != null){
				swapLis.onSwapEnd(a, b, undo);
				}
				swapData((PictureLayer)pa, (PictureLayer)pb);
				updateFrameBoard(false);
			}
		});
		
	}
	
	/**
	 * Throws IndexOutOfBoundsException for an index outside layers.
	 */
	private void assetValid(int i){
		int len = layers.length;
		if(i < 0 || i >= len){
			throw  new IndexOutOfBoundsException("Index "+ i+" is out of bounds!"+len);
		}
	}

	/**
	 * ini is set first, so an unmeasured view rebuilds at its next layout. With animation, util's
	 * layers move to layout 0; LDING is 0 during the move, so isLoading is true, and it is
	 * restored to LDMAX at the end, where onLoadFinished is called. Without animation the util
	 * layers are adopted and iniLayers migrates them into layout 0.
	 */
	private void handleDeleted(boolean ifAni){
		ini = true;
		if(getMeasuredWidth() == 0 || getMeasuredHeight() == 0) return;
		preLayId = 0;
		if(ifAni){
			ini = false;
		layers = util.getPictureLayers();
		PictureLayer[] pel = util.getRawPictureLayers(0, getMeasuredWidth(), getMeasuredHeight());
		controler.add(layers);
		controler.iniTransformData(pel.length);
		int i  = 0;
		for(PictureLayer p : layers){
			controler.makeAnimationData(i, p, p.getRect(), pel[i].getRect());
			i++;
		}
		LDING = 0;
		controler.startTransformAnimation(new CLActionControlerA.TransformAnimationLis() {	
			@Override
			public void onAnimationEnd(int stt) {
				 for(PictureLayer p : layers){
					 p.onTransfromEnd();
				 }
				 LDING = LDMAX;
				 if(ldf != null)ldf.onLoadFinished();
				 updateFrameBoard(false);
			}});
		}else{
			PictureLayer[] pel = util.getPictureLayers(0, getMeasuredWidth(), getMeasuredHeight());
			layers = pel;
			iniLayers();
		}
		
	}
	
	/**
	 * New colours affect only drawing after the next invalidate.
	 */
	public void setBoarderColor(int norm, int drag){
		color_norm =  norm;
		color_drag = drag;
	}

	/**
	 * Called with true when a drag starts and with false after swaps and animations; empty here,
	 * so subclasses can override it.
	 */
	public void updateFrameBoard(boolean sure){
	}

	
	public   int getPrintSizeType(){
		// 1 when no template is set.
		return preTemplate == null ? 1 : preTemplate._getSize();
	}
	
	
	
	/**
	 * 更改图片
	 * @param id 更改的 图片id: , id 不能越界
	 * @param path : 为 null 时 返回 null
	 * @return  old path
	 */
	public String changePicture(int id, String path){
		// Returns the previous path, which may be null for an empty slot. Decoding starts only
		// when the layer accepts the new path. In non-custom mode util records the path under the
		// layer's tag. On API 11+ the drag shadow cached for this id is dropped.
		if(path == null){
			return null;
		}else{
			if(id < 0 || id >= layers.length){
				log("change picture out of bouds");
			}
			 PictureLayer pl = layers[id];
				String s = pl.mPath;
             boolean b = pl.changePicture(path);
				if(b){
					 pl.decodeFile(han, false);
				}
				if(!isCustomTemplate)
				 util.resetPicture(pl.tag, path);
			 if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
				mdb.pictureChanged(id);
			 }
				return s;
			 
		}
	}

	
	
	/**
	 * Null below Honeycomb; created in ini.
	 */
	MyDragShadowBuilder mdb;
	/**
	 * DRAG_STARTED enters drag mode. DRAG_LOCATION tracks the first layer under the point and
	 * redraws only when that changes. DRAG_ENDED finishes the drag on mClicking, which startDrag
	 * set, and swaps if the drop was over a different layer. Returning true keeps drag events
	 * coming to this view.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public boolean onDragEvent(DragEvent dev) {
		float x = dev.getX();
		float y = dev.getY();
		switch(dev.getAction()){
		case DragEvent.ACTION_DRAG_STARTED:
			last_drg_in = -1;
			in_drag_mood = true;
			break;
		case DragEvent.ACTION_DRAG_ENTERED:
			break;
		case DragEvent.ACTION_DRAG_EXITED://在 拖动 事件中 会触发许多事件，退出这个 View，又会 进入 另一个
			break;
		case DragEvent.ACTION_DRAG_LOCATION:
			int new_drag_in = -1;
			for(int i = 0; i < layers.length; i++){
				PictureLayer p = layers[i];
				 if(p.isWithBounds(x, y)){
					 new_drag_in = i;
					 break;
				 }
			}
			if(new_drag_in != last_drg_in){
				invalidate();
				last_drg_in = new_drag_in;
			}
			break;
		case DragEvent.ACTION_DRAG_ENDED:
			 int ini_id =  mClicking.getId();
			 mClicking.endDrag();
			 updateFrameBoard(false);
			 if(last_drg_in != -1 && last_drg_in !=  ini_id){
				 swap(ini_id, last_drg_in, false);
			 }
			 last_drg_in = -1;
			 in_drag_mood = false;
			 break;
		}
		return true;
	}
	
	/****************************DragPicture****************************/
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void startDrag(PictureLayer pic){
		// The shadow width requested is half the layer width, clamped in makeImage; no clip data
		// or local state is passed.
		updateFrameBoard(true);
		mClicking = pic;
		int wd = mClicking.getWidth();
		mdb.makeImage(pic.mid, wd >> 1);
		startDrag(null, mdb, null, 0);
	}
	/**
	 * Caches one shadow bitmap for the last layer id; it is rebuilt when a different id is dragged
	 * or when pictureChanged drops it.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	  class  	MyDragShadowBuilder extends DragShadowBuilder{
		int lastID;
		int mwd = 120, mht = 120;
		Drawable shadow ;
		Paint pt ;
		Bitmap data;
           Rect padding ;
           final int min_wd, max_wd;
         public   MyDragShadowBuilder(){
        	   mwd = 120; mht = 120;
        	   pt =new Paint();
        	   // Shadow width limits, e.g. density 2 gives 192..256 px.
        	   min_wd = (int) (96 * density);
               max_wd =  (int) (128 * density);
        	  shadow =  getContext().getResources().getDrawable(R.drawable.d_shadow);
        	  padding = new Rect();
        	  shadow.getPadding(padding);
           }
           
           /**
            * A cached shadow for the same id is reused. Otherwise the width is clamped and the
            * layer bitmap is scaled to it, keeping its ratio, and drawn over the shadow drawable
            * inside its padding. E.g. wd 150 at density 2 becomes 192, and a 600×400 bitmap gives
            * sc 0.32 and height 128. If the layer has no usable bitmap, data stays null and the
            * size keeps its previous values.
            */
           public void makeImage(int layerID, int wd){
        	   if(data != null){
        		   if(layerID == lastID){
        			   return;
        		   }else{
        			   data.recycle();
        			   data = null;
        		   }
        	   }
        	   if(wd < min_wd) wd = min_wd;
    		   else if(wd > max_wd) wd = max_wd;
    		   lastID  = layerID;
    		   PictureLayer pel = layers[layerID];
        	   Bitmap bm = pel.getBitmap();
        	    if(bm == null || bm.isRecycled()){
        	    	return;
        	    }
        	    int bwd = bm.getWidth();
        	    int bht = bm.getHeight();
        	    float sc = wd * 1.0f / bwd;
        	    int nht = (int)(bht * sc);
        	    mwd = padding.left + wd + padding.right;
        	    mht = padding.top + padding.bottom + nht;
        	    data =        Bitmap.createBitmap(mwd, mht, Bitmap.Config.ARGB_8888);
        	    shadow.setBounds(0, 0, mwd, mht);
        	    Matrix ma = new Matrix();
        	    ma.setScale(sc, sc);
        	    ma.postTranslate(padding.left, padding.top);
        	    Canvas  can = new Canvas(data);
        	    shadow.draw(can);
        	    can.drawBitmap(bm, ma , pt);
        	    
           }
           
           /**
            * Drops the cached shadow only when it belongs to the changed id.
            */
           public void pictureChanged(int id){
        	   if (lastID == id) {// 图片内容更改 就要更改 影子
				if(data != null){
					data.recycle();
					data = null;
				}
			}
           }
           
           /**
            * The touch point is the centre of the shadow.
            */
           @Override
           public void onProvideShadowMetrics(Point size,
        		   Point touch) {
        	    size.set(mwd, mht);
        		touch.set(mwd >> 1, mht >> 1);
           }
           
           @Override
           public void onDrawShadow(Canvas canvas) {
        	  if(data != null){
        		  Log.e("on draw ash", canvas.getWidth() + " " + canvas.getHeight());
        	   canvas.drawBitmap(data, 0, 0, pt);
        	  }
           }}

	/**
	 * Null or the current selection is ignored. Otherwise the previous selection is deactivated
	 * and its bar hidden before the new one is set.
	 */
	public void updateTouching(PictureLayer edl) {
		if(edl == null ||   edl == mClicking){
			return;
			}
			if(mClicking != null){
				mClicking.setActivated(false);
				dismissActionBar();
			}
			mClicking = edl;
            invalidate();
	}
	
	
	
	/**
	 * 路径相同时 只更新 图片数据，否则 更换图片
	 *  @param data
	 *  @return : 是否更换了 图片
	 */
	public boolean changePicture(PictureLayerData data ){
		// data.id must be a valid index. If the slot held no path, changePicture(int,String)
		// returns null, so filling an empty slot reports false.
		PictureLayer pl = layers[data.id];
		if(pl.mPath != null && pl.mPath.equals(data.getPath())){
			pl.setPictureLayerData(data);
			return false;
		}else{
			if(changePicture(data.id, data.getPath()) != null){
				return true;
			}else{
				return false;
			}
		}
	}
	public int getCurrentLayoutIndex(){
		return preLayId;
	}
	public  interface OnItem_PasetIconsClickListener{
		/**
		 * 
		 * @param layer
		 * @param mid iconID
		 * @return boolean
		 */
		public boolean onIconCliced(PictureLayer layer, int mid);
	}
	
	
	PictureLayer lastTouching;

    boolean  test;
	public PictureLayer getLayer(int i){
		return layers[i];
	}

	/**
	 * Chooses whether layers come from the template itself or from util; set it before setTemplate
	 * and setPictures.
	 */
	public void setCustomTemplate(boolean isCus){
		isCustomTemplate = isCus;
	}

	/**
	 *
	 * @param layersNew 重置布局（无动画）
	 */
	private void resetLayers(PictureLayer[] layersNew) {
		// Fewer new slots than current layers: layers whose slot fits take ids 0.. in order, up to
		// the new count. Leftover layers with photos are queued, fill new slots still without a
		// path, and the rest are recycled. Otherwise index i keeps old layer i, and extra slots
		// take the new layout's own layer, wired to this view. Finally the first min(counts)
		// layers take the bounds of their slot in the new layout.
		if(layersNew != null) {
			int len1 = layersNew.length;
			int len2 = layers.length;
			PictureLayer[] data_new = new PictureLayer[layersNew.length];
			for (int i = 0; i < len1; i++) {
				data_new[i] = (PictureLayer) layersNew[i].copy();
			}

			if (len1 < len2) {
				int c = 0;
				LinkedList<PictureLayer> pl = new LinkedList<>();
				for (int i = 0; i < len2; i++) {
					int slt = layers[i].slot_id;
					// slot_id -1 is below len1, so a layer without a slot counts as fitting.
					if (slt < len1 && c < len1) {
						layers[i].setId(c);
						layers[i].setFraction(frs);
						data_new[c].setR(layers[i]);
						c++;
					} else {
						if (layers[i].mPath != null) {
							pl.add(layers[i]);
						}
					}
				}
				for (int i = 0; i < len1; i++) {
					if (data_new[i].mPath == null && pl.size() > 0) {
						PictureLayer p = pl.pop();
						p.setId(data_new[i].getId());
						data_new[i].setR(p);
					}
				}
				while (pl.size() > 0) {
					PictureLayer p = pl.pop();
					p.recycle();
				}
			} else {
				for (int i = 0; i < len1; i++) {
					if (i < len2) {
						data_new[i].setR(layers[i]);
					} else {
						data_new[i].setR(layersNew[i]);
						data_new[i].setParentRect(null);
						data_new[i].setparent(PictureCardView.this);
						data_new[i].setId(i);
						data_new[i].setCompundDrawables(drs, alertPosi);
						data_new[i].setOnIconsClickListener(mIClis);
						data_new[i].setOnClickListener(itemClick);
					}
					data_new[i].setFraction(frs);
				}
			}
			layers = data_new;
			controler.add(layers);
			int n;
			PictureLayer[] nely = layersNew;

			n = len1 < len2 ? len1 : len2;


			for (int i = 0; i < n; i++) {
				int slt = layers[i].slot_id;
				if (slt == -1) slt = i;
				layers[i].setO(nely[slt].left, nely[slt].top, nely[slt].right, nely[slt].bottom);
				layers[i].onTransfromEnd();
			}
		}
	}

	/**
	 * 允许动画重置
	 *
	 * @param layersNew
	 */
	private void animateResetLayers(PictureLayer[] layersNew) {
		// Same migration as resetLayers, except that null entries are skipped. When growing, each
		// old layer goes to its slot index, and slots still without a layer (slot_id -1) are wired
		// and, if empty, decoded. Empty layers jump to their new bounds, and the others animate
		// there.
		if(layersNew != null) {
			int len1 = layersNew.length;
			int len2 = layers.length;
			PictureLayer[] data_new = new PictureLayer[layersNew.length];
			for (int i = 0; i < len1; i++) {
				// mid records each new layer's index in the view.
				layersNew[i].mid = i;//视图中的索引
				data_new[i] = (PictureLayer) layersNew[i].copy();
			}

			if (len1 < len2) {
				int c = 0;
				LinkedList<PictureLayer> pl = new LinkedList<>();
				for (int i = 0; i < len2; i++) {
					if (layers[i] == null) continue;
					int slt = layers[i].slot_id;
					if (slt < len1 && c < len1) {
						layers[i].setId(c);
						layers[i].setFraction(frs);
						data_new[c].setR(layers[i]);
						c++;
					} else {
						if (layers[i].mPath != null) {
							pl.add(layers[i]);
						}
					}
				}


				for (int i = 0; i < len1; i++) {
					if (data_new[i].mPath == null && pl.size() > 0) {
						PictureLayer p = pl.pop();
						p.setId(data_new[i].getId());
						data_new[i].setR(p);
					}
				}
				while (pl.size() > 0) {
					PictureLayer p = pl.pop();
					p.recycle();
				}
			} else {


				// Slot -1 means the old layer keeps its own index.
				for (int i = 0; i < len2; i++) {
					int slt = layers[i].slot_id;
					if (slt == -1) slt = i;
					data_new[slt].setR(layers[i]);
				}
				for (int i = 0; i < len1; i++) {
					if (data_new[i].slot_id == -1) {
						data_new[i].setR(layersNew[i]);
						data_new[i].setParentRect(null);
						data_new[i].setparent(PictureCardView.this);
						data_new[i].setId(i);
						data_new[i].setCompundDrawables(drs, alertPosi);
						data_new[i].setOnIconsClickListener(mIClis);
						data_new[i].setOnClickListener(itemClick);
					}
					data_new[i].setFraction(frs);
					if (data_new[i].isEmptyContent()) data_new[i].decodeFile(han, true);//added photo
				}
			}
			layers = data_new;
			controler.add(layers);
			int aniLen;
			aniLen = len2;
			if (len1 < len2) {
				aniLen = len1;
			} else {
				aniLen = len2;
			}

			controler.iniTransformData(aniLen);
			int n;
			PictureLayer[] nely = layersNew;

			n = aniLen;


			for (int i = 0; i < n; i++) {
				int slt = layers[i].slot_id;
				if (slt == -1) slt = i;
				if (layers[i].isEmptyContent()) {
					layers[i].setO(nely[slt].left, nely[slt].top, nely[slt].right, nely[slt].bottom);
					layers[i].onTransfromEnd();
				} else {
					controler.makeAnimationData(i, layers[i], layers[i].getRect(), nely[slt].getRect());
				}
			}

			controler.startTransformAnimation(new CLActionControlerA.TransformAnimationLis() {
				@Override
				public void onAnimationEnd(int stt) {
					for (PictureLayer p : layers) {
						if (p != null)
							p.onTransfromEnd();
					}

					if (ldf != null) {
						ldf.onLayoutAnimationEnd();
					}
					updateFrameBoard(false);
				}
			});
		}
	}
	
	public void setOnItemCLickListener(ItemCLickListener l){
		itemClick = l;
	}
	
	String default_text = "";
	public void setDefaultText(String s){
		default_text = s;
	}
	/**
	 * True if any text layer is empty; false when there are none.
	 */
	public boolean isTextEmpty(){
		if(textLayers != null){
			for(TextLayer t : textLayers){
				if(t.isEmptyContent()){
					return true;
				}
			}
		}
		return false;
	}

	  /**
	   * After the two layers exchange state through swap, their array entries also trade places,
	   * e.g. [A,B,C] swapping A and C becomes [C,B,A].
	   */
	  private boolean  swapData(PictureLayer left, PictureLayer right){
		  left.swap(right);
		  int len = layers.length;
		   for(int i = 0; i < len; i ++){
			   if(layers[i] == left){
				   layers[i] = right;
			   }else if(layers[i] == right){
				   layers[i] = left;
			   }
		   }
		   return true;
	  }
	/**
	 * Two angle frames exchange their frame angle, content bitmap, canvas and coordinate parser.
	 * An angle frame paired with a plain picture goes through the copy-based overload. An angle
	 * frame paired with a mask, and any pair without an angle frame, returns false.
	 */
	private boolean  swapData_(PictureLayer p1, PictureLayer p2){
		if(p1 instanceof AngleLayer){
			AngleLayer left = (AngleLayer) p1;
			if(p2 instanceof AngleLayer){
				AngleLayer right = (AngleLayer) p2;
				int mdeg = left.frame_deg;
				left.frame_deg = right.frame_deg;
				right.frame_deg = mdeg;
				CordsParse cps = left.cdp;
				Bitmap bi = left.bi_cnt;
				Canvas can = left.mcan;
				left.bi_cnt = right.bi_cnt;
				left.mcan = right.mcan;
				left.cdp = right.cdp;
				right.bi_cnt = bi;
				right.mcan = can;
				right.cdp = cps;
				left.invalidate();
				right.invalidate();
				return true;
			}else{
				if(p2 instanceof MaskLayer){
				}else{
					swapData(p2, left);
					return true;	
				}
			}
		
		}else{
		if(p2 instanceof AngleLayer){
			AngleLayer right = (AngleLayer) p2;
            swapData(p1,  right);
            return true;
		}
		}
		return false;
	}
	
	/**
	 * The two layers exchange state through a copy of left, nulling mBim before each set, and
	 * their array entries then trade places.
	 */
	private void swapData(PictureLayer left, AngleLayer right){
		PictureLayer temp = (PictureLayer) left.copy();
		left.mBim = null;
		left.set(right);
		right.mBim = null;
		right.set(temp);
		int len = layers.length;
		for(int i = 0; i < len; i ++){
			   if(layers[i] == left){
				   layers[i] = right;
			   }else if(layers[i] == right){
				   layers[i] = left;
			   }
		   }
		right.invalidate();
	}
	
	/**
	 * Draws the view's background drawable onto the canvas, so a background must be set.
	 */
	public void drawMask(Canvas canvas, MaskLayer lay){
		getBackground().draw(canvas);
		Rect rec = lay.getRect();
		canvas.save();
		canvas.clipRect(rec);
		 canvas.translate(rec.left, rec.top);
			canvas.restore();
	}
	
}
