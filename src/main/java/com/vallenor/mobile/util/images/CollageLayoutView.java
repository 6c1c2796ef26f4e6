/*
 * Shows a photo collage as editable layers over a template background and composes the result into
 * an image file. setPictures and setTemplate set the pictures, the design size and the background.
 * They clear layers and set ini, so iniLayers fetches new layers from the util, and resetLayout
 * rebuilds them for a layout id, optionally with a delay. A click picks a layer and shows the
 * pop-up action bar, whose commands return through cmd and act on the last clicked layer.
 * Background images are decoded in a task posted to han and installed on the UI thread, and saving
 * hands each layer's size, centre and rotation to ImageProcessor.
 */
package com.vallenor.mobile.util.images;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.vallenor.mobile.util.R;
import com.vallenor.mobile.util.lck.api.AssetsSaver;
import com.vallenor.mobile.util.lck.api.PrintOrderWrapper;
import com.vallenor.mobile.util.lck.layout.bean.PhotoLayout;
import com.vallenor.mobile.util.opencv.ImageProcessor;
import com.vallenor.mobile.util.opencv.LayoutInfo;
import com.vallenor.mobile.util.opencv.LayoutLayer;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class CollageLayoutView extends IDLayoutView {


	/**
	 * Both constructors register the view as its own click listener and start with drawn set, so
	 * no background image is loaded until setBackGround clears it.
	 */
	public CollageLayoutView(Context c, AttributeSet ats) {
		super(c, ats);
		setOnClickListener(this);
		touchable = true;
		drawn = true;
		as = AssetsSaver.getInstance();
	}

	public CollageLayoutView(Context c) {
		super(c);
		setOnClickListener(this);
		touchable = true;
		drawn = true;
		as = AssetsSaver.getInstance();
	}

	/**
	 * Stores the template's design size: iniLayers scales layers by measured width over dwd, and
	 * mySaveBitmap composes at dwd x dht.
	 */
	public void setDestWDHT(int wd, int ht) {
		dwd = wd;
		dht = ht;
	}

	/**
	 * Layers are fetched only when none exist, for layout preLayId at the measured size. Each is
	 * then scaled by view width over design width, e.g. a 540 px view for a 1080 px design gives
	 * 0.5. Ids follow array order, which mySaveBitmap relies on when it indexes layers by
	 * controller ids.
	 */
	@Override
	protected void iniLayers() {
		ini = false;
		int mwd = this.getMeasuredWidth();
		int mht = this.getMeasuredHeight();
		if (layers == null && util != null) layers = util.getEditLayers(preLayId, mwd, mht);
		if (layers == null) return;
		float sc = mwd * 1.0f / dwd;
		int cc = 0;
		for (EditLayer lay : layers) {

			lay.scale(sc, false);
			lay.setParentRect(new BaseRect(0, 0, mwd, mht));
			lay.setparent(this);
			lay.setMovable(true);
			lay.setId(cc++);
			lay.setCompundDrawables(drs, alertPosi);
			lay.setOnIconsClickListener(mIClis);
		}
		controler.add(layers);
	}

	String mbgPath = null;
	/**
	 * False while a background image is pending; myDraw then calls drawBG, which sets it again
	 * after installing the bitmap.
	 */
	boolean drawn ;

	AssetsSaver as ;

	int bgColor;

	/**
	 * Only a changed path drops the current drawable and bitmap and clears drawn, so the decode
	 * runs on the next draw; the same path again keeps the existing bitmap.
	 */
	private void setBackGround(String path) {

		if (path == null || path.equals("")) {
			showToast(R.string.txt_warning_background_file_erro);
		}
		File fl = new File(path);
		if (fl == null || !fl.exists()) {
			showToast(R.string.txt_warning_background_file_not_exist);
		}
		if (!path.equals(mbgPath)) {
			mbgPath = path;
			
			super.setBackgroundDrawable(null);
			if (BG != null) {
				BG.recycle();
			}
			BG = null;
			drawn = false;

		}

	}

	/**
	 * A colour replaces any background image: the bitmap is recycled and the path cleared, and
	 * drawn is set so drawBG does not start a load.
	 */
	@Override
	public void setBackgroundColor(int color) {
		super.setBackgroundColor(color);
		if (BG != null) {
			BG.recycle();
			mbgPath = null;
			BG = null;
		}
		drawn = true;
		invalidate();
	}

	@Override
	protected void myDraw(Canvas canvas) {
		drawBG();
		super.myDraw(canvas);
	}
	
	/**
	 * Stops a second decode from being posted while one is queued or running; it is reset when
	 * decoding fails or after the result is installed.
	 */
	boolean mMakingBG ;
	private void drawBG() {
		
		// The image is decoded and drawn into a view-sized bitmap in a task on han, then set as
		// the background on the UI thread through post. If decoding returns null only mMakingBG is
		// reset, so drawn stays false and the next draw tries again.
		if (!drawn && !mMakingBG) {
			mMakingBG = true;
			Runnable run = new Runnable(){

				@Override
				public void run() {
					
					int dwd = getMeasuredWidth();
					int dht = getMeasuredHeight();
					Bitmap BMG = ImageUtils.getBitmap(mbgPath, dwd, dht, 0.8f,
							false, true, null);
					if (BMG == null) {
						mMakingBG = false;
					}else {
						if (maBG == null) {
							maBG = new Matrix();
						}
						 // The decoded image is stretched through maBG to fill the whole view and
						 // copied into BG, so the source can be recycled right after.
						 BG = Bitmap.createBitmap(dwd, dht, Bitmap.Config.ARGB_8888);
						 ImageUtils.getMatrixFillOver(maBG, dwd, dht, BMG.getWidth(), BMG
									.getHeight(), 0, 0, 0);
						Canvas	can = new Canvas(CollageLayoutView.this.BG);
						can.drawBitmap(BMG, maBG, new Paint());
						BMG.recycle();
						post(new Runnable(){

							@Override
							public void run() {
								BitmapDrawable dr = new BitmapDrawable(
										BG);
								setBackgroundDrawable(dr);

								drawn = true;
								mMakingBG = false;
								postInvalidate();
								
							}});
						

						
					}
					
				}
				
			};
			han.post(run);
		}
	}

	/**
	 * Asks the decoder only for the bounds of mbgPath at this size and keeps BG when both sides
	 * differ by at most 4 px, e.g. 720 against 723 stays while 720 against 730 recycles BG.
	 */
	private void makeBG(int dwd, int dht) {

		if (BG == null || BG.isRecycled()) {
			return;
		}
		ImageUtils.OPtion op = new ImageUtils.OPtion();
		op.justBounds = true;
		ImageUtils.getBitmap(mbgPath, dwd, dht, 0.7f, false, true, op);
		int dtx = Math.abs(op.outWD - BG.getWidth());
		int dty = Math.abs(op.outHT - BG.getHeight());
		if (dtx < 5 && dty < 5) {

		} else {
			BG.recycle();
			BG = null;
		}

	}

	/**
	 * 把 bwd x bht 的图拉伸铺满 dwd x dht。ma 为 null 时只返回两个方向的缩放比例。
	 */
	public static PointF getMatrixFillOver(Matrix ma, int dwd, int dht,
			int bwd, int bht, int degree) {
		
		Log.d("&&&&&&&&here jjj", "-------------------------");
		PointF f = null ;
		// Zero source sides return null. The two axes scale on their own, so the aspect ratio is
		// not kept: a 200x100 source into 400x400 gives sx 2 and sy 4. The offsets are (dwd - nwd)
		// >> 1, because subtraction binds tighter than the shift, and they only hold the
		// truncation remainder, so they are usually 0.
		if (bwd != 0 && bht != 0) {

			float sx = dwd * 1.0f / bwd;
			float sy = dht * 1.0f / bht;
			if (ma == null) {
				f =  new PointF(sx, sy);
			}else {
				ma.reset();
				ma.preScale(sx, sy);
				int nwd = (int) (bwd * sx);
				int nht = (int) (bht * sy);

				int le = dwd - nwd >> 1;
				int tp = dht - nht >> 1;
				ma.preTranslate(le, tp);
				f = new PointF(0, 0);

				Log.e("&&&&&&&&here jjj", " getM");
			}

		} 
		return f ;

	}

	Bitmap BG;
	Matrix maBG;

	/**
	 * Ignored unless the controller reports a valid click. A tap on empty space hides the action
	 * bar. A tap on a layer opens the bar only when that layer differs from the last one tapped,
	 * so a second tap on the same layer leaves the bar as it is.
	 */
	@Override
	public void onClick(View v) {
		if (controler.isvalidClick()) {
			CLRect rf = controler.getTouchingRect();
			if (rf == null) {
				controler.dismissActionBar();
				lastTouching = null;

			} else {
				EditLayer edl = (EditLayer) rf;
				// 图层自己处理了点击时不显示操作条。
				if (mIClis != null) {
					boolean b = edl.isClickHandled();
					if (b) {
						return;
					}

				}
				if (popUpView != null && lastTouching != edl) {
					lastTouching = edl;
					controler.dismissActionBar();
					mClicking = edl;
					controler.showActionBar(popUpView, this, rf.getORect());
				}
			}
		}
	}

	private EditLayer getEditLayer(int id) {
		if (layers != null) {
			for (EditLayer layer : layers) {
				if (layer != null && layer.getId() != id) {
					return layer;
				} else {
					continue;
				}
			}
			return null;
		}
		return null;
	}

	public void setHandlerMain(Handler han) {
		this.HM = han;
	}

	@Override
	public void recycleImages() {
		super.recycleImages();
		if (BG != null && !BG.isRecycled()) {
			BG.recycle();
			BG = null;
		}
	}

	/**
	 * lastTouching is the layer whose bar was last opened, used to skip reopening; mClicking is
	 * the layer that cmd and onEditFinished act on.
	 */
	EditLayer lastTouching ;
	EditLayer mClicking;
	private View popUpView;

	/**
	 * Replaces the picture set, creating the util on first use, and discards current layers so
	 * they are rebuilt for the new pictures.
	 */
	public void setPictures(String[] pics) {
		if (util == null) {
			util = new CollageLayoutUtil();
		}
		util.setPictures(pics);
		layers = null;
		ini = true;
		invalidate();

	}

	public int[] getLayoutModel() {
		return util != null ? util.getLayoutsModel() : null;
	}

	public static final int CMD_ROTATE = 1, CMD_EDIT = 2, CMD_DELE = 3;

	protected Handler HM;

	Runnable resetLayout;

	/**
	 * With a handler set and delay requested, calls are debounced: each cancels the pending
	 * rebuild and schedules a new one 600 ms later, so rapid calls rebuild once for the last
	 * layout id. Otherwise the rebuild runs at once, and preLayId is updated either way.
	 */
	@Override
	public void resetLayout(final int layID, boolean delay) {
		this.preLayId = layID;
		if (util != null) {
			if (HM != null && delay) {
				if (resetLayout != null) {
					HM.removeCallbacks(resetLayout);
				}
				resetLayout = new Runnable() {

					@Override
					public void run() {

						resetLayouts(util.getEditLayers(layID,
								CollageLayoutView.this.getMeasuredWidth(),
								CollageLayoutView.this.getMeasuredHeight()));
						resetLayout = null;
					}
				};
				HM.postDelayed(resetLayout, 600);
			} else {
				resetLayouts(util.getEditLayers(layID,
						CollageLayoutView.this.getMeasuredWidth(),
						CollageLayoutView.this.getMeasuredHeight()));
			}

		}
	}

	/**
	 * Needs a clicked layer: its bitmap is recycled, the util's picture for its tag is replaced by
	 * the edited file, and the layers are rebuilt at once.
	 */
	public void onEditFinished(String path) {
		if (util != null) {
			mClicking.recycle();

			util.resetPicture(mClicking.getTag(), path);
			mClicking.setPath(path);
			resetLayout(preLayId, false);
		}
	}
	
	public void setPopUpView(View popUp) {
		this.popUpView = popUp;
	}

	/**
	 * Returns the layer path for CMD_EDIT. For CMD_DELE it returns Integer 0 when no pictures
	 * remain, or 1 after marking the rest for rebuilding. It returns null for other commands or
	 * when no layer is selected.
	 */
	public Object  cmd(int id) {
		Object o = null ;
		switch (id) {
		case CMD_ROTATE:
			if (mClicking != null) {
				controler.dismissActionBar();
				mClicking.rotate(90);
			}
			break;
		case CMD_EDIT:
			if (mClicking != null) {
				controler.dismissActionBar();
				o =  mClicking.getPath();
			}
			break;

		case CMD_DELE:
			if (mClicking == null) {
				break;
			}
			util.delePic(mClicking.getPath());
			mClicking = null;
			int sz = util.getPicturesAmount();
			
			if(controler != null && controler.isShowing()){
				controler.dismissActionBar();
			}
			if (sz == 0) {
				o = Integer.valueOf(0) ;
			}
			else {
				layers = null;
				ini = true;
				invalidate();
				o = Integer.valueOf(1) ;
			}

			break;
		}
		return o;

	}

	/**
	 * 选择模板
	 * 
	 * @param layout
	 */
	public void setTemplate(PhotoLayout layout) {
		// Nothing happens when either template side is zero. A new size makes the view lay itself
		// out again and marks layers for rebuilding. An image background is loaded from the assets
		// folder; otherwise the colour string is parsed and applied.
		String resPath = AssetsSaver.getInstance().getFolder(0);

		int lwd = layout.getWidth();
		int lht = layout.getHeight();
		if (lwd != 0 && lht != 0) {

			if (this.dwd != lwd || this.dht != lht) {
				this.dwd = layout.getWidth();
				this.dht = layout.getHeight();
				requestLayout();
				ini = true;
				if (layers != null) {
					EditLayer lay[] = util.getEditLayers(preLayId,
							getMeasuredWidth(), getMeasuredHeight());
					if (lay != null) {
						EditLayer cur ;
						for (int i = 0; i < layers.length; i++) {
							cur = lay[i];
							cur.setbitmap(layers[i].getBitmap());
						
						}

					}
				}
			}

			String bgSrc = layout.getBgimage();
			if (bgSrc != null) {
				setBackGround(resPath + bgSrc);
			} else {
				mbgPath = null;
				bgColor = Color.parseColor(layout.getBgcolor());
				setBackgroundColor(bgColor);
			}
			invalidate();
		}
	}

	/**
	 * Falls back to the single mPath when there is no util, and returns null when neither exists.
	 */
	public ArrayList<String> getPicturePaths() {
		ArrayList<String> list = new ArrayList<String>();
		if (util != null) {
			list = util.getPicturePaths();
		}

		else if (mPath != null) {
			list.add(mPath);

		} else {
			list = null;
		}
		return list;

	}

	public int getPictureAmount() {
		int count = 0;
		if (util != null) {
			count = util.getPicturesAmount();
		}
		return count;

	}

	/**
	 * On a failed save, hides the progress dialog and reports a null path to the caller.
	 */
	private void handleSaveErro(EditPictureFeedBack feedBack) {
		dismissProgressDialog();
		if (feedBack != null) {
			feedBack.onSaveFinished(null, null);
		}
	}

	/**
	 * 注意：图层大小！！！！！
	 * 
	 * @param path
	 * @param feedBack
	 */
	public void mySaveBitmap(String path, EditPictureFeedBack feedBack) {
		// Runs from saveBitmap off the UI thread. It creates the target file and its folders
		// first, then describes the composition: the target size is the template design size and
		// the background is the image path or the colour.
		String bmpPath = path;
		if (path == null) {
			handleSaveErro(feedBack);
		} else {
			File fl = new File(path);
			if (!fl.exists()) {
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
			// 合成尺寸大小就是 初始布局的尺寸。
			li.setTargetHeight(dht);
			li.setTargetWidth(dwd);

			if (mbgPath == null) {
				// Alpha is stripped, e.g. 0x80FF0000 becomes 0x00FF0000.
				bgColor = bgColor & 0xffffff;
				li.setBackgroundColor(bgColor);
			} else {
				li.setBackgroundImageName(mbgPath);
			}
			// Layers are visited in the controller's id order and found by index, which holds
			// because iniLayers assigns ids from array positions.
			int[] ids = controler.getIDS();
			EditLayer elay;
			for (int i = 0; i < ids.length; i++) {

				elay = layers[ids[i]];

				if (elay != null) {
					// Each layer is restored and then detached and recycled, so the view has no
					// usable layers until they are rebuilt.
					elay.restore();
					CollageLayoutUtil.Pic pi = util.getPic(elay.getPath());
					PointF cnPoint = elay.getBitmapRect();
					double d = cnPoint.x * 1.0 / pi.owd;
					double d1 = cnPoint.y * 1.0 / pi.oht;

					elay.setParentRect(null);
					elay.recycle();
					LayoutLayer layerItem = new LayoutLayer();
					layerItem.setSrcImageFile(pi.path);
					// The rotation is negated and kept within (-360, 360): a degree of 450 gives
					// -90.
					layerItem.setImgRotation(-elay.degree % 360);

					layerItem.setImgWidth((int) cnPoint.x);
					layerItem.setImgHeight((int) cnPoint.y);

					layerItem.setImgCenterX(elay.getCenterX());
					layerItem.setImgCenterY(elay.getCenterY());
					li.addLayer(layerItem);

				}

			}

			ImageProcessor ip = new ImageProcessor();
			// Code 0 means success and reports the file path. On failure, if the callback returns
			// false, the layers are rebuilt on the UI thread because saving recycled them.
			int code = ip.processLayout(li);
			dismissProgressDialog();
			if (feedBack != null) {
				if (code == 0) {
					feedBack.onSaveFinished(null, bmpPath);
				} else {
					boolean b = feedBack.onSaveFinished(null, null);
					if (!b) {
						CollageLayoutView.this.post(new Runnable(){

							@Override
							public void run() {
								resetLayout(preLayId, false);						
							}});
		
						
					}
				}
			}

		}

	}

	/**
	 * Shows progress and runs the save on han after clearing its queue, or on a new thread when
	 * there is no han. Clearing may drop a queued background decode, so mMakingBG is reset to let
	 * drawBG run again.
	 */
	@Override
	public void saveBitmap(final String path, final EditPictureFeedBack feedBack) {

		showProgressDialog();

		final Runnable run = new Runnable() {
			public void run() {
				mySaveBitmap(path, feedBack);
			}
		};
		if (han != null) {
			han.clear();
			mMakingBG = false;
			han.post(run);
		} else {

			Thread th = new Thread() {
				public void run() {
					run.run();
				}
			};
			th.start();
		}

	}

	public int getTypeSize() {

		return PrintOrderWrapper.parseSize(dwd, dht);
	}

	/**
	 * Clears lastTouching so the next tap on the same layer reopens the bar.
	 */
	public void dismissActionBar() {
		getController().dismissActionBar();
		lastTouching = null ;

	}
	
	/**
	 * Opens the bar for a layer chosen in code and makes it the target of cmd; lastTouching is
	 * left as it is.
	 */
	public void showActionBar(EditLayer edl) {
		if (edl != null) {
			mClicking = edl;
			controler.showActionBar(popUpView, this, mClicking.getORect());
		}
	}

}
