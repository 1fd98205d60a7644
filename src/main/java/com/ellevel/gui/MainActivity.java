/*
 * Main tabbed screen: on creation it checks a fixed list of runtime permissions and asks for them
 * when any is missing, restores the no-ads subscription state, builds a toolbar and a two-page
 * ViewPager with sliding tabs, and uses a stored run counter to decide between the support screen
 * and the first-run screen. Permission states flow from areAllGranted and
 * onRequestPermissionsResult through setPermsFlags into flags held by the application object.
 * Background work reports through waitHandler, whose messages show or dismiss a modal spinner
 * built in onCreateDialog. The activity exposes itself through a static instance that only
 * onCreate assigns, so getInstance returns null before the first onCreate.
 */
package com.ellevel.gui;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import com.ellevel.R;
import com.ellevel.advanced.AdvancedPrefsActivity;
import com.ellevel.cloud.drive.DriveActivity;
import com.ellevel.cloud.dropbox.DropboxActivity;
import com.ellevel.cloud.onedrive.OneDriveActivity;
import com.ellevel.cloud.orange.OrangeActivity;
import com.ellevel.model.Apn;
import com.ellevel.model.Setting;
import com.ellevel.runnable.ThreadRunner;
import com.ellevel.utils.RootUtils;
import com.ellevel.utils.StorageUtils;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import db.DatabaseHelper;

import unnamed.BackupFileUtils;
import unnamed.SecureSettingsReader;
import unnamed.SettingsReader;

public class MainActivity extends ActionBarActivity {

	/**
	 * Request code passed by requestPermissions and matched in onRequestPermissionsResult; a
	 * result with any other code leaves allIsGranted false.
	 */
	private static final int PERMISSIONS_REQUEST = 232;
	/**
	 * Id of the managed wait spinner, shared by showDialog and dismissDialog in waitHandler and
	 * matched in onCreateDialog and onPrepareDialog.
	 */
	private static final int WAIT_DIALOG = 0;
	private static MainActivity _instance;
	public static boolean payments = false;
	public static boolean development = false;
	public static boolean boot = false;
	public static String adboostAppKey = "YOUR_ADBOOST_APP_KEY";
	public static ThreadRunner runner = new ThreadRunner();
	
	private AdView adView;
	private AdRequest adRequest;
	private AdRequest adRequest2;
	private InterstitialAd interstitialAdmob;
	private InterstitialAd interstitialAdmob2;

	private GoogleAnalytics tracker;

	Toolbar toolbar;

	/**
	 * Empty entries are replaced with the backup and restore strings in onCreate before the
	 * adapter receives this array; its length must agree with numboftabs.
	 */
	CharSequence titles[] = new CharSequence[] { "", "" };
	int numboftabs = 2;

	public ViewPagerAdapter adapter;

	SlidingTabLayout tabs;
	ViewPager pager;
		
	SharedPreferences sharedPreferences;
	SharedPreferences defaultSharedPreferences;
	
	MenuItem orangeCloudMenu;
	
	/**
	 * Created by onCreateDialog the first time WAIT_DIALOG is shown, then reused by
	 * onPrepareDialog on later shows.
	 */
	ProgressDialog waitDialog;
	public Handler waitHandler;
	

