/*
 * Holds one contact organization as three strings. OrgContact reads and writes it as an entry of
 * name, title and type, and uses "1" when a read entry has no type.
 */
package com.ellevel.model;

import org.apache.commons.lang.StringUtils;

/**
 * A contact's organization: company name, job title and type.
 */
public class Company {

	private String name;
	private String title;
	private String type;

	/**
	 * The type alone does not make it non-empty.
	 */
	public boolean isEmpty(){
		return StringUtils.isEmpty(name) && StringUtils.isEmpty(title);
	}

	///////////////////////// getters / setters

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

}
