package com.vallenor.mobile.lck.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView showing a count of prints in a text: setPrintsContent gives the text (with a %s or %d for the
 * number, else the number follows it), setNoContent the number.
 */
public class TTextView extends TextView {

	private String printsContent = "%s";
	private String noContent = "0";

	public TTextView(Context context) {
		super(context);
	}

	public TTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setPrintsContent(String content) {
		printsContent = content;
		show();
	}

	public void setNoContent(String no) {
		noContent = no;
		show();
	}

	public String getNoCount() {
		return noContent;
	}

	private void show() {
		if (printsContent.contains("%d"))
			setText(String.format(printsContent, Integer.parseInt(noContent)));
		else if (printsContent.contains("%"))
			setText(String.format(printsContent, noContent));
		else
			setText(noContent + " " + printsContent);
	}
}
