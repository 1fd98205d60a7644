/*
 * Lets the user change backup, restore and root-related settings, with each widget showing a
 * stored preference and writing it back when changed. onCreate binds every widget to one
 * SharedPreferences object and attaches listeners that update it. The root and BYM content
 * provider checkboxes are linked: turning root on enables the second box, and both can show
 * dialogs, run root shell commands or open a store page. changeDirectory and isBusyboxAvailable
 * are helpers called from those listeners. Several listeners call setChecked on their own box, so
 * the handler runs again inside itself, and the stored flag is compared before writing so the
 * restart notice appears only on a real change.
 */
package com.ellevel.advanced;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.Spinner;

import com.ellevel.R;
import com.ellevel.dao.ContactsDAO;
import com.ellevel.dao.ContactsDAOFactory;
import com.ellevel.gui.Constans;
import com.ellevel.utils.AppsUtils;
import com.ellevel.utils.RootUtils;
import com.ellevel.utils.Utils;
import com.stericson.RootTools.RootTools;

import java.io.File;

import org.apache.commons.lang.StringUtils;

/**
 * Advanced menu activity for restore and other program settings.<br>
 * 
 */

public class AdvancedPrefsActivity extends Activity {

	private CheckBox overwrite;
	private CheckBox defaultCalendar;
	private CheckBox ungruped;

	private Button dirChoose;
	private Spinner backupsNo;

	private CheckBox screen;
	/**
	 * Package-private so the anonymous listeners and isBusyboxAvailable can reach it; the busybox
	 * check unchecks it when busybox is missing.
	 */
	CheckBox root;
	/**
	 * The root dialog reads this field even though it is assigned later in onCreate; that works
	 * because the dialog can only run after onCreate has finished.
	 */
	CheckBox bymcp;
	
	/**
	 * Loaded once in onCreate and shared by every listener, so all reads and writes go through
	 * this one object.
	 */
	SharedPreferences sharedPreferences;

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Lock device rotation
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		setContentView(R.layout.advanced_menu);

		sharedPreferences = Utils.getSharedPreferences(this);

