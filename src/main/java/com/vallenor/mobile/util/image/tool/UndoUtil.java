/*
 * Keeps an undo history for the layers of a PictureCardView (idv) and replays it backwards. The
 * usType stack records the order of all entries, and each entry's payload sits on a separate stack
 * for its kind: layer data per layer id, layout index, template, swap pair or image change. push
 * or pushPre route an object to a stack by its runtime type, and when usType reaches maximum they
 * first drop the oldest entry. undo or undoPre pop the newest type and apply the matching payload
 * through idv. While idv is still loading, the restore is put off: flags are set and a
 * LoadFinishLis is registered, and that listener finishes the work and then removes itself.
 */
package com.vallenor.mobile.util.image.tool;

import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.vallenor.mobile.util.images.PictureCardView;
import com.vallenor.mobile.util.images.PictureLayerData;
import com.vallenor.mobile.util.lck.layout.bean.PhotoLayout;

/**
 * undo工具类
 */
public class UndoUtil {

	/**
	 * Tags each usType entry so undo knows which stack holds its payload; data1 to data5 stand for
	 * layer ids 0 to 4. datas has no payload stack: push never tags it, and undo only logs it.
	 */
	enum stackType {
		changeImage,
		swap,
		layout,
		index,
		datas,
		data1,
		data2,
		data3,
		data4,
		data5
	}

	private UndoStack<ChangeDatas> usChange;
	private UndoStack<int[]> usSwap;
	private UndoStack<PictureLayerData[]> usDatas;
	private UndoStack<LayoutDatas> usLayout;
	private UndoStack<PictureDatas> usIndex;
	/**
	 * One stack per layer id from 0 to 4. init creates only those below picAmount and leaves the
	 * rest null, which is why clear, popOriginalDatas and getLastPictureData check for null.
	 */
	private UndoStack<PictureLayerData> usPicData1;
	private UndoStack<PictureLayerData> usPicData2;
	private UndoStack<PictureLayerData> usPicData3;
	private UndoStack<PictureLayerData> usPicData4;
	private UndoStack<PictureLayerData> usPicData5;
	/**
	 * The only stack given a capacity. Its size is what getCount reports and what push and pushPre
	 * compare with maximum before trimming.
	 */
	private UndoStack<stackType> usType;
	/**
	 * Snapshot of every layer taken from idv. push looks up the layer with the same id here to
	 * seed an empty per-layer stack with its starting state. It is set to null while idv loads so
	 * the load listener knows to fill it again.
	 */
	private PictureLayerData[] originalDatas;
	private UndoLayerLayout undoLayerLayout;
	private PictureCardView idv;
	private UndoTemplate undoTemplate;
	/**
	 * Flags read by the load-finish listeners: isUndoResetLayout makes them pop usIndex,
	 * isUndoLayout makes them pop usLayout, and isResetLayout makes them push a fresh snapshot as
	 * each layer's new base.
	 */
	private boolean isUndoResetLayout;
	private boolean isUndoLayout;
	private boolean isNewLayout;
	private boolean isResetLayout;
	private int maximum;
	/**
	 * SDK level below which resetLayout gets false as its third argument.
	 */
	private int AnimationLimitSDK;
	/**
	 * Set when undo starts a swap. While it is true, undo and undoPre return false without popping
	 * anything, until setSwapEndType(false) is called.
	 */
	private boolean isSwapUndo;

	public interface UndoTemplate {

		public void onTemplateUndoDone(int index, PhotoLayout layout);
	}

	public interface UndoLayerLayout {

		public void onLayoutLayersDone(int index);
	}

	/**
	 * Leaves every stack null; only the three-argument constructor goes on to init.
	 */
	public UndoUtil() {

		isUndoResetLayout = false;
		isUndoLayout = false;
		isNewLayout = false;
		isResetLayout = false;

		maximum = 0;
		AnimationLimitSDK = 11;
		isSwapUndo = false;
	}

	public UndoUtil(int picAmount, int maximum, PictureCardView idv) {
		this();
		init(picAmount, maximum, idv);
	}

