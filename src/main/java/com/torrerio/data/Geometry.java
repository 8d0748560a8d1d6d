/*
 * Base for every geometry: a list of point parts and a type tag written into its JSON. addPoints
 * copies incoming points into a new part. clone rebuilds the same subclass through its no-argument
 * constructor and copies each part into it. toJson and fromJson translate between the parts and a
 * flat points array that is split up by per-part counts.
 */
package com.torrerio.data;

import com.torrerio.imb.jsonlib.SiJsonObject;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 几何对象基类: parts of points, read and written as the server's geometry JSON
 * {"type":"POINT","parts":[point count of each part],"points":[{"x":..,"y":..},..]}.
 */
public abstract class Geometry {
	private final String type;
	/**
	 * Package-visible so subclasses read and fill the parts directly; fromJson replaces the whole
	 * list.
	 */
	List<Point2Ds> parts = new ArrayList<Point2Ds>();

	Geometry(String type) {
		this.type = type;
	}

	int addPoints(Point2Ds points) {
		Point2Ds part = new Point2Ds();
		for (int i = 0; i < points.getCount(); i++) {
			// Point2Ds.add copies each point, so the new part shares no Point2D with the source.
			part.add(points.getItem(i));
		}
		parts.add(part);
		return parts.size() - 1;
	}

	public Geometry clone() {
		try {
			// Needs a no-argument constructor on each subclass; a subclass without one fails here
			// with IllegalStateException.
			Geometry copy = getClass().getDeclaredConstructor().newInstance();
			// Clears whatever the constructor added, such as GeoPoint's origin point, before
			// copying.
			copy.parts.clear();
			for (Point2Ds part : parts) {
				copy.addPoints(part);
			}
			return copy;
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	public void dispose() {
		parts.clear();
	}

	public String toJson() {
		StringBuilder counts = new StringBuilder();
		StringBuilder points = new StringBuilder();
		for (Point2Ds part : parts) {
			// Two parts of 2 and 3 points give "parts":[2,3] and five points in one flat array, in
			// order.
			counts.append(counts.length() == 0 ? "" : ",").append(part.getCount());
			for (int i = 0; i < part.getCount(); i++) {
				points.append(points.length() == 0 ? "" : ",").append("{\"x\":").append(part.getItem(i).getX())
						.append(",\"y\":").append(part.getItem(i).getY()).append("}");
			}
		}
		return "{\"type\":\"" + type + "\",\"parts\":[" + counts + "],\"points\":[" + points + "]}";
	}

	/**
	 * @return false when the JSON lacks the parts or points
	 */
	public boolean fromJson(SiJsonObject json) {
		try {
			// Reparses the wrapper's text with org.json to reach the arrays.
			JSONObject object = new JSONObject(json.toString());
			JSONArray counts = object.getJSONArray("parts");
			JSONArray points = object.getJSONArray("points");
			List<Point2Ds> read = new ArrayList<Point2Ds>();
			int next = 0;
			for (int i = 0; i < counts.length(); i++) {
				Point2Ds part = new Point2Ds();
				// next walks the flat point array across all parts; counts that add up to more
				// than its length raise JSONException, and the method returns false.
				for (int j = 0; j < counts.getInt(i); j++, next++) {
					JSONObject point = points.getJSONObject(next);
					part.add(new Point2D(point.getDouble("x"), point.getDouble("y")));
				}
				read.add(part);
			}
			// The parts are replaced only after every point has been read, so a failure leaves the
			// geometry unchanged.
			parts = read;
			return true;
		} catch (JSONException e) {
			return false;
		}
	}
}
