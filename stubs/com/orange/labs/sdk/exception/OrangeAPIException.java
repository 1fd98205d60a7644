// Stand-in for the Orange cloud SDK (com.orange.labs.sdk, not served): a failed call, handed to an
// OrangeListener.Error.
package com.orange.labs.sdk.exception;

public class OrangeAPIException extends Exception {
	public OrangeAPIException(String message) {
		super(message);
	}
}
