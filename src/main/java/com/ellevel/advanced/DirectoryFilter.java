/*
 * Decides which directory entries the chooser lists, based on the chooser's dirsOnly flag.
 */
package com.ellevel.advanced;

import java.io.File;
import java.io.FilenameFilter;

class DirectoryFilter implements FilenameFilter
{
	final DirectoryChooser dialog;

	DirectoryFilter(DirectoryChooser d)
	{
		dialog = d;
	}

	public boolean accept(File dir, String filename)
	{
		File sel = new File(dir, filename);
		if (!sel.canRead())
			return false;
		// Only readable directories pass, and only in directory mode. Otherwise every entry is
		// rejected.
		if (dialog.dirsOnly)
		{
			return sel.isDirectory();
		}
		return false;
	}
}
