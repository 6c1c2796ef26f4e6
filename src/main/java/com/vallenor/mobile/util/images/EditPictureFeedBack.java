/*
 * Callback told when saving finishes, with path and message.
 */
package com.vallenor.mobile.util.images;

public abstract class EditPictureFeedBack {
	 public abstract boolean onSaveFinished(String path,String msg);

}
