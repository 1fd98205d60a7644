// Stand-in for the Microsoft Live SDK (com.microsoft.live, not served): a signed-in session. It names the folder
// on this machine that stands in for the account's OneDrive (see LiveAuthClient.ROOT_PROPERTY).
package com.microsoft.live;

import java.io.File;

public class LiveConnectSession {
	private final File root;
	private final Iterable<String> scopes;

	LiveConnectSession(File root, Iterable<String> scopes) {
		this.root = root;
		this.scopes = scopes;
	}

	File getRoot() {
		return root;
	}
}
