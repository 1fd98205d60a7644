package com.ellevel.model;

import org.apache.commons.lang.StringUtils;

/**
 * A contact's relation (name of the related person) with its type and label.
 */
public class Relation {

	private String name;
	private String type;
	private String label;

	public boolean isEmpty(){
		return StringUtils.isEmpty(name);
	}

	///////////////////////// getters / setters

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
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
