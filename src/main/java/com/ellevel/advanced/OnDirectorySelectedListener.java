/*
 * Callback that DirectoryChooser calls with the directory the user selected or created.
 */
package com.ellevel.advanced;

import java.io.File;

public interface OnDirectorySelectedListener
{
	void onDirectorySelected(File directory);
}
