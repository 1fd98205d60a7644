package com.ellevel.utils;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;
import com.ellevel.gui.BYMApplication;
import com.ellevel.gui.Constans;
import com.ellevel.model.OrgCall;
import com.ellevel.model.OrgContact;
import com.ellevel.model.OrgMms;
import com.ellevel.model.OrgSms;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;
import org.apache.commons.lang.math.NumberUtils;

public class Utils {

    // Utility class shared preferences
	public static void setPreferenceBooleanValue(SharedPreferences settings, String preference, boolean value) {
		// commit writes synchronously, so the value has been stored by the time the setter
		// returns. The same holds for every setter below.
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(preference, value);
		editor.commit();
		return;
	}
    public static int getPreferenceIntValue(SharedPreferences settings, String preference, int defValue) {
        int value;
        value = settings.getInt(preference, defValue);
        return value;
    }
    public static void setPreferenceIntValue(SharedPreferences settings, String preference, int value) {
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(preference, value);
        editor.commit();
        return;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static Set<String> getPreferenceStringsSetValue(SharedPreferences settings, String preference) {
        Set<String> value;
        // A missing key yields a new empty set, never null.
        value = settings.getStringSet(preference, new HashSet<>());
        return value;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static void setPreferenceStringsSetValue(SharedPreferences settings, String preference, Set<String> value) {
        SharedPreferences.Editor editor = settings.edit();
        editor.putStringSet(preference, value);
        editor.commit();
        return;
    }

    public static long getPreferenceLongValue(SharedPreferences settings, String preference, long defaultValue) {
        return settings.getLong(preference, defaultValue);
    }

	public static void setPreferenceLongValue(SharedPreferences settings, String preference, long value) {
		SharedPreferences.Editor editor = settings.edit();
		editor.putLong(preference, value);
		editor.commit();
		return;
	}

    public static void removePreference(SharedPreferences settings, String preference) {
		SharedPreferences.Editor editor = settings.edit();
		editor.remove(preference);
		editor.commit();
		return;
	}

    public static boolean contains(SharedPreferences settings, String preference) {
		return settings.contains(preference);
	}

    public static SharedPreferences getSharedPreferences(Activity activity) {
        // All three overloads must use the same file name and mode, so Activity, Service and plain
        // Context callers share one preference store.
        return activity.getSharedPreferences("ElleVelPreferences", Activity.MODE_PRIVATE);
    }

    public static SharedPreferences getSharedPreferences(Service srv) {
        return srv.getSharedPreferences("ElleVelPreferences", Activity.MODE_PRIVATE);
    }

    public static SharedPreferences getSharedPreferences(Context context) {
        return context.getSharedPreferences("ElleVelPreferences", Activity.MODE_PRIVATE);
    }

    public static SharedPreferences getDefaultSharedPreferences(Context context) {
        // This is the app's default preference file, which is separate from
        // "ElleVelPreferences".
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    // utility methods
	
	public static int getArrayPosition(String item, String[] array) {
		// Returns the index of the first element equal to item. It returns -1 when item is null or
		// empty, when the array is null or empty, or when nothing matches. Null elements never
		// match.
		int position = -1;
		if(org.apache.commons.lang.StringUtils.isEmpty(item)) {
			return position;
		}
		if(array == null || array.length< 1) {
			return position;
		}
		int pos = 0;
		for(String str : array) {
			if(item.equals(str)) {
				position = pos;
				break;
			}
			pos++;
		}
		
		return position;
	}

	/**
	 * Wait Thread for next minute
	 * @param startTime
	 */
	public static void wait4NextMinute(Date startTime) {
		// Blocks until the start of the next minute after startTime. Seconds are zeroed but
		// milliseconds are kept, so a start of 10:15:42.300 waits until 10:16:00.300. A startTime
		// a minute or more in the past returns at once.
		Utils.log2File("wait4NextMinute start");
		Calendar startCal = Calendar.getInstance();
		startCal.setTime(startTime);
		startCal.add(Calendar.MINUTE, 1);
		startCal.set(Calendar.SECOND, 0);
		Date now = startCal.getTime();
		// now wait
		while (new Date().compareTo(now) < 0) {
			// Polling once a second means the method can return up to about a second after the
			// target. Interrupts are swallowed, so the wait always runs to the target time.
			try {
				Thread.sleep(1000L);
			} catch (InterruptedException e) {
				// ignore
			}
		}
		Utils.log2File("wait4NextMinute end");
	}

    /**
     * Turns the contacts backup into an HTML table and returns the preview's file URL. The backup
     * is read in 200-byte chunks that are accumulated until whole records can be split off.
     */
    public static String generateContactsPreview(Context context) {
        String fileToPreview = getContactsStorageFileName(context, false);
        int firstContactTokensCount = 0;
        String htmlPreviewFile = geContactsPreviewFileName(context);
        File source = new File(fileToPreview);
        BufferedInputStream bis = null;
        Writer fos = null;
        try {
            bis = new BufferedInputStream(new FileInputStream(source));
            File htmlFile = new File(htmlPreviewFile);
            // The old preview is deleted and recreated so the HTML starts empty rather than
            // carrying rows from a previous run.
            htmlFile.delete();
            htmlFile.createNewFile();
            // The preview is written as UTF-8 regardless of the platform default charset.
            fos = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(htmlPreviewFile), "UTF-8"));

        } catch (IOException e) {
            Log.e("ElleVel", e.getMessage(), e);
            Utils.log2File(e.getMessage());
        }
        Utils.writePreviewHeader(fos);
        Utils.writeContactsTableHeader(context,fos);
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        int rc = 0;
        byte[] raw = new byte[200];
        int nContacts= 1;
        while (true) {
            try {
                rc = bis.read(raw, 0, raw.length);
                if (rc == -1) {
                    break;
                }
                // write it to buf
                buf.write(raw, 0, rc);
                boolean hasTokens = false;
                // Contact backups older than version 2 end records with Constans.END, newer ones
                // with Constans.END_SAFE. The tokenizer below must use the same terminator as this
                // check.
                if( BYMApplication.getMyContext().getContactsBackupVersion()<2) {
                    hasTokens = ByteTokenizer.hasTokens(raw, Constans.END);
                } else {
                    hasTokens = ByteTokenizer.hasTokens(raw, Constans.END_SAFE);
                }
                // The accumulated buffer is tokenized only when the chunk just read holds a record
                // terminator. Otherwise bytes keep piling up in buf until one arrives.
                if (hasTokens) {
                    ByteTokenizer contactList= null;
                    if( BYMApplication.getMyContext().getContactsBackupVersion() < 2) {
                        contactList = new ByteTokenizer(buf.toByteArray(), Constans.END);
                    } else {
                        contactList = new ByteTokenizer(buf.toByteArray(), Constans.END_SAFE);
                    }
                    while (contactList.hasMoreTokens()) {

                        OrgContact contact = new OrgContact(context);
                        byte[] contactToParse = (byte[]) contactList.nexToken();
                        // The field count is taken once, from the first record, and every later
                        // record is parsed with that same count.
                        if (firstContactTokensCount == 0) {
                            ByteTokenizer firstContactTokens = new ByteTokenizer(contactToParse, Constans.DELIMITER);
                            firstContactTokensCount = firstContactTokens.countTokens();
                        }
                        contact.fromBytes(contactToParse, firstContactTokensCount);
                        if (!contact.isEmpty()) {
                            // nContacts starts at 1 and grows only for non-empty contacts, so row
                            // numbers stay contiguous when records are skipped.
                            fos.write(contact.toHtml(nContacts++));
                        }
                    }
                    // After the complete records are written, buf is emptied and refilled with the
                    // bytes after the last terminator. Those bytes start the next record, and the
                    // following reads complete it.
                    buf.reset();
                    if (contactList.getCurrentPosition() < contactList.getMaxPosition()) {
                        // get last chunks
                        byte[] remainder = contactList.getRemidner();
                        buf.write(remainder, 0, remainder.length);
                    }
                }
            } catch (IOException ioe) {
                Log.e("ElleVel", ioe.getMessage(), ioe);
                Utils.log2File(ioe.getMessage());
                break;
            }
        }
        // The footer must be written before fos is closed, since closing flushes the buffered
        // writer.
        Utils.writePreviewFooter(fos);
        try {
            if (bis != null) {
                bis.close();
            }
            if(fos != null) {
                fos.close();
            }
        } catch (IOException e) {
            Log.e("ElleVel", e.getMessage(), e);
            Utils.log2File(e.getMessage());
        }

        return "file://" + htmlPreviewFile;
    }

    public static String generateCallsPreview(Context context) {
        String fileToPreview = getCallsStorageFileName(context, false);
        String htmlPreviewFile = geCallsPreviewFileName(context);
        File source = new File(fileToPreview);
        Writer fos = null;
        BufferedInputStream bis = null;
        try {
            bis = new BufferedInputStream(new FileInputStream(source));
            File htmlFile = new File(htmlPreviewFile);
            htmlFile.delete();
            htmlFile.createNewFile();
            fos = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(htmlPreviewFile), "UTF-8"));

        } catch (IOException e) {
            Log.e("ElleVel", e.getMessage(), e);
            Utils.log2File(e.getMessage());
        }
        Utils.writePreviewHeader(fos);
        Utils.writeCallsTableHeader(context,fos);
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        int rc = 0;
        byte[] raw = new byte[200];
        int firstCallTokensCount = 0;
        int nCalls = 1;
        while (true) {
            try {
                rc = bis.read(raw, 0, raw.length);
                if (rc == -1) {
                    break;
                }
                // write it to buf
                buf.write(raw, 0, rc);
                // Call records always end with Constans.END, whatever the backup version.
                if (ByteTokenizer.hasTokens(raw, Constans.END)) {
                    // has tokens
                    ByteTokenizer callList = new ByteTokenizer(
                            buf.toByteArray(), Constans.END);
                    while (callList.hasMoreTokens()) {

                        OrgCall call = new OrgCall(context);
                        byte[] callToParse = (byte[]) callList.nexToken();
                        // As with contacts, the field count of the first call record is reused for
                        // all later ones.
                        if (firstCallTokensCount == 0) {
                            ByteTokenizer firstCallTokens = new ByteTokenizer(
                                    callToParse, Constans.DELIMITER);
                            firstCallTokensCount = firstCallTokens
                                    .countTokens();
                        }
                        call.fromBytes(callToParse, firstCallTokensCount);
                        if (!call.isEmpty()) {
                            fos.write(call.toHtml(nCalls++, context));
                        }
                    }
                    // put chunk with incomplete data
                    buf.reset();
                    if (callList.getCurrentPosition() < callList
                            .getMaxPosition()) {

                        // get last chunks
                        byte[] remainder = callList.getRemidner();
                        buf.write(remainder, 0, remainder.length);

                    }
                }
            } catch (IOException ioe) {
                Log.e("ElleVel", ioe.getMessage(), ioe);
                Utils.log2File(ioe.getMessage());
                break;
            }
        }
        Utils.writePreviewFooter(fos);
        try {
            if (bis != null) {
                bis.close();
            }
            if (fos != null) {
                fos.close();
            }
        } catch (IOException e) {
            Log.e("ElleVel", e.getMessage(), e);
            Utils.log2File(e.getMessage());
        }

