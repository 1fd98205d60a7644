/*
 * Shows the live progress and final summary of a manual backup, one text/bar row per data
 * category, packing step and cloud upload. A broadcast receiver reads a kind code plus current,
 * max and summary extras from each intent and dispatches by kind: kinds 1 to 15 get counted
 * progress, kinds 70 and 72 to 76 get indeterminate rows, and kinds 71 and 110 show the summary.
 * The receiver is registered in onCreate and onResume and released in onPause and onDestroy. When
 * the screen comes back after a pause, stale rows are hidden, an incomplete note may be shown, and
 * any summary stored in the application context is displayed and cleared.
 */
package com.ellevel.gui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ellevel.R;
import com.ellevel.service.AutoBackupHelper;

import org.apache.commons.lang.StringUtils;

import unnamed.BackupFileUtils;
import unnamed.ServiceUtils;

public class FileResultsNew extends Activity {
	
	//Summary
	private TextView resultsText;
	/**
	 * Excluded, together with resultsText and progressIncompleteText, from the sweep in
	 * hideCurrentProgress, so it keeps its visibility when the screen comes back.
	 */
	private TextView backupInProgressText;
	private TextView progressIncompleteText;
	//Contacts
	private TextView backupContactsText;
	/**
	 * Each category pair from here down to apps data is driven by updateProgress for one kind code
	 * between 1 and 15 in the receiver.
	 */
	private ProgressBar backupContactsPB;	
	//Contacts groups
	private TextView backupContactsGroupsText;
	private ProgressBar backupContactsGroupsPB;	
	//Calls
	private TextView backupCallsText;
	private ProgressBar backupCallsPB;	
	//SMS
	private TextView backupSMSText;
	private ProgressBar backupSMSPB;	
	//MMS
	private TextView backupMMSText;
	private ProgressBar backupMMSPB;
	//Calendar
	private TextView backupCalendarEventsText;
	private ProgressBar backupCalendarEventsPB;	
	//Bookmarks
	private TextView backupBookmarksText;
	private ProgressBar backupBookmarksPB;	
	//Settings
	private TextView backupSettingsText;
	private ProgressBar backupSettingsPB;	
	//Dictionary
	private TextView backupDictionaryText;
	private ProgressBar backupDictionaryPB;	
	//APNs
	private TextView backupAPNSText;
	private ProgressBar backupAPNSPB;	
	//WIFI
	private TextView backupWIFIText;
	private ProgressBar backupWIFIPB;
	//Secure settings
	private TextView backupSecureSettingsText;
	private ProgressBar backupSecureSettingsPB;
	//Apps list of installed
	private TextView backupAppsListText;
	private ProgressBar backupAppsListPB;	
	//Apps
	private TextView backupAppsText;
	private ProgressBar backupAppsPB;
	//Apps data
	private TextView backupAppsDataText;
	private ProgressBar backupAppsDataPB;
	//Packing
	private TextView backupPackingText;
	/**
	 * Driven by updateIntermediateProgress for kind 70; updateSummary also hides this bar when the
	 * summary arrives.
	 */
	private ProgressBar backupPackingPB;
	//Google cloud
	private TextView backupGoogleText;
	/**
	 * The five cloud pairs from here on use kinds 72 to 76 and show an indeterminate bar plus a
	 * per-service label, not counts.
	 */
	private ProgressBar backupGooglePB;
	//Dropbox cloud
	private TextView backupDropboxText;
	private ProgressBar backupDropboxPB;
	//Microsoft cloud
	private TextView backupMicrosoftText;
	private ProgressBar backupMicrosoftPB;
	//Yandex cloud
	private TextView backupYandexText;
	private ProgressBar backupYandexPB;
	//Clone cloud
	private TextView backupCloneText;
	private ProgressBar backupClonePB;
	//Please wait progress
	private ProgressBar resultsPlsWaitPB;
	
	//Command buttons
	private Button backButton;
	
    /**
     * Set to true whenever setSummary finds a stored summary or updateSummary shows one from a
     * broadcast.
     */
    private volatile boolean summaryShowed;
    
