/*
 * Turns points into signed coordinates in a frame given by a centre and two axis points,
 * overwriting the input array pair by pair.
 */
package com.vallenor.mobile.util.images;

public class CordsParse {
	/**
	 * 前两个为中心点。然后为 横竖对（x,y）= (x1,y1) (x2,y2)
	 */
	float[] myCords;

	public CordsParse(float[] cd) {
		myCords = cd;
	}

	public void convert(float[] src) {
		convertCordinate(myCords, src);
	}

	private void printArray(float[] b) {
		int len = b.length;
		for (int i = 0; i < len; i++) {

			System.out.print(b[i] + " ");
		}
		System.out.println();
	}

	// 把点都变换方向 形成直角坐标。然后 得出x，y,的大小和正负。
	private void convertCordinate(float[] cords, float[] src) {

		// Each new coordinate is the distance to the other axis line, made negative when the point
		// lies more than 90 degrees from its own axis. For example, centre (0,0) with axes toward
		// (1,0) and (0,1) turns point (-3,2) into (-3,2). A trailing odd element is left alone,
		// and a point at the centre gives 0 0 because its NaN angle never compares true.
		Directs AX = new Directs(cords[2] - cords[0], cords[3] - cords[1]);
		Directs AY = new Directs(cords[4] - cords[0], cords[5] - cords[1]);
		int len = src.length;
		len >>= 1;
		int p;
		float a, b;
		double ana, disa;
		float cenx = cords[0];
		float ceny = cords[1];
		for (int i = 0; i < len; i++) {
			p = i << 1;
			a = src[p];
			b = src[p + 1];
			Directs da = new Directs(a - cenx, b - ceny);
			ana = AX.getAngle(da);
			disa = AY.getDistance(cenx, ceny, a, b);
			if (ana > Math.PI / 2) {
				disa = -disa;
			}
			src[p] = (float) disa;

			ana = AY.getAngle(da);
			disa = AX.getDistance(cenx, ceny, a, b);
			if (ana > (Math.PI / 2)) {
				disa = -disa;
			}
			src[p + 1] = (float) disa;

		}
	}

	/**
	 * 在中心确定了的情况下得到点相对于 AX 方向的带符号距离。
	 */
	private float getCordAlias(Directs AX, float cenx, float ceny, float x,
			float y) {

		Directs da = new Directs(x - cenx, y - ceny);
		double ana = AX.getAngle(da);
		double disa = AX.getDistance(cenx, ceny, x, y);
		if (ana >= Math.PI / 2) {
			disa = -disa;
		}
		return (float) disa;

	}

	class Directs {

		float dirX, dirY;

		public Directs(float x, float y) {
			dirX = x;
			dirY = y;
		}

		/**
		 * Perpendicular distance from (x, y) to the line through (crsx, crsy) along this
		 * direction.
		 */
		public double getDistance(float crsx, float crsy, float x, float y) {
			double c = dirX * crsy - dirY * crsx;
			double ma = Math.abs(dirY * x - dirX * y + c);
			double mb = getLength();
			return ma / mb;
		}

		public double getAngle(Directs da) {
			double ma = da.dirX * dirX + da.dirY * dirY;
			double mb = getLength() * da.getLength();
			return Math.acos(ma / mb);
		}

		public double getLength() {
			return Math.sqrt(dirX * dirX + dirY * dirY);
		}

	}

}
