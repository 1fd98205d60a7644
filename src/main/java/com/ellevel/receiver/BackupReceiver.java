/*
 * Answers any broadcast it receives by writing a short marker to the log file and starting
 * BackupService, passing on none of the intent's data.
 */
package com.ellevel.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ellevel.service.BackupService;
import com.ellevel.utils.Utils;

public class BackupReceiver extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {
		Utils.log2File("bck rcvr");
		Intent service=new Intent(context, BackupService.class);
		context.startService(service);
	}
	
}
