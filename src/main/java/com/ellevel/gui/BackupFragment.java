/*
 * Shows the data categories a user can back up or, in restore mode, the categories found in a
 * chosen backup. It hands the ticked categories to the next screen as boolean intent extras named
 * by category key. Each row's availability comes from telephony hardware, cached root access, a
 * content-provider check and the API level, and its initial tick comes from defaults saved on the
 * last run. Selected apps travel through the application-wide context object, while per-category
 * defaults and one-time warning flags live in shared preferences. In backup mode the screen also
 * shows how many backups are on internal memory and on a writable SD card, lets the user switch
 * between them, and refreshes those counts in onResume.
 */
package com.ellevel.gui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ellevel.R;
import com.ellevel.cloud.drive.DriveActivity;
import com.ellevel.cloud.dropbox.DropboxActivity;
import com.ellevel.cloud.onedrive.OneDriveActivity;
import com.ellevel.cloud.orange.OrangeActivity;
import com.ellevel.utils.AppsUtils;
import com.ellevel.utils.StorageUtils;
import com.ellevel.utils.Utils;
import unnamed.BackupFileUtils;
import com.stericson.RootTools.RootTools;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

/**
 * The per-category flags below feed the row list built in onCreateView; apart from the sms field,
 * nothing copies a row's tick back into them.
 */
public class BackupFragment extends Fragment {

	/**
	 * Set to the instance whose view was created last so other screens can reach it, and cleared
	 * in onDestroy, so getInstance returns null before the first onCreateView and after
	 * destruction.
	 */
	private static BackupFragment _instance = null;

	/**
	 * True shows the backup screen with saved defaults; false shows the restore preview, whose
	 * rows come from the activity's intent extras.
	 */
	private boolean backup = true;

	/**
	 * Whether each category can be offered at all; in restore mode prepareRestoreView overwrites
	 * these from the intent extras, so a category missing from the backup yields an unavailable
	 * row.
	 */
	private boolean contacts = true;
	private boolean callLog = true;
	private boolean sms = true;
	private boolean bookmarks = false;
	private boolean apns = true;
	private boolean settings = true;
	private boolean words = true;
	private boolean calendar = true;
	private boolean wifi = true;
	private boolean secureSettings = true;
	private boolean apps = true;
	private boolean appsData = true;

	// default selections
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
	
	/**
	 * Capability flags computed in onCreateView and ANDed into row availability; rootAccess also
	 * gates the Wi-Fi and app-data rows and is handed to the adapter.
	 */
	private boolean apnsEnabled = true;
	private boolean secureSettingsEnabled = true;
	private boolean hardwareTelephonyEnabled = true;
	private boolean rootAccess = false;
	
	/**
	 * Read from the "bym_cp" preference; when false, onCreateView switches off APN rows and, on
	 * restore, secure-settings rows.
	 */
	private boolean providerOK = true;
	
	/**
	 * Parallel arrays: index i pairs a row key with its label, and this order is the row order.
	 * The keys double as intent extra names and as the strings matched in setFlags, saveDefaults
	 * and prepareRestoreView, so renaming one breaks those lookups.
	 */
	String [] backupOptions = {"contacts", "callLog", "sms", "bookmarks", "words", "settings", "apns", "calendar", "wifi", "secure", "apps", "apps_data"};
	int[] listStringIds = {R.string.contacts, R.string.call_log, R.string.sms, R.string.bookmarks, R.string.words, R.string.settings, R.string.apns,
			R.string.calendar, R.string.wifi, R.string.secureSettings, R.string.apps, R.string.appsData};

	private Button startBtn;
	ListView listView;
	Bundle extras = null;

	private CheckBox chkAllNone;
	private TextView memoryText;
	private TextView sdCardText;
    private ImageView indicatorImage;

    /**
     * Cloud dialog built in startBackup; its buttons dismiss it through this field.
     */
    private AlertDialog alert = null;

	LabelItemAdapter adapter;
	/**
	 * Row models shared with the adapter; the select-all checkbox changes these objects in place
	 * and then asks the adapter to redraw.
	 */
	private ArrayList<LabelItem> labelItems;
	private SharedPreferences sharedPreferences;

	public static BackupFragment getInstance() {
		return _instance;
	}

