package com.ellevel.model;

import org.apache.commons.lang.StringUtils;

/**
 * A contact's identity and the namespace it belongs to.
 */
public class Identity {

	private String identity;
	private String namespace;

	public boolean isEmpty(){
		return StringUtils.isEmpty(identity);
	}

	///////////////////////// getters / setters

	public String getIdentity() {
		return identity;
	}

	public void setIdentity(String identity) {
		this.identity = identity;
	}

	public String getNamespace() {
		return namespace;
	}

	public void setNamespace(String namespace) {
		this.namespace = namespace;
	}

}
