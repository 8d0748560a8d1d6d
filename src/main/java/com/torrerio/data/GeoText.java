/*
 * Text geometry tagged TEXT in its JSON; it starts with no parts.
 */
package com.torrerio.data;

/**
 * 文本几何对象
 */
public class GeoText extends Geometry {

	public GeoText() {
		super("TEXT");
	}
}
