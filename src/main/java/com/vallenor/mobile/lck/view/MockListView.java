package com.vallenor.mobile.lck.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

/** A vertical LinearLayout showing every row of its adapter as a child (a list that sits inside a scroll view). */
public class MockListView extends LinearLayout {

	private ListAdapter mAdapter;

	private final DataSetObserver mObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			fill();
		}

		@Override
		public void onInvalidated() {
			fill();
		}
	};

	public MockListView(Context context) {
		this(context, null);
	}

	public MockListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
	}

	public void setAdapter(ListAdapter adapter) {
		if (mAdapter != null)
			mAdapter.unregisterDataSetObserver(mObserver);
		mAdapter = adapter;
		if (adapter != null)
			adapter.registerDataSetObserver(mObserver);
		fill();
	}

	public ListAdapter getAdapter() {
		return mAdapter;
	}

	private void fill() {
		removeAllViews();
		if (mAdapter == null)
			return;
		for (int i = 0; i < mAdapter.getCount(); i++)
			addView(mAdapter.getView(i, null, this));
	}

	/** position of a row, -1 when it is not one of this list's rows */
	public int getIndex(View row) {
		return indexOfChild(row);
	}
}
