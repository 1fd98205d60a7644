// Stand-in for the Dropbox API v1 client (com.dropbox.client2; the v1 service is gone):
// reading or writing the files in the stand-in's folder failed.
package com.dropbox.client2.exception;

public class DropboxIOException extends DropboxException {

	public DropboxIOException(String message) {
		super(message);
	}
}
