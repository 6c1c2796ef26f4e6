/*
 * Keeps a bounded stack of undo records for a PictureCardView collage and replays them on request.
 * Each record method pushes one record, and drops the oldest first when the stack already holds
 * maximum entries. undo pops the newest record and dispatches on its type. Actions the view
 * finishes asynchronously park the record in wait_obj, and the view's load-finished,
 * layout-animation-end or swap-end callback then restores the saved layer data and clears
 * wait_obj. While wait_obj is set, undo pops nothing.
 */
package com.vallenor.mobile.util.images;

import android.annotation.SuppressLint;
import android.os.Build;

import com.vallenor.mobile.util.image.contruct.FloatTextData;
import com.vallenor.mobile.util.lck.api.PrintOrderWrapper;
import com.vallenor.mobile.util.lck.layout.bean.PhotoLayout;

import java.util.Stack;

public class CLCollageUndoUtil implements PictureCardView.LoadFinishLis, PictureCardView.SwapEnd {
	private Stack<Object> undostk;
	PictureCardView clpv;
	private int maximum = 0;

	public CLCollageUndoUtil(PictureCardView clp) {
		clpv = clp;
		undostk = new Stack<Object>();
		// Registering here routes the view's asynchronous completions back to onLoadFinished,
		// onLayoutAnimationEnd and onSwapEnd, where deferred restores finish.
		clpv.setLoadFinishLis(this);
		clpv.setSwapEnd(this);
	}

	public static final int UNDO_SWAP = 1, UNDO_MOVE_ROTATE = 2, UNDO_LAY = 3,
			UNDO_BG = 4, UNDO_CHANGE = 5;

	public boolean undo() {
		boolean iscanundo = false;
		if (undostk.size() != 0) {
			// While an earlier undo still awaits its view callback, undo returns false and the
			// record stays on the stack.
			if (wait_obj == null) {
				iscanundo = true;
				Object data = undostk.pop();
				handleUndo(data);
			}
		}
		return iscanundo;
	}

	/**
	 * The popped record whose restore waits for a view callback; null when nothing is pending.
	 */
	Object wait_obj;

	@SuppressLint("NewApi")
	private void handleUndo(Object data) {
		if (clpv == null)
			return;
		if (data instanceof FloatTextData) {
			FloatTextData td = (FloatTextData) data;
			td.undo();
		} else if (data instanceof PictureLayerData) {// move rotate undo
			PictureLayerData temp = (PictureLayerData) data;
			clpv.restoreData(temp);
		} else if (data instanceof Undo_Change_picture) {// change picture undo
			boolean wait_action = clpv
					.changePicture(((Undo_Change_picture) data).get());
			if (wait_action) {
				wait_obj = data;
			}
		} else if (data instanceof Undo_Layout) {
			// On API 11 and later, slot ids are written back to the layers before relayout, and
			// the saved data is restored in a completion callback. Older versions restore at once
			// unless the view is still loading.
			if (Build.VERSION.SDK_INT >= 11) {
				wait_obj = data;
				Undo_Layout uLay = (Undo_Layout) data;
				PictureLayerData[] dd = uLay.data;
				int n = dd.length;
				for (int i = 0; i < n; i++) {
					// Each saved entry is matched to its live layer by id, so the relayout puts
					// every layer back in its previous slot.
					clpv.getLayer(dd[i].id).slot_id = dd[i].slot_id;
				}
				clpv.resetLayout(((Undo_Layout) data).get(), false, true);
			} else {
				clpv.resetLayout(((Undo_Layout) data).get(), false, false);
				boolean wait_action = !clpv.isLoading();
				if (!wait_action)
					wait_obj = data;
				else
					clpv.restoreData(((Undo_Layout) data).data);
			}
		} else if (data instanceof Undo_Swap) {
			Undo_Swap da = (Undo_Swap) data;
			// Passing true marks this as an undo swap, so onSwapEnd restores both saved layers
			// instead of ignoring the event.
			wait_obj = data;
			clpv.swap(da.pa.id, da.pb.id, true);
		} else if (data instanceof Undo_Template) {
			Undo_Template da = (Undo_Template) data;
			// The listener hears UNDO_BG with the template before the view applies it.
			callBack(UNDO_BG, da.template);
			boolean wait_action = clpv.setTemplate(da.template);
			if (wait_action) {
				wait_obj = data;
			}
		}
	}

	public void addFloatText(FloatTextData floatTextData) {
		if (floatTextData == null)
			return;
		// At the cap, the bottom record goes first: with maximum 3 and records A,B,C, adding D
		// leaves B,C,D.
		if (undostk.size() == maximum) {
			undostk.remove(0);
		}
		undostk.add(floatTextData);
	}

