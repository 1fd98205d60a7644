/*
 * Holds one contact instant-messaging entry as five strings, which OrgContact reads and writes as
 * one list entry in field order, data first.
 */
package com.ellevel.model;

import org.apache.commons.lang.StringUtils;

/**
 * A contact's instant-messaging handle with its type, label and protocol.
 */
public class Im {

	private String data;
	private String type;
	private String label;
	private String protocol;
	private String customProtocol;

	/**
	 * Only data counts: an entry with a type, label or protocols but no data is empty, and null
	 * and "" are treated alike.
	 */
	public boolean isEmpty(){
		return StringUtils.isEmpty(data);
	}

	///////////////////////// getters / setters

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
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

	public String getProtocol() {
		return protocol;
	}

	public void setProtocol(String protocol) {
		this.protocol = protocol;
	}

	public String getCustomProtocol() {
		return customProtocol;
	}

	public void setCustomProtocol(String customProtocol) {
		this.customProtocol = customProtocol;
	}

}
