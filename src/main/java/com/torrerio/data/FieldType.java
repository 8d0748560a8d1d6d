/*
 * Field value types; Recordset.setFieldValue converts numbers and text to match them.
 */
package com.torrerio.data;

public enum FieldType {
	BOOLEAN, BYTE, CHAR, DATETIME, DOUBLE, INT16, INT32, INT64, SINGLE, TEXT, WTEXT;

	/**
	 * 按名称取枚举值
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static Object parse(Class type, String name) {
		// Throws IllegalArgumentException when the name is not a constant of the given enum.
		return Enum.valueOf(type, name);
	}
}
