/*
 * Shows the backup or restore options as a checkable list, works out which options this device can
 * handle, and starts the backup or restore screen with the chosen options as intent extras.
 * onCreate reads the mode from the intent and gathers telephony, root, content-provider, API-level
 * and runtime-permission facts. It then builds one LabelItem per entry of backupOptions, in order.
 * The start button checks the storage directory and, for an SMS restore on API 19 and later, the
 * default SMS app. It then goes through startBackupRestoreWithGameAdd, which may show a
 * promotional dialog first, and on to startBackup or startRestore; both end in setFlags. Selected
 * apps, the mode, telephony and root state are shared with other screens through the
 * BYMApplication context.
 */
package com.ellevel.gui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;

import com.ellevel.R;
import com.ellevel.cloud.drive.DriveActivity;
import com.ellevel.cloud.dropbox.DropboxActivity;
import com.ellevel.cloud.onedrive.OneDriveActivity;
import com.stericson.RootTools.RootTools;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

import unnamed.AppUtils;
import unnamed.BackupFileUtils;
import unnamed.ContactSourceFactory;

/**
 * The mode comes from the boolean extra "backup": true or absent shows backup options with saved
 * defaults, false shows restore options preset from the other extras.
 */
public class BackupView extends Activity {
	
	// option keys and the string ids of their labels, in list order
	String[] backupOptions = {"contacts", "callLog", "sms", "words", "settings", "apns", "calendar", "wifi", 
			"secure", "apps_list_backup", "apps", "apps_data"};
	/**
	 * Must match backupOptions in length and order, since onCreate pairs them by index. Other
	 * methods also find rows by fixed indices: 2 is sms, 4 settings, 10 apps, 11 apps_data.
	 */
	int[] listStringIds = {R.string.contacts, R.string.call_log, R.string.sms, R.string.words, R.string.settings,
			R.string.apns, R.string.calendar, R.string.wifi, R.string.secureSettings, R.string.appsList, 
			R.string.apps, R.string.appsData};
	/**
	 * Stays true when the intent has no extras; onCreate copies it into the application context
	 * for other screens.
	 */
	boolean backup = true;
	/**
	 * In restore mode prepareRestoreView replaces these with the extras of the same key, and on
	 * API 23+ permission checks can clear some of them before they gate each row.
	 */
	private boolean contacts = true;
	private boolean callLog = true;
	boolean sms = true;
	private boolean bookmarks = false;
	private boolean apns = true;
	private boolean settings = true;
	private boolean words = true;
	private boolean calendar = true;
	private boolean wifi = true;
	private boolean secureSettings = true;
	private boolean apps = true;
	private boolean appsData = true;
	private boolean appsList = true;
	/**
	 * Saved default selections, read by loadDefaults in backup mode only; in restore mode they
	 * keep these initial values.
	 */
	private boolean contactsDefaults = true;
	private boolean callLogDefaults = true;
	private boolean smsDefaults = true;
	private boolean bookmarksDefaults = false;
	private boolean apnsDefaults = true;
	private boolean settingsDefaults = true;
	private boolean wordsDefaults = true;
	private boolean calendarDefaults = true;
	private boolean wifiDefaults = true;
	private boolean secureSettingsDefaults = true;
	private boolean appsListDefaults = true;
	/**
	 * Cleared in onCreate when the bym_cp preference is not true. apnsEnabled is cleared on API
	 * 17+ in either mode, but on API 14 to 16 only in restore mode. secureSettingsEnabled is
	 * cleared in restore mode only.
	 */
	private boolean apnsEnabled = true;
	private boolean secureSettingsEnabled = true;
	/**
	 * Gates the call log, SMS and APN rows; computed in onCreate and shared through the
	 * application context.
	 */
	private boolean hardwareTelephonyEnabled = true;
	/**
	 * Taken from the root_access preference rather than a live check, so the wifi and apps_data
	 * rows stay unavailable during the session that first records root.
	 */
	private boolean rootAccess = false;	
	private boolean providerOK = true;

	Bundle extras;
	
	private SharedPreferences sharedPreferences;
	AlertDialog alert;
	
	ListView listView;
	private Button menuBtn;
	Button startBtn;
	
