/*
 * Callback that DirectoryChooser calls with a non-directory entry the user tapped.
 */
package com.ellevel.advanced;

import java.io.File;

public interface OnFileSelectedListener
{
	void onFileSelected(File file);
}
