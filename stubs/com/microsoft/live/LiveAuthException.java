// Stand-in for the Microsoft Live SDK (com.microsoft.live, not served): a sign-in failure reported to a
// LiveAuthListener.
package com.microsoft.live;

public class LiveAuthException extends Exception {
	public LiveAuthException(String message) {
		super(message);
	}
}
