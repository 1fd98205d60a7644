package com.ellevel.runnable;

import android.app.Activity;
import android.os.Handler;
import android.util.Log;

import com.ellevel.dao.AppsDAO;
import com.ellevel.gui.AppLabelItem;
import com.ellevel.gui.BYMApplication;
import com.ellevel.model.App;
import com.ellevel.utils.AppsUtils;
import com.ellevel.utils.RootUtils;
import com.ellevel.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Backs up the selected apps' installation packages and restores them by installing as root.
 */
public class AppsRunnable implements Runnable {
    private int mProgressStatus = 0;
    private OutputStream output;
    private InputStream input;
    private Handler mHandler;
    private AppsDAO dao;
    private boolean backup;
    private Activity activity;
    private List<String> filesToZip;

    
    /**
     * Instantiates a new apps runnable to back up device apps.
     *
     * @param dao the apps DAO
     * @param handler the handler
     * @param output the file to write data from DAO
     * @param backup the true value will run runBackup process
     * @param filesToZip the files to add to ZIP process (app installation APK)
     * @param activity the current activity
     */
    public AppsRunnable(AppsDAO dao, Handler handler, OutputStream output, boolean backup, List<String> filesToZip, Activity activity)
    {
    	this.dao = dao;
    	mHandler = handler;
        this.output = output;
        this.backup = backup;
        this.activity = activity;
        this.filesToZip = filesToZip;
    }
    
    /**
     * Instantiates a new apps runnable to restore.
     *
     * @param dao the apps
     * @param handler the handler
     * @param input the input
     * @param backup the backup
     * @param activity the activity
     */
    public AppsRunnable(AppsDAO dao, Handler handler, InputStream input, boolean backup, Activity activity)
    {
    	this.dao = dao;
    	mHandler = handler;
        this.input = input;
        this.backup = backup;
        this.activity = activity;
    }
    
    /* (non-Javadoc)
     * @see java.lang.Runnable#run()
     */
    public void run()
    {
    	// The flag must match the constructor: only the backup constructor sets output and
    	// filesToZip.
    	if (backup)this.runBackup();
    	else this.runRestoreNew();
    }
    
    /**
     * Run backup device apps, write into output stream.
     */
    private void runBackup(){
    	String[] selected = BYMApplication.getMyContext().getSelectedAppsPackages();
    	List<String> selectedList = new ArrayList<String>();
    	if(selected != null)selectedList = Arrays.asList(selected);
    	
    	
    	// The DAO count is capped below at the number of selected packages, so "max" never exceeds
    	// the selection.
    	int amount = dao.getAmount();
    	Utils.log2File("APP BKP amnt: "+amount);
    	Utils.log2File("selected: "+selectedList.size());
    	
    	if(selectedList.size() < amount)amount = selectedList.size();
    	// Backup runs only if the count reported no DAO errors.
    	if(amount > 0 && StringUtils.isEmpty(dao.getErrors()))
        {
        	String destinationPath = Utils.getAppsDirectory(activity);
        	
        	Utils.sendMessage(mHandler, "max", amount);
            ArrayList<App> apps = dao.get();
            
            // pack the selected apps and write their records to the output stream
            for(App app : apps)
            {
            	try{
	            	Utils.log2File("app :"+app.getPkg());
	            	// Unselected apps are skipped without moving progress.
	            	if(app != null && !app.isEmpty() && selectedList.contains(app.getPkg()))
	            	{
		            	String name = dao.copyAndPackApp(app, destinationPath);
		            	// A record is written only if the app was copied and packed into a named
		            	// file.
		            	if(StringUtils.isNotEmpty(name))app.printToStream(output, filesToZip);
		            	Utils.log2File("app copied:"+app.getPkg());
		
		                mProgressStatus++;
		                 
		                // current amount to show on progress bar
		                Utils.sendMessage(mHandler, "total", mProgressStatus);
	            	}
            	}catch(Exception e){
                    // log error message
                     Log.e("ElleVel", e.getMessage(),e);
                     Utils.log2File(e.getMessage());
                     mProgressStatus++;
                     Utils.sendMessage(mHandler, "total", mProgressStatus);
            	}
            }
        }
        else
        {
        	// With nothing to back up, DAO errors are reported. Otherwise "max" and "total" both
        	// go out as 0.
        	if(StringUtils.isNotEmpty(dao.getErrors())) Utils.sendMessage(mHandler, "error", dao.getErrors());
        	else{
        		Utils.sendMessage(mHandler, "max", amount);
        		Utils.sendMessage(mHandler, "total", mProgressStatus);
        	}
        }
        // close OutputStream to avoid memory leaks
        try {
            output.close();
        } catch (IOException e) {
            // log error message
            Log.e("ElleVel", e.getMessage(),e);
            Utils.log2File(e.getMessage());
        }
        
    }
    
