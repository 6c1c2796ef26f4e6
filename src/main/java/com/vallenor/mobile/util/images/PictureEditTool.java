/*
 * Maps where the content rectangle sits inside its parent into the coordinate space of a display
 * rectangle, allowing for a rotation of 0, 90, 180 or 270 degrees. The two public entry points
 * store the passed data in the shared field data. They then require that the file at data.path
 * exists and that disPalyRect, content and parent are all non-null, and choose a getRectN helper
 * by rotateDegree. Each helper reads data, finds the content's offset within the parent as seen
 * after rotation, and scales x and y through Fractions built from the display size and the rotated
 * parent size. getCuttingRect then shifts the result by the display rect's origin;
 * getCuttingRect4Text leaves it relative to that origin.
 */
package com.vallenor.mobile.util.images;

import android.annotation.TargetApi;

import com.vallenor.mobile.util.lck.api.Fraction;

import java.io.File;

/**class functions : handle edited function
 */
@TargetApi(10)
public class PictureEditTool {
	/**
	 * Assigned by each getCuttingRect call and read by every getRectN helper, so the helpers work
	 * only after one of those calls has set it.
	 */
	PictureEditData data;

	PictureEditTollListener mLis;

	public void setListener(PictureEditTollListener listener) {
		mLis = listener;
	}

	/**
	 * Returns null when dat is null, the file is missing, or any of the three rectangles is null;
	 * an unlisted rotateDegree such as 45 returns disPalyRect itself.
	 */
	public BaseRect getCuttingRect(PictureEditData dat) {
		BaseRect rect = null;
		if (dat != null) {
			data = dat;

			if (data.path != null && new File(data.path).exists()) {
				if (data.disPalyRect != null && data.content != null
						&& data.parent != null) {

					// For example, disPalyRect (10,20,310,420) gives outWide 300 and outHeight
					// 400.
					int outWide = data.disPalyRect.right
							- data.disPalyRect.left;
					int outHeight = data.disPalyRect.bottom
							- data.disPalyRect.top;

					Rect rect1 = null;
					switch (data.rotateDegree) {
					case 0:
						rect1 = getRect0(outWide, outHeight);
						rect = rect1;
						break;
					case 90:
						rect1 = getRect90(outWide, outHeight);
						rect = rect1;
						break;
					case 180:
						rect1 = getRect180(outWide, outHeight);
						rect = rect1;
						break;
					case 270:
						rect1 = getRect270(outWide, outHeight);
						rect = rect1;
						break;
					}
					// rect stays null only when no case matched; otherwise rect and rect1 are the
					// same object, so moving rect1 by the display origin moves the returned value,
					// e.g. a relative (30,40) becomes (40,60) with the display at (10,20).
					if (rect == null) {
						rect = data.disPalyRect;
					} else {
						rect1.left += data.disPalyRect.left;
						rect1.top += data.disPalyRect.top;
						rect1.right += data.disPalyRect.left;
						rect1.bottom += data.disPalyRect.top;
					}
				}
			}
		}
		return rect;
	}

	private Rect getDestArea(PictureEditData data, int outWide, int outHeight) {
		return null;
	}

	private void handleResuult(boolean success, String token) {
		if (mLis != null)
			mLis.onEdiFinished(success, token);
	}

	/**
	 * Math：
	 * <pre>
	 *  x' = -y   y' = x
	 *  </pre>
	 */
	private Rect getRect90(int outWide, int outHeight) {
		Rect recParent = new Rect();
		Rect recContent = new Rect();
		// Height and width are swapped because after a quarter turn the parent's height runs
		// horizontally.
		int right = data.parent.getHeight();
		int bottom = data.parent.getWidth();

		recParent.set(0, 0, right, bottom);
		// A zero-sized parent returns the empty parent rect without any scaling.
		if (right == 0 || bottom == 0) {
			// safe break out;
			recContent = recParent;
		} else {

			// After rotation, left is the content's distance below the parent top and top is its
			// gap to the parent's right edge; with parent (0,0,200,100) and content (50,20,150,80)
			// this gives (20,50,80,150) in a 100x200 frame.
			int left = data.content.top - data.parent.top;
			int top = data.parent.right - data.content.right;

			right = left + data.content.getHeight();
			bottom = top + data.content.getWidth();

			recContent.set(left, top, right, bottom);

			// x values are scaled through a Fraction built from outWide and the rotated parent
			// width, y values through one built from outHeight and the rotated parent height.
			Fraction fra = new Fraction(outWide);
			fra.setDevideAStop(recParent.right);

			Fraction fs = fra.copy();

			recContent.left = (int) fs.multiplay(recContent.left);
			recContent.right = (int) fs.multiplay(recContent.right);

			fra = new Fraction(outHeight);
			fra.setDevideAStop(recParent.bottom);
			fs = fra.copy();
			recContent.top = (int) fs.multiplay(recContent.top);
			recContent.bottom = (int) fs.multiplay(recContent.bottom);
		}
		return recContent;
	}

