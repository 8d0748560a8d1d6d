/*
 * Holds the settings of a query and turns them into the JSON request body through toJson. The
 * setters store values with few checks. toJson calls buildQueryParamsJson, which calls
 * buildOptionsJson, and each level wraps the one below: the options become the single entry of
 * queryParams, and queryParameters sits beside bounds, spatialQueryMode and distance. Strings pass
 * through quote. The JSON is built by string concatenation, except where a JSONObject adds the
 * layer name.
 */
package com.torrerio.services;

import android.util.Log;

import com.torrerio.data.Geometry;
import com.torrerio.data.Rectangle2D;
import com.torrerio.data.SpatialQueryMode;

import org.json.JSONException;
import org.json.JSONObject;

public class ServiceQueryParameter {
	private String queryMapName = "";
	private String queryServiceName = "";
	private int queryRecordStart = 0;
	/**
	 * Sent as expectCount; 10 unless changed.
	 */
	private int expectRecordCount = 10;
	private Geometry queryGeometry = null;
	private QueryOption queryOption = QueryOption.ATTRIBUTE;
	private String queryLayerName = "";
	/**
	 * -1 means no distance has been set; the setter ignores negatives, so once set the value
	 * cannot return to -1.
	 */
	private double queryDistance = -1;
	private Rectangle2D queryBounds = null;
	/**
	 * Sent as spatialQueryMode; its setter refuses null, so toJson can always call toString on it.
	 */
	private SpatialQueryMode spatialQueryMode = SpatialQueryMode.NONE;;
	// Filter expression
	private String attributeFilter = "";
	// Group by field expression
	String[] groupBy;
	// Sort by field expression
	String[] orderBy;
	// Results field, returns all fields if leave it not set
	String[] resultFields;

	public String getQueryMapName() {
		return queryMapName;
	}

	public void setQueryMapName(String queryMapName) {
		this.queryMapName = queryMapName;
	}

	public String getQueryServiceName() {
		return queryServiceName;
	}

	public void setQueryServiceName(String queryServiceName) {
		this.queryServiceName = queryServiceName;
	}

	public int getQueryRecordStart() {
		return queryRecordStart;
	}

	public void setQueryRecordStart(int queryRecordStart) {
		this.queryRecordStart = queryRecordStart;
	}

	public int getExpectRecordCount() {
		return expectRecordCount;
	}

	public void setExpectRecordCount(int expectRecordCount) {
		this.expectRecordCount = expectRecordCount;
	}

	public void setQueryDistance(double distance) {
		if (distance >= 0)
			queryDistance = distance;
	}

	public double getQueryDistance() {
		return queryDistance;
	}

	/**
	 * Null is ignored, so a geometry once set cannot be cleared here.
	 */
	public void setQueryGeomety(Geometry geometry) {
		if (geometry != null)
			queryGeometry = geometry;
	}

	public Geometry getQueryGeomety() {
		return queryGeometry;
	}

	public QueryOption getQueryOption() {
		return queryOption;
	}

	public void setQueryOption(QueryOption queryOption) {
		this.queryOption = queryOption;
	}

	public String getQueryLayerName() {
		return queryLayerName;
	}

	public void setQueryLayerName(String queryLayerName) {
		this.queryLayerName = queryLayerName;
	}

	/**
	 * Null is allowed and leaves bounds out of toJson.
	 */
	public void setQueryBounds(Rectangle2D rect) {
		queryBounds = rect;
	}

	public Rectangle2D getQueryBounds() {
		return queryBounds;
	}

	/**
	 * 获取空间查询模式
	 * 
	 * @return
	 */
	public SpatialQueryMode getSpatialQueryMode() {
		return spatialQueryMode;
	}

	/**
	 * 设置空间查询模式
	 */
	public void setSpatialQueryMode(SpatialQueryMode mode) {
		if (mode == null) {
			throw new NullPointerException("value");
		}
		this.spatialQueryMode = mode;
	}

	/**
	 * 获取用于过滤查询结果的查询语句。
	 * 
	 * @return
	 */
	public String getAttributeFilter() {
		return attributeFilter;
	}

	/**
	 * 设置用于过滤查询结果的查询语句。
	 * 
	 * @param attributeFilter
	 */
	public void setAttributeFilter(String attributeFilter) {
		this.attributeFilter = attributeFilter;
	}

	/**
	 * 获取查询结果的排序字段。
	 * 
	 * @return
	 */
	public String[] getOrderBy() {
		return orderBy;
	}

	/**
	 * 设置查询结果的排序字段。
	 * 
	 * @param orderBy
	 */
	public void setOrderBy(String[] orderBy) {
		this.orderBy = orderBy;
	}

	/**
	 * 获取查询结果的分组字段
	 * 
	 * @return
	 */
	public String[] getGroupBy() {
		return groupBy;
	}

