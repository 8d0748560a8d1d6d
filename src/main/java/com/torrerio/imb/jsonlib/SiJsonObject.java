/*
 * Wraps an org.json object and turns each JSONException into IllegalArgumentException. It is built
 * either from text or from an existing object, and it reads members by name. Nested objects and
 * arrays come back as new wrappers over the same underlying data, so a write through one is seen
 * through the other. put stores JSON text as real structure rather than as a string.
 */
package com.torrerio.imb.jsonlib;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * JSON object wrapper over org.json; a missing or mistyped member throws
 * IllegalArgumentException.
 */
public class SiJsonObject {
	private JSONObject json;

	/**
	 * Text that is not a JSON object, such as an array, throws.
	 */
	public SiJsonObject(String text) {
		try {
			json = new JSONObject(text);
		} catch (JSONException e) {
			throw new IllegalArgumentException(e.getMessage(), e);
		}
	}

	SiJsonObject(JSONObject json) {
		this.json = json;
	}

	/**
	 * A value that is JSON object or array text is put as that object or array, any other as
	 * text.
	 */
	public void put(String name, String value) {
		try {
			Object parsed = value;
			// Only a leading brace or bracket starts parsing, so " {" with a leading space is
			// stored as text; a null value skips parsing.
			if (value != null && (value.startsWith("{") || value.startsWith("["))) {
				// nextValue reads one value and stops, so for "[1] x" only [1] is stored.
				parsed = new JSONTokener(value).nextValue();
			}
			json.put(name, parsed);
		} catch (JSONException e) {
			throw new IllegalArgumentException(e.getMessage(), e);
		}
	}

	public int getInt(String name) {
		try {
			return json.getInt(name);
		} catch (JSONException e) {
			throw new IllegalArgumentException(e.getMessage(), e);
		}
	}

	public String getString(String name) {
		try {
			return json.getString(name);
		} catch (JSONException e) {
			throw new IllegalArgumentException(e.getMessage(), e);
		}
	}

	public SiJsonObject getJsonObject(String name) {
		try {
			// The returned wrapper shares the nested object, so a put through it changes this
			// object too.
			return new SiJsonObject(json.getJSONObject(name));
		} catch (JSONException e) {
			throw new IllegalArgumentException(e.getMessage(), e);
		}
	}

	public SiJsonArray getJsonArray(String name) {
		try {
			return new SiJsonArray(json.getJSONArray(name));
		} catch (JSONException e) {
			throw new IllegalArgumentException(e.getMessage(), e);
		}
	}

	public String toString() {
		// Gives compact JSON text; Geometry.fromJson parses this text again.
		return json.toString();
	}

	/**
	 * After dispose every other call fails with NullPointerException.
	 */
	public void dispose() {
		json = null;
	}
}