	class Undo_Swap {
		public PictureLayerData pa, pb;

		public Undo_Swap(PictureLayerData pa, PictureLayerData pb) {
			this.pa = pa;
			this.pb = pb;
		}
	}

	class Undo_Template {
		PictureLayerData[] data;
		PhotoLayout template;
		int layout_index;

		public Undo_Template(PhotoLayout tp, PictureLayerData[] d, int ind) {
			data = d;
			template = tp;
			layout_index = ind;
		}

		public PictureLayerData[] get() {
			return data;
		}
	}

	class Undo_Change_picture {
		PictureLayerData pda;

		public Undo_Change_picture(PictureLayerData pa) {
			pda = pa;
		}

		public PictureLayerData get() {
			return pda;
		}
	}

	class Undo_Layout {
		int lay_id;
		public PictureLayerData[] data;

		public Undo_Layout(int id, PictureLayerData[] d) {
			lay_id = id;
			data = d;
		}

		public int get() {
			return lay_id;
		}
	}

	public void changeSwap(PictureLayerData pa, PictureLayerData pb) {
		if (pa == null || pb == null)
			return;
		if (undostk.size() == maximum) {
			undostk.remove(0);
		}
		undostk.add(new Undo_Swap(pa, pb));
	}

	public void changeLayout(int id, PictureLayerData[] d) {
		if (undostk.size() == maximum) {
			undostk.remove(0);
		}
		undostk.add(new Undo_Layout(id, d));
	}

	public void changePic(PictureLayerData cpd) {
		if (cpd == null)
			return;
		if (undostk.size() == maximum) {
			undostk.remove(0);
		}
		undostk.add(new Undo_Change_picture(cpd));
	}

	public void changeMoveRotate(PictureLayerData cpd) {
		if (cpd == null)
			return;
		if (undostk.size() > 0) {
			Object ob = undostk.peek();
			// If cpd equals the record on top, nothing is pushed, so repeated identical
			// move/rotate states leave a single record.
			if (ob instanceof PictureLayerData)
				if (cpd.equals(ob)) {
					return;
				}
		}
		if (undostk.size() == maximum) {
			undostk.remove(0);
		}
		undostk.add(cpd);
	}

	public void changeTemplate(PhotoLayout tp, PictureLayerData[] d, int ind) {
		// For job type 4, a template change clears the whole history instead of being recorded.
		if (PrintOrderWrapper.getInstance().mJobType == 4) {
			clear();
			return;
		}
		if (d == null || tp == null || ind == -1)
			return;
		if (undostk.size() == maximum) {
			undostk.remove(0);
		}
		undostk.add(new Undo_Template(tp, d, ind));
	}

	@Override
	public void onLoadFinished() {
		// The restore depends on the type of the pending record. A layout undo also reports
		// UNDO_LAY with its layout id.
		if (wait_obj instanceof Undo_Change_picture) {
			clpv.restoreData(((Undo_Change_picture) wait_obj).pda);
		} else if (wait_obj instanceof Undo_Template) {
			clpv.restoreData(((Undo_Template) wait_obj).get());
		} else if (wait_obj instanceof Undo_Layout) {
			clpv.restoreData(((Undo_Layout) wait_obj).data);
			callBack(UNDO_LAY, ((Undo_Layout) wait_obj).lay_id);
		}
		// Clearing wait_obj lets the next undo run.
		wait_obj = null;
	}

	IUndoCallBack i_undo;

	public interface IUndoCallBack {
		public void onUndo(int undo_id, Object ob);
	}

	public void setUndoCallBack(IUndoCallBack i) {
		i_undo = i;
	}

	void callBack(int id, Object ob) {
		if (i_undo != null)
			i_undo.onUndo(id, ob);
	}

	public void clear() {
		undostk.clear();
	}

	@Override
	public void onLayoutAnimationEnd() {
		if (wait_obj instanceof Undo_Layout) {
			clpv.restoreData(((Undo_Layout) wait_obj).data);
			callBack(UNDO_LAY, ((Undo_Layout) wait_obj).lay_id);
		}
		wait_obj = null;
	}

	@Override
	public void onSwapEnd(int layerId, int theOtherLayerId, boolean undo) {
		// Swaps that are not undos return here and leave any pending record untouched.
		if (!undo) {
			return;
		}
		if (wait_obj instanceof Undo_Swap) {
			Undo_Swap sw = (Undo_Swap) wait_obj;
			clpv.restoreData(sw.pa);
			clpv.restoreData(sw.pb);
		}
		wait_obj = null;
	}

	/**
	 * Each record method compares this cap with the stack size before pushing.
	 */
	public void setMaximum(int maximum) {
		this.maximum = maximum;
	}

}
