// Stand-in for the Dropbox API v1 client (com.dropbox.client2; the v1 service is gone):
// an answer that could not be read (kept for the callers' catch clauses).
package com.dropbox.client2.exception;

public class DropboxParseException extends DropboxException {

	public DropboxParseException(String message) {
		super(message);
	}
}