    /**
     * True only between onCreate and the first onResume, so the first resume skips the
     * hide-and-restore steps.
     */
    private boolean startingActivity;

    /** 
     * Build progress text as "label current / total"
     * @param labelText
     * @param current
     * @param total
     * @return
     */
	private String getPercentageText(final CharSequence labelText, int current, int total) {
		// For example, a label of "Reading contacts" with current 3 and total 10 gives "Reading
		// contacts 3 / 10". Missing extras arrive as -1 and print as "-1 / -1".
		return new StringBuilder(labelText).append(" ").append(current).append(" / ").append(total).toString();
	}
	
	/**
	 * Hide current progress
	 * @param parent
	 */
	private void hideCurrentProgress(ViewGroup parent){
		
		// A null parent starts the walk at the window's decor view; recursive calls always pass a
		// real ViewGroup.
		if(parent == null)
			parent = (ViewGroup)getWindow().getDecorView();
		
		final int childCount = parent.getChildCount();  
		for(int i = 0; i < childCount; i++){  
			final View currentView = parent.getChildAt(i);  
			// Containers are recursed into, never hidden themselves, so only leaf views change.
			// The ViewGroup test comes first because a container is not a ProgressBar or TextView
			// leaf here.
			if(currentView instanceof ViewGroup){  
				hideCurrentProgress((ViewGroup)currentView);
			}else{  
				if(currentView instanceof ProgressBar){
					if(currentView.getVisibility() == View.VISIBLE)
						currentView.setVisibility(View.GONE);
				}
				else if(currentView instanceof TextView){
					// Only views that are VISIBLE become GONE; INVISIBLE views are left as they
					// are. The three summary texts are kept so a result or status note already on
					// screen survives the sweep.
					if(currentView.getVisibility() == View.VISIBLE && currentView != resultsText && currentView != backupInProgressText && currentView != progressIncompleteText)
						currentView.setVisibility(View.GONE);
				}
			}
		}  
	}
	
