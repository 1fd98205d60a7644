package com.ellevel.utils;
import android.content.Context;
import android.util.Log;

import com.ellevel.R;
import com.ellevel.gui.Constans;
import com.ellevel.model.App;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

public class Utils {
    
    /**
     * Builds an HTML table from the stored apps data, one row per non-empty App record. The
     * returned file URL is built from the path alone, so it is returned even when reading or
     * writing failed.
     */
    public static String generateAppsDataPreview(Context ctx) {
    	String fileName = getAppsDataStorageFileName(ctx, false);
    	String filePreview = getAppsPreviewFileName(ctx);
    	
        File file = new File(fileName);

		BufferedInputStream bis = null;
		int count;
		Writer writer = null;
		try {
			FileInputStream fis = new FileInputStream(file);
			bis = new BufferedInputStream(fis);
			File previewFile = new File(filePreview);
			// The old preview is removed and recreated empty, so rows from an earlier run never
			// remain.
			previewFile.delete();
			previewFile.createNewFile();
			
			writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(filePreview),"UTF-8"));
		} catch (IOException e) {
			Log.e("ElleVel", e.getMessage(), e);
            Utils.log2File(e.getMessage());
		}
		
		// writer is null only when opening the source or the preview failed; then no HTML is
		// written at all.
		if (writer != null) {
			writePreviewHeader(writer);
			writeAppsTableHeader(ctx, writer);
        		 
			// Records are read in 200-byte chunks, so one record can be split across two reads;
			// bos collects bytes until a delimiter arrives.
			byte[] data = new byte[200];
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
        		
			int i = 1;
        	try {
				while ((count = bis.read(data, 0, data.length)) != -1) {
					bos.write(data, 0, count);
					// Tokenizing only starts once a chunk holds Constans.END; until then the bytes
					// just pile up in bos.
					if (ByteTokenizer.hasTokens(data, Constans.END)) {
						// This splits the whole buffered data, not just the latest chunk, so a
						// record begun in an earlier read is completed here.
						ByteTokenizer tkz = new ByteTokenizer(bos.toByteArray(), Constans.END);
						while(tkz.hasMoreTokens()) {
							byte[] bytes = (byte[]) tkz.nexToken();
							App app = new App(ctx);
							app.fromBytes(bytes);
							// Empty records write no row, and i only counts written rows, so the
							// numbering stays 1, 2, 3 with no gaps.
							if (!app.isEmpty()) {
								writer.write(app.toHtml(i++, ctx));
							} 
						}
    					
						// The buffer is cleared and refilled with only the unconsumed tail, so no
						// record is emitted twice.
						bos.reset();
						// Bytes after the last delimiter are an incomplete record and are kept for
						// the next read. A final record with no trailing delimiter stays in bos
						// when the loop ends and never gets a row.
						if (tkz.getCurrentPosition() < tkz.getMaxPosition()) {
							byte[] reminder = tkz.getRemidner();
							bos.write(reminder, 0, reminder.length);
						}
					}
				}
			} catch (IOException e) {
				Log.e("ElleVel", e.getMessage(), e);
	            Utils.log2File(e.getMessage());
			}
			// This closes the TABLE, BODY and HTML opened by writePreviewHeader, so the two must
			// stay paired.
			writePreviewFooter(writer);
		}
		
		try {
			if (bis != null) {
				bis.close();
			}
			if (writer != null) {
				writer.close();
			}
		} catch (IOException e) {
			Log.e("ElleVel", e.getMessage(), e);
            Utils.log2File(e.getMessage());
		}
    	return "file://" + filePreview;
    }
   
     
	/**
	 * Opens HTML, BODY and TABLE without closing them; writePreviewFooter closes them in reverse
	 * order. The charset meta says UTF-8 to match the writer's encoding.
	 */
	private static void writePreviewHeader(Writer writer) {
    	try {
			writer.write("<HTML>");
			writer.write("<HEADER><meta http-equiv=\"Content-Type\" content=\"text/html;charset=utf-8\" >" +
				"<meta name=\"viewport\" content=\"target-densitydpi=medium-dpi\" /></HEADER>");
			writer.write("<style type=\"text/css\"> table, table td, table th {padding: 2px;} </style>");
			writer.write("<style type=\"text/css\"> h1 {font-size:150%} </style>");
			writer.write("<BODY>");
			writer.write("<TABLE>");
		} catch (IOException e) {
			Log.e("ElleVel", e.getMessage(), e);
            Utils.log2File(e.getMessage());
		}
    }
	
	/**
	 * Opens a bare table and should be paired with writeTableEnd. Like the other writers, it logs
	 * an IOException and does not pass it on.
	 */
	private static void writeTableStart(Writer writer) {
    	try {
			writer.write("<TABLE>");
		} catch (IOException e) {
			Log.e("ElleVel", e.getMessage(), e);
            Utils.log2File(e.getMessage());
		}
    }
	
	private static void writeTableEnd(Writer writer) {
    	try {
			writer.write("</TABLE>");
		} catch (IOException e) {
			Log.e("ElleVel", e.getMessage(), e);
            Utils.log2File(e.getMessage());
		}
    }
	
	private static void writePreviewFooter(Writer writer) {
    	try {
			writer.write("</TABLE>");
			writer.write("</BODY>");
			writer.write("</HTML>");
		} catch (IOException e) {
			Log.e("ElleVel", e.getMessage(), e);
            Utils.log2File(e.getMessage());
		}
    }
	
	/**
	 * The column order has to match the cells each data row writes, or the headers will sit over
	 * the wrong values.
	 */
	private static void writeContactsTableHeader(Context ctx, Writer writer) {
    	try {
			writer.write("<TR style=\"background-color:lightblue;\">");
			
			// The unlabeled first cell sits above the first column of each data row.
			writer.write("<TD style=\"white-space: nowrap\">");
			writer.write("</TD>");
			writer.write("<TD style=\"white-space: nowrap\">");
			writer.write(ctx.getResources().getString(R.string.previewFirstName));
			writer.write("</TD>");
			
			writer.write("<TD style=\"white-space: nowrap\">");
			writer.write(ctx.getResources().getString(R.string.previewLastName));
			writer.write("</TD>");
			
			writer.write("<TD style=\"white-space: nowrap\">");
			writer.write(ctx.getResources().getString(R.string.previewPhoneNumber));
			writer.write("</TD>");
			
			// The photo column appears only when show_images_in_preview is on, which it is by
			// default. Rows must follow the same preference so the column counts agree.
			if (Utils.getPreferenceBooleanValue(Utils.getDefaultSharedPreferences(ctx), "show_images_in_preview", true)) {
				writer.write("<TD style=\"white-space: nowrap\">");
				writer.write(ctx.getResources().getString(R.string.previewPhoto));
				writer.write("</TD>");
			}
			
			writer.write("</TR>");

		} catch (IOException e) {
			Log.e("ElleVel", e.getMessage(), e);
            Utils.log2File(e.getMessage());
		}
    }
	
	/**
	 * The last cell is left unlabeled, so this header still spans one column more than it names.
	 */
	private static void writeCallsTableHeader(Context ctx, Writer writer) {
    	try {
			writer.write("<TR style=\"background-color:lightblue;\">");
			
			writer.write("<TD style=\"white-space: nowrap\">");
			writer.write("</TD>");
			writer.write("<TD style=\"white-space: nowrap\">");
			writer.write(ctx.getResources().getString(R.string.previewCachedName));
			writer.write("</TD>");
			
			writer.write("<TD style=\"white-space: nowrap\">");
			writer.write(ctx.getResources().getString(R.string.previewCachedNumber));
			writer.write("</TD>");
			
			writer.write("<TD style=\"white-space: nowrap\">");
			writer.write(ctx.getResources().getString(R.string.previewDate));
			writer.write("</TD>");
			
			writer.write("<TD style=\"white-space: nowrap\">");
			writer.write(ctx.getResources().getString(R.string.previewDuration));
			writer.write("</TD>");
			writer.write("<TD style=\"white-space: nowrap\">");
			writer.write("</TD>");
			
			writer.write("</TR>");

		} catch (IOException e) {
			Log.e("ElleVel", e.getMessage(), e);
            Utils.log2File(e.getMessage());
		}
    }
	
	/**
	 * The H1 title is written before the header row, inside the TABLE opened earlier.
	 */
	private static void writeSMSTableHeader(Context ctx, Writer writer) {
    	try {
			writer.write("<H1>");
			writer.write(ctx.getResources().getString(R.string.previewSms));
			writer.write("</H1>");
			
			writer.write("<TR style=\"background-color:lightblue;\">");
			
			writer.write("<TD style=\"white-space: nowrap\">");
			writer.write("</TD>");
			writer.write("<TD style=\"white-space: nowrap\">");
			writer.write(ctx.getResources().getString(R.string.previewCachedNumber));
			writer.write("</TD>");
			
			writer.write("<TD style=\"white-space: nowrap\">");
			writer.write(ctx.getResources().getString(R.string.previewDate));
			writer.write("</TD>");
			
			writer.write("<TD style=\"white-space: nowrap\">");
			writer.write(ctx.getResources().getString(R.string.previewBody));
			writer.write("</TD>");
			
			writer.write("</TR>");

		} catch (IOException e) {
			Log.e("ElleVel", e.getMessage(), e);
            Utils.log2File(e.getMessage());
		}
    }
	
	/**
	 * The MMS table has one more column than the SMS one, for the description, ahead of the body.
	 */
	private static void writeMMSTableHeader(Context ctx, Writer writer) {
    	try {
			writer.write("<H1>");
			writer.write(ctx.getResources().getString(R.string.previewMms));
			writer.write("</H1>");
			
			writer.write("<TR style=\"background-color:lightblue;\">");
			
			writer.write("<TD style=\"white-space: nowrap\">");
			writer.write("</TD>");
			writer.write("<TD style=\"white-space: nowrap\">");
			writer.write(ctx.getResources().getString(R.string.previewCachedNumber));
			writer.write("</TD>");
			
			writer.write("<TD style=\"white-space: nowrap\">");
			writer.write(ctx.getResources().getString(R.string.previewDate));
			writer.write("</TD>");
			
			writer.write("<TD style=\"white-space: nowrap\">");
			writer.write(ctx.getResources().getString(R.string.previewMmsDesc));
			writer.write("</TD>");
			
			writer.write("<TD style=\"white-space: nowrap\">");
			writer.write(ctx.getResources().getString(R.string.previewBody));
			writer.write("</TD>");
			
			writer.write("</TR>");

		} catch (IOException e) {
			Log.e("ElleVel", e.getMessage(), e);
            Utils.log2File(e.getMessage());
		}
    }
	
	private static void writeCalendarTableHeader(Context ctx, Writer writer) {
    	try {
			writer.write("<TR style=\"background-color:lightblue;\">");
			
			writer.write("<TD style=\"white-space: nowrap\">");
			writer.write("</TD>");
			writer.write("<TD style=\"white-space: nowrap\">");
			writer.write(ctx.getResources().getString(R.string.previewTitle));
			writer.write("</TD>");
			
			writer.write("<TD style=\"white-space: nowrap\">");
			writer.write(ctx.getResources().getString(R.string.previewDescription));
			writer.write("</TD>");
			
			writer.write("<TD style=\"white-space: nowrap\">");
			writer.write(ctx.getResources().getString(R.string.previewLocation));
			writer.write("</TD>");
			
			writer.write("<TD style=\"white-space: nowrap\">");
			writer.write(ctx.getResources().getString(R.string.previewDtStart));
			writer.write("</TD>");
			
			writer.write("<TD style=\"white-space: nowrap\">");
			writer.write(ctx.getResources().getString(R.string.previewDtEnd));
			writer.write("</TD>");
			
			writer.write("</TR>");

		} catch (IOException e) {
			Log.e("ElleVel", e.getMessage(), e);
            Utils.log2File(e.getMessage());
		}
    }
	
	private static void writeBookmarksTableHeader(Context ctx, Writer writer) {
    	try {
			writer.write("<TR style=\"background-color:lightblue;\">");
			
			writer.write("<TD style=\"white-space: nowrap\">");
			writer.write("</TD>");
			writer.write("<TD style=\"white-space: nowrap\">");
			writer.write(ctx.getResources().getString(R.string.previewTitle));
			writer.write("</TD>");
			
			writer.write("<TD style=\"white-space: nowrap\">");
			writer.write(ctx.getResources().getString(R.string.previewUrl));
			writer.write("</TD>");
			
			writer.write("<TD style=\"white-space: nowrap\">");
			writer.write(ctx.getResources().getString(R.string.previewVisits));
			writer.write("</TD>");
			
			writer.write("<TD style=\"white-space: nowrap\">");
			writer.write(ctx.getResources().getString(R.string.previewKind));
			writer.write("</TD>");
			
			writer.write("</TR>");

		} catch (IOException e) {
			Log.e("ElleVel", e.getMessage(), e);
            Utils.log2File(e.getMessage());
		}
    }
	
	private static void writeSettingsTableHeader(Context ctx, Writer writer) {
    	try {
			writer.write("<TR style=\"background-color:lightblue;\">");
			
			writer.write("<TD style=\"white-space: nowrap\">");
			writer.write("</TD>");
			writer.write("<TD style=\"white-space: nowrap\">");
			writer.write(ctx.getResources().getString(R.string.previewSettingsName));
			writer.write("</TD>");
			
			writer.write("<TD style=\"white-space: nowrap\">");
			writer.write(ctx.getResources().getString(R.string.previewSettingsValue));
			writer.write("</TD>");
			
			writer.write("</TR>");

		} catch (IOException e) {
			Log.e("ElleVel", e.getMessage(), e);
            Utils.log2File(e.getMessage());
		}
    }
	
	/**
	 * This header has sixteen columns, the blank first one and fifteen labeled ones; rows need the
	 * same count and order.
	 */
	private static void writeApnsTableHeader(Context ctx, Writer writer) {
    	try {
			writer.write("<TR style=\"background-color:lightblue;\">");
			
			writer.write("<TD style=\"white-space: nowrap\">");
			writer.write("</TD>");
			writer.write("<TD style=\"white-space: nowrap\">");
			writer.write(ctx.getResources().getString(R.string.previewApnsName));
			writer.write("</TD>");
			writer.write("<TD style=\"white-space: nowrap\">");
			writer.write(ctx.getResources().getString(R.string.previewApnsApn));
			writer.write("</TD>");
			writer.write("<TD style=\"white-space: nowrap\">");
			writer.write(ctx.getResources().getString(R.string.previewApnsProxy));
			writer.write("</TD>");
			writer.write("<TD style=\"white-space: nowrap\">");
			writer.write(ctx.getResources().getString(R.string.previewApnsPort));
			writer.write("</TD>");
			writer.write("<TD style=\"white-space: nowrap\">");
			writer.write(ctx.getResources().getString(R.string.previewApnsUser));
			writer.write("</TD>");
			writer.write("<TD style=\"white-space: nowrap\">");
			writer.write(ctx.getResources().getString(R.string.previewApnsPassword));
			writer.write("</TD>");
			writer.write("<TD style=\"white-space: nowrap\">");
			writer.write(ctx.getResources().getString(R.string.previewApnsServer));
			writer.write("</TD>");
			writer.write("<TD style=\"white-space: nowrap\">");
			writer.write(ctx.getResources().getString(R.string.previewApnsMmsc));
			writer.write("</TD>");
			writer.write("<TD style=\"white-space: nowrap\">");
			writer.write(ctx.getResources().getString(R.string.previewApnsMmsProxy));
			writer.write("</TD>");
			writer.write("<TD style=\"white-space: nowrap\">");
			writer.write(ctx.getResources().getString(R.string.previewApnsMmsPort));
			writer.write("</TD>");
			writer.write("<TD style=\"white-space: nowrap\">");
			writer.write(ctx.getResources().getString(R.string.previewApnsMcc));
			writer.write("</TD>");
			writer.write("<TD style=\"white-space: nowrap\">");
			writer.write(ctx.getResources().getString(R.string.previewApnsMnc));
			writer.write("</TD>");
			writer.write("<TD style=\"white-space: nowrap\">");
			writer.write(ctx.getResources().getString(R.string.previewApnsAuthType));
			writer.write("</TD>");
			writer.write("<TD style=\"white-space: nowrap\">");
			writer.write(ctx.getResources().getString(R.string.previewApnsType));
			writer.write("</TD>");
			writer.write("<TD style=\"white-space: nowrap\">");
			writer.write(ctx.getResources().getString(R.string.previewApnsProtocol));
			writer.write("</TD>");
			
			writer.write("</TR>");

		} catch (IOException e) {
			Log.e("ElleVel", e.getMessage(), e);
            Utils.log2File(e.getMessage());
		}
    }
	
	private static void writeUserDictionaryTableHeader(Context ctx, Writer writer) {
    	try {
			writer.write("<TR style=\"background-color:lightblue;\">");
			
			writer.write("<TD style=\"white-space: nowrap\">");
			writer.write("</TD>");
			writer.write("<TD style=\"white-space: nowrap\">");
			writer.write(ctx.getResources().getString(R.string.previewWord));
			writer.write("</TD>");
			
			writer.write("</TR>");

		} catch (IOException e) {
			Log.e("ElleVel", e.getMessage(), e);
            Utils.log2File(e.getMessage());
		}
    }
	
	private static void writeWifiTableHeader(Context ctx, Writer writer) {
    	try {
			writer.write("<TR style=\"background-color:lightblue;\">");
			
			writer.write("<TD style=\"white-space: nowrap\">");
			writer.write("</TD>");
			writer.write("<TD style=\"white-space: nowrap\">");
			writer.write(ctx.getResources().getString(R.string.previewWifiSsid));
			writer.write("</TD>");
			
			writer.write("<TD style=\"white-space: nowrap\">");
			writer.write(ctx.getResources().getString(R.string.previewWifiSecurity));
			writer.write("</TD>");
			
			writer.write("</TR>");

		} catch (IOException e) {
			Log.e("ElleVel", e.getMessage(), e);
            Utils.log2File(e.getMessage());
		}
    }
	
	/**
	 * The columns are a blank one, then the icon and the name. The rows from App.toHtml in
	 * generateAppsDataPreview must follow this order.
	 */
	private static void writeAppsTableHeader(Context ctx, Writer writer) {
    	try {
			writer.write("<TR style=\"background-color:lightblue;\">");
			
			writer.write("<TD style=\"white-space: nowrap\">");
			writer.write("</TD>");
			writer.write("<TD style=\"white-space: nowrap\">");
			writer.write(ctx.getResources().getString(R.string.previewAppIcon));
			writer.write("</TD>");
			writer.write("<TD style=\"white-space: nowrap\">");
			writer.write(ctx.getResources().getString(R.string.previewAppName));
			writer.write("</TD>");
			
			writer.write("</TR>");

		} catch (IOException e) {
			Log.e("ElleVel", e.getMessage(), e);
            Utils.log2File(e.getMessage());
		}
    }
	
	/**
	 * Returns working directory + separator + contacts.html. The separator is added only when the
	 * directory lacks it, so it is never doubled, for example "/sdcard/x/" and "/sdcard/x" both
	 * give "/sdcard/x/contacts.html".
	 */
	public static String geContactsPreviewFileName(Context ctx) {
    	
    	StringBuilder sb = new StringBuilder();
    	
    	String dir = getWorkingDirectoryFromPreferences(ctx);
    	sb.append(dir);
    	if (!sb.toString().endsWith(File.separator)) {
    		sb.append(File.separator);
    	}
    	sb.append("contacts.html");
    	
    	File f = new File(sb.toString());
    	// Missing parent folders and an empty file are created so callers can open the path right
    	// away. If creation fails it is only logged, and the path is still returned.
    	if (!f.exists()) {
    		new File(f.getParent()).mkdirs();
    		try {
    			f.createNewFile();
    		} catch (IOException e) {
    			Log.e("ElleVel", e.getMessage(), e);
    		}
    	}
    	return sb.toString();
    }
   
    /**
     * Same path rule as the contacts file, for calllog.html; a missing file is created empty.
     */
    public static String geCallsPreviewFileName(Context ctx) {
    	
    	StringBuilder sb = new StringBuilder();
    	
    	String dir = getWorkingDirectoryFromPreferences(ctx);
    	sb.append(dir);
    	if (!sb.toString().endsWith(File.separator)) {
    		sb.append(File.separator);
    	}
    	sb.append("calllog.html");
    	 
    	File f = new File(sb.toString());
    	if (!f.exists()) {
    		new File(f.getParent()).mkdirs();
    		try {
    			f.createNewFile();
    		} catch (IOException e) {
    			Log.e("ElleVel", e.getMessage(), e);
    		}
    	}
    	return sb.toString();
    }
    
    /**
     * Same path rule, for sms.html; a creation failure is only logged.
     */
    public static String geSmsPreviewFileName(Context ctx) {
    	
    	StringBuilder sb = new StringBuilder();
    	
    	String dir = getWorkingDirectoryFromPreferences(ctx);
    	sb.append(dir);
    	if (!sb.toString().endsWith(File.separator)) {
    		sb.append(File.separator);
    	}
    	sb.append("sms.html");
    	
       	File f = new File(sb.toString());
		if (!f.exists()) {
			new File(f.getParent()).mkdirs();
			try {
				f.createNewFile();
			} catch (IOException e) {
				Log.e("ElleVel", e.getMessage(), e);
			}
		}
    	return sb.toString();
    }
    
    /**
     * Same path rule, for calendar.html; a missing file is created empty.
     */
    public static String getCalendarPreviewFileName(Context ctx) {
    	
    	StringBuilder sb = new StringBuilder();
    	
    	String dir = getWorkingDirectoryFromPreferences(ctx);
    	sb.append(dir);
    	if (!sb.toString().endsWith(File.separator)) {
    		sb.append(File.separator);
    	}
    	sb.append("calendar.html");
    	
       	File f = new File(sb.toString());
		if (!f.exists()) {
			new File(f.getParent()).mkdirs();
			try {
				f.createNewFile();
			} catch (IOException e) {
				Log.e("ElleVel", e.getMessage(), e);
			}
		}
    	return sb.toString();
    }
    
    /**
     * Same path rule, for bookmarks.html; a missing file is created empty.
     */
    public static String getBookmarksPreviewFileName(Context ctx) {
    	
    	StringBuilder sb = new StringBuilder();
    	
    	String dir = getWorkingDirectoryFromPreferences(ctx);
    	sb.append(dir);
    	if (!sb.toString().endsWith(File.separator)) {
    		sb.append(File.separator);
    	}
    	sb.append("bookmarks.html");
    	
       	File f = new File(sb.toString());
		if (!f.exists()) {
			new File(f.getParent()).mkdirs();
			try {
				f.createNewFile();
			} catch (IOException e) {
				Log.e("ElleVel", e.getMessage(), e);
			}
		}
    	return sb.toString();
    }
    
    /**
     * Same path rule, for settings.html; it is kept apart from secure.html.
     */
    public static String getSettingsPreviewFileName(Context ctx) {
    	
    	StringBuilder sb = new StringBuilder();
    	
    	String dir = getWorkingDirectoryFromPreferences(ctx);
    	sb.append(dir);
    	if (!sb.toString().endsWith(File.separator)) {
    		sb.append(File.separator);
    	}
    	sb.append("settings.html");
    	
       	File f = new File(sb.toString());
		if (!f.exists()) {
			new File(f.getParent()).mkdirs();
			try {
				f.createNewFile();
			} catch (IOException e) {
				Log.e("ElleVel", e.getMessage(), e);
			}
		}
    	return sb.toString();
    }
    
    /**
     * Same path rule, for secure.html; a missing file is created empty.
     */
    public static String getSecureSettingsPreviewFileName(Context ctx) {
    	
    	StringBuilder sb = new StringBuilder();
    	
    	String dir = getWorkingDirectoryFromPreferences(ctx);
    	sb.append(dir);
    	if (!sb.toString().endsWith(File.separator)) {
    		sb.append(File.separator);
    	}
    	sb.append("secure.html");
    	
       	File f = new File(sb.toString());
		if (!f.exists()) {
			new File(f.getParent()).mkdirs();
			try {
				f.createNewFile();
			} catch (IOException e) {
				Log.e("ElleVel", e.getMessage(), e);
			}
		}
    	return sb.toString();
    }
    
    /**
     * Same path rule, for apns.html; a missing file is created empty.
     */
    public static String getApnsPreviewFileName(Context ctx) {
    	
    	StringBuilder sb = new StringBuilder();
    	
    	String dir = getWorkingDirectoryFromPreferences(ctx);
    	sb.append(dir);
    	if (!sb.toString().endsWith(File.separator)) {
    		sb.append(File.separator);
    	}
    	sb.append("apns.html");
    	
       	File f = new File(sb.toString());
		if (!f.exists()) {
			new File(f.getParent()).mkdirs();
			try {
				f.createNewFile();
			} catch (IOException e) {
				Log.e("ElleVel", e.getMessage(), e);
			}
		}
    	return sb.toString();
    }
    
    /**
     * Same path rule, for words.html; a missing file is created empty.
     */
    public static String getUserDictionaryPreviewFileName(Context ctx) {
    	
    	StringBuilder sb = new StringBuilder();
    	
    	String dir = getWorkingDirectoryFromPreferences(ctx);
    	sb.append(dir);
    	if (!sb.toString().endsWith(File.separator)) {
    		sb.append(File.separator);
    	}
    	sb.append("words.html");
    	
       	File f = new File(sb.toString());
		if (!f.exists()) {
			new File(f.getParent()).mkdirs();
			try {
				f.createNewFile();
			} catch (IOException e) {
				Log.e("ElleVel", e.getMessage(), e);
			}
		}
    	return sb.toString();
    }
    
    /**
     * Same path rule, for wifi.html; a missing file is created empty.
     */
    public static String getWifiPreviewFileName(Context ctx) {
    	
    	StringBuilder sb = new StringBuilder();
    	
    	String dir = getWorkingDirectoryFromPreferences(ctx);
    	sb.append(dir);
    	if (!sb.toString().endsWith(File.separator)) {
    		sb.append(File.separator);
    	}
    	sb.append("wifi.html");
    	
       	File f = new File(sb.toString());
		if (!f.exists()) {
			new File(f.getParent()).mkdirs();
			try {
				f.createNewFile();
			} catch (IOException e) {
				Log.e("ElleVel", e.getMessage(), e);
			}
		}
    	return sb.toString();
    }
    
    /**
     * Same path rule, for appsData.html. An existing file is left untouched, so its old contents
     * remain until a writer replaces them.
     */
    public static String getAppsDataPreviewFileName(Context ctx) {
    	StringBuilder sb = new StringBuilder();
    	
    	String dir = getWorkingDirectoryFromPreferences(ctx);
    	sb.append(dir);
    	if (!sb.toString().endsWith(File.separator)) {
    		sb.append(File.separator);
    	}
    	sb.append("appsData.html");
    	
       	File f = new File(sb.toString());
		if (!f.exists()) {
			new File(f.getParent()).mkdirs();
			try {
				f.createNewFile();
			} catch (IOException e) {
				Log.e("ElleVel", e.getMessage(), e);
			}
		}
    	return sb.toString();
    }
}
