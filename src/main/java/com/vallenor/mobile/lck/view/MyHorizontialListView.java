/*
 * Lays out adapter rows side by side itself and keeps as children only the rows that can be seen.
 * mNextX is the requested scroll position and mCurrentX the one already applied. Each layout pass
 * turns their difference into dx, drops rows that have left the view, adds rows from the adapter
 * at either edge, then places every row from mDisplayOffset. A GestureDetector fed from
 * dispatchTouchEvent adds scroll distances to mNextX, drives a Scroller for flings and resolves
 * taps in onTap.
 */
package com.vallenor.mobile.lck.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

import com.vallenor.mobile.create.R;

/**
 * Horizontal list of adapter rows: only the rows in sight are children, the list scrolls and flings sideways.
 * A tap on a row's remove (ibtnRemove) or warning (ibtnAlert) button goes to the click listener with that
 * button, then any tap on a row to the item click listener; without a click listener, a tap on the warning
 * button goes to the LD warning listener only.
 */
public class MyHorizontialListView extends AdapterView<ListAdapter> {

	/**
	 * Set by the data observer; the next layout pass rebuilds the rows at the same scroll place
	 * and clears it.
	 */
	public boolean mDataChanged = false;
	/** limits the fling speed */
	public boolean isSpeedLimited = true;
	private ListAdapter mAdapter;
	/**
	 * mLeftViewIndex is the adapter position just before the first child and mRightViewIndex the
	 * one just after the last, so the children are positions mLeftViewIndex+1 to
	 * mRightViewIndex-1.
	 */
	private int mLeftViewIndex = -1;
	private int mRightViewIndex = 0;
	private int mCurrentX;
	private int mNextX;
	/**
	 * Unknown until the last row has been measured; Integer.MAX_VALUE lets scrolling continue
	 * until fillList sets it.
	 */
	private int mMaxX = Integer.MAX_VALUE;
	/**
	 * The x of the first child within this view; it is 0 or negative once rows have scrolled off
	 * to the left.
	 */
	private int mDisplayOffset = 0;
	private final Scroller mScroller;
	private final GestureDetector mGesture;
	private OnClickListener mChildClick;
	private OnClickListener mLDWarningClick;

