/*
 * Cancel listener for the dialog in FileResultsView.restoreApnsPrefferedDialog. A press raises the
 * application's stop flag, closes that dialog, shows an abort alert and finishes the activity.
 */
package com.ellevel.gui;

import android.content.DialogInterface;

import com.ellevel.R;

import unnamed.BackupFileUtils;

class FileResultsView$77 implements DialogInterface.OnClickListener {
	
	
	final FileResultsView resultsView;


	FileResultsView$77(FileResultsView resultsView2) {
		this.resultsView = resultsView2;
	}

	/**
	 * The dialog and which arguments are ignored. The alert takes the error string as its title
	 * and errorsUserAborted as its message.
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {
		BYMApplication.getMyContext().setStop(true);
		this.resultsView.restoreApnsPrefferedDialog.dismiss();
		FileResultsView fileResultsView = this.resultsView;
		String string = this.resultsView.getResources().getString(R.string.error);
		BackupFileUtils.showAlertDialog(fileResultsView, string, this.resultsView.getResources().getString(R.string.errorsUserAborted));
		this.resultsView.finish();
	}
	
	
	
}
