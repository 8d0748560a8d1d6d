/*
 * Address-matching request: a landmark and city to search, a cap on results, and the coordinate
 * type for answers.
 */
package com.torrerio.onlineservices;

/**
 * 地址匹配参数
 */
public class GeocodingParameter {
	private String landmark;
	private String city;
	/**
	 * Defaults to 10 results; the setter takes any int without checking it.
	 */
	private int maxResult = 10;
	/**
	 * Answers default to the longitude-latitude coordinate type, whose value is 0.
	 */
	private CoordinateType coordinateType = CoordinateType.NAVINFO_AMAP_LONGITUDE_LATITUDE;

	public String getLandmark() {
		return landmark;
	}

	public void setLandmark(String landmark) {
		this.landmark = landmark;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public int getMaxResult() {
		return maxResult;
	}

	public void setMaxResult(int maxResult) {
		this.maxResult = maxResult;
	}

	public CoordinateType getCoordinateType() {
		return coordinateType;
	}

	public void setCoordinateType(CoordinateType coordinateType) {
		this.coordinateType = coordinateType;
	}
}