	@Override
	public void onDestroy(){
		super.onDestroy();

		_instance = null;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		// This plain backup layout is kept only for a left-to-right backup screen; the three other
		// combinations of mode and direction replace it below.
		View view = inflater.inflate(R.layout.backup_fragment, container, false);
		_instance = this;
		// Clears any app selection left from an earlier view, so the packages come only from
		// loadDefaultsApps, and setFlags falls back to all apps when nothing is set.
		BYMApplication.getMyContext().setSelectedApps(null);
		BYMApplication.getMyContext().setSelectedAppsPackages(null);
		BYMApplication.getMyContext().setBackup(true);

		// An Arabic locale selects the right-to-left layouts for both the screen and its rows.
		boolean rtl = BackupFileUtils.isArabicLocale();

		if(backup) {
			if(rtl) {
				view = inflater.inflate(R.layout.backup_fragment_rtl, container, false);
			}
		}
		else {
			if(rtl) {
				view = inflater.inflate(R.layout.backup_fragment_preview_rtl, container, false);
			}
			else {
				view = inflater.inflate(R.layout.backup_fragment_preview, container, false);
			}
		}

		startBtn = (Button) view.findViewById(R.id.startbutton);
		listView = (ListView)view.findViewById(R.id.optionslist);
	 
		sharedPreferences = Utils.getSharedPreferences(getActivity());

		if(!backup) {
			prepareRestoreView();
		}

        // Telephony counts as present when the feature is declared; otherwise a SIM whose state is
        // neither absent nor unknown also counts. The call log, SMS and APN rows all require this
        // flag.
        hardwareTelephonyEnabled = getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
		if(!hardwareTelephonyEnabled) {
			TelephonyManager telMngr = (TelephonyManager)getActivity().getSystemService(Context.TELEPHONY_SERVICE);
			if(telMngr != null) {
				hardwareTelephonyEnabled = (telMngr.getSimState() != TelephonyManager.SIM_STATE_ABSENT) && (TelephonyManager.SIM_STATE_UNKNOWN != telMngr.getSimState());
			}
		}
		Utils.log2File("Detecting hardwareTelephony: " + hardwareTelephonyEnabled);

		// Debug builds running in an emulator get the telephony rows whatever the detection above
		// found.
		if(Utils.isDebuggable(getActivity()) && Utils.isEmulator(getActivity()))
			hardwareTelephonyEnabled = true;

		// Root state comes from the preference cached by an earlier run rather than from a probe
		// here, and is published to the application context for other screens.
		rootAccess = Utils.getPreferenceBooleanValue(sharedPreferences,  "root_access");

		BYMApplication.getMyContext().setRooted(rootAccess);

		providerOK = Utils.getPreferenceBooleanValue(sharedPreferences, "bym_cp");


		// The root probe repeats on each view creation until it succeeds or is denied once, and
		// both outcomes are stored. A grant only writes the preference, so rootAccess stays false
		// for this view; the restart message covers the root-only rows appearing on the next
		// start.
		if(!rootAccess && !Utils.getPreferenceBooleanValue(sharedPreferences, "root_access_denied")) {
			// Check root access
			if(RootTools.isAccessGiven()) {
				Utils.setPreferenceBooleanValue(sharedPreferences, "root_access", true);
                Utils.showOKDialog(getActivity(), getString(R.string.information), getString(R.string.restartNeeded));
			}
			else
                Utils.setPreferenceBooleanValue(sharedPreferences, "root_access_denied", true);
		}

        // Without the provider, APN rows are disabled on API 17 and later for both backup and
        // restore, but on API 14 to 16 only for restore. Example: backup on API 16 with providerOK
        // false keeps apnsEnabled true.
        if(Build.VERSION.SDK_INT >= 14) {
            if(!backup && !providerOK)
                apnsEnabled = false;
        }
        if(Build.VERSION.SDK_INT >= 17) {
            if(!providerOK)
                apnsEnabled = false;
        }

        // Secure settings depend on the provider only when restoring.
        if(!backup && !providerOK)
            secureSettingsEnabled = false;

        // Saved defaults apply only to backup; in restore mode the *Defaults fields keep their
        // initial values.
        if(backup)
			loadDefaults();

        // Each row gets three flags: its availability, its initial tick (availability ANDed with
        // the saved default), and a third that is true only in restore mode for a present
        // category. Example: on a device without telephony the call-log row gets false, false, and
        // false in backup. Wi-Fi and app data also need root, and the two app rows start ticked
        // whenever available, ignoring saved defaults.
        labelItems = new ArrayList<>();
        labelItems.add(new LabelItem(backupOptions[0], getResources().getString(listStringIds[0]), contacts, contacts && contactsDefaults, contacts && !backup));
        labelItems.add(new LabelItem(backupOptions[1], getResources().getString(listStringIds[1]), callLog && hardwareTelephonyEnabled, callLog && callLogDefaults && hardwareTelephonyEnabled, callLog && !backup));
        labelItems.add(new LabelItem(backupOptions[2], getResources().getString(listStringIds[2]), sms && hardwareTelephonyEnabled, sms && smsDefaults && hardwareTelephonyEnabled, sms && !backup));
        labelItems.add(new LabelItem(backupOptions[3], getResources().getString(listStringIds[3]), bookmarks, bookmarks && bookmarksDefaults, bookmarks && !backup));
        labelItems.add(new LabelItem(backupOptions[4], getResources().getString(listStringIds[4]), words, words && wordsDefaults, words && !backup));
        labelItems.add(new LabelItem(backupOptions[5], getResources().getString(listStringIds[5]), settings, settings && settingsDefaults, settings && !backup));
        labelItems.add(new LabelItem(backupOptions[6], getResources().getString(listStringIds[6]), apns && apnsEnabled && hardwareTelephonyEnabled, apns && apnsDefaults && apnsEnabled && hardwareTelephonyEnabled, apns && !backup));
        labelItems.add(new LabelItem(backupOptions[7], getResources().getString(listStringIds[7]), calendar, calendar && calendarDefaults, calendar && !backup));
        labelItems.add(new LabelItem(backupOptions[8], getResources().getString(listStringIds[8]), rootAccess && wifi, rootAccess && wifi && wifiDefaults, wifi && !backup));
        labelItems.add(new LabelItem(backupOptions[9], getResources().getString(listStringIds[9]), secureSettings && secureSettingsEnabled, secureSettings && secureSettingsEnabled && secureSettingsDefaults, secureSettings && !backup));
        labelItems.add(new LabelItem(backupOptions[10], getResources().getString(listStringIds[10]), apps, apps, apps && !backup));
        labelItems.add(new LabelItem(backupOptions[11], getResources().getString(listStringIds[11]), rootAccess && appsData, rootAccess && appsData, appsData && !backup));

		// The row layout depends on the mode and text direction; rootAccess is also passed to the
		// adapter.
		if(backup) {
            if(!rtl)
                adapter = new LabelItemAdapter(getActivity(), R.layout.backuptabrow, labelItems, rootAccess);
            else
                adapter = new LabelItemAdapter(getActivity(), R.layout.backuptabrow_rtl, labelItems, rootAccess);
        }
		else {
			if(!rtl)
				adapter = new LabelItemAdapter(getActivity(), R.layout.backuppreviewtabrow, labelItems, rootAccess);
			else
				adapter = new LabelItemAdapter(getActivity(), R.layout.backuppreviewtabrow_rtl, labelItems, rootAccess);
		}
		
		listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		
		listView.setAdapter(adapter);

		startBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Disables the button for one second to absorb repeated taps; the re-enable is
                // skipped if the fragment has lost its activity by then.
                startBtn.setEnabled(false);
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if(getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    startBtn.setEnabled(true);
                                }
                            });
                        }
                    }
                }, 1*1000);

            // Copies the SMS row's tick into the sms field, because the KitKat branch below
            // decides on it.
            ArrayList<LabelItem> data = adapter.getData();
            for (LabelItem item : data) {
                if ("sms".equals(item.key)) {
                    sms = item.selected;
                }
            }

            // If the working directory is not writable, both backup and restore stop with an error
            // dialog.
            String workDir = Utils.getWorkingDirectoryFromPreferences(getActivity());
            Utils.log2File("Backup/Restore working directory: " + workDir);
            File f = new File(workDir);
            boolean writable = Utils.canWriteInDirectory(f);

            Utils.log2File("Backup/Restore working directory can write: " + writable);
            if(!writable) {
                Utils.showOKDialog(getActivity(), getActivity().getString(R.string.error), getActivity().getString(R.string.cantWriteInDirectoryWarn));
            } else if (backup) {
                startBackup();

            } else {
                // From KitKat on, restoring SMS requires this app to be the default SMS app. If it
                // is not, the current default is stored in the application context and the user is
                // asked to switch; accepting only changes the default app, so the restore starts
                // when the button is pressed again.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    if (sms) {
                        String defaultSmsApp = Utils.getDefaultSmsApp(getActivity());
                        String packageName = AppsUtils.getAppPackageName(getActivity());
                        Utils.log2File("defaultSmsApp: " + defaultSmsApp);
                        Utils.log2File("packageName: " + packageName);
                        if (packageName.equals(defaultSmsApp)) {
                            startRestore();
                        } else {
                            BYMApplication.getMyContext().setDefaultSmsApp(defaultSmsApp);

                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            builder.setTitle(getResources().getString(R.string.warning));
                            builder.setMessage(getResources().getString(R.string.warnKitKatSmsMsg));
                            builder.setPositiveButton(getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    Utils.changeDefaultSmsApp(packageName, getActivity());
                                }
                            });
                            AlertDialog alert = builder.create();
                            alert.show();
                        }
                    } else {
                        startRestore();
                    }
                } else {
                    startRestore();
                }
            }
            }
        });
        chkAllNone = (CheckBox)view.findViewById(R.id.chkAllNone);
        chkAllNone.setChecked(true);
        // Checking or unchecking sets every row whose enabled flag is true to the same state,
        // leaves the other rows unchanged, and then redraws the list. The cast requires the list's
        // adapter to be an ArrayAdapter.
        chkAllNone.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                Iterator<LabelItem> iterator = labelItems.iterator();
                while(iterator.hasNext()) {
                    LabelItem labelItem = iterator.next();
                    if(labelItem.enabled)
                        labelItem.selected = isChecked;
                }
                ((ArrayAdapter)listView.getAdapter()).notifyDataSetChanged();
            }
        });
        sharedPreferences.getInt("run_counter", 0);

        String workDir;
        boolean isSdCardPresent;
        boolean isDirectoryOnSdCard;
        List<StorageUtils.StorageInfo> storage;
        // The storage panel exists only in backup mode. Example: with no SD card the card group is
        // hidden, internal memory is highlighted, and the count shown is the number of backups in
        // the working directory.
        if(backup) {
            workDir = Utils.getWorkingDirectoryFromPreferences(getActivity());
            storage = StorageUtils.getStorageList();
            isDirectoryOnSdCard = Utils.isDirectoryOnSdCard(workDir, storage);
            isSdCardPresent = Utils.isSdCardAvailable(storage);

            final LinearLayout sdCardGroup = (LinearLayout)view.findViewById(R.id.sd_cardGroup);

            indicatorImage = (ImageView)view.findViewById(R.id.indicator);
            // Tapping the safety indicator opens SafetyView.
            indicatorImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getActivity().startActivity(new Intent(getActivity(), SafetyView.class));
                }
            });

            if (indicatorImage != null) {
                // The image follows the "safety_Level" preference, read with a default of 0; a
                // value matching none of the four cases keeps the layout's own image.
                int safetyLevel = Utils.getPreferenceIntValue(sharedPreferences, "safety_Level", 0);
                switch (safetyLevel) {
                    case Constans.SAFETY_LEFEL_RED:
                        indicatorImage.setImageResource(R.drawable.indicator_red);
                        break;
                    case Constans.SAFETY_LEFEL_YELLOW:
                        indicatorImage.setImageResource(R.drawable.indicator_yellow);
                        break;
                    case Constans.SAFETY_LEFEL_GREEN_EXCL:
                        indicatorImage.setImageResource(R.drawable.indicator_green_exclamation);
                        break;
                    case Constans.SAFETY_LEFEL_GREEN:
                        indicatorImage.setImageResource(R.drawable.indicator_green);
                        break;
                }
            }

            if (!isSdCardPresent) {
                sdCardGroup.setVisibility(View.GONE);
                ImageView memoryImage = (ImageView) view.findViewById(R.id.memoryImage);
                memoryImage.setImageResource(R.drawable.memory_selected);

                memoryText = (TextView) view.findViewById(R.id.memoryText);
                memoryText.setText(Utils.getBackupsAmountInDirectory(workDir) + "");
            } else {
                final ImageView sdCardImage = (ImageView) view.findViewById(R.id.sd_cardImage);
                final ImageView memoryImage = (ImageView) view.findViewById(R.id.memoryImage);
                // Highlights the storage that holds the working directory. In the loop, internal
                // storage shows its total backup count, and a writable external entry shows the
                // working-directory count when that directory is on the SD card, otherwise its own
                // total; with several writable external entries, the last one sets the text.
                if (isDirectoryOnSdCard) {
                    sdCardImage.setImageResource(R.drawable.micro_sd_selected);
                } else {
                    memoryImage.setImageResource(R.drawable.memory_selected);
                }
                for(StorageUtils.StorageInfo info : storage)
                {
                    if(info.internal)
                    {
                        memoryText = (TextView) view.findViewById(R.id.memoryText);
                        memoryText.setText(Utils.getBackupsAmountInStorage(info.path) + "");
                    }
                    else if(!info.readonly)
                    {
                        sdCardText = (TextView) view.findViewById(R.id.sd_cardText);
                        if(isDirectoryOnSdCard)
                            sdCardText.setText(Utils.getBackupsAmountInDirectory(workDir) + "");
                        else
                            sdCardText.setText(Utils.getBackupsAmountInStorage(info.path) + "");
                    }
                }

                // Each image switches storage by storing the catalog from getDirectoryEasy (false
                // for memory, true for the card) and swaps the highlights. It then rebuilds the
                // restore tab if one exists and refreshes MainActivity's adapter so the other
                // screens show the change.
                memoryImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Utils.setAppCatalog(Utils.getSharedPreferences(getActivity()), Utils.getDirectoryEasy(false));
                        memoryImage.setImageResource(R.drawable.memory_selected);
                        sdCardImage.setImageResource(R.drawable.micro_sd);
                        if (RestoreFragment.getInstance() != null) RestoreFragment.getInstance().recreate();
                        MainActivity.getInstance().adapter.notifyDataSetChanged();
                    }
                });

                sdCardImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Utils.setAppCatalog(Utils.getSharedPreferences(getActivity()), Utils.getDirectoryEasy(true));
                        memoryImage.setImageResource(R.drawable.memory);
                        sdCardImage.setImageResource(R.drawable.micro_sd_selected);
                        if (RestoreFragment.getInstance() != null) RestoreFragment.getInstance().recreate();
                        MainActivity.getInstance().adapter.notifyDataSetChanged();
                    }
                });
            }
        }

		return view;
	}

    private void recreateFragment(int id, Fragment newFragment)
    {
        if (getActivity().findViewById(id) != null) {
            FragmentManager fragmentManager = getFragmentManager();
            fragmentManager.beginTransaction();

            FragmentTransaction ft2 = getFragmentManager().beginTransaction();
            ft2.replace(id, newFragment);
            ft2.addToBackStack(null);
            ft2.commit();
        }
    }

    /**
     * Writes one boolean extra per row, named by the row key, and returns true if at least one row
     * is ticked. For the apps and apps_data rows, a missing or empty selection in the application
     * context is replaced with every app's public directories and packages, and the list extra is
     * added whether or not that row is ticked. Each row's tick is also saved as the next default.
     * Example: only contacts ticked gives contacts=true, the rest false, and a true result.
     */
    private boolean setFlags(Intent intent, ArrayList<LabelItem> data) {
        boolean any = false;
        for (LabelItem item : data) {
            intent.putExtra(item.key, item.selected);
            if ("apps".equals(item.key)) {
                if (BYMApplication.getMyContext().getSelectedApps() == null || BYMApplication.getMyContext().getSelectedApps().length == 0) {

                    BYMApplication.getMyContext().setSelectedApps(AppsUtils.getAllAppsPublicDirs(getActivity()));
                    BYMApplication.getMyContext().setSelectedAppsPackages(AppsUtils.getAllAppsPackages(getActivity()));
                    Utils.log2File("No apps selected setting apps from all");
                }

                intent.putExtra("apps_list", BYMApplication.getMyContext().getSelectedApps());
            }

            if ("apps_data".equals(item.key)) {
                if (BYMApplication.getMyContext().getSelectedAppsData() == null || BYMApplication.getMyContext().getSelectedAppsData().length == 0) {

                    BYMApplication.getMyContext().setSelectedAppsData(AppsUtils.getAllAppsPublicDirs(getActivity()));
                    BYMApplication.getMyContext().setSelectedAppsDataPackages(AppsUtils.getAllAppsPackages(getActivity()));
                    Utils.log2File("No apps data selected setting apps data from all");
                }

                intent.putExtra("apps_data_list", BYMApplication.getMyContext().getSelectedAppsData());
            }

            saveDefaults(item);
            if(item.selected)
                any = true;
        }
        return any;
    }

	/**
	 * The "default_backup_options" switch is read from the default shared preferences, but the
	 * per-category values come from the app's own preferences. When the switch is off, every
	 * *Defaults field keeps its initial value. Each read passes true as the fallback, and
	 * bookmarks are reset to unticked whatever was saved.
	 */
	private void loadDefaults() {
        boolean loadSavedOptions = Utils.getPreferenceBooleanValue(Utils.getDefaultSharedPreferences(getActivity()), "default_backup_options", true);
        if(loadSavedOptions) {
            contactsDefaults = Utils.getPreferenceBooleanValue(sharedPreferences, "default_contacts", true);
            callLogDefaults = Utils.getPreferenceBooleanValue(sharedPreferences, "default_calllogs", true);
            smsDefaults = Utils.getPreferenceBooleanValue(sharedPreferences, "default_smses", true);
            bookmarksDefaults = false;
            apnsDefaults = Utils.getPreferenceBooleanValue(sharedPreferences, "default_apns", true);
            settingsDefaults = Utils.getPreferenceBooleanValue(sharedPreferences, "default_settings", true);
            wordsDefaults = Utils.getPreferenceBooleanValue(sharedPreferences, "default_words", true);
            calendarDefaults = Utils.getPreferenceBooleanValue(sharedPreferences, "default_calendar", true);
            wifiDefaults = Utils.getPreferenceBooleanValue(sharedPreferences, "default_wifi", true);
            secureSettingsDefaults = Utils.getPreferenceBooleanValue(sharedPreferences, "default_secure_settings", true);
            loadDefaultsApps();
        }
	}

	/**
	 * Maps row keys to preference names, for example "callLog" to "default_calllogs" and "secure"
	 * to "default_secure_settings". The two app-list saves depend on the apps and appsData fields,
	 * not on this row, so they run once for every row passed in.
	 */
	private void saveDefaults(LabelItem item) {

        if("contacts".equals(item.key))
            Utils.setPreferenceBooleanValue(sharedPreferences, "default_contacts", item.selected);
        if("callLog".equals(item.key))
            Utils.setPreferenceBooleanValue(sharedPreferences, "default_calllogs", item.selected);
        if("sms".equals(item.key))
            Utils.setPreferenceBooleanValue(sharedPreferences, "default_smses", item.selected);
        if("bookmarks".equals(item.key))
            Utils.setPreferenceBooleanValue(sharedPreferences, "default_bookmarks", item.selected);
        if("apns".equals(item.key))
            Utils.setPreferenceBooleanValue(sharedPreferences, "default_apns", item.selected);
        if("settings".equals(item.key))
            Utils.setPreferenceBooleanValue(sharedPreferences, "default_settings", item.selected);
        if("words".equals(item.key))
            Utils.setPreferenceBooleanValue(sharedPreferences, "default_words", item.selected);
        if("calendar".equals(item.key))
            Utils.setPreferenceBooleanValue(sharedPreferences, "default_calendar", item.selected);
        if("wifi".equals(item.key))
            Utils.setPreferenceBooleanValue(sharedPreferences, "default_wifi", item.selected);
        if("secure".equals(item.key))
            Utils.setPreferenceBooleanValue(sharedPreferences, "default_secure_settings", item.selected);
        if(apps)
            AppsUtils.saveDefaultsApps(sharedPreferences, false);
        if(appsData)
            AppsUtils.saveDefaultsApps(sharedPreferences, true);
	}
	
	/**
	 * Below API 9 the saved packages come from a string set under "apps_list"; otherwise they come
	 * from one string under "apps_list_old" joined by "<;>". Example: "a<;>b" becomes {"a", "b"}.
	 * An empty string leaves the selection as onCreateView cleared it.
	 */
	private void loadDefaultsApps() {
		if(Build.VERSION.SDK_INT < 9) {
			Set<String> apps = Utils.getPreferenceStringsSetValue(sharedPreferences, "apps_list");
			ArrayList<String> result = new ArrayList<>();
			for(String s : apps) {
				result.add(s);
			}
			BYMApplication.getMyContext().setSelectedAppsPackages(result.toArray(new String[result.size()]));
		}
		else {
			String apps = Utils.getPreferenceValue(sharedPreferences, "apps_list_old");
			if(!StringUtils.isEmpty(apps)) {
				String[] appsArray = apps.split("<;>");
				BYMApplication.getMyContext().setSelectedAppsPackages(appsArray);
			}
		}
	}
	
	/**
	 * Runs only in restore mode, before the rows are built, and also retitles the activity.
	 * Bundle.getBoolean returns false for a missing key, so a category absent from the extras
	 * becomes unavailable, and bookmarks are never offered. The apps warning appears once, tracked
	 * by the "apps_restore_view" preference.
	 */
	private void prepareRestoreView() {
		getActivity().setTitle(getResources().getString(R.string.restore));
		Bundle extras = getActivity().getIntent().getExtras();
		
		if(extras != null) {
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
			apps = extras.getBoolean("apps");
			appsData = extras.getBoolean("apps_data");

            if(apps && !Utils.getPreferenceBooleanValue(sharedPreferences, "apps_restore_view")){
                Utils.setPreferenceBooleanValue(sharedPreferences, "apps_restore_view", true);
                Utils.showOKDialog(getActivity(), getResources().getString(R.string.warning), getResources().getString(R.string.warnAppRestoreView));
            }
		}
	}

	/**
	 * When no cloud service has auto-upload on and the no-cloud dialog has never appeared, offers
	 * four cloud services or a plain continue; otherwise the backup runs straight away.
	 */
	private void startBackup() {
		SharedPreferences sharedPreferences = Utils.getSharedPreferences(getActivity());
		
		boolean driveAuto = Utils.getDriveAutoUpload(sharedPreferences);
		boolean dropboxAuto = Utils.getDropboxAutoUpload(sharedPreferences);
		boolean oneDriveAuto = Utils.getOneDriveAutoUpload(sharedPreferences);
		boolean orangeAuto = Utils.getOrangeAutoUpload(sharedPreferences);
		boolean noCloudWarningShown = Utils.getPreferenceBooleanValue(sharedPreferences, "noCloudWarning", false);

        if(!noCloudWarningShown && !driveAuto && !dropboxAuto && !oneDriveAuto && !orangeAuto) {

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(getResources().getString(R.string.warning));

            LayoutInflater inflater = getActivity().getLayoutInflater();

            View view = inflater.inflate(R.layout.cloud_dialog, (ViewGroup) getActivity().findViewById(R.id.noCloudRoot));

            Button noCloudDrive = (Button)view.findViewById(R.id.noCloudDrive);
            Button noCloudDropbox = (Button)view.findViewById(R.id.noCloudDropbox);
            Button noCloudOneDrive = (Button)view.findViewById(R.id.noCloudOneDrive);
            Button noCloudOrange = (Button)view.findViewById(R.id.noCloudOrange);
            Button noCloudContinue = (Button)view.findViewById(R.id.noCloudContinue);




            // Each cloud button sends the ticked rows with backup=true to that service's activity,
            // records the warning as shown, and closes the dialog; runBackup is not called on this
            // path.
            noCloudDrive.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), DriveActivity.class);
                    intent.putExtra("backup", true);

                    ArrayList<LabelItem> data = adapter.getData();
                    setFlags(intent, data);

                    setNoCLoudWarningShown();

                    if (alert != null)
                        alert.dismiss();

                    startActivity(intent);
                }
            });

            noCloudDropbox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), DropboxActivity.class);
                    intent.putExtra("backup", true);

                    ArrayList<LabelItem> data = adapter.getData();
                    setFlags(intent, data);

                    setNoCLoudWarningShown();

                    if (alert != null)
                        alert.dismiss();

                    startActivity(intent);
                }
            });

            noCloudOneDrive.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), OneDriveActivity.class);
                    intent.putExtra("backup", true);

                    ArrayList<LabelItem> data = adapter.getData();
                    setFlags(intent, data);


                    setNoCLoudWarningShown();

                    if (alert != null)
                        alert.dismiss();

                    startActivity(intent);
                }
            });

            noCloudOrange.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), OrangeActivity.class);
                    intent.putExtra("backup", true);

                    ArrayList<LabelItem> data = adapter.getData();
                    setFlags(intent, data);

                    setNoCLoudWarningShown();

                    if (alert != null)
                        alert.dismiss();

                    startActivity(intent);
                }
            });

            // Continue records the warning, closes the dialog, and runs the local backup exactly
            // as if no dialog had appeared.
            noCloudContinue.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setNoCLoudWarningShown();

                    if (alert != null)
                        alert.dismiss();
                    runBackup();
                }
            });

            builder.setView(view);
            alert = builder.create();
            alert.show();

            // Records the flag as soon as the dialog shows, so dismissing it without a choice
            // still keeps it from appearing again.
            setNoCLoudWarningShown();
        } else {
            runBackup();
        }
	}
	
	private void setAppLimitedWarningShown() {
		SharedPreferences.Editor ed = sharedPreferences.edit();
		ed.putBoolean("appLimitedWarning", true);
		ed.commit();
	}
	
	/**
	 * commit writes synchronously, so the flag is stored before any screen started afterwards
	 * reads preferences.
	 */
	private void setNoCLoudWarningShown() {
		SharedPreferences.Editor ed = sharedPreferences.edit();
		ed.putBoolean("noCloudWarning", true);
		ed.commit();
	}

	private void setTranslationInfoShown() {
		SharedPreferences.Editor ed = sharedPreferences.edit();
		ed.putBoolean("translationInfo", true);
		ed.commit();
	}
	
	private void setScreenAppInfoShown() {
		SharedPreferences.Editor ed = sharedPreferences.edit();
		ed.putBoolean("screenAppInfo", true);
		ed.commit();
	}
	
	private void setBidAppInfoShown() {
		SharedPreferences.Editor ed = sharedPreferences.edit();
		ed.putBoolean("bidAppInfo", true);
		ed.commit();
	}

	/**
	 * The results screen receives backup=false plus one extra per row, and setFlags also saves the
	 * ticks as the next backup defaults.
	 */
	private void startRestore() {
		Intent intent = new Intent(getActivity(), FileResultsView.class);
		intent.putExtra("backup", false);

        ArrayList<LabelItem> data = adapter.getData();
        setFlags(intent, data);

		startActivity(intent);
	}

	/**
	 * Logs the selected public directories and packages, then shows an error instead of the
	 * results screen when setFlags finds no ticked row.
	 */
	private void runBackup() {
        Utils.log2File("APPS");
        String[] apps = BYMApplication.getMyContext().getSelectedApps();
        if(apps != null)
        {
            for(String app : apps) {
                Utils.log2File(app + ", ");
            }
        }
        String[] appsPkgs = BYMApplication.getMyContext().getSelectedAppsPackages();
        if(appsPkgs != null) {
            for(String app : appsPkgs) {
                Utils.log2File(app + ", ");
            }
        }

		Intent intent = new Intent(getActivity(), FileResultsView.class);
		intent.putExtra("backup", true);
        ArrayList<LabelItem> data = adapter.getData();
        if(!setFlags(intent, data))
            Utils.showOKDialog(getActivity(), getResources().getString(R.string.error), getResources().getString(R.string.backupNothingSelected));
        else
		    startActivity(intent);
	}

	/**
	 * Rebuilds this fragment's view in its own tab, so every row and count is read again from
	 * preferences and the backup folder.
	 */
	public void recreate() {
        // Detaching and reattaching destroys and rebuilds the view, so onCreateView runs again and
        // clears the selected apps in the application context.
        getFragmentManager().beginTransaction().detach(this).attach(this).commit();
	}

    @Override
    public void onResume() {
        // Refreshes the backup counts and the safety indicator each time the screen comes back,
        // for example after a backup or after SafetyView closes. The text views are null-checked
        // because onCreateView assigns them only on some storage branches.
        super.onResume();

        String workDir;
        boolean isSdCardPresent;
        boolean isDirectoryOnSdCard;
        List<StorageUtils.StorageInfo> storage;
        if(backup) {
            workDir = Utils.getWorkingDirectoryFromPreferences(getActivity());
            storage = StorageUtils.getStorageList();
            isSdCardPresent = Utils.isSdCardAvailable(storage);
            if(!isSdCardPresent)
            {
                if(memoryText != null)
                    memoryText.setText("" + Utils.getBackupsAmountInDirectory(workDir));
            }
            else {
                // Uses the same rules as onCreateView: internal storage shows its total, and a
                // writable external entry shows the working-directory count when that directory is
                // on the SD card.
                isDirectoryOnSdCard = Utils.isDirectoryOnSdCard(workDir, storage);

                for(StorageUtils.StorageInfo info : storage) {
                    if(info.internal) {
                        if(memoryText != null)
                            memoryText.setText("" + Utils.getBackupsAmountInStorage(info.path));
                    } else if(!info.readonly) {
                        if(sdCardText != null) {
                            if(isDirectoryOnSdCard)
                                sdCardText.setText("" + Utils.getBackupsAmountInDirectory(workDir));
                            else
                                sdCardText.setText("" + Utils.getBackupsAmountInStorage(info.path));
                        }
                    }
                }
            }
            if(indicatorImage != null) {
                int safetyLevel = Utils.getPreferenceIntValue(sharedPreferences, "safety_Level", 0);
                switch (safetyLevel) {
                    case Constans.SAFETY_LEFEL_RED:
                        indicatorImage.setImageResource(R.drawable.indicator_red);
                        break;
                    case Constans.SAFETY_LEFEL_YELLOW:
                        indicatorImage.setImageResource(R.drawable.indicator_yellow);
                        break;
                    case Constans.SAFETY_LEFEL_GREEN_EXCL:
                        indicatorImage.setImageResource(R.drawable.indicator_green_exclamation);
                        break;
                    case Constans.SAFETY_LEFEL_GREEN:
                        indicatorImage.setImageResource(R.drawable.indicator_green);
                        break;
                }
            }
        }
    }
}
