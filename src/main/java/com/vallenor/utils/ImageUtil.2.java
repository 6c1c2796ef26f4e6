/*
 * Exposes static image operations implemented in the native library rssimageutil, which the static
 * initializer loads once when the class is first initialized. Every operation takes path strings
 * plus integer or double parameters and returns an int computed in native code.
 */
package com.vallenor.utils;

import android.util.Log;

public class ImageUtil {
    private static final String TAG = ImageUtil.class.getName();
    
    /**
     * Records whether the library load succeeded; only the static block below writes it.
     */
    private static boolean isLoadLibrary = false;
    
    static {
        try {
            // A load failure is caught and logged rather than thrown, so class initialization
            // still succeeds and the error shows up later, on each native call.
            System.loadLibrary("rssimageutil");
            isLoadLibrary = true;
            Log.i(TAG, "Load Image Util library Successfully!");
        } catch (UnsatisfiedLinkError e) {
            isLoadLibrary = false;
            Log.w(TAG, "Failed to Load The Image Util library!");
        }
    }
    
    /**
     * These methods have no Java body, so if the load above failed, calling any of them throws
     * UnsatisfiedLinkError.
     */
    public static native int resize(String inPath, String outPath, int width, int height);
    
    public static native int png2Jpg(String inPath, String outPath);
    
    public static native int rotate90(String inPath, String outPath, int rotate90);
    
    public static native int reverse(String inPath, String outPath);
    
    public static native int fillImage(String inPath, String outPath, int width, int height, int resolution, int color);
    
    public static native int placeImage(String infile, String outfile, int top, int oritation, int orderWChkResult);
    
    public static native int crop(String inPath, String outPath, int x, int y, int w, int h);
    
    public static native int overlayImage(String inPath, String outPath, String overLayPath, int width, int height);
    
    public static native int addImageWithMask(String inPath, String dstPath, String maskPath, String shadowPath, int shift_x, int shift_y);
    
    public static native int freeRotate(String inPath, String outPath, double angle);

    public static native int kktImageRender(String inPath, String outPath, int width, int height, int cropX, int cropY, 
            int cropWidth, int cropHeight, int resolution, int jpgQuality);
    
    public static native int processLayout(String inFilePath, int w, int h, long svgId, String tilemap, String svgFile);
    
    
}