	/**
	 * ++index runs from 1 to amount, so amount 3 creates usPicData1 to usPicData3, and amounts
	 * above 5 create no more than five stacks.
	 */
	private void init(int amount, int maximum, PictureCardView idv) {

		usIndex = new UndoStack<PictureDatas>();
		usLayout = new UndoStack<LayoutDatas>();
		usDatas = new UndoStack<PictureLayerData[]>();
		usSwap = new UndoStack<int[]>();
		usChange = new UndoStack<ChangeDatas>();
		usType = new UndoStack<stackType>(maximum);
		this.maximum = maximum;
		this.idv = idv;
		if (amount >= 1) {
			int index = 0;
			while (++index <= amount) {
				switch (index) {
				case 1:
					usPicData1 = new UndoStack<PictureLayerData>();
					break;
				case 2:
					usPicData2 = new UndoStack<PictureLayerData>();
					break;
				case 3:
					usPicData3 = new UndoStack<PictureLayerData>();
					break;
				case 4:
					usPicData4 = new UndoStack<PictureLayerData>();
					break;
				case 5:
					usPicData5 = new UndoStack<PictureLayerData>();
					break;

				default:
					break;
				}
			}
		}

	}

	/**
	 * Replaces the stacks for the first amount layers and calls clear on every pass, which also
	 * empties usType and the other stacks. It then registers a one-shot listener that takes idv's
	 * layer data as originalDatas once loading finishes and unregisters itself.
	 */
	public void reSet(int amount) {
		int index = 0;
		while (++index <= amount) {
			switch (index) {
			case 1:
				usPicData1 = new UndoStack<PictureLayerData>();
				break;
			case 2:
				usPicData2 = new UndoStack<PictureLayerData>();
				break;
			case 3:
				usPicData3 = new UndoStack<PictureLayerData>();
				break;
			case 4:
				usPicData4 = new UndoStack<PictureLayerData>();
				break;
			case 5:
				usPicData5 = new UndoStack<PictureLayerData>();
				break;

			default:
				break;
			}
			clear();
			System.gc();
		}
		idv.setLoadFinishLis(new PictureCardView.LoadFinishLis() {

			@Override
			public void onLoadFinished() {
				PictureLayerData[] data = idv.getAllPictureData();
				if (data != null) {
					setOriginalData(data);
				}
				idv.setLoadFinishLis(null);

			}

			@Override
			public void onLayoutAnimationEnd() {

			}
		});
	}

	public int getCount() {
		if (usType != null) {
			return usType.size();
		}
		return 0;
	}

	public void setOriginalData(PictureLayerData[] pictureLayerDatas) {
		originalDatas = pictureLayerDatas;
	}

	public void setUndoLayerLayoutBack(UndoLayerLayout onBack) {
		undoLayerLayout = onBack;
	}

	public boolean getSwapEndType() {
		return isSwapUndo;
	}

	public void setSwapEndType(boolean isUndoEnd) {
		isSwapUndo = isUndoEnd;
	}

	/**
	 * Payload of an index entry: the index passed to resetLayout and the layer data restored
	 * afterwards.
	 */
	public class PictureDatas {

		private PictureLayerData[] datas;
		private int index;

		public PictureDatas() {

		}

		public PictureDatas(int index, PictureLayerData[] datas) {
			this.index = index;
			this.datas = datas;
		}
	}

	/**
	 * Payload of a layout entry: the template to reapply, the layer data to restore, and the index
	 * handed to onTemplateUndoDone.
	 */
	public class LayoutDatas {

		private PictureLayerData[] datas;
		private int index;
		private PhotoLayout layout;

		public LayoutDatas() {

		}

		public LayoutDatas(PhotoLayout layout, PictureLayerData[] datas, int index) {
			this.layout = layout;
			this.datas = datas;
			this.index = index;
		}
	}

	/**
	 * Payload of a changeImage entry: the previous image path of one layer. The no-argument
	 * constructor sets layerId to -1, and onChangeFinished then records nothing. datas is applied
	 * only by undoPre.
	 */
	public class ChangeDatas {

		private String oldPath;
		private PictureLayerData[] datas;
		private int layerId;

