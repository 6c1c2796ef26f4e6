/*
 * Holds an integer ratio a/b that is reduced by its greatest common divisor when built from two
 * ints and after each set* change. The other methods return float results without changing state.
 */
package com.vallenor.mobile.util.lck.api;

import java.io.Serializable;

public class Fraction implements Serializable{

	public int a;
	public int b;

	public Fraction(int num, int den) {
		a = num;
		b = den;
		make();
	}

	public Fraction() {
		a = 0;
		b = 1;
	}
	
	public Fraction(int s) {
		a = s;
		b = 1;
	}

	/**
	 * Float division; a denominator of 0 gives Infinity or NaN.
	 */
	public float getValue(int numerator, int denominator) {
		return numerator * 1.0f / denominator;
	}

	public boolean equals(float value) {
		return value == getValue(a, b);
	}

	public float multiplay(int d) {
		return getValue(a * d, b);
	}

	public float devideAStop(int d) {
		return getValue(a, b * d);
	}

	public float devideAsBt(int d) {
		// Returns (b*d)/a; with a=3, b=4 and d=2 that is 8/3.
		return getValue(b * d, a);
	}

	// reduces the fraction by the greatest common divisor
	private void make() {
		// Euclid's algorithm: for 6/8 the loop ends with 2, which gives 3/4.
		int __x = a, __y = b;
		if (__x < __y) {
			__x = b;
			__y = a;
		}
		for (; __y != 0;) {
			int tmp = __x % __y;
			__x = __y;
			__y = tmp;
		}
		a /= __x;
		b /= __x;
	}

	public float setMultiplay(int d) {
		a *= d;
		make();
		return getValue(a, b);
	}

	public float setDevideAStop(int d) {
		b *= d;
		make();
		return getValue(a, b);
	}

	public float setDevideAsBt(int d) {
		b *= d;
		make();
		// Same change as setDevideAStop, but returns the reciprocal b/a.
		return getValue(b, a);
	}
	
	public Fraction copy(){
		return new Fraction(a,b);
	}

	public float getValue() {
		return a * 1.0f / b;
	}
}