	private final DataSetObserver mObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			mDataChanged = true;
			requestLayout();
		}

		@Override
		public void onInvalidated() {
			reset();
			requestLayout();
		}
	};

	public MyHorizontialListView(Context context) {
		this(context, null);
	}

	public MyHorizontialListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mScroller = new Scroller(context);
		mGesture = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				// A new touch stops any running fling.
				mScroller.forceFinished(true);
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
				// The scroll distance is positive when the finger moves left, so adding it moves
				// the rows left.
				mNextX += (int) dx;
				requestLayout();
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
				if (isSpeedLimited)
					vx = vx / 2;
				// The velocity is negated because content moves opposite to the finger, and the
				// fling is bounded to 0 to mMaxX.
				mScroller.fling(mNextX, 0, (int) -vx, 0, 0, mMaxX, 0, 0);
				requestLayout();
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				return onTap((int) e.getX(), (int) e.getY());
			}
		});
	}

	/** the clicked child button (its tag is the row's position for the remove button) */
	@Override
	public void setOnClickListener(OnClickListener l) {
		mChildClick = l;
	}

	public void setOnLDWarningClick(OnClickListener l) {
		mLDWarningClick = l;
	}

	private boolean onTap(int x, int y) {
		Rect r = new Rect();
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			child.getHitRect(r);
			if (!r.contains(x, y))
				continue;
			// The remove button is tested first; the warning button is tested only when the tap
			// misses the remove button.
			View hit = hit(child, x - child.getLeft(), y - child.getTop(), R.id.ibtnRemove);
			if (hit == null)
				hit = hit(child, x - child.getLeft(), y - child.getTop(), R.id.ibtnAlert);
			// With no button listener set, a warning tap goes to the LD listener alone and skips
			// the item click.
			if (hit != null && hit.getId() == R.id.ibtnAlert && mChildClick == null && mLDWarningClick != null) {
				mLDWarningClick.onClick(hit);
				return true;
			}
			// Otherwise a button tap reaches the button listener and then also the item click
			// listener.
			if (hit != null && mChildClick != null)
				mChildClick.onClick(hit);
			if (getOnItemClickListener() != null) {
				// For example, with mLeftViewIndex 2, the third child (i = 2) is adapter position
				// 5.
				int position = mLeftViewIndex + 1 + i;
				getOnItemClickListener().onItemClick(this, child, position, mAdapter.getItemId(position));
			}
			return true;
		}
		return false;
	}

	/** the visible descendant with this id under (x, y) of the row */
	private static View hit(View row, int x, int y, int id) {
		View v = row.findViewById(id);
		if (v == null || v.getVisibility() != VISIBLE)
			return null;
		int l = 0, t = 0;
		// Sums the offsets of each view from the button up to the row, giving the button's
		// rectangle in row coordinates.
		for (View p = v; p != row; p = (View) p.getParent()) {
			l += p.getLeft();
			t += p.getTop();
		}
		return x >= l && x < l + v.getWidth() && y >= t && y < t + v.getHeight() ? v : null;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// The bitwise OR makes sure both the gesture detector and normal dispatch see every event.
		return mGesture.onTouchEvent(ev) | super.dispatchTouchEvent(ev);
	}

	@Override
	public ListAdapter getAdapter() {
		return mAdapter;
	}

	@Override
	public View getSelectedView() {
		return null;
	}

	@Override
	public void setSelection(int position) {
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		if (mAdapter != null)
			mAdapter.unregisterDataSetObserver(mObserver);
		mAdapter = adapter;
		if (mAdapter != null)
			mAdapter.registerDataSetObserver(mObserver);
		reset();
	}

	private synchronized void reset() {
		mLeftViewIndex = -1;
		mRightViewIndex = 0;
		mDisplayOffset = 0;
		mCurrentX = 0;
		mNextX = 0;
		mMaxX = Integer.MAX_VALUE;
		removeAllViewsInLayout();
		requestLayout();
	}

	private void addAndMeasureChild(View child, int viewPos) {
		LayoutParams params = child.getLayoutParams();
		if (params == null)
			params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
		addViewInLayout(child, viewPos, params, true);
		// A fixed row size is measured exactly; any other value is measured at most the list's own
		// size.
		int w = params.width > 0 ? MeasureSpec.makeMeasureSpec(params.width, MeasureSpec.EXACTLY)
				: MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.AT_MOST);
		int h = params.height > 0 ? MeasureSpec.makeMeasureSpec(params.height, MeasureSpec.EXACTLY)
				: MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.AT_MOST);
		child.measure(w, h);
	}

	@Override
	protected synchronized void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (mAdapter == null)
			return;
		if (mDataChanged) {
			// rows may have been removed or changed: rebuild them from the same scroll place
			int oldCurrentX = mCurrentX;
			mLeftViewIndex = -1;
			mRightViewIndex = 0;
			mDisplayOffset = 0;
			mCurrentX = 0;
			mMaxX = Integer.MAX_VALUE;
			removeAllViewsInLayout();
			mNextX = oldCurrentX;
			mDataChanged = false;
		}
		// While a fling is running, its current x replaces the requested position.
		if (mScroller.computeScrollOffset())
			mNextX = mScroller.getCurrX();
		// The position is clamped to the range 0 to mMaxX, and any fling stops at either end.
		if (mNextX <= 0) {
			mNextX = 0;
			mScroller.forceFinished(true);
		}
		if (mNextX >= mMaxX) {
			mNextX = mMaxX;
			mScroller.forceFinished(true);
		}
		// dx is how far rows shift to the right: going from 100 to 160 gives -60, moving every row
		// 60 px left.
		int dx = mCurrentX - mNextX;
		removeNonVisibleItems(dx);
		fillList(dx);
		positionItems(dx);
		mCurrentX = mNextX;
		// While the fling runs, each pass posts another layout request, which animates it.
		if (!mScroller.isFinished())
			post(new Runnable() {
				@Override
				public void run() {
					requestLayout();
				}
			});
	}

	private void fillList(int dx) {
		int edge = getChildCount() > 0 ? getChildAt(getChildCount() - 1).getRight() : 0;
		// Adds rows on the right while the shifted right edge is inside the view. When the last
		// row is added, mMaxX is set: rows 900 px wide in a 600 px view at scroll 0 give mMaxX
		// 300, or 0 if the rows are narrower than the view.
		while (edge + dx < getWidth() && mRightViewIndex < mAdapter.getCount()) {
			View child = mAdapter.getView(mRightViewIndex, null, this);
			addAndMeasureChild(child, -1);
			edge += child.getMeasuredWidth();
			if (mRightViewIndex == mAdapter.getCount() - 1)
				mMaxX = Math.max(0, mCurrentX + edge - getWidth());
			mRightViewIndex++;
		}
		edge = getChildCount() > 0 ? getChildAt(0).getLeft() : 0;
		// Rows added on the left move mDisplayOffset back by their width, so the new first row
		// sits just before the old one.
		while (edge + dx > 0 && mLeftViewIndex >= 0) {
			View child = mAdapter.getView(mLeftViewIndex, null, this);
			addAndMeasureChild(child, 0);
			edge -= child.getMeasuredWidth();
			mLeftViewIndex--;
			mDisplayOffset -= child.getMeasuredWidth();
		}
	}

	private void removeNonVisibleItems(int dx) {
		View child = getChildAt(0);
		// Rows wholly past the left edge after the shift are removed, and their widths are added
		// to mDisplayOffset so the remaining rows keep their places.
		while (child != null && child.getRight() + dx <= 0) {
			mDisplayOffset += child.getMeasuredWidth();
			removeViewInLayout(child);
			mLeftViewIndex++;
			child = getChildAt(0);
		}
		child = getChildAt(getChildCount() - 1);
		while (child != null && child.getLeft() + dx >= getWidth()) {
			removeViewInLayout(child);
			mRightViewIndex--;
			child = getChildAt(getChildCount() - 1);
		}
	}

	private void positionItems(int dx) {
		if (getChildCount() == 0)
			return;
		// Rows are placed one after another from the shifted offset, at top 0 and at their
		// measured sizes.
		mDisplayOffset += dx;
		int left = mDisplayOffset;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			int w = child.getMeasuredWidth();
			child.layout(left, 0, left + w, child.getMeasuredHeight());
			left += w;
		}
	}

	@Override
	protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
		return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
	}
}
