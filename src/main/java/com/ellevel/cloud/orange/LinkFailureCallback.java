/*
 * Handles a failed link. It reports the error to the activity through onLinkFinished with true,
 * then disables the upload, download and auto-upload controls and resets the auth button to the
 * link label.
 */
package com.ellevel.cloud.orange;

import com.ellevel.R;

import unnamed.AuthFailureListener;
import unnamed.LinkError;

class LinkFailureCallback implements AuthFailureListener
    {
        final OrangeActivity activity;
        LinkFailureCallback(final OrangeActivity activity)
        {
            this.activity = activity;
        }
        @Override
        public void onFailure(LinkError error)
        {
            activity.onLinkFinished(error, true);
            activity.uploadButton.setEnabled(false);
            activity.downloadButton.setEnabled(false);
            activity.autoUploadCheck.setEnabled(false);
            activity.authButton.setText(R.string.orangeCloudLink);
        }
    }
