package com.torrerio.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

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
	}
}
