/*
 * Auth callback that, on a CONNECTED status, wraps the session in a new BackupSource and stores it
 * in the owner's api field. Other statuses and auth errors leave the owner unchanged.
 */
package com.ellevel.cloud.onedrive;

import unnamed.ApiSession;
import unnamed.AuthCallback;
import unnamed.AuthError;
import unnamed.AuthStatus;
import unnamed.BackupSource;

class OneDriveAuthListener implements AuthCallback {
    final  OneDriveUtils owner;

    OneDriveAuthListener(OneDriveUtils owner) {

        this.owner = owner;
    }

    @Override
    public void onAuthComplete(AuthStatus status, ApiSession session, Object userState) {
        if (status == AuthStatus.CONNECTED) {
            owner.api = new BackupSource(session);
        }
    }

    @Override
    public void onAuthError(AuthError errInfo, Object userState) {
    }
}
