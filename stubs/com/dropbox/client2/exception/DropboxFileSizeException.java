// Stand-in for the Dropbox API v1 client (com.dropbox.client2; the v1 service is gone):
// a file too big to send.
package com.dropbox.client2.exception;

public class DropboxFileSizeException extends DropboxException {

	public DropboxFileSizeException(String message) {
		super(message);
	}
}
