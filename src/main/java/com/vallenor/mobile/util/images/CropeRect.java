/*
 * Keeps a crop rectangle that a touch drags as a whole or by one edge, optionally held to an
 * aspect ratio. setPointerDown picks the mode from where the touch starts, then move applies each
 * drag delta inside parentRec and not below minSize; setParentRect must be called before move. The
 * set overload with a ratio fits a centred rectangle of that ratio into an area.
 */
package com.vallenor.mobile.util.images;

import android.graphics.PointF;

import com.vallenor.mobile.util.lck.api.Fraction;

public class CropeRect extends BaseRect {

	public static final int LEFT = 1, TOP = 2, RIGHT = 3, BOTTOM = 4,
			MD_RESIZE = 5, MD_MOVE = 6, MD_SCALE = 7;

	private int md;

	/**
	 * Smallest width and height, in pixels, that an edge drag may leave.
	 */
	int minSize = 60;

	Fraction mRate = new Fraction();

	public CropeRect() {

	}

	CropeRect parentRec;

	/**
	 * Clamps each edge into rec on its own, so a rectangle larger than rec on every side ends up
	 * equal to it.
	 */
	private void checkBoundsNorm(CropeRect rec) {
		if (left < rec.left) {
			left = rec.left;
		}
		if (right > rec.right) {
			right = rec.right;
		}
		if (top < rec.top) {
			top = rec.top;
		}
		if (bottom > rec.bottom) {
			bottom = rec.bottom;
		}
	}

	public CropeRect(int left, int top, int right, int bottom) {
		this.left = left;
		this.right = right;
		this.top = top;
		this.bottom = bottom;
	}

	public void set(CropeRect rect) {
		this.left = rect.left;
		this.right = rect.right;
		this.top = rect.top;
		this.bottom = rect.bottom;
	}

	/**
	 * 按比例 rate 在给定区域内居中取出矩形，rate 为 0 时取整个区域。
	 */
	public void set(int left, int top, int right, int bottom, Fraction rate) {
		setRate(rate);

		if (rate.equals(0.0f)) {
			set(left, top, right, bottom);
		} else {
			int mwd = right - left;
			int mht = bottom - top;

			// des is the ratio applied to the width. If the area is shorter than that, the width
			// is derived from the height instead and trimmed evenly, e.g. an area 400 wide that
			// needs 300 trims (400 - 300) >> 1 = 50 from each side; otherwise the height is
			// trimmed the same way.
			int des = (int) rate.multiplay(mwd);
			if (mht < des) {
				// 割左右
				des = (int) rate.devideAsBt(mht);
				des = mwd - des >> 1;
				left += des;
				right -= des;
			} else {
				// 割上下
				des = mht - des >> 1;
				top += des;
				bottom -= des;
			}

			set(left, top, right, bottom);
		}

	}

	/**
	 * Centre of the edge named by md, using integer halving; null for MD_MOVE and any other mode.
	 */
	public PointF getMidpoint(int md) {
		PointF f;
		switch (md) {

		case LEFT:
			// 左中点。
			f = new PointF(left, (top + bottom) >> 1);
			break;
		case TOP:
			f = new PointF((left + right) >> 1, top);
			break;
		case RIGHT:
			f = new PointF(right, (top + bottom) >> 1);
			break;
		case BOTTOM:
			f = new PointF((left + right) >> 1, bottom);
			break;
		default:

			f = null;
		}

		return f;
	}

	public void setRate(Fraction rate) {
		mRate = rate;
	}

	/****************************
	 * Start to responde coming events:
	 */

	public int setPointerDown(float x, float y) {
		return getMode(x, y);
	}

	/**
	 * Edges are tested in the order left, right, top, bottom, each within 20 px and on its one
	 * coordinate only, so a touch near the left edge's x wins even if it is also near the top.
	 * Anything else moves the whole rectangle.
	 */
	private int getMode(float x, float y) {
		if (Math.abs(left - x) < 20) {
			md = LEFT;
		} else if (Math.abs(right - x) < 20) {
			md = RIGHT;
		} else if (Math.abs(top - y) < 20) {
			md = TOP;
		} else if (Math.abs(bottom - y) < 20) {
			md = BOTTOM;
		} else {
			md = MD_MOVE;
		}
		return md;
	}

