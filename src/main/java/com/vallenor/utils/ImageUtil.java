package com.vallenor.utils;

import android.util.Log;

public class ImageUtil
{
	private final static String TAG = ImageUtil.class.getName();

	private static boolean isLoadLibrary;

	static
	{
		isLoadLibrary = false;
		try
		{
			/*
			 * 如果java.library.path没设置，调用时会报java.lang.UnsatisfiedLinkError异常；
			 * 如果heap memory不足，java.lang.OutOfMemoryError; 可能抛出SecurityException错误
			 */
			System.loadLibrary("rssimageutil");
			isLoadLibrary = true;
			Log.i(TAG, "Load Image Util library Successfully!");
		} catch (UnsatisfiedLinkError ule)
		{
			isLoadLibrary = false;
			Log.w(TAG, "Failed to Load The Image Util library!");
		}
	}

	/**
	 * to convert one png image to jpg
	 * 
	 * @param srcImagePath
	 *            input image path
	 * @param tarImagePath
	 *            target image path
	 * @return result code of the native call
	 */
	public native static int png2Jpg(String srcImagePath, String tarImagePath);
	
	/**
	 * 自由旋转
	 * @param srcImagePath
	 * @param tarImagePath
	 * @param degree
	 *            正数逆时针旋转
	 * @return
	 */
	public native static int freeRotate(String srcImagePath, String tarImagePath,
			double degree);

	/**
	 * 
	 * @param srcImagePath
	 * @param tarImagePath
	 * @param degree
	 *            90的倍数
	 * @return
	 */
	public native static int rotate90(String srcImagePath, String tarImagePath,
			int degree);

	/**
	 * reverse
	 * 
	 * @param srcImagePath
	 * @param tarImagePath
	 * @return
	 */
	public native static int reverse(String srcImagePath, String tarImagePath);

	/**
	 * crop source image
	 * 
	 * @param srcImagePath
	 *            input image path
	 * @param tarImagePath
	 *            target image path
	 * @param left
	 * @param top
	 * @param right
	 * @param bottom
	 * @return
	 */
	public native static int crop(String srcImagePath, String tarImagePath,
			int left, int top, int right, int bottom);

	/**
	 * 图片resize
	 * 
	 * @param srcImagePath
	 * @param tarImagePath
	 * @param width
	 * @param hegiht
	 * @return
	 */
	public native static int resize(String srcImagePath, String tarImagePath,
			int width, int hegiht);

	/**
	 * 
	 * @param basePath
	 * @param overlayImagePath
	 * @param outputPath
	 * @param dx
	 * @param dy
	 * @return
	 */
	public native static int overlayImage(String basePath,
			String overlayImagePath, String outputPath, int dx, int dy);

	/**
	 * 添加原图片区域
	 * 
	 * @param srcImagePath
	 * @param maskImagePath
	 * @param background
	 * @param resultPath
	 * @param x
	 *            left of source image place transparent
	 * @param y
	 *            top of source image place transparent
	 */
	public native static int addImageWithMask(String srcImagePath,
			String maskImagePath, String background, String resultPath, int x,
			int y);

	/**
	 * 放置图片
	 * 
	 * @param srcImagePath
	 * @param resultPath
	 * @param type
	 * @return
	 */
	public native static int placeImage(String srcImagePath,
			String resultPath, int type, int flip, int option);

	/**
	 * 补足图片剪裁以外区域
	 * 
	 * @param tarImagePath
	 * @param baseImagePath
	 * @param maskWidth
	 * @param maskHeight
	 *            底部区域的高
	 * @return
	 */
	public native static int fillImage(String tarImagePath,
			String baseImagePath, int maskWidth, int maskHeight, int color,
			int removeAlpha);

	/**
	 * 
	 * @param inTemplatePath
	 *            input mini template path
	 * @param width
	 *            input width of mini template
	 * @param height
	 * @param inLayout
	 *            input layout id to calculate the postion of photo and text
	 * @param inImg
	 *            input file path of image used for layout
	 * @param outImg
	 *            output file to store the image for the layout
	 */
	public native static int processLayout(String inTemplatePath, int width,
			int height, long inLayout, String inImg, String outImg);


	/**
	 * 应用kkt相关图片
	 * 
	 * @param srcImagePath
	 *            source image
	 * @param kktImagePath
	 *            kkt image
	 */
	public native static int kktImageRender(String srcImagePath, String kktImagePath, int cornerStyle, int borderWidth, int borderColor, int photoRatio ,int x, int y, int alpha, int option);
}
