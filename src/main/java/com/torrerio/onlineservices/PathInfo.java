/*
 * One segment of a planned route: a location, the next direction as an integer code, a length and
 * the road name.
 */
package com.torrerio.onlineservices;

import com.torrerio.data.Point2D;

/**
 * 路径规划分段信息
 */
public class PathInfo {
	private Point2D corressLocation;
	/**
	 * Kept as the raw integer it is given.
	 */
	private int nextDirection;
	/**
	 * Stays 0 until it is set.
	 */
	private double length;
	private String roadName;

	public Point2D getCorressLocation() {
		return corressLocation;
	}

	public void setCorressLocation(Point2D corressLocation) {
		this.corressLocation = corressLocation;
	}

	public int getNextDirection() {
		return nextDirection;
	}

	public void setNextDirection(int nextDirection) {
		this.nextDirection = nextDirection;
	}

	public double getLength() {
		return length;
	}

	public void setLength(double length) {
		this.length = length;
	}

	public String getRoadName() {
		return roadName;
	}

	public void setRoadName(String roadName) {
		this.roadName = roadName;
	}
}
