/*
 * Handles the Dropbox link button: when online it unlinks an already linked account or starts
 * Dropbox OAuth2 sign-in with the session's app key, and when offline it shows a no-network error
 * instead.
 */
package com.ellevel.cloud.dropbox;

import android.view.View;

import com.ellevel.R;
import com.ellevel.receiver.NetworkReceiver;
import com.dropbox.core.android.Auth;

import unnamed.BackupFileUtils;

class AuthClickListener implements View.OnClickListener {
	final DropboxActivity activity;

    AuthClickListener(DropboxActivity activity) {
		this.activity = activity;
	}

	public void onClick(View v) {
		if (NetworkReceiver.isOnline(activity)) {
			if (activity.linked) {
				activity.unlink();
			} else {
				Auth.startOAuth2Authentication(activity, activity.session.getAppKey());
			}
		} else {
            BackupFileUtils.showAlertDialog(activity,
                    activity.getResources().getString(R.string.error),
                    activity.getResources().getString(R.string.errorsNoNet));
		}
	}

}
