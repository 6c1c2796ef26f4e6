/*
 * Static helpers that choose a decode sample size, decode bitmaps from a path or stream in two
 * passes, prefer a MediaStore thumbnail over the full image, build Matrix transforms that fit,
 * crop-fill or stretch a bitmap into a box, and write bitmaps to files. The decode methods pass
 * the bounds pass result into getInSampleSize and report the chosen size through an OPtion. The
 * returned PointF means different things per method: (angle, scale) for fit and crop, and (x
 * scale, y scale) for the fill-over variants.
 */
package com.vallenor.mobile.util.images;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.provider.MediaStore.Images.Media;
import android.provider.MediaStore.Images.Thumbnails;

import com.vallenor.mobile.util.image.tool.FileImageUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**@hide
 * 图片工具类
 */
public class ImageUtils{
	/**
	 * Rounds 1/ds_rate to an integer sample size. The truncated quotient is kept unless the next
	 * integer is closer and ta divided by it exceeds 0.9. Example: ds_rate 0.35 gives ta ≈ 2.857
	 * and base 2; com_2 ≈ 0.952 and ca2 ≈ 0.048 < ca1 ≈ 0.429, so 3 is returned. ds_rate 0.4 gives
	 * com_2 ≈ 0.833, so the result stays 2. Rates of 1 or more give 1.
	 */
	public static int getInSampleSize(float ds_rate){
		float ta = 1f/ds_rate;
		int base_rate = (int)ta;
		base_rate = base_rate==0?1:base_rate;
		if(ta - base_rate > 0f){
			int deltx = base_rate +1 ;
			float com_1 = ta / base_rate;
			float com_2 = ta / deltx;
			float ca1 = 1f - com_1;
			float ca2 = 1f - com_2;
			ca1 = Math.abs(ca1);
			ca2 = Math.abs(ca2);

			if(ca2 < ca1 && com_2 > 0.9f) base_rate = deltx;
		}
		return base_rate;  
	}
	/**
	 * Picks a sample size for a bwd x bht image shown in dwd x dht. It takes the per-axis integer
	 * ratios: the smaller one when filling, so both sides still cover the box, or the larger one
	 * when fitting. That ratio is raised to the next power of two, which is kept only if both
	 * downsampled sides still exceed ds_rate of the box; otherwise the power just below is
	 * returned.
	 */
	public static int getInSampleSize(float ds_rate,int dwd,int dht,int bwd,int bht,boolean allow_rotate,boolean is_auto_fill){
		// Image sides are swapped when the image's orientation differs from the box, so a portrait
		// image is measured as if turned to match a landscape box.
		if(allow_rotate){
			boolean dw =  dwd > dht;
			boolean iw = bwd > bht;
			if(dw != iw){
				int tt = bwd;
				bwd  = bht;
				bht = tt;
			}
		}
		// Zero box sides become 1, so the divisions below cannot be by zero.
		dwd = dwd == 0 ? 1 : dwd;
		dht = dht == 0 ? 1 : dht;
		
		int bin_w = bwd / dwd;
		int bin_h = bht / dht;

		// An image no larger than the box on both axes is decoded at full size.
		if(bin_w ==0 && bin_h == 0){
			return  1;
		}
		int bin = bin_w;
		if(is_auto_fill){
			if(bin_w < bin_h){
				bin = bin_w;
			}else
				bin = bin_h;
		}else{
			if(bin_w > bin_h){
				bin = bin_w;
			}else
				bin = bin_h;
		}

		if(bin == 0)
			return 1;

		// Example: box 100x100, image 1000x500, fill mode. bin_w is 10 and bin_h is 5, so bin is
		// 5, precisebin is 2 and the candidate is 8. sd_r is 125/100 = 1.25 but sd_rh is 62/100 =
		// 0.62, so with ds_rate 0.8 the method returns 4.
		int precisebin = (int) (Math.log(bin) / Math.log(2d));
		bin = precisebin + 1;
		bin = (int) Math.pow(2, bin);

		// bwd / bin is integer division, so the quotient is truncated before the float step.
		float sd_r = bwd / bin * 1f / dwd;
		float sd_rh = bht /bin * 1f / dht;
		if(sd_r > ds_rate&&sd_rh>ds_rate){
			return bin;
		}
		return  (int) Math.pow(2,precisebin);
	}
	/**
	 * Creates missing parent folders and the file, then compresses bm into it at quality 100.
	 * Returns false for a null file, a null or recycled bitmap, a file that still does not exist,
	 * or an IOException while writing.
	 */
	public static boolean saveBitmap(String file,Bitmap bm,CompressFormat format){
		boolean rec = false;
		if(file == null || bm == null || bm.isRecycled()){
			return rec;
		}
		File f = new File(file);
		File fic = f.getParentFile();
		fic.mkdirs();
		try {
			f.createNewFile();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		if(!f.exists()) {return rec;}
		try {			
			FileOutputStream fos = new FileOutputStream(f);
			bm.compress(format, 100, fos);
			fos.flush();
			fos.close();
			rec = true;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return rec;
	} 

	public void restoreLayer(String layer_name){

	}

	/**
	 * Crop-fill transform that may turn the bitmap a quarter turn. The cover scale is computed for
	 * the box upright and with its sides swapped, and the smaller one wins; upright is forced when
	 * allow is false. The scale is capped at 1, so the bitmap is never enlarged. Example: bitmap
	 * 400x300 into 100x200 gives rate 0.667 and rate_r 0.5, so the result is (90, 0.5).
	 */
	public static PointF makeMatrixAuoCrop_Rotate(Matrix ma,int bwd,int bht,int wd,int ht,boolean allow){
		float rate = getScaleRate_AutoCrop(wd,ht,bwd,bht);
		float rate_r = getScaleRate_AutoCrop(ht,wd,bwd,bht);
		PointF rec = null;
		if(rate <= rate_r || !allow){
			if(rate > 1f) rate = 1f;
			if(ma != null){
				ma.setScale(rate,rate);
				int nwd = (int) (bwd * rate);
				int nht = (int) (bht*rate);
				// The shift halves the leftover space to centre the bitmap; when the bitmap
				// overflows the box it is negative, which crops both sides evenly.
				ma.postTranslate((wd - nwd)>>1, (ht-nht)>>1);
			}
			rec = new PointF(0f,rate);
		}
		else {
			if(rate_r > 1f) rate_r = 1f;
			if(ma != null){
				ma.setScale(rate_r, rate_r);
				ma.postRotate(90);
				int nwd = (int) (bht * rate_r);
				int nht = (int) (bwd*rate_r);
				// A 90 degree turn about the origin leaves x between -nwd and 0, so nwd is added
				// back. In the example, nwd 150 and nht 200 give a translate of (125, 0).
				ma.postTranslate((wd + nwd)>>1, (ht-nht)>>1);
			}	
			rec = new PointF(90f,rate_r);
		}
		return rec;
	}
	public static PointF  makeMatrixAuoCrop(Matrix ma,int bwd,int bht,int wd,int ht){
		float rate = getScaleRate_AutoCrop(wd,ht,bwd,bht);
		if(rate > 1f) rate = 1f;
		if(ma != null){
			ma.setScale(rate,rate);
			int nwd = (int) (bwd * rate);
			int nht = (int) (bht*rate);
			ma.postTranslate((wd - nwd)>>1, (ht-nht)>>1);
		}
		return new PointF(0f,rate);
	}
	/**
	 * Cover scale: the larger axis ratio, so the scaled bitmap meets or overflows the box on both
	 * axes.
	 */
	private static float getScaleRate_AutoCrop(int dwd,int dht,int bwd,int bht){
		float sda = dwd * 1.0f / bwd;
		float sdb = dht * 1.0f / bht;
		return sda > sdb ? sda : sdb;
	}
	/**
	 * Fit-centre transform: the smaller axis ratio, capped at 1, keeps the whole bitmap inside the
	 * box, with sides swapped for 90 and 270. Returns null for a zero-sized bitmap, and with a
	 * null matrix only computes (rotate, scale). The pre and post calls compose onto what ma
	 * already holds, so points are rotated, then scaled, then translated.
	 */
	public static PointF  getMatrixFitCenter(Matrix ma,int dwd,int dht,int bwd,int bht,int rotate){
		PointF rect = null;
		if(bwd == 0 || bht == 0) return null;
		if(rotate == 90 || rotate == 270){
			int tp = bwd; bwd = bht; bht = tp;
		}
		float sda = dwd * 1.0f / bwd;
		float sdb = dht * 1.0f / bht;
		float rate = sda < sdb ? sda : sdb;
		if(rate > 1f) rate = 1f;
		if(ma == null) 
			return new PointF(rotate,rate);
		ma.preScale(rate,rate);
		int wd = (int)(bwd * rate);
		int ht = (int)(bht * rate);

		int left = (dwd - wd)>>1;
		int top = (dht - ht)>>1;
		// Each case moves the turned bitmap back into positive space: 90 leaves x in [-wd, 0], 180
		// leaves both axes negative and 270 leaves y in [-ht, 0]. Any other angle gets only the
		// scale.
		switch(rotate){
			case 0:
				ma.postTranslate(left, top);
				break;
			case 90:
				ma.preRotate(90);
				ma.postTranslate(left+wd, top);
				break;
			case 180:
				ma.preRotate(180);
				ma.postTranslate(left+wd, top+ht);
				break;
			case 270:
				ma.preRotate(270);
				ma.postTranslate(left, top+ht);
				break;
		}
		rect = new PointF(rotate,rate);
		return rect;
	}
	/**
	 * Stretch variant of getMatrixFitCenter: separate x and y scales make the bitmap fill the box
	 * exactly, so left and top are zero apart from int rounding. Returns (x scale, y scale), or
	 * null for a zero-sized bitmap.
	 */
	public static PointF  getMatrixFillOver_1(Matrix ma,int dwd,int dht,int bwd,int bht,int rotate){
		PointF rect = null;
		if(bwd == 0 || bht == 0) return rect;
		if(rotate == 90 || rotate == 270){
			int tp = bwd; bwd = bht; bht = tp;
		}
		float sda = dwd * 1.0f / bwd;
		float sdb = dht * 1.0f / bht;
		if(ma == null) 
			return new PointF(sda,sdb);
		ma.preScale(sda,sdb);
		int wd = (int)(bwd * sda);
		int ht = (int)(bht * sdb);
		int left = (dwd - wd)>>1;
		int top = (dht - ht)>>1;
		switch(rotate){
			case 0:
				ma.postTranslate(left, top);
				break;
			case 90:
				ma.preRotate(90);
				ma.postTranslate(left+wd, top);
				break;
			case 180:
				ma.preRotate(180);
				ma.postTranslate(left+wd, top+ht);
				break;
			case 270:
				ma.preRotate(270);
				ma.postTranslate(left, top+ht);
				break;
		}
		rect = new PointF(sda,sdb);
		return rect;
	}
	/**
	 * Resets ma and stretches the bitmap to the box, then rotates it by any angle about (px, py).
	 * Sides are not swapped for quarter turns here. preTranslate runs before the scale, so the
	 * centring offset is scaled too.
	 */
	public static PointF  getMatrixFillOver(Matrix ma,int dwd,int dht,int bwd,int bht,int rotate,int px,int py){
		PointF rect = null;
		if(bwd == 0 || bht == 0) return null;
		float sda = dwd * 1.0f / bwd;
		float sdb = dht * 1.0f / bht;
		if(ma == null) 
			return new PointF(sda,sdb);
		ma.reset();
		ma.preScale(sda,sdb);
		int wd = (int)(bwd * sda);
		int ht = (int)(bht * sdb);

		int left = (dwd - wd)>>1;
		int top = (dht - ht)>>1;
		ma.preTranslate(left, top);
		ma.postRotate(rotate, px, py);
		rect = new PointF(sda,sdb);
		return rect;
	}
	/**
	 * inSZ, outWD and outHT receive the chosen sample size and the image size divided by it.
	 */
	public static class OPtion{ 
		public int inSZ; 
		public int outWD; 
		public int outHT; 
		/** @hide
		 * 只解析大小.<br/>不创建位图 */
		public boolean justBounds;
		/** 对于原图不透明的可以设置<strong>RGB_565</strong>以节约内存消耗 */
		public Config config;
	}
	/**@hide
	 * 从指定的路径获取位图
	 * @param file 文件
	 * @param dwd 要求显示的宽度
	 * @param dht 要求显示的高度
	 * @param dimly 质量系数,一般在0.8到1之间,越大越清晰,相应的内存越大，0则位图最易失真
	 * @param allow_rotate 是否允许旋转(当要求显示的宽度为高或者图片原宽高度)以适应
	 * @param is_auto_fill 是自动裁减还是完整显示
	 * @param clOP 输出参数
	 * @return 位图
	 */
	public static Bitmap getBitmap(String file,int dwd,int dht, float dimly,boolean allow_rotate,boolean is_auto_fill,OPtion clOP){
		// The first pass reads only the image size; the sample size derived from it drives the
		// second, full decode.
		Bitmap bm = null;
		Options op = new Options();
		op.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file, op);
		int bwd = op.outWidth;
		int bht = op.outHeight;
		int sz = getInSampleSize(dimly, dwd, dht, bwd, bht, allow_rotate, is_auto_fill);
		op.inSampleSize = sz;
		if(clOP != null) {clOP.inSZ = sz; clOP.outWD = bwd / sz; clOP.outHT = bht / sz;
		// With justBounds set, the method stops here and returns null after filling clOP.
		if(clOP.justBounds) return null;
		}
		op.inJustDecodeBounds = false;
		// A non-null config only enables the choice by extension: .jpg and .jpeg in any case get
		// RGB_565, and all other files get ARGB_8888.
		if(clOP != null && clOP.config != null){
			if(file.toLowerCase().endsWith(".jpg")||file.toLowerCase().endsWith(".jpeg"))
				op.inPreferredConfig = Config.RGB_565;
			else
				op.inPreferredConfig = Config.ARGB_8888;
		}
		bm = BitmapFactory.decodeFile(file,op);
		return bm;
	}
	public static void save2Bytes(Bitmap bim,String des){
		if(bim == null || bim.isRecycled()) return;
		if(des == null) return;
		File f = new File(des);
		int wd = bim.getWidth();
		int ht = bim.getHeight();
		if( f != null){
			if(!f.exists()){
			    f.getParentFile().mkdirs();
				try {
					f.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
					return;
				}
			}
		}else 
			return;
		int[] ds = new int[wd * ht];
		bim.getPixels(ds, 0, 0, 0, 0, wd, ht);
		// The caller's bitmap is recycled once its pixels are copied, so it must not be drawn
		// afterwards.
		bim.recycle();
		FileOutputStream fos ;
		try {
			fos = new FileOutputStream(f);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		
	}
	/**
	 * Decodes the registered thumbnail first, and falls back to file when there is no thumbnail or
	 * its decode returns null. With justBounds set, the thumbnail call returns null, so dise ends
	 * up holding the values for the full file.
	 */
	public static Bitmap getThumbnailBitmap(Context con,String file,int dwd,int dht, float dimly,boolean allow_rotate,boolean is_auto_fill,OPtion dise ){
		String thfil = getThumbnailPath(con,file);
		Bitmap bm =null;
		if(thfil != null){
			bm = getBitmap(thfil, dwd, dht, dimly, allow_rotate, is_auto_fill,dise);
			if(bm  != null) return  bm;
		}
		bm = getBitmap(file, dwd, dht, dimly, allow_rotate, is_auto_fill,dise);
		return bm;
	}
	/**
	 * 如果文件有缩略图则返回缩略图的绝对路径，否则，为<strong>null</strong>.
	 */
	public static String getThumbnailPath(Context con,String file){
		// Two lookups: the image row whose _data equals file gives an _id, then the thumbnail row
		// with that image_id gives the path. An id of -1 means no image matched.
		Cursor cr = con.getContentResolver().query(Media.EXTERNAL_CONTENT_URI, new String[]{"_id","_data"}, "_data=?",new String[]{String.valueOf(file)}, null);
		int id = -1;
		if(cr != null && cr.getCount() > 0){
			cr.moveToNext();
			id = cr.getInt(0);
		}
		if(cr != null) cr.close();
		cr = null;
		if(id == -1) return null;
		String rect = null;
		cr = con.getContentResolver().query(Thumbnails.EXTERNAL_CONTENT_URI, new String[]{"_data"},"image_id=" + id,null,null);
		if(cr !=null && cr.getCount() > 0){
			cr.moveToNext();
			rect = cr.getString(0);
		}
		if(cr != null) cr.close();
		return rect;
	}
	public static Bitmap getBitmap(InputStream inp,int dwd,int dht, float dimly,boolean allow_rotate,boolean is_auto_fill,OPtion clOP){
		Bitmap bm = null;
		Options op = new Options();
		op.inJustDecodeBounds = true;
		Rect pad = new Rect();
		byte[] data;
		try {
			// The bytes are kept in data so that each decode pass reads a fresh
			// ByteArrayInputStream from the start.
			data = FileImageUtil.readBytes(inp);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		BitmapFactory.decodeStream(new ByteArrayInputStream(data),pad, op);
		int bwd = op.outWidth;
		int bht = op.outHeight;
		int sz = getInSampleSize(dimly, dwd, dht, bwd, bht, allow_rotate, is_auto_fill);
		op.inSampleSize = sz;
		if(clOP != null) {
			clOP.inSZ = sz; clOP.outWD = bwd / sz; clOP.outHT = bht / sz;
			if(clOP.justBounds) return null;
		}
		op.inJustDecodeBounds = false;
		// Unlike the file version, clOP.config is passed on as it is.
		if(clOP != null) op.inPreferredConfig = clOP.config;
		bm = BitmapFactory.decodeStream(new ByteArrayInputStream(data),pad,op);
		return bm;
	}
}
