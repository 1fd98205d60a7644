/*
 * Button listener that ignores which button was pressed. It hands the press to
 * FileResultsView.access$601, passing the activity it was built with.
 */
package com.ellevel.gui;

import android.content.DialogInterface;

class FileResultsView$6 implements DialogInterface.OnClickListener {
	
	
	
	
	final FileResultsView resultsView;


	FileResultsView$6(FileResultsView resultsView2) {
		this.resultsView = resultsView2;
	}

	/**
	 * The dialog and which arguments are not used.
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {
		FileResultsView.access$601(this.resultsView);
	}
	
	
	
	
	
	
}
