/*
 * Ways a service query selects features: SQL, bounds, distance, nearest or spatial.
 */
package com.torrerio.services;

/**
 * 查询方式
 */
public enum QueryMode {
	SqlQuery, BoundsQuery, DistanceQuery, FindNearest, SpatialQuery
}