	ArrayList<LabelItem> labelItems;
	LabelItemAdapter adapter;	
	private CheckBox chkAllNone;
	/**
	 * Written by setFlags when the settings row is selected; startRestore reads it right after
	 * calling setFlags, so that order must hold.
	 */
	private boolean settingsBackup = false;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
    	// Drops app selections left by an earlier visit; loadDefaultsApps may later restore only
    	// the package list, leaving the path list null for setFlags to fill.
    	BYMApplication.getMyContext().setSelectedApps(null);
    	BYMApplication.getMyContext().setSelectedAppsPackages(null);
    	BYMApplication.getMyContext().setBackup(true);
    	extras = getIntent().getExtras();
        if (extras != null) {
    		this.backup = extras.getBoolean("backup");
    		BYMApplication.getMyContext().setBackup(this.backup);    		
        }
        // Four screen layouts: backup or preview, each in a left-to-right or right-to-left form
        // chosen by the Arabic-locale check; the row layout below is picked the same way.
        boolean isArabic = BackupFileUtils.isArabicLocale(); 
		if (backup) {
		    if (!isArabic) {
	        	setContentView(R.layout.backup_fragment);
		    } else {
		    	setContentView(R.layout.backup_fragment_rtl);
		    }
		} else {
		    if (!isArabic) {
		    	setContentView(R.layout.backup_fragment_preview);
		    } else {
		    	setContentView(R.layout.backup_fragment_preview_rtl);
		    }			
		}    	
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        startBtn = (Button)findViewById(R.id.startbutton);
        listView = (ListView)findViewById(R.id.optionslist);
        
    	// Must be loaded before prepareRestoreView, which reads and writes these preferences.
    	sharedPreferences = BackupFileUtils.getActivityPreferences(this);
    	if (!backup) {
    		prepareRestoreView();    		    		
    	}
        
        // Without the telephony feature, the device still counts as telephony-capable when the SIM
        // state is neither ABSENT nor UNKNOWN.
        hardwareTelephonyEnabled = this.getPackageManager().hasSystemFeature("android.hardware.telephony");
        if (!hardwareTelephonyEnabled) {
        	TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        	if (telephonyManager != null) {
        		hardwareTelephonyEnabled = ((telephonyManager.getSimState() != TelephonyManager.SIM_STATE_ABSENT) && (TelephonyManager.SIM_STATE_UNKNOWN != telephonyManager.getSimState()));        		
        	}

        }
        BackupFileUtils.writeLog("Detecting hardwareTelephony: " + hardwareTelephonyEnabled);

        // On debuggable builds, a true isAndroidOperator result forces telephony on, whatever the
        // checks above found.
        if (BackupFileUtils.isDebuggable(this)) {
        	if (BackupFileUtils.isAndroidOperator(this)) {
        		hardwareTelephonyEnabled = true;
        	}
        }        
        BYMApplication.getMyContext().setTelephony(hardwareTelephonyEnabled);
		
        rootAccess = BackupFileUtils.isTruePref(sharedPreferences, "root_access");
    	BYMApplication.getMyContext().setRooted(rootAccess);
        providerOK = BackupFileUtils.isTruePref(sharedPreferences, "bym_cp");
        
        // Root granted now but not yet recorded is only saved, and a restart is requested;
        // rootAccess stays false for this session, so the root-only rows remain unavailable until
        // then.
        if (!rootAccess && RootTools.isAccessGiven()) {
            BackupFileUtils.setBooleanPref(sharedPreferences, "root_access", true);
            BackupFileUtils.showAlertDialog(this, getString(R.string.information), 
                getString(R.string.restartNeeded));            
        }        
        
        // Example: with bym_cp not true, API 15 disables APNs only in restore mode, while API 18
        // disables them in both modes.
        if (Build.VERSION.SDK_INT >= 14) {
        	if (!backup) {
        		if (!providerOK) {
        			apnsEnabled = false;		
        		}
        	}
        }
        if (Build.VERSION.SDK_INT >= 17) {
    		if (!providerOK) {
    			apnsEnabled = false;		
    		}
        }
        if (!backup) {
    		if (!providerOK) {
    			secureSettingsEnabled = false;		
    		}
        }
        // Only backup mode loads saved defaults; restore mode starts from the extras instead.
        if (backup) {
        	loadDefaults();
        }
        // Android M runtime permissions
		if (Build.VERSION.SDK_INT >= 23) {
		    if (backup) {
                contacts = (BYMApplication.getMyContext().isPermReadContacts() && BYMApplication.getMyContext().isPermWriteContacts());
                callLog = BYMApplication.getMyContext().isPermReadCallog() && BYMApplication.getMyContext().isPermWriteCallog();
                calendar = BYMApplication.getMyContext().isPermReadCalendar() && BYMApplication.getMyContext().isPermWriteCalendar();
                sms = BYMApplication.getMyContext().isPermReadSms();
            } else {
                if (contacts) {
                    contacts = BYMApplication.getMyContext().isPermReadContacts() && BYMApplication.getMyContext().isPermWriteContacts();
                }
                if (callLog) {
                    callLog = BYMApplication.getMyContext().isPermReadCallog() && BYMApplication.getMyContext().isPermWriteCallog();
                }
                if (calendar) {
                    calendar = BYMApplication.getMyContext().isPermReadCalendar() && BYMApplication.getMyContext().isPermWriteCalendar();
                }
                if (sms) {
                    sms = BYMApplication.getMyContext().isPermReadSms();
                }
            }
        }

