/*
 * Google Drive folder picker. The constructor starts a ListFolders task for the initial path.
 * onFoldersResult takes a list of Drive files, maps each title to its id, sorts the titles without
 * regard to case and shows them in an AlertDialog unless one is already showing. Tapping a title
 * sends the matching Drive id to every registered DirectorySelectedListener. When
 * selectDirectoryOption is set, a create button opens a name dialog. On OK, a worker thread has
 * the DriveActivity create the folder and then fires the same event with the new folder's id. The
 * activity passed in is cast to DriveActivity, so it must be one.
 */
package com.ellevel.cloud.drive;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.ellevel.R;
import com.ellevel.utils.ListenerList;
import com.ellevel.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class DriveFileDialog {

	private final String TAG = getClass().getName();
	private String[] fileList;

	private String currentPath;

	// filter on file extension
	private String fileEndsWith;
	private ListenerList<FileSelectedListener> fileListenerList = new ListenerList<FileSelectedListener>();
	private ListenerList<DirectorySelectedListener> dirListenerList = new ListenerList<DirectorySelectedListener>();
	private final Activity activity;
	private boolean selectDirectoryOption;
	private Dialog dialog;
	private View addDirectoryView;
	private DriveUtils driveUtils;
	private EditText dirNameEdit;
	private HashMap<String, com.google.api.services.drive.model.File> fileListMap;
	/**
	 * Maps a folder title to its Drive id and is rebuilt from each result. When two folders share
	 * a title, the later one's id wins and the title is listed twice.
	 */
	private HashMap<String, String> driveFilesMap;

	/**
	 * @param activity
	 * @param driveUtils
	 * @param initialPath
	 */
	public DriveFileDialog(Activity activity, DriveUtils driveUtils, String initialPath) {
		this.activity = activity;
		this.driveUtils = driveUtils;
		driveFilesMap = new HashMap<String, String>();
		// The listing task starts here, before the create-directory view is inflated and before
		// fileListMap exists.
		loadFileList(initialPath, null);
		LayoutInflater inflater = activity.getLayoutInflater();
		addDirectoryView = inflater.inflate(R.layout.create_dir, (ViewGroup) activity.findViewById(R.id.layout_root));
		dirNameEdit = (EditText) addDirectoryView.findViewById(R.id.dirNameId);
		fileListMap = new HashMap<String, com.google.api.services.drive.model.File>();
	}

	/**
	 * Builds a new dialog on each call, titled with currentPath, and keeps it in the dialog field
	 * that onFoldersResult checks.
	 */
	public Dialog createFileDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(currentPath);
		if (selectDirectoryOption) {
			builder.setNegativeButton(activity.getResources().getString(R.string.createNew), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Dialog createDir = getCreateDirDialog();
					createDir.show();
				}
			});
		}
		builder.setItems(fileList, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The tapped title is turned into its Drive id; a title missing from the map sends
				// null to the listeners.
				String fileChosen = fileList[which];
				fireDirectorySelectedEvent(driveFilesMap.get(fileChosen));
			}
		});
		dialog = builder.show();
		return dialog;
	}

	private Dialog getCreateDirDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(R.string.createDirNameTitle);
		builder.setView(addDirectoryView);
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// An empty name does nothing beyond closing the dialog.
				if (StringUtils.isNotEmpty(dirNameEdit.getText().toString())) {
					// The folder creation runs on its own thread instead of in this click handler.
					Thread t = new Thread(new Runnable() {
						@Override
						public void run() {
							if (activity != null) {
								// Messages are sent to the activity's wait handler before and
								// after creation, but only when that handler exists.
								if (((DriveActivity) activity).waitHandler != null)
									Utils.sendMessage(((DriveActivity) activity).waitHandler, "total", 1);
								// The parent id is looked up by using currentPath as a title key
								// in driveFilesMap, so it is null when currentPath is not one of
								// the listed titles.
								final String folderId = ((DriveActivity) activity).createFolder(dirNameEdit.getText().toString(), driveFilesMap.get(currentPath));
								if (((DriveActivity) activity).waitHandler != null)
									Utils.sendMessage(((DriveActivity) activity).waitHandler, "max", 0);
								// Listeners receive the new folder id on this worker thread, not
								// on the UI thread.
								fireDirectorySelectedEvent(folderId);
							}
						}
					});
					t.start();
				}
			}
		});
		// A null listener means Cancel only closes the name dialog.
		builder.setNegativeButton(android.R.string.cancel, null);

		return builder.create();
	}

	public void addFileListener(FileSelectedListener listener) {
		fileListenerList.add(listener);
	}

	public void removeFileListener(FileSelectedListener listener) {
		fileListenerList.remove(listener);
	}

	/**
	 * Whether or not to show an option to create a new directory.
	 * 
	 * @param selectDirectoryOption
	 *            - If <code>true</code> the dialog shows a button that
	 *            creates a new directory.
	 */
	public void setSelectDirectoryOption(boolean selectDirectoryOption) {
		this.selectDirectoryOption = selectDirectoryOption;
	}

	public interface FileSelectedListener {
		void fileSelected(String path);
	}

	public interface DirectorySelectedListener {
		void directorySelected(String path);
	}

	public void addDirectoryListener(DirectorySelectedListener listener) {
		dirListenerList.add(listener);
	}

	public void removeDirectoryListener(DirectorySelectedListener listener) {
		dirListenerList.remove(listener);
	}

	/**
	 * Show the file dialog
	 */
	public void showDialog() {
		createFileDialog().show();
	}

	private void fireFileSelectedEvent(final com.google.api.services.drive.model.File file) {
		fileListenerList.fireEvent(new ListenerList.FireHandler<FileSelectedListener>() {
			@Override
			public void fireEvent(FileSelectedListener listener) {
			}
		});
	}

	/**
	 * Despite the parameter name, callers pass a Drive folder id, which can be null.
	 */
	private void fireDirectorySelectedEvent(final String directory) {
		dirListenerList.fireEvent(new ListenerList.FireHandler<DirectorySelectedListener>() {
			@Override
			public void fireEvent(DirectorySelectedListener listener) {
				listener.directorySelected(directory);
			}
		});
	}

	private static final String PARENT_DIR = "..";

	private void loadFileList(String path, String title) {
		// currentPath is set before the task runs, so a later create-folder uses it as the parent
		// lookup key.
		this.currentPath = path;
		ListFolders l = new ListFolders(activity, driveUtils, (DriveActivity) activity, path, title, this);
		l.execute();
	}

	public void onFoldersResult(List<com.google.api.services.drive.model.File> result) {
		// The map is replaced before the null check, so a null result empties it while fileList
		// keeps its earlier titles.
		driveFilesMap = new HashMap<String, String>();
		if (result != null) {
			List<String> r = new ArrayList<String>();
			for (com.google.api.services.drive.model.File file : result) {
				r.add(file.getTitle());
				driveFilesMap.put(file.getTitle(), file.getId());
			}
			// Titles are compared ignoring case, so "beta", "Alpha", "gamma" are listed as Alpha,
			// beta, gamma.
			Collections.sort(r, new Comparator<String>() {
				public int compare(String o1, String o2) {
					return o1.compareToIgnoreCase(o2);
				}
			});
			fileList = r.toArray(new String[0]);
			// A result that arrives while the dialog is open updates the lists without opening a
			// second dialog.
			if (dialog == null || !dialog.isShowing())
				showDialog();
		}
	}

	private com.google.api.services.drive.model.File getChosenFile(String fileChosen) {
		return new com.google.api.services.drive.model.File();
	}

	/**
	 * Sets the file ending, stored in lower case.
	 **/
	public void setFileEndsWith(String fileEndsWith) {
		// A null ending stays null; any other is lower-cased, so ".ZIP" is stored as ".zip".
		this.fileEndsWith = fileEndsWith != null ? fileEndsWith.toLowerCase() : fileEndsWith;
	}
}
