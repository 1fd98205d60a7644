/*
 * Shows or dismisses the activity's wait dialog (dialog 0) depending on which key a message's data
 * bundle carries. A "total" key opens the dialog unless it is already showing. A "max" or "error"
 * key dismisses it.
 */
package com.ellevel.cloud.orange;

import android.os.Handler;
import android.os.Message;

class ActivityHandler
            extends Handler
    {
        final OrangeActivity activity;
        ActivityHandler(final OrangeActivity activity)
        {
            this.activity = activity;
        }
        @Override
        public void handleMessage(Message msg)
        {
            // Keys are tested in the order total, max, error, so a bundle holding several is
            // handled by the first match only; a bundle with none of them is ignored.
            if(msg.getData().containsKey("total"))
            {
                if(activity.waitDialog == null || !activity.waitDialog.isShowing())
                {
                    activity.showDialog(0);
                }
            }
            else
            {
                if(msg.getData().containsKey("max"))
                {
                    activity.dismissDialog(0);
                }
                else
                {
                    if(msg.getData().containsKey("error"))
                    {
                        // An error occurred
                        activity.dismissDialog(0);
                    }
                }
            }
        }
    }
