package com.ellevel.runnable;

import android.os.Handler;
import android.util.Log;

import com.ellevel.dao.ApnsDAO;
import com.ellevel.gui.Constans;
import com.ellevel.model.Apn;
import com.ellevel.utils.ByteTokenizer;
import com.ellevel.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Backs up or restores APN records through ApnsDAO, reporting "max", "total", "restored" and
 * "error" messages to mHandler. The output constructor leaves input null and the input constructor
 * leaves output null.
 */
public class ApnsRunnable implements Runnable {
	
	private final String TAG = "ElleVel-ApnsRun";
    
    private int mProgressStatus = 0;
    private OutputStream output;
    private InputStream input;
    private Handler mHandler;
    private ApnsDAO dao;
    private boolean backup;
    private List<String> filesToZip;

    /**
     * Instantiates a new apns runnable to backup and restore APNS.
     *
     * @param dao the Apns DAO
     * @param handler the handler
     * @param output the output file to write data from DAO
     * @param backup the true value will run runBackup process
     * @param filesToZip the files to add to ZIP process
     */
    public ApnsRunnable(ApnsDAO dao, Handler handler, OutputStream output, boolean backup, List<String> filesToZip)
    {
    	this.dao = dao;
    	mHandler = handler;
        this.output = output;
        this.backup = backup;
        this.filesToZip = filesToZip;
    }
    
    /**
     * Instantiates a new apns.
     *
     * @param dao the Apns DAO
     * @param handler the handler
     * @param input file as source of data for restore process
     * @param backup the true value will run runBackup process
     */
    public ApnsRunnable(ApnsDAO dao, Handler handler, InputStream input, boolean backup)
    {
    	this.dao = dao;
    	mHandler = handler;
        this.input = input;
        this.backup = backup;
    }
    
    /* (non-Javadoc)
     * @see java.lang.Runnable#run()
     */
    public void run()
    {
    	// The flag must match the constructor used, since only the matching stream is set.
    	if (backup)this.runBackup();
    	else this.runRestoreNew();
    }// run
    
    /**
     * Run backup process, write data to file.
     */
    private void runBackup(){
    	int amount = dao.getAmount();
        if(amount > 0)
        {
        	Utils.sendMessage(mHandler, "max", amount);
             
            // check availability of columns in the cursor
            dao.checkColumns();
            
            // get Apns cursor
            boolean status = dao.openCursor();
            
            // If the cursor cannot open, no record is written and progress stays at 0, but output
            // is still closed below.
            if (status)
            {            
	            // retrieve APNS data and write it to the output stream
	            for(int i = 0; i < amount; i++)
	            {
	            	// Fetch before moving the cursor, otherwise the first row is skipped.
	            	Apn apn = dao.getCurrentFormCursor();
	                dao.moveToNextCursorPosition();
	                
	                // Null or empty APNs are skipped but still advance progress, so "total"
	                // reaches amount.
	                if(apn!= null && !apn.isEmpty())apn.printToStream(output, filesToZip);
	    
	                mProgressStatus = i + 1;
	                 
	                // current amount to show on progress bar
	                Utils.sendMessage(mHandler, "total", mProgressStatus);
	                 
	            }
	            dao.closeCursor();
            }
            // close OutputStream to avoid memory leaks
            try {
				// Output is also closed on the zero path below.
				output.close();
			} catch (IOException e) {
	            // log error message
	            Log.e("ElleVel-ApnsRun", e.getMessage(),e);
	            Utils.log2File(e.getMessage());
			}
        }
        else
        {
        	// Zero records: DAO errors win. Without errors, "max" 0 and an "error" message
        	// carrying the progress value (0) are sent.
        	try {
				output.close();
			} catch (IOException e) {
	            // log error message
	            Log.e("ElleVel-ApnsRun", e.getMessage(),e);
	            Utils.log2File(e.getMessage());
			}
        	if(StringUtils.isNotEmpty(dao.getErrors())) Utils.sendMessage(mHandler, "error", dao.getErrors());
        	else{
        		Utils.sendMessage(mHandler, "max", amount);
        		Utils.sendMessage(mHandler, "error", mProgressStatus);
        	}
        }
        
    }
    