	/**
	 * 设置查询结果的分组字段
	 * 
	 * @param groupBy
	 */
	public void setGroupBy(String[] groupBy) {
		this.groupBy = groupBy;
	}

	/**
	 * 获取用作返回查询结果的属性字段列表
	 * 
	 * @return
	 */
	public String[] getResultFields() {
		return resultFields;
	}

	/**
	 * 设置用作返回查询结果的属性字段列表
	 * 
	 * @param fields
	 */
	public void setResultFields(String[] fields) {
		this.resultFields = fields;
	}

	/**
	 * With the defaults and no bounds this yields { "queryParameters" :{...}, "spatialQueryMode"
	 * :"NONE", "distance" :-1.0}.
	 */
	public String toJson() {
		StringBuilder jsonBuilder = new StringBuilder();
		jsonBuilder.append("{");

		String queryParamsJson = buildQueryParamsJson();
		jsonBuilder.append(" \"queryParameters\" :" + queryParamsJson + ",");

		if (getQueryBounds() != null) {
			jsonBuilder
					.append(" \"bounds\" :" + getQueryBounds().toJson() + ",");
		}
		String queryMode = "\"" + getSpatialQueryMode().toString() + "\"";
		jsonBuilder.append(" \"spatialQueryMode\" :" + queryMode + ",");

		// distance is always written last, without a trailing comma, so the object closes
		// correctly.
		jsonBuilder.append(" \"distance\" :" + queryDistance);
		jsonBuilder.append("}");
		return jsonBuilder.toString();
	}

	private String buildQueryParamsJson() {
		StringBuilder builder = new StringBuilder();
		builder.append("{");
		try {
			// The options string is parsed into a JSONObject so the layer name can be added as
			// "name"; if parsing fails, queryParams is left out and the other fields are still
			// written.
			JSONObject paramObject = new JSONObject(buildOptionsJson());
			paramObject.put("name", this.queryLayerName);
			builder.append(" \"queryParams\" :[" + paramObject.toString()
					+ "],");
		} catch (JSONException e) {
			Log.e("QueryService", "转换查询参数时发生错误");
		}
		builder.append(" \"expectCount\" :" + this.expectRecordCount + ",");
		// Always 100, whatever the other settings.
		builder.append(" \"resampleExpectCount\" :100,");
		builder.append(" \"queryOption\" :" + "\"" + queryOption.toString()
				+ "\"" + ",");
		builder.append(" \"startRecord\" :" + this.queryRecordStart);
		builder.append("}");
		return builder.toString();
	}

	/**
	 * attributeFilter is always written; groupBy, orderBy and fields only when their arrays are
	 * non-null and non-empty. Example: filter "SmID<10" and orderBy {"SmID"} give {
	 * "attributeFilter" : "SmID<10", "orderBy" : ["SmID"]}.
	 */
	private String buildOptionsJson() {
		StringBuilder builder = new StringBuilder();
		builder.append("{");
		builder.append(" \"attributeFilter\" : "
				+ quote(this.getAttributeFilter()) + ",");
		String groupByJson = "";
		String[] groupBys = this.getGroupBy();
		if (groupBys != null && groupBys.length > 0) {
			// Elements are joined with commas, with none after the last.
			for (int i = 0; i < groupBys.length; i++) {
				groupByJson += quote(groupBys[i]);
				if (i != groupBys.length - 1) {
					groupByJson += ",";
				}
			}
			builder.append(" \"groupBy\" : [" + groupByJson + "],");
		}

		String orderByJson = "";
		String[] orderBys = this.getOrderBy();
		if (orderBys != null && orderBys.length > 0) {
			for (int i = 0; i < orderBys.length; i++) {
				orderByJson += quote(orderBys[i]);
				if (i != orderBys.length - 1) {
					orderByJson += ",";
				}
			}
			builder.append(" \"orderBy\" : [" + orderByJson + "],");
		}

		String fieldsJson = "";
		String[] fields = this.getResultFields();
		if (fields != null && fields.length > 0) {
			for (int i = 0; i < fields.length; i++) {
				fieldsJson += quote(fields[i]);
				if (i != fields.length - 1) {
					fieldsJson += ",";
				}
			}
			builder.append(" \"fields\": [" + fieldsJson + "]");
		}

		// Drops the comma left by whichever entry came last, so the object stays valid JSON
		// whichever arrays are present.
		if (builder.toString().endsWith(",")) {
			builder.deleteCharAt(builder.length() - 1);
		}

		builder.append("}");
		return builder.toString();
	}

	/**
	 * Wraps in double quotes as a JSON string, escaping '"' and '\'; null becomes "null".
	 */
	private String quote(String s) {
		return JSONObject.quote(String.valueOf(s));
	}
}
