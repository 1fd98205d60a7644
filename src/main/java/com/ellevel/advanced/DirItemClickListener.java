/*
 * Handles a tap on a chooser list entry. Directories are browsed into by reloading the chooser and
 * reopening its dialog. Any other entry is reported to the file-selected listeners.
 */
package com.ellevel.advanced;

import android.content.DialogInterface;

import java.io.File;

class DirItemClickListener implements DialogInterface.OnClickListener
{
	final DirectoryChooser chooser;

	DirItemClickListener(DirectoryChooser d)
	{
		chooser = d;
	}

	public void onClick(DialogInterface dialog, int item)
	{
		String fileChosen = chooser.items[item];
		File chosenFile = chooser.resolveFile(fileChosen);
		if (chosenFile.isDirectory())
		{
			chooser.loadDirectory(chosenFile);
			// The old dialog still shows the previous listing, so it is closed before show2 builds
			// one from the updated items.
			dialog.cancel();
			dialog.dismiss();
			chooser.show2();
		}
		else
		{
			chooser.notifyFileSelected(chosenFile);
		}
	}
}