		// Unchecking/checking overwrite option for restore
		overwrite = (CheckBox) findViewById(R.id.overwriteChk);
		// The stored state is applied before the listener is attached, so this first setChecked
		// does not write the same value back. The other checkboxes follow the same order.
		overwrite.setChecked(Utils.getRestoreOverwrite(sharedPreferences));
		overwrite.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				Utils.setRestoreOverwrite(sharedPreferences, isChecked);
			}
		});

		// Unchecking/checking option to restore/save all calendar events into default android calendar
		defaultCalendar = (CheckBox) findViewById(R.id.toDefaultCalendarChk);
		defaultCalendar.setChecked(Utils.getPreferenceBooleanValue(sharedPreferences, "to_default_calendar"));
		defaultCalendar.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				Utils.setPreferenceBooleanValue(sharedPreferences, "to_default_calendar", isChecked);
			}
		});

		// Unchecking/checking option to display contacts not assigned to any group in the gmail or other accounts
		ungruped = (CheckBox) findViewById(R.id.ungrupedChk);
		ungruped.setChecked(Utils.getPreferenceBooleanValue(sharedPreferences, "contacts_ungruped"));
		ungruped.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				Utils.setPreferenceBooleanValue(sharedPreferences, "contacts_ungruped", isChecked);
				// Besides saving the flag, this pushes the new visibility to the contacts DAO at
				// once, so the change takes effect without a restart.
				ContactsDAO contactsDAO = ContactsDAOFactory.getInstance(AdvancedPrefsActivity.this);
				contactsDAO.setUngrupedVisible(isChecked);
			}
		});

		// Choose backup/restore directory
		dirChoose = (Button) findViewById(R.id.dirChoose);
		dirChoose.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// On API 19 and later, the warning is shown before the first directory change
				// only. The flag is saved just when OK is pressed, so if the dialog is dismissed
				// another way the directory is not changed and the warning returns next time.
				if (Build.VERSION.SDK_INT >= 19 && !Utils.getPreferenceBooleanValue(sharedPreferences, "kitkatSdcardInfo")) {
					Builder alert = new AlertDialog.Builder(AdvancedPrefsActivity.this);
					alert.setTitle(getResources().getString(R.string.warning));
					alert.setMessage(getResources().getString(R.string.warnKitKatSDCardMsg));
					alert.setPositiveButton(getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							Utils.setPreferenceBooleanValue(sharedPreferences, "kitkatSdcardInfo", true);
							changeDirectory();
						}
					});
					alert.create().show();
				} else {
					changeDirectory();
				}
			}
		});

		backupsNo = (Spinner) findViewById(R.id.spinner);
		String maxBackups = Utils.getPreferenceValue(sharedPreferences, "max_backups_number");
		// With no stored value, the default from Constans is turned into a string, so it can be
		// matched against the spinner's string entries.
		if (StringUtils.isEmpty(maxBackups)) {
			maxBackups = Integer.toString(Constans.MAX_BACKUPS);
		}
		String bckpOptions[] = getResources().getStringArray(R.array.backupNumber);
		int position = Utils.getArrayPosition(maxBackups, bckpOptions);
		// getArrayPosition gives -1 when the value is not among the entries. In that case the
		// spinner keeps its layout default rather than getting an invalid index.
		if (position > -1) {
			backupsNo.setSelection(position);
		}
		backupsNo.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				// The listener saves the text of the selected array entry, not its index. For
				// example, choosing position 2 stores bckpOptions[2].
				int index = arg0.getSelectedItemPosition();
				String bckpOptions[] = getResources().getStringArray(R.array.backupNumber);
				Utils.setPreferenceValue(sharedPreferences, "max_backups_number", bckpOptions[index]);
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});

		// "Don't turn off screen when backup/restore" option
		screen = (CheckBox) findViewById(R.id.screenOnChk);
		screen.setChecked(Utils.getPreferenceBooleanValue(sharedPreferences, "screen_on"));
		screen.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				Utils.setPreferenceBooleanValue(sharedPreferences, "screen_on", isChecked);
			}
		});

		// Device root access
		final boolean rooted = Utils.getPreferenceBooleanValue(sharedPreferences, "root_access");
		root = (CheckBox) findViewById(R.id.rootChk);
		root.setChecked(rooted);
		root.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Checking the box only starts the process. The flag is saved in the OK handler
				// after root access has been requested. If busybox is missing, isBusyboxAvailable
				// unchecks the box, which calls this listener again through the else branch.
				if (isChecked) {
					if (isBusyboxAvailable()) {
						Builder alert = new AlertDialog.Builder(AdvancedPrefsActivity.this);
						alert.setTitle(getResources().getString(R.string.warning));
						alert.setMessage(getResources().getString(R.string.advancedRootWarn));
						alert.setPositiveButton(getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								// If root access fails, the box is unchecked. That second call to
								// the listener sees a stored value of false, so it shows no notice
								// and writes false.
								boolean result = RootUtils.getRootAccess();
								if (!result) {
									root.setChecked(false);
								}
								// Informing about manual restart if root access was changed
								if (result != Utils.getPreferenceBooleanValue(sharedPreferences, "root_access")) {
									Utils.showOKDialog(AdvancedPrefsActivity.this, getResources().getString(R.string.information), getResources()
											.getString(R.string.restartNeeded));
								}
								Utils.setPreferenceBooleanValue(sharedPreferences, "root_access", result);
								// The BYM option can only be used while root access is granted.
								bymcp.setEnabled(result);
							}
						});
						alert.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
							}
						});
						alert.create().show();
					}
				} else {
					// Informing about manual restart if root access was changed
					if (isChecked != Utils.getPreferenceBooleanValue(sharedPreferences, "root_access")) {
						Utils.showOKDialog(AdvancedPrefsActivity.this, getResources().getString(R.string.information), getResources().getString(
								R.string.restartNeeded));
					}
					Utils.setPreferenceBooleanValue(sharedPreferences, "root_access", isChecked);
				}
			}
		});

		bymcp = (CheckBox) findViewById(R.id.bymcpChk);
		bymcp.setEnabled(rooted);
		bymcp.setChecked(Utils.getPreferenceBooleanValue(sharedPreferences, "bym_cp"));
		bymcp.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					RootUtils.openRootAccess();
					// The content provider app's directory decides the branch. "System" is tested
					// before "User", so a kind string that contains both takes the system path.
					String cpDir = AppsUtils.findAppPublicDirByPackage(AdvancedPrefsActivity.this, "com.ellevel.contentprovider");
					String cpAppKind = AppsUtils.getKindOfApp(cpDir);
					if (cpAppKind.contains("System")) {
						Utils.setPreferenceBooleanValue(sharedPreferences, "bym_cp", true);
						Utils.showOKDialog(AdvancedPrefsActivity.this, getResources().getString(R.string.information), getResources()
								.getString(R.string.restartNeeded));
					} else if (cpAppKind.contains("User")) {
						// The box is already checked, so this setChecked(true) does not re-enter
						// the listener, and bym_cp is set to true further down.
						bymcp.setChecked(true);
						RootUtils.openRootAccess();
						// /system is remounted read-write before the APK is moved there, with a
						// 200 ms pause between the two root commands.
						RootUtils.runCmdAsRoot("mount -o rw,remount /system", true);
						SystemClock.sleep(200);
						// The wildcard matches any install directory whose name starts with the
						// package name. The shell opened above is closed right after the move, and
						// then the flag is saved.
						RootUtils.runCmdAsRoot("mv -f /data/app/com.ellevel.contentprovider* /system/app/", true);
						RootUtils.closeRootAccess();
						Utils.setPreferenceBooleanValue(sharedPreferences, "bym_cp", true);
						Utils.showOKDialog(AdvancedPrefsActivity.this, getResources().getString(R.string.information), getResources()
								.getString(R.string.restartDeviceNeeded));
					} else {
						// The provider was found neither as a system app nor as a user app.
						// Unchecking the box calls this listener again through the else branch,
						// and the dialog offers the store page for that package.
						bymcp.setChecked(false);
						Builder alert = new AlertDialog.Builder(AdvancedPrefsActivity.this);
						alert.setTitle(getResources().getString(R.string.information));
						alert.setMessage(getResources().getString(R.string.advancedBYMCPInstallInfo));
						alert.setPositiveButton(getResources().getString(R.string.install), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								Intent intent = new Intent(Intent.ACTION_VIEW);
								intent.setData(Uri.parse("market://details?id=com.ellevel.contentprovider"));
								startActivity(intent);
							}
						});
						alert.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
							}
						});
						alert.create().show();
					}
				} else {
					// Informing about manual restart if content provider option was changed
					if (isChecked != Utils.getPreferenceBooleanValue(sharedPreferences, "bym_cp")) {
						Utils.showOKDialog(AdvancedPrefsActivity.this, getResources().getString(R.string.information), getResources().getString(
								R.string.restartNeeded));
					}
					Utils.setPreferenceBooleanValue(sharedPreferences, "bym_cp", isChecked);
				}
			}
		});
	}

	/**
	 * Returns true when RootTools reports that busybox is available. Otherwise it unchecks the
	 * root box as a side effect, offers the busybox store page and returns false, so the caller
	 * only has to test the result.
	 */
	boolean isBusyboxAvailable() {
		boolean busyboxAvailable = false;
		if (RootTools.isBusyboxAvailable()) {
			busyboxAvailable = true;
		} else {
			root.setChecked(false);
			Builder alert = new AlertDialog.Builder(AdvancedPrefsActivity.this);
			alert.setTitle(getResources().getString(R.string.information));
			alert.setMessage(getResources().getString(R.string.advancedBusyBoxInstallInfo));
			alert.setPositiveButton(getResources().getString(R.string.install), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse("market://details?id=stericson.busybox"));
					startActivity(intent);
				}
			});
			alert.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
				}
			});
			alert.create().show();
		}
		return busyboxAvailable;
	}

	/**
	 * Opens a directory-only chooser starting at the current working directory and saves the
	 * chosen folder as the app catalog.
	 */
	void changeDirectory() {
		File mPath = new File(Utils.getWorkingDirectoryFromPreferences(this));
		DirectoryChooser fileDialog = new DirectoryChooser(this, mPath);
		fileDialog.addOnDirectorySelectedListener(new OnDirectorySelectedListener() {
			@Override
			public void onDirectorySelected(File directory) {
				// Adding '/' at the end of string
				String directoryName = directory.toString();
				// Saved paths always end with the separator, so a choice of /sdcard/backup is
				// stored as /sdcard/backup/.
				if (!directoryName.endsWith(File.separator)) {
					directoryName += File.separator;
				}
				Utils.setAppCatalog(sharedPreferences, directoryName);
			}
		});
		// Selecting a directory, not a file, is what fires onDirectorySelected above.
		fileDialog.setDirsOnly(true);
		fileDialog.show2();
	}

}