	/**
	 * y'=-y ,x'=-x
	 * */
	private Rect getRect180(int outWide, int outHeight) {
		Rect recParent = new Rect();
		Rect recContent = new Rect();
		int right = data.parent.getWidth();
		int bottom = data.parent.getHeight();

		recParent.set(0, 0, right, bottom);
		if (right == 0 || bottom == 0) {
			// safe break out;
			recContent = recParent;
		} else {

			// Both axes are mirrored, so offsets are measured from the parent's right and bottom
			// edges; with the same parent and content this gives left 50 and top 20.
			int left = data.parent.right - data.content.right;
			int top = data.parent.bottom - data.content.bottom;

			right = left + data.content.getWidth();
			bottom = top + data.content.getHeight();

			recContent.set(left, top, right, bottom);

			Fraction fra = new Fraction(outWide);
			fra.setDevideAStop(recParent.right);

			Fraction fs = fra.copy();

			recContent.left = (int) fs.multiplay(recContent.left);
			recContent.right = (int) fs.multiplay(recContent.right);

			fra = new Fraction(outHeight);
			fra.setDevideAStop(recParent.bottom);
			fs = fra.copy();
			recContent.top = (int) fs.multiplay(recContent.top);
			recContent.bottom = (int) fs.multiplay(recContent.bottom);
		}
		return recContent;
	}

	/**
	 * x' = y; y'=-x;
	 * */
	private Rect getRect270(int outWide, int outHeight) {
		Rect recParent = new Rect();
		Rect recContent = new Rect();
		int right = data.parent.getHeight();
		int bottom = data.parent.getWidth();

		recParent.set(0, 0, right, bottom);
		if (right == 0 || bottom == 0) {
			recContent = recParent;
		} else {

			// left is the gap from the content bottom to the parent bottom and top is the
			// content's offset from the parent left; with the same example this gives
			// (20,50,80,150).
			int left = data.parent.bottom - data.content.bottom;
			int top = data.content.left - data.parent.left;

			right = left + data.content.getHeight();
			bottom = top + data.content.getWidth();

			recContent.set(left, top, right, bottom);

			Fraction fra = new Fraction(outWide);
			fra.setDevideAStop(recParent.right);

			Fraction fs = fra.copy();

			recContent.left = (int) fs.multiplay(recContent.left);
			recContent.right = (int) fs.multiplay(recContent.right);

			fra = new Fraction(outHeight);
			fra.setDevideAStop(recParent.bottom);
			fs = fra.copy();
			recContent.top = (int) fs.multiplay(recContent.top);
			recContent.bottom = (int) fs.multiplay(recContent.bottom);
		}
		return recContent;
	}

	/**Math 
	 * x'=x; y'=y;*/
	private Rect getRect0(int outWide, int outHeight) {
		Rect recContent = new Rect();
		// The offset is kept as it is, e.g. parent (10,10,210,110) and content (60,30,160,90) give
		// (50,20,150,80) before scaling.
		int left = data.content.left - data.parent.left;
		int top = data.content.top - data.parent.top;

		int right = left + data.content.getWidth();
		int bottom = top + data.content.getHeight();

		recContent.set(left, top, right, bottom);

		Fraction fra = new Fraction(outWide);
		fra.setDevideAStop(data.parent.getWidth());
		Fraction fs = fra.copy();

		recContent.left = (int) fs.multiplay(recContent.left);
		recContent.right = (int) fs.multiplay(recContent.right);

		fra = new Fraction(outHeight);
		fra.setDevideAStop(data.parent.getHeight());
		fs = fra.copy();
		recContent.top = (int) fs.multiplay(recContent.top);
		recContent.bottom = (int) fs.multiplay(recContent.bottom);
		return recContent;
	}

	/**
	 * Same checks and choice of helper as getCuttingRect, but the result is not moved by the
	 * display origin, and an unlisted rotation returns the empty BaseRect made below rather than
	 * disPalyRect.
	 */
	public BaseRect getCuttingRect4Text(PictureEditData dat) {
		BaseRect rect = null;
		if (dat != null) {
			data = dat;

			if (data.path != null && new File(data.path).exists()) {
				if (data.disPalyRect != null && data.content != null
						&& data.parent != null) {

					int outWide = data.disPalyRect.right
							- data.disPalyRect.left;
					int outHeight = data.disPalyRect.bottom
							- data.disPalyRect.top;
					rect = new BaseRect();

					switch (data.rotateDegree) {
					case 0:
						rect = getRect0(outWide, outHeight);
						break;
					case 90:
						rect = getRect90(outWide, outHeight);
						break;
					case 180:
						rect = getRect180(outWide, outHeight);
						break;
					case 270:
						rect = getRect270(outWide, outHeight);
						break;
					}
				}
			}
		}
		return rect;
	}
}
