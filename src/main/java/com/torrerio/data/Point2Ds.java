package com.torrerio.data;

import java.util.ArrayList;
import java.util.List;

/**
 * 二维点集合
 */
public class Point2Ds {
	private final List<Point2D> points = new ArrayList<Point2D>();

	/**
	 * Keeps a copy of the point, so a caller may reuse one Point2D for every add.
	 */
	public int add(Point2D point) {
		points.add(new Point2D(point.getX(), point.getY()));
		return points.size() - 1;
	}

	public int getCount() {
		return points.size();
	}

	/**
	 * Returns the stored point, not a copy.
	 */
	public Point2D getItem(int index) {
		return points.get(index);
	}
}
