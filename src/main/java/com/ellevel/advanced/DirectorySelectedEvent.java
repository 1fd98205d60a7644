package com.ellevel.advanced;

import java.io.File;

import unnamed.ChooserEvent;

/**
 * Dispatched to OnDirectorySelectedListener lists. fireEvent casts, so any other listener type
 * throws ClassCastException.
 */
class DirectorySelectedEvent implements ChooserEvent
{
	final DirectoryChooser dialog;
	final File file;

	DirectorySelectedEvent(DirectoryChooser d, File f)
	{
		dialog = d;
		file = f;
	}

	public void fireEvent(Object listener)
	{
		notifyListener((OnDirectorySelectedListener) listener);
	}

	public void notifyListener(OnDirectorySelectedListener listener)
	{
		listener.onDirectorySelected(file);
	}
}
