package com.torrerio.data;

import java.util.ArrayList;
import java.util.List;

/**
 * 记录集: walks the rows that were chosen when it was made, starting on the first. Edits are
 * written to the dataset at once.
 */
public class Recordset {
	private final DatasetVector dataset;
	private final FieldInfos fieldInfos;
	/**
	 * Adding or deleting through this recordset also changes the dataset, because addNew and
	 * deleteAll write to both lists.
	 */
	private List<DatasetVector.Row> rows;
	/**
	 * Ranges from 0 to rows.size(), which means EOF.
	 */
	private int cursor = 0;
	private final BatchEditor batch = new BatchEditor();

	/**
	 * Groups edits; as each edit is written at once, update has nothing left to write.
	 */
	public class BatchEditor {
		public void begin() {
		}

		public void update() {
		}
	}

	Recordset(DatasetVector dataset, FieldInfos fieldInfos, List<DatasetVector.Row> rows) {
		this.dataset = dataset;
		this.fieldInfos = fieldInfos;
		this.rows = rows;
	}

	public DatasetVector getDataset() {
		return dataset;
	}

	/**
	 * @return a copy of the field list
	 */
	public FieldInfos getFieldInfos() {
		// Changing the returned fields leaves this recordset's fields unchanged.
		FieldInfos copy = new FieldInfos();
		for (int i = 0; i < fieldInfos.getCount(); i++) {
			copy.add(new FieldInfo(fieldInfos.get(i)));
		}
		return copy;
	}

	public int getRecordCount() {
		return rows.size();
	}

	public boolean isEmpty() {
		return rows.isEmpty();
	}

	public boolean isEOF() {
		return cursor >= rows.size();
	}

	public boolean moveFirst() {
		cursor = 0;
		return !rows.isEmpty();
	}

	public boolean moveLast() {
		// On an empty set, the cursor becomes -1 and false is returned.
		cursor = rows.size() - 1;
		return cursor >= 0;
	}

	public boolean moveNext() {
		// Stops at EOF, so repeated calls never pass rows.size().
		if (cursor < rows.size()) {
			cursor++;
		}
		return !isEOF();
	}

	/**
	 * Moves to the row whose SmID is id.
	 */
	public boolean seekID(int id) {
		for (int i = 0; i < rows.size(); i++) {
			// id is boxed to Integer for equals, matching the Integer that addRow stores as SmID.
			if (((Integer) id).equals(rows.get(i).values.get(fieldInfos.get("SmID")))) {
				cursor = i;
				return true;
			}
		}
		return false;
	}

	public Object getFieldValue(String name) {
		return getFieldValue(indexOf(name));
	}

	public Object getFieldValue(int index) {
		// Throws IndexOutOfBoundsException at EOF or for an index past the field count.
		return current().values.get(fieldInfos.get(index));
	}

	/**
	 * @return the value, or 0 when it is null
	 */
	public int getInt32(String name) {
		Object value = getFieldValue(name);
		// A non-numeric value throws ClassCastException; fractions are cut, e.g. 2.9 gives 2.
		return value == null ? 0 : ((Number) value).intValue();
	}

	/**
	 * @return a copy of the current row's geometry, or null
	 */
	public Geometry getGeometry() {
		Geometry geometry = current().geometry;
		// Changes to the copy reach the row only through setGeometry.
		return geometry == null ? null : geometry.clone();
	}

	/**
	 * Appends a row holding a copy of geometry and makes it current; only a TABULAR dataset
	 * takes a row without geometry.
	 */
	public boolean addNew(Geometry geometry) {
		if (geometry == null && dataset.getType() != DatasetType.TABULAR) {
			return false;
		}
		// dataset.addRow also appends the row to the dataset; the clone keeps the caller's
		// geometry separate.
		rows.add(dataset.addRow(geometry == null ? null : geometry.clone()));
		cursor = rows.size() - 1;
		return true;
	}

	/**
	 * Edits need no mode; this only reports whether there is a current row.
	 */
	public boolean edit() {
		return !isEOF();
	}

	/**
	 * Numbers are stored in the field's own type and text fields hold text.
	 */
	public boolean setFieldValue(String name, Object value) {
		FieldInfo info = fieldInfos.get(name);
		// An unknown field or EOF returns false instead of throwing.
		if (info == null || isEOF()) {
			return false;
		}
		// Example: 3.7 on an INT32 field stores 3; 5 on a TEXT field stores "5".
		current().values.put(info, convert(info.getType(), value));
		return true;
	}

	public boolean setGeometry(Geometry geometry) {
		// At EOF, current() throws IndexOutOfBoundsException.
		current().geometry = geometry == null ? null : geometry.clone();
		return true;
	}

	/**
	 * Edits are already in the dataset, so there is nothing to write.
	 */
	public boolean update() {
		return true;
	}

	/**
	 * Removes this recordset's rows from the dataset.
	 */
	public boolean deleteAll() {
		// Row has no equals, so only the same Row objects are removed from the dataset.
		dataset.rows.removeAll(rows);
		rows.clear();
		return true;
	}

	public BatchEditor getBatch() {
		return batch;
	}

	public void close() {
		// Only this recordset's list is replaced; the dataset keeps its rows.
		rows = new ArrayList<DatasetVector.Row>();
	}

	public void dispose() {
		close();
	}

	private int indexOf(String name) {
		// Names match ignoring case; an unknown name throws IllegalArgumentException.
		int index = fieldInfos.indexOf(name);
		if (index < 0) {
			throw new IllegalArgumentException("No field named " + name);
		}
		return index;
	}

	private DatasetVector.Row current() {
		if (isEOF()) {
			throw new IndexOutOfBoundsException("The recordset is at its end");
		}
		return rows.get(cursor);
	}

	private static Object convert(FieldType type, Object value) {
		if (value == null) {
			return null;
		}
		// CHAR, TEXT and WTEXT store toString(), e.g. 12 becomes "12".
		if (type == FieldType.TEXT || type == FieldType.WTEXT || type == FieldType.CHAR) {
			return value.toString();
		}
		// A non-number goes into a numeric field unchanged, e.g. a String into INT32.
		if (!(value instanceof Number)) {
			return value;
		}
		Number number = (Number) value;
		// Narrowing follows Java's primitive conversions: 70000 into INT16 stores 4464, and 3.9
		// into INT32 stores 3.
		switch (type) {
		case INT16:
			return number.shortValue();
		case INT32:
			return number.intValue();
		case INT64:
			return number.longValue();
		case SINGLE:
			return number.floatValue();
		case DOUBLE:
			return number.doubleValue();
		// BOOLEAN, BYTE and DATETIME keep the number as given.
		default:
			return value;
		}
	}
}
