/*
 * Projection holder whose type is fixed to earth longitude and latitude.
 */
package com.torrerio.data;

/**
 * 投影坐标系
 */
public class PrjCoordSys {
	private final PrjCoordSysType type = PrjCoordSysType.PCS_EARTH_LONGITUDE_LATITUDE;

	public PrjCoordSysType getType() {
		return type;
	}
}
