package com.vallenor.mobile.util.images;

/**
 * An abstract class rather than an interface, so implementers cannot extend another class.
 */
public abstract  class PictureEditTollListener {
    /**图片编辑完成后的回调接口
     * @param success 是否编辑成功
     * @param absolutePath 编辑后的图片绝对路径*/
    public abstract void onEdiFinished(boolean success,String absolutePath);
}
