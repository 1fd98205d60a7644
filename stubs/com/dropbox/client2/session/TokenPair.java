// Stand-in for the Dropbox API v1 client (com.dropbox.client2; the v1 service is gone):
// a key and its secret.
package com.dropbox.client2.session;

public abstract class TokenPair {

	public final String key;
	public final String secret;

	public TokenPair(String key, String secret) {
		if (key == null || secret == null) {
			throw new IllegalArgumentException("key and secret must be set");
		}
		this.key = key;
		this.secret = secret;
	}
}
