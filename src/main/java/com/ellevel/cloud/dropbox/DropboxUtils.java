/*
 * Wraps a Dropbox client for the app. Each instance reads a stored access token pair from the
 * app's shared preferences, builds a session and client from it, and then uploads backup, app and
 * app-data files, lists the remote root, filters and sorts listings, and downloads entries. Each
 * upload method returns true only when no error message was set, and a successful backup upload
 * also updates counters in the same preferences. The two sync methods fetch a remote folder's
 * metadata, turn it into a FileInfo list through listRemoteFolder, and upload each local file that
 * is missing remotely or has zero bytes there. An instance is created from either an Activity or a
 * Service, which supplies the preferences.
 */
package com.ellevel.cloud.dropbox;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.ellevel.R;
import com.ellevel.utils.FileInfo;
import com.ellevel.utils.Utils;
import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.exception.DropboxFileSizeException;
import com.dropbox.client2.exception.DropboxIOException;
import com.dropbox.client2.exception.DropboxParseException;
import com.dropbox.client2.exception.DropboxPartialFileException;
import com.dropbox.client2.exception.DropboxServerException;
import com.dropbox.client2.exception.DropboxUnlinkedException;
import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;
import com.dropbox.client2.session.Session;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Class with common methods for dropbox operations.
 * 
 */
public class DropboxUtils {

	/**
	 * With app-folder access the remote paths used below, including "" for the root and "/apps",
	 * resolve inside the app's own folder.
	 */
	public static final Session.AccessType ACCESS_TYPE = Session.AccessType.APP_FOLDER;
	/**
	 * Preference names under which storeKeys saves the token pair and from which getKeys reads it
	 * and clearKeys removes it.
	 */
	public static final String ACCESS_KEY_NAME = "ACCESS_KEY";
	public static final String ACCESS_SECRET_NAME = "ACCESS_SECRET";

	/**
	 * Remote subfolder names, used without a leading slash in upload paths and with one in
	 * metadata lookups.
	 */
	public static final String APPS = "apps";
	public static final String APPS_DATA = "appsData";

	/**
	 * Passed to AppKeyPair in buildSession for every session built.
	 */
	private static String appKey = "YOUR_DROPBOX_APP_KEY";
	private static String appSecret = "YOUR_DROPBOX_APP_SECRET";

	private SharedPreferences sharedPreferences;
	/**
	 * Built once in a constructor from buildSession; replacing it through setmApi changes the
	 * client used by every later call.
	 */
	private DropboxAPI<AndroidAuthSession> mApi;

	/**
	 * Only one of activity and service is set, depending on the constructor used; the other stays
	 * null.
	 */
	private Activity activity;
	private Service service;

	public DropboxUtils(final Activity activity) {
		super();
		this.activity = activity;

		// Must be assigned before buildSession runs, because buildSession reads the stored token
		// through getKeys.
		sharedPreferences = Utils.getSharedPreferences(activity);

		final AndroidAuthSession session = buildSession();
		mApi = new DropboxAPI<AndroidAuthSession>(session);
	}

	public DropboxUtils(final Service service) {
		super();
		this.service = service;

		sharedPreferences = Utils.getSharedPreferences(service);

		final AndroidAuthSession session = buildSession();
		mApi = new DropboxAPI<AndroidAuthSession>(session);
	}

	/**
	 * Returns the stored access key and secret, or null if either is missing.
	 */
	private String[] getKeys() {
		String[] ret = null;
		final String key = sharedPreferences.getString(ACCESS_KEY_NAME, null);
		final String secret = sharedPreferences.getString(ACCESS_SECRET_NAME,
				null);

		// Both parts must be present; a half-stored pair counts as no token, so buildSession falls
		// back to a session without one.
		if ((key != null) && (secret != null)) {
			ret = new String[2];
			ret[0] = key;
			ret[1] = secret;
		}

		return ret;
	}

	/**
	 * 
	 * @param key
	 * @param secret
	 */
	public void storeKeys(final String key, final String secret) {
		// Only the preferences are written; the session already held by mApi is not rebuilt here,
		// so the pair takes effect in sessions built afterward.
		final SharedPreferences.Editor edit = sharedPreferences.edit();
		edit.putString(ACCESS_KEY_NAME, key);
		edit.putString(ACCESS_SECRET_NAME, secret);

		edit.commit();
	}

