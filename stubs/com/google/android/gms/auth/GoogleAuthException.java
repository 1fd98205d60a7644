// Stand-in for Google Play services sign-in (play-services-auth's GoogleAuthException): the served
// GoogleAccountCredential (google-api-client-android) names it; Play services itself can't be had here.
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {

	public GoogleAuthException(String message) {
		super(message);
	}
}
