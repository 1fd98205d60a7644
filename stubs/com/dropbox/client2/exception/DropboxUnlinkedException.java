// Stand-in for the Dropbox API v1 client (com.dropbox.client2; the v1 service is gone):
// the session holds no access token (not linked, or unlinked).
package com.dropbox.client2.exception;

public class DropboxUnlinkedException extends DropboxException {

	public DropboxUnlinkedException(String message) {
		super(message);
	}
}
