/*
 * Holds one SIP address of a contact with its type and label, all plain strings. isEmpty looks
 * only at the address, so an entry with just a type or label counts as empty.
 */
package com.ellevel.model;

import org.apache.commons.lang.StringUtils;

/**
 * A contact's SIP address with its type and label.
 */
public class SipAddress {

	private String sipAddress;
	private String type;
	private String label;

	public boolean isEmpty(){
		return StringUtils.isEmpty(sipAddress);
	}

	///////////////////////// getters / setters

	public String getSipAddress() {
		return sipAddress;
	}

	public void setSipAddress(String sipAddress) {
		this.sipAddress = sipAddress;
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
