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

/**
 * Backs up or restores the preferred APN records through ApnsDAO and reports progress to mHandler
 * as "max", "total" and "restored" messages. The output constructor leaves input null and the
 * input constructor leaves output null.
 */
public class ApnsPrefferedRunnable implements Runnable {
	
	private final String TAG = "ElleVel-ApnsPrefRun";
    
    private int mProgressStatus = 0;
    private OutputStream output;
    private InputStream input;
    private Handler mHandler;
    private ApnsDAO dao;
    private boolean backup;
    private List<String> filesToZip;
    
    /**
     * Instantiates a new apns preffered runnable to retrieve APNS PREFFERED (APN) of device. 
     *
     * @param dao the Apns DAO
     * @param handler the handler
     * @param output the output to write to from DAO
     * @param backup the true value will run runBackup process
     * @param filesToZip the files to add to ZIP process
     */
    public ApnsPrefferedRunnable(ApnsDAO dao, Handler handler, OutputStream output, boolean backup, List<String> filesToZip)
    {
    	this.dao = dao;
    	mHandler = handler;
        this.output = output;
        this.backup = backup;
        this.filesToZip = filesToZip;
    }
    
    /**
     * Instantiates a new apns preffered runnable to restore APNS PREFFERED (APN) of device. 
     *
     * @param dao the Apns DAO
     * @param handler the handler
     * @param input input stream as source of data for restore process
     * @param backup the true value will run runBackup process
     */
    public ApnsPrefferedRunnable(ApnsDAO dao, Handler handler, InputStream input, boolean backup)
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
    	// The flag must match the constructor used. Backup writes to output and restore reads from
    	// input, and each path only touches its own stream.
    	if (backup)this.runBackup();
    	else this.runRestoreNew();
    }
    
    /**
     * Run backup process, write data to output stream
     */
    private void runBackup(){
    	int amount = dao.getPrefferedAmount();
        if(amount > 0)
        {
        	// amount of records that you want be restored ie. progressBar.setMax()
            Utils.sendMessage(mHandler, "max", amount);
            
            dao.openPrefferedCursor();
            // retrieve APNS data and write it to the output stream
            for(int i = 0; i < amount; i++)
            {
            	// Read the current row before advancing. Moving first would skip the first record
            	// and run past the end on the last pass.
            	Apn apn = dao.getCurrentPrefferedFormCursor();
                dao.moveToNextPrefferedCursorPosition();
                
                // Null or empty records are not written but still count toward progress, so
                // "total" ends equal to "max".
                if(apn!= null && !apn.isEmpty())apn.printToStream(output, filesToZip);
    
                mProgressStatus = i + 1;
                 
                // current amount to show on progress bar
                Utils.sendMessage(mHandler, "total", mProgressStatus);
                 
            }// for
            // The cursor is closed before the output, and only after exactly amount rows were
            // visited.
            dao.closePrefferedCursor();
        }
        else
        {
        	// With no preferred APN, both messages carry 0 so the progress bar shows nothing to
        	// do.
        	Utils.sendMessage(mHandler, "max", amount);
        	Utils.sendMessage(mHandler, "total", mProgressStatus);
        }
        // close OutputStream to avoid memory leaks
        try {
            output.close();
        } catch (IOException e) {
            // log error message
            Log.e("ElleVel-ApnsPrefRun", e.getMessage(),e);
            Utils.log2File(e.getMessage());
        }
        
    }// run backup
    
    /**
     * <strong>This method is deprecated, please don't use it</strong>
     * Run restore process, read data from input stream
     */
    @Deprecated
    private void runRestore(){
    	
        // whole content of the input stream
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        {
            int nRead;
            // Reads 16384 bytes at a time until the whole stream sits in memory.
            byte[] data = new byte[16384];

            try {
				while ((nRead = input.read(data, 0, data.length)) != -1) {
				  buffer.write(data, 0, nRead);
				}
				buffer.flush();
			} catch (IOException e) {
	            // log error message
	            Log.e("ElleVel-ApnsPrefRun", e.getMessage(),e);
	            Utils.log2File(e.getMessage());
			}
        }
        try {
        	// closing the stream to avoid memory leaks
			input.close();
		} catch (IOException e) {
            // log error message
            Log.e("ElleVel-ApnsPrefRun", e.getMessage(),e);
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
           	
	        	 // Progress counts every token, including empty ones that are not pushed.
	        	 Utils.sendMessage(mHandler, "total", i++);
	        }
         }
        Utils.sendMessage(mHandler, "max", 0);
         
    }// run restore
    
    
    /**
     * Run restore process, read data from input stream
     */
    private void runRestoreNew(){
    	int restored = 0;
    	int i = 0;
       // Reset the progress bar before any record is parsed.
       Utils.sendMessage(mHandler, "total",0);
       // local variable to get the length of bytes read
       int byteCount;
       // size of bytes buffer
       int SIZE = 200;
       // data taken from stream
       ByteArrayOutputStream buffer = new ByteArrayOutputStream();
       {
           // Reads 200 bytes at a time so records can be restored while the stream is still being
           // read.
           byte[] data = new byte[SIZE];
           try {
			while ((byteCount = input.read(data, 0, data.length)) != -1) {
			   buffer.write(data, 0, byteCount);
			   // Parsing runs only when the buffered bytes hold an END marker. Otherwise bytes keep
			   // piling up in buffer.
			   if(ByteTokenizer.hasTokens(buffer.toByteArray(), Constans.END))
			   {
			   		ByteTokenizer tokenizer;
			   		// tokenizer to retrieve valuable data
			   		tokenizer = new ByteTokenizer(buffer.toByteArray(), Constans.END);
			   		while(tokenizer.hasMoreTokens())
			   		{
			   			Apn apn = new Apn();
		        		apn.fromBytes(tokenizer.nexToken());
		        		// restored counts only records pushPreffered accepted, while i counts
		        		// every token. For example, 5 tokens with 1 rejected gives total 5 and
		        		// restored 4.
		        		if(!apn.isEmpty()){
		        			// add restored APNS PREFFERED 
               			if(dao.pushPreffered(apn)) restored++;
		        		}
		        		// update progress 
		        		Utils.sendMessage(mHandler, "total", ++i);
               	
			   		}//while
			   		// clear the buffer
			   		buffer.reset();
			   		// keep the data left after the last token
			   		if(tokenizer.getCurrentPosition() < tokenizer.getMaxPosition())
			   		{
			   			// Bytes after the last marker start a record that is not complete yet.
			   			// They are put back so the next reads can finish it.
			   			byte[] added = tokenizer.getRemidner();
			   			buffer.write(added, 0, added.length);
			   		}
			   }
			}//while
           } catch (IOException e) {
   	            // log error message
   	            Log.e("ElleVel-ApnsPrefRun", e.getMessage(),e);
   	            Utils.log2File(e.getMessage());
           }
       }// buffer
           
       // update message with restored APNS PREFFRED  
       Utils.sendMessage(mHandler, "restored", restored);
       
       try {
            input.close();
        } catch (IOException e) {
               // log error message
               Log.e("ElleVel-ApnsPrefRun", e.getMessage(),e);
               Utils.log2File(e.getMessage());
        }

       // disable progress bar
       Utils.sendMessage(mHandler, "max", 0);
             
    }// run restore
    
}// ApnsPrefferedRunnable class
