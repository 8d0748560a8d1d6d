/*
 * Line geometry tagged LINE3D in its JSON; it starts with no parts.
 */
package com.torrerio.data;

/**
 * 三维线几何对象
 */
public class GeoLine3D extends Geometry {

	public GeoLine3D() {
		super("LINE3D");
	}
}