	/**
	 * Set progress status of not completed backup
	 */
	private void setProgressIncomplete(){
		
		// The incomplete note is shown only when both checks pass: the backup service is still
		// running and no summary has been stored yet.
		if(! ServiceUtils.isServiceRunning(this, AutoBackupHelper.getBackupService())){
			return;
		}
		
		if(! StringUtils.isEmpty(BYMApplication.getMyContext().getBackupSummary())){
			return;
		}
		
		if(progressIncompleteText != null && progressIncompleteText.getVisibility() != View.VISIBLE){
			progressIncompleteText.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Set summary
	 */
	private void setSummary(){
		
		// The summary is kept in the application context so it can be shown after this screen
		// missed the final broadcast.
		final String summary = BYMApplication.getMyContext().getBackupSummary();
		
		if(StringUtils.isNotEmpty(summary)){
			summaryShowed = true;
			if(resultsText != null){
				resultsText.setText(summary);
				// Cleared right after display, so a stored summary is consumed once. It is cleared
				// only when resultsText exists; otherwise it stays for a later call.
				BYMApplication.getMyContext().setBackupSummary(null);
				
				if(resultsText.getVisibility() != View.VISIBLE){
					resultsText.setVisibility(View.VISIBLE);
				}
			}
			
			if(progressIncompleteText != null && progressIncompleteText.getVisibility() == View.VISIBLE){
				progressIncompleteText.setVisibility(View.GONE);
			}
			
			if(backupInProgressText != null && backupInProgressText.getVisibility() == View.VISIBLE){
				backupInProgressText.setVisibility(View.GONE);
			}
			
			if(backButton != null && backButton.getVisibility() == View.GONE){
				backButton.setVisibility(View.VISIBLE);
			}
		}
		else if(resultsText != null && resultsText.getText() != null && StringUtils.isNotEmpty(resultsText.getText().toString())){
			
			if(backButton != null && backButton.getVisibility() != View.VISIBLE){
				backButton.setVisibility(View.VISIBLE);
			}			
		}
	}	

	/**
	 * Update intermediate progress
	 * @param pb
	 * @param tv
	 * @param progress
	 * @param kind
	 */
	private void updateIntermediateProgress(final ProgressBar pb, final TextView tv, int progress, byte kind){

		// Both views are first made visible if GONE, so a row appears on the first event of its
		// kind.
		if(tv != null && tv.getVisibility() == View.GONE) {
			tv.setVisibility(View.VISIBLE);
		}
		
		if(pb != null && pb.getVisibility() == View.GONE) {
			pb.setVisibility(View.VISIBLE);
		}
		
		// A progress of 1 marks the step complete: the bar is hidden again and the label keeps its
		// last text. The -1 default for a missing extra counts as not complete.
		if(progress == 1 /* completed */) {
			
			if(pb != null) {
				pb.setVisibility(View.GONE);
			}
		}
		else {
			
			if(tv != null) {
				// Kind picks the label. For example, kind 73 with progress 0 sets the
				// upload-to-Dropbox text and shows the bar; a later kind 73 with progress 1 hides
				// that bar. Any other kind leaves the text unchanged.
				switch(kind) {				
					case 70: {
						tv.setText(R.string.creatingArchive);
						break;
					}
					
					case 72: {
						tv.setText(R.string.uploadingBackupFilesToDrive);
						break;
					}
					
					case 73: {
						tv.setText(R.string.uploadingBackupFilesToDropbox);
						break;
					}
					
					case 74: {
						tv.setText(R.string.uploadingBackupFilesToOneDrive);
						break;
					}				

					case 75: {
						tv.setText(R.string.uploadingBackupFilesToYandex);
						break;
					}
					
					case 76: {
						tv.setText(R.string.uploadingBackupFilesClone);
						break;
					}					
				}
			}
			
			if(pb != null){
		        pb.setVisibility(View.VISIBLE);
			}
		}
	}
	
	/**
	 * Update progress on pb and tv
	 * @param pb ProgressBar
	 * @param tv TextView
	 * @param labelText CharSequence
	 * @param progress int
	 * @param maxProgress int
	 */
	private void updateProgress(ProgressBar pb, final TextView tv, final CharSequence labelText, int progress, final int maxProgress){
		
		if(tv != null && tv.getVisibility() == View.GONE) {
			tv.setVisibility(View.VISIBLE);
		}
		
		if(pb != null && pb.getVisibility() == View.GONE){
			pb.setVisibility(View.VISIBLE);
		}
	
	    // The max is reset only when it changes, so repeated events for one category just move the
	    // bar. Passing a max of 10 and progress 3 fills three tenths of it.
	    if(pb.getMax() != maxProgress)
	    	pb.setMax(maxProgress);
	    pb.setProgress(progress);
        if(tv != null)
        	tv.setText(getPercentageText(labelText, progress, maxProgress));
	}
	
	/**
	 * Show summary of operations
	 * @param summary
	 */
	private void updateSummary(final String summary){
		
		// Used for broadcasts of kinds 71 and 110. Unlike setSummary, it does not touch the
		// summary stored in the application context.
		summaryShowed = true;
		
		// Only the packing bar is hidden here; the category and cloud rows stay as they were when
		// the summary arrives.
		if(backupPackingPB != null && backupPackingPB.getVisibility() == View.VISIBLE){
			backupPackingPB.setVisibility(View.GONE);
		}
		
		if(progressIncompleteText != null && progressIncompleteText.getVisibility() == View.VISIBLE){
			progressIncompleteText.setVisibility(View.GONE);
		}

		if(backupInProgressText != null && backupInProgressText.getVisibility() == View.VISIBLE){
			backupInProgressText.setVisibility(View.GONE);
		}
		
		if(resultsText != null && resultsText.getVisibility() == View.GONE){
			resultsText.setVisibility(View.VISIBLE);
		}
		
		if(resultsText != null){
			// The text is set even when the summary is null or empty, as kind 71 passes it without
			// a check.
			resultsText.setText(summary);
		}
		
		if(backButton != null && backButton.getVisibility() == View.GONE){
			backButton.setVisibility(View.VISIBLE);
		}
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	
        super.onCreate(savedInstanceState);

        // The layout must exist before the findViewById calls below; any id missing from it leaves
        // its field null, which most update methods check.
        setContentView(R.layout.results_new);
        
        // Marks the first resume so onResume shows the freshly built layout untouched.
        startingActivity = true;
        
        backButton = (Button)findViewById(R.id.resultsBackButton);
        
        if(backButton != null){
        	backButton.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View view) {
				
					// The back button only closes this screen; the backup itself runs in a service
					// and is not stopped here.
					finish();
				}
        	});
        }
        
