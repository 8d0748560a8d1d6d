/*
 * Spatial relations a query may test: none, containment or intersection.
 */
package com.torrerio.data;

public enum SpatialQueryMode {
	NONE, CONTAIN, INTERSECT
}
