/*
 * Links a OneDrive account through the Live SDK and drives backup upload, restore download and the
 * auto-upload setting from one screen. In onStart and onResume the auth client is initialized with
 * this activity as its listener. A connected result in onAuthComplete builds a LiveConnectClient
 * and a OneDriveUtils, and setLoggedIn then switches the buttons on or off. The upload and
 * download buttons pass that shared oneDriveUtils to the UploadBackups and ListDirectory tasks.
 * The browse path lists files on a worker thread and reports back through waitHandler messages
 * keyed "total", "max" and "error".
 */
package com.ellevel.cloud.onedrive;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Toast;

import com.ellevel.R;
import com.ellevel.gui.BYMApplication;
import com.ellevel.gui.Constans;
import com.ellevel.gui.FileResultsView;
import com.ellevel.gui.RestoreView;
import com.ellevel.receiver.NetworkReceiver;
import com.ellevel.service.BackupSyncService;
import com.ellevel.utils.Utils;
import com.microsoft.live.LiveAuthClient;
import com.microsoft.live.LiveAuthException;
import com.microsoft.live.LiveAuthListener;
import com.microsoft.live.LiveConnectClient;
import com.microsoft.live.LiveConnectSession;
import com.microsoft.live.LiveStatus;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

/**
 * Acts as the LiveAuthListener for initialize calls, so its onAuthComplete and onAuthError set
 * mLoggedIn and client.
 */
public class OneDriveActivity extends Activity implements LiveAuthListener {
	
	private Button mSubmit;
	Button upload;
	Button download;
	private Button browse;
	
	private CheckBox autoUpload;
    private BYMApplication mApp;
    private LiveAuthClient mAuthClient;
    private LiveConnectClient client;
    /**
     * Holds the last auth result and decides whether the link button logs out or starts an
     * interactive login.
     */
    private boolean mLoggedIn;
    private SharedPreferences sharedPreferences;
    /**
     * Stays null until a connected onAuthComplete, and every upload, download and browse task
     * receives this instance.
     */
    OneDriveUtils oneDriveUtils;
    /**
     * Written by the browse worker thread and read by waitHandler once the "max" message arrives.
     */
    List<JSONObject> onedriveFiles;
    
    private String folderId;
 
	//Thread for getting files
	public Handler waitHandler;
	private static final int WAIT_DIALOG = 0;
	ProgressDialog waitDialog;
	
	/**
	 * Comes from the "backup" intent extra; when true, ticking auto-upload opens FileResultsView
	 * with the same extras instead of scheduling a sync.
	 */
	boolean backup = false;
	Bundle extras = null;

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
      
        // Read later in onAuthComplete to check whether a OneDrive folder id is already stored.
        sharedPreferences = Utils.getSharedPreferences(this);
        extras = getIntent().getExtras();
        if (extras != null)
        	backup = extras.getBoolean("backup");

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        BYMApplication app = ( BYMApplication ) getApplication();

        mApp = ( BYMApplication ) getApplication();
        // The auth client is stored on the application object so that other components can reach
        // the same instance.
        mAuthClient = new LiveAuthClient( app, "YOUR_ONEDRIVE_CLIENT_ID" );
        app.setAuthClient( mAuthClient );
        
        setContentView( R.layout.onedrive );
        
        mSubmit = ( Button ) findViewById( R.id.onedrive_auth );
        // Kept disabled until an auth callback reaches setLoggedIn, which re-enables it in both
        // branches.
        mSubmit.setEnabled( false );
        mSubmit.setOnClickListener(new View.OnClickListener() {
    		
			@Override
			public void onClick(View v) {
				if (NetworkReceiver.isOnline(OneDriveActivity.this)) {
					if (mLoggedIn) {
					    logOut();
					} else {
						
					    // The interactive login uses its own listener, so a successful login goes
					    // to restartWithSession instead of this activity's onAuthComplete.
					    mAuthClient.login(OneDriveActivity.this, 
			                    Arrays.asList( Config.SCOPES ),
			                    new LiveAuthListener()  {  
			    	            @Override
			    	            public void onAuthComplete(LiveStatus status, LiveConnectSession session, Object userState) {
			    	               if ( status == LiveStatus.CONNECTED ) {
			    	            	   restartWithSession(session);
			    	               } else {
			    	            	   showToast("Login did not connect. Status is " + status + ".");
			    	               }
			    	            }
			    	
			    	            @Override
			    	            public void onAuthError(LiveAuthException exception, Object userState) {
			    	            	showToast(exception.getMessage());
			    	            }
			                }  
			            ); 
					}
				} else {
					Utils.showOKDialog(OneDriveActivity.this, getResources().getString(R.string.error), 
							OneDriveActivity.this.getResources().getString(R.string.errorsNoNet));
				}
			}
		});
        
