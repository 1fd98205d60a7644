/*
 * Holds one website of a contact with its type and label as plain strings. isEmpty is true when
 * the URL is null or empty, whatever type and label hold.
 */
package com.ellevel.model;

import org.apache.commons.lang.StringUtils;

/**
 * A contact's website with its type and label.
 */
public class Website {

	private String url;
	private String type;
	private String label;

	public boolean isEmpty(){
		return StringUtils.isEmpty(url);
	}

	///////////////////////// getters / setters

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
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
