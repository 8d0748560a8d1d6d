/*
 * Keeps a vector dataset in memory as a list of rows, each mapping FieldInfo objects to values and
 * carrying one geometry. New rows come from addRow, which stamps the next SmID and a zero
 * SmUserID. Recordsets from getRecordset and query hold their own lists of the same Row objects,
 * so edits made through a recordset change the dataset's rows. query keeps the rows that pass a
 * single comparison and can reduce them to one synthetic MAX row.
 */
package com.torrerio.data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 矢量数据集: rows of field values and a geometry, each numbered by SmID from 1.
 */
public class DatasetVector extends Dataset {
	/**
	 * Captures field, operator and value, and drops single quotes around the value, so "Name =
	 * 'a'" gives Name, = and a; == is listed before = so it is not split.
	 */
	private static final Pattern FILTER = Pattern.compile("\\s*(\\w+)\\s*(==|=|<>|>=|<=|<|>)\\s*'?(.*?)'?\\s*");
	private static final Pattern MAX = Pattern.compile("MAX\\((\\w+)\\)", Pattern.CASE_INSENSITIVE);

	static class Row {
		/**
		 * Keys are FieldInfo objects and FieldInfo does not override equals, so a value is found
		 * only through the same FieldInfo object that stored it.
		 */
		final Map<FieldInfo, Object> values = new HashMap<FieldInfo, Object>();
		Geometry geometry;
	}

	private final FieldInfos fieldInfos = new FieldInfos();
	/**
	 * Package-visible so Recordset.deleteAll can remove rows from it directly.
	 */
	final List<Row> rows = new ArrayList<Row>();
	/**
	 * Next SmID to hand out; nothing lowers it, so numbers of deleted rows are not handed out
	 * again.
	 */
	private int nextID = 1;

	DatasetVector(Datasource datasource, String name, DatasetType type) {
		super(datasource, name, type);
		// Every dataset starts with these two INT32 system fields, at index 0 and 1.
		for (String system : new String[] { "SmID", "SmUserID" }) {
			FieldInfo info = new FieldInfo();
			info.setName(system);
			info.setType(FieldType.INT32);
			fieldInfos.add(info);
		}
	}

	/**
	 * @return the dataset's own field list: a field added to it is added to the dataset
	 */
	public FieldInfos getFieldInfos() {
		return fieldInfos;
	}

	public Recordset getRecordset(boolean isEmpty, CursorType type) {
		return new Recordset(this, fieldInfos, isEmpty ? new ArrayList<Row>() : new ArrayList<Row>(rows));
	}

	/**
	 * @return the rows that pass the attribute filter, or, for a result field "MAX(Field)", one
	 *         row whose field of that name holds the largest value among them
	 */
	public Recordset query(QueryParameter parameter) {
		List<Row> matched = new ArrayList<Row>();
		for (Row row : rows) {
			if (accepts(row, parameter.attributeFilter)) {
				matched.add(row);
			}
		}
		String[] fields = parameter.resultFields;
		// Only the first result field is examined; a null or empty array returns the plain
		// matches.
		Matcher max = fields == null || fields.length == 0 ? null : MAX.matcher(fields[0]);
		if (max == null || !max.matches()) {
			return new Recordset(this, fieldInfos, matched);
		}
		// An unknown field name leaves source null, and copying it on the next line then throws
		// NullPointerException.
		FieldInfo source = fieldInfos.get(max.group(1));
		FieldInfo result = new FieldInfo(source);
		// The result field is named after the whole expression, so it is read back as
		// getFieldValue("MAX(SmID)"), with the name matched ignoring case.
		result.setName(fields[0]);
		Row row = new Row();
		for (Row candidate : matched) {
			Object value = candidate.values.get(source);
			Object largest = row.values.get(result);
			// Keeps the larger value each time: matched SmIDs 1, 2 and 3 leave 3; with no match
			// the row holds no value, and Recordset.getInt32 then reads 0.
			if (value != null && (largest == null || compare(value, largest.toString()) > 0)) {
				row.values.put(result, value);
			}
		}
		FieldInfos resultInfos = new FieldInfos();
		resultInfos.add(result);
		List<Row> single = new ArrayList<Row>();
		single.add(row);
		return new Recordset(this, resultInfos, single);
	}

	Row addRow(Geometry geometry) {
		Row row = new Row();
		row.geometry = geometry;
		// nextID is stored and then incremented, so the first row gets 1 and the second 2.
		row.values.put(fieldInfos.get("SmID"), nextID++);
		row.values.put(fieldInfos.get("SmUserID"), 0);
		rows.add(row);
		return row;
	}

	private boolean accepts(Row row, String filter) {
		if (filter == null || filter.trim().isEmpty()) {
			return true;
		}
		Matcher m = FILTER.matcher(filter);
		// A filter that is not one comparison, or that names an unknown field, throws rather than
		// matching nothing.
		if (!m.matches() || fieldInfos.get(m.group(1)) == null) {
			throw new IllegalArgumentException("Unsupported filter: " + filter);
		}
		Object value = row.values.get(fieldInfos.get(m.group(1)));
		// A row without a value for the field fails every operator, including <>.
		if (value == null) {
			return false;
		}
		int c = compare(value, m.group(3));
		// Both == and = fall through to the default equality case.
		switch (m.group(2)) {
		case "<>":
			return c != 0;
		case "<":
			return c < 0;
		case ">":
			return c > 0;
		case "<=":
			return c <= 0;
		case ">=":
			return c >= 0;
		default:
			return c == 0;
		}
	}

	private static int compare(Object value, String text) {
		if (value instanceof Number) {
			// Numbers compare as doubles, so SmID 10 is greater than '9'; a value text that is not
			// a number throws NumberFormatException.
			return Double.compare(((Number) value).doubleValue(), Double.parseDouble(text));
		}
		// Other values compare as strings by character code, where "10" sorts before "9".
		return value.toString().compareTo(text);
	}
}