	public void clearKeys() {

		final SharedPreferences.Editor edit = sharedPreferences.edit();
		// Only the two keys: these preferences hold every other app setting too.
		edit.remove(ACCESS_KEY_NAME);
		edit.remove(ACCESS_SECRET_NAME);

		edit.commit();
	}

	/**
	 * Builds an auth session, using the stored access token if there is one.
	 */
	public AndroidAuthSession buildSession() {
		final AppKeyPair appKeyPair = new AppKeyPair(appKey, appSecret);
		AndroidAuthSession session;

		final String[] stored = getKeys();
		// With a stored pair the session is created with that access token; otherwise it carries
		// only the app key pair and access type.
		if (stored != null) {
			final AccessTokenPair accessToken = new AccessTokenPair(stored[0],
					stored[1]);
			session = new AndroidAuthSession(appKeyPair, ACCESS_TYPE,
					accessToken);
		} else {
			session = new AndroidAuthSession(appKeyPair, ACCESS_TYPE);
		}

		return session;
	}

	/**
	 * uploads backup file to dropbox
	 * 
	 * @param fileName
	 */
	public boolean saveFileToDropbox(final String fileName) {
		// Serves as the result: it stays null on success, and the method returns true only if it
		// is still empty at the end.
		String mErrorMsg = null;

		try {

			final File mFile = new File(fileName);

			final FileInputStream fis = new FileInputStream(mFile);
			final DropboxAPI.Entry newEntry;
			try {
				// Remote name is the path from the first "backup_" onward, e.g.
				// "/data/files/backup_a.zip" gives "backup_a.zip"; a path without "backup_" makes
				// indexOf return -1, substring throws, and the outer catch yields false.
				final String shortName = fileName.substring(fileName
						.indexOf("backup_"));

				// Overwrite replaces any remote file of the same name; the finally block closes
				// the stream whether the upload returns or throws.
				newEntry = mApi.putFileOverwrite(shortName,
						fis, mFile.length(), null);
			} finally {
				fis.close();
			}

			// A reported size of zero bytes is treated as a failed upload.
			if ((newEntry == null) || (newEntry.bytes == 0)) {
				Utils.log2File("Uploaded to dropbox failed: "
						+ newEntry.fileName());
				mErrorMsg = activity.getResources().getString(
						R.string.dropboxError);
			} else {
				Utils.log2File("Uploaded to dropbox: " + newEntry.fileName());
			}

		} catch (final Exception e) {
			// File-not-found, network and authentication failures all end here and produce the
			// same generic message, so the method returns false.
			Utils.log2File(e);
			Log.e("ElleVel", e.getMessage(), e);
			if (activity != null) {
				mErrorMsg = activity.getResources().getString(R.string.unknownError);
			}

			if (service != null) {
				mErrorMsg = service.getResources().getString(
						R.string.unknownError);
			}
		}

		// count successful uploads and update the safety level
		if (StringUtils.isEmpty(mErrorMsg)) {
			// After the increment
			// a non-negative stored count is at least 1, so the level is 2 when
			// Utils.isBackupsNoSafe accepts it and 1 otherwise.
			int backupsNo = Utils.getPreferenceIntValue(sharedPreferences,
					"dropbox_backups_no", 0);
			backupsNo++;
			Utils.setPreferenceIntValue(sharedPreferences,
					"dropbox_backups_no", backupsNo);

			if (Utils.isBackupsNoSafe(backupsNo)) {
				Utils.setPreferenceIntValue(sharedPreferences,
						"safety_Level", 2);
			} else if (backupsNo > 0) {
				Utils.setPreferenceIntValue(sharedPreferences,
						"safety_Level", 1);
			}
		}
		
		return StringUtils.isEmpty(mErrorMsg);
	}

