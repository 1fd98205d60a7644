// Stand-in for the Dropbox API v1 client (com.dropbox.client2; the v1 service is gone):
// the access token the sign-in hands out and the app stores.
package com.dropbox.client2.session;

public final class AccessTokenPair extends TokenPair {

	public AccessTokenPair(String key, String secret) {
		super(key, secret);
	}
}
