package com.vallenor.mobile.lck.entity;

import java.util.List;

import com.vallenor.mobile.util.images.BaseRect;
import com.vallenor.mobile.util.images.PictureEditData;
import com.vallenor.mobile.util.lck.api.PrintOrder;

/**
 * One print in the cart: the order and its caption texts. Its TextViewData is the library's
 * TextData.TextViewData (inherited), so the caption lists of both are the same type.
 */
public class PrintOrderInfo extends com.vallenor.mobile.util.lck.api.TextData {
	private PrintOrder printOrder;
	private TextData textData;

	public PrintOrderInfo(PrintOrder printOrder) {
		this.printOrder = printOrder;
	}

	public PrintOrder getPrintOrder() {
		return printOrder;
	}

	public void setPrintOrder(PrintOrder printOrder) {
		this.printOrder = printOrder;
	}

	public TextData getTextData() {
		return textData;
	}

	public void setTextData(TextData textData) {
		this.textData = textData;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof PrintOrderInfo && printOrder.equals(((PrintOrderInfo) o).printOrder);
	}

	@Override
	public int hashCode() {
		return printOrder.path == null ? 0 : printOrder.path.hashCode();
	}

	/** The captions of this print and the crop they were placed on. */
	public class TextData extends com.vallenor.mobile.util.lck.api.TextData {
		public TextData(List<TextViewData> textViews, BaseRect baseRect, BaseRect parRect, BaseRect disRect,
				float rDegree, PictureEditData editData) {
			super(textViews, baseRect, parRect, disRect, rDegree, editData);
		}
	}
}
