/*
 * Receives broadcasts and ignores them, since onReceive does nothing.
 */
package com.ellevel.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SDCardBroadcastReceiver extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {
	}

}