    /**
     * Run restore process by installing apps on device, read data from input stream
     * Need to be RUN as ROOT
     */
    private void runRestoreNew(){
    	// Errors are cleared because this run appends one entry per failed install.
    	dao.setErrors("");
    	// root access to install apps
       RootUtils.openRootAccess();
       
       int restored = 0;
       mProgressStatus = 0;
       
       // only selected apps
       String[] selected = BYMApplication.getMyContext().getSelectedApps();
       String[] selectedPkgs = BYMApplication.getMyContext().getSelectedAppsPackages();
       List<String> selectedList = new ArrayList<String>();
       List<String> selectedPkgsList = new ArrayList<String>();
       if(selected != null)selectedList = Arrays.asList(selected);
       if(selectedPkgs != null)selectedPkgsList = Arrays.asList(selectedPkgs);
   	
       try{
    	   Utils.log2File("selected: "+selectedPkgsList.size());
    	   // With no packages selected, only the finally messages are sent.
    	   if(selectedPkgsList.size() > 0)
           {
    		   	String source = Utils.getAppsDirectory(activity);
         	  	// total milestone to restored progress bar
           		Utils.sendMessage(mHandler, "total",restored);
           		
            	// install each selected app
            	for(String appPkg : selectedPkgsList)
                {
            		try{
            			
            			// An empty path means no APK was found for this package.
            			String apkName = getAppPath(source, appPkg, selectedList);
            			
            			// check if APK is still on device
                		if(Utils.fileExists(apkName))
    	            	{
        					
                			// The archive is unpacked first, and the installer gets the extracted
                			// location.
                			String destinationPath = Utils.unzipFileZip4j(apkName, activity);
        					// here try to install as ROOT
                			
                			boolean result = dao.installAPKAsRoot(destinationPath);
        					if(result)restored++;
        					else{
        						// get App Label as in defaulted selection
        						String appName = appPkg;
        						AppLabelItem appLabel = new AppLabelItem("", appName, "", null, false);
        						if(BYMApplication.getMyContext().getSelectedAppsLabels().contains(appLabel))
        						{
        							appLabel = BYMApplication.getMyContext().getSelectedAppsLabels().get(BYMApplication.getMyContext().getSelectedAppsLabels().indexOf(appLabel));
        							appName = appLabel.label;
        						}
        						// Errors accumulate one entry per failed app. For example, two
        						// failures give "A failed B failed ".
        						dao.setErrors(dao.getErrors()+ appName +" failed ");
        					}
        					
        					// update UI
        					mProgressStatus++;
    		                Utils.sendMessage(mHandler, "total", mProgressStatus);
                		
    		                Utils.log2File("restored app:"+destinationPath+" result:"+result);
                			
                		  
    	              }
            		}catch(Exception e){
  	              // log error message
  	               Log.e("ElleVel", e.getMessage(),e);
  	               Utils.log2File(e.getMessage());
		               // An exception still advances progress, so a failing app does not stall the
		               // bar.
		               mProgressStatus++;
			           Utils.sendMessage(mHandler, "total", mProgressStatus);
            	}
            
            }
           }
        }finally{
           // Always sent, even after an exception, and root access is released before the bar is
           // closed.
           Utils.sendMessage(mHandler, "restored", restored);
           RootUtils.closeRootAccess();
              
           // disable progress bar
           Utils.sendMessage(mHandler, "max", 0);
      }
    }// run restore
    

    /**
     * Resolves where an app's APK lives in source. Returns "" when neither location exists.
     */
    private String getAppPath(String source, String appPkg, List<String> selectedList)
    {
    	String appPath = "";
    	
    	// check if APK is still on device, otherwise look for its public dir name
		if(Utils.fileExists(source+appPkg))
		{
			// A file named after the package itself is preferred.
			appPath = source+appPkg;
		}
		else if(selectedList != null && selectedList.contains(appPkg))
		{
			appPkg = selectedList.get(selectedList.indexOf(appPkg));
			// Otherwise, for a package in selectedList, tries the public-dir name from AppsUtils.
			String pubDirShort = AppsUtils.getApplicationNameFromPublicDir(appPkg);
			if(Utils.fileExists(source+pubDirShort))appPath = source+pubDirShort;
		}
    	
    	return appPath; 
    }
}
