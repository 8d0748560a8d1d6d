/*
 * One point-of-interest result: name, address, telephone, score and location.
 */
package com.torrerio.onlineservices;

import com.torrerio.data.Point2D;

/**
 * POI信息
 */
public class POIInfo {
	private String name;
	private String address;
	private String telephone;
	/**
	 * The score is kept as text, exactly as set.
	 */
	private String score;
	/**
	 * The location is stored as the given Point2D, not copied.
	 */
	private Point2D location;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getTelephone() {
		return telephone;
	}

	public void setTelephone(String telephone) {
		this.telephone = telephone;
	}

	public String getScore() {
		return score;
	}

	public void setScore(String score) {
		this.score = score;
	}

	public Point2D getLocation() {
		return location;
	}

	public void setLocation(Point2D location) {
		this.location = location;
	}
}
