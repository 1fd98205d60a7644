package com.ellevel.runnable;

import android.app.Activity;
import android.os.Handler;
import android.util.Log;

import com.ellevel.dao.AppsDAO;
import com.ellevel.gui.BYMApplication;
import com.ellevel.model.App;
import com.ellevel.utils.RootUtils;
import com.ellevel.utils.Utils;
import com.stericson.RootTools.RootTools;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Backs up or restores the private data of the selected apps, using root access for the app data
 * directories.
 */
public class AppsDataRunnable implements Runnable {
    private int mProgressStatus = 0;
    private OutputStream output;
    private InputStream input;
    private Handler mHandler;
    private AppsDAO dao;
    private boolean backup;
    private Activity activity;
    private List<String> filesToZip;

    /**
     * Instantiates a new apps data runnable to back up data of the apps.
     *
     * @param dao the apps DAO
     * @param handler the handler
     * @param output the file to write data from DAO
     * @param backup the true value will run runBackup process
     * @param filesToZip the files to add to ZIP process
     * @param activity the current activity
     */
    public AppsDataRunnable(AppsDAO dao, Handler handler, OutputStream output, boolean backup, List<String> filesToZip, Activity activity)
    {
    	this.dao = dao;
    	mHandler = handler;
        this.output = output;
        this.backup = backup;
        this.activity = activity;
        this.filesToZip = filesToZip;
    }
    
    /**
     * Instantiates a new apps data runnable to restore.
     *
     * @param dao the apps DAO
     * @param handler the handler
     * @param input the input
     * @param backup the backup
     * @param activity the activity
     */
    public AppsDataRunnable(AppsDAO dao, Handler handler, InputStream input, boolean backup, Activity activity)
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
     * Run backup apps.
     */
    private void runBackup(){
        // Root is opened before any DAO call. The finally block closes it on every exit, including
        // exceptions.
        RootUtils.openRootAccess();
    	String[] selected = BYMApplication.getMyContext().getSelectedAppsDataPackages();
    	List<String> selectedList = new ArrayList<String>();
    	// With no selection the list stays empty, so amount becomes 0 and nothing is packed.
    	if(selected != null)selectedList = Arrays.asList(selected);
    	
    	// only selected apps
        try{
	    	int amount = dao.getAmount();
	    	Utils.log2File("APP Data BKP amnt: "+amount);
    		Utils.log2File("selected: "+selectedList.size());
	        
	    	// Caps the progress maximum at the number of selected packages. For example, 40 apps
	    	// with 5 selected gives max 5.
	    	if(selectedList.size() < amount)amount = selectedList.size();
        	// Packing runs only if the DAO reported no errors while counting.
        	if(amount > 0 && StringUtils.isEmpty(dao.getErrors()))
	        {
	        	String destinationPath = Utils.getAppsDataDirectory(activity);
	        	
	        	Utils.sendMessage(mHandler, "max", amount);
	            ArrayList<App> apps = dao.get();
	            
	            // pack data of the selected apps and write their records to the output stream
	            for(App app : apps)
	            {
	            	try{
		            	Utils.log2File("app :"+app.getPkg());
		            	// Only selected packages are packed and counted. Others pass through
		            	// without moving progress.
		            	if(app != null && !app.isEmpty() && selectedList.contains(app.getPkg()))
		            	{
			            	String name = dao.copyAndPackAppData(app, destinationPath);
			            	Utils.log2File("app data copied:"+name);
			            	// A record is written only when packing produced an archive name.
			            	// Progress advances either way.
			            	if(StringUtils.isNotEmpty(name))app.printToStream(output, filesToZip);
			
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
	        	if(StringUtils.isNotEmpty(dao.getErrors())) Utils.sendMessage(mHandler, "error", dao.getErrors());
	        	else{
	        		Utils.sendMessage(mHandler, "max", amount);
	        		Utils.sendMessage(mHandler, "total", mProgressStatus);
	        	}
	        }
        }finally{
			// close OutputStream to avoid memory leaks
			try {
				output.close();
			} catch (IOException e) {
				Log.e("ElleVel", e.getMessage(),e);
				Utils.log2File(e.getMessage());
			}
			RootUtils.closeRootAccess();
        }
        
    }
    
    /*
     * Run restore process by unzipping app data and copying it into the apps on device
     * Need to be RUN as ROOT because we need access to data 
     */
    private void runRestoreNew(){
    	// Clear errors left from an earlier run so they are not reported again.
    	dao.setErrors("");
    	RootUtils.openRootAccess();
        try{
        	// Requests a root shell up front. If that fails, it is only logged and the restore
        	// still goes ahead.
        	RootTools.getShell(true);
        }catch(Exception e){
        	Utils.log2File(e);
        	Log.e("ElleVel", e.getMessage(),e);
        }
        int restored = 0;
    	mProgressStatus = 0;
        
        // only selected apps
        String[] selected = BYMApplication.getMyContext().getSelectedAppsData();
        // Package names are read from selectedPkgs by position, using mProgressStatus as the
        // index.
        String[] selectedPkgs = BYMApplication.getMyContext().getSelectedAppsDataPackages();
        List<String> selectedList = new ArrayList<String>();
    	if(selected != null)selectedList = Arrays.asList(selected);
    	
    	try{
	    	Utils.log2File("selected: "+selectedList.size());
	    	// With nothing selected, only the finally messages are sent.
	    	if(selectedList.size() > 0)
	    	{
	    		String source = Utils.getAppsDataDirectory(activity);
	       	  	// total milestone to restored progress bar
	    		Utils.sendMessage(mHandler, "total",mProgressStatus);
	    		
	         	// restore data of each selected app
	            for(String appPkg : selectedList)
	            {
	            	try{
	            		
	            		// the backup names the archive by the package
	            		String appPath = selectedPkgs[mProgressStatus];
	            		
	            		// check if the app data archive exists
	            		if(Utils.fileExists(source+appPath))
		            	{
	            			String destinationPath = Utils.getAttachmentsDirectory(activity);
	            			
	            			// temp unzip directory
	            			if(Utils.fileExists(destinationPath+"tmp"))Utils.deleteDirectory(destinationPath+"tmp");
	            			Utils.createDirectory(destinationPath+"tmp");
	            			String name = Utils.unzipFileWithSubDirsZip4j(source+appPath, activity);
	            			
	            			// copy only if the app is installed
	            			boolean result = false;
	            			// Data is copied only if /data/data/<package> exists, checked as root,
	            			// meaning the app is installed.
	            			if(RootTools.exists("/data/data/"+selectedPkgs[mProgressStatus] , true))
	            			{
			            		// do as root copying what the archive's tmp/ folder holds to the real location
			            		dao.unpackAndCopyAppData(destinationPath+"tmp/.", selectedPkgs[mProgressStatus]);
			            		result = true;
	            			}
		            		if(result)restored++;
		            		
		            		// update UI
		            		mProgressStatus++;
			                Utils.sendMessage(mHandler, "total", mProgressStatus);
			                
			                Utils.log2File("restored appData:"+name);
		              }
		              else
		              {
		            	  mProgressStatus++;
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
    	}finally{
           // Always sent, even after an exception, so the UI gets the final count and the progress
           // bar closes.
           Utils.sendMessage(mHandler, "restored", restored);
           RootUtils.closeRootAccess();
              
           // disable progress bar
           Utils.sendMessage(mHandler, "max", 0);
    	}
        
    }// run restore
    
}// AppsDataRunnable class
