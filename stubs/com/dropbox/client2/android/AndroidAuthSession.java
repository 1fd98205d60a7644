// Stand-in for the Dropbox API v1 Android sign-in (com.dropbox.client2.android.AndroidAuthSession, in no
// served artifact; the v1 service is gone). It reports the account linked: startAuthentication() stands for
// the Dropbox sign-in screen and succeeds at once; back in the activity (onResume), authenticationSuccessful()
// is true and finishAuthentication() hands the session a new access token pair, which the app stores.
package com.dropbox.client2.android;

import android.content.Context;

import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;
import com.dropbox.client2.session.Session;

import java.util.UUID;

public class AndroidAuthSession implements Session {

	private final AppKeyPair appKeyPair;
	private final AccessType accessType;
	private AccessTokenPair accessTokenPair;
	private boolean signedIn;

	public AndroidAuthSession(AppKeyPair appKeyPair, AccessType accessType) {
		this(appKeyPair, accessType, null);
	}

	public AndroidAuthSession(AppKeyPair appKeyPair, AccessType accessType, AccessTokenPair accessTokenPair) {
		if (appKeyPair == null || accessType == null) {
			throw new IllegalArgumentException("app key pair and access type must be set");
		}
		this.appKeyPair = appKeyPair;
		this.accessType = accessType;
		this.accessTokenPair = accessTokenPair;
	}

	/** The sign-in screen: here the user always allows the app. */
	public void startAuthentication(Context context) {
		signedIn = true;
	}

	/** True after startAuthentication until finishAuthentication takes the result. */
	public boolean authenticationSuccessful() {
		return signedIn;
	}

	public void finishAuthentication() throws IllegalStateException {
		if (!signedIn) {
			throw new IllegalStateException("no sign-in to finish");
		}
		signedIn = false;
		accessTokenPair = new AccessTokenPair(UUID.randomUUID().toString(), UUID.randomUUID().toString());
	}

	@Override
	public AccessType getAccessType() {
		return accessType;
	}

	@Override
	public AccessTokenPair getAccessTokenPair() {
		return accessTokenPair;
	}

	@Override
	public boolean isLinked() {
		return accessTokenPair != null;
	}

	@Override
	public void unlink() {
		accessTokenPair = null;
		signedIn = false;
	}
}
