/*
 * A dialog-based file browser. loadDirectory sets currentDir and fills items, the array shown by
 * every dialog built later. Tap, select and create handlers read and update that shared state.
 * Results go out through two listener lists fired with event objects. setDirsOnly must be called
 * before showing, because the filter lists nothing until it is set.
 */
package com.ellevel.advanced;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.ellevel.R;
import com.ellevel.utils.ListenerList;
import com.ellevel.utils.StorageUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import unnamed.BackupFileUtils;

public class DirectoryChooser
{

	private static final String PARENT_DIR = "..";
	private final String className = getClass().getName();
	private String filterText;
	private ListenerList<OnFileSelectedListener> fileListeners = new ListenerList<OnFileSelectedListener>();
	private ListenerList<OnDirectorySelectedListener> dirListeners = new ListenerList<OnDirectorySelectedListener>();
	private View dialogView;
	final Activity activity;
	boolean dirsOnly;
	File currentDir;
	String[] items;
	EditText dirNameInput;

	public DirectoryChooser(Activity a, File startDir)
	{
		activity = a;
		// A start directory that does not exist falls back to the external storage root.
		loadDirectory(!startDir.exists() ? Environment.getExternalStorageDirectory() : startDir);
		// The name-entry view is inflated once here, and every create-directory dialog reuses it.
		// CreateDirOkListener reads its text through dirNameInput.
		dialogView = a.getLayoutInflater().inflate(R.layout.create_dir, (ViewGroup) a.findViewById(R.id.layout_root));
		dirNameInput = (EditText) dialogView.findViewById(R.id.dirNameId);
	}

	public Dialog buildChooserDialog()
	{
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
		dialogBuilder.setTitle(currentDir.getPath());
		// Select and Create New buttons are added only in directory mode. Otherwise the dialog
		// offers only the list.
		if (dirsOnly)
		{
			dialogBuilder
					.setPositiveButton(activity.getResources().getString(R.string.selectDirectory),
							new SelectDirectoryListener(this));
			dialogBuilder.setNegativeButton(activity.getResources().getString(R.string.createNew),
					new CreateNewDirListener(this));
		}
		// The builder's show() returns a dialog that is already showing.
		dialogBuilder.setItems(items, new DirItemClickListener(this));
		return dialogBuilder.show();
	}

	final Dialog buildCreateDirDialog()
	{
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
		dialogBuilder.setTitle(R.string.createDirNameTitle);
		dialogBuilder.setView(dialogView);
		dialogBuilder.setPositiveButton(android.R.string.ok, new CreateDirOkListener(this));
		dialogBuilder.setNegativeButton(android.R.string.cancel, null);
		return dialogBuilder.create();
	}

	public void addOnFileSelectedListener(OnFileSelectedListener listener)
	{
		fileListeners.add(listener);
	}

	public void removeOnFileSelectedListener(OnFileSelectedListener listener)
	{
		fileListeners.remove(listener);
	}

	public void addOnDirectorySelectedListener(OnDirectorySelectedListener listener)
	{
		dirListeners.add(listener);
	}

	public void removeOnDirectorySelectedListener(OnDirectorySelectedListener listener)
	{
		dirListeners.remove(listener);
	}

	public void setDirsOnly(boolean dirsOnly)
	{
		this.dirsOnly = dirsOnly;
		// The constructor listed the start directory before this flag was set; list it again.
		loadDirectory(currentDir);
	}

	public void setFilter(String filter)
	{
		this.filterText = (filter != null ? filter.toLowerCase() : filter);
	}

	public void show2()
	{
		Dialog dialog = buildChooserDialog();
		dialog.show();
	}

	void notifyFileSelected(File chosenFile)
	{
		fileListeners.fireEvent(new FileSelectedEvent(this, chosenFile));
	}

	void notifyDirectorySelected(File chosenDir)
	{
		dirListeners.fireEvent(new DirectorySelectedEvent(this, chosenDir));
	}

	final void loadDirectory(File dir)
	{
		this.currentDir = dir;
		List<String> dirList = new ArrayList<String>();
		// A missing directory gives no entries from disk, only the storage roots added below.
		if (dir.exists())
		{
			// The parent entry is left out at the filesystem root, so resolveFile never gets a
			// null parent.
			if (dir.getParentFile() != null)
			{
				dirList.add(PARENT_DIR);
			}
			String[] files = dir.list(new DirectoryFilter(this));
			if (files != null)
			{
				for (String filename : files)
				{
					dirList.add(filename);
				}
			}
		}
		// Only the directory's own entries are sorted. Roots and app data paths are inserted at
		// the front afterwards, so they stay on top in insertion order, not sorted.
		Collections.sort(dirList, new FileNameComparator(this));
		String[] roots;
		// Up to API 8, plain storage paths are listed. Later APIs list "path - (description)"
		// entries from the displayed volumes.
		if (android.os.Build.VERSION.SDK_INT <= 8)
		{
			roots = StorageUtils.getStorageDirectories();
			for (String root : roots)
			{
				BackupFileUtils.writeLog("File dialog dir: "+root);
				if (BackupFileUtils.hasAppDataDir(root))
				{
					dirList.add(0, BackupFileUtils.getAppDataPath(root));
				}
			}
			// Each insert goes to index 0, so the order ends reversed. For example, roots A and B
			// where A has an app data dir give B, A, A's data path, then the sorted entries.
			for (String root : roots)
			{
				dirList.add(0, root);
			}
		}
		else
		{
			ArrayList<StorageUtils.StorageInfo> rootsVolumes = StorageUtils.getStorageListDisplayed();
			for (StorageUtils.StorageInfo root : rootsVolumes)
			{
				if (BackupFileUtils.hasAppDataDir(root.path))
				{
					dirList.add(0, BackupFileUtils.getAppDataPath(root.path));
				}
			}
			for (StorageUtils.StorageInfo root : rootsVolumes)
			{
				// The description suffix is removed again in resolveFile before the path is used.
				dirList.add(0, root.path + " - (" + root.getDescription() + ")");
			}
		}
		// items is rebuilt on every load, so a dialog built before this call still shows the old
		// list.
		this.items = dirList.toArray(new String[0]);
	}

	File resolveFile(String fileChosen)
	{
		// strip the " - (description)" suffix of storage volume entries
		if (fileChosen.contains(" - ("))
		{
			fileChosen = fileChosen.substring(0, fileChosen.indexOf(" - ("));
		}
		// Entries starting with a slash are roots or app data paths and are taken as absolute.
		// Anything else is a name inside currentDir.
		if (fileChosen.equals(PARENT_DIR))
		{
			return currentDir.getParentFile();
		}
		else if (fileChosen.startsWith("/"))
		{
			return new File(fileChosen);
		}
		return new File(currentDir, fileChosen);
	}
}
