/*
 * Immutable axis-aligned rectangle given by its lower-left and upper-right corners.
 */
package com.torrerio.data;

/**
 * 二维矩形
 */
public class Rectangle2D {
	private final double left;
	private final double bottom;
	private final double right;
	private final double top;

	public Rectangle2D(double left, double bottom, double right, double top) {
		this.left = left;
		this.bottom = bottom;
		this.right = right;
		this.top = top;
	}

	public String toJson() {
		// (0, 1, 2, 3) gives leftBottom x 0.0, y 1.0 and rightTop x 2.0, y 3.0, with doubles
		// printed by string concatenation.
		return "{\"leftBottom\":{\"x\":" + left + ",\"y\":" + bottom + "},\"rightTop\":{\"x\":" + right + ",\"y\":" + top + "}}";
	}
}
