package com.torrerio.services;

import com.torrerio.data.Geometry;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 要素: field names and values with a geometry, as the server's feature JSON.
 */
public class Feature {
	private final String[] fieldNames;
	private final String[] fieldValues;
	private final Geometry geometry;

	/**
	 * The geometry is held, not copied.
	 */
	public Feature(String[] fieldNames, String[] fieldValues, Geometry geometry) {
		// The arrays are kept as given too; the name at each index pairs with the value at the
		// same index.
		this.fieldNames = fieldNames;
		this.fieldValues = fieldValues;
		this.geometry = geometry;
	}

	public Geometry getGeometry() {
		return geometry;
	}

	/**
	 * @return {"fieldNames":[..],"fieldValues":[..],"geometry":{..}}, without geometry when it
	 *         is null
	 */
	public String toJson() {
		try {
			JSONObject json = new JSONObject();
			// A null fieldNames or fieldValues makes Arrays.asList throw NullPointerException.
			json.put("fieldNames", new JSONArray(Arrays.asList(fieldNames)));
			json.put("fieldValues", new JSONArray(Arrays.asList(fieldValues)));
			if (geometry != null) {
				// The geometry's own JSON text is reparsed so it nests as an object, not as a
				// string.
				json.put("geometry", new JSONObject(geometry.toJson()));
			}
			return json.toString();
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}
}
