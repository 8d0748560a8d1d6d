/*
 * Route-planning request: start and end points, optional pass points, the route preference and the
 * coordinate type of the points.
 */
package com.torrerio.onlineservices;

import com.torrerio.data.Point2D;
import com.torrerio.data.Point2Ds;

/**
 * 路径规划参数
 */
public class NavigationOnlineParameter {
	/**
	 * Start and end stay null until set, and are stored as the given objects.
	 */
	private Point2D startPoint;
	private Point2D endPoint;
	/**
	 * Null until set; the Point2Ds is stored by reference.
	 */
	private Point2Ds passPoints;
	/**
	 * The shortest route is the default.
	 */
	private RouteType routeType = RouteType.MIN_LENGTH;
	/**
	 * Defaults to the longitude-latitude type, whose value is 0.
	 */
	private CoordinateType coordinateType = CoordinateType.NAVINFO_AMAP_LONGITUDE_LATITUDE;

	public Point2D getStartPoint() {
		return startPoint;
	}

	public void setStartPoint(Point2D startPoint) {
		this.startPoint = startPoint;
	}

	public Point2D getEndPoint() {
		return endPoint;
	}

	public void setEndPoint(Point2D endPoint) {
		this.endPoint = endPoint;
	}

	public Point2Ds getPassPoints() {
		return passPoints;
	}

	public void setPassPoints(Point2Ds passPoints) {
		this.passPoints = passPoints;
	}

	public RouteType getRouteType() {
		return routeType;
	}

	public void setRouteType(RouteType routeType) {
		this.routeType = routeType;
	}

	public CoordinateType getCoordinateType() {
		return coordinateType;
	}

	public void setCoordinateType(CoordinateType coordinateType) {
		this.coordinateType = coordinateType;
	}
}
