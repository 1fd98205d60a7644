package com.ellevel.utils;
import android.content.Context;
import android.util.Log;
import com.ellevel.dao.WifiDAOImpl;
import com.ellevel.gui.BYMApplication;
import com.ellevel.gui.Constans;
import com.ellevel.model.Apn;
import com.ellevel.model.App;
import com.ellevel.model.Bookmark;
import com.ellevel.model.OrgEvent;
import com.ellevel.model.Setting;
import com.ellevel.model.Wifi;
import com.ellevel.model.Word;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.NoSuchElementException;

/**
 * Builds HTML preview files from the backup files, one per data type, and writes masked log lines.
 * I/O errors are logged through Log.e and log2File rather than thrown, so callers get a result
 * even when reading or writing failed.
 */
public class Utils {
				
	/* 
	 * Logs the fields of dest and then of every record read from input,
	 * one record at a time, through logTokenizerPart.
	 */ 
	public static boolean anonymize(byte[] dest,BufferedInputStream input) { 
            // dest is split on DELIMITER as one record and logged before anything is read from
            // input.
            ByteTokenizer tokinizer = new ByteTokenizer(dest,Constans.DELIMITER);
            logTokenizerPart(tokinizer);
		byte [] buffer = new byte[200];
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try {
			int dataread;
			// Input arrives in 200-byte chunks, so a record can span several reads; bos keeps
			// every byte not yet logged.
			while ((dataread = input.read(buffer,0,buffer.length)) != -1) {
                            bos.write(buffer,0,dataread);
                            /*Start anonymize line */
                            if(ByteTokenizer.hasTokens(buffer, Constans.END)){
                                // The whole of bos is split, not just the latest chunk, so a
                                // record begun in an earlier read is logged complete once its END
                                // marker arrives.
                                ByteTokenizer lines = new ByteTokenizer(bos.toByteArray(),Constans.END);
                                while(lines.hasMoreTokens()){
                                    logTokenizerPart(lines);
                                }
                                // Only the bytes after the last END are put back into bos, so each
                                // record is logged once. Bytes left in bos when input ends, with
                                // no END after them, are not logged.
                                bos.reset();
                                if (lines.getCurrentPosition()<lines.getMaxPosition()){
                                    byte [] reminder = lines.getRemidner();
                                    bos.write(reminder);
                                }
                            }
                        }
			
		} catch (IOException e) {
			Log.e("ElleVel",e.getMessage(),e);
                        log2File(e.getMessage());
		}catch (NoSuchElementException e1) {
			Log.e("ElleVel",e1.getMessage(),e1);
			log2File(e1.getMessage());
		}
		// Always returns true, also when reading stopped with an IOException or
		// NoSuchElementException.
		return true;
	}
        /**
         * Builds one log line from the tokens tokinizer has left and writes it with a single
         * log2File call, ending in END.
         */
        private static void logTokenizerPart(ByteTokenizer tokinizer){
            StringBuilder logLineBulider = new StringBuilder();
            while(tokinizer.hasNextToken()){
                byte [] part = (byte[]) tokinizer.nexToken();
                if(part != null && part.length>0){
                    // Only parts of four or more bytes are masked. A 6-byte part keeps its first 2
                    // bytes and gets 4 'x' bytes; parts of 1 to 3 bytes are left as they are.
                    if(part.length>3){
                        // mask everything after the first two bytes
                        for(int i=2;i<part.length;i++){
                            part[i]='x';
                        }
                    }else{
                        logLineBulider.append(tokinizer.nexToken());
                    }
                }
                // DELIMITER is added for null and empty parts too, so the log line keeps one
                // separator per token.
                logLineBulider.append(Constans.DELIMITER);
            }
            logLineBulider.append(Constans.END);
            log2File(logLineBulider.toString());
        }
    public static String generateCalendarPreview(Context context){
        String fileName = Utils.getCalendarStorageFileName(context,false);
        String filePreview = Utils.getCalendarPreviewFileName(context);
        FileInputStream inputStream=null;
        File inputFile = new File(fileName);
        BufferedInputStream bi=null;
        Writer out = null;
        // If any step in this block throws, the method goes on with bi and out left null wherever
        // they were not yet assigned.
        try {
            inputStream = new FileInputStream(inputFile);
            bi = new BufferedInputStream(inputStream);
            File output = new File(filePreview);
            // The preview file is deleted and created again, so it only ever holds rows from this
            // call.
            output.delete();
            output.createNewFile();
            out = new BufferedWriter(new OutputStreamWriter(
                                    new FileOutputStream(filePreview),"UTF-8"));

        } catch (IOException ioe) {
                Log.e("ElleVel",ioe.getMessage(),ioe);
                log2File(ioe.getMessage());
        }
        writePreviewHeader(out);
        writeCalendarTableHeader(context, out);
						
        int eventCounter = 1;
        OrgEvent event =null;
        // bos holds bytes read but not yet parsed; a record longer than the 200-byte buffer is
        // gathered here across reads.
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte [] buffer = new byte[200];
        try {
            int dataread;
            while ((dataread = bi.read(buffer,0,buffer.length)) != -1) {
                bos.write(buffer,0,dataread);
                /* Parse the complete records read so far */
                if(BYMApplication.getMyContext().getEventBackupVersion()==0 ? ByteTokenizer.hasTokens(buffer, Constans.END) :
                    ByteTokenizer.hasTokens(buffer, Constans.END_SAFE)){
                    
                    // Backup version 0 ends records with END, other versions with END_SAFE. The
                    // check above and this tokenizer both pick the marker from the same version
                    // value.
                    ByteTokenizer lines = BYMApplication.getMyContext().getEventBackupVersion()==0 ?
                            new ByteTokenizer(bos.toByteArray(),Constans.END) :
                                new ByteTokenizer(bos.toByteArray(),Constans.END_SAFE);
                    
                    while(lines.hasMoreTokens()){
                        event = new OrgEvent();
                        event.fromBytes((byte[]) lines.nexToken());
                        // Empty records are skipped without using a number, so rows are numbered
                        // 1, 2, 3 with no gaps.
                        if(!event.isEmpty()){
                            out.write(event.toHtml(eventCounter));
                            eventCounter++;
                        }
                        
                    }
                    // Only the bytes after the last marker stay in bos. A 300-byte record has its
                    // first 200 bytes waiting here and is written after the read that holds its
                    // marker.
                    bos.reset();
                    if (lines.getCurrentPosition()<lines.getMaxPosition()){
                        byte [] reminder = lines.getRemidner();
                        bos.write(reminder);
                    }
                }
            }
        
        } catch (IOException ioe) {
            Log.e("ElleVel",ioe.getMessage(),ioe);
            log2File(ioe.getMessage());
        }
        // The footer is written after the loop even when reading stopped with an IOException.
        writePreviewFooter(out);
        try {
            // Closing bi also closes inputStream. Closing out flushes the BufferedWriter, so the
            // last rows and the footer reach the file only here.
            if (bi != null)
                bi.close();
            if (out != null){
                out.close();
            }
        } catch (IOException e) {
            Log.e("ElleVel",e.getMessage(),e);
            log2File(e.getMessage());
        }

        // The returned path is the preview file's even if writing it failed.
        return "file://"+filePreview;
    }
    /**
     * Same flow as the calendar preview, but records always end with END. Each Bookmark gets the
     * context when built and again in toHtml.
     */
    public static String generateBookmarksPreview(Context context){
           String fileName = Utils.getBookmarksStorageFileName(context,false);
           String filePreview = Utils.getBookmarksPreviewFileName(context);
           FileInputStream inputStream=null;
           File inputFile = new File(fileName);
           BufferedInputStream bi=null;
           Writer out = null;
           try {
               inputStream = new FileInputStream(inputFile);
               bi = new BufferedInputStream(inputStream);
               File output = new File(filePreview);
               output.delete();
               output.createNewFile();
               out = new BufferedWriter(new OutputStreamWriter(
                                       new FileOutputStream(filePreview),"UTF-8"));

           } catch (IOException ioe) {
                   Log.e("ElleVel",ioe.getMessage(),ioe);
                   log2File(ioe.getMessage());
           }
           writePreviewHeader(out);
           writeBookmarksTableHeader(context,out);
	
           int bookmarkCounter = 1;
           Bookmark bookmark =null;
           ByteArrayOutputStream bos = new ByteArrayOutputStream();
           byte [] buffer = new byte[200];
           try {
                   int dataread;
                   while ((dataread = bi.read(buffer,0,buffer.length)) != -1) {
                       
                           bos.write(buffer,0,dataread);
                           /* Parse the complete records read so far */
                           if(ByteTokenizer.hasTokens(buffer, Constans.END)){
                        	
                               // All of bos is split so a bookmark begun in an earlier read is
                               // parsed whole.
                               ByteTokenizer lines = new ByteTokenizer(bos.toByteArray(),Constans.END);
                               while(lines.hasMoreTokens()){
                            	 
                            	   bookmark = new Bookmark(context);
                                     bookmark.fromBytes((byte[]) lines.nexToken());
                                     if(!bookmark.isEmpty()){
                                   out.write(bookmark.toHtml(bookmarkCounter, context));
                                   bookmarkCounter++;
                                     }
                                   
                               }
                               // Bytes after the last END are kept for the next read; the rest has
                               // been written.
                               bos.reset();
                               if (lines.getCurrentPosition()<lines.getMaxPosition()){
                                   byte [] reminder = lines.getRemidner();
                                   bos.write(reminder);
                               }
                           }
                      
                   }
           
           } catch (IOException ioe) {
               Log.e("ElleVel",ioe.getMessage(),ioe);
               log2File(ioe.getMessage());
           }

           writePreviewFooter(out);
           
           try {
               if (bi != null)
                   bi.close();
               if (out != null){
                   out.close();
               }
           } catch (IOException e) {
               Log.e("ElleVel",e.getMessage(),e);
               log2File(e.getMessage());
           }
	
           return "file://"+filePreview;
       }
    /**
     * Same flow as the calendar preview for the settings backup file, with END as record marker.
     */
    public static String generateSettingsPreview(Context context){
        String fileName = Utils.getSettingsStorageFileName(context,false);
        String filePreview = Utils.getSettingsPreviewFileName(context);
        FileInputStream inputStream=null;
        File inputFile = new File(fileName);
        BufferedInputStream bi=null;
        Writer out = null;
        try {
            inputStream = new FileInputStream(inputFile);
            bi = new BufferedInputStream(inputStream);
            File output = new File(filePreview);
            output.delete();
            output.createNewFile();
            out = new BufferedWriter(new OutputStreamWriter(
                                    new FileOutputStream(filePreview),"UTF-8"));

        } catch (IOException ioe) {
                Log.e("ElleVel",ioe.getMessage(),ioe);
                log2File(ioe.getMessage());
        }
        writePreviewHeader(out);
        writeSettingsTableHeader(context, out);
						
        int settingCounter = 1;
        Setting setting =null;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte [] buffer = new byte[200];
        try {
            int dataread;
            while ((dataread = bi.read(buffer,0,buffer.length)) != -1) {
                bos.write(buffer,0,dataread);
                /* Parse the complete records read so far */
                if(ByteTokenizer.hasTokens(buffer, Constans.END)){
                    ByteTokenizer lines = new ByteTokenizer(bos.toByteArray(),Constans.END);
                    while(lines.hasMoreTokens()){
                        setting = new Setting();
                        setting.fromBytes((byte[]) lines.nexToken());
                        if(!setting.isEmpty()){
                            out.write(setting.toHtml(settingCounter, context));
                            settingCounter++;
                        }
                        
                    }
                    // Bytes after the last END are kept so a setting split across reads is parsed
                    // once complete.
                    bos.reset();
                    if (lines.getCurrentPosition()<lines.getMaxPosition()){
                        byte [] reminder = lines.getRemidner();
                        bos.write(reminder);
                    }
                }
            }
        
        } catch (IOException ioe) {
            Log.e("ElleVel",ioe.getMessage(),ioe);
            log2File(ioe.getMessage());
        }

        writePreviewFooter(out);
        
        try {
            if (bi != null)
                bi.close();
            if (out != null){
                out.close();
            }
        } catch (IOException e) {
            Log.e("ElleVel",e.getMessage(),e);
            log2File(e.getMessage());
        }

        return "file://"+filePreview;
    }
    
