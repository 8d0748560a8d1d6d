package com.torrerio.onlineservices;

/**
 * 坐标类型, sent to the cloud services by its value
 */
public enum CoordinateType {
	NAVINFO_AMAP_LONGITUDE_LATITUDE(0), NAVINFO_AMAP_MERCATOR(1);

	private final int value;

	/**
	 * Values 0 and 1 follow declaration order, the same as ordinal().
	 */
	CoordinateType(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}
}
