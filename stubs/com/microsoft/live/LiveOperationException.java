// Stand-in for the Microsoft Live SDK (com.microsoft.live, not served): a failed get / post / upload / download
// against the stand-in's folder.
package com.microsoft.live;

public class LiveOperationException extends Exception {
	public LiveOperationException(String message) {
		super(message);
	}

	public LiveOperationException(String message, Throwable cause) {
		super(message, cause);
	}
}