        //Summary text
        backupInProgressText = (TextView)findViewById(R.id.backupInProgressText);
        progressIncompleteText = (TextView)findViewById(R.id.progressIncompleteText);
        
        //Contacts
        backupContactsText = (TextView)findViewById(R.id.backupContactsText);
        backupContactsPB = (ProgressBar)findViewById(R.id.backupContactsPB);
        
        // Contact groups
        backupContactsGroupsText = (TextView)findViewById(R.id.backupContactsGroupsText);
        backupContactsGroupsPB = (ProgressBar)findViewById(R.id.backupContactsGroupsPB);
        
        //Calls
        backupCallsText = (TextView)findViewById(R.id.backupCallsText);
        backupCallsPB = (ProgressBar)findViewById(R.id.backupCallsPB);
        
        //SMS
        backupSMSText = (TextView)findViewById(R.id.backupSMSText);
        backupSMSPB = (ProgressBar)findViewById(R.id.backupSMSPB);
        
        //MMS
        backupMMSText = (TextView)findViewById(R.id.backupMMSText);
        backupMMSPB = (ProgressBar)findViewById(R.id.backupMMSPB);
        
        //Calendar
        backupCalendarEventsText = (TextView)findViewById(R.id.backupCalendarEventsText);
        backupCalendarEventsPB = (ProgressBar)findViewById(R.id.backupCalendarEventsPB);

        //Bookmarks
        backupBookmarksText = (TextView)findViewById(R.id.backupBookmarksText);
        backupBookmarksPB = (ProgressBar)findViewById(R.id.backupBookmarksPB);
        
        //Settings
        backupSettingsText = (TextView)findViewById(R.id.backupSettingsText);
        backupSettingsPB = (ProgressBar)findViewById(R.id.backupSettingsPB);
        
        //Dictionary
        backupDictionaryText = (TextView)findViewById(R.id.backupDictionaryText);
        backupDictionaryPB = (ProgressBar)findViewById(R.id.backupDictionaryPB);
        
    	//APNs
        backupAPNSText = (TextView)findViewById(R.id.backupAPNsText);
        backupAPNSPB = (ProgressBar)findViewById(R.id.backupAPNsPB);

    	//WIFI
        backupWIFIText = (TextView)findViewById(R.id.backupWIFIText);
        backupWIFIPB = (ProgressBar)findViewById(R.id.backupWIFIPB);
        
        //Secure settings
        backupSecureSettingsText = (TextView)findViewById(R.id.backupSecureSettingsText);
        backupSecureSettingsPB = (ProgressBar)findViewById(R.id.backupSecureSettingsPB);

        //Apps list
        backupAppsListText = (TextView)findViewById(R.id.backupAppsListText);
        backupAppsListPB = (ProgressBar)findViewById(R.id.backupAppsListPB);
        
        //Apps
        backupAppsText = (TextView)findViewById(R.id.backupAppsText);
        backupAppsPB = (ProgressBar)findViewById(R.id.backupAppsPB);
        
        //Apps data
        backupAppsDataText = (TextView)findViewById(R.id.backupAppsDataText);
        backupAppsDataPB = (ProgressBar)findViewById(R.id.backupAppsDataPB);
        
        //Packing
        backupPackingText = (TextView)findViewById(R.id.backupPackingText);
        backupPackingPB = (ProgressBar)findViewById(R.id.backupPackingPB);
        
