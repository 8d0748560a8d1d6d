/*
 * Mutable holder for a structured address: province, city and county names with their codes, plus
 * street-number details.
 */
package com.torrerio.onlineservices;

/**
 * 地址
 */
public class Address {
	private String province;
	private String city;
	private String cityCode;
	private String county;
	private String countyCode;
	/**
	 * Held by reference, so the getter returns the same StreetNumber object, and changes made
	 * through it show here.
	 */
	private StreetNumber streetNumber;

	public String getProvince() {
		return province;
	}

	public void setProvince(String province) {
		this.province = province;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getCityCode() {
		return cityCode;
	}

	public void setCityCode(String cityCode) {
		this.cityCode = cityCode;
	}

	public String getCounty() {
		return county;
	}

	public void setCounty(String county) {
		this.county = county;
	}

	public String getCountyCode() {
		return countyCode;
	}

	public void setCountyCode(String countyCode) {
		this.countyCode = countyCode;
	}

	public StreetNumber getStreetNumber() {
		return streetNumber;
	}

	public void setStreetNumber(StreetNumber streetNumber) {
		this.streetNumber = streetNumber;
	}
}
