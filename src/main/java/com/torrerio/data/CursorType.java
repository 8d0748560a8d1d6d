/*
 * Two cursor kinds that recordset requests and query parameters accept.
 */
package com.torrerio.data;

public enum CursorType {
	DYNAMIC, STATIC
}
