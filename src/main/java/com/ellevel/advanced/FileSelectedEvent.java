package com.ellevel.advanced;

import java.io.File;

import unnamed.ChooserEvent;

/**
 * Dispatched to OnFileSelectedListener lists. fireEvent casts, so any other listener type throws
 * ClassCastException.
 */
class FileSelectedEvent implements ChooserEvent
{
	final DirectoryChooser dialog;
	final File file;

	FileSelectedEvent(DirectoryChooser d, File f)
	{
		dialog = d;
		file = f;
	}

	public void fireEvent(Object listener)
	{
		notifyListener((OnFileSelectedListener) listener);
	}

	public void notifyListener(OnFileSelectedListener listener)
	{
		listener.onFileSelected(file);
	}
}
