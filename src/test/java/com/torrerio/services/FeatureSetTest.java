/*
 * Checks FeatureSet as a cursor over features copied from a Recordset. fromRecordset loads the
 * fields, geometries and IDs; typed getters and setters act on the current feature; and
 * toRecordset writes every feature into another dataset, adding the fields it lacks.
 */
package com.torrerio.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.torrerio.data.CursorType;
import com.torrerio.data.DatasetType;
import com.torrerio.data.DatasetVector;
import com.torrerio.data.Datasource;
import com.torrerio.data.FieldInfo;
import com.torrerio.data.FieldType;
import com.torrerio.data.FieldInfos;
import com.torrerio.data.GeoPoint;
import com.torrerio.data.Recordset;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FeatureSetTest {

	@Test
	public void convertsBetweenRecordsetAndFeatureSet() {
		Datasource datasource = new Datasource();
		DatasetVector source = datasource.getDatasets().create("Cities", DatasetType.POINT);
		FieldInfo name = new FieldInfo();
		name.setName("Name");
		// The type of Name is never set, yet the copied field is expected to be TEXT; looking it
		// up as "NAME" relies on case-insensitive names.
		source.getFieldInfos().add(name);
		Recordset rs = source.getRecordset(false, CursorType.DYNAMIC);
		rs.addNew(new GeoPoint(1, 2));
		rs.setFieldValue("Name", "Ash");
		rs.addNew(new GeoPoint(3, 4));
		rs.setFieldValue("Name", "Elm");

		FeatureSet fs = new FeatureSet(new FieldInfos());
		fs.fromRecordset(rs);
		assertEquals(2, fs.getFeatureCount());
		assertEquals(1, fs.getID());
		assertEquals("Ash", fs.getString("Name"));
		fs.moveNext();
		fs.setString("Name", "Oak");

		DatasetVector target = datasource.getDatasets().create("Copy", DatasetType.POINT);
		// The target has no Name field, so toRecordset is expected to add one and then write both
		// features, including the edit to the second.
		fs.toRecordset(target.getRecordset(false, CursorType.DYNAMIC));

		assertEquals(FieldType.TEXT, target.getFieldInfos().get("NAME").getType());
		Recordset copy = target.getRecordset(false, CursorType.DYNAMIC);
		assertEquals(2, copy.getRecordCount());
		assertEquals("Ash", copy.getFieldValue("Name"));
		assertEquals(2.0, ((GeoPoint) copy.getGeometry()).getY(), 0);
		copy.moveNext();
		assertEquals("Oak", copy.getFieldValue("Name"));
		assertEquals(3.0, ((GeoPoint) copy.getGeometry()).getX(), 0);
		assertFalse(copy.moveNext());

		DatasetVector notes = datasource.getDatasets().create("Notes", DatasetType.TABULAR);
		// The same FieldInfo is reused on a tabular dataset. Reloading fs replaces its features
		// with one row that has no geometry, and writing that row to another table is expected to
		// succeed.
		notes.getFieldInfos().add(name);
		rs = notes.getRecordset(false, CursorType.DYNAMIC);
		rs.addNew(null);
		rs.setFieldValue("Name", "Ash");
		fs.fromRecordset(rs);
		target = datasource.getDatasets().create("NotesCopy", DatasetType.TABULAR);
		assertTrue(fs.toRecordset(target.getRecordset(false, CursorType.DYNAMIC)));
		assertEquals("Ash", target.getRecordset(false, CursorType.DYNAMIC).getFieldValue("Name"));
	}

	@Test
	public void readsAndEditsAFeatureSet() {
		DatasetVector places = new Datasource().getDatasets().create("Places", DatasetType.POINT);
		FieldInfo area = new FieldInfo();
		area.setName("Area");
		area.setType(FieldType.DOUBLE);
		places.getFieldInfos().add(area);
		Recordset rs = places.getRecordset(false, CursorType.DYNAMIC);
		for (int i = 1; i <= 3; i++) {
			rs.addNew(new GeoPoint(i, 0));
			rs.setFieldValue("Area", i * 1.5);
		}
		FeatureSet fs = new FeatureSet(new FieldInfos());
		fs.fromRecordset(rs);

		// isBOF holds while the cursor is on the first feature, whose Area of 1.5 is readable.
		assertTrue(fs.isBOF());
		assertEquals(1.5, fs.getDouble("Area"), 0);
		fs.setDouble("Area", 9.0);
		assertEquals(9.0, fs.getDouble("Area"), 0);
		// The system field SmUserID can be set through setInt32 and read back under another case.
		fs.setInt32("SmUserID", 7);
		assertEquals(7, fs.getInt32("SMUSERID"));
		try {
			// Setters check the field's type, so text set into a DOUBLE field throws
			// IllegalArgumentException.
			fs.setString("Area", "wide");
			fail("A text was set into a DOUBLE field");
		} catch (IllegalArgumentException expected) {
		}

		fs.moveLast();
		assertEquals(3, fs.getID());
		fs.movePrev();
		assertEquals(2.0, ((GeoPoint) fs.getGeometry()).getX(), 0);
		fs.moveNext();
		// From ID 2, the first moveNext reaches ID 3 and the second passes the end, after which
		// moveNext returns false.
		fs.moveNext();
		assertTrue(fs.isEOF());
		assertFalse(fs.moveNext());

		fs.moveFirst();
		// Deleting the current feature moves the cursor on to the next one, ID 2.
		assertTrue(fs.delete());
		assertEquals(2, fs.getFeatureCount());
		assertEquals(2, fs.getID());
		fs.deleteAll();
		assertEquals(0, fs.getFeatureCount());
	}
}
