/*
 * Point geometry held as one part with a single point.
 */
package com.torrerio.data;

/**
 * 点几何对象
 */
public class GeoPoint extends Geometry {

	public GeoPoint() {
		// The default point sits at the origin.
		this(0, 0);
	}

	public GeoPoint(double x, double y) {
		super("POINT");
		Point2Ds point = new Point2Ds();
		point.add(new Point2D(x, y));
		parts.add(point);
	}

	public double getX() {
		// Reads the first point of the first part.
		return parts.get(0).getItem(0).getX();
	}

	public double getY() {
		return parts.get(0).getItem(0).getY();
	}
}
