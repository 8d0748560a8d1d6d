/*
 * Reads a JSON array by index and is made inside the jsonlib package, as SiJsonObject.getJsonArray
 * does.
 */
package com.torrerio.imb.jsonlib;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * JSON array wrapper over org.json; a missing or mistyped item throws IllegalArgumentException.
 */
public class SiJsonArray {
	private JSONArray json;

	SiJsonArray(JSONArray json) {
		this.json = json;
	}

	public SiJsonObject getJsonObject(int index) {
		try {
			// The new wrapper holds the same nested object, so nothing is copied.
			return new SiJsonObject(json.getJSONObject(index));
		} catch (JSONException e) {
			throw new IllegalArgumentException(e.getMessage(), e);
		}
	}

	public String getString(int index) {
		try {
			return json.getString(index);
		} catch (JSONException e) {
			throw new IllegalArgumentException(e.getMessage(), e);
		}
	}

	public int getArraySize() {
		return json.length();
	}

	public void dispose() {
		// After dispose the wrapper holds nothing, and any further call fails with
		// NullPointerException.
		json = null;
	}
}
