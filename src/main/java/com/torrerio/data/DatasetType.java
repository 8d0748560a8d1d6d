/*
 * Kinds of dataset; only TABULAR lets a recordset add a row without geometry.
 */
package com.torrerio.data;

public enum DatasetType {
	POINT, LINE, REGION, TEXT, CAD, IMAGE, NETWORK, TABULAR, GRID, POINT3D, LINE3D, REGION3D
}
