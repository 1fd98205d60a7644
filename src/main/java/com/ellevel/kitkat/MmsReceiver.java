/*
 * A broadcast receiver whose onReceive ignores every intent it is given, so delivering one has no
 * effect.
 */
package com.ellevel.kitkat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class MmsReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Intentionally does nothing.
    }
}
