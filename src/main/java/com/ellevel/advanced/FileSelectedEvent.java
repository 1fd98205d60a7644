/*
 * Event passed to ListenerList.fireEvent. Each registered listener is cast to
 * OnFileSelectedListener and given the chosen file.
 */
package com.ellevel.advanced;

import java.io.File;

import com.ellevel.utils.ListenerList;

class FileSelectedEvent implements ListenerList.FireHandler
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
