/*
 * Lists backup archives and restores the one the user picks. The list comes from the local working
 * directory or, when an intent flag asks for it, from the Drive, Dropbox or Yandex file list held
 * by the application context. onCreate reads the flags and picks a layout, and onStart fills the
 * list for that source. A pick runs on a worker thread, which may first download the archive, then
 * extracts it with unzipBackupFileZip4j and starts BackupView with one boolean extra per kind of
 * .bkp entry found. Worker threads post keyed messages to waitHandler, which shows or dismisses a
 * spinner dialog on the UI thread. The worker writes backupFiles, passwordError and zipError
 * during extraction, and the code that decides the next step reads them afterwards.
 */
package com.ellevel.gui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.ellevel.R;
import com.ellevel.cloud.drive.DriveUtils;
import com.ellevel.cloud.dropbox.DropboxUtils;
import com.ellevel.cloud.yandex.YandexClient;
import com.ellevel.cloud.yandex.YandexFile;
import com.ellevel.utils.Utils;
import unnamed.BackupFileUtils;
import com.dropbox.client2.DropboxAPI;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;

import org.apache.commons.lang.StringUtils;

public class RestoreView extends Activity {
	private final String TAG = "ElleVel-RestoreView";
	/**
	 * Row names of the current list: a list position from the adapter is used directly as an index
	 * here, so the adapter rows must be built from this same list in the same order.
	 */
	private List<String> items;
	/**
	 * Exact names of the accepted .bkp entries of the last extracted archive; runConfirmation
	 * turns them into intent extras, so an extraction must run first.
	 */
	private List<String> backupFiles;
	private ListView listView1;
	private FileLabelItemAdapter adapter;
	private ArrayList<FileLabelItem> labelItems;
	/**
	 * The browse flags choose the list source; onStart tests them in the order drive, Dropbox,
	 * OneDrive, Yandex, so the first true one wins.
	 */
	private boolean driveBrowse;
	private boolean dropboxBrowse;
	private boolean onedriveBrowse;
	private boolean yandexBrowse;
	Bundle extras;
	/**
	 * Set to false when onCreate finds no local backups; onStart then only checks again and builds
	 * no list.
	 */
	boolean runOnStart = true;
	/**
	 * Reset at the start of every extraction and set by it on the worker thread; the code run
	 * after extraction reads them to choose between confirmation, the damaged-archive dialog and
	 * doing nothing.
	 */
	boolean passwordError;
	boolean zipError;
	/**
	 * Set in onCreate and cleared in onDestroy, so getInstance returns null while no instance is
	 * alive.
	 */
	private static RestoreView _instance = null;

	/**
	 * Size of each read chunk and of the output buffer used while copying an entry.
	 */
	private static final int BUFFER_SIZE = 2048;
	/**
	 * Built on the UI thread in onCreate, so handleMessage runs there even though worker threads
	 * post the messages through Utils.sendMessage.
	 */
	public Handler waitHandler;
	private static final int WAIT_DIALOG = 0;
	private ProgressDialog waitDialog;
	private TextView noBackups;
	private Button noBackupsBtn;

	/**
	 * Returns the live instance or null; callers must check for null.
	 */
	public static RestoreView getInstance(){
		return _instance;
	}

	@SuppressLint("NewApi")
	@SuppressWarnings("deprecation")
	public void finishIfNoBackups(){
		// With no local backups, recreate runs onCreate again, which reads the backup list again
		// and picks the matching layout; finish is used on platforms too old to recreate.
		if (items == null || items.size() == 0){
			if (Build.VERSION.SDK_INT >= 11){
				super.recreate();
			} else {
				finish();
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cleared so getInstance cannot hand out a destroyed activity.
		_instance = null;
	}

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		_instance = this;
		runOnStart = true;
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		extras = getIntent().getExtras();
		// getBoolean yields false for an absent key, so an intent without these extras gives local
		// mode.
		if (extras != null) {
			driveBrowse = extras.getBoolean("drive_browse");
			dropboxBrowse = extras.getBoolean("dropbox_browse");
			onedriveBrowse = extras.getBoolean("onedrive_browse");
			yandexBrowse = extras.getBoolean("yandex_browse");
		}
		if(waitHandler == null){
			waitHandler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					// Keys are tested in the order total, max, error: total shows the dialog
					// unless it is already showing, and max or error dismiss it.
					if(msg.getData().containsKey("total")){
						if(waitDialog == null || !waitDialog.isShowing() ){
							showDialog(WAIT_DIALOG);
						}
					} else if(msg.getData().containsKey("max")){
						dismissDialog(WAIT_DIALOG);
					} else if(msg.getData().containsKey("error")){
						dismissDialog(WAIT_DIALOG);
					}
				}
			};
		}

