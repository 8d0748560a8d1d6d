/*
 * Bundles a coordinate conversion request: an access key, source and target coordinate types, and
 * the points to convert.
 */
package com.torrerio.onlineservices;

import com.torrerio.data.Point2Ds;

/**
 * 坐标转换参数
 */
public class CoordinateConvertParameter {
	private String key;
	private CoordinateType srcCoordinateType;
	private CoordinateType destCoordinateType;
	/**
	 * The point set is held by reference, not copied, so points added to it later are seen by
	 * anyone who reads this parameter.
	 */
	private Point2Ds point2Ds;

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public CoordinateType getSrcCoordinateType() {
		return srcCoordinateType;
	}

	public void setSrcCoordinateType(CoordinateType srcCoordinateType) {
		this.srcCoordinateType = srcCoordinateType;
	}

	public CoordinateType getDestCoordinateType() {
		return destCoordinateType;
	}

	public void setDestCoordinateType(CoordinateType destCoordinateType) {
		this.destCoordinateType = destCoordinateType;
	}

	public Point2Ds getPoint2Ds() {
		return point2Ds;
	}

	public void setPoint2Ds(Point2Ds point2Ds) {
		this.point2Ds = point2Ds;
	}
}
