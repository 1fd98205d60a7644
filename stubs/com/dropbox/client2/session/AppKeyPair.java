// Stand-in for the Dropbox API v1 client (com.dropbox.client2; the v1 service is gone):
// the app's key and secret (the app's own placeholders; the stand-in does not check them).
package com.dropbox.client2.session;

public final class AppKeyPair extends TokenPair {

	public AppKeyPair(String key, String secret) {
		super(key, secret);
	}
}
