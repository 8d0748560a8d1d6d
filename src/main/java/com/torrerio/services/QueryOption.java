/*
 * What query results carry: attributes, geometry, or both.
 */
package com.torrerio.services;

/**
 * 查询结果包含的内容
 */
public enum QueryOption {
	ATTRIBUTE, GEOMETRY, ATTRIBUTEANDGEOMETRY
}
