/*
 * Bundles the state of the text overlays on an edited picture: the text items, three rectangles,
 * rotation angles, and the related view and edit data.
 */
package com.vallenor.mobile.util.lck.api;

import android.view.View;

import com.vallenor.mobile.util.images.BaseRect;
import com.vallenor.mobile.util.images.PictureEditData;

import java.util.List;

public class TextData {
	public List<TextViewData> textViews;
	public BaseRect baseRect;
	public BaseRect parRect;
	public BaseRect disRect;
	public float rDegree;
	
	public View mView;
	
	public PictureEditData pictureEditData;
	
	public int photoDegree;
	
	public int rotateDegreeInEditImage;
	
	public TextData() {
	}

	/**
	 * Leaves mView, photoDegree and rotateDegreeInEditImage at their defaults.
	 */
	public TextData(List<TextViewData> textViews, BaseRect baseRect, BaseRect parRect, BaseRect disRect,
			float rDegree, PictureEditData editData) {
		super();
		this.textViews = textViews;
		this.baseRect = baseRect;
		this.rDegree = rDegree;
		this.parRect = parRect;
		this.disRect = disRect;
		pictureEditData = editData;
	}

	/**
	 * Inner and non-static, so each instance needs an enclosing TextData, as in textData.new
	 * TextViewData().
	 */
	public class TextViewData {
		public float[] point;
		public float size;
		public int color;
		public String typeface;
		public CharSequence text;
		public View pView; 
		public float degree;
	}
}