		public ChangeDatas() {
			this.layerId = -1;
		}

		public ChangeDatas(String oldPath, int layerId) {
			this.layerId = layerId;
			this.oldPath = oldPath;
		}

		public ChangeDatas(String oldPath, int layerId, PictureLayerData[] dats) {
			this.layerId = layerId;
			this.oldPath = oldPath;
			this.datas = dats;
		}

	}

	public void clear() {
		usIndex.clear();
		usLayout.clear();
		usDatas.clear();
		usSwap.clear();
		usChange.clear();

		usType.clear();

		if (usPicData1 != null)
			usPicData1.clear();
		if (usPicData2 != null)
			usPicData2.clear();
		if (usPicData3 != null)
			usPicData3.clear();
		if (usPicData4 != null)
			usPicData4.clear();
		if (usPicData5 != null)
			usPicData5.clear();
	}

	public void setUndoTemplateDone(UndoTemplate undoTemplateBack) {
		undoTemplate = undoTemplateBack;
	}

	/**
	 * The top of a layer stack is the state after the latest edit, so undo drops it and restores
	 * the entry beneath. Example: [orig, A, B] pops B and restores A. [orig, A] pops A, restores
	 * orig and is left with size 1, so it is cleared, and the next edit seeds it again from
	 * originalDatas.
	 */
	private void popPicData(UndoStack<PictureLayerData> us) {
		Log.e("UNDOUTIL", " " + us.size());
		us.pop();
		if (us.size() > 0) {
			idv.restoreData(us.peek());
			setOriginalData(idv.getAllPictureData());
		}
		if (us.size() == 1) {
			us.clear();
			Log.e("UNDOUTIL", " clear");
		}

		// onChangeFinished records the new layer data above its changeImage entry, so undoing that
		// data goes straight on to undo the image change too.
		if (usType.size() > 0 && usType.peek() == stackType.changeImage) {
			undo();
		}
	}

	/**
	 * Returns false when history is empty (clearing every stack as well) or while a swap undo is
	 * pending. It returns true without popping while idv loads, so the caller can try again.
	 */
	public synchronized boolean undo() {

		if (usType.size() == 0) {
			clear();
			return false;
		}
		if (idv.isLoading()) {
			return true;
		}

		if (getSwapEndType()) {
			return false;
		}
		Log.e("UNDOUTIL", " " + String.valueOf(usType.peek()));
		switch (usType.pop()) {
		case layout:

			// Drops the per-layer bases that push's delayed runnable added through
			// pushOriginalDatas once this layout had loaded.
			popOriginalDatas();

			// Only peeked here. The entry is popped once its data is restored, either in the
			// runnable below or in idvLoadedFinished.
			final LayoutDatas ld = usLayout.peek();

			idv.setTemplate(ld.layout);
			originalDatas = ld.datas;
			/**
			 * is it loading
			 */

			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {
					// Runs 5 ms after setTemplate. If idv is loading by then, the restore waits
					// for idvLoadedFinished through isUndoLayout; otherwise it pops and restores
					// at once.
					if (idv.isLoading()) {
						isUndoLayout = true;
						idv.setLoadFinishLis(idvLoadedFinished);
					} else {
						originalDatas = idv.getAllPictureData();
						idv.restoreData(usLayout.pop().datas);
					}
				}
			}, 5);

			// Called right away, before the delayed restore has run.
			if (undoTemplate != null) {
				undoTemplate.onTemplateUndoDone(ld.index, ld.layout);
			}
			isNewLayout = true;
			break;
		case data1:
			popPicData(usPicData1);
			break;

		case data2:
			popPicData(usPicData2);
			break;

		case data3:
			popPicData(usPicData3);
			break;

		case data4:
			popPicData(usPicData4);
			break;

		case data5:
			popPicData(usPicData5);
			break;

		case index:
			undoIndexStack();

			isNewLayout = true;
			break;

		case datas:
			Log.e("UndoUtil", "pop datas");
			break;

