/*
 * Holds a billing response code with a message, using the default message when the given one is
 * null or empty; code zero counts as success and anything else as failure.
 */
package com.ellevel.billing;

import org.apache.commons.lang.StringUtils;

public class IabResult {
	int mResponse;
	String mMessage;

	public IabResult(int response, String message, String defaultMessage) {
		mResponse = response;
		if(StringUtils.isNotEmpty(message)) {
			mMessage = message;
		}
		else {
			mMessage = defaultMessage;
		}
	}
	public int getResponse() {
		return mResponse;
	}

	public String getMessage() {
		return mMessage;
	}

	public boolean isSuccess() {
		// response code 0 means success
		return mResponse == 0;
	}
	public boolean isFailure() {
		return !isSuccess();
	}
	public String toString() {
		return getMessage() + " " + getResponse();
	}
}
