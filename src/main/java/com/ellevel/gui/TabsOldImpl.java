/*
 * Fills a TabActivity's TabHost with two tabs, each labelled and given an icon from resources. The
 * backup tab opens BackupView with the extra "backup" set to true, and the restore tab opens
 * RestoreView.
 */
package com.ellevel.gui;

import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.widget.TabHost;

import com.ellevel.R;

public class TabsOldImpl extends Tabs {
	
	@Override
	public void createTabs(TabActivity tabActivity, Context context) {
		// Each tab holds an Intent, so the host runs the target activity as the tab's content.
		final 	TabHost 			mTabHost	= tabActivity.getTabHost();

		TabHost.TabSpec tabBackup	=  mTabHost.newTabSpec("tab_backup");
			tabBackup.setIndicator(context.getResources().getString(R.string.backup), context.getResources().getDrawable(R.drawable.tab_one));
			
			Intent backupIntent = new Intent(context, com.ellevel.gui.BackupView.class);
			backupIntent.putExtra("backup", true);
			tabBackup.setContent(backupIntent);
		
		mTabHost.addTab(tabBackup);

		TabHost.TabSpec tabRestore		= mTabHost.newTabSpec("tab_restore");
			tabRestore.setIndicator(context.getResources().getString(R.string.restore), context.getResources().getDrawable(R.drawable.tab_two));
			
			Intent restoreIntent = new Intent(context, com.ellevel.gui.RestoreView.class);
			tabRestore.setContent(restoreIntent);
		
		mTabHost.addTab(tabRestore);

		// Index 0 is the backup tab, since it was added first.
		mTabHost.setCurrentTab(0);
	}
}