		// Remote modes take the list layout at once and skip the local scan; onStart fills the
		// list from the cached remote files.
		if (driveBrowse || dropboxBrowse || onedriveBrowse || yandexBrowse){
			setContentView(R.layout.restoretabview);
            return;
		}

		items = Utils.getBackupsFileNames(this);

		// With no local archives the layout without a list is used, and onStart is told to skip
		// building one.
		if (items == null || items.size() == 0) {
			runOnStart = false;
			setContentView(R.layout.restoretabview_no_backups);
			// From API 19 on, the message and the button are made visible; the button copies
			// backups from an older working directory.
			if (Build.VERSION.SDK_INT >= 19){
				noBackups = (TextView) findViewById(R.id.restoreNoBackupsSD);
				noBackupsBtn = (Button) findViewById(R.id.restoreNoBackupsSDButton);
				if (noBackups != null){
					noBackups.setVisibility(View.VISIBLE);
				}
				if (noBackupsBtn != null){
					noBackupsBtn.setVisibility(View.VISIBLE);
					noBackupsBtn.setOnClickListener(new View.OnClickListener(){
						@Override
						public void onClick(View v) {
							// Disabled first so it cannot start a second copy while this one runs.
							noBackupsBtn.setEnabled(false);
							noBackupsBtn.setText(R.string.pleaseWait);
							Runnable clickButton = new Runnable(){
								@Override
								public void run() {
									Utils.detectOldWorkingDirectoryAndCopy(RestoreView.this, waitHandler);
									runOnUiThread(new Runnable(){
										@Override
										public void run() {
											Utils.showFatalErrorDialog(RestoreView.this, getString(R.string.information), getString(R.string.restartNeeded));
										}
									});
								}
							};
							// The copy runs on its own thread, so the wait dialog and the disabled
							// button show while it goes on.
							new Thread(clickButton).start();
						}});
				}
			}
			return;
		} else {
			setContentView(R.layout.restoretabview);
		}
	}

	@Override
	public void onStart(){
		super.onStart();
		// When no backups existed at creation, this checks again; if some exist now, for example
		// after the copy, the restart dialog is shown and no list is built.
		if (!runOnStart){
			items = Utils.getBackupsFileNames(this);
			if (items != null && items.size() > 0){
				Utils.showFatalErrorDialog(this, getString(R.string.information), getString(R.string.restartNeeded));
			}
			return;
		}
		if(driveBrowse)
			getDriveBackups();
		else if(dropboxBrowse)
			getDropboxBackups();
		else if(onedriveBrowse)
			getOneDriveBackups();
		else if(yandexBrowse)
			getYandexBackups();
		else
			getBackups();
	}

	public void getBackups() {
		// If the scan returns null, labelItems keeps its earlier rows while items is null.
		items = Utils.getBackupsFileNames(this);
		if (items != null) {
			labelItems = new ArrayList<FileLabelItem>();
			for (String item : items) {
				labelItems.add(new FileLabelItem(item, getResources().getString(R.string.backupLabel)));
			}
		}

		// Arabic locales use the right-to-left row layout; the same choice is made for every
		// source.
		if(!BackupFileUtils.isArabicLocale()){
            adapter = new FileLabelItemAdapter(this, R.layout.restoretabrow, labelItems, driveBrowse ? false : true);
        } else {
            adapter = new FileLabelItemAdapter(this, R.layout.restoretabrow_rtl, labelItems, driveBrowse ? false : true);
        }
		adapter.addTextListener(new FileLabelItemAdapter.ItemSelectedListener() {
			// "total" is sent before the worker thread starts, so the wait dialog is shown before
			// the worker's "max" dismisses it after extraction.
			public void itemSelected(final int position) {
				// After extraction the spinner is dismissed; confirmation follows only with no
				// storage error and no password error, and a zip error shows the damaged-archive
				// dialog instead, which still lets the user go on.
				Thread t = new Thread(new Runnable() {
					public void run() {
						unzipBackupFileZip4j(items.get(position));
						Utils.sendMessage(waitHandler, "max", 0);
						if(!BYMApplication.getMyContext().isStorageError() && !passwordError){
							if(!zipError)
								runConfirmation();
							else {
								runOnUiThread(new Runnable (){
									@Override
									public void run() {
										Dialog dialog = getBackupDamagedDialog();
										dialog.show();
									}});
							}
						}
					}
				});
				Utils.sendMessage(waitHandler, "total", 0);
				t.start();
			}
		});
		adapter.addIconListener(new FileLabelItemAdapter.ItemSelectedListener(){
			public void itemSelected(final int position){
				// The row icon asks before deleting the archive with this name.
				Dialog delete = getDeleteDialog(items.get(position));
				delete.show();
			}
		});
		// The view is looked up and given the new adapter on every rebuild, so calling this again
		// after a delete refreshes the rows.
		listView1 = (ListView) findViewById(R.id.listView1);
		listView1.setAdapter(adapter);

	}

	public void getDriveBackups() {
		// Nothing is shown until the application context holds a Drive file list.
		if (BYMApplication.getMyContext().getDriveFiles() != null) {
			// Sorted in place before the names are taken, so rows and items follow the sorted
			// order of the cached list.
			DriveUtils.sortDriveFiles(BYMApplication.getMyContext().getDriveFiles());
			items = DriveUtils.getBackupsFileNames(BYMApplication.getMyContext().getDriveFiles());
			if (items != null) {
				labelItems = new ArrayList<FileLabelItem>();
				for (String item : items) {
					labelItems.add(new FileLabelItem(item, getResources().getString(R.string.backupLabel)));
				}
			}

            if(!BackupFileUtils.isArabicLocale()){
                adapter = new FileLabelItemAdapter(this, R.layout.restoretabrow, labelItems, driveBrowse ? false : true);
            } else {
                adapter = new FileLabelItemAdapter(this, R.layout.restoretabrow_rtl, labelItems, driveBrowse ? false : true);
            }

			adapter.addTextListener(new FileLabelItemAdapter.ItemSelectedListener() {
				public void itemSelected(final int position) {
					// Download and extraction run on their own thread inside unzipFromDrive.
					unzipFromDrive(items.get(position));
				}
			});
			adapter.addIconListener(new FileLabelItemAdapter.ItemSelectedListener() {
				public void itemSelected(final int position) {
					// Because driveBrowse is true here, the delete dialog removes the file from
					// Drive and not from local storage.
					Dialog delete = getDeleteDialog(items.get(position));
					delete.show();
				}
			});
			listView1 = (ListView) findViewById(R.id.listView1);
			listView1.setAdapter(adapter);
		}
	}

	public void getDropboxBackups() {
		if (BYMApplication.getMyContext().getDropboxFiles() != null) {
			// Unlike Drive, this list is not sorted; rows follow the cached Dropbox order.
			items = DropboxUtils.getBackupsFileNames(BYMApplication.getMyContext().getDropboxFiles());
			if (items != null) {
				labelItems = new ArrayList<FileLabelItem>();
				for (String item : items) {
					labelItems.add(new FileLabelItem(item, getResources().getString(R.string.backupLabel)));
				}
			}

            if(!BackupFileUtils.isArabicLocale()){
                adapter = new FileLabelItemAdapter(this, R.layout.restoretabrow, labelItems, dropboxBrowse ? false : true);
            } else {
                adapter = new FileLabelItemAdapter(this, R.layout.restoretabrow_rtl, labelItems, dropboxBrowse ? false : true);
            }

			adapter.addTextListener(new FileLabelItemAdapter.ItemSelectedListener() {
				public void itemSelected(final int position) {
					unzipFromDropbox(items.get(position));
				}
			});
			adapter.addIconListener(new FileLabelItemAdapter.ItemSelectedListener() {
				public void itemSelected(final int position) {
					Dialog delete = getDeleteDialog(items.get(position));
					delete.show();
				}
			});
			listView1 = (ListView) findViewById(R.id.listView1);
			listView1.setAdapter(adapter);
		}
	}

	public void getOneDriveBackups() {
		if (BYMApplication.getMyContext().getOnedriveFiles() == null) {
		}
	}

	public void getYandexBackups() {
		// Rows are built from this list in its own order, so a row position indexes straight into
		// it; no icon listener is added, so this list has no delete.
		final List<?> files = BYMApplication.getMyContext().getYandexFiles();
		if (files != null) {
			labelItems = new ArrayList<FileLabelItem>();
			for (Object file : files) {
				labelItems.add(new FileLabelItem(((YandexFile) file).getName(), getResources().getString(R.string.backupLabel)));
			}
			adapter = new FileLabelItemAdapter(this, BackupFileUtils.isArabicLocale() ? R.layout.restoretabrow_rtl : R.layout.restoretabrow, labelItems, false);
			adapter.addTextListener(new FileLabelItemAdapter.ItemSelectedListener() {
				public void itemSelected(final int position) {
					unzipFromYandex((YandexFile) files.get(position));
				}
			});
			listView1 = (ListView) findViewById(R.id.listView1);
			listView1.setAdapter(adapter);
		}
	}

	/**
	 * Streams the archive with java.util.zip and no password support, routing entries by the same
	 * rules as unzipBackupFileZip4j; an IOException sets the storage error and shows an error
	 * dialog.
	 */
	private void unzipBackupFile(String fileName) {
		FileInputStream fileInput = null;
		ZipInputStream zipStream = null;
		BYMApplication.getMyContext().clearVersion();
		BYMApplication.getMyContext().setStorageError(false);
		this.backupFiles = new LinkedList<String>();
		String dirName = Utils.getWorkingDirectoryFromPreferences(this);
		String workingDir = Utils.getWorkingDirectoryFromPreferences(this);

		String attachmentsDir = Utils.getAttachmentsDirectory(this);

		// The prefix is added without a separator, so with working directory /w/ the entry
		// contacts.bkp is written to /w/unzipped_contacts.bkp.
		dirName += "unzipped_";

		try {
			fileInput = new FileInputStream(workingDir + fileName);
			zipStream = new ZipInputStream(new BufferedInputStream(fileInput));

			ZipEntry ze = null;
			while ((ze = zipStream.getNextEntry()) != null) {
				// create output
				byte data[] = new byte[BUFFER_SIZE];
				File file = null;
				// .bkp entries other than version.bkp go to the working directory; version.bkp is
				// read from the stream, not written; all other entries go to the attachments
				// directory.
				if(ze.getName().endsWith(".bkp")){
					if(!"version.bkp".equals(ze.getName())){
						file = new File(dirName + ze.getName());
						// An entry whose path climbs out of the target directory is skipped: it
						// gets no file and is not listed in backupFiles.
						if(isInsideBase(dirName, file)){
							this.backupFiles.add(ze.getName());
						} else {
							file = null;
						}
					} else {
						Utils.readBackupVersion(zipStream);
					}
				} else {
					file = new File(attachmentsDir + ze.getName());
					if(!isInsideBase(attachmentsDir, file)){
						file = null;
					}
				}
				if(file != null){
					FileOutputStream fileOutputStream = new FileOutputStream(file);
					BufferedOutputStream dest = new BufferedOutputStream(fileOutputStream, BUFFER_SIZE);

					// read bytes and write them to output
					int count;
					// read returns -1 at the end of the current entry, so this copies exactly one
					// entry.
					while ((count = zipStream.read(data, 0, BUFFER_SIZE)) != -1) {
						dest.write(data, 0, count);
					}
					// close output
					dest.flush();
					dest.close();
					fileOutputStream.close();
				}
			}

		} catch (IOException e) {
			BYMApplication.getMyContext().setStorageError(true);
			Log.e(TAG, e.getMessage(), e);
			Utils.log2File(e.getMessage());
			Utils.showOKDialog(this, getResources().getString(R.string.error), getResources().getString(R.string.errorsStorage));
		} finally {

			// close input
			try {
				zipStream.close();
				fileInput.close();
			} catch (IOException e) {
				Log.e("ElleVel", e.getMessage(), e);
				Utils.log2File(e.getMessage());
			}
		}
	}

	/**
	 * Extracts the archive with zip4j, using the saved password when one is set and the archive is
	 * encrypted. Each entry has its own try, so a failing entry is flagged and the loop goes on
	 * with the next. Entries are routed as in unzipBackupFile. For Drive and Dropbox the
	 * downloaded temporary copy is deleted at the end.
	 */
	private void unzipBackupFileZip4j(String fileName){

		net.lingala.zip4j.io.ZipInputStream zipStream = null;
		BYMApplication.getMyContext().clearVersion();
		BYMApplication.getMyContext().setStorageError(false);
		this.backupFiles = new LinkedList<String>();
		String dirName = Utils.getWorkingDirectoryFromPreferences(this);
		String workingDir = Utils.getWorkingDirectoryFromPreferences(this);
		String attachmentsDir = Utils.getAttachmentsDirectory(this);

		dirName += "unzipped_";

		// Both flags are reset so an earlier archive's result cannot leak into this one.
		passwordError = false;
		zipError = false;

		try {
			ZipFile zipFile = new ZipFile(workingDir + fileName);
			if(zipFile.isEncrypted()){
                // With no saved password none is set, and an encrypted entry then fails with a
                // password ZipException that sets passwordError.
                if(StringUtils.isNotEmpty(Utils.getPreferenceValue(Utils.getDefaultSharedPreferences(this), "encrypt_password"))) {
                    zipFile.setPassword(Utils.getPreferenceValue(Utils.getDefaultSharedPreferences(this), "encrypt_password"));
                }
			}

			List fileHeaderList = zipFile.getFileHeaders();
            if(fileHeaderList != null) {
                for (int i = 0; i < fileHeaderList.size(); i++) {
                    try {
                        FileHeader fileHeader = (FileHeader) fileHeaderList.get(i);
                        // A new stream is opened for each header; the finally below closes it
                        // before the next one.
                        zipStream = zipFile.getInputStream(fileHeader);
                        byte data[] = new byte[BUFFER_SIZE];
                        File file = null;

                        if (fileHeader.getFileName().endsWith(".bkp")) {
                            if (!"version.bkp".equals(fileHeader.getFileName())) {
                                // Same naming as the streaming variant: contacts.bkp becomes the
                                // working directory plus unzipped_contacts.bkp.
                                file = new File(dirName + fileHeader.getFileName());
                                if (isInsideBase(dirName, file)) {
                                    this.backupFiles.add(fileHeader.getFileName());
                                } else {
                                    file = null;
                                }
                            } else {
                                // version.bkp is only parsed for its version and produces no
                                // output file.
                                Utils.readBackupVersion(zipStream);
                            }
                        } else {
                            file = new File(attachmentsDir + fileHeader.getFileName());
                            if (!isInsideBase(attachmentsDir, file)) {
                                file = null;
                            }
                        }
                        if (file != null) {
                            FileOutputStream fileOutputStream = new FileOutputStream(file);
                            BufferedOutputStream dest = new BufferedOutputStream(fileOutputStream, BUFFER_SIZE);
                            // The finally closes the output file even when reading the entry
                            // throws.
                            try {

                            // read bytes and write them to output
                            int count;
                            while ((count = zipStream.read(data, 0, BUFFER_SIZE)) != -1) {
                                if (dest != null) {
                                    dest.write(data, 0, count);
                                }
                            }
                            // close output
                            if (dest != null) {
                                dest.flush();
                            }
                            } finally {
                            if (dest != null) {
                                dest.close();
                            }
                            if (fileOutputStream != null) {
                                fileOutputStream.close();
                            }
                            }
                        }
                    } catch (ZipException e) {
                        // Only these two message prefixes count as password failures; any other
                        // ZipException marks the archive as damaged.
                        if (e.getMessage().startsWith("empty or null password provided") || e.getMessage().startsWith("Wrong Password")) {
                            passwordError = true;
                        } else {
                            // The check on zipError shows the message only for the first failing
                            // entry, however many entries fail.
                            if (!zipError) {
                                this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // In Drive or Dropbox mode an OK dialog with the drive
                                        // setup text is shown in place of the toast.
                                        if (driveBrowse || dropboxBrowse) {
                                            Utils.showOKDialog(RestoreView.this, getResources().getString(R.string.information), getResources().getString(R.string.driveAfterSetupInfo));
                                        } else {
                                            Utils.showToast(getResources().getString(R.string.errorsZipFile), true, RestoreView.this);
                                        }
                                    }
                                });
                            }
                            zipError = true;
                            Log.e(TAG, e.getMessage(), e);
                            Utils.log2File(e.getMessage(), e);
                        }
                    } catch (IOException e) {
                        if (!zipError) {
                            this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (driveBrowse || dropboxBrowse) {
                                        Utils.showOKDialog(RestoreView.this, getResources().getString(R.string.information), getResources().getString(R.string.driveAfterSetupInfo));
                                    } else {
                                        Utils.showToast(getResources().getString(R.string.errorsZipFile), true, RestoreView.this);
                                    }
                                }
                            });
                        }
                        zipError = true;
                        Log.e("ElleVel", e.getMessage(), e);
                        Utils.log2File(e.getMessage());
                    } finally {
                        if (zipStream != null) {
                            try {
                                zipStream.close();
                            } catch (IOException e) {
                                zipError = true;
                                Log.e("ElleVel", e.getMessage(), e);
                                Utils.log2File(e.getMessage());
                            }
                            // Set to null so the outer finally does not close the same stream
                            // again.
                            zipStream = null;
                        }
                    }
                }
            }
			// One password dialog after the loop, even if several entries failed for that reason.
			if(passwordError){
				this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Utils.showOKDialog(RestoreView.this, getResources().getString(R.string.error), getResources().getString(R.string.emptyOrWrongPassword));
					}
				});
			}

		} catch (ZipException e) {
			// the archive itself could not be opened or read: it counts as damaged
			zipError = true;
		} catch (Exception e){
			// Any other failure is only logged; passwordError and zipError keep the values set so
			// far.
			Log.e(TAG, e.getMessage(), e);
			Utils.log2File(e.getMessage(), e);
		} finally {

			// close input
			try {
                if (zipStream != null) {
                    zipStream.close();
                }
            } catch (IOException e) {
				Log.e("ElleVel", e.getMessage(), e);
				Utils.log2File(e.getMessage());
			}

			// Inside finally, so the downloaded temporary copy is removed after success and after
			// failure alike.
			if(driveBrowse || dropboxBrowse)
				Utils.deleteBackupFile(fileName, this);
		}
	}

	/**
	 * Tells whether the canonical path of file lies under the directory part of prefix. Adding "x"
	 * gives a name whose parent is that directory whether or not prefix ends with a separator.
	 * Example: prefix /w/unzipped_ gives base /w/; the entry a/../../x resolves to /x, which does
	 * not start with /w/, so it is rejected. getCanonicalPath may throw IOException, which reaches
	 * the caller's catch.
	 */
	private static boolean isInsideBase(String prefix, File file) throws IOException {
		File base = new File((prefix == null ? "" : prefix) + "x").getAbsoluteFile().getParentFile();
		String basePath = base.getCanonicalPath();
		if (!basePath.endsWith(File.separator)) {
			// The trailing separator stops a base /w from matching a sibling such as /wx.
			basePath += File.separator;
		}
		return file.getCanonicalPath().startsWith(basePath);
	}

	/**
	 * On a worker thread: finds the Drive file by name, shows the spinner, downloads it into the
	 * working directory as tmp plus its title, extracts it and dismisses the spinner. If no file
	 * matches, nothing happens and no dialog appears. Only a storage error stops the confirmation
	 * here.
	 */
	private void unzipFromDrive(final String fileName){
		final String workingDir = Utils.getWorkingDirectoryFromPreferences(this);
		Thread t = new Thread(new Runnable(){
			public void run(){
				com.google.api.services.drive.model.File remoteFile = DriveUtils.findInFiles(fileName, BYMApplication.getMyContext().getDriveFiles());
				if(remoteFile != null){
					Utils.sendMessage(waitHandler, "total", 0);
					InputStream inputStream = DriveUtils.downloadFile(BYMApplication.getMyContext().getDriveService(), remoteFile);
					String tempFileName = "tmp" + remoteFile.getTitle();
					Utils.writeStream(inputStream, workingDir, tempFileName);
					unzipBackupFileZip4j(tempFileName);
					Utils.sendMessage(waitHandler, "max", 0);
					if(!BYMApplication.getMyContext().isStorageError())
						runConfirmation();
				}
			}
		});
		t.start();
	}

	/**
	 * Same steps as unzipFromDrive for Dropbox, except the download is written straight to the
	 * temporary path.
	 */
	private void unzipFromDropbox(final String fileName){
		final String workingDir = Utils.getWorkingDirectoryFromPreferences(this);
		Thread t = new Thread(new Runnable(){
			public void run(){
				DropboxAPI.Entry remoteFile = DropboxUtils.findInFiles(fileName, BYMApplication.getMyContext().getDropboxFiles());
				if(remoteFile != null){
					Utils.sendMessage(waitHandler, "total", 0);
					String tempFileName = "tmp" + remoteFile.fileName();
					BYMApplication.getMyContext().getDropboxUtils().downloadFile(remoteFile, workingDir + tempFileName);
					unzipBackupFileZip4j(tempFileName);
					Utils.sendMessage(waitHandler, "max", 0);
					if(!BYMApplication.getMyContext().isStorageError())
						runConfirmation();
				}
			}
		});
		t.start();
	}

	/**
	 * The spinner shows before the download and is dismissed after it whether the download
	 * succeeded or not; extraction and confirmation run only after a successful download.
	 */
	private void unzipFromYandex(final YandexFile file){
		Thread t = new Thread(new Runnable(){
			public void run(){
				Utils.sendMessage(waitHandler, "total", 0);
				YandexClient client = (YandexClient) BYMApplication.getMyContext().getYandexUtils();
				// The backup is downloaded into the backup folder under its own name and stays there.
				if(client.downloadFile(file, file.getPath(), false, RestoreView.this)){
					unzipBackupFileZip4j(file.getName());
					if(!BYMApplication.getMyContext().isStorageError())
						runConfirmation();
				}
				Utils.sendMessage(waitHandler, "max", 0);
			}
		});
		t.start();
	}

	/**
	 * Deletes the file on Drive, removes it from the cached list, then rebuilds the rows on the UI
	 * thread; getDriveBackups reads that cached list, so the row disappears without fetching the
	 * list again.
	 */
	private void deleteFromDrive(final String fileName){
		Thread t = new Thread(new Runnable(){
			public void run(){
				com.google.api.services.drive.model.File remoteFile = DriveUtils.findInFiles(fileName, BYMApplication.getMyContext().getDriveFiles());
				if(remoteFile != null){
					Utils.sendMessage(waitHandler, "total", 0);
					DriveUtils.deleteFile(BYMApplication.getMyContext().getDriveService(), remoteFile);
					BYMApplication.getMyContext().getDriveFiles().remove(remoteFile);
					Utils.sendMessage(waitHandler, "max", 0);
					runOnUiThread(new Runnable(){
						public void run(){
							getDriveBackups();
						}
					});
				}
			}
		});
		t.start();
	}

	/**
	 * Starts BackupView in restore mode, with one boolean per kind taken from exact name matches
	 * in backupFiles. sms is true if sms.bkp or mms.bkp is present, and appsdata.bkp maps to
	 * apps_data. Example: entries contacts.bkp and mms.bkp give contacts true, sms true and every
	 * other flag false.
	 */
	private void runConfirmation(){
		Intent intent = new Intent(getBaseContext(), BackupView.class);
		intent.putExtra("backup", false);
		if(this.backupFiles.contains("contacts.bkp")){
			intent.putExtra("contacts", true);
		} else {
			intent.putExtra("contacts", false);
		}
		if(this.backupFiles.contains("calllog.bkp")){
			intent.putExtra("callLog", true);
		} else {
			intent.putExtra("callLog", false);
		}
		if(this.backupFiles.contains("sms.bkp") || this.backupFiles.contains("mms.bkp")){
			intent.putExtra("sms", true);
		} else {
			intent.putExtra("sms", false);
		}
		if(this.backupFiles.contains("bookmarks.bkp")){
			intent.putExtra("bookmarks", true);
		} else {
			intent.putExtra("bookmarks", false);
		}
		if(this.backupFiles.contains("settings.bkp")){
			intent.putExtra("settings", true);
		} else {
			intent.putExtra("settings", false);
		}
		if(this.backupFiles.contains("words.bkp")){
			intent.putExtra("words", true);
		} else {
			intent.putExtra("words", false);
		}
		if(this.backupFiles.contains("calendar.bkp")){
			intent.putExtra("calendar", true);
		} else {
			intent.putExtra("calendar", false);
		}
		if(this.backupFiles.contains("apns.bkp")){
			intent.putExtra("apns", true);
		} else {
			intent.putExtra("apns", false);
		}
		if(this.backupFiles.contains("wifi.bkp")){
			intent.putExtra("wifi", true);
		} else {
			intent.putExtra("wifi", false);
		}
		if(this.backupFiles.contains("secure.bkp")){
			intent.putExtra("secure", true);
		} else {
			intent.putExtra("secure", false);
		}
		if(this.backupFiles.contains("apps.bkp")){
			intent.putExtra("apps", true);
		} else {
			intent.putExtra("apps", false);
		}
		if(this.backupFiles.contains("appsdata.bkp")){
			intent.putExtra("apps_data", true);
		} else {
			intent.putExtra("apps_data", false);
		}
		intent.putExtra("apps_list_backup", this.backupFiles.contains("appsList.bkp"));
		startActivity(intent);
	}

	/**
	 * Yes deletes on Drive when browsing Drive; otherwise it deletes the local archive and
	 * rebuilds the local list. No only closes the dialog.
	 */
	private Dialog getDeleteDialog(final String fileName) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.areYouSure);
		builder.setMessage(R.string.confirmDeleteBackup);
		builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (driveBrowse) {
					deleteFromDrive(fileName);
				} else {
					deleteBackupFile(fileName);
					getBackups();
				}
			}
		});
		builder.setNegativeButton(android.R.string.no, null);

		return builder.create();
	}

	private Dialog getBackupDamagedDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.error);
		builder.setMessage(R.string.errorsZipFileDamaged);
		// Continuing runs the confirmation with whatever entries were extracted before the error.
		builder.setPositiveButton(R.string.continueAnyway, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				runConfirmation();
			}
		});
		builder.setNegativeButton(android.R.string.no, null);

		return builder.create();
	}

	private void deleteBackupFile(final String fileName) {
		String dirName = Utils.getWorkingDirectoryFromPreferences(this);
		File file = new File(dirName + fileName);
		// The result of delete is ignored, so a missing file gives no error and the list is simply
		// rebuilt.
		file.delete();
	}

	/**
	 * Managed dialog: it is built once for its id and reused, and it cannot be cancelled, so it
	 * stays until a max or error message dismisses it. Unknown ids return null.
	 */
	protected Dialog onCreateDialog(int id) {

		switch (id) {
		case WAIT_DIALOG:
			waitDialog = new ProgressDialog(this);
			waitDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			waitDialog.setMessage(getString(R.string.pleaseWait));
			waitDialog.setIndeterminate(true);
			waitDialog.setCancelable(false);
			return waitDialog;
		default:
			return null;
		}
	}

	protected void onPrepareDialog(int id, Dialog dialog) {
		switch (id) {
		case WAIT_DIALOG:
			// Runs before each showing and resets the progress of the reused dialog.
			waitDialog.setProgress(0);
			break;
		}
	}
}
