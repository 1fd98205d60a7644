/*
 * Starts BackupSyncService from a broadcast only when the stored sync-needed flag is set and a
 * network is connected, and offers static checks that other code can use to test connectivity or
 * to wait for Wi-Fi. Each check logs the exception and returns false, rather than throwing, when
 * the connectivity query fails.
 */
package com.ellevel.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.util.Log;

import com.ellevel.service.BackupSyncService;
import com.ellevel.utils.Utils;

public class NetworkReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {

		SharedPreferences sharedPref = Utils.getSharedPreferences(context);
		boolean syncNeeded = Utils.getSyncNeeded(sharedPref);
		// The flag is read first, so connectivity is only queried when there is something to sync.
		if(syncNeeded) {
			boolean online = isOnline(context);
			if(online) {
				Intent service = new Intent(context, BackupSyncService.class);
				context.startService(service);
			}
		}
	}

	public static boolean isOnline(Context context) {
		boolean online = false;
		try {
		    ConnectivityManager connMgr = (ConnectivityManager) 
		            context.getSystemService(Context.CONNECTIVITY_SERVICE);
		    NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
		    // The active network must be both available and connected; when there is no active
		    // network the result is offline.
		    if (networkInfo != null && networkInfo.isAvailable() && networkInfo.isConnected()) {
		    	online = true;
		    }
		} catch(Exception ex) {			
			Utils.log2File("CheckConnectivity Exception: " + ex.getMessage());
			Log.e("ElleVel", ex.getMessage(), ex);
		}
		return online;
	}
	
	public static boolean isOnlineWifiOnly(Context ctx) {
		boolean online = true;
		try {
		    ConnectivityManager connMgr = (ConnectivityManager) 
		            ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		    NetworkInfo mWifi = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		    if (mWifi != null && mWifi.isAvailable() && mWifi.isConnected()) {
		    	online = true;
		    } else {
		    	online = false;
		    }
		} catch(Exception ex) {			
			Utils.log2File("CheckConnectivity Exception: " + ex.getMessage());
			Log.e("ElleVel", ex.getMessage(), ex);
			online = false;
		}
		return online;
	}
	
	/**
	 * Polls once a second and gives up after sec+1 failed checks: with sec 2 it checks at i 0, 1
	 * and 2, sleeping after each, so it returns false after about three seconds; a sec of 0 or
	 * less gives one check and one sleep.
	 */
	public static boolean waitForOnlineWifiOnly(Context context, int sec) {
		int i = 0;
		boolean exit = false;
		while (!exit) {
			boolean isOnline = NetworkReceiver.isOnlineWifiOnly(context);
			Utils.log2File("wifi is online: "+isOnline);
			if(isOnline) {
				return true;
			}
			else {
				SystemClock.sleep(1000);
				if(i >= sec) {
					exit = true;
		    	}
			}
			i++;
		}
		return false;
	}
	
}
