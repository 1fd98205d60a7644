/*
 * Holds one contact email address and its type as strings; OrgContact reads and writes them as a
 * two-value entry.
 */
package com.ellevel.model;

import org.apache.commons.lang.StringUtils;

/**
 * A contact's email address and its type.
 */
public class Email {

	private String email;
	private String type;

	/**
	 * Only the address counts; null and "" both make it empty.
	 */
	public boolean isEmpty(){
		return StringUtils.isEmpty(email);
	}

	///////////////////////// getters / setters

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

}
