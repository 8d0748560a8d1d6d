/*
 * Projection kinds: non-earth, or earth longitude and latitude.
 */
package com.torrerio.data;

public enum PrjCoordSysType {
	PCS_NON_EARTH, PCS_EARTH_LONGITUDE_LATITUDE
}
