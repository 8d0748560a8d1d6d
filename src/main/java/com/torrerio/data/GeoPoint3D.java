/*
 * Point geometry tagged POINT3D in its JSON; it starts with no parts.
 */
package com.torrerio.data;

/**
 * 三维点几何对象
 */
public class GeoPoint3D extends Geometry {

	public GeoPoint3D() {
		super("POINT3D");
	}
}
