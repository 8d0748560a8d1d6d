package com.torrerio.onlineservices;

/**
 * 路径规划方式: shortest, avoiding highways, or recommended
 */
public enum RouteType {
	/**
	 * NavigationOnlineParameter uses MIN_LENGTH unless another type is set.
	 */
	MIN_LENGTH, NO_HIGHWAY, RE_COMMEND
}
