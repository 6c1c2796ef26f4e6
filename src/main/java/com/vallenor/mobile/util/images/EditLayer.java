/*
 * Represents one picture cell of a collage: it holds a rectangle, decodes an image file into a
 * bitmap fitted to that rectangle, and draws the bitmap through a matrix with up to five icon
 * bitmaps on top. Touch drags move the rectangle inside a parent rectangle. Scale/rotate and
 * scroll callbacks replace the drawing matrix, then restore smooth filtering and recheck
 * resolution on release. decodeFile needs a path from setPath, a non-zero size and a parent view.
 * setTag hands over state from the layer previously tied to the same Pic.
 */
package com.vallenor.mobile.util.images;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.vallenor.mobile.util.R;
import com.vallenor.mobile.util.lck.api.CarlHandlerThread;
import com.vallenor.mobile.util.lck.layout.bean.Layer;

import java.io.File;

public class EditLayer extends BaseRect implements CLRect {
	/**
	 * Icon bitmaps indexed 0–4 as top-left, top-right, bottom-left, bottom-right and centre,
	 * matching the slots makeInMapping fills and erroClick tests.
	 */
	Bitmap[] drawables;
	protected Bitmap mBim;
	private String mPath;
	View parent;
	CarlHandlerThread handler;
	CollageLayoutUtil.Pic tag;
	/**
	 * downPoint is the press position; lastPoint is the previous event, so each move scrolls by
	 * the delta since that event.
	 */
	PointF downPoint = new PointF();
	PointF lastPoint = new PointF();
	int mid;
	/**
	 * Rectangle's left/top at press time; on release the distance moved since then is added to
	 * leftTop.
	 */
	Point downLeftTop = new Point();
	Point leftTop;
	boolean movable;
	BaseRect pRec;
	Paint paintBorder;
	Paint paintContent;
	boolean isLowResolution;
	/**
	 * Maps bitmap pixels to the canvas; null makes draw or reShape rebuild it through iniMatrix.
	 */
	Matrix matrix;
	/**
	 * Layout scale set by scale(), separate from curSCL, which is the bitmap-to-rectangle zoom
	 * returned by getScale.
	 */
	float scale = 1;
	public int degree = 0;
	private float curSCL = 1;
	boolean mStartScalling;
	Matrix resolutionMatrix;
	/**
	 * Pixel size of the source file before sampling, which checkResolution compares against.
	 */
	int origWD, origHT;

	public EditLayer(int left, int top, int right, int bottom) {
		super(left, top, right, bottom);
		initialize();
	}

	public EditLayer(Layer lay) {
		setLayer(lay);
		initialize();
	}

	public EditLayer() {
		initialize();
	}

	private void initialize() {
		paintBorder = new Paint();
		paintBorder.setColor(0xff00ff00);
		paintBorder.setStyle(Paint.Style.STROKE);
		paintBorder.setStrokeWidth(3);
		paintContent = new Paint();
		paintContent.setDither(true);
		paintContent.setFilterBitmap(true);
		paintContent.setAntiAlias(true);
		leftTop = new Point(left, top);
		resolutionMatrix = new Matrix();
		inMapping = new float[10];
	}

	/**
	 * Builds a matrix making the bitmap cover the rectangle, rotated by degree about the
	 * rectangle's centre (half width and height by shift), and keeps the returned x as curSCL;
	 * mBim must be non-null.
	 */
	private void iniMatrix() {
		matrix = new Matrix();
		int bwd = mBim.getWidth();
		int bht = mBim.getHeight();
		int mwd = getWidth();
		int mht = getHeight();
		PointF pf = ImageUtils.getMatrixFillOver(matrix, mwd, mht, bwd, bht,degree, mwd>>1, mht>>1);
		curSCL = pf.x;
	}

	/**
	 * The image is skipped when missing or recycled, but icons are still drawn, after it, so they
	 * sit on top.
	 */
	public void draw(Canvas can) {
		if (mBim != null && !mBim.isRecycled()) {
			if (matrix == null) {
				iniMatrix();
			}
			can.drawBitmap(mBim, matrix, paintContent);
		}
		if(drawables!=null) drawDrs(can);
	}

