/*
 * One address-matching result: a formatted address, its structured parts, a location, a confidence
 * score and a name.
 */
package com.torrerio.onlineservices;

import com.torrerio.data.Point2D;

/**
 * 地址匹配结果
 */
public class GeocodingData {
	private String formatedAddress;
	private Address address;
	/**
	 * The location is stored as the given Point2D object, not copied.
	 */
	private Point2D location;
	/**
	 * Stays 0 until it is set.
	 */
	private int confidence;
	private String name;

	public String getFormatedAddress() {
		return formatedAddress;
	}

	public void setFormatedAddress(String formatedAddress) {
		this.formatedAddress = formatedAddress;
	}

	public Address getAddress() {
		return address;
	}

	public void setAddress(Address address) {
		this.address = address;
	}

	public Point2D getLocation() {
		return location;
	}

	public void setLocation(Point2D location) {
		this.location = location;
	}

	public int getConfidence() {
		return confidence;
	}

	public void setConfidence(int confidence) {
		this.confidence = confidence;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