        // One row per backupOptions entry, in index order. For each row, the first flag combines
        // the option with its capability checks, and the second also requires the saved default.
        // The third is true only in restore mode when the option is present. Example: backup mode,
        // sms true, telephony true, smsDefaults false gives true, false, false.
        labelItems = new ArrayList<LabelItem>();
        LabelItem labelItem = new LabelItem(backupOptions[0], getResources().getString(listStringIds[0]), contacts,
        	(contacts && this.contactsDefaults), (contacts && !backup));
        labelItems.add(labelItem);
        labelItem = new LabelItem(backupOptions[1], getResources().getString(listStringIds[1]), (callLog && this.hardwareTelephonyEnabled), 
        	(callLog && this.callLogDefaults && this.hardwareTelephonyEnabled), (callLog && !backup));
        labelItems.add(labelItem);
	    labelItem = new LabelItem(backupOptions[2], getResources().getString(listStringIds[2]), (sms && this.hardwareTelephonyEnabled), 
	    	(sms && this.smsDefaults && this.hardwareTelephonyEnabled), (sms && !backup));
        labelItems.add(labelItem);
	    labelItem = new LabelItem(backupOptions[3], getResources().getString(listStringIds[3]), words, (words && this.wordsDefaults), 
	    	(words && !backup));
        labelItems.add(labelItem);
	    labelItem = new LabelItem(backupOptions[4], getResources().getString(listStringIds[4]), settings, (settings && this.settingsDefaults), 
	    	(settings && !backup));
        labelItems.add(labelItem);
        labelItem = new LabelItem(backupOptions[5], getResources().getString(listStringIds[5]), (apns && this.apnsEnabled && this.hardwareTelephonyEnabled), 
        	(apns && this.apnsDefaults && this.apnsEnabled && this.hardwareTelephonyEnabled), (apns && !backup));
        labelItems.add(labelItem);
        labelItem = new LabelItem(backupOptions[6], getResources().getString(listStringIds[6]), calendar, (calendar && this.calendarDefaults), 
        	(calendar && !backup));
        labelItems.add(labelItem);
        // wifi and apps_data also require root from the preference in their first two flags; the
        // restore-mode flag ignores root.
        labelItem = new LabelItem(backupOptions[7], getResources().getString(listStringIds[7]), (rootAccess && wifi), (rootAccess && wifi && this.wifiDefaults), 
        	(wifi && !backup));
        labelItems.add(labelItem);
        labelItem = new LabelItem(backupOptions[8], getResources().getString(listStringIds[8]), (secureSettings && this.secureSettingsEnabled), 
        	(secureSettings && this.secureSettingsEnabled && this.secureSettingsDefaults), (secureSettings && !backup));
        labelItems.add(labelItem);
        labelItem = new LabelItem(backupOptions[9], getResources().getString(listStringIds[9]), appsList, (appsList && this.appsListDefaults), (appsList && !backup));
        labelItems.add(labelItem);
        // The apps row has no saved default and no capability check, so its first two flags are
        // the same value.
        labelItem = new LabelItem(backupOptions[10], getResources().getString(listStringIds[10]), apps, apps, (apps && !backup));
        labelItems.add(labelItem);
        labelItem = new LabelItem(backupOptions[11], getResources().getString(listStringIds[11]), (rootAccess && appsData), (rootAccess && appsData), (appsData && !backup));
        labelItems.add(labelItem);
        if (backup) {
		    if (!isArabic) {
	            adapter = new LabelItemAdapter(this, R.layout.backuptabrow, labelItems, rootAccess);
		    } else {
	            adapter = new LabelItemAdapter(this, R.layout.backuptabrow_rtl, labelItems, rootAccess);			    	
		    }
        } else {
		    if (!isArabic) {
		        adapter = new LabelItemAdapter(this, R.layout.backuppreviewtabrow, labelItems, rootAccess);
		    } else {
		        adapter = new LabelItemAdapter(this, R.layout.backuppreviewtabrow_rtl, labelItems, rootAccess);			    	
		    }        	
        }
	    // Multiple choice lets each row be toggled on its own.
	    listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        listView.setAdapter(adapter);
        startBtn.setOnClickListener(new View.OnClickListener() {
           public void onClick(View view) {
        	   //Android 7 HTC warning!
			  	if (Build.VERSION.SDK_INT > 23 && BackupFileUtils.hasContactsLabel(adapter.getData())) {
	           		if (ContactSourceFactory.createForActivity(BackupView.this).hasHtcAccounts()) {
	           			BackupFileUtils.showAlertDialogResources(BackupView.this, R.string.error, 
	           				R.string.android7HtcContactsError);
	           			return;
	           		}
	           	}
	           	// The button is disabled for one second, so a second tap in that window is
	           	// ignored. The handler is created on the UI thread, so its runnable already runs
	           	// there and runOnUiThread simply executes it.
	           	startBtn.setEnabled(false);
	           	final Handler handler = new Handler();
			    Runnable runnable = new Runnable() {
		           @Override
		           public void run() {
		        	   BackupView.this.runOnUiThread(new Runnable() {
		        		   public void run() {
				        	   startBtn.setEnabled(true);		        		   
		        		   }
		        	   });
		           }
		        };

		        handler.postDelayed(runnable, 1000);	
  
           	// Refreshes the sms field from its row because the restore branch below decides on it;
           	// the other option fields keep their onCreate values.
           	for (LabelItem labelItem : adapter.getData()) {
                
              if (backupOptions[2].equals(labelItem.key)) {
                  sms = labelItem.selected;
              }
           	}

      	   String workingDirectory = BackupFileUtils.getStorageDirectory(BackupView.this);
      	   BackupFileUtils.writeLog("Backup/Restore working directory: " + workingDirectory);
      	   boolean canWriteFs = BackupFileUtils.canWriteDirectory(workingDirectory, BackupView.this);
      	   BackupFileUtils.writeLog("Backup/Restore working directory can write: " + canWriteFs);
      	   
      	   // An unwritable working directory stops here with an error dialog, before any backup or
      	   // restore step.
      	   if (!canWriteFs) {
          		BackupFileUtils.showAlertDialogOk(BackupView.this, 
              		getString(R.string.error), getString(R.string.cantWriteInDirectoryWarn));
      	   } else {
      		   if (backup) {
  	                startBackupRestoreWithGameAdd();            		   
      		   } else {
      			   	//Kitkat and newer: restoring sms needs this app as default sms app
      			   	if (Build.VERSION.SDK_INT >= 19) {
      			   		if (sms) {
      			   			String defaultSmsApp = BackupFileUtils.getDefaultSmsPackage(BackupView.this);
      			   			final String packageName = AppUtils.getOwnPackageName(BackupView.this);
      			   			
      			   			BackupFileUtils.writeLog("defaultSmsApp: " + defaultSmsApp);
      			   			BackupFileUtils.writeLog("packageName: " + packageName);
      			   			if (!packageName.equals(defaultSmsApp)) {
      			   				//request to become the default sms app            				
      			   				BYMApplication.getMyContext().setDefaultSmsApp(defaultSmsApp);
      			   				
                                AlertDialog.Builder alert = new AlertDialog.Builder(BackupView.this);
                			    alert.setTitle(getResources().getString(R.string.warning));
            			    	alert.setMessage(getResources().getString(R.string.warnKitKatSmsMsg));
                			    alert.setPositiveButton(getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                			        public void onClick(DialogInterface dialog, int whichButton) {
                			        	BackupFileUtils.changeDefaultSmsApp(packageName, BackupView.this);
                			        }
                			    });                    				
                				AlertDialog alert1 = alert.create();
                				alert1.show();
                				return;
      			   			} else {
      		                startBackupRestoreWithGameAdd();
      			   			}
      			   		} else {
      		                startBackupRestoreWithGameAdd();
      			   		}
      			   	} else {
                          startBackupRestoreWithGameAdd();            		   
      			   	}

               }
             }
           } //end onclick
        });    
      
        if (menuBtn != null) {
	        menuBtn.setOnClickListener(new View.OnClickListener() {
	           public void onClick(View view) {
	        	   MainActivity.getInstance().openOptionsMenu();
	           } //end onclick
	        });    	        	
        }
        // select all / none of the enabled options
        chkAllNone = (CheckBox)findViewById(R.id.chkAllNone);
        // Checked before the listener is attached, so this initial state does not change any rows.
        chkAllNone.setChecked(true);
        chkAllNone.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Only enabled rows follow the toggle; disabled rows keep their selection. The
                // list is then redrawn through its adapter.
                for (LabelItem labelItem : labelItems) {
                	if (labelItem.enabled) {
                		labelItem.selected = isChecked;
                	}
                }
                ArrayAdapter<Object> arrayAdapter = (ArrayAdapter<Object>) listView.getAdapter();
                arrayAdapter.notifyDataSetChanged();
			}        	        
        });
        sharedPreferences.getInt("run_counter", 0);
    }
    
	/**
	 * Also runs right after onCreate, when the app selection is null, so that first call only
	 * redraws the list.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		boolean appsChanged = false;
		String[] selectedApps = BYMApplication.getMyContext().getSelectedApps();
		if (selectedApps != null) {
		    if (selectedApps.length != 0) {
		    	appsChanged = true;
		    }
		} else {
	        appsChanged = true;			
		}
		//an empty apps selection unchecks the apps option
		if (!appsChanged) {
            for (LabelItem labelItem : labelItems) {
                if (backupOptions[10].equals(labelItem.key)) {
					labelItem.selected = appsChanged;
				}
            }				
		}
        ArrayAdapter<Object> arrayAdapter = (ArrayAdapter<Object>) listView.getAdapter();
        arrayAdapter.notifyDataSetChanged();		
	}
    
	/**
	 * Copies the rows into the intent and returns whether any row is selected. It also sets
	 * settingsBackup, fills empty app selections for the apps and apps_data rows, and saves every
	 * row's selection as a default. Callers must call it before reading settingsBackup.
	 */
	final boolean setFlags(Intent intent, ArrayList<LabelItem> data) {
		settingsBackup = false;
		boolean itemSelected = false;
		for (LabelItem labelItem : data) {
			
			// Every row in data is written under its option key, whether enabled or not, so the
			// receiving screen sees a value for each key.
			intent.putExtra(labelItem.key, labelItem.selected);
			if (backupOptions[4].equals(labelItem.key)) {
				if (labelItem.selected) {
					settingsBackup = true;
				}
			}
			// App lists are attached only for rows that are both selected and enabled. An empty or
			// null selection is filled first: in backup mode with every launchable app, in restore
			// mode from the saved selection.
			if (labelItem.selected && labelItem.enabled) {
				if (backupOptions[10].equals(labelItem.key)) {
					if (BYMApplication.getMyContext().getSelectedApps() == null || BYMApplication.getMyContext().getSelectedApps().length == 0) {
						if (backup) {							
							BYMApplication.getMyContext().setSelectedApps(AppUtils.getLaunchableApkPaths(this));
							BYMApplication.getMyContext().setSelectedAppsPackages(AppUtils.getLaunchablePackageArray(this));
						} else {
							AppUtils.loadSelectedApps(this, false);
						}						
						BackupFileUtils.writeLog("No apps selected setting apps from all");
					}
					intent.putExtra("apps_list", BYMApplication.getMyContext().getSelectedApps());
				}
				// Same filling rule as the apps row, but for the separate apps-data selection and
				// extra.
				if (backupOptions[11].equals(labelItem.key)) {
					if (BYMApplication.getMyContext().getSelectedAppsData() == null || BYMApplication.getMyContext().getSelectedAppsData().length == 0) {
						if (backup) {
							BYMApplication.getMyContext().setSelectedAppsData(AppUtils.getLaunchableApkPaths(this));
							BYMApplication.getMyContext().setSelectedAppsDataPackages(AppUtils.getLaunchablePackageArray(this));
						} else {
							AppUtils.loadSelectedApps(this, true);
						}						
						BackupFileUtils.writeLog("No apps data selected setting apps data from all");
					}
					intent.putExtra("apps_data_list", BYMApplication.getMyContext().getSelectedAppsData());
				}				
			}			
			// Saves the row as the next backup default, which also happens in restore mode and for
			// rows whose option was unavailable.
			saveDefaults(labelItem);
			// Any selected row counts, including a disabled one.
			if (labelItem.selected) {
				itemSelected = true;
			}
		}
		return itemSelected;
	}
	
	/**
	 * Per-option defaults come from the activity preferences, each true when unset. They are read
	 * only when the default_backup_options switch in the default preferences is on, which it is
	 * when unset; otherwise the fields keep their initial values.
	 */
	private void loadDefaults() {
		SharedPreferences settingsContext = BackupFileUtils.getDefaultPreferences(this);
		boolean previousDefaultSettings = BackupFileUtils.getBooleanPref(settingsContext, "default_backup_options", true);
		if (previousDefaultSettings) {
		    contactsDefaults = BackupFileUtils.getBooleanPref(sharedPreferences, "default_contacts", true);
		    callLogDefaults = BackupFileUtils.getBooleanPref(sharedPreferences, "default_calllogs", true);
		    smsDefaults = BackupFileUtils.getBooleanPref(sharedPreferences, "default_smses", true);
		    bookmarksDefaults = false;
		    apnsDefaults = BackupFileUtils.getBooleanPref(sharedPreferences, "default_apns", true);
		    settingsDefaults = BackupFileUtils.getBooleanPref(sharedPreferences, "default_settings", true);
		    wordsDefaults = BackupFileUtils.getBooleanPref(sharedPreferences, "default_words", true);
		    calendarDefaults = BackupFileUtils.getBooleanPref(sharedPreferences, "default_calendar", true);
		    wifiDefaults = BackupFileUtils.getBooleanPref(sharedPreferences, "default_wifi", true);
		    secureSettingsDefaults = BackupFileUtils.getBooleanPref(sharedPreferences, "default_secure_settings", true);
		    appsListDefaults = BackupFileUtils.getBooleanPref(sharedPreferences, "default_apps_list", true);
		    loadDefaultsApps();
			}		    
	}
	
	/**
	 * Maps option keys to preference names; the apps and apps_data keys have no mapping here. The
	 * app selections are saved whenever the apps or appsData fields are true, whatever row is
	 * passed, so setFlags saves them once per row.
	 */
	private void saveDefaults(LabelItem labelItem) {
		if ("contacts".equals(labelItem.key)) {
			BackupFileUtils.setBooleanPref(sharedPreferences, "default_contacts", labelItem.selected);
		}
        if ("callLog".equals(labelItem.key)) {
        	BackupFileUtils.setBooleanPref(sharedPreferences, "default_calllogs", labelItem.selected);
        }
        if ("sms".equals(labelItem.key)) {
        	BackupFileUtils.setBooleanPref(sharedPreferences, "default_smses", labelItem.selected);
        }
        if ("bookmarks".equals(labelItem.key)) {
        	BackupFileUtils.setBooleanPref(sharedPreferences, "default_bookmarks", labelItem.selected);
        }
        if ("apns".equals(labelItem.key)) {
        	BackupFileUtils.setBooleanPref(sharedPreferences, "default_apns", labelItem.selected);
        }
        if ("settings".equals(labelItem.key)) {
        	BackupFileUtils.setBooleanPref(sharedPreferences, "default_settings", labelItem.selected);
        }
        if ("words".equals(labelItem.key)) {
        	BackupFileUtils.setBooleanPref(sharedPreferences, "default_words", labelItem.selected);
        }
        if ("calendar".equals(labelItem.key)) {
        	BackupFileUtils.setBooleanPref(sharedPreferences, "default_calendar", labelItem.selected);
        }
        if ("wifi".equals(labelItem.key)) {
        	BackupFileUtils.setBooleanPref(sharedPreferences, "default_wifi", labelItem.selected);
        }
        if ("secure".equals(labelItem.key)) {
        	BackupFileUtils.setBooleanPref(sharedPreferences, "default_secure_settings", labelItem.selected);
        }
        if ("apps_list_backup".equals(labelItem.key)) {
        	BackupFileUtils.setBooleanPref(sharedPreferences, "default_apps_list", labelItem.selected);
        }        
        if (apps) {
        	AppUtils.saveSelectedApps(sharedPreferences, false);
        }
        if (appsData) {
        	AppUtils.saveSelectedApps(sharedPreferences, true);        	
        }
	}
	
	/**
	 * Restores only the package list. On API 9+ it splits the apps_list_old string on the literal
	 * "<;>", so "a<;>b" becomes ["a", "b"]. An empty or null string leaves the selection as
	 * onCreate cleared it.
	 */
	private void loadDefaultsApps() {
		if (Build.VERSION.SDK_INT < 9) {
			Set<String> aval = BackupFileUtils.getStringSetPref(sharedPreferences, "apps_list");
			ArrayList<String> asub = new ArrayList<String>();
			Iterator<String> it = aval.iterator();
			while (it.hasNext()) {
				String item = it.next();
				asub.add(item);
			}
			BYMApplication.getMyContext().setSelectedAppsPackages(asub.toArray(new String[asub.size()]));
		} else {
	        String s = BackupFileUtils.getStringPref(sharedPreferences, "apps_list_old");
	        if (StringUtils.isEmpty(s)) {
	        	return;
	        }
	        BYMApplication.getMyContext().setSelectedAppsPackages(s.split("<;>"));
		}	
	}
	
	/**
	 * Each option is read with Bundle.getBoolean, so a key missing from the extras reads as false
	 * and that option is treated as not present.
	 */
	private void prepareRestoreView() {
		setTitle(getResources().getString(R.string.restore));
		Bundle extras = getIntent().getExtras();
        if (extras != null) {
	        	contacts = extras.getBoolean("contacts");
	        	callLog = extras.getBoolean("callLog");
	        	sms = extras.getBoolean("sms");	        	
	        	bookmarks = false;
	            apns = extras.getBoolean("apns");
	            settings = extras.getBoolean("settings");
	            words = extras.getBoolean("words");
	            calendar = extras.getBoolean("calendar");
	            wifi = extras.getBoolean("wifi");
	            secureSettings = extras.getBoolean("secure");
	        	appsList = extras.getBoolean("apps_list_backup");
	            apps = extras.getBoolean("apps");
	            appsData = extras.getBoolean("apps_data");
	            //Android M restore permission: android.permission.WRITE_SETTINGS
	            if (settings && Build.VERSION.SDK_INT >= 23) {
	                BackupFileUtils.writeLog("android.permission.WRITE_SETTINGS: " + Settings.System.canWrite(this));
	        		if (!Settings.System.canWrite(this)) {
	        			Intent i = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
	        			i.setData(Uri.parse("package:com.ellevel"));
	        			startActivity(i);
	        		}
	            }
	            // The apps-restore warning is shown once per install: the preference is set before
	            // the dialog appears.
	            if (apps && !BackupFileUtils.isTruePref(sharedPreferences, "apps_restore_view")) {
	        		BackupFileUtils.setBooleanPref(sharedPreferences, "apps_restore_view", true);
	        		BackupFileUtils.showAlertDialog(this, getResources().getString(R.string.warning), getResources().getString(R.string.warnAppRestoreView));
	            }
        }			
	}

    /**
     * Continues straight to backup or restore when hasNbuApp is true. Otherwise it reads a run
     * counter and shows the support dialog when the counter is a multiple of the interval.
     * Example: counter 0 gives interval 2, so the dialog is shown. Counter 8 gives interval 4 and
     * 8 % 4 = 0, so it is shown. Counter 12 gives 12 / 4 * 2 + 2 = 8 and 12 % 8 = 4, so it is not
     * shown.
     */
    final void startBackupRestoreWithGameAdd() {
   
	    if (!AppUtils.hasNbuApp(BackupView.this)) {
			SharedPreferences sharedPreferences = BackupFileUtils.getActivityPreferences(BackupView.this);			    	
			//Game ad
			int runCount = BackupFileUtils.getIntPref(sharedPreferences, "gameNeonAdShow", 0);
			int interval = 2;
			// Past 8, the interval grows with the counter (counter / 4 * 2); past 4 it gets 2
			// more, so prompts become rarer over time.
			if (runCount > 8) {
				int mod = runCount / 4;
				interval = mod * 2;	
			}
			if (runCount > 4) {
				interval += 2;
			}
			int mod = runCount % interval;
			if (mod == 0) {
			    AlertDialog.Builder builder = new AlertDialog.Builder(this);
			    builder.setTitle(getResources().getString(R.string.support));
			    LayoutInflater inflater = getLayoutInflater();
				View layout = inflater.inflate(R.layout.game_neon_ad_dialog,
						(ViewGroup) findViewById(R.id.gameNeonAdRoot));
				final Button gameNeonAdInstall = (Button) layout.findViewById(R.id.gameNeonAdInstall);
				final Button gameNeonAdNo = (Button) layout.findViewById(R.id.gameNeonAdNo);
				ImageView gameNeonAdImage = (ImageView) layout.findViewById(R.id.gameNeonAdImage);
                gameNeonAdInstall.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    	showGameAd();
                    }
                });
                gameNeonAdNo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    	// The No button dismisses the dialog and continues at once with backup or
                    	// restore.
                    	if (alert != null) {
                    		alert.dismiss();
                    	}
    	                if (backup) {
    	                	startBackup();
    	                } else {
    	    				startRestore();
    	    			}
                    }
                });                
                gameNeonAdImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    	showGameAd();
                    }
                });               						    
							
			    builder.setView(layout);
				// Kept in the field so showGameAd and the No button can dismiss it.
				alert = builder.create();
				alert.show();
		    } else {
                if (backup) {
                	startBackup();
                } else {
    				startRestore();
    			}
		    }	    	
			// The counter advances whether or not the dialog was shown; when it is shown, the flow
			// continues later from its buttons.
			++runCount;
			BackupFileUtils.setIntPref(sharedPreferences, "gameNeonAdShow", runCount);			    	
	    } else {
            if (backup) {
            	startBackup();
            } else {
				startRestore();
			}		    	
	    }	    	
    }
    
    /**
     * Dismisses the dialog and opens the store page with request code 12345. The backup or restore
     * continues in onActivityResult when the user returns.
     */
    final void showGameAd() {
    	if (alert != null) {
    		alert.dismiss();
    	}
        Intent intent = new Intent(Intent.ACTION_VIEW);
    	intent.setData(Uri.parse("market://details?id=com.example.puzzlegame"));
    	int gameNeonAdActionID = 12345;
        startActivityForResult(intent, gameNeonAdActionID);    	
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        int gameNeonAdActionID = 12345;
        // Any result code continues, so returning from the store without installing still
        // proceeds; the code must match the one used in showGameAd.
        if (requestCode == gameNeonAdActionID) {
            //user came back from google play
            if (backup) {
            	startBackup();
            } else { 
                startRestore();
            }
        }

    }    
  
   /**
    * Before a local backup, offers the cloud screens once when neither Drive nor Dropbox
    * auto-upload is set. Every path ends in runBackup or in a cloud activity started with the same
    * setFlags extras.
    */
   final void startBackup() {
		SharedPreferences sharedPreferences = BackupFileUtils.getActivityPreferences(this);
		boolean driveAutoUpload = BackupFileUtils.isDriveAutoUpload(sharedPreferences);
		boolean dropboxAutoUpload = BackupFileUtils.isDropboxAutoUpload(sharedPreferences);
		// The prompt appears at most once, because setNoCLoudWarningShown runs right after show,
		// whichever way the dialog is closed.
		if (!BackupFileUtils.getBooleanPref(sharedPreferences, "noCloudWarning", false)) {        	
			if (!(driveAutoUpload || dropboxAutoUpload)) {
				AlertDialog.Builder alert = new AlertDialog.Builder(this);
		        alert.setTitle(getResources().getString(R.string.warning));
		        alert.setMessage(getResources().getString(R.string.autoUploadNotConfigured));
		        alert.setCancelable(true);
		        // Each cloud button builds its own intent with backup true and the current rows.
		        // Choosing one replaces the local backup: runBackup is not called from these
		        // buttons.
		        alert.setPositiveButton(getResources().getString(R.string.driveLbl), new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int whichButton) {
		            	Intent intent = new Intent(BackupView.this, DriveActivity.class);
		            	intent.putExtra("backup", true);
		                ArrayList<LabelItem> data = adapter.getData();
						setFlags(intent, data);
				    	setNoCLoudWarningShown();
			    		startActivity(intent);
		            }
		        });
		        alert.setNeutralButton(getResources().getString(R.string.dropboxLbl), new DialogInterface.OnClickListener() {
		        	public void onClick(DialogInterface dialog, int whichButton) {
		        		
		            	Intent intent = new Intent(BackupView.this, DropboxActivity.class);
		            	intent.putExtra("backup", true);
		                ArrayList<LabelItem> data = adapter.getData();
						setFlags(intent, data);
				    	setNoCLoudWarningShown();
			    		startActivity(intent);	 
		        	}
		        });
		        alert.setNegativeButton(getResources().getString(R.string.onedriveLbl), new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int whichButton) {
		            	Intent intent = new Intent(BackupView.this, OneDriveActivity.class);
		            	intent.putExtra("backup", true);
		                ArrayList<LabelItem> data = adapter.getData();
						setFlags(intent, data);
				    	setNoCLoudWarningShown();
			    		startActivity(intent);	 
		            }
		        });
		        // Only cancelling the dialog, such as by back or an outside tap, falls through to
		        // the local backup.
		        alert.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
				    	
				    	setNoCLoudWarningShown();
						BackupView.this.runBackup();
					}	        	
		        });
		        alert.show();
		    	setNoCLoudWarningShown();
			} else {
            	runBackup();
			}
		} else {
        	runBackup();
		}	    	
    }    
    
    /**
     * These helpers each set a one-time boolean in the activity preferences and commit it
     * synchronously.
     */
    private void setAppLimitedWarningShown() {
    	SharedPreferences.Editor editor = sharedPreferences.edit();
    	editor.putBoolean("appLimitedWarning", true);
    	editor.commit();
    }
    
    final void setNoCLoudWarningShown() {
    	SharedPreferences.Editor editor = sharedPreferences.edit();
    	editor.putBoolean("noCloudWarning", true);
    	editor.commit();
    }
    
    private void setTranslationInfoShown() {
    	SharedPreferences.Editor editor = sharedPreferences.edit();
    	editor.putBoolean("translationInfo", true);
    	editor.commit();
    }
    
    private void setScreenAppInfoShown() {
    	SharedPreferences.Editor editor = sharedPreferences.edit();
    	editor.putBoolean("screenAppInfo", true);
    	editor.commit();    	
    }
    
    private void setBidAppInfoShown() {
    	SharedPreferences.Editor editor = sharedPreferences.edit();
    	editor.putBoolean("bidAppInfo", true);
    	editor.commit();    	
    }    
    
    /**
     * Builds the restore intent; setFlags must run first because settingsBackup comes from it.
     */
    final void startRestore() {
	   	Intent intent = new Intent(BackupView.this, FileResultsView.class);
		intent.putExtra("backup", false);
		setFlags(intent, adapter.getData());
        if (settingsBackup) {
        	// On API 23+ without WRITE_SETTINGS, only the permission screen is opened and the
        	// restore does not start from this call.
        	if (Build.VERSION.SDK_INT >= 23) {
                BackupFileUtils.writeLog("android.permission.WRITE_SETTINGS: " + Settings.System.canWrite(this));
	    		if (!Settings.System.canWrite(this)) {
	    			Intent i = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
	    			i.setData(Uri.parse("package:com.ellevel"));
	    			startActivity(i);
	    		} else {
		    		startActivity(intent);        		
	    		}
    		} else {
	    		startActivity(intent);        		
    		}
        } else {
    		startActivity(intent);
        }
    }
    
    /**
     * Logs both app selections (paths, then packages) before building the backup intent; a null
     * selection is skipped.
     */
    final void runBackup() {
    	BackupFileUtils.writeLog("APPS");
    	String[] selectedApps = BYMApplication.getMyContext().getSelectedApps();
    	if (selectedApps != null) {
		    for (String str : selectedApps) {
		    	BackupFileUtils.writeLog(str + ", ");
			}
    	}
    	selectedApps = BYMApplication.getMyContext().getSelectedAppsPackages();
    	if (selectedApps != null) {
		    for (String str : selectedApps) {
		    	BackupFileUtils.writeLog(str + ", ");
			}
        }
    	
    Intent intent = new Intent(BackupView.this, FileResultsView.class);
		intent.putExtra("backup", true);
    // With no row selected, an error dialog is shown and no backup starts.
    if (!setFlags(intent, adapter.getData())) {
    	BackupFileUtils.showAlertDialog(BackupView.this, 
    			getResources().getString(R.string.error), 
    			getResources().getString(R.string.backupNothingSelected));
    } else {
      startActivity(intent);
    }    
    }
}