	public void setMovable(boolean b) {
		movable = b;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Dragging works only when movable and no scale gesture is running; onScalingRotating sets
		// scaled for the gesture's duration.
		if (movable && !scaled) {
			float currentX = ev.getX();
			float currentY = ev.getY();
			switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				downPoint.set(currentX, currentY);
				downLeftTop.set(left, top);
				erroClicked = false;
				accx=0;
				break;
			case MotionEvent.ACTION_MOVE:
				// The delta is measured from lastPoint, which is updated after every action.
				float dx =  (currentX - lastPoint.x);
				float dy = (currentY - lastPoint.y);
				scrollBy(dx, dy);
				// accx sums the Manhattan distance moved; past 20 px the action bar is dismissed
				// once and accx is pinned at Integer.MAX_VALUE until the next press. Example:
				// moves of (8,5) then (6,3) give 13 then 22, dismissing on the second.
				if(accx==Integer.MAX_VALUE)break;
				accx+= Math.abs(dx)+Math.abs(dy);
				if(accx>20){
					((CollageLayoutView) parent).dismissActionBar();
					accx=Integer.MAX_VALUE;
				}
				break;
			case MotionEvent.ACTION_UP:
				// Adds the net movement since press to leftTop, so leftTop accumulates across
				// drags.
				leftTop.x += left - downLeftTop.x;
				leftTop.y += top - downLeftTop.y;
				erroClick(currentX, currentY);
				break;
			default:
			}
			lastPoint.set(currentX, currentY);
			return true;
		}
		return false;
	}

	/**
	 * Sets bounds from the layer's position and size.
	 */
	public void setLayer(Layer lay) {
		left = lay.getX();
		top = lay.getY();
		right = left + lay.getWidth();
		bottom = top + lay.getHeight();
	}

	/**
	 * Two-pass decode: bounds only first, to record the original size and pick a sample size for
	 * the target area, then the real decode. A null result falls back to a bundled default
	 * thumbnail, which needs parent set. Afterwards the content size is recorded, the rectangle
	 * refitted and resolution rechecked.
	 */
	private void decode(final String path, final int dwd, final int dht) {
		log("________load file begin_____");
		decoding = true;
		BitmapFactory.Options op = new BitmapFactory.Options();
		op.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, op);
		int bwd = op.outWidth;
		int bht = op.outHeight;
		origHT = bht;
		origWD = bwd;
		int sz = ImageUtils.getInSampleSize(0.9f, dwd, dht, bwd, bht, true, true);
		op.inJustDecodeBounds = false;
		op.inSampleSize = sz;
		mBim = BitmapFactory.decodeFile(path, op);
		if (mBim == null)
			mBim = BitmapFactory.decodeResource(parent.getResources(), R.drawable.default_thumb);
		setCNT(mBim.getWidth(), mBim.getHeight());
		reShape(dwd, dht, mBim.getWidth(), mBim.getHeight());
		checkResolution();
	}

	/**
	 * Shrinks the rectangle to the bitmap's aspect ratio, centred in the dwd×dht area; at 90 or
	 * 270 degrees width and height swap. Example: area 400×300, bitmap 800×400 gives sx 0.5, sy
	 * 0.75, minimum 0.5, so 400×200 with le 0 and tp 50.
	 */
	private void reShape(int dwd, int dht, int bwd, int bht) {
		if (degree == 90 || degree == 270) {
			int tmp = bwd;
			bwd = bht;
			bht = tmp;
		}
		float sx = dwd * 1.0f / bwd;
		float sy = dht * 1.0f / bht;
		sx = sx < sy ? sx : sy;
		curSCL  = sx;
		int nwd = (int) (bwd * sx);
		int nht = (int) (bht * sx);
		realWD=nwd;
		realHT=nht;
		// Subtraction binds tighter than the shift, so this is half the leftover space.
		int le = dwd - nwd >> 1;
		int tp = dht - nht >> 1;
		left += le;
		top += tp;
		this.set(left, top, left + nwd, top + nht);
		print();
		decoding = false;
		realWD=nwd;
		realHT=nht;
		// Leftover space per axis; half of it becomes scx/scy, which is applied to the matrix as a
		// translation.
		scxMax = dwd -nwd;
		scymax = dht -nht;
		scx = scxMax>>1;
		scy = scymax>>1;
		if (matrix == null) {
			iniMatrix();
		}
		matrix.postTranslate(scx, scy);
		print();
		decoding = false;
	}

	/**
	 * True while decode runs; reShape clears it.
	 */
	boolean decoding;

	public boolean isDecoding() {
		return decoding;
	}

	public void setparent(View pa) {
		parent = pa;
	}

	/**
	 * Returns without decoding when there is no path, the file is gone, or the rectangle has zero
	 * width or height. The size is captured before dispatch. With no handler thread, ifNew chooses
	 * a new thread over the calling thread, and only threaded paths call postInvalidate.
	 */
	public void decodeFile(CarlHandlerThread thread, boolean ifNew) {
		this.handler = thread;
		final float dwd = this.getWidth();
		final float dht = this.getHeight();
		if (mPath == null || !new File(mPath).exists() || dwd == 0 || dht == 0) {
			return;
		}
		if (thread == null) {
			if (ifNew) {
				Thread th = new Thread() {
					@Override
					public void run() {
						decode(mPath, (int) dwd, (int) dht);
						parent.postInvalidate();
					}
				};
				th.start();
			} else {
				decode(mPath, (int) dwd, (int) dht);
			}
		} else {
			// The task is posted under the path as its key, with removeKey called on that key
			// first.
			thread.removeKey(mPath);
			thread.post(new Runnable() {
				@Override
				public void run() {
					decode(mPath, (int) dwd, (int) dht);
					parent.postInvalidate();
				}
			}, mPath);
		}
	}

	public void setbitmap(Bitmap bim) {
		this.mBim = bim;
	}

	public Bitmap getBitmap() {
		return mBim;
	}

	/**
	 * Null or nonexistent paths are ignored and the previous path is kept.
	 */
	public void setPath(String path) {
		if (path != null && new File(path).exists())
			this.mPath = path;
	}

	public String getPath() {
		return this.mPath;
	}

	@Override
	public android.graphics.Rect getRect() {
		return new android.graphics.Rect(left, top, right, bottom);
	}

	/**
	 * Deltas are truncated to int and clamped by tryMoveX/tryMoveY against the parent rectangle;
	 * the icon centres are shifted by the same amounts so they follow the rectangle.
	 */
	private void scrollBy(float dx, float dy) {
		int ddx = tryMoveX((int)dx, pRec);
		int ddy = tryMoveY((int)dy, pRec);
		moveXY(ddx, ddy);
		moveInMaping(ddx, ddy);
		parent.invalidate();
	}

	int scxMax, scymax;

	private void scrollByA(float dx, float dy) {
		log("scroll:" + dx + "   " + dy);
		float dsx = dx + scx;
		float dsy = dy + scy;
		log(dsx + "   " + dsy + "   max  " + scxMax + "   " + scymax);
		boolean inva = false;
		int vax = (int) Math.abs(dsx);
		int vab = (int) Math.abs(dsy);
		if (scxMax != 0) {
			if (vax < scxMax) {
				inva = true;
				scx = (int) dsx;
			} else if (vax > scxMax) {
				if (dsx < 0) {
					if (scx != -scxMax) {
						inva = true;
						scx = -scxMax;
					}
					log("set max -");
				} else {
					if (scx != scxMax) {
						inva = true;
						scx = scxMax;
					}
					log("set max +");
				}
			}
		}
		if (scymax != 0) {
			if (vab < scymax) {
				inva = true;
				Log.d("LL::", "can move more");
				scy = (int) dsy;
			} else if (vab > scymax) {
				if (dsy < 0) {
					if (scy != -scymax) {
						scy = -scymax;
						inva = true;
					}
					log("set max -");
				} else {
					if (scy != scymax) {
						scy = scymax;
						inva = true;
					}
					log("set max +");
				}
			}
		}
		if (inva) {
			parent.invalidate();
		}
	}

	int scx, scy;// translate
	int realWD;
	int realHT;
	int accx;
	// centres of the five icons as x/y pairs
	float[] inMapping;
	/**
	 * Bounds saved by scale() before resizing; prevRight and prevBottom both zero mean nothing is
	 * saved, which getWidth, getHeight and restore check.
	 */
	private int prevLeft;
	
	private int prevTop;
	private int prevRight;
	private int prevBottom;

	/**
	 * sc is always stored, but bounds are multiplied only when ifSC is true and sc is non-zero.
	 * Example: sc 0.5 turns (100,40,300,240) into (50,20,150,120).
	 */
	public void scale(float sc, boolean ifSC) {
		scale = sc;
		if (!ifSC||sc==0)
			return;
		prevLeft = left;
		prevTop = top;
		prevRight = right;
		prevBottom = bottom;
		left *= scale;
		right *= scale;
		top *= scale;
		bottom *= scale;
		leftTop.x *= scale;
		leftTop.y *= scale;
	}

	/**
	 * With saved bounds, puts them back and clears them and scale; otherwise divides bounds and
	 * curSCL by scale. Icons are dropped in both cases.
	 */
	public void restore() {
		if(prevRight!=0&&prevBottom!=0){
			left=prevLeft;
			right=prevRight;
			top=prevTop;
			bottom=prevBottom;
			prevLeft=0;
			prevTop=0;
			prevRight=0;
			prevBottom=0;
			scale=1;
		}else{
			curSCL/= scale;
			left /= scale;
			right /= scale;
			top /= scale;
			bottom /= scale;
		}
		drawables = null;
	}

	/**
	 * Copies state from the layer previously tied to the same Pic, resets degree to 0 and applies
	 * its scale without resizing. The old bitmap is kept if the sample size for this rectangle
	 * gives dimensions within 2 px of it; otherwise it is recycled and decoded again. Example:
	 * original 4000×3000 with sample size 4 expects 1000×750, so a 1000×750 bitmap is reused.
	 */
	public void reset(EditLayer eLayer) {
		if (eLayer != null) {
			mPath = eLayer.mPath;
			parent = eLayer.parent;
			handler = eLayer.handler;
			mid = eLayer.mid;
			pRec = eLayer.pRec;
			movable = eLayer.movable;
			isLowResolution = eLayer.isLowResolution;
			inMapping = eLayer.inMapping;
			drawables = eLayer.drawables;
			degree=0;
			scale(eLayer.scale, false);
			Bitmap old = eLayer.mBim;
			if (old != null && !old.isRecycled()) {
				origWD = eLayer.origWD;
				origHT = eLayer.origHT;
				int insz = ImageUtils.getInSampleSize(0.9f, getWidth(), getHeight(), eLayer.origWD, eLayer.origHT, true, true);
				int nwd = origWD / insz;
				int nht = origHT / insz;
				nwd = Math.abs(nwd - old.getWidth());
				nht = Math.abs(nht - old.getHeight());
				// Forces reShape to build a fresh matrix for this rectangle.
				matrix=null;
				if (nwd < 3 && nht < 3) {
					mBim = old;
					reShape(getWidth(), getHeight(), mBim.getWidth(), mBim.getHeight());
					// Takes the content size from the old layer, since reShape does not set it.
					setCNT(eLayer.CNT.x, eLayer.CNT.y);
					checkResolution();
					return;
				}else{
					old.recycle();
				}
			}
			decodeFile(handler, true);
		}
	}

	public void setParentRect(BaseRect rec) {
		pRec = rec;
	}

	public void setId(int id) {
		mid = id;
	}

	@Override
	public int getId() {
		return mid;
	}

	/**
	 * Needs parent to be an IDLayoutView; postShowActionBar makes the action bar return when the
	 * gesture callback finishes.
	 */
	public void rotate(int deg) {
		postShowActionBar=true;
		IDLayoutView idv = (IDLayoutView) parent;
		idv.getController().rotate(this, deg, getCenterX(), getCenterY());
	}

	/**
	 * reset must run before the link so it reads the layer previously stored in obj.edl.
	 */
	public void setTag(CollageLayoutUtil.Pic obj) {
		reset(obj.edl);
		tag = obj;
		obj.edl = this;
	}

	public CollageLayoutUtil.Pic getTag() {
		return tag;
	}

	/**
	 * Dropping the matrix makes the next draw rebuild it.
	 */
	public void recycle() {
		if (mBim != null && !mBim.isRecycled()) {
			mBim.recycle();
			mBim = null;
		}
		matrix = null;
	}

	boolean scaled;

	@Override
	public boolean onScalingRotating(boolean touching, float scl, int deg, Matrix mat) {
		if (touching) {
			if (!mStartScalling) {
				((CollageLayoutView) parent).dismissActionBar();
				scaled = true;
				paintContent.setFilterBitmap(false);
				paintContent.setAntiAlias(false);
				mStartScalling = true;
			}
			matrix.set(mat);
			parent.invalidate();
		} else {// Touch-UP
			mStartScalling = false;
			scaled = false;
			paintContent.setFilterBitmap(true);
			paintContent.setAntiAlias(true);
			curSCL = scl;
			degree = deg;
			BaseRect bs = copy();
			bs.adjustBoudns(pRec);
			// Adjusted width over current width, capped at 1, so only a shrink counts as a change.
			float nscl = bs.getWidth() * 1.f / getWidth();
			if (nscl > 1)
				nscl = 1;
			if (bs.left != left || bs.top != top || nscl != 1) {
				Matrix ma = new Matrix();
				ma.setScale(nscl, nscl, left, top);
				ma.postTranslate(bs.left - left, bs.top - top);
				float[] fp = new float[2];
				ma.mapPoints(fp, new float[] { leftTop.x, leftTop.y });
				log("--^^^^--dest posi:" + bs + "curTP " + leftTop + " newPS " + fp[0] + "  " + fp[1]);
			} else {// already within bounds and not scaled down
				parent.invalidate();
				checkResolution();
				if(postShowActionBar) showActionBar();
			}
		}
		return false;
	}

	@Override
	public void setO(int left, int top, int right, int bottom) {
	}

	@Override
	public Point getLeftTop() {
		Log.e("EditLayer", " get LT" + leftTop);
		return leftTop;
	}

	@Override
	public void setLeftTop(int x, int y) {
	}

	@Override
	public android.graphics.Rect getORect() {
		return super.getRect();
	}

	public int getIWidth() {
		return mBim == null || mBim.isRecycled() ? 0 : mBim.getWidth();
	}

	@Override
	public int getDegree() {
		return degree;
	}

	public int getIHeight() {
		return mBim == null || mBim.isRecycled() ? 0 : mBim.getHeight();
	}

	@Override
	public float getScale() {
		return curSCL;
	}

	@Override
	public Matrix getMatrix() {
		return null;
	}

	Point CNT;

	@Override
	public Point getContentWDHT() {
		return CNT;
	}

	@Override
	public float getMaxScale() {
		return 100f;
	}

	@Override
	public void onScrolling(boolean scrolling, float scale, Matrix ma) {
		// A null matrix leaves the current one in place.
		if(ma!=null) matrix.set(ma);
		if (scrolling) {
			if (!mStartScrolling) {
				((CollageLayoutView) parent).dismissActionBar();
				paintContent.setFilterBitmap(false);
				paintContent.setAntiAlias(false);
				mStartScrolling = true;
			}
		} else {// Touch-UP
			mStartScrolling = false;
			curSCL = scale;
			paintContent.setFilterBitmap(true);
			paintContent.setAntiAlias(true);
			checkResolution();
			if(postShowActionBar) showActionBar();
		}
		parent.invalidate();
	}

	boolean mStartScrolling;

	@Override
	public Point getContentReal() {
		return null;
	}

	@Override
	public void onClick(float x, float y) {
	}

	@Override
	public void onLongClick(float x, float y) {
	}

	/**
	 * While saved bounds exist, width comes from them times scale; saved 100..300 with scale 0.5
	 * gives 100.
	 */
	@Override
	public int getWidth() {
		return prevRight==0&&prevBottom==0?super.getWidth():(int) ((prevRight - prevLeft) * scale);
	}

	@Override
	public int getHeight() {
		return prevRight==0&&prevBottom==0 ? super.getHeight() : (int) ((prevBottom - prevTop) * scale);
	}

	@Override
	public boolean isWinthinBounds(float x, float y) {
		return false;
	}

	/**
	 * Displayed bitmap size, pixel size times curSCL; null when there is no usable bitmap.
	 */
	public PointF getBitmapRect() {
		PointF f = null;
		if (mBim != null && !mBim.isRecycled()) {
			float x = mBim.getWidth() * curSCL;
			float y = mBim.getHeight() * curSCL;
			f = new PointF(x, y);
		}
		return f;
	}


	/**
	 * Divides the displayed size by the layout scale and marks low resolution when either axis
	 * exceeds the source file's pixels. Example: realWD 600 at scale 0.5 gives 1200, over a
	 * 1000-wide file, so low. Without a bitmap the rectangle size is used.
	 */
	public void checkResolution(){
		int realwd, realht;
		if (mBim != null&&!mBim.isRecycled()) {
			realwd = (int) (realWD/scale);
			realht = (int) (realHT/scale);
		} else {
			realwd = (int) (getWidth()/scale);
			realht = (int) (getHeight()/scale);
		}
		if(realwd > origWD || realht > origHT){
			isLowResolution=true;
		}else isLowResolution = false;
	}


	boolean erroClicked;
	public boolean isClickHandled(){
		return erroClicked;
	}

	/**
	 * Converts to rectangle-local coordinates; true only when the listener handled an icon and the
	 * image is low resolution.
	 */
	public boolean isErroAlertClicked(float x, float y) {
		float dx = x-left;
		float dy = y-top;
		erroClicked=false;
		erroClick(dx, dy);
		return erroClicked&&isLowResolution;
	}

	int alertPosi;

	/**
	 * Tests icons in order 0 to 4 and the first hit wins; points outside 0..realWD by 0..realHT
	 * are ignored. The icon at alertPosi is hidden unless the image is low resolution, so taps on
	 * it are dropped then, matching drawDr.
	 */
	private void erroClick(float x, float y) {
		if(x<0 ||y<0 || x>realWD||y>realHT)
			return;
		if (iconsClickListener != null && drawables != null) {
			if (drawables[0] != null){
				int wd = drawables[0].getWidth();
				int hg = drawables[0].getHeight();
				if (x < wd && y < hg) {
					if (alertPosi == 0&&!isLowResolution) return;
					erroClicked = iconsClickListener.onIconCliced(this, 0);
					return;
				}
			}
			if (drawables[1] != null) {
				int wd = drawables[1].getWidth();
				int hg = drawables[1].getHeight();
				if (x > realWD - wd && y < hg) {
					if (alertPosi == 1&&!isLowResolution) return;
					erroClicked = iconsClickListener.onIconCliced(this, 1);
					return;
				}
			}
			if (drawables[2] != null) {
				int wd = drawables[2].getWidth();
				int hg = drawables[2].getHeight();
				if (y > realHT - hg && x < wd) {
					if (alertPosi == 2&&!isLowResolution) return;
					erroClicked = iconsClickListener.onIconCliced(this, 2);
					return;
				}
			}
			if (drawables[3] != null) {
				int wd = drawables[3].getWidth();
				int hg = drawables[3].getHeight();
				if (y > realHT - hg && x > realWD - wd) {
					if (alertPosi == 3&&!isLowResolution) return;
					erroClicked = iconsClickListener.onIconCliced(this, 3);
					return;
				}  
			}
			if (drawables[4] != null) {
				int wd = drawables[4].getWidth();
				int hg = drawables[4].getHeight();
				// Centre hit box is the icon's size around half of realWD/realHT, using integer
				// division.
				if (y > (realHT/2) - hg/2 && y <(realHT/2) + hg/2 && x > (realWD/2)-wd/2 && x < (realWD/2)+wd/2) {
					if (alertPosi == 4&&!isLowResolution) return;
					erroClicked = iconsClickListener.onIconCliced(this, 4);
					return;
				}
			}
		}
	}


	IDLayoutView.OnItem_PasetIconsClickListener iconsClickListener;
	Matrix iconsMatrix;
	/**
	 * A null array is ignored. Real size comes from the rectangle, icon centres are computed
	 * locally and then shifted by left/top into absolute coordinates.
	 */
	public void setCompundDrawables(Bitmap[] b,int alertP) {
		if(b!=null){
			iconsMatrix = new Matrix();
			drawables = b;
			Log.e("DBG", "set compound DRWS+>>>>>>>>>>>>>>>>>>>>>"+getWidth()+"  "+getHeight());
			realWD=getWidth();
			realHT=getHeight();
			makeInMapping(realWD, realHT);
			moveInMaping(left, top);
			alertPosi=alertP;
		}
	}

	/**
	 * All five pairs shift, including slots of absent icons.
	 */
	private void moveInMaping(int x,int y){
		inMapping[0]+=x;
		inMapping[1]+=y;
		inMapping[2]+=x;
		inMapping[3]+=y;
		inMapping[4]+=x;
		inMapping[5]+=y;
		inMapping[6]+=x;
		inMapping[7]+=y;
		inMapping[8]+=x;
		inMapping[9]+=y;
	}

	/**
	 * Corner centres are inset by half the icon size; the centre icon sits at the middle. Slots of
	 * null icons keep their previous values.
	 */
	private void makeInMapping(float wd,float ht){
		if (drawables[0] != null){
			int hfwd = drawables[0].getWidth()>>1;
			int hfht = drawables[0].getHeight()>>1;
			inMapping[0]=hfwd;
			inMapping[1]=hfht;
		}
		if (drawables[1] != null) {
			int hfwd = drawables[1].getWidth()>>1;
			int hfht = drawables[1].getHeight()>>1;
			inMapping[2]=wd-hfwd;
			inMapping[3]=hfht;
			log_("wd drs 1   "+drawables[1].getWidth());
		}
		if (drawables[2] != null) {
			int hfwd = drawables[2].getWidth()>>1;
			int hfht = drawables[2].getHeight()>>1;
			inMapping[4]=hfwd;
			inMapping[5]=ht-hfht;
			log_("ht drs 2   "+drawables[2].getHeight());
		}
		if (drawables[3] != null) {
			int hfwd = drawables[3].getWidth()>>1;
			int hfht = drawables[3].getHeight()>>1;
			inMapping[6]=wd-hfwd;
			inMapping[7]=ht-hfht;
			log_("wd drs 3   "+drawables[3].getWidth());
			log_("ht drs 3   "+drawables[3].getHeight());
		}
		if (drawables[4] != null) {
			int hfwd = drawables[4].getWidth()>>1;
			int hfht = drawables[4].getHeight()>>1;
			inMapping[8]=wd/2f;
			inMapping[9]=ht/2f;
			log_("wd drs 4   "+drawables[4].getWidth());
			log_("ht drs 4   "+drawables[4].getHeight());
		}
	}

	public void setOnIconsClickListener(
			IDLayoutView.OnItem_PasetIconsClickListener listener) {
		iconsClickListener = listener;
	}

	private void setCNT(int wd, int ht) {
		CNT = new Point(wd, ht);
	}

	@Override
	public void setImapping(float[] inbs) {
	}

	/**
	 * Also overwrites realWD/realHT and leaves the centres rectangle-local, without the left/top
	 * shift.
	 */
	@Override
	public float[] getInMapping(float nwd, float nht) {
		realWD=(int) nwd;
		realHT=(int) nht;
		Log.e("DBG ", "real wdht"+nwd+"  "+nht);
		makeInMapping(nwd, nht);
		return inMapping;
	}

	/**
	 * Starts from resolutionMatrix, then translates so the icon's centre lands at its stored
	 * centre minus left/top.
	 */
	private void drawDr(Canvas can,int id){
		if(drawables[id]==null) return;
		if(alertPosi==id&&!isLowResolution) return;
		iconsMatrix.set(resolutionMatrix);
		int st = id*2;
		int hfwd =  drawables[id].getWidth()>>1;
		int hfht = drawables[id].getHeight()>>1;
		iconsMatrix.postTranslate(inMapping[st]-left-hfwd,inMapping[st+1]-top-hfht);
		can.drawBitmap(drawables[id], iconsMatrix, paintContent);
	}
	private void drawDrs(Canvas can) {
		drawDr(can, 0);
		drawDr(can, 1);
		drawDr(can, 2);
		drawDr(can, 3);
		drawDr(can, 4);
	}

	private void log(String s) {
		Log.e("EDLayer:", s);
	}
	void log_(String s) {
	}

	/**
	 * Set by rotate and consumed once by showActionBar after a gesture ends.
	 */
	boolean postShowActionBar;
	private void showActionBar(){
		postShowActionBar = false;
		((CollageLayoutView) parent).showActionBar(this);
	}
}