    /**
     * Reads the secure settings backup file and writes its own preview file, but uses the same
     * Setting parser and the same settings table header as the settings preview.
     */
    public static String generateSecureSettingsPreview(Context context){
        String fileName = Utils.getSecureSettingsStorageFileName(context,false);
        String filePreview = Utils.getSecureSettingsPreviewFileName(context);
        FileInputStream inputStream=null;
        File inputFile = new File(fileName);
        BufferedInputStream bi=null;
        Writer out = null;
        try {
            inputStream = new FileInputStream(inputFile);
            bi = new BufferedInputStream(inputStream);
            File output = new File(filePreview);
            output.delete();
            output.createNewFile();
            out = new BufferedWriter(new OutputStreamWriter(
                                    new FileOutputStream(filePreview),"UTF-8"));

        } catch (IOException ioe) {
                Log.e("ElleVel",ioe.getMessage(),ioe);
                log2File(ioe.getMessage());
        }
        writePreviewHeader(out);
        writeSettingsTableHeader(context, out);
						
        int settingCounter = 1;
        Setting setting =null;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte [] buffer = new byte[200];
        try {
            int dataread;
            while ((dataread = bi.read(buffer,0,buffer.length)) != -1) {
                bos.write(buffer,0,dataread);
                /* Parse the complete records read so far */
                if(ByteTokenizer.hasTokens(buffer, Constans.END)){
                    ByteTokenizer lines = new ByteTokenizer(bos.toByteArray(),Constans.END);
                    while(lines.hasMoreTokens()){
                        setting = new Setting();
                        setting.fromBytes((byte[]) lines.nexToken());
                        if(!setting.isEmpty()){
                            out.write(setting.toHtml(settingCounter, context));
                            settingCounter++;
                        }
                        
                    }
                    // Bytes after the last END are kept so a setting split across reads is parsed
                    // once complete.
                    bos.reset();
                    if (lines.getCurrentPosition()<lines.getMaxPosition()){
                        byte [] reminder = lines.getRemidner();
                        bos.write(reminder);
                    }
                }
            }
        
        } catch (IOException ioe) {
            Log.e("ElleVel",ioe.getMessage(),ioe);
            log2File(ioe.getMessage());
        }

        writePreviewFooter(out);
        
        try {
            if (bi != null)
                bi.close();
            if (out != null){
                out.close();
            }
        } catch (IOException e) {
            Log.e("ElleVel",e.getMessage(),e);
            log2File(e.getMessage());
        }

        return "file://"+filePreview;
    } 
    /**
     * Same flow as the settings preview for the APN backup file; each record is parsed into a new
     * Apn.
     */
    public static String generateApnsPreview(Context context){
        String fileName = Utils.getApnsStorageFileName(context,false);
        String filePreview = Utils.getApnsPreviewFileName(context);
        FileInputStream inputStream=null;
        File inputFile = new File(fileName);
        BufferedInputStream bi=null;
        Writer out = null;
        try {
            inputStream = new FileInputStream(inputFile);
            bi = new BufferedInputStream(inputStream);
            File output = new File(filePreview);
            output.delete();
            output.createNewFile();
            out = new BufferedWriter(new OutputStreamWriter(
                                    new FileOutputStream(filePreview),"UTF-8"));

        } catch (IOException ioe) {
                Log.e("ElleVel",ioe.getMessage(),ioe);
                log2File(ioe.getMessage());
        }
        writePreviewHeader(out);
        writeApnsTableHeader(context, out);
						
        int settingCounter = 1;
        Apn apn =null;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte [] buffer = new byte[200];
        try {
            int dataread;
            while ((dataread = bi.read(buffer,0,buffer.length)) != -1) {
                bos.write(buffer,0,dataread);
                /* Parse the complete records read so far */
                if(ByteTokenizer.hasTokens(buffer, Constans.END)){
                    ByteTokenizer lines = new ByteTokenizer(bos.toByteArray(),Constans.END);
                    while(lines.hasMoreTokens()){			                                	
                        apn = new Apn();
                        apn.fromBytes((byte[]) lines.nexToken());
                        if(!apn.isEmpty()){
                            out.write(apn.toHtml(settingCounter,context));
                            settingCounter++;
                        }
                        
                    }
                    // Bytes after the last END are kept so an APN split across reads is parsed
                    // once complete.
                    bos.reset();
                    if (lines.getCurrentPosition()<lines.getMaxPosition()){
                        byte [] reminder = lines.getRemidner();
                        bos.write(reminder);
                    }
                }
            }
        
        } catch (IOException ioe) {
            Log.e("ElleVel",ioe.getMessage(),ioe);
            log2File(ioe.getMessage());
        }

        writePreviewFooter(out);
        
        try {
            if (bi != null)
                bi.close();
            if (out != null){
                out.close();
            }
        } catch (IOException e) {
            Log.e("ElleVel",e.getMessage(),e);
            log2File(e.getMessage());
        }

        return "file://"+filePreview;
    }
    /**
     * Same flow as the settings preview for the user dictionary backup file; each record is parsed
     * into a new Word.
     */
    public static String generateUserDictionaryPreview(Context context){
           String fileName = Utils.getUserDictionaryStorageFileName(context,false);
           String filePreview = Utils.getUserDictionaryPreviewFileName(context);
           FileInputStream inputStream=null;
           File inputFile = new File(fileName);
           BufferedInputStream bi = null;
           Writer out = null;
           try {
               inputStream = new FileInputStream(inputFile);
               bi = new BufferedInputStream(inputStream);
               File output = new File(filePreview);
               output.delete();
               output.createNewFile();
               out = new BufferedWriter(new OutputStreamWriter(
                                       new FileOutputStream(filePreview),"UTF-8"));

           } catch (IOException ioe) {
                   Log.e("ElleVel",ioe.getMessage(),ioe);
                   log2File(ioe.getMessage());
           }
           writePreviewHeader(out);
           writeUserDictionaryTableHeader(context, out);
						
           int settingCounter = 1;
           Word word =null;
           ByteArrayOutputStream bos = new ByteArrayOutputStream();
           byte [] buffer = new byte[200];
           try {
               int dataread;
               while ((dataread = bi.read(buffer,0,buffer.length)) != -1) {
                   bos.write(buffer,0,dataread);
                   /* Parse the complete records read so far */
                   if(ByteTokenizer.hasTokens(buffer, Constans.END)){
                       ByteTokenizer lines = new ByteTokenizer(bos.toByteArray(),Constans.END);
                       while(lines.hasMoreTokens()){			                                	
                       	word = new Word();
                       	word.fromBytes((byte[]) lines.nexToken());
                       	if(!word.isEmpty()){
                       		out.write(word.toHtml(settingCounter,context));
                               settingCounter++;
                       	}
                           
                       }
                       // Bytes after the last END are kept so a word split across reads is parsed
                       // once complete.
                       bos.reset();
                       if (lines.getCurrentPosition()<lines.getMaxPosition()){
                           byte [] reminder = lines.getRemidner();
                           bos.write(reminder);
                       }
                   }
               }
           
           } catch (IOException ioe) {
               Log.e("ElleVel",ioe.getMessage(),ioe);
               log2File(ioe.getMessage());
           }

           writePreviewFooter(out);
           
           try {
               if (bi != null)
                   bi.close();
               if (out != null){
                   out.close();
               }
           } catch (IOException e) {
               Log.e("ElleVel",e.getMessage(),e);
               log2File(e.getMessage());
           }

           return "file://"+filePreview;
    }
    /**
     * Unlike the other previews, the whole backup is turned into a list by
     * WifiDAOImpl.loadNetworksFromStream before any row is written, so no chunked parsing happens
     * here.
     */
    public static String generateWifiPreview(Context context){
        String fileName = Utils.getWifiStorageFileName(context,false);
        String filePreview = Utils.getWifiPreviewFileName(context);
        FileInputStream inputStream=null;
        File inputFile = new File(fileName);
        BufferedInputStream bi=null;
        Writer out = null;
        try {
            inputStream = new FileInputStream(inputFile);
            bi = new BufferedInputStream(inputStream);
            File output = new File(filePreview);
            output.delete();
            output.createNewFile();
            out = new BufferedWriter(new OutputStreamWriter(
                                    new FileOutputStream(filePreview),"UTF-8"));

        } catch (IOException ioe) {
                Log.e("ElleVel",ioe.getMessage(),ioe);
                log2File(ioe.getMessage());
        }
        writePreviewHeader(out);
        writeWifiTableHeader(context, out);
		ArrayList<Wifi> networks=WifiDAOImpl.loadNetworksFromStream(bi);
		int settingCounter = 1;
		try{
			// Empty networks are skipped without using a number, so rows stay numbered without
			// gaps.
			for(Wifi wifi : networks){
                          if(!wifi.isEmpty()){
				out.write(wifi.toHtml(settingCounter, context));
				settingCounter++;
                          }
			}
		}catch(IOException ioe){
			Log.e("ElleVel",ioe.getMessage(),ioe);
                        log2File(ioe.getMessage());
		}
        writePreviewFooter(out);
        
        try {
            if (bi != null)
                bi.close();
            if (out != null){
                out.close();
            }
        } catch (IOException e) {
            Log.e("ElleVel",e.getMessage(),e);
            log2File(e.getMessage());
        }

        return "file://"+filePreview;
    }
    /**
     * Same flow as the other chunked previews for the apps backup file; each App gets the context
     * when built and in toHtml.
     */
    public static String generateAppsPreview(Context context){
        String fileName = Utils.getAppsStorageFileName(context,false);
        String filePreview = Utils.getAppsPreviewFileName(context);
        FileInputStream inputStream=null;
        File inputFile = new File(fileName);
        BufferedInputStream bi=null;
        Writer out = null;
        try {
            inputStream = new FileInputStream(inputFile);
            bi = new BufferedInputStream(inputStream);
            File output = new File(filePreview);
            output.delete();
            output.createNewFile();
            out = new BufferedWriter(new OutputStreamWriter(
                                    new FileOutputStream(filePreview),"UTF-8"));

        } catch (IOException ioe) {
                Log.e("ElleVel",ioe.getMessage(),ioe);
                log2File(ioe.getMessage());
        }
        // All writing is skipped when the preview file could not be opened; bi is still closed
        // below.
        if(out!=null){
	        writePreviewHeader(out);
	        writeAppsTableHeader(context, out);
							
	        int appsCounter = 1;
	        App app =null;
	        ByteArrayOutputStream bos = new ByteArrayOutputStream();
	        byte [] buffer = new byte[200];
	        try {
	            int dataread;
	            while ((dataread = bi.read(buffer,0,buffer.length)) != -1) {
	                bos.write(buffer,0,dataread);
	                /* Parse the complete records read so far */
	                if(ByteTokenizer.hasTokens(buffer, Constans.END)){
	                    ByteTokenizer lines = new ByteTokenizer(bos.toByteArray(),Constans.END);
	                    while(lines.hasMoreTokens()){			                                	
	                        app = new App(context);
	                        app.fromBytes((byte[]) lines.nexToken());
	                        if(!app.isEmpty()){
	                        	out.write(app.toHtml(appsCounter,context));
	                        	appsCounter++;
	                        }
	                    }
	                    // Bytes after the last END are kept so an app record split across reads is
	                    // parsed once complete.
	                    bos.reset();
	                    if (lines.getCurrentPosition()<lines.getMaxPosition()){
	                        byte [] reminder = lines.getRemidner();
	                        bos.write(reminder);
	                    }
	                }
	            }
	        
	        } catch (IOException ioe) {
	            Log.e("ElleVel",ioe.getMessage(),ioe);
	            log2File(ioe.getMessage());
	        }

	        writePreviewFooter(out);
        }
        
        try {
            if (bi != null)
                bi.close();
            if (out != null){
                out.close();
            }
        } catch (IOException e) {
            Log.e("ElleVel",e.getMessage(),e);
            log2File(e.getMessage());
        }

        return "file://"+filePreview;
    } 
}
