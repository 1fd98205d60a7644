/*
 * Reports the outcome of the sign-in started by LoginClickListener to OneDriveActivity, passing
 * along the listener's activity.
 */
package com.ellevel.cloud.onedrive;

import unnamed.AuthCallback;
import unnamed.AuthException;
import unnamed.AuthSession;
import unnamed.ConnectionStatus;

class AuthListener implements AuthCallback {

	final LoginClickListener owner;

	AuthListener(LoginClickListener owner) {
		this.owner = owner;
	}

	@Override
	public void onAuthComplete(ConnectionStatus status, AuthSession session, Object userObject) {

		// Any status other than CONNECTED counts as a failure, and the message names that status.
		if (status == ConnectionStatus.CONNECTED) {
			OneDriveActivity.onLoginConnected(owner.activity, session);
		} else {
			OneDriveActivity.onLoginFailed(owner.activity, "Login did not connect. Status is " + status + ".");
		}
	}

	@Override
	public void onAuthError(AuthException error, Object userObject) {
		// Errors from the sign-in itself go down the same failure path, using the exception's own
		// message.
		OneDriveActivity.onLoginFailed(owner.activity, error.getMessage());
	}
}
