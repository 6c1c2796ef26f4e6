/*
 * Holds one picture layer's placement: id, slot, rotation, rotated width and height, scale, image
 * path and a privately owned transform Matrix, with an equality test that tolerates small
 * translation differences.
 */
package com.vallenor.mobile.util.images;

import android.graphics.Matrix;

public class PictureLayerData {

	public int id;
	int deg;
	int rwd;// rotated width
	int rht;
	private Matrix ma;
	private String path;

	int bwd;
	public int slot_id;

	float scale;

	public boolean isInvalid() {
		// A layer counts as invalid until a matrix is set and rwd, rht and scale are all non-zero.
		return ma == null || rwd == 0 || rht == 0 || scale == 0;
	}

	public void setMatrix(Matrix m) {
		if (ma == null) {
			ma = new Matrix();
		}
		// Matrix.set copies the values, so later changes to the caller's matrix do not reach this
		// layer.
		ma.set(m);
	}

	public Matrix getMatrix() {
		return ma;
	}

	public void setPath(String p) {
		// String concatenation stores a null argument as the text "null".
		path = "" + p;
	}

	public String getPath() {
		return path;
	}

	@Override
	public boolean equals(Object o) {
		boolean z = false;
		if (o instanceof PictureLayerData) {
			PictureLayerData no = (PictureLayerData)o;
			// Scalar fields must match exactly; in the matrix, entries 2 and 5 (Android's
			// translate x and y) may differ by up to 3, for example 100 against 102.5 still
			// matches but 100 against 104 does not, while the others must be equal. The loop
			// breaks on the first mismatch, and z becomes true only when index 8 is reached.
			if(deg == no.deg && id == no.id && slot_id == no.slot_id && scale == no.scale && rwd == no.rwd && rht == no.rht){
				float [] f = new float[9];
				ma.getValues(f);
				
				float [] _f = new float[9];
				no.ma.getValues(_f);
				for(int i=0;i<9;i++){
					if(i == 2 || i==5){
						if(Math.abs(f[i] - _f[i])> 3){
							break;	
						}
					}else if(f[i] != _f[i]){
						break;
					}
					if(i==8){
						z = true;
					}
				}
				
			}
		}
		return z;
	}
}