        upload = ( Button ) findViewById( R.id.onedrive_upload );
        upload.setOnClickListener(new View.OnClickListener() {
    		
			@Override
			public void onClick(View v) {
				if (NetworkReceiver.isOnline(OneDriveActivity.this)) {
					Utils.log2File("onedrive upload start");
					try {
						// Relies on oneDriveUtils, which only a connected onAuthComplete assigns.
						UploadBackups upload = new UploadBackups(OneDriveActivity.this, oneDriveUtils);
						upload.execute();
					} catch (Exception ex) {
						Utils.log2File(ex);
						Log.e("ElleVel", ex.getMessage(), ex);
					}
				} else {
					Utils.showOKDialog(OneDriveActivity.this, getResources().getString(R.string.error), 
							OneDriveActivity.this.getResources().getString(R.string.errorsNoNet));
				}
			}
		});
        
        download = ( Button ) findViewById( R.id.onedrive_download );
        download.setOnClickListener(new View.OnClickListener() {
    		
			@Override
			public void onClick(View v) {
				if (NetworkReceiver.isOnline(OneDriveActivity.this)) {
					
					// Below 5 MB the user is warned but may still continue.
					if (Utils.getFreeSpace(OneDriveActivity.this) < Constans.LOW_SPACE_SIZE_WARNING) { //5M
						// When free space is under the limit, the listing starts only after the
						// user picks "continue anyway".
						AlertDialog.Builder alert = new AlertDialog.Builder(OneDriveActivity.this);
						alert.setTitle(OneDriveActivity.this.getResources().getString(R.string.warning));
						alert.setMessage(OneDriveActivity.this.getResources().getString(R.string.warnFreeSpace));
						alert.setPositiveButton(OneDriveActivity.this.getResources().getString(R.string.continueAnyway), 
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										ListDirectory listDirectory = new ListDirectory (OneDriveActivity.this, oneDriveUtils);
										listDirectory.execute();
									}
								}
						);
						alert.setNegativeButton(OneDriveActivity.this.getResources().getString(R.string.cancel), 
								new DialogInterface.OnClickListener() {
									// Cancel only closes the dialog, and no listing is started.
									public void onClick(DialogInterface dialog, int whichButton) {
									}
								}
						);
						
				    	AlertDialog alertDialog = alert.create();
				    	alertDialog.show();
					} else {
						ListDirectory listDirectory = new ListDirectory (OneDriveActivity.this, oneDriveUtils);
						listDirectory.execute();
					}
				} else {
					Utils.showOKDialog(OneDriveActivity.this, getResources().getString(R.string.error), 
							OneDriveActivity.this.getResources().getString(R.string.errorsNoNet));
				}
			}
		});
        
        browse = ( Button ) findViewById( R.id.onedriveBrowse );
        // The browse button is hidden, but its click listener below is still attached.
        if (browse != null) browse.setVisibility(View.GONE);
        browse.setOnClickListener(new View.OnClickListener() {
    		
			@Override
			public void onClick(View v) {
				if (NetworkReceiver.isOnline(OneDriveActivity.this)) {
					if (Utils.getFreeSpace(OneDriveActivity.this) < Constans.LOW_SPACE_SIZE_WARNING) { //5M
						AlertDialog.Builder alert = new AlertDialog.Builder(OneDriveActivity.this);
						alert.setTitle(OneDriveActivity.this.getResources().getString(R.string.warning));
						alert.setMessage(OneDriveActivity.this.getResources().getString(R.string.warnFreeSpace));
						alert.setPositiveButton(OneDriveActivity.this.getResources().getString(R.string.continueAnyway), 
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										browse();
									}
								}
						);
						alert.setNegativeButton(OneDriveActivity.this.getResources().getString(R.string.cancel), 
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
									}
								}
						);
						
				    	AlertDialog alertDialog = alert.create();
				    	alertDialog.show();
					} else {
						browse();
					}
				} else {
					Utils.showOKDialog(OneDriveActivity.this, getResources().getString(R.string.error), 
							OneDriveActivity.this.getResources().getString(R.string.errorsNoNet));
				}
			}
		});
        
        autoUpload = (CheckBox)findViewById(R.id.onedriveAutoUpload);
        SharedPreferences sharedPreferences = Utils.getSharedPreferences(this);
        // The box is set from the stored preference before the listener is attached, so this
        // initial setChecked does not write the preference or start a sync.
        autoUpload.setChecked(Utils.getOneDriveAutoUpload(sharedPreferences));
        autoUpload.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				SharedPreferences sharedPreferences = Utils.getSharedPreferences(OneDriveActivity.this);
				Utils.setOneDriveAutoUpload(sharedPreferences, isChecked);
				
				// Unticking only stores false; neither branch runs for isChecked == false.
				if (isChecked && backup) {
					Intent intent = new Intent(OneDriveActivity.this, FileResultsView.class);
					intent.putExtras(extras);
					OneDriveActivity.this.startActivity(intent);
				} else if (isChecked) {
					// schedule for sync
					Utils.setSyncNeeded(sharedPreferences, true);
					// and start if online
					if (NetworkReceiver.isOnline(OneDriveActivity.this)) {
						// The service starts only when the device is online; offline, only the
						// sync-needed flag is stored.
						Intent startServiceIntent = new Intent(OneDriveActivity.this, BackupSyncService.class);
						OneDriveActivity.this.startService(startServiceIntent);	
					}
				}
			}
		});
    }

    /**
     * Stores the new session and a client on the application object, then launches a fresh
     * instance of this activity with the current intent's extras; this instance is not finished
     * here.
     */
    private void restartWithSession(LiveConnectSession session) {
        assert( session != null );
        mApp.setSession( session );
        mApp.setConnectClient( new LiveConnectClient( session ) );
        startActivity( new Intent( getApplicationContext(), OneDriveActivity.class ).putExtras( getIntent() ) );
    }
    // LiveAuthListener

    @Override
    public void onAuthComplete( LiveStatus status, LiveConnectSession session, Object userState ) {
        // Called by initialize from onStart and onResume, so the client and OneDriveUtils are
        // rebuilt on each call that reports a connected status.
        if ( status == LiveStatus.CONNECTED ) {
            mLoggedIn = true;
            client = new LiveConnectClient(session);
    		oneDriveUtils = new OneDriveUtils(this, mAuthClient, client);
    		
    		// The folder lookup runs only when no "onedrive_folder_id" is stored, so it is skipped
    		// after the first stored id.
    		if (StringUtils.isEmpty(Utils.getPreferenceValue(sharedPreferences, "onedrive_folder_id"))) {
    			oneDriveUtils.findOrCreateFolderNewThread();
    		}
        } else {
            mLoggedIn = false;
            client = null;
        }
        setLoggedIn( mLoggedIn );
    }

    @Override
    public void onAuthError( LiveAuthException exception, Object userState ) {
        // On an error the screen is set to logged out and the client is dropped, but oneDriveUtils
        // keeps its earlier value.
        mLoggedIn = false;
        setLoggedIn( mLoggedIn );
        client = null;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Initialize the AuthClient.

        mAuthClient.initialize( Arrays.asList( Config.SCOPES ), this );
    }
 
    
    @Override
    protected void onSaveInstanceState( Bundle outState ) {
        super.onSaveInstanceState( outState );
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Initialize the AuthClient again with the scopes we need.
        mAuthClient.initialize( Arrays.asList( Config.SCOPES ), this );
    }

    @Override
    public void onActivityResult( int requestCode, int resultCode, Intent data ) {

    }
    
    private void logOut() {
        mAuthClient.logout(this);
    }
 
    /**
     * Updates the button label and the enabled state of the upload, download and auto-upload
     * controls to match loggedIn.
     */
    private void setLoggedIn( boolean loggedIn ) {
        mLoggedIn = loggedIn;
        if ( loggedIn ) {
        	mSubmit.setText(getResources().getString(R.string.onedriveUnLink));
        	upload.setEnabled(true);
        	download.setEnabled(true);
        	autoUpload.setEnabled(true);
        	
        	SharedPreferences sharedPreferences = Utils.getSharedPreferences(this);
        	// The flag is stored before the dialog is shown, so the setup information appears once
        	// per install.
        	if (!Utils.getPreferenceBooleanValue(sharedPreferences, "onedriveConfiguredInfo")) {
        		Utils.setPreferenceBooleanValue(sharedPreferences, "onedriveConfiguredInfo", true);
        		Utils.showOKDialog(this, getResources().getString(R.string.information), getResources().getString(R.string.onedriveAfterSetupInfo));
        	}
        	
        	// A stored count of 0, which is also the default, starts a background count of the
        	// remote backups.
        	int backupsNo = Utils.getPreferenceIntValue(sharedPreferences, "onedrive_backups_no", 0);
        	if (backupsNo == 0) {
        		checkNoBackups();
        	}
        
        } else {
            mSubmit.setText(getResources().getString(R.string.onedriveLink));
            upload.setEnabled(false);
            download.setEnabled(false);	
            autoUpload.setEnabled(false);
        }
        mSubmit.setEnabled(true);
    }
    
    /**
     * A worker thread sends "total" before listing and "max" after sorting, and the handler turns
     * these into showing the spinner, then opening the restore screen.
     */
    void browse() {
    	if (waitHandler == null)
    	waitHandler = new Handler() {
    		public void handleMessage(Message msg) {
    			// The spinner is shown only if it is not already visible, which avoids stacking
    			// dialogs on repeated browse calls.
    			if (msg.getData().containsKey("total")) {
	   				if (waitDialog == null || !waitDialog.isShowing()) {
	   					showDialog(WAIT_DIALOG);
	   				}
	   			} else if (msg.getData().containsKey("max")) {
	   				dismissDialog(WAIT_DIALOG);
	   				// The file list and utils reach RestoreView through the application singleton
	   				// rather than through intent extras.
	   				BYMApplication.getMyContext().setOnedriveFiles(onedriveFiles);
	   				BYMApplication.getMyContext().setOnedriveUtils(oneDriveUtils);
	   				Intent intent = new Intent(OneDriveActivity.this, RestoreView.class);
	   				intent.putExtra("onedrive_browse", true);
	   				OneDriveActivity.this.startActivity(intent);
	   				// A DownloadBackups task is started with the listed files right after
	   				// RestoreView is launched.
	   				DownloadBackups download = new DownloadBackups(OneDriveActivity.this, oneDriveUtils, onedriveFiles, null, null, null);
	   				download.execute();
	   			} else if (msg.getData().containsKey("error")) {
	   				// On "error" the spinner is dismissed and no restore screen is opened.
	   				dismissDialog(WAIT_DIALOG);
	   			}
    		}
    	};
    	
    	
       	Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				// Sent before the blocking listFiles call, so the spinner is visible while the
				// listing runs.
				Utils.sendMessage(waitHandler, "total", 0);
				onedriveFiles = oneDriveUtils.listFiles();
				// The list is sorted before "max" is sent, so the handler only ever sees the
				// sorted order.
				oneDriveUtils.sortEntries(onedriveFiles);
				Utils.sendMessage(waitHandler, "max", 0);
			}
		});
    	t.start();
    }
    
    /**
     * Builds the managed dialogs; only WAIT_DIALOG creates one, and any other id returns null.
     */
    protected Dialog onCreateDialog(int id) {
		Dialog result = null;

		switch (id) {
					
			case WAIT_DIALOG:
				waitDialog = new ProgressDialog(this);
				waitDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				waitDialog.setMessage(getString(R.string.pleaseWait));
				waitDialog.setIndeterminate(true);
				// The spinner cannot be dismissed by the user, so it stays until the handler
				// dismisses it on "max" or "error".
				waitDialog.setCancelable(false);
				
				result = waitDialog;
			break;

			default:
			break;
		}

		return result;
	}
    
    @Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		switch (id) {
			case WAIT_DIALOG:
				// Resets the progress each time the managed dialog is shown again.
				waitDialog.setProgress(0);
			break;
			default:
		}
	}
    
    private void showToast(String message) {
        Toast.makeText( this, message, Toast.LENGTH_LONG ).show();
    }
    
    /**
     * Counts remote backups off the UI thread and stores the count only if it is positive. For
     * example, a count of 3 is stored and passed to saveCloudSafetyState, so later logins skip
     * this check; a count of 0 leaves the preference at 0 and the check runs again.
     */
    private void checkNoBackups() {
       	Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				// Guards against a call made before onAuthComplete has created oneDriveUtils.
				if (oneDriveUtils != null) {
					int backupsNo = oneDriveUtils.getBackupsAmount();
					if (backupsNo > 0) {
						Utils.setPreferenceIntValue(Utils.getSharedPreferences(OneDriveActivity.this), "onedrive_backups_no", backupsNo);
						Utils.saveCloudSafetyState(backupsNo, OneDriveActivity.this);
					}
				}
			}
		});
    	t.start();
    }
}
