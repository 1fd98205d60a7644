/*
 * Handles the Create New button of the chooser by building a fresh name-entry dialog and showing
 * it.
 */
package com.ellevel.advanced;

import android.content.DialogInterface;

class CreateNewDirListener implements DialogInterface.OnClickListener
{
	final DirectoryChooser chooser;

	CreateNewDirListener(DirectoryChooser d)
	{
		chooser = d;
	}

	public void onClick(DialogInterface dialog, int which)
	{
		chooser.buildCreateDirDialog().show();
	}
}
