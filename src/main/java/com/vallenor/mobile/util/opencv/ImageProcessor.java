/*
 * Logging front end to ImageUtil for file-to-file image operations: resize, fill, place, crop,
 * rotate, overlay and render. Each public method logs its arguments and returns ImageUtil's int
 * result unchanged; the shorter overloads fill in a default mode and a 0xffffff background.
 * processLayout first checks a LayoutInfo and prepares its destination file. It then turns each
 * layer into a tagged text block and hands that block to ImageUtil.processLayout together with the
 * canvas size and background.
 */
package com.vallenor.mobile.util.opencv;

import android.util.Log;

import com.vallenor.utils.ImageUtil;

import java.io.File;

public class ImageProcessor {
	private String TAG = "Image Processor";
	
	private final int RES_CODE_OK = 0;
	/**
	 * Returned by processLayout for each input it rejects before ImageUtil is called.
	 */
	private final int RES_CODE_PARA_ERR = -1001;
	
	public int resize(String originalImgFile, String saveAsImgFile, int targetWidth, int targetHeight){
		Log.i(TAG,"[resize]Resize Image from " + originalImgFile + " to " + saveAsImgFile + " with target width:" + targetWidth + " height:" + targetHeight);
		return ImageUtil.resize(originalImgFile, saveAsImgFile, targetWidth, targetHeight);
	}
	
	public int fillImage(String originalImgFile, String saveAsImgFile, int targetWidth, int targetHeight, boolean fitModeFill, int bgColor){
		Log.i(TAG,"[fillImage]Fill Image from " + originalImgFile + " to " + saveAsImgFile + " with target width:" + targetWidth + " height:" + targetHeight + " fit mode with fill:" + fitModeFill + " bgColor:" + bgColor);
		// The boolean becomes ImageUtil's integer mode: true gives 0 and false gives 1.
		return ImageUtil.fillImage(originalImgFile, saveAsImgFile, targetWidth, targetHeight, fitModeFill?0:1, bgColor);
	}
	public int fillImage(String originalImgFile, String saveAsImgFile, int targetWidth, int targetHeight){
		// Defaults to non-fill mode (1) and background 0xffffff, the same background value
		// LayoutInfo starts with.
		return fillImage(originalImgFile, saveAsImgFile, targetWidth, targetHeight, false, 0xffffff);
	}
	public int fillImage(String originalImgFile, String saveAsImgFile, int targetWidth, int targetHeight, boolean fitModeFill){
		return fillImage(originalImgFile, saveAsImgFile, targetWidth, targetHeight, fitModeFill, 0xffffff);
	}
	
	public int placeImageToRegion(String originalImgFile, String saveAsImgFile, int targetWidth, int targetHeight,int bgColor){
		Log.i(TAG,"[placeImageToRegion]Place Image from " + originalImgFile + " to " + saveAsImgFile + " with target width:" + targetWidth + " height:" + targetHeight + " bgColor:" + bgColor);
		return ImageUtil.placeImage(originalImgFile, saveAsImgFile, targetWidth, targetHeight,bgColor);
	}
	public int placeImageToRegion(String originalImgFile, String saveAsImgFile, int targetWidth, int targetHeight){
		return placeImageToRegion(originalImgFile, saveAsImgFile, targetWidth, targetHeight, 0xffffff);
	}
	
