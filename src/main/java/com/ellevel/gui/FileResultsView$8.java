/*
 * Message handler for the contacts backup progress shown in dialog id 0 of FileResultsView. Each
 * message's data bundle is checked for the keys "total", "max" and "error" in that order, and only
 * the first one found is handled. A "max" message opens the dialog and records the item count.
 * "total" messages move the progress bar. Reaching the count, or an "error" message, closes the
 * dialog. Either one then calls zipFiles, but only when none of the activity's other category
 * flags is set.
 */
package com.ellevel.gui;

import android.os.Handler;
import android.os.Message;
import android.view.WindowManager;

import org.apache.commons.lang.StringUtils;

import unnamed.BackupFileUtils;

class FileResultsView$8 extends Handler {
	
	
	
	
	final FileResultsView resultsView;


	FileResultsView$8(FileResultsView resultsView2) {
		this.resultsView = resultsView2;
	}

	@SuppressWarnings("deprecation")
	@Override
	public void handleMessage(Message msg) {
		if (msg.getData().containsKey("total")) {
			// Example: after max=120, a total of 119 only sets progress, while 120 closes the
			// dialog and may zip.
			int total = msg.getData().getInt("total");
			if (this.resultsView.backupContactsDialog != null) {
				this.resultsView.backupContactsDialog.setProgress(total);
				if (total >= this.resultsView.backupContactsDialog.getMax()) {
					
					if (this.resultsView.backupContactsDialog != null && this.resultsView.backupContactsDialog.isShowing()) {
						FileResultsView activity = this.resultsView;
						activity.dismissDialog(0);
					}
					if (!(this.resultsView.contactGroups || this.resultsView.callLog || this.resultsView.sms || 
							this.resultsView.mms || this.resultsView.bookmarks || this.resultsView.settings || this.resultsView.apns
							|| this.resultsView.words || this.resultsView.calendar || this.resultsView.wifi || 
							this.resultsView.secureSettings ||this.resultsView.appsList || this.resultsView.apps || this.resultsView.appsData)) {
						this.resultsView.zipFiles();
					}
				}
			} else if (total >= BYMApplication.getMyContext().getContactsMax() && !this.resultsView.contactGroups && !this.resultsView.callLog && !this.resultsView.sms && !this.resultsView.mms && !this.resultsView.bookmarks
					&& !this.resultsView.settings && !this.resultsView.apns && !this.resultsView.words && !this.resultsView.calendar && !this.resultsView.wifi && !this.resultsView.secureSettings && !this.resultsView.appsList
					&& !this.resultsView.apps && !this.resultsView.appsData) {
				this.resultsView.zipFiles();
			}
		} else if (msg.getData().containsKey("max")) {
			if (!(this.resultsView.backupContactsDialog != null && this.resultsView.backupContactsDialog.isShowing())) {
				try {
					// showDialog on an activity whose window is gone can throw BadTokenException.
					// It is logged instead of crashing the handler.
					if (!this.resultsView.isFinishing()) {
						FileResultsView activity = this.resultsView;
						activity.showDialog(0);
					}
				} catch (WindowManager.BadTokenException e) {
					BackupFileUtils.logException(e);
				}
			}
			int max = msg.getData().getInt("max");
			if (this.resultsView.backupContactsDialog != null) {
				this.resultsView.backupContactsDialog.setMax(max);
			}
			this.resultsView.contactsCounter = max;
			// The count is kept both on the activity and in the application, so the null-dialog
			// branch above can still detect completion.
			BYMApplication.getMyContext().setContactsMax(max);
		} else if (msg.getData().containsKey("error")) {
			String errorMessage = msg.getData().getString("error");
			// An empty or null message is not appended, but the zip and dismiss steps below still
			// run.
			if (StringUtils.isNotEmpty(errorMessage)) {
				BYMApplication.getMyContext().appendErrors(errorMessage);
			}
			if (!(this.resultsView.contactGroups || this.resultsView.callLog || this.resultsView.sms || 
					this.resultsView.mms || this.resultsView.bookmarks || this.resultsView.settings || this.resultsView.apns
					|| this.resultsView.words || this.resultsView.calendar ||this.resultsView.wifi ||
					this.resultsView.secureSettings ||this.resultsView.appsList || this.resultsView.apps || this.resultsView.appsData)) {
				this.resultsView.zipFiles();
			}
			
			if (this.resultsView.backupContactsDialog != null && this.resultsView.backupContactsDialog.isShowing()) {
				FileResultsView activity = this.resultsView;
				activity.dismissDialog(0);
			}
		}
	}
}