	/**
	 * uploads application file to dropbox
	 * 
	 * @param fileName
	 * @param overwrite
	 */
	public boolean saveAppToDropbox(final String fileName,
			final boolean overwrite) {
		String mErrorMsg = null;

		try {

			final File mFile = new File(fileName);
			final FileInputStream fis = new FileInputStream(mFile);
			// Remote name is the last path segment, e.g. "/x/apps/a.bin" becomes "a.bin", stored
			// as "apps/a.bin".
			final String shortName = fileName.substring(fileName
					.lastIndexOf("/") + 1);
			DropboxAPI.Entry newEntry = null;
			try {
				// Overwrite selects putFileOverwrite; otherwise putFile is called with a null
				// parent revision and no progress listener.
				if (overwrite) {
					newEntry = mApi.putFileOverwrite(APPS + "/" + shortName, fis,
							mFile.length(), null);
				} else {
					newEntry = mApi.putFile(APPS + "/" + shortName, fis,
							mFile.length(), null, null);
				}
			} finally {
				fis.close();
			}

			if ((newEntry == null) || (newEntry.bytes == 0)) {
				Utils.log2File("Uploaded apps to dropbox failed: "
						+ newEntry.fileName());
				mErrorMsg = activity.getResources().getString(
						R.string.dropboxError);
			} else {
				Utils.log2File("Uploaded app to dropbox: " + fileName + " entry: "
						+ newEntry.fileName());
			}

		} catch (final Exception e) {
			Utils.log2File(e);
			Log.e("ElleVel", e.getMessage(), e);
			if (activity != null) {
				mErrorMsg = activity.getResources().getString(R.string.unknownError);
			}

			if (service != null) {
				mErrorMsg = service.getResources().getString(
						R.string.unknownError);
			}
		}

		return StringUtils.isEmpty(mErrorMsg);
	}

	/**
	 * uploads application data file to dropbox
	 * 
	 * @param fileName
	 * @param overwrite
	 */
	public boolean saveAppDataToDropbox(final String fileName,
			final boolean overwrite) {
		String mErrorMsg = null;

		try {

			final File mFile = new File(fileName);
			final FileInputStream fis = new FileInputStream(mFile);
			// Named the same way as in saveAppToDropbox, but stored under the appsData folder.
			final String shortName = fileName.substring(fileName
					.lastIndexOf("/") + 1);
			DropboxAPI.Entry newEntry = null;
			try {
				if (overwrite) {
					newEntry = mApi.putFileOverwrite(APPS_DATA + "/" + shortName, fis,
							mFile.length(), null);
				} else {
					newEntry = mApi.putFile(APPS_DATA + "/" + shortName, fis,
							mFile.length(), null, null);
				}
			} finally {
				fis.close();
			}

			if ((newEntry == null) || (newEntry.bytes == 0)) {
				Utils.log2File("Uploaded apps data to dropbox failed: "
						+ newEntry.fileName());
				mErrorMsg = activity.getResources().getString(
						R.string.dropboxError);
			} else {
				Utils.log2File("Uploaded apps data to dropbox: " + newEntry.fileName());
			}

		} catch (final Exception e) {
			Utils.log2File(e);
			Log.e("ElleVel", e.getMessage(), e);
			if (activity != null) {
				mErrorMsg = activity.getResources().getString(R.string.unknownError);
			}

			if (service != null) {
				mErrorMsg = service.getResources().getString(
						R.string.unknownError);
			}
		}

		return StringUtils.isEmpty(mErrorMsg);
	}

	/**
	 * 
	 * makes sure that all app files are uploaded to dropbox
	 * 
	 * @param context
	 */
	public void uploadSyncApps(Context context) {
		Utils.log2File("sync apps");

		String appDirectory = Utils.getAppsDirectory(context);

		File[] fileList = new File(appDirectory).listFiles();

		if (fileList != null) {
			DropboxAPI.Entry appsDirectoryEntry = null;
			try {
				// Fetches up to 1000 entries with their contents; on failure the entry stays null,
				// listRemoteFolder returns an empty list, and every local file gets uploaded.
				appsDirectoryEntry = mApi.metadata("/" + APPS, 1000, null,
						true, null);
			} catch (Exception e) {
				Utils.log2File(e);
			}

			ArrayList<FileInfo> appsList = listRemoteFolder(appsDirectoryEntry);

			// Directories are skipped; each file is checked on its own, and upload results are not
			// checked, so a failed upload does not stop the loop.
			for (File file : fileList) {
				boolean fileExists = false;

				if (file.isFile()) {
					FileInfo local = new FileInfo(file.getName(), 0L);
					// A match found through FileInfo's equals counts as present only when the
					// remote size is above zero; no match or a zero-size match leads to an upload.
					if (appsList.contains(local)) {
						if (appsList.get(appsList.indexOf(local)).getSize() > 0L) {
							fileExists = true;
						} else {
							fileExists = false;
						}
					}
					if (!fileExists) {
						// The path is joined without a separator, so the directory string must end
						// in "/". A zero-byte remote copy is overwritten.
						saveAppToDropbox(appDirectory + file.getName(), true);
					}
				}
			}
		}
	}

