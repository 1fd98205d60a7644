/*
 * Toggles the cloud link from one button. When the shared session is not linked, it starts
 * authentication. When it is linked, it clears the main state nonce, disables the upload, download
 * and auto-upload controls, relabels the button for linking and unlinks the session.
 */
package com.ellevel.cloud.orange;

import android.view.View;

import com.ellevel.R;

class AuthClickListener implements View.OnClickListener
    {
        final OrangeActivity activity;
        AuthClickListener(final OrangeActivity activity)
        {
            this.activity = activity;
        }
        @Override
        public void onClick(View view)
        {
            // Start linking if we're not linked yet
            if (!OrangeUtils.session.isLinked())
            {
                OrangeUtils.session.startAuthentication();
                // The button is disabled so a second tap cannot start another authentication while
                // this one is under way.
                activity.mSubmit.setEnabled(false);
            }
            else
            {
                // Already linked: unlink and disable the cloud actions
                OrangeUtils.mainStateNonce = null;
                activity.upload.setEnabled(false);
                activity.download.setEnabled(false);
                activity.autoUpload.setEnabled(false);
                activity.mSubmit.setText(R.string.orangeCloudLink);
                OrangeUtils.session.unlink();
            }
        }

    }
