/*
 * Holds one dated contact event as strings, which OrgContact reads and writes as a three-value
 * entry in the order start date, type, label.
 */
package com.ellevel.model;

import org.apache.commons.lang.StringUtils;

/**
 * A contact's event (birthday, anniversary ...): start date, type and label.
 */
public class Event {

	private String startDate;
	private String type;
	private String label;

	/**
	 * Only the start date counts; an event with just a type or label is empty.
	 */
	public boolean isEmpty(){
		return StringUtils.isEmpty(startDate);
	}

	///////////////////////// getters / setters

	public String getStartDate() {
		return startDate;
	}

	public void setStartDate(String startDate) {
		this.startDate = startDate;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

}
