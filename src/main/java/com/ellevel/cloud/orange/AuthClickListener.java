package com.ellevel.cloud.orange;

import android.view.View;

import com.ellevel.R;

/**
 * Toggles between starting a link and unlinking.
 */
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
            if (!OrangeUtils.authSession.isLinked())
            {
                // The button stays disabled until an authenticate callback from onResume
                // re-enables it.
                OrangeUtils.authSession.startLink();
                activity.authButton.setEnabled(false);
            }
            else
            {
                // Already linked: unlink and disable the cloud actions
                OrangeUtils.stateNonce = null;
                activity.uploadButton.setEnabled(false);
                activity.downloadButton.setEnabled(false);
                activity.autoUploadCheck.setEnabled(false);
                activity.authButton.setText(R.string.orangeCloudLink);
                OrangeUtils.authSession.unlink();
            }
        }

    }
