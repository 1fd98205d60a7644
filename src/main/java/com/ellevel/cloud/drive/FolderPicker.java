/*
 * Lists Drive folders in a dialog and reports the id of the folder chosen or newly created. The
 * constructor starts a DriveFetchTask at once. When results reach setFolders, the titles are
 * sorted into dirNames, their ids are kept in folderIds keyed by title, and the list dialog is
 * shown unless one is already visible. Tapping a title, or confirming a name in the create dialog,
 * ends in notifyDirSelected, which passes the id to every DirectoryListener through a
 * NamedDirEventListener. The helper classes read the package-private fields nameInput, folderIds,
 * dirName and dirNames directly.
 */
package com.ellevel.cloud.drive;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.ellevel.R;
import com.google.api.services.drive.model.File;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import com.ellevel.utils.ListenerList;

/**
 * Dialog for choosing or creating a Google Drive folder.
 */
public class FolderPicker {
	private final String className = getClass().getName();
	private HashMap<String, File> fileMap;
	/**
	 * Maps title to Drive id. When two folders share a title, only the last id put is kept, so
	 * both list rows resolve to that id.
	 */
	HashMap<String,String> folderIds;
	private GoogleDriveStorage driveHelper;

	private String searchText;

	/**
	 * loadFolders and CreateFolderRunnable cast this to DriveActivity, so it must be one.
	 */
	final Activity activity;

	private boolean showCreateOption;

	/**
	 * Holds the last list dialog shown; setFolders checks it so that it does not open a second
	 * one.
	 */
	private Dialog dialog;

	private View dialogView;

	/**
	 * Name field of the create dialog; CreateFolderConfirmListener reads it, and
	 * CreateFolderRunnable reads it again.
	 */
	EditText nameInput;

	/**
	 * Holds the name last passed to loadFolders; it is used as the dialog title and as the key for
	 * looking up the new folder's parent id.
	 */
	String dirName;
	/**
	 * Stays null until setFolders receives a non-null list.
	 */
	String[] dirNames;

	public FolderPicker(Activity activity, GoogleDriveStorage driveHelper, String startPath) {
		this.activity = activity;
		this.driveHelper = driveHelper;
		this.folderIds = new HashMap<String,String>();
		// The first fetch passes startPath as the name and a null parent id.
		this.loadFolders(startPath, null);
		LayoutInflater inflater = activity.getLayoutInflater();
		// Inflated once here and reused by every create dialog built later.
		dialogView = inflater.inflate(R.layout.create_dir, (ViewGroup) activity.findViewById(R.id.layout_root));
		nameInput = (EditText)dialogView.findViewById(R.id.dirNameId);
		this.fileMap = new HashMap<String, File>();
	}

	public Dialog buildFolderDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(this.dirName);
		// The create button appears only if setShowCreate(true) was called before this dialog is
		// built.
		if (this.showCreateOption) {
			builder.setNegativeButton(activity.getResources().getString(R.string.createNew), new CreateFolderClickListener(this));
		}
		builder.setItems(this.dirNames, new FolderItemClickListener(this));
		// builder.show() already displays the dialog; the reference is kept so setFolders can
		// check whether it is still showing.
		dialog = builder.show();
		return dialog;
	}
	
    /**
     * Builds a new dialog on each call but reuses dialogView, so text typed in the name field
     * stays there between openings.
     */
    final Dialog buildCreateDialog(){
		AlertDialog.Builder createDialogBuilder = new AlertDialog.Builder(this.activity);
		createDialogBuilder.setTitle(R.string.createDirNameTitle);
		createDialogBuilder.setView(dialogView);
		createDialogBuilder.setPositiveButton(android.R.string.ok, new CreateFolderConfirmListener(this));
		// With a null listener, the button only dismisses the dialog.
		createDialogBuilder.setNegativeButton(android.R.string.cancel, null);
		return createDialogBuilder.create();
    }

	final private static String PARENT_DIR = "..";

	private ListenerList<FolderListener> folderListeners = new ListenerList<FolderListener>();
	private ListenerList<DirectoryListener> dirListeners = new ListenerList<DirectoryListener>();

	/**
	 * Adds a folder listener.
	 *
	 * @param listener
	 */
	public void addFolderListener(FolderListener listener) {
		this.folderListeners.add(listener);
	}

	/**
	 * Removes a folder listener.
	 */
	public void removeFolderListener(FolderListener listener) {
		this.folderListeners.remove(listener);
	}
	
	public void setShowCreate(boolean showCreate){
		this.showCreateOption = showCreate;
	}

	public void addDirListener(DirectoryListener listener) {
		this.dirListeners.add(listener);
	}

	/**
	 * Removes a directory listener.
	 */
	public void removeDirListener(DirectoryListener listener) {
		this.dirListeners.remove(listener);
	}

	/**
	 * Builds the folder dialog and shows it.
	 */
	public void show() {
		// Calls show on a dialog that builder.show() has already displayed.
		buildFolderDialog().show();
	}

	private void notifyFolderListeners(File folder) {
		this.folderListeners.fireEvent(new FolderEventListener(this));
	}

	/**
	 * Every DirectoryListener receives dirId, which can be null, for example when the title has no
	 * entry in folderIds.
	 */
	void notifyDirSelected(String dirId) {
		this.dirListeners.fireEvent(new NamedDirEventListener(this, dirId));
	}

	/**
	 * Loads the folders in the background; they are passed back to setFolders.
	 */
	private void loadFolders(String dirName, String parentId) {
		// Set before the fetch so that the title and the parent lookup use the requested name.
		this.dirName = dirName;
		DriveFetchTask fetchTask = new DriveFetchTask(this.activity, this.driveHelper,
				(DriveActivity)this.activity, dirName, parentId, this);
		fetchTask.execute();
	}

	public void setFolders(List<File> driveFolders) {
		// The map is replaced even for a null list, but in that case dirNames keeps its old value
		// and no dialog is shown.
		this.folderIds = new HashMap<String,String>();
		if (driveFolders == null){
			return;
		}
		List<String> dirs = new ArrayList<String>();
		for (File folder : driveFolders){
			dirs.add(folder.getTitle());
			folderIds.put(folder.getTitle(), folder.getId());
		}
		// Sorts without regard to case, so for example apps, Backup, cars stays in that order
		// instead of Backup, apps, cars.
		Collections.sort(dirs, new NameComparator(this));
		this.dirNames = dirs.toArray(new String[0]);
		// A dialog is shown only when none exists or the last one was closed; a dialog that is
		// still open keeps its old items.
		if (dialog == null || !dialog.isShowing()) {
			this.show();
		}
	}

	private File createFileStub(String path) {
		return new File();
	}

	/**
	 * Stores the search text in lower case.
	 */
	public void setSearchText(String searchText) {
		// Null stays null; toLowerCase uses the default locale.
		this.searchText = searchText != null ? searchText.toLowerCase() : searchText;
	}

}
