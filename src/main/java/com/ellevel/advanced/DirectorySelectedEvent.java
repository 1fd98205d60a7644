/*
 * Event passed to ListenerList.fireEvent. Each registered listener is cast to
 * OnDirectorySelectedListener and given the chosen directory.
 */
package com.ellevel.advanced;

import java.io.File;

import com.ellevel.utils.ListenerList;

class DirectorySelectedEvent implements ListenerList.FireHandler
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
