/*
 * Tests a Recordset's attribute filtering, aggregate result fields, editing and deletion through a
 * query result, and adding rows without geometry. Each test builds its dataset afresh in a new
 * Datasource through places(). count() wraps a query that has only an attribute filter and returns
 * its row count, so each filter is checked against the populations passed to places().
 */
package com.torrerio.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RecordsetTest {

	/**
	 * Builds a point dataset with one INT32 field, Pop, and one row per population, the i-th at
	 * (i, i). The later tests rely on these rows taking SmIDs 1, 2, 3 in order.
	 */
	private static DatasetVector places(int... pops) {
		DatasetVector places = new Datasource().getDatasets().create("Places", DatasetType.POINT);
		FieldInfo pop = new FieldInfo();
		pop.setName("Pop");
		pop.setType(FieldType.INT32);
		places.getFieldInfos().add(pop);
		Recordset rs = places.getRecordset(false, CursorType.DYNAMIC);
		for (int i = 0; i < pops.length; i++) {
			rs.addNew(new GeoPoint(i, i));
			// The value is written through "POP", so field names are expected to match regardless
			// of case; the long cast feeds an INT32 field.
			rs.setFieldValue("POP", (long) pops[i]);
		}
		return places;
	}

	private static int count(DatasetVector dataset, String filter) {
		QueryParameter parameter = new QueryParameter();
		parameter.setAttributeFilter(filter);
		return dataset.query(parameter).getRecordCount();
	}

	@Test
	public void filtersByEachComparison() {
		// With 10, 20 and 30, both == and = select only 20, while <>, <= and >= each keep two
		// rows. An empty filter matches all three. SmUserID==0 matching every row means rows added
		// without setting SmUserID hold 0.
		DatasetVector places = places(10, 20, 30);
		assertEquals(1, count(places, "Pop==20"));
		assertEquals(1, count(places, "Pop = 20"));
		assertEquals(2, count(places, "Pop <> 20"));
		assertEquals(1, count(places, "Pop < 20"));
		assertEquals(2, count(places, "Pop<=20"));
		assertEquals(1, count(places, "Pop > 20"));
		assertEquals(2, count(places, "Pop >= 20"));
		assertEquals(3, count(places, "SmUserID==0"));
		assertEquals(3, count(places, ""));
	}

	@Test
	public void givesTheMaximumAsOneRow() {
		// A result field written as an aggregate expression yields one row, read back under that
		// same expression as its field name; the maximum of 10, 30 and 20 is 30.
		QueryParameter parameter = new QueryParameter();
		parameter.setResultFields(new String[] { "MAX(Pop)" });
		Recordset max = places(10, 30, 20).query(parameter);
		assertEquals(1, max.getRecordCount());
		assertEquals(30, max.getInt32("MAX(Pop)"));
	}

	@Test
	public void keepsTheRowsItWasMadeWithAndEditsThem() {
		DatasetVector places = places(10, 20, 30);
		QueryParameter parameter = new QueryParameter();
		parameter.setAttributeFilter("Pop < 25");
		Recordset small = places.query(parameter);
		// Pop < 25 selects SmIDs 1 and 2. After this edit SmID 2 holds 99, which no longer meets
		// the filter, yet the count stays 2, so the result keeps the rows it was built with and
		// does not filter again.
		assertTrue(small.seekID(2));
		small.setFieldValue("Pop", 99);
		assertEquals(2, small.getRecordCount());
		assertEquals(99, small.getInt32("Pop"));

		small.moveFirst();
		// Disposing one returned geometry leaves the next getGeometry() readable with x 0, so each
		// call is expected to hand out its own object.
		small.getGeometry().dispose();
		assertEquals(0.0, ((GeoPoint) small.getGeometry()).getX(), 0);
		// deleteAll on the query result removes only its two rows from the dataset, leaving SmID
		// 3, whose Pop is 30.
		small.deleteAll();
		Recordset left = places.getRecordset(false, CursorType.DYNAMIC);
		assertEquals(1, left.getRecordCount());
		assertEquals(3, left.getInt32("SmID"));
	}

	@Test
	public void addsARowWithoutGeometryOnlyToATable() {
		// A point dataset refuses a row with null geometry, returning false and staying empty,
		// while a tabular dataset accepts it and numbers it SmID 1.
		Datasource datasource = new Datasource();
		Recordset points = datasource.getDatasets().create("Points", DatasetType.POINT).getRecordset(true, CursorType.DYNAMIC);
		assertFalse(points.addNew(null));
		assertTrue(points.isEmpty());
		Recordset table = datasource.getDatasets().create("Table", DatasetType.TABULAR).getRecordset(true, CursorType.DYNAMIC);
		assertTrue(table.addNew(null));
		assertEquals(1, table.getInt32("SmID"));
	}
}
