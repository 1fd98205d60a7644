/*
 * Holds one postal address as plain strings with no checks; OrgContact fills and reads it when it
 * reads and writes contact records.
 */
package com.ellevel.model;

import org.apache.commons.lang.StringUtils;

/**
 * A contact's postal address.
 */
public class Address {

	/**
	 * Fields stay null until set; OrgContact.fromBytes sets them in the order street, PO box,
	 * city, state, post code, country, type.
	 */
	private String street;
	private String poBox;
	private String city;
	private String state;
	private String postCode;
	private String country;
	private String type;

	/**
	 * Checks the six location parts only, so an address holding just a type counts as empty; null
	 * and "" are treated alike.
	 */
	public boolean isEmpty(){
		return StringUtils.isEmpty(street) && StringUtils.isEmpty(poBox) && StringUtils.isEmpty(city)
				&& StringUtils.isEmpty(state) && StringUtils.isEmpty(postCode) && StringUtils.isEmpty(country);
	}

	///////////////////////// getters / setters

	public String getStreet() {
		return street;
	}

	public void setStreet(String street) {
		this.street = street;
	}

	public String getPoBox() {
		return poBox;
	}

	public void setPoBox(String poBox) {
		this.poBox = poBox;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public String getPostCode() {
		return postCode;
	}

	public void setPostCode(String postCode) {
		this.postCode = postCode;
	}

	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}
}