	/**
	 * makes sure that all AppsData files are uploaded to dropbox
	 * 
	 * @param context
	 */
	public void uploadSyncAppsData(Context context) {
		Utils.log2File("sync apps data");

		String appDataDirectory = Utils.getAppsDataDirectory(context);

		File[] fileList = new File(appDataDirectory).listFiles();

		if (fileList != null) {
			DropboxAPI.Entry appsDataDirectoryEntry = null;
			try {
				// As with the apps folder, a failed lookup leaves the entry null and makes every
				// local data file upload.
				appsDataDirectoryEntry = mApi.metadata("/" + APPS_DATA, 1000, null,
						true, null);
			} catch (Exception e) {
				Utils.log2File(e);
			}

			ArrayList<FileInfo> appsDataList = listRemoteFolder(appsDataDirectoryEntry);

			for (File file : fileList) {
				boolean fileExists = false;

				if (file.isFile()) {
					FileInfo local = new FileInfo(file.getName(), 0L);
					if (appsDataList.contains(local)) {
						if (appsDataList.get(appsDataList.indexOf(local)).getSize() > 0L) {
							fileExists = true;
						} else {
							fileExists = false;
						}
					}
					if (!fileExists) {
						// Like app files, data files are uploaded with overwrite.
						saveAppDataToDropbox(appDataDirectory + file.getName(), true);
					}
				}
			}
		}
	}

	/**
	 * Querying remote directory current folder content
	 * @return
	 */
	public List<DropboxAPI.Entry> listFiles() {

		try {
			// Lists the app-folder root with up to 1000 entries; any failure or a null metadata
			// result makes the method return null, so callers must handle null.
			final DropboxAPI.Entry dropboxDirectoryEntry = mApi.metadata("", 1000,
					null, true, null);
			if ((dropboxDirectoryEntry != null)) {
				return dropboxDirectoryEntry.contents;
			}
		} catch (final Exception e) {
			Utils.log2File(e);
			Log.e("ElleVel", e.getMessage(), e);
		}

		return null;
	}

	public synchronized void sortEntries(List<DropboxAPI.Entry> list) {
		if (list != null) {
			final List<DropboxAPI.Entry> validEntries = new ArrayList<DropboxAPI.Entry>();
			for (final DropboxAPI.Entry entry : list) {
				// Names shorter than 7 characters are dropped so substring(7) in the comparator
				// cannot throw; "backup_" itself, with exactly 7 characters, passes and yields "".
				if (StringUtils.isNotEmpty(entry.fileName()) && (entry.fileName().length() >= 7)) {
					validEntries.add(entry);
				}
			}
			
			list.clear();
			// sort by the date following the 7-character file prefix, newest first
			list.addAll(validEntries);
			Collections.sort(list, new Comparator<DropboxAPI.Entry>() {
				// parse reads a date from the start of the remainder and ignores trailing text
				// such as a file extension; text that does not begin with that pattern fails to
				// parse.
				SimpleDateFormat format = new SimpleDateFormat(
						"yyyy-MM-dd-HH-mm-ss");

				@Override
				public int compare(DropboxAPI.Entry e1, DropboxAPI.Entry e2) {
					Date date1 = null;
					Date date2 = null;
					try {
						date1 = format.parse(e1.fileName().substring(7));
					} catch (ParseException e) {
					}
					try {
						date2 = format.parse(e2.fileName().substring(7));
					} catch (ParseException e) {

					}

					if (date1 == null || date2 == null) {
						// Unparsable names sort as older: if only date1 is null the result is 0 -
						// 1 = -1, so e1 comes first in ascending order, and two unparsable names
						// compare equal.
						return (date1 == null ? 0 : 1) - (date2 == null ? 0 : 1);
					}
					return date1.compareTo(date2);
				}
			});
			// Reversing the ascending order moves unparsable names to the end and also flips the
			// relative order of entries that compare equal.
			Collections.reverse(list);
		}
	}

