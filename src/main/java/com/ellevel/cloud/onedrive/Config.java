package com.ellevel.cloud.onedrive;

/**
 * Live Connect scopes asked for when signing in: sign-in, keeping the session, and read/write access
 * to the account's files.
 */
public final class Config {
	public static final String[] SCOPES = {
		"wl.signin",
		"wl.offline_access",
		"wl.skydrive_update"
	};

	private Config() {
	}
}