        //Google cloud
        backupGoogleText = (TextView)findViewById(R.id.backupGoogleText);
        backupGooglePB = (ProgressBar)findViewById(R.id.backupGooglePB);
        
        //Dropbox cloud
        backupDropboxText = (TextView)findViewById(R.id.backupDropboxText);
        backupDropboxPB = (ProgressBar)findViewById(R.id.backupDropboxPB);
        
        //Microsoft cloud
        backupMicrosoftText = (TextView)findViewById(R.id.backupMicrosoftText);
        backupMicrosoftPB = (ProgressBar)findViewById(R.id.backupMicrosoftPB);
        
        //Yandex cloud
        backupYandexText = (TextView)findViewById(R.id.backupYandexText);
        backupYandexPB = (ProgressBar)findViewById(R.id.backupYandexPB);
        
        //Clone cloud
        backupCloneText = (TextView)findViewById(R.id.backupCloneText);
        backupClonePB = (ProgressBar)findViewById(R.id.backupClonePB);
        
        //Summary text
        resultsText = (TextView)findViewById(R.id.resultsText);

		//Register receiver for backup events
		BackupFileUtils.registerReceiver(this, backupEventsReceiver, "ACTION_MANUAL_BACKUP_PROGRESS");
        
        //Keep screen on
        if(BackupFileUtils.isTruePref(BackupFileUtils.getAppPreferences(this), "screen_on")){
        	// The keep-screen-on flag is added only when the screen_on preference is true, and
        	// lasts for this window's lifetime.
        	this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        
    }
    
    @Override
    public void onDestroy(){
    	// Releases with true here and false in onPause; the flag is passed through to
    	// BackupFileUtils.releaseReceiver.
    	super.onDestroy();
    	
    	//Release receiver
    	BackupFileUtils.releaseReceiver(this, backupEventsReceiver, true);
    }

    @Override
    public void onPause(){
    	super.onPause();
    	
    	//Release receiver
    	BackupFileUtils.releaseReceiver(this, backupEventsReceiver, false);
    }
    
    @Override
    public void onResume() {
        super.onResume();
        
        // On later resumes the rows may be stale, so they are hidden and only the status and
        // summary are restored.
        if(startingActivity){
        	startingActivity = false;
        }
        else{
        	//Hide current progress
        	hideCurrentProgress(null);
        	//Set progress incomplete status
        	setProgressIncomplete();
        }
    	
        //Set summary
    	setSummary();
    	
		//Register receiver for backup events
		BackupFileUtils.registerReceiver(this, backupEventsReceiver, "ACTION_MANUAL_BACKUP_PROGRESS");
    }
	