    /**
     * <strong>Method no longer in use just leve it for history</strong>
     * Run restore process, read data from file.
     */
    @Deprecated
    private void runRestore(){

        // whole content of the input stream
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        {
            int nRead;
            byte[] data = new byte[16384];

            try {
				while ((nRead = input.read(data, 0, data.length)) != -1) {
				  buffer.write(data, 0, nRead);
				}
				buffer.flush();
			} catch (IOException e) {
	            // log error message
	            Log.e("ElleVel-ApnsRun", e.getMessage(),e);
	            Utils.log2File(e.getMessage());
			}
        }
        try {
			input.close();
		} catch (IOException e) {
            // log error message
            Log.e("ElleVel-ApnsRun", e.getMessage(),e);
            Utils.log2File(e.getMessage());
		}
        
        if(buffer != null)
        {
        	// ByteTokenizer to split the records
        	ByteTokenizer tokenizer = new ByteTokenizer(buffer.toByteArray(), Constans.END);
        	int i = 1;
        	// for each APNS in the file
	        while(tokenizer.hasMoreTokens()){
	        	Apn apn = new Apn();
	        	apn.fromBytes(tokenizer.nexToken());
                if(!apn.isEmpty())dao.push(apn);
             
               // Progress starts at 1 and counts every token, pushed or not.
               Utils.sendMessage(mHandler, "total", i++);
           
           }// while
         }// if buffer != null
        Utils.sendMessage(mHandler, "max", 0);
         
    }// run restore
    
    
    /**
     * Run restore process, read data from file.
     */
    private void runRestoreNew(){
    	int restored = 0;
    	int i = 0;
       // Reset the progress bar before the column check.
       Utils.sendMessage(mHandler, "total",i);
       
       // data check
       dao.checkColumns();
       // Restore stops before reading anything if the columns do not match. On this path input is
       // closed unread, and no "restored" or "max" 0 is sent.
       if(StringUtils.isNotEmpty(dao.getErrors()))
       {
    	   // columns check failed
    	   Utils.sendMessage(mHandler, "error", dao.getErrors());
    	   try {
    		   input.close();
    	   } catch (IOException e) {
    		   // log error message
    		   Log.e("ElleVel-ApnsRun", e.getMessage(),e);
    		   Utils.log2File(e.getMessage());
    	   }
    	   return;
       }
       // local variable to get the length of bytes read
       int byteCount;
       // size of bytes buffer
       int SIZE = 200;
       // data taken from stream
       ByteArrayOutputStream buffer = new ByteArrayOutputStream();
       {
           // 200-byte reads let records be restored while the stream is still arriving.
           byte[] data = new byte[SIZE];
           try {
			while ((byteCount = input.read(data, 0, data.length)) != -1) {
			   buffer.write(data, 0, byteCount);
			   // Tokenizing runs only when the buffered bytes hold an END marker. Until then bytes
			   // accumulate in buffer.
			   if(ByteTokenizer.hasTokens(buffer.toByteArray(), Constans.END))
			   {
			   		ByteTokenizer tokenizer;
			   		// tokenizer to retrieve valuable data
			   		tokenizer = new ByteTokenizer(buffer.toByteArray(), Constans.END);
			   		while(tokenizer.hasMoreTokens())
			   		{
			   			Apn apn = new Apn();
		        		apn.fromBytes(tokenizer.nexToken());
		                // Short-circuit: push is skipped for empty APNs, and restored grows only
		                // when push returns true.
		                if(!apn.isEmpty() && dao.push(apn)) restored++;
		        		// update progress 
		        		Utils.sendMessage(mHandler, "total", ++i);
               	
			   		}//while
			   		// clear the buffer
			   		buffer.reset();
			   		// keep the data left after the last token
			   		if(tokenizer.getCurrentPosition() < tokenizer.getMaxPosition())
			   		{
			   			// The partial record after the last marker is kept so later reads can
			   			// complete it. Bytes never followed by END are not restored.
			   			byte[] added = tokenizer.getRemidner();
			   			buffer.write(added, 0, added.length);
			   		}
			   }
			}//while
           } catch (IOException e) {
   	            // log error message
   	            Log.e("ElleVel-ApnsRun", e.getMessage(),e);
   	            Utils.log2File(e.getMessage());
           }
       }// buffer
           
       // update message with restored APNS  
       Utils.sendMessage(mHandler, "restored", restored);
       
       try {
            input.close();
        } catch (IOException e) {
               // log error message
               Log.e("ElleVel-ApnsRun", e.getMessage(),e);
               Utils.log2File(e.getMessage());
        }

       // disable progress bar
       Utils.sendMessage(mHandler, "max", 0);
             
    }// run restore

}// ApnsRunnable class
