package com.vallenor.mobile.util.lck.api;

/**
 * Five int properties of one paper magazine, namely type, width, length, surface and fit, with
 * plain getters and setters. No ranges or units are enforced.
 */
public class NoritsuPaperMagazineInfo {
	private int _type;
	private int _width;
	private int _length;
	private int _surface;
	private int _fit;

	/**
	 * Leaves all five values at 0.
	 */
	public NoritsuPaperMagazineInfo() {
	}

	/**
	 * Arguments are taken in the order type, width, length, surface, fit, whatever the assignment
	 * order below.
	 */
	public NoritsuPaperMagazineInfo(int type, int width, int length,
			int surface, int fit) {
		this._fit=fit;
		this._length=length;
		this._surface=surface;
		this._type=type;
		this._width=width;;
	}

	public int get_type() {
		return _type;
	}

	public void set_type(int _type) {
		this._type = _type;
	}

	public int get_width() {
		return _width;
	}

	public void set_width(int _width) {
		this._width = _width;
	}

	public int get_length() {
		return _length;
	}

	public void set_length(int _length) {
		this._length = _length;
	}

	public int get_surface() {
		return _surface;
	}

	public void set_surface(int _surface) {
		this._surface = _surface;
	}

	public int get_fit() {
		return _fit;
	}

	public void set_fit(int _fit) {
		this._fit = _fit;
	}

	

}
