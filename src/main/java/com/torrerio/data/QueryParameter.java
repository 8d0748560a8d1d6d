package com.torrerio.data;

/**
 * 本地查询参数
 */
public class QueryParameter {
	/**
	 * Package-private so DatasetVector.query reads it; empty matches every row.
	 */
	String attributeFilter = "";
	/**
	 * Null or empty returns every field of the dataset.
	 */
	String[] resultFields = null;
	CursorType cursorType = CursorType.DYNAMIC;

	/**
	 * @param filter one comparison such as "SmUserID==0" or "Name = 'a'", with ==, =, &lt;&gt;,
	 *            &lt;, &gt;, &lt;= or &gt;=; empty for every row
	 */
	public void setAttributeFilter(String filter) {
		this.attributeFilter = filter;
	}

	/**
	 * @param fields a field "MAX(Field)" gives one row that holds the largest value of Field
	 */
	public void setResultFields(String[] fields) {
		this.resultFields = fields;
	}

	public void setCursorType(CursorType cursorType) {
		this.cursorType = cursorType;
	}

	/**
	 * Resets the filter and the fields, but leaves cursorType as it was set.
	 */
	public void dispose() {
		attributeFilter = "";
		resultFields = null;
	}
}
