// Stand-in for the Dropbox API v1 client (com.dropbox.client2; the v1 service is gone):
// a transfer that stopped before all its bytes were moved.
package com.dropbox.client2.exception;

public class DropboxPartialFileException extends DropboxException {

	public DropboxPartialFileException(String message) {
		super(message);
	}
}