    /**
     * Backup events' receiver
     */
    private BroadcastReceiver backupEventsReceiver = new BroadcastReceiver() {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	    	
			intent.getBooleanExtra("ACTION_MANUAL_BACKUP_RUNNING", false);
			// Defaults for missing extras: kind 0 matches no case and the event is ignored;
			// current and max fall back to -1.
			final byte kind = intent.getByteExtra("ACTION_MANUAL_BACKUP_KIND", (byte)0);
			int progress = intent.getIntExtra("ACTION_MANUAL_BACKUP_CURRENT", -1);
			final int maxProgress = intent.getIntExtra("ACTION_MANUAL_BACKUP_MAX", -1);
			final String summary = intent.getStringExtra("ACTION_MANUAL_BACKUP_ERROR_OR_SUMMARY");

	    	switch(kind){
				// Kind 110 shows the summary only when it is non-empty, so an empty final event
				// leaves the screen as it is.
				case 110: {
					
					if(StringUtils.isNotEmpty(summary)) {
						updateSummary(summary);
					}
	    			break;
	    		}
				
				// Kinds 1 to 15 each map to one category row and a reading label, with the bar
				// scaled to the sent max.
				case 1: {
					
					updateProgress(backupContactsPB, backupContactsText, context.getText(R.string.readingContacts), progress, maxProgress);
	    			break;
	    		}

				case 2: {
					
					updateProgress(backupContactsGroupsPB, backupContactsGroupsText, context.getText(R.string.readingContactGroups), progress, maxProgress);
					break;
				}

				case 3: {
					
					updateProgress(backupCallsPB, backupCallsText, context.getText(R.string.readingCalls), progress, maxProgress);
	    			break;
	    		}
	    		
				case 4: {
					
					updateProgress(backupSMSPB, backupSMSText, context.getText(R.string.readingSms), progress, maxProgress);
					break;
				}

				case 5: {
						
					updateProgress(backupMMSPB, backupMMSText, context.getText(R.string.readingMms), progress, maxProgress);
	    			break;
	    		}
	    		
	    		case 6: {
	    		
					updateProgress(backupCalendarEventsPB, backupCalendarEventsText, context.getText(R.string.readingCalendars), progress, maxProgress);
	    			break;
	    		}

	    		case 7: {
	    			
					updateProgress(backupBookmarksPB, backupBookmarksText, context.getText(R.string.readingBookmarks), progress, maxProgress);
	    			break;
	    		}

	    		case 8: {
	    		
					updateProgress(backupSettingsPB, backupSettingsText, context.getText(R.string.readingSettings), progress, maxProgress);
	    			break;
	    		}

	    		case 9: {
	    	
					updateProgress(backupDictionaryPB, backupDictionaryText, context.getText(R.string.readingWords), progress, maxProgress);
	    			break;
	    		}

	    		case 10: {
	    		
					updateProgress(backupAPNSPB, backupAPNSText, context.getText(R.string.readingApns), progress, maxProgress);
	    			break;
	    		}

	    		case 11: {
				
					updateProgress(backupWIFIPB, backupWIFIText, context.getText(R.string.readingWifi), progress, maxProgress);
	    			break;
	    		}

	    		case 12: {
				
					updateProgress(backupSecureSettingsPB, backupSecureSettingsText, context.getText(R.string.readingSecureSettings), progress, maxProgress);
	    			break;
	    		}

	    		// Kinds 13 and 14 use the same reading-apps label but fill different rows: the
	    		// installed apps list and the apps themselves.
	    		case 13: {
	    			
					updateProgress(backupAppsListPB, backupAppsListText, context.getText(R.string.readingApps), progress, maxProgress);
	    			break;
	    		}

	    		case 14: {
	    		
					updateProgress(backupAppsPB, backupAppsText, context.getText(R.string.readingApps), progress, maxProgress);
	    			break;
	    		}

	    		case 15: {
	    			
					updateProgress(backupAppsDataPB, backupAppsDataText, context.getText(R.string.readingAppsData), progress, maxProgress);
	    			break;
	    		}
	    		
	    		// Packing uses the indeterminate path; progress 1 means the archive is done and
	    		// its bar is hidden.
	    		case 70: {
	    			
	    			updateIntermediateProgress(backupPackingPB, backupPackingText, progress, kind);
	    			break;
	    		}
	    		
	    		// Kind 71 shows the summary without the emptiness check that kind 110 applies.
	    		case 71: {
	    			
	    			updateSummary(summary);
	    			break;
	    		}
	    		
	    		// Kinds 72 to 76 each drive one cloud row; the kind is passed on so
	    		// updateIntermediateProgress can choose that service's upload label.
	    		case 72: {
	    			
	    			updateIntermediateProgress(backupGooglePB, backupGoogleText, progress, kind);
	    			break;
	    		}
	    		
	    		case 73: {
	    			
	    			updateIntermediateProgress(backupDropboxPB, backupDropboxText, progress, kind);
	    			break;
	    		}
	    		
	    		case 74: {
	    			
	    			updateIntermediateProgress(backupMicrosoftPB, backupMicrosoftText, progress, kind);
	    			break;
	    		}
	    		
	    		case 75: {
	    			
	    			updateIntermediateProgress(backupYandexPB, backupYandexText, progress, kind);
	    			break;
	    		}
	    		
	    		case 76: {
	    			
	    			updateIntermediateProgress(backupClonePB, backupCloneText, progress, kind);
	    			break;
	    		}
			}
	    }
    };	
}