		// isSwapUndo is set before the swap so that later undos are refused until the caller
		// reports the swap has ended; swapping the same two indices again reverses the swap.
		case swap:
			int[] indexs = usSwap.pop();
			if (indexs != null && indexs.length == 2) {
				setSwapEndType(true);
				idv.swap(indexs[0], indexs[1], true);
			}
			break;

		// Reloads the old path, then applies the newest recorded state of that layer if there is
		// one. getLastPicData returns null for ids outside 0 to 4.
		case changeImage:
			ChangeDatas ds = usChange.pop();
			idv.changePicture(ds.layerId, ds.oldPath);

			PictureLayerData pld = getLastPicData(ds.layerId);

			if (pld != null) {
				idv.restoreData(pld);
			}

			break;
		default:
			break;
		}
		return true;
	}

	/**
	 * Same peek-then-pop pattern as the layout case. If idv is loading after resetLayout,
	 * isUndoResetLayout makes idvLoadedFinished pop usIndex later; otherwise it is popped and
	 * restored right here.
	 */
	private void undoIndexStack() {
		popOriginalDatas();

		final int index = usIndex.peek().index;

		if (Build.VERSION.SDK_INT < AnimationLimitSDK) {
			idv.resetLayout(index, false, false);
		} else {
			idv.resetLayout(index, false, true);
		}
		originalDatas = usIndex.peek().datas;
		/**
		 * is it loading?
		 */

		if (idv.isLoading()) {
			isUndoResetLayout = true;
			idv.setLoadFinishLis(idvLoadedFinished);
		} else {
			idv.restoreData(usIndex.pop().datas);
		}

		if (undoLayerLayout != null) {
			undoLayerLayout.onLayoutLayersDone(index);
		}
	}

	/**
	 * Pops the top of each non-empty layer stack and leaves usType as it is.
	 */
	private void popOriginalDatas() {
		if (usPicData1 != null && usPicData1.size() > 0) {
			usPicData1.pop();
		}

		if (usPicData2 != null && usPicData2.size() > 0) {
			usPicData2.pop();

		}

		if (usPicData3 != null && usPicData3.size() > 0) {
			usPicData3.pop();

		}

		if (usPicData4 != null && usPicData4.size() > 0) {
			usPicData4.pop();

		}

		if (usPicData5 != null && usPicData5.size() > 0) {
			usPicData5.pop();
		}
		Log.e("UNDOUTIL", "pop original datas");
	}

	/**
	 * Null is ignored. When usType holds maximum entries, the oldest one and its payload are
	 * removed first. Example with maximum 10: the bottom entry is swap, so usSwap and usType each
	 * drop index 0, the size becomes 9, and the new entry makes it 10 again.
	 */
	public void push(Object node) {
		if (node == null) {
			return;
		}

		if (usType.size() == maximum) {

			switch (usType.get(0)) {
			case layout:
				usLayout.remove(0);
				break;
			case data1:
				usPicData1.remove(0);
				break;

			case data2:
				usPicData2.remove(0);
				break;

			case data3:
				usPicData3.remove(0);
				break;

			case data4:
				usPicData4.remove(0);
				break;

			case data5:
				usPicData5.remove(0);
				break;

			case index:
				usIndex.remove(0);
				break;

			case datas:
				break;

			case swap:
				usSwap.remove(0);
				break;

			case changeImage:
				usChange.remove(0);
				break;

			default:
				break;
			}
			usType.remove(0);
		}

		if (node instanceof PictureLayerData) {
			PictureLayerData ped = (PictureLayerData) node;
			PictureLayerData OriginalPd = null;
			if (originalDatas != null) {
				// OriginalPd stays null when no snapshot exists or no layer has the same id.
				for (PictureLayerData pd : originalDatas) {
					if (pd.id == ped.id) {
						OriginalPd = pd;
						break;
					}
				}

			}
			switch (ped.id) {
			case 0:
				pushLayerData(ped, OriginalPd, usPicData1, stackType.data1);
				break;
			case 1:
				pushLayerData(ped, OriginalPd, usPicData2, stackType.data2);
				break;

			case 2:
				pushLayerData(ped, OriginalPd, usPicData3, stackType.data3);
				break;

			case 3:
				pushLayerData(ped, OriginalPd, usPicData4, stackType.data4);
				break;

			case 4:
				pushLayerData(ped, OriginalPd, usPicData5, stackType.data5);
				break;

			default:
				break;
			}

		} else if (node instanceof PictureDatas) {
			PictureDatas pd = (PictureDatas) node;
			usIndex.push(pd);
			usType.push(stackType.index);

			Log.e("UNDOUTIL", "PictureDatas: " + idv.isLoading());

			// The listener is cleared first, then registered again only if idv is loading, so
			// originalDatas is taken after the new index has loaded.
			idv.setLoadFinishLis(null);

			if (idv.isLoading()) {
				Log.e("UNDOUTIL", "set loading finish null");
				originalDatas = null;
				idv.setLoadFinishLis(idvLoadedFinished);
			} else {
				originalDatas = idv.getAllPictureData();
			}
			isNewLayout = false;

		} else if (node instanceof LayoutDatas) {

			usLayout.push((LayoutDatas) node);
			usType.push(stackType.layout);
			isNewLayout = true;

			// After 500 ms, the loaded layers are pushed onto every layer stack as the base for
			// this layout; undo's popOriginalDatas removes them. If idv is still loading, this is
			// put off through isResetLayout.
			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {
					if (idv.isLoading()) {
						isResetLayout = true;
						originalDatas = null;
						idv.setLoadFinishLis(idvLoadedFinished);
					} else {
						originalDatas = idv.getAllPictureData();
						pushOriginalDatas(originalDatas);
					}
				}
			}, 500);

		} else if (node instanceof PictureLayerData[]) {
			// Arrays go onto the per-layer stacks with no usType entry, so they form no undo step
			// and do not count toward maximum.
			for (PictureLayerData ped : (PictureLayerData[]) node) {
				switch (ped.id) {
				case 0:
					usPicData1.push(ped);
					break;
				case 1:
					usPicData2.push(ped);
					break;

				case 2:
					usPicData3.push(ped);
					break;

				case 3:
					usPicData4.push(ped);
					break;

				case 4:
					usPicData5.push(ped);
					break;

				default:
					break;
				}
			}

		} else if (node instanceof int[]) {
			usSwap.push((int[]) node);
			usType.push(stackType.swap);
		} else if (node instanceof ChangeDatas) {
			ChangeDatas cd = (ChangeDatas) node;

			usChange.push(cd);
			usType.push(stackType.changeImage);

			// Once the new image has loaded, onChangeFinished records that layer's resulting data.
			idv.setLoadFinishLis(onChangeFinished);

		}
		Log.e("UNDOUTIL", "push " + String.valueOf(usType.peek()));
	}

	/**
	 * Returns the top of the layer stack named by the newest usType entry, or null if that entry
	 * is not layer data.
	 */
	public PictureLayerData getLastPicData() {
		if (usType.peek() == stackType.data1) {
			return usPicData1.peek();
		} else if (usType.peek() == stackType.data2) {
			return usPicData2.peek();
		} else if (usType.peek() == stackType.data3) {
			return usPicData3.peek();
		} else if (usType.peek() == stackType.data4) {
			return usPicData4.peek();
		} else if (usType.peek() == stackType.data5) {
			return usPicData5.peek();
		}
		return null;
	}

	private PictureLayerData getLastPicData(int layerId) {
		PictureLayerData data = null;
		switch (layerId) {
		case 0:
			data = usPicData1.peek();
			break;
		case 1:
			data = usPicData2.peek();
			break;

		case 2:
			data = usPicData3.peek();
			break;

		case 3:
			data = usPicData4.peek();
			break;

		case 4:
			data = usPicData5.peek();
			break;

		default:
			data = null;
			break;
		}

		return data;
	}

	/**
	 * Returns a layer's newest data only when the newest entry belongs to that same layer. For ids
	 * outside 0 to 4, st stays null, equals fails, and the result is null.
	 */
	public PictureLayerData getLastPicDataForSwap(int layerId) {

		PictureLayerData data = null;
		stackType st = null;
		switch (layerId) {
		case 0:
			st = stackType.data1;
			break;
		case 1:
			st = stackType.data2;
			break;

		case 2:
			st = stackType.data3;
			break;

		case 3:
			st = stackType.data4;
			break;

		case 4:
			st = stackType.data5;
			break;

		default:
			break;
		}

		if (usType.size() > 0 && usType.peek().equals(st)) {
			data = getLastPicData(layerId);
		}
		return data;
	}

	/**
	 * The parameters hide the field names and refer to whichever stack and tag the caller passes.
	 * An edit equal to the top of a stack that is also the newest entry is skipped. Example: layer
	 * 0 has an empty stack and original O; pushing A gives [O, A] plus a data1 tag.
	 */
	private void pushLayerData(PictureLayerData ped,
			PictureLayerData OriginalPd,
			UndoStack<PictureLayerData> usPicData1, stackType data1) {
		if (!checkPicLayerDatas(ped, usPicData1, data1)) {
			checkUsPicDataEmpty(OriginalPd, usPicData1);
			usPicData1.push(ped);
			usType.push(data1);

			Log.e("UNDOUTIL", data1 + " " + usPicData1.size());
		}
	}

	private void checkUsPicDataEmpty(PictureLayerData OriginalPd,
			UndoStack<PictureLayerData> usPicData1) {
		if (usPicData1.size() == 0 && OriginalPd != null) {
			usPicData1.push(OriginalPd);
		}
	}

	/**
	 * Adds no usType entry, so these bases are not undo steps.
	 */
	private void pushOriginalDatas(PictureLayerData[] originalDatas) {

		if (originalDatas == null) {
			return;
		}
		for (PictureLayerData ped : originalDatas) {
			switch (ped.id) {
			case 0:
				usPicData1.push(ped);
				break;
			case 1:
				usPicData2.push(ped);
				break;

			case 2:
				usPicData3.push(ped);
				break;

			case 3:
				usPicData4.push(ped);
				break;

			case 4:
				usPicData5.push(ped);
				break;
			default:
				break;
			}
		}
		Log.e("UNDOUTIL", "push original " + String.valueOf(usType.peek()));
	}

	/**
	 * Relies on PictureLayerData.equals to find a repeat of the newest entry.
	 */
	private boolean checkPicLayerDatas(PictureLayerData ped,
			UndoStack<PictureLayerData> usPicData, stackType dataType) {
		return usPicData.size() > 0
				&& usType.size() > 0
				&& usType.peek().equals(dataType)
				&& usPicData.peek().equals(ped);
	}

	/**
	 * The array is sized by idv's current layer count and holds each stack's top, or null where a
	 * stack is empty or absent. Indexes from 5 up stay null.
	 */
	public PictureLayerData[] getLastPictureDatas() {
		int dataL = idv.getAllPictureData().length;
		PictureLayerData[] datas = new PictureLayerData[dataL];

		for (int i = 0; i < dataL; i++) {
			PictureLayerData data = null;
			switch (i) {
			case 0:
				data = getLastPictureData(usPicData1);
				break;
			case 1:
				data = getLastPictureData(usPicData2);
				break;

			case 2:
				data = getLastPictureData(usPicData3);
				break;

			case 3:
				data = getLastPictureData(usPicData4);
				break;

			case 4:
				data = getLastPictureData(usPicData5);
				break;
			default:
				break;
			}
			datas[i] = data;
		}

		return datas;
	}

	private PictureLayerData getLastPictureData(
			UndoStack<PictureLayerData> usData) {
		PictureLayerData data = null;
		if (usData != null && usData.size() > 0) {
			data = usData.peek();
		}
		return data;
	}

	/**
	 * Does the same as push's layout branch: snapshot and push the bases after 200 ms, or wait for
	 * loading through isResetLayout.
	 */
	public void layoutResetLoaded() {
		if (!idv.isLoading()) {
			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {

					idv.getAllPictureData();

					setOriginalData(idv.getAllPictureData());
					pushOriginalDatas(originalDatas);
				}
			}, 200);
		} else {
			isResetLayout = true;
			originalDatas = null;
			idv.setLoadFinishLis(idvLoadedFinished);
		}
	}

	/**
	 * Shared one-shot listener. It first finishes any pending undo restore, then takes the
	 * snapshot, so originalDatas reflects the restored state, and at the end it unregisters
	 * itself.
	 */
	public PictureCardView.LoadFinishLis idvLoadedFinished = new PictureCardView.LoadFinishLis() {

		@Override
		public void onLoadFinished() {
			if (isUndoResetLayout) {

				idv.restoreData(usIndex.pop().datas);
				isUndoResetLayout = false;
			} else if (isUndoLayout) {

				idv.restoreData(usLayout.pop().datas);

				isUndoLayout = false;
			}

			// After a reset layout the snapshot becomes a new base on every layer stack; otherwise
			// it only refills originalDatas if that was cleared.
			if (isResetLayout) {

				originalDatas = idv.getAllPictureData();
				setOriginalData(originalDatas);

				pushOriginalDatas(originalDatas);
				isResetLayout = false;
			} else if (originalDatas == null) {
				originalDatas = idv.getAllPictureData();

				setOriginalData(originalDatas);
			}
			idv.setLoadFinishLis(null);
			Log.e("UNDOUTIL", "LoadFinish");
		}

		@Override
		public void onLayoutAnimationEnd() {

		}
	};

	/**
	 * Same as idvLoadedFinished, but it never pushes new bases.
	 */
	public PictureCardView.LoadFinishLis idvLoadedFinishedUndo = new PictureCardView.LoadFinishLis() {

		@Override
		public void onLoadFinished() {
			if (isUndoResetLayout) {

				idv.restoreData(usIndex.pop().datas);

				isUndoResetLayout = false;
			} else if (isUndoLayout) {

				idv.restoreData(usLayout.pop().datas);

				isUndoLayout = false;
			}

			if (originalDatas == null) {
				originalDatas = idv.getAllPictureData();

				setOriginalData(originalDatas);
			}
			idv.setLoadFinishLis(null);
			Log.e("UNDOUTIL", "LoadFinish");

		}

		@Override
		public void onLayoutAnimationEnd() {

		}
	};

	/**
	 * Uses layerId to index into getAllPictureData and records the loaded layer through push, so
	 * the entry sits above its changeImage entry.
	 */
	private PictureCardView.LoadFinishLis onChangeFinished = new PictureCardView.LoadFinishLis() {

		@Override
		public void onLoadFinished() {

			int layerId = usChange.peek().layerId;
			if (layerId != -1) {
				push(idv.getAllPictureData()[layerId]);
			}

			idv.setLoadFinishLis(null);

		}

		@Override
		public void onLayoutAnimationEnd() {

		}
	};

	/**
	 * Trims like push, but a layer entry is pushed with its tag directly, with no seeding from
	 * originals and no duplicate check. Index and layout entries leave the listeners and
	 * originalDatas untouched, and arrays are not recorded.
	 */
	public void pushPre(Object node) {
		if (node == null) {
			return;
		}

		if (usType.size() == maximum) {

			switch (usType.get(0)) {
			case layout:
				usLayout.remove(0);
				break;
			case data1:
				usPicData1.remove(0);
				break;

			case data2:
				usPicData2.remove(0);
				break;

			case data3:
				usPicData3.remove(0);
				break;

			case data4:
				usPicData4.remove(0);
				break;

			case data5:
				usPicData5.remove(0);
				break;

			case index:
				usIndex.remove(0);
				break;

			case datas:
				break;

			case swap:
				usSwap.remove(0);
				break;

			case changeImage:
				usChange.remove(0);
				break;

			default:
				break;
			}
			usType.remove(0);
		}

		if (node instanceof PictureLayerData) {
			PictureLayerData ped = (PictureLayerData) node;
			if (originalDatas != null) {
				for (PictureLayerData pd : originalDatas) {
					if (pd.id == ped.id) {
						break;
					}
				}

			}
			switch (ped.id) {
			case 0:
				usPicData1.push(ped);
				usType.push(stackType.data1);

				break;
			case 1:
				usPicData2.push(ped);
				usType.push(stackType.data2);
				break;

			case 2:
				usPicData3.push(ped);
				usType.push(stackType.data3);
				break;

			case 3:
				usPicData4.push(ped);
				usType.push(stackType.data4);
				break;

			case 4:
				usPicData5.push(ped);
				usType.push(stackType.data5);
				break;

			default:
				break;
			}

		} else if (node instanceof PictureDatas) {
			PictureDatas pd = (PictureDatas) node;
			usIndex.push(pd);
			usType.push(stackType.index);
			isNewLayout = false;

		} else if (node instanceof LayoutDatas) {
			usLayout.push((LayoutDatas) node);
			usType.push(stackType.layout);
			isNewLayout = true;

		} else if (node instanceof PictureLayerData[]) {
			// arrays of layer data are not recorded here

		} else if (node instanceof int[]) {
			usSwap.push((int[]) node);
			usType.push(stackType.swap);
		} else if (node instanceof ChangeDatas) {
			ChangeDatas cd = (ChangeDatas) node;

			usChange.push(cd);
			usType.push(stackType.changeImage);
		}
		Log.e("UNDOUTIL", "push " + String.valueOf(usType.peek()));
	}

	/**
	 * Pairs with pushPre. The popped entry is itself the state to go back to, so a layer entry is
	 * restored by popping it and no entry beneath is used. The layout case leaves the per-layer
	 * stacks alone, and changeImage restores the ChangeDatas' own datas.
	 */
	public synchronized boolean undoPre() {
		if (usType.size() == 0) {
			clear();
			return false;
		}
		if (idv.isLoading()) {
			return true;
		}
		if (getSwapEndType()) {
			return false;
		}
		Log.e("UNDOUTIL", " " + String.valueOf(usType.peek()));
		switch (usType.pop()) {
		case data1: {
			idv.restoreData(usPicData1.pop());
		}
			break;

		case data2: {
			idv.restoreData(usPicData2.pop());
		}
			break;
		case data3: {
			PictureLayerData pd = usPicData3.pop();
			idv.restoreData(pd);
		}
			break;
		case data4: {
			idv.restoreData(usPicData4.pop());
		}
			break;

		case data5: {
			idv.restoreData(usPicData5.pop());

		}
			break;

		case index: {
			// Peeked, not popped: the entry is popped after restoring, either here or in
			// idvLoadedFinished if idv is still loading.
			int index = usIndex.peek().index;
			if (Build.VERSION.SDK_INT < AnimationLimitSDK) {
				idv.resetLayout(index, false, false);
			} else {
				idv.resetLayout(index, false, true);
			}
			originalDatas = usIndex.peek().datas;
			if (idv.isLoading()) {
				isUndoResetLayout = true;
				idv.setLoadFinishLis(idvLoadedFinished);
			} else {
				idv.restoreData(usIndex.pop().datas);
			}

			if (undoLayerLayout != null) {
				undoLayerLayout.onLayoutLayersDone(index);
			}

			isNewLayout = true;

			break;
		}

		case layout: {

			// Like undo's layout case, but no bases are popped first, since pushPre never adds
			// them.
			final LayoutDatas ld = usLayout.peek();
			idv.setTemplate(ld.layout);
			originalDatas = ld.datas;

			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {
					if (idv.isLoading()) {
						isUndoLayout = true;
						idv.setLoadFinishLis(idvLoadedFinished);
					} else {
						originalDatas = idv.getAllPictureData();
						idv.restoreData(usLayout.pop().datas);
					}
				}
			}, 5);

			if (undoTemplate != null) {
				undoTemplate.onTemplateUndoDone(ld.index, ld.layout);
			}

			isNewLayout = true;
		}
			break;

		case datas:
			Log.e("UndoUtil", "pop datas");
			break;

		case swap: {
			int[] indexs = usSwap.pop();
			if (indexs != null && indexs.length == 2) {
				setSwapEndType(true);
				idv.swap(indexs[0], indexs[1], true);
			}
			break;

		}

		case changeImage: {
			ChangeDatas ds = usChange.pop();
			idv.changePicture(ds.layerId, ds.oldPath);
			idv.restoreData(ds.datas);

			break;
		}
		default:
			break;
		}

		return true;
	}
}
