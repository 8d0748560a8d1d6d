/*
 * Street-level part of an address: street, number and distance, all held as text.
 */
package com.torrerio.onlineservices;

/**
 * 门牌信息
 */
public class StreetNumber {
	private String street;
	private String number;
	/**
	 * Distance is text, so no unit or numeric form is enforced.
	 */
	private String distance;

	public String getStreet() {
		return street;
	}

	public void setStreet(String street) {
		this.street = street;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public String getDistance() {
		return distance;
	}

	public void setDistance(String distance) {
		this.distance = distance;
	}
}
