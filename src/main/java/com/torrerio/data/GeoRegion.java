package com.torrerio.data;

/**
 * 面几何对象
 */
public class GeoRegion extends Geometry {

	public GeoRegion() {
		super("REGION");
	}

	/**
	 * Adds a copy of the points as a new part.
	 */
	public int addPart(Point2Ds points) {
		// Returns the new part's index, counting from 0.
		return addPoints(points);
	}

	/**
	 * Returns the stored part, not a copy.
	 */
	public Point2Ds getPart(int index) {
		return parts.get(index);
	}
}