	/**
	 * @return Returns this activity instance.
	 */
	public static MainActivity getInstance() {
		return _instance;
	}

	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        _instance = this;
		BackupFileUtils.writeLog("bym version "+BackupFileUtils.getAppVersion(this));
        if(!areAllGranted(this, 
        		Manifest.permission.READ_CALENDAR, 
        		Manifest.permission.WRITE_CALENDAR,
        		Manifest.permission.READ_CONTACTS, 
        		Manifest.permission.WRITE_CONTACTS, 
        		Manifest.permission.READ_CALL_LOG,
        		Manifest.permission.WRITE_CALL_LOG, 
        		Manifest.permission.READ_EXTERNAL_STORAGE, 
        		Manifest.permission.WRITE_EXTERNAL_STORAGE, 
        		Manifest.permission.READ_PHONE_STATE,
        		Manifest.permission.READ_SMS) ) {

        	requestPermissions();
        }
        if(Build.VERSION.SDK_INT>=23) {
        	BackupFileUtils.writeLog(Manifest.permission.WRITE_SETTINGS+": "+Settings.System.canWrite(this) );
        	Settings.System.canWrite(this);
        }
		sharedPreferences = BackupFileUtils.getActivityPreferences(this);
		defaultSharedPreferences = BackupFileUtils.getDefaultPreferences(this);
		// Read before the increment further down, so the first three launches (stored values 0, 1
		// and 2) log the storage list.
		int runCounter = sharedPreferences.getInt("run_counter", 0);
		// loadData reads sharedPreferences, so it must run after the assignment above.
		loadData();
		// A Handler built with no arguments binds to the looper of the calling thread, here the UI
		// thread, so showDialog and dismissDialog run there even when messages come from worker
		// threads. Keys are checked in order total, max, error; a message carrying none of them is
		// ignored.
		if (waitHandler == null) {
			waitHandler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					if (msg.getData().containsKey("total")) {
						if (waitDialog == null || !waitDialog.isShowing()) {
							showDialog(WAIT_DIALOG);
						}
					} else if (msg.getData().containsKey("max")) {
						// dismissDialog expects the dialog to have been shown through showDialog
						// before, so a "max" or "error" message is meant to follow a "total" one.
						dismissDialog(WAIT_DIALOG);
					} else if (msg.getData().containsKey("error")) {
						dismissDialog(WAIT_DIALOG);
					}
				}
			};
		}
		// The layout must be set before any findViewById call below, or those lookups return null.
		setContentView(R.layout.tab); 
		BYMApplication.getMyContext().loadInterstitial(this);
	

		if(runCounter < 3) {
			for(StorageUtils.StorageInfo loc : StorageUtils.getStorageList()) {
				BackupFileUtils.writeLog(loc.path+" "+loc.getDescription()+" int "+loc.internal+" ro "+loc.readonly);		
			}
		}
        toolbar = (Toolbar) findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        
        toolbar.setTitle(R.string.app_name);
        
         
        toolbar.inflateMenu(R.menu.menu_main);
        
      
        titles[0] = getResources().getText(R.string.backup);
	    titles[1] = getResources().getText(R.string.restore);
        // Creating The ViewPagerAdapter and Passing Fragment Manager, titles fot the Tabs and Number Of Tabs.
        adapter =  new ViewPagerAdapter(getSupportFragmentManager(),titles,numboftabs,this);
 
        // Assigning ViewPager View and setting the adapter
        pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(adapter);
 
        // Assiging the Sliding Tab Layout View
        tabs = (SlidingTabLayout) findViewById(R.id.tabs);
        tabs.setDistributeEvenly(true); // To make the Tabs Fixed set this true, This makes the tabs Space Evenly in Available width
 
        // Setting Custom Color for the Scroll bar indicator of the Tab View
        tabs.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {
            @Override
            public int getIndicatorColor(int position) {
                return getResources().getColor(R.color.tabsScrollColor);
            }
       }); 
 
        // Setting the ViewPager For the SlidingTabsLayout
        tabs.setViewPager(pager);

		if (!BackupFileUtils.isDebuggable(this)) {
			development = false;
		}
		
		BackupFileUtils.writeLog("api version: "+Build.VERSION.SDK_INT);
		BackupFileUtils.writeLog("device info: "+BackupFileUtils.getDeviceInfo());

		// On this path support_showed is stored before the feedback screen opens, and the run
		// counter is left unchanged.
		if (BackupFileUtils.shouldShowSupport(sharedPreferences)) {
			sharedPreferences = BackupFileUtils.getActivityPreferences(this);
			Editor edit = sharedPreferences.edit();
			edit.putBoolean("support_showed", true);
			edit.commit();
			
			Intent intent = new Intent(this, FeedbackView.class);
			intent.putExtra("support_showed", true);
			this.startActivity(intent);
		} else {
			
			// A count of 0 means the first launch; FirstRunView is started for result with code
			// 12345, which onActivityResult handles.
			int runCount = sharedPreferences.getInt("run_counter", 0);
			if (runCount == 0) {
				Intent intent = new Intent(this, FirstRunView.class);
				startActivityForResult(intent, 12345);
			}
			sharedPreferences = BackupFileUtils.getActivityPreferences(this);
			Editor edit = sharedPreferences.edit();
			// Pre-increment stores the new value, so a first launch with count 0 saves 1 and the
			// first-run screen is not shown again.
			edit.putInt("run_counter", ++runCount);
			edit.commit();
		}

		BYMApplication application = (BYMApplication) this.getApplication();
		Tracker tracker = application.getTracker(BYMApplication.TrackerName.APP_TRACKER);
		tracker.enableAdvertisingIdCollection(true);
		tracker.enableAutoActivityTracking(true);
		tracker.enableExceptionReporting(true);
		// The content provider switch follows the "bym_cp" preference and defaults to off when the
		// key is absent.
		BYMApplication.getMyContext().setContentProviderOn(BackupFileUtils.getBooleanPref(sharedPreferences, "bym_cp", false));
	} 

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode ) {
		// A result code of 0 is numerically Activity.RESULT_CANCELED; on API 23 and above the
		// storage directories are created in that case.
		case 12345: if(resultCode == 0) {
			if(Build.VERSION.SDK_INT>=23) {
				BackupFileUtils.makeDirectories(BackupFileUtils.getStorageDirectory(this));
			}
		}
			break;
		}

	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    // The same menu resource is also inflated into the toolbar in onCreate.
	    getMenuInflater().inflate(R.menu.menu_main, menu);
	    return(true);
	}
	
	
	 @Override
	 public boolean onOptionsItemSelected(MenuItem item) {
	  
	  // Each item opens one screen and returns true to mark the event handled; FirstRunView serves
	  // three items, told apart by a boolean extra named pp, about or help.
	  switch (item.getItemId()) {
	  
	   case R.id.menu_settings:
	    Intent uiIntent = new Intent(this, PrefsActivity.class);
	  
	    this.startActivity(uiIntent);
	    return true;
	  
	    case R.id.menu_advanced:
		    Intent uiIntentAdv = new Intent(this, AdvancedPrefsActivity.class);
		  
		    this.startActivity(uiIntentAdv);
		    return true;
	   case R.id.menu_faq:
		    Intent uiIntentFaq = new Intent(this, FaqView.class);
		    this.startActivity(uiIntentFaq);
		    return true;	
		    case R.id.menu_feedback:
			    Intent uiIntentFb = new Intent(this, FeedbackView.class);
			  
			    this.startActivity(uiIntentFb);
			    return true;	
		    case R.id.menu_cloud_orange:
			    Intent uiIntentOrange = new Intent(this, OrangeActivity.class);
			  
			    this.startActivity(uiIntentOrange);
			    return true;
			    case R.id.menu_cloud_dropbox:
				    Intent uiIntentDbox = new Intent(this, DropboxActivity.class);
				  
				    this.startActivity(uiIntentDbox);
				    return true;
				    case R.id.menu_cloud_drive:
					    Intent uiIntentDrive = new Intent(this, DriveActivity.class);
					  
					    this.startActivity(uiIntentDrive);
					    return true;
					    	
					    case R.id.menu_cloud_onedrive:
						    Intent uiIntentOnedrive = new Intent(this, OneDriveActivity.class);
						  
						    this.startActivity(uiIntentOnedrive);
						    return true;
		    case R.id.menu_pp:
			    Intent uiIntentPp = new Intent(this, FirstRunView.class);
			    uiIntentPp.putExtra("pp", true);
			    this.startActivity(uiIntentPp);
			    return true;
			    case R.id.menu_about:
			    Intent uiIntentAbout = new Intent(this, FirstRunView.class);
			    uiIntentAbout.putExtra("about", true);
			    this.startActivity(uiIntentAbout);
			    return true;
			    case R.id.menu_help:
				    Intent uiIntentHelp = new Intent(this, FirstRunView.class);
				    uiIntentHelp.putExtra("help", true);
				    this.startActivity(uiIntentHelp);
				    return true;
				    
			    case R.id.menu_exit:
			    	// Killing the process ends it at once, so onPause, onDestroy and other
			    	// lifecycle callbacks do not run.
			    	int pid = android.os.Process.myPid();
			    	android.os.Process.killProcess(pid);
				    return true;
	  
	  default:
	   return super.onOptionsItemSelected(item);
	  }
	 }

	/**
	 * Sets the no-ads flag from checkCode on the stored code, then applies the expiry. The default
	 * -1 means no expiry is stored and the flag stays as set; otherwise, with subEnd 1000 and a
	 * current time of 2000 ms, the subscription counts as expired, so the flag is cleared and the
	 * stored code removed.
	 */
	void loadData() {
		BYMApplication.getMyContext().setNoAdsSubsription(
				BackupFileUtils.checkCode(BackupFileUtils.getStringPref(sharedPreferences,
				"NO_ADS_YEARLY")));
		long subEnd = BackupFileUtils.getLongPref(sharedPreferences, "SUBSCRIPTION_VALID_TO", -1L);
		if(subEnd>-1) {
			Date date = new Date();
			if(date.getTime()>subEnd) {
				BYMApplication.getMyContext().setNoAdsSubsription(false);
				BackupFileUtils.removePref(sharedPreferences, "NO_ADS_YEARLY");
			}
		}
	}

	
	

	/**
	 * Lists files matching the pattern under both app directories through a root shell and prints
	 * them with a separator; root access is opened before the searches and closed after printing.
	 */
	private void printContentProviderApks() {
		RootUtils.openRootAccess();
		ArrayList<String> files = RootUtils.runFindAsRoot("/system/app/", "com.ellevel.contentprovider*");
		ArrayList<String> files2 = RootUtils.runFindAsRoot("/data/app/", "com.ellevel.contentprovider*");
		for(String file : files) {
			System.out.println(file);
		}
		System.out.println(" ----- ");
		for(String file : files2) {
			System.out.println(file);
		}
		RootUtils.closeRootAccess();
		
	}
	/**
	 * Each non-empty entry goes to a newly opened file at the secure settings path, and filePaths,
	 * which starts with that path, is handed along to printToStream.
	 */
	private void writeSecureSettingsFile() {
		SettingsReader reader = new SecureSettingsReader(getContentResolver());
		String path = BackupFileUtils.getSecureFilePath(this, true);
		LinkedList<String> filePaths = new LinkedList<String>();
		filePaths.add(path);	
		BufferedOutputStream out= BackupFileUtils.openNewFileOutputStream(path);
		int count = reader.getCount();
		if(count>0) {
			reader.loadColumnIndices();
			reader.openSettings();
		    // The current entry is read before the cursor advances, so the loop visits exactly
		    // count entries starting at the position openSettings leaves.
		    for (int i = 0; i < count; i++) {
		    	Setting entry = reader.getCurrentSetting();
		    	reader.moveToNextSetting();
		    	if(!entry.isEmpty()) {
		    		entry.printToStream(out, filePaths);	    		
		    	}
		    }
		    reader.closeSettings();
		    try {
				out.close();
			} catch (IOException e) {
				Log.e("ElleVel", e.getMessage(), e);
				BackupFileUtils.writeLog(e.getMessage());
				
			}
		}
	}
	
	/**
	 * Queries the app's APN provider for rows whose current column equals "1" and prints how many
	 * match.
	 */
	private void printCurrentApnCount() {
		String where = "current" +" = ? ";
		Cursor c = null;
		try {
			c = getContentResolver().query(Uri.parse("content://com.ellevel.bymprovider/apn"), 
					null, 
					where, 
					new String[]{"1"},
					null);
			if( c != null) {
				System.out.println("APNS COUNT: "+c.getCount());
			}
		} catch (SecurityException e) {
			if( c != null && !c.isClosed() ) {
				c.close();
				c = null;
			}
		} finally {
			// The null and isClosed checks keep the finally block from closing a cursor the catch
			// block already closed.
			if( c != null && !c.isClosed() ) {
				c.close();
				c = null;
			}
		}
	}
	/**
	 * The database is closed before printing, so the connection is not held while the list is
	 * written out.
	 */
	private void printDatabaseApns() {
		RootUtils.openRootAccess();
		BackupFileUtils.getStorageDirectory(this);
		DatabaseHelper db = new DatabaseHelper(this);
		db.openDataBase(false);
		List<Apn> entries = db.getApnsList();
		db.closeDb();
		db.close();
		for(Apn entry : entries) {
			System.out.println(entry);
		}
		RootUtils.closeRootAccess();
	}
	

	private void removeFullScreenAdsPref() {
		// commit writes synchronously and returns only after the key is removed.
		SharedPreferences sharedPreferences = BackupFileUtils.getActivityPreferences(this);
		Editor edit = sharedPreferences.edit();
		edit.remove("ads_ful_skrin");
		edit.commit();
	}
	@Override
	    protected Dialog onCreateDialog(int id) {
	        Dialog dialog;

	        switch(id) 
	        {
	            case WAIT_DIALOG:
	            	waitDialog = new ProgressDialog(this);
	            	waitDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	            	waitDialog.setMessage(getString(R.string.pleaseWait));
	            	waitDialog.setIndeterminate(true);
	            	// Not cancelable, so the back button cannot close it and only a "max" or
	            	// "error" message to waitHandler dismisses it.
	            	waitDialog.setCancelable(false);
	                dialog = waitDialog;
	                break;
	            default:
	                dialog = null;
	                break;
	        }
	        return dialog;
	    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) 
    {
    	// Runs before every show, including later ones that reuse the cached dialog, and resets
    	// progress to 0 using the field onCreateDialog set.
    	if (id == WAIT_DIALOG) {
	    	waitDialog.setProgress(0);
    	}
    }

    private void test6() {
	}
    

    
    /**
     * Checks every permission even after one is found missing, so each state is logged and copied
     * into the application flags through setPermsFlags. Returns true only when all are granted; an
     * empty argument list returns true.
     */
    public boolean areAllGranted(@NonNull Context context, String... permissions) {
    	boolean isOk = true;
    	for(String permission: permissions) {
    		int permState = ContextCompat.checkSelfPermission(context, permission);
    		BackupFileUtils.writeLog(permission+": "+permState);
    		System.out.println(permission+": "+permState);
    		if(permState!= PackageManager.PERMISSION_GRANTED)            {
    			isOk = false;
            }
    		setPermsFlags(permission, permState);
    	}
    	
    	return isOk;
    }
    /**
     * Maps each known permission to its application flag, set to true only for PERMISSION_GRANTED.
     * A permission not listed, such as WRITE_SETTINGS, matches no case and changes no flag.
     */
    private void setPermsFlags(String permission, int permState) {
    	BackupFileUtils.writeLog(permission+": "+permState);
    	System.out.println(permission+": "+permState);
    	switch(permission) {
	    	case Manifest.permission.READ_CONTACTS : 
	    		BYMApplication.getMyContext().setPermReadContacts(permState == PackageManager.PERMISSION_GRANTED);
	        	break;
	    	case Manifest.permission.WRITE_CONTACTS: 
	    		BYMApplication.getMyContext().setPermWriteContacts(permState == PackageManager.PERMISSION_GRANTED);
	        	break;
	    	case Manifest.permission.READ_CALL_LOG: 
	    		BYMApplication.getMyContext().setPermReadCallog(permState == PackageManager.PERMISSION_GRANTED);
	    		break;
	    	case Manifest.permission.WRITE_CALL_LOG: 
	    		BYMApplication.getMyContext().setPermWriteCallog(permState == PackageManager.PERMISSION_GRANTED);
	        	break;
	    	case Manifest.permission.READ_CALENDAR: 
	    		BYMApplication.getMyContext().setPermReadCalendar(permState == PackageManager.PERMISSION_GRANTED);
	        	break;  
	    	case Manifest.permission.WRITE_CALENDAR: 
	    		BYMApplication.getMyContext().setPermWriteCalendar(permState == PackageManager.PERMISSION_GRANTED);
	        	break;      	
	    	case Manifest.permission.READ_SMS: 
	    		BYMApplication.getMyContext().setPermReadSms(permState == PackageManager.PERMISSION_GRANTED);
	    		break;
	    	case Manifest.permission.READ_EXTERNAL_STORAGE: 
	    		BYMApplication.getMyContext().setPermReadFile(permState == PackageManager.PERMISSION_GRANTED);
	        	break;
	    	case Manifest.permission.WRITE_EXTERNAL_STORAGE: 
	    		BYMApplication.getMyContext().setPermWriteFile(permState == PackageManager.PERMISSION_GRANTED);
	        	break;       	
	    	case Manifest.permission.READ_PHONE_STATE: 
	    		BYMApplication.getMyContext().setPermReadPhoneState(permState == PackageManager.PERMISSION_GRANTED);
	        	break;
    	}
    	
    }
	/**
	 * Builds a fingerprint of seven flags, contacts, call log, calendar and SMS, such as
	 * "truefalsetrue..." followed by dashes; onRequestPermissionsResult compares it with the
	 * stored copy to see whether these flags changed. The file and phone-state flags are not part
	 * of it.
	 */
	private String getVisiblePermsString() {
    	return ""+BYMApplication.getMyContext().isPermReadContacts()
    			+BYMApplication.getMyContext().isPermWriteContacts()
    			+BYMApplication.getMyContext().isPermReadCallog()
    			+BYMApplication.getMyContext().isPermWriteCallog()
    			+BYMApplication.getMyContext().isPermReadCalendar()
    			+BYMApplication.getMyContext().isPermWriteCalendar()
    			+BYMApplication.getMyContext().isPermReadSms()
    			+"----------";
	}
	/**
	 * Asks for the ten permissions checked in onCreate plus WRITE_SETTINGS; the answer arrives
	 * asynchronously in onRequestPermissionsResult, after onCreate has finished.
	 */
	public void requestPermissions() {
    	ActivityCompat.requestPermissions(this, new String[] {
    			Manifest.permission.READ_CALENDAR, 
        		Manifest.permission.WRITE_CALENDAR,
        		Manifest.permission.READ_CONTACTS, 
        		Manifest.permission.WRITE_CONTACTS, 
        		Manifest.permission.READ_CALL_LOG,
        		Manifest.permission.WRITE_CALL_LOG, 
        		Manifest.permission.READ_EXTERNAL_STORAGE, 
        		Manifest.permission.WRITE_EXTERNAL_STORAGE, 
        		Manifest.permission.READ_PHONE_STATE,
        		Manifest.permission.READ_SMS,
        		Manifest.permission.WRITE_SETTINGS }, PERMISSIONS_REQUEST);
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    	// Stays false when the request code differs or grantResults is empty, which happens when
    	// the request is interrupted.
    	boolean allIsGranted = false;
    	if (requestCode == PERMISSIONS_REQUEST && grantResults.length > 0) {
    		allIsGranted = true;
    		for(int i = 0; i< grantResults.length; i++) {
    			// A denied WRITE_SETTINGS does not count, so ten grants plus a WRITE_SETTINGS
    			// denial still leave allIsGranted true.
    			if(grantResults[i] != PackageManager.PERMISSION_GRANTED
    					&& !Manifest.permission.WRITE_SETTINGS.equals(permissions[i])) {
    				allIsGranted = false;
    			}
    			
    			setPermsFlags(permissions[i], grantResults[i]);
    		}
    		
		} 
    	// With everything granted, the restart dialog appears only when the storage directory is
    	// writable and the API level is 23 or above.
    	if(allIsGranted) {
    		if(BackupFileUtils.canWriteInDirectory(BackupFileUtils.getStorageDirectory(this))) {
    			if(Build.VERSION.SDK_INT>=23) {
    				BackupFileUtils.showRestartDialog(this);
    			}
    		}
    		
    	} else if(BYMApplication.getMyContext().isPermReadFile() || BYMApplication.getMyContext().isPermWriteFile()) {
    		SharedPreferences prefs = BackupFileUtils.getActivityPreferences(this);
    		boolean wasShown = BackupFileUtils.getBooleanPref(prefs, "not_all_perms_shown", false);
    		if(!wasShown) {
    			BackupFileUtils.setBooleanPref(prefs, "not_all_perms_shown", true);
    			BackupFileUtils.showAlertDialog(this, getString(R.string.warning), getString(R.string.permissionsNotAllGranted));	
    		}
    	} else {
    		BackupFileUtils.showAlertDialogOk(this, getString(R.string.error), getString(R.string.permissionsNotGrantedFiles));
    	}
    	SharedPreferences prefs = BackupFileUtils.getActivityPreferences(this);
    	String sVisPerms = BackupFileUtils.getStringPref(prefs, "visible_perms");
    	// On API 23 and above, a fingerprint that differs from the stored "visible_perms" value,
    	// including the first time when none is stored, is saved and the restart dialog is shown.
    	if(Build.VERSION.SDK_INT>=23 && !getVisiblePermsString().equals(sVisPerms)) {
    		BackupFileUtils.setStringPref(prefs, "visible_perms", getVisiblePermsString());
			BackupFileUtils.showRestartDialog(this);
		}
	}    
}
