package com.vallenor.mobile.util.images;

import java.util.ArrayList;
import java.util.List;

/**
 * The collage layouts of {@link CollageLayoutUtil}, handed out as PictureLayers for PictureCardView.
 * The pictures are kept in slot order: slot i of a layout is sized for picture i.
 */
public class CollageLayoutUtilA {
	final CollageLayoutUtil models = new CollageLayoutUtil();
	private List<Pic> pics = new ArrayList<Pic>();

	/** a picture of the collage and the layer that shows it */
	public class Pic {
		final CollageLayoutUtil.Pic pic;
		public PictureLayer edl;

		Pic(CollageLayoutUtil.Pic pic) {
			this.pic = pic;
		}
	}

	public void setPictures(String[] pathes) {
		models.setPictures(pathes);
		sync();
	}

	public void delePic(String path) {
		models.delePic(path);
		sync();
	}

	public void resetPicture(Pic pic, String path) {
		if (pic != null)
			models.resetPicture(pic.pic, path);
	}

	/** the layers with ids a and b have swapped their slots: so do their pictures */
	public void swap(int a, int b) {
		int ia = indexOf(a), ib = indexOf(b);
		if (ia < 0 || ib < 0)
			return;
		Pic p = pics.get(ia);
		pics.set(ia, pics.get(ib));
		pics.set(ib, p);
		models.mPics[ia] = pics.get(ia).pic;
		models.mPics[ib] = pics.get(ib).pic;
	}

	public int getPicturesAmount() {
		return models.getPicturesAmount();
	}

	public int[] getLayoutsModel() {
		return models.getLayoutsModel();
	}

	/** the slots of layout model {@code index} in a pwd x pht view, without pictures */
	public PictureLayer[] getRawPictureLayers(int index, int pwd, int pht) {
		for (int i = 0; i < models.pictureCount; i++) {
			models.mPics[i].edl = null; // else the model's EditLayers would decode their pictures again
		}
		EditLayer[] els = models.getEditLayers(index, pwd, pht);
		if (els == null)
			return null;
		PictureLayer[] pls = new PictureLayer[els.length];
		for (int i = 0; i < els.length; i++) {
			pls[i] = new PictureLayer(els[i].left, els[i].top, els[i].right, els[i].bottom);
		}
		return pls;
	}

	/** layout model {@code index} in a pwd x pht view, each slot showing its picture */
	public PictureLayer[] getPictureLayers(int index, int pwd, int pht) {
		PictureLayer[] pls = getRawPictureLayers(index, pwd, pht);
		for (int i = 0; pls != null && i < pls.length; i++) {
			pls[i].setPath(pics.get(i).pic.path);
			pls[i].setTag(pics.get(i));
		}
		return pls;
	}

	/** the layers last handed out for the pictures, in slot order */
	public PictureLayer[] getPictureLayers() {
		PictureLayer[] pls = new PictureLayer[pics.size()];
		for (int i = 0; i < pls.length; i++) {
			pls[i] = pics.get(i).edl;
		}
		return pls;
	}

	private int indexOf(int layerId) {
		for (int i = 0; i < pics.size(); i++) {
			PictureLayer l = pics.get(i).edl;
			if (l != null && l.getId() == layerId)
				return i;
		}
		return -1;
	}

	private void sync() {
		List<Pic> old = pics;
		pics = new ArrayList<Pic>();
		for (int i = 0; i < models.pictureCount; i++) {
			Pic p = null;
			for (Pic o : old) {
				if (o.pic == models.mPics[i])
					p = o;
			}
			pics.add(p != null ? p : new Pic(models.mPics[i]));
		}
	}
}