	public int kktImageRender(String originalImgFile, String saveAsImgFile,int cropStartX,int cropStartY,int cropWidth,int cropHeight, int targetWidth, int targetHeight,int fitMode,int bgColor){
		Log.i(TAG,"[kktImageRender]KKT Render Image from " + originalImgFile + " to " + saveAsImgFile + " with target width:" + targetWidth + " height:" + targetHeight + " and crop from x:" + cropStartX + " y:" + cropStartY + " w:" + cropWidth + " h:" + cropHeight +" fitMode:" + fitMode + " bgColor:" + bgColor);
		return ImageUtil.kktImageRender(originalImgFile, saveAsImgFile, cropStartX, cropStartY, cropWidth, cropHeight, targetWidth, targetHeight, fitMode, bgColor);
	}
	public int kktImageRender(String originalImgFile, String saveAsImgFile,int cropStartX,int cropStartY,int cropWidth,int cropHeight, int targetWidth, int targetHeight,int fitMode){
		// Unlike fillImage, fitMode is passed through as a raw integer; only the background gets a
		// default.
		return kktImageRender(originalImgFile, saveAsImgFile, cropStartX, cropStartY, cropWidth, cropHeight, targetWidth, targetHeight, fitMode,0xffffff);
	}
	
	public int rotate90(String originalImgFile, String saveAsImgFile, int angleDegree){
		Log.i(TAG,"[rotate90]90 Rotate Image from " + originalImgFile + " to " + saveAsImgFile + " with target degres:" + angleDegree);
		return ImageUtil.rotate90(originalImgFile, saveAsImgFile, angleDegree);
	}
	
	public int freeRotate(String originalImgFile, String saveAsImgFile, double angleDegree){
		Log.i(TAG,"[freeRotate]Free Rotate Image from " + originalImgFile + " to " + saveAsImgFile + " with target degres:" + angleDegree);
		return ImageUtil.freeRotate(originalImgFile, saveAsImgFile, angleDegree);
	}	
	
	public int crop(String originalImgFile, String saveAsImgFile, int startX, int startY, int width, int height){
		Log.i(TAG,"[crop]Crop Image from " + originalImgFile + " to " + saveAsImgFile + " with target region[x:" + startX + "  y:" + startY + " w:" + width + " h:" + height + "]");
		return ImageUtil.crop(originalImgFile, saveAsImgFile,startX, startY, width, height);
	}
	
	public int overlayImage(String srcImgFileAtBack, String srcImgFileAtFront, int startX, int startY, String resultImgName){
		Log.i(TAG, "[overlayImage]Overlay Image for (back)" + srcImgFileAtBack + " with (front)" + srcImgFileAtFront + " and saved as " + resultImgName);
		// ImageUtil takes the result name before the offsets, so the argument order differs from
		// this method's own parameter order.
		return ImageUtil.overlayImage(srcImgFileAtBack, srcImgFileAtFront, resultImgName, startX, startY);
	}
	
	/**
	 * Returns true when the path names an existing regular file, or when it did not exist and its
	 * parent directory exists or could be made and the file was then created. Returns false for a
	 * null or empty path, an existing directory, a parent that is not a directory, or a failure to
	 * make directories or the file. It creates an empty file and any missing parent directories as
	 * a side effect.
	 */
	private boolean checkTargetFilePath(String targetFilePath){
		boolean res = false;
		if((targetFilePath != null) && (targetFilePath.length() > 0))
		{
			File targetFile = new File(targetFilePath);
			if(targetFile.exists()){
				res = targetFile.isFile();
				Log.d(TAG,"[checkTargetFilePath]Target File/Path already exist![isFile:" + res + "]"+targetFilePath);
			}else{
				res = true;
				File pathLayout = targetFile.getParentFile();
				// A path with no parent part skips the directory checks and keeps res true.
				if(pathLayout != null){
					if(pathLayout.exists()){
						res = pathLayout.isDirectory();
						if(res){
							Log.d(TAG,"[checkTargetFilePath] The parent path of target file found!"+pathLayout);
						}else{
							Log.w(TAG,"[checkTargetFilePath] The parent path of target file is invalid!"+pathLayout);
						}
					}else{
						res = pathLayout.mkdirs();
						if(res){
							Log.d(TAG,"[checkTargetFilePath] Create the parent path for target file done!"+targetFilePath);
						}else{
							Log.w(TAG,"[checkTargetFilePath] Failed to create the parent path for target file!"+targetFilePath);
						}
					}
				}
				if(res){
					try{
						res = targetFile.createNewFile();
						Log.i(TAG,"[checkTargetFilePath] Target File/Path not found. Create done!"+targetFilePath);
						// Only an exception counts as failure here: the boolean result of
						// createNewFile is replaced by true.
						res = true;
					}catch(Exception e){
						Log.w(TAG,"[checkTargetFilePath] Fail to create Target File/Path for "+targetFilePath,e);
						res = false;
					}
				}
			}			
		}
		return res;
	}
	
