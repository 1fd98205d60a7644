// Stand-in for Google Play services sign-in (play-services-auth's GoogleAuthUtil), called by the served
// GoogleAccountCredential before each Drive request. It reports the account linked: for a Google account
// that is on the device (AccountManager, type "com.google") it hands out an access token for the scope,
// the same one until it is invalidated; for any other name it fails as sign-in does. No Google server is
// asked; the Drive replacement server (com.ellevel.stubs.DriveServer) accepts these tokens.
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public final class GoogleAuthUtil {

	public static final String GOOGLE_ACCOUNT_TYPE = "com.google";

	private static final Map<String, String> tokens = new HashMap<String, String>();

	private GoogleAuthUtil() {
	}

	public static synchronized String getToken(Context context, String accountName, String scope)
			throws IOException, GoogleAuthException {
		if (accountName == null || accountName.length() == 0) {
			throw new GoogleAuthException("BadUsername");
		}
		boolean onDevice = false;
		for (Account account : AccountManager.get(context).getAccountsByType(GOOGLE_ACCOUNT_TYPE)) {
			if (account.name.equals(accountName)) {
				onDevice = true;
			}
		}
		if (!onDevice) {
			throw new GoogleAuthException("BadUsername");
		}
		String key = accountName + " " + scope;
		String token = tokens.get(key);
		if (token == null) {
			token = "standin." + UUID.randomUUID().toString();
			tokens.put(key, token);
		}
		return token;
	}

	public static synchronized void invalidateToken(Context context, String token) {
		tokens.values().remove(token);
	}
}
