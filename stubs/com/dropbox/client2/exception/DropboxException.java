// Stand-in for the Dropbox API v1 client (com.dropbox.client2; the v1 service is gone):
// the root of the errors the client reports.
package com.dropbox.client2.exception;

public class DropboxException extends Exception {

	public DropboxException(String message) {
		super(message);
	}

	public DropboxException(String message, Throwable cause) {
		super(message, cause);
	}
}
