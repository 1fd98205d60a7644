// Stand-in for the Dropbox API v1 client (com.dropbox.client2; the v1 service is gone):
// a signed-in (or not yet signed-in) session and the kind of access it asks for.
package com.dropbox.client2.session;

public interface Session {

	/** APP_FOLDER: the app sees its own folder only; DROPBOX: the whole Dropbox. */
	enum AccessType {
		DROPBOX, APP_FOLDER
	}

	AccessType getAccessType();

	AccessTokenPair getAccessTokenPair();

	boolean isLinked();

	void unlink();
}