        return "file://" + htmlPreviewFile;
    }

    /**
     * Builds one HTML page holding an SMS table followed by an MMS table, and returns its file
     * URL.
     */
    public static String generateSmsPreview(Context context) {
        String fileToPreview = getSmsesStorageFileName(context, false);
        String htmlPreviewFile = geSmsPreviewFileName(context);
        File source = new File(fileToPreview);
        BufferedInputStream bis = null;
        Writer fos = null;
        try {
            FileInputStream fis = new FileInputStream(source);
            if (fileExists(fileToPreview)) {
                bis = new BufferedInputStream(fis);
            }
            File htmlFile = new File(htmlPreviewFile);
            htmlFile.delete();
            htmlFile.createNewFile();
            fos = new BufferedWriter( new OutputStreamWriter(new FileOutputStream(htmlPreviewFile), "UTF-8"));
        } catch (IOException e) {
            Log.e("ElleVel", e.getMessage(), e);
            Utils.log2File(e.getMessage());
       }

        Utils.writePreviewHeader(fos);
        Utils.writeSMSTableHeader(context, fos);
        int rc;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] raw = new byte[200];
        int nMsges = 1;
        // SMS rows are read only when the SMS backup file exists; otherwise the table keeps just
        // its header.
        if (fileExists(fileToPreview)) {
            while (true) {
                ByteTokenizer smsList = null;
                try {
                    rc = bis.read(raw, 0, raw.length);
                    if (rc == -1) {
                        break;
                    }
                    // write it to buf
                    buf.write(raw, 0, rc);
                    boolean hasTokens = false;
                    // SMS backups of version 0 end records with Constans.END; every other version
                    // uses Constans.END_SAFE.
                    if (BYMApplication.getMyContext().getSmsBackupVersion() == 0) {
                        hasTokens = ByteTokenizer.hasTokens(raw, Constans.END);
                    } else {
                        hasTokens = ByteTokenizer.hasTokens(raw, Constans.END_SAFE);
                    }
                    if (hasTokens) {
                        // has tokens
                        if (BYMApplication.getMyContext().getSmsBackupVersion() == 0) {
                            smsList = new ByteTokenizer( buf.toByteArray(), Constans.END);
                        } else {
                            smsList = new ByteTokenizer( buf.toByteArray(), Constans.END_SAFE);
                        }
                        // create messages from tokens
                        while (smsList.hasMoreTokens()) {
                            OrgSms orgSms = new OrgSms();
                            // A record that throws NoSuchElementException while parsing is logged
                            // and replaced by a fresh OrgSms, so one malformed record does not end
                            // the loop.
                            try {
                                byte[] smsToParse = (byte[]) smsList.nexToken();
                                orgSms.fromBytes(smsToParse);
                            } catch (NoSuchElementException nse) {
                                // skip
                                orgSms = new OrgSms();
                                Log.e("ElleVel", nse.getMessage(), nse);
                                Utils.log2File(nse.getMessage());
                            }
                            if (!orgSms.isEmpty()) {
                                fos.write(orgSms.toHtml(nMsges++));
                            }
                        }
                        // put chunk with incomplete data
                        buf.reset();
                        if (smsList.getCurrentPosition() < smsList.getMaxPosition()) {
                            // get last chunks
                            byte[] remainder = smsList.getRemidner();
                            buf.write(remainder, 0, remainder.length);
                        }
                    }
                } catch (IOException ioe) {
                    Log.e("ElleVel", ioe.getMessage(), ioe);
                    Utils.log2File(ioe.getMessage());
                    break;
                }
            }
        }
        try {
            if (bis != null) {
                bis.close();
            }

        } catch (IOException e) {
            Log.e("ElleVel", e.getMessage(), e);
            Utils.log2File(e.getMessage());
        }
        try {
            fileToPreview = getMmsesStorageFileName(context, false);
            if (fileExists(fileToPreview)) {
                source = new File(fileToPreview);
            }
            FileInputStream fis = new FileInputStream(source);
            bis = new BufferedInputStream(fis);
        } catch (IOException e) {
            Log.e("ElleVel", e.getMessage(), e);
            Utils.log2File(e.getMessage());
        }

        // The SMS table is closed and a second table is opened in the same page for MMS.
        Utils.writeTableEnd(fos);
        Utils.writeTableStart(fos);
        Utils.writeMMSTableHeader(context ,fos);
        buf = new ByteArrayOutputStream();

        raw = new byte[200];
        // MMS row numbers restart at 1 in their own table.
        nMsges = 1;
        // MMS rows are read only when the MMS backup file exists.
        if (fileExists(fileToPreview)) {
            while (true) {
                try {
                    rc = bis.read(raw, 0, raw.length);
                    if (rc == -1) {
                        break;
                    }
                    // write it to buf
                    buf.write(raw, 0, rc);
                    // MMS records always end with Constans.END.
                    if (ByteTokenizer.hasTokens(raw, Constans.END)) {
                        // has tokens
                        ByteTokenizer mmsList = new ByteTokenizer( buf.toByteArray(), Constans.END);
                        // create messages from tokens
                        while (mmsList.hasMoreTokens()) {
                            OrgMms orgMms = new OrgMms(context);
                            byte[] mmsToParse = (byte[]) mmsList.nexToken();

                            orgMms.fromBytes(mmsToParse);
                            if (!orgMms.isEmpty()) {
                                fos.write(orgMms.toHtml(nMsges++));
                            }
                        }
                        // put chunk with incomplete data
                        buf.reset();
                        if (mmsList.getCurrentPosition() < mmsList.getMaxPosition()) {
                            // get last chunks
                            byte[] remainder = mmsList.getRemidner();
                            buf.write(remainder, 0, remainder.length);

                        }
                    }
                } catch (IOException ioe) {
                    Log.e("ElleVel", ioe.getMessage(),ioe);
                    Utils.log2File(ioe.getMessage());
                    break;
                }
            }
        }
        // The footer follows both tables and must be written before the writer is closed.
        Utils.writePreviewFooter(fos);
        try {
            if (bis != null) {
                bis.close();
            }
            if(fos != null) {
                fos.close();
            }
        } catch (IOException e) {
            Log.e("ElleVel", e.getMessage(), e);
            Utils.log2File(e.getMessage());
        }

        return "file://" + htmlPreviewFile;
    }

    @Deprecated
    public static void readBackupVersion(Context context) {
        String fileToPreview = getVersionsStorageFileName(context);
        if (fileExists(fileToPreview)) {
            File source = new File(fileToPreview);
            FileReader fr = null;
            try {
                fr = new FileReader(source);
                BufferedReader br = new BufferedReader(fr);
                String line = br.readLine();
                if (org.apache.commons.lang.StringUtils.isNotEmpty(line) && line.indexOf("calendar.bkp") > -1) {
                    String v = line.substring(line.indexOf('=') + 1);
                    if (NumberUtils.isNumber(v)) {
                        BYMApplication.getMyContext().setEventBackupVersion(
                                NumberUtils.toInt(v));
                    }
                }
                if (org.apache.commons.lang.StringUtils.isNotEmpty(line) && line.indexOf("sms.bkp") > -1) {
                    String v = line.substring(line.indexOf('=') + 1);
                    if (NumberUtils.isNumber(v)) {
                        BYMApplication.getMyContext().setSmsBackupVersion(
                                NumberUtils.toInt(v));
                    }
                }
                if (org.apache.commons.lang.StringUtils.isNotEmpty(line) && line.indexOf("mms.bkp") > -1) {
                    String v = line.substring(line.indexOf('=') + 1);
                    if (NumberUtils.isNumber(v)) {
                        BYMApplication.getMyContext().setMmsBackupVersion(NumberUtils.toInt(v));
                    }
                }
                if (org.apache.commons.lang.StringUtils.isNotEmpty(line)
                        && line.indexOf("contacts.bkp") > -1) {
                    String v = line.substring(line.indexOf('=') + 1);
                    if (NumberUtils.isNumber(v)) {
                        BYMApplication.getMyContext().setContactsBackupVersion(
                                NumberUtils.toInt(v));
                    }
                }

            } catch (IOException e) {
                Log.e("ElleVel", e.getMessage(), e);
            } finally {
                if (fr != null) {
                    try {
                        fr.close();
                    } catch (IOException ioe) {
                        Log.e("ElleVel", ioe.getMessage(), ioe);
                    }
                }
            }
        }
    }

    /**
     * Reads key=value version lines from the stream into the application context. The stream is
     * not closed here; the caller keeps ownership of it.
     */
    public static void readBackupVersion(InputStream inputStream) {
        BufferedReader br = null;
        try {
            br = new BufferedReader(new InputStreamReader(inputStream));
            String line;
            do {
                line = br.readLine();
                // Every line is checked against all four keys, and the value after the first '='
                // is used, e.g. "sms.bkp=1" sets the SMS version to 1. A non-numeric value leaves
                // that version unchanged. The final null from readLine fails isNotEmpty, so the
                // last pass sets nothing.
                if (org.apache.commons.lang.StringUtils.isNotEmpty(line) && line.indexOf("calendar.bkp") > -1) {
                    String v = line.substring(line.indexOf('=') + 1);
                    if (NumberUtils.isNumber(v)) {
                        BYMApplication.getMyContext().setEventBackupVersion(
                                NumberUtils.toInt(v));
                    }
                }
                if (org.apache.commons.lang.StringUtils.isNotEmpty(line) && line.indexOf("sms.bkp") > -1) {
                    String v = line.substring(line.indexOf('=') + 1);
                    if (NumberUtils.isNumber(v)) {
                        BYMApplication.getMyContext().setSmsBackupVersion(
                                NumberUtils.toInt(v));
                    }
                }
                if (org.apache.commons.lang.StringUtils.isNotEmpty(line) && line.indexOf("mms.bkp") > -1) {
                    String v = line.substring(line.indexOf('=') + 1);
                    if (NumberUtils.isNumber(v)) {
                        BYMApplication.getMyContext().setMmsBackupVersion(NumberUtils.toInt(v));
                    }
                }
                if (org.apache.commons.lang.StringUtils.isNotEmpty(line)
                        && line.indexOf("contacts.bkp") > -1) {
                    String v = line.substring(line.indexOf('=') + 1);
                    if (NumberUtils.isNumber(v)) {
                        BYMApplication.getMyContext().setContactsBackupVersion(
                                NumberUtils.toInt(v));
                    }
                }
            } while (line != null);

        } catch (IOException e) {
            Log.e("ElleVel", e.getMessage(), e);
        }
    }

	public static void writeBackupVersion(Context context, List<String> outputStorageFilesList) {
		String fileToBackup = getVersionsStorageFileName(context);
		// The version file is added to the output list before it is written, so it stays listed
		// even when writing fails.
		outputStorageFilesList.add(fileToBackup);
		FileWriter fw = null;
		try {
			
			// Append is false, so each call replaces the whole file.
			fw = new FileWriter(fileToBackup, false);
			fw.write("calendar.bkp");
			fw.write("=");
			fw.write("1");
			// BufferedReader.readLine ends a line at "\n" and again at the following "\r", so each
			// entry reads back followed by an empty line. readBackupVersion skips empty lines
			// through isNotEmpty.
			fw.write("\n\r");
            fw.write("sms.bkp");
            fw.write("=");
            fw.write("1");
            fw.write("\n\r");
            fw.write("mms.bkp");
            fw.write("=");
            fw.write("1");
            fw.write("\n\r");
            fw.write("contacts.bkp");
			fw.write("=");
			// Contacts are tagged version 4 and SMS version 1. Read back, these make
			// generateContactsPreview use Constans.END_SAFE (contacts version 2 or more) and
			// generateSmsPreview use it too (any SMS version other than 0).
			fw.write("4");
			fw.write("\n\r");
		} catch (IOException ioe) {
			Log.e("ElleVel",ioe.getMessage(),ioe);
		} finally {
			if(fw!= null) {
				try {
					fw.close();
				} catch (IOException ioe1) {
					Log.e("ElleVel",ioe1.getMessage(),ioe1);
				}
			}
		}
	}
}
