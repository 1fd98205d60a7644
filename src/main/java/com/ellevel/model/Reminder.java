package com.ellevel.model;

import org.apache.commons.lang.StringUtils;

/**
 * A calendar event reminder: minutes before the event and the alert method.
 */
public class Reminder {

	private String minutes;
	private String method;

	public boolean isEmpty(){
		return StringUtils.isEmpty(minutes);
	}

	///////////////////////// getters / setters

	public String getMinutes() {
		return minutes;
	}

	public void setMinutes(String minutes) {
		this.minutes = minutes;
	}

	public String getMethod() {
		return method;
	}

	public void setMethod(String method) {
		this.method = method;
	}

}