	public int getMode() {
		return md;
	}

	/**
	 * Applies the deltas directly, with no parent or size checks, unlike move.
	 */
	public void move1(float dx, float dy) {
		if (md == MD_MOVE) {
			left += dx;
			right += dx;
			top += dy;
			bottom += dy;

		} else if (md < MD_RESIZE) {
			switch (md) {
			case LEFT:
				left += dx;
				if (!mRate.equals(0.0f)) {
					bottom -= mRate.multiplay((int) dx);
				}
				break;
			case TOP:
				top += dy;
				if (!mRate.equals(0.0f)) {
					right -= mRate.devideAsBt((int) dx);
				}
				break;
			case RIGHT:
				right += dx;
				if (!mRate.equals(0.0f)) {
					bottom += mRate.multiplay((int) dx);
				}
				break;
			case BOTTOM:
				bottom += dy;
				if (!mRate.equals(0.0f)) {
					right += mRate.devideAsBt((int) dx);
				}
				break;
			}
		}
	}

	public void move(float dx, float dy) {
		int le = left;
		int ri = right;
		int tp = top;
		int bt = bottom;
		// A whole-rectangle move that would cross the parent pins that edge and shifts the
		// opposite one by the same offset, keeping the size: left 10 with parent left 0 and dx -30
		// gives left 0 and right lowered by 10.
		if (md == MD_MOVE) {
			le = (int) (left + dx);
			ri = (int) (right + dx);
			tp = (int) (top + dy);
			bt = (int) (bottom + dy);
			if (le < parentRec.left) {
				float f = parentRec.left - left;
				le = parentRec.left;
				ri = (int) (right + f);
			}
			if (ri > parentRec.right) {
				float f = parentRec.right - right;
				ri = parentRec.right;
				le = (int) (left + f);
			}
			if (tp < parentRec.top) {
				float f = parentRec.top - top;
				tp = parentRec.top;
				bt = (int) (bottom + f);
			}
			if (bt > parentRec.bottom) {
				float f = parentRec.bottom - bottom;
				bt = parentRec.bottom;
				tp = (int) (top + f);
			}
		} else if (md < MD_RESIZE) {
			switch (md) {
			case LEFT:
				le = (int) (left + dx);
				if (!mRate.equals(0.0f)) {
					bt = tp + (int) mRate.multiplay(ri - le);
				}
				break;
			case TOP:
				tp = (int) (top + dy);
				if (!mRate.equals(0.0f)) {
					ri = le + (int) (mRate.devideAsBt(bt - tp));
				}
				break;
			case RIGHT:
				ri = (int) (right + dx);
				if (!mRate.equals(0.0f)) {
					bt = tp + (int) mRate.multiplay(ri - le);
				}
				break;
			case BOTTOM:
				bt = (int) (bottom + dy);
				if (!mRate.equals(0.0f)) {
					ri = le + (int) (mRate.devideAsBt(bt - tp));
				}
				break;
			}
			if (le < parentRec.left || ri > parentRec.right || tp < parentRec.top
					|| bt > parentRec.bottom) {
				return;
			}
			if (ri - le < minSize || bt - tp < minSize) {
				return;
			}

		}
		set(le, tp, ri, bt);
	}

	public void scale(float scale) {
	}

	@Override
	public String toString() {
		return left + "  " + top + "  " + right + "  " + bottom;
	}

	public void setParentRect(CropeRect rec) {
		this.parentRec = rec;
	}

	@Override
	public int getWidth() {
		return right - left;
	}

	@Override
	public int getHeight() {
		return bottom - top;
	}

	public PointF getMidpoint() {
		return getMidpoint(md);
	}

	public void setMinRect(int m) {
		minSize = m;
	}

}
