/*
 * Picks the tab builder by platform version: TabsOldImpl below Constans.ECLAIR_SDK_VERSION,
 * TabsImpl otherwise.
 */
package com.ellevel.gui;

import android.app.TabActivity;
import android.content.Context;
import android.os.Build;

public abstract class Tabs {

	public abstract void createTabs(TabActivity tabActivity, Context context);

	public static Tabs getInstance() {
		// Build.VERSION.SDK is a string, so it is parsed before the comparison.
		Integer sdkVersion	= Integer.valueOf(Build.VERSION.SDK);

		if(sdkVersion < Constans.ECLAIR_SDK_VERSION){
			return new TabsOldImpl();
		}
		else {
			return new TabsImpl();
		}
	}
}