	public int processLayout(LayoutInfo layoutInfo){
		Log.i(TAG,"[processLayout]Process Layout Now.");
		int res = RES_CODE_PARA_ERR;
		
		if(layoutInfo != null){
			// The destination file is checked and created before width and height are validated,
			// so a rejected size can still leave an empty file behind.
			if(checkTargetFilePath(layoutInfo.getDestImageFileName())){
				if((layoutInfo.getTargetWidth() > 0) && (layoutInfo.getTargetHeight() > 0)){
					
					// Each valid layer adds a block such as
					// "\n*layer*\n*image*a.png\n*imgCX*50\n*imgCY*60\n*imgR*0\n*regionCX*...";
					// mask, imgW and imgH appear only when set (non-empty or positive). If every
					// layer is skipped, the string passed on is empty.
					StringBuffer sbLayout = new StringBuffer();
					LayoutLayer layerBufTemp;
					for(int i=0;i<layoutInfo.getLayerNum();++i){
						layerBufTemp = layoutInfo.getLayer(i);
						// Null layers and layers without a source file are logged and left out of
						// the block, but processing goes on.
						if(layerBufTemp!=null && layerBufTemp.getSrcImageFile()!=null && layerBufTemp.getSrcImageFile().length()>0 ){
							sbLayout.append("\n*layer*");
							sbLayout.append("\n*image*"+layerBufTemp.getSrcImageFile());
							if(layerBufTemp.getMaskImageFile()!=null && layerBufTemp.getMaskImageFile().length() > 0){
								sbLayout.append("\n*mask*" + layerBufTemp.getMaskImageFile());
							}
							sbLayout.append("\n*imgCX*" + layerBufTemp.getImgCenterX());
							sbLayout.append("\n*imgCY*" + layerBufTemp.getImgCenterY());
							if(layerBufTemp.getImgWidth()>0){
								sbLayout.append("\n*imgW*" + layerBufTemp.getImgWidth());
							}
							if(layerBufTemp.getImgHeight()>0){
								sbLayout.append("\n*imgH*" + layerBufTemp.getImgHeight());
							}
							sbLayout.append("\n*imgR*" + layerBufTemp.getImgRotation());
							sbLayout.append("\n*regionCX*" + layerBufTemp.getRegionCenterX());
							sbLayout.append("\n*regionCY*" + layerBufTemp.getRegionCenterY());
							sbLayout.append("\n*regionW*" + layerBufTemp.getRegionWidth());
							sbLayout.append("\n*regionH*" + layerBufTemp.getRegionHeight());
							sbLayout.append("\n*regionR*" + layerBufTemp.getRegionRotation());
						}else{
							Log.w(TAG, "[processLayout]Not a valid layer, skipped! index:"+i);
						}
					}
					
					res = ImageUtil.processLayout(layoutInfo.getDestImageFileName(),
							layoutInfo.getTargetWidth(), layoutInfo.getTargetHeight(), layoutInfo.getBackgroundColor(), layoutInfo.getBackgroundImageName(),
							sbLayout.toString());
				}else{
					res = RES_CODE_PARA_ERR;
				}
			}else{
				res = RES_CODE_PARA_ERR;
			}
		}else{
			res = RES_CODE_PARA_ERR;
		}
		// Runs on every path, including each rejection, before the code is returned.
		System.gc();
		return res;
	}
}
