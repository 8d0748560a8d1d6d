/*
 * Region geometry tagged REGION3D in its JSON; it starts with no parts.
 */
package com.torrerio.data;

/**
 * 三维面几何对象
 */
public class GeoRegion3D extends Geometry {

	public GeoRegion3D() {
		super("REGION3D");
	}
}
