/*
 * Task that checks the application's storage error flag when run. If the flag is set, it shows an
 * alert on FileResultsView with the error title and errorsStorage message. Otherwise it does
 * nothing.
 */
package com.ellevel.gui;

import com.ellevel.R;

import unnamed.BackupFileUtils;

class FileResultsView$7 implements Runnable {
	
	
	final FileResultsView resultsView;


	FileResultsView$7(FileResultsView resultsView2) {
		this.resultsView = resultsView2;
	}

	/**
	 * No state is changed here, so running the task more than once only repeats the alert while
	 * the flag stays set.
	 */
	@Override
	public void run() {
		if (BYMApplication.getMyContext().isStorageError()) {
			FileResultsView fileResultsView = this.resultsView;
			String string = this.resultsView.getResources().getString(R.string.error);
			BackupFileUtils.showAlertDialog(fileResultsView, string, this.resultsView.getResources().getString(R.string.errorsStorage));
		}
	}
	
	
	
	
}