	/**
	 * Keeps names starting with "backup_" in input order; an entry whose name lookup throws is
	 * skipped, but dropboxFiles itself must not be null.
	 */
	public static List<String> getBackupsFileNames(
			final List<DropboxAPI.Entry> dropboxFiles) {
		final List<String> items = new ArrayList<String>();

		for (final DropboxAPI.Entry entry : dropboxFiles) {
			try {
				if (entry.fileName().startsWith("backup_")) {
					items.add(entry.fileName());
				}
			} catch (final Exception e) {
			}
		}
		return items;
	}

	/**
	 * 
	 * @param fileName
	 * @return
	 */
	public static DropboxAPI.Entry findInFiles(final String fileName,
			final List<DropboxAPI.Entry> dropboxFiles) {

		// Returns the first entry whose name matches exactly, case-sensitive, or null when none
		// matches or the list is null.
		if (dropboxFiles != null) {
			for (final DropboxAPI.Entry f : dropboxFiles) {
				if (f.fileName().equals(fileName)) {
					return f;
				}
			}
		}
		return null;
	}

	/**
	 * downloads file on dropboxentry to localFileName
	 * @param entry
	 * @param localFileName
	 */
	public boolean downloadFile(DropboxAPI.Entry entry,
			final String localFileName) {

		// A null entry returns false at once; otherwise true comes only after getFile completes,
		// and each exception listed below yields false.
		if (entry != null) {
			FileOutputStream outputStream = null;

			try {
				final File file = new File(localFileName);
				// createNewFile creates an empty file if none exists, and FileOutputStream then
				// truncates any existing content, so a failed download can leave an empty or
				// partial local file.
				file.createNewFile();
				outputStream = new FileOutputStream(file);

				// Fetches by the entry's bare file name, so it resolves at the app-folder root;
				// the null revision requests the latest version.
				mApi.getFile(entry.fileName(), null, outputStream, null);

				return true;
			} catch (final DropboxUnlinkedException e) {
				// User has unlinked
			} catch (final DropboxFileSizeException e) {
			} catch (final DropboxPartialFileException e) {
				// We canceled the operation, ignore
			} catch (final DropboxServerException e) {
				// Server-side errors are ignored
			} catch (final DropboxIOException e) {
			} catch (final DropboxParseException e) {
			} catch (final DropboxException e) {
			} catch (final FileNotFoundException e) {
				// local I/O problem
			} catch (final IOException e) {
				// local I/O problem
			} finally {
				// Runs after both success and failure; a close error is ignored and does not
				// change the returned value.
				if (outputStream != null) {
					try {
						outputStream.close();
					} catch (final IOException e) {
					}
				}
			}
		}

		return false;
	}

	/**
	 * Returns the files (not directories) in the given remote folder
	 * 
	 * @param remoteEntryFolder
	 *            Entry of the remote folder, may be null
	 * @return File list with information
	 */
	private ArrayList<FileInfo> listRemoteFolder(
			DropboxAPI.Entry remoteEntryFolder) {
		FileInfo tmpFI;
		ArrayList<FileInfo> lst = new ArrayList<FileInfo>();

		// Stage all entries into a FileInfo list
		if (remoteEntryFolder != null) {
			for (DropboxAPI.Entry drbEntry : remoteEntryFolder.contents) {
				// Subfolders are skipped; each file keeps its name and remote byte size, which the
				// sync methods test against zero.
				if (!drbEntry.isDir) {
					tmpFI = new FileInfo(drbEntry.fileName(), drbEntry.bytes);
					lst.add(tmpFI);
				}
			}
		}
		return lst;
	}

	public DropboxAPI<AndroidAuthSession> getmApi() {
		return mApi;
	}

	/**
	 * Every later upload, listing and download goes through the client set here.
	 */
	public void setmApi(DropboxAPI<AndroidAuthSession> mApi) {
		this.mApi = mApi;
	}

	public int getBackupsAmount() {
		int result =0;

		// Counts root entries whose names start with "backup_"; a failed listing or any exception
		// gives 0, which looks the same as having no backups.
		try {
			List<DropboxAPI.Entry> files = listFiles();
			if (files != null) {
				List<String> backupFileNames = DropboxUtils.getBackupsFileNames(files);
				result = backupFileNames.size();
			}
		}catch (Exception e){
		}

		return result;
	}
}
