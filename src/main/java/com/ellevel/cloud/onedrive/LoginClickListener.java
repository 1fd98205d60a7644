/*
 * Handles the login button: offline, it shows the no-network error; if already logged in, it goes
 * straight to onLoggedIn; otherwise it starts authentication with OneDriveConstants.SCOPES, and
 * AuthListener reports the result.
 */
package com.ellevel.cloud.onedrive;

import android.view.View;

import com.ellevel.R;
import com.ellevel.receiver.NetworkReceiver;

import java.util.Arrays;

import unnamed.BackupFileUtils;

class LoginClickListener implements View.OnClickListener {

	final OneDriveActivity activity;

	LoginClickListener(OneDriveActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View view) {
		
		if (NetworkReceiver.isOnline(activity)) {
			// The early return keeps a second authentication from starting while a session exists.
			if (activity.loggedIn) {
				activity.onLoggedIn();
				return;
			}
			// Login
			activity.authManager.authenticate(activity, Arrays.asList(OneDriveConstants.SCOPES), new AuthListener(this));
		}
		else{
			BackupFileUtils.showAlertDialog(activity, activity.getResources().getString(R.string.error), activity.getResources().getString(R.string.errorsNoNet));
		}

	}
}
