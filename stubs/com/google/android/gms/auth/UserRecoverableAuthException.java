// Stand-in for Google Play services sign-in (play-services-auth's UserRecoverableAuthException): a sign-in
// failure the user can fix on the screen the intent opens. Named by the served GoogleAccountCredential.
package com.google.android.gms.auth;

import android.content.Intent;

public class UserRecoverableAuthException extends GoogleAuthException {

	private final Intent intent;

	public UserRecoverableAuthException(String message, Intent intent) {
		super(message);
		this.intent = intent;
	}

	public Intent getIntent() {
		return intent == null ? null : new Intent(intent);
	}
}
