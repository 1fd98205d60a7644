package com.ellevel.utils;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.ellevel.R;
import com.ellevel.gui.BYMApplication;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.io.ZipInputStream;
import net.lingala.zip4j.model.FileHeader;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

/**
 * Static helpers for locating and creating the backup working directories, copying files, and
 * building, checking and unpacking backup archives.
 */
public class Utils {

	/**
	 * @param path
	 *            the path to check
	 * @param availableStorages
	 *            all storage available
	 * @return true if the path is contained on an sd card
	 */
	public static boolean isDirectoryOnSdCard(String path, List<StorageUtils.StorageInfo> availableStorages) {

		boolean res = false;
		for (StorageUtils.StorageInfo storage : availableStorages) {

			// This is a substring test, not a prefix test. A storage at "/storage/sdcard1" matches
			// any path containing that text, and only writable, non-internal storages count.
			if (!storage.internal && !storage.readonly && path.contains(storage.path)) {
				return true;
			}
		}

		return res;
	}

	public static boolean isSdCardAvailable(List<StorageUtils.StorageInfo> availableStorages) {
		boolean res = false;
		for (StorageUtils.StorageInfo storage : availableStorages) {

			// True as soon as one storage is neither internal nor read-only. An empty list gives
			// false.
			if (!storage.internal && !storage.readonly) {
				return true;
			}
		}
		return res;
	}

	/**
	 * copy a directory recursively
	 *
	 * @param src
	 *            source dir path
	 * @param dest
	 *            destination dir path
	 */
	private static void copyDirRec(String src, String dest) {

		File f = new File(src);
		// listFiles returns null when src is not a directory or cannot be read, and then nothing
		// is copied.
		File[] list = f.listFiles();
		if (list != null) {
			for (File file : list) {
				if (file.isFile()) {
					copyFile(src + File.separator + file.getName(), dest + File.separator + file.getName());
				} else if (file.isDirectory()) {
					// The target subdirectory is created before recursing so that copyFile calls
					// inside it have a parent to write into.
					if (!fileExists(dest + File.separator + file.getName())) {
						createDirectory(dest + File.separator + file.getName());
					}
					copyDirRec(src + File.separator + file.getName(), dest + File.separator + file.getName());
				}
			}
		}

	}

	/**
	 * copy a file
	 * @param in source file to copy
	 * @param out destination file
	 */
	private static void copyFile(String in, String out) {

		InputStream inStream = null;
		OutputStream outStream = null;

		try {

			inStream = new FileInputStream(in);
			outStream = new FileOutputStream(out);

			byte[] buffer = new byte[1024];

			int length;
			// Copies in 1 KB chunks until read reports end of stream.
			while ((length = inStream.read(buffer)) > 0) {
				outStream.write(buffer, 0, length);
			}
		} catch (Exception e) {
			// Errors are logged and swallowed, so a failed copy can leave a partial or missing
			// destination with no signal to the caller.
			log2File(e);

		} finally {
			try {
				if (inStream != null) {
					inStream.close();
				}
				if (outStream != null) {
					outStream.close();
				}
			} catch (IOException e) {
				log2File(e);
			}
		}
	}

	public static boolean workingDirectoryNotKitkatExists(String sdCardDir) {

		StringBuilder workingDir = new StringBuilder();

		workingDir.append(sdCardDir);
		// The separator is added only when missing, so "/mnt/sdcard" and "/mnt/sdcard/" both give
		// "/mnt/sdcard/ElleVel/".
		if (!sdCardDir.endsWith(File.separator)) {
			workingDir.append(File.separator);
		}

		workingDir.append("ElleVel");
		workingDir.append(File.separator);
		return fileExists(workingDir.toString());

	}

	public static String getWorkingDirectoryInStorageNotKitakt(String storagePath) {
		StringBuilder workingDir = new StringBuilder();

		workingDir.append(storagePath);
		if (!storagePath.endsWith(File.separator)) {
			workingDir.append(File.separator);
		}

		workingDir.append("ElleVel");
		workingDir.append(File.separator);

		return workingDir.toString();
	}

	public static boolean containsBackups(String workingDirectory) {

		try {
			File f2 = new File(workingDirectory);
			File[] files = f2.listFiles();
			if (files != null) {
				for (int i = 0; i < files.length; i++) {

					File file = files[i];
					if (file.isDirectory()) {
						continue;
					}
					// Only regular files whose names start with "backup_" count. Subdirectories
					// are ignored, and an unreadable directory gives false.
					if (file.getName().startsWith("backup_")) {
						return true;
					}
				}
			}
		} catch (Exception e) {
			log2File(e);
		}

		return false;
	}

	private static String getWorkingDirectory(Context myContext) {

		String directory = detectWorkingDirectory(myContext);
		if (!fileExists(directory)) {
			createDirectory(directory);
		}
		return directory;
	}

	/**
	 * @param sdCardDir
	 *            the sd card
	 * @return true if com.ellevel exists on the given sdCardDir
	 */
	public static boolean workingDirectoryKitkatOldExists(String sdCardDir) {
		StringBuilder workingDir = new StringBuilder();

		workingDir.append(sdCardDir);
		if (!sdCardDir.endsWith(File.separator)) {
			workingDir.append(File.separator);
		}
		workingDir.append("com.ellevel");
		workingDir.append(File.separator);

		return fileExists(workingDir.toString());
	}

	/**
	 * @param sdCardDir the sd card
	 * @return true if workingDirectory exist for current android version
	 */
	public static boolean workingDirectoryExists(String sdCardDir) {
		StringBuilder workingDir = new StringBuilder();

		workingDir.append(sdCardDir);
		if (!sdCardDir.endsWith(File.separator)) {
			workingDir.append(File.separator);
		}
		// From KitKat on, the app-specific folder under Android/data is used instead of the
		// top-level "ElleVel" folder.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			workingDir.append("Android/data/com.ellevel");
		} else {
			workingDir.append("ElleVel");
		}
		workingDir.append(File.separator);

		return fileExists(workingDir.toString());
	}

	public static String getWorkingDirectoryKitkatOldInStorage(String storagePath) {
		StringBuilder workingDir = new StringBuilder();

		workingDir.append(storagePath);
		if (!storagePath.endsWith(File.separator)) {
			workingDir.append(File.separator);
		}

		workingDir.append("com.ellevel");
		workingDir.append(File.separator);

		return workingDir.toString();
	}

	public static String getWorkingDirectoryInStorage(String storagePath) {

		StringBuilder workingDir = new StringBuilder();

		workingDir.append(storagePath);
		if (!storagePath.endsWith(File.separator)) {
			workingDir.append(File.separator);
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			workingDir.append("Android/data/com.ellevel");
		} else {
			workingDir.append("ElleVel");
		}

		workingDir.append(File.separator);

		return workingDir.toString();
	}

	public static String getWorkingDirectoryFromPreferences(Context myContext) {

		SharedPreferences prefs = getSharedPreferences(myContext);
		String sdcard = getAppCatalog(prefs);

		// Falls back when the stored catalog is null or empty. Only that fallback directory is
		// created here; a stored path is returned as is.
		if (!org.apache.commons.lang.StringUtils.isNotEmpty(sdcard)) {
			sdcard = getWorkingDirectory(myContext);
		}

		return sdcard;
	}

	public static String getAttachmentsDirectory(Context myContext) {

		String dir = getWorkingDirectoryFromPreferences(myContext);

		StringBuilder attachmentDir = new StringBuilder();

		attachmentDir.append(dir);
		if (!dir.endsWith(File.separator)) {
			attachmentDir.append(File.separator);
		}

		attachmentDir.append("attachments");
		attachmentDir.append(File.separator);

		File outputFileDir = new File(attachmentDir.toString());
		// The mkdirs result is not checked, so the path is returned even if the directory could
		// not be created.
		outputFileDir.mkdirs();

		return attachmentDir.toString();
	}

	public static String getAppsDirectory(Context myContext) {

		String dir = getWorkingDirectoryFromPreferences(myContext);

		StringBuilder appsDir = new StringBuilder();

		appsDir.append(dir);
		if (!dir.endsWith(File.separator)) {
			appsDir.append(File.separator);
		}

		appsDir.append("applications");
		appsDir.append(File.separator);

		File outputFileDir = new File(appsDir.toString());
		outputFileDir.mkdirs();

		return appsDir.toString();
	}

	public static String getAppsDataDirectory(Context myContext) {

		String dir = getWorkingDirectoryFromPreferences(myContext);

		StringBuilder appsDir = new StringBuilder();

		appsDir.append(dir);
		if (!dir.endsWith(File.separator)) {
			appsDir.append(File.separator);
		}

		appsDir.append("applications/data");
		appsDir.append(File.separator);

		File outputFileDir = new File(appsDir.toString());
		outputFileDir.mkdirs();

		return appsDir.toString();
	}

	@SuppressLint("NewApi")
	public static String getCacheDir(Context context) {
		File f = context.getCacheDir();
		// The external cache is tried only when the internal one is null. The result can still be
		// null.
		if (f == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
			f = context.getExternalCacheDir();
		}
		return f == null ? null : f.getAbsolutePath();
	}

	/**
	 * @param myContext
	 *            the context
	 * @param files
	 *            the files to zip
	 */
	@Deprecated
	public static void zipFiles(Context myContext, String[] files) {

		try {
			final int BUFFER = 2048;

			File f = new File(getBackupFileName(myContext));
			f.createNewFile();
			FileOutputStream dest = new FileOutputStream(f);

			ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(dest));
			byte data[] = new byte[BUFFER];

			for (int i = 0; i < files.length; i++) {
				// Null or empty names are skipped rather than failing the whole archive.
				if (files[i] == null || files[i].length() == 0) {
					continue;
				}
				FileInputStream fi = new FileInputStream(files[i]);
				BufferedInputStream origin = new BufferedInputStream(fi, BUFFER);

				// The entry gets only the base name, for example "/a/b/c.txt" becomes "c.txt".
				ZipEntry entry = new ZipEntry(files[i].substring(files[i].lastIndexOf(File.separator) + 1));

				out.putNextEntry(entry);
				int count;

				while ((count = origin.read(data, 0, BUFFER)) != -1) {
					out.write(data, 0, count);
				}
				origin.close();
				// Each source is deleted right after its data is written into the archive.
				deleteBackupFile(files[i], myContext);
			}

			out.close();
		} catch (Exception e) {
			Log.e("zipFiles", e.getMessage(), e);
		}

	}

	/**
	 * @param myContext
	 *            the context
	 * @param filesToZip
	 *            the paths of the files to zip
	 * @param handler
	 *            the handler notified before and after zipping
	 * @return the zipped file path if ok else empty string
	 */
	public static String zipFiles(final Context myContext, final List<String> filesToZip, Handler handler) {

		// The handler gets "total" before zipping and "max" after, both with 0, whatever the
		// outcome.
		sendMessage(handler, "total", 0);
		String ret = zipFilesZip4j(myContext, filesToZip);
		sendMessage(handler, "max", 0);
		return ret;
	}

	/**
	 * @param myContext
	 *            the context
	 * @param fileNamesToZip
	 *            the paths of the files to zip
	 * @return the zipped file path if ok else empty string
	 */
	public static synchronized String zipFilesZip4j(final Context myContext, final List<String> fileNamesToZip) {
		log2File("zipFilesZip4j");

		// Works on a copy so the caller's list is left unchanged.
		List<String> fileNamesToZipCopy = new ArrayList<String>(fileNamesToZip);
		// deal with attachments
		Set<String> files2Zip = new HashSet<String>();
		for (String fileName : fileNamesToZipCopy) {
			if (org.apache.commons.lang.StringUtils.isNotEmpty(fileName)) {
				if (fileName.startsWith("file://")) {
					files2Zip.add(getAttachmentsDirectory(myContext)
							+ fileName.substring("file://".length()));
				} else {
					files2Zip.add(fileName);
				}
			}
		}
		fileNamesToZipCopy.clear();
		fileNamesToZipCopy.addAll(files2Zip);
		String ret = "";
		List<File> files = new ArrayList<File>();
		for (String file2Zip : fileNamesToZipCopy) {
			files.add(new File(file2Zip));
		}
		try {
			SharedPreferences prefs = getDefaultSharedPreferences(myContext);
			ret = getBackupFileName(myContext);
			ZipFile zipFile = new ZipFile(ret);
			ZipParameters parameters = new ZipParameters();
			parameters.setCompressionMethod(Zip4jConstants.COMP_DEFLATE);
			parameters.setCompressionLevel(Zip4jConstants.DEFLATE_LEVEL_NORMAL);
			// Encryption is applied only when the flag is on and a non-empty password is stored.
			if (getPreferenceBooleanValue(prefs, "encrypt_backups", false)
					&& org.apache.commons.lang.StringUtils.isNotEmpty(getPreferenceValue(prefs, "encrypt_password"))) {
				parameters.setEncryptFiles(true);
				parameters.setEncryptionMethod(Zip4jConstants.ENC_METHOD_AES);
				// Strength "192" or "256" selects that key size. Any other value, including none,
				// gives 128.
				if ("192".equals(getPreferenceValue(prefs, "encrypt_strenght"))) {
					parameters.setAesKeyStrength(Zip4jConstants.AES_STRENGTH_192);
				} else if ("256".equals(getPreferenceValue(prefs, "encrypt_strenght"))) {
					parameters.setAesKeyStrength(Zip4jConstants.AES_STRENGTH_256);
				} else {
					parameters.setAesKeyStrength(Zip4jConstants.AES_STRENGTH_128);
				}
				parameters.setPassword(getPreferenceValue(prefs, "encrypt_password"));
			}
			// The cast holds only because files is built as an ArrayList above.
			zipFile.addFiles((ArrayList<File>) files, parameters);
		} catch (Exception e) {
			Log.e("zipFiles", e.getMessage(), e);
			log2File("ElleVel", e);
			ret = "";
		} finally {
			// Every source file is deleted whether or not the archive was written.
			List<String> filesToDelete = new ArrayList<String>(fileNamesToZipCopy);
			for (String fileToDelete : filesToDelete) {
				deleteFile(fileToDelete);
			}
		}
		// A missing or zero-length archive is reported as failure by returning "".
		if (!isFileSizeOK(ret)) {
			ret = "";
		}
		return ret;
	}

	/**
	 * @param fileName
	 *            the file name
	 * @return true if the file size is > 0
	 */
	public static boolean isFileSizeOK(String fileName) {
		File f = new File(fileName);
		// File.length is 0 for a nonexistent file, so a missing file also fails this check.
		return f != null && f.length() > 0L;
	}

	/**
	 * @param ret
	 *            the path to the backup file
	 * @return true if the verification is ok
	 */
	public static boolean verifyBackupFileZip4j(String ret) {

		boolean result = true;
		ZipInputStream is = null;
		try {
			// Only the archive's header list is read. Entry contents are not decompressed or
			// checked.
			ZipFile zipFile = new ZipFile(ret);
			@SuppressWarnings("unused")
			List<?> fileHeaderList = zipFile.getFileHeaders();
		} catch (ZipException e) {
			result = false;
			Log.e("ElleVel", e.getMessage(), e);
			log2File("verifyBackupFileZip4j error: " + ret);
			log2File(e.getMessage());
		} finally {
			try {
				if (is != null) {
					is.close();
				}
			} catch (IOException e) {
				Log.e("ElleVel", e.getMessage(), e);
				log2File(e.getMessage());
			}
		}
		return result;
	}

	/**
	 * Unzip the first entry of a file into the attachments directory.
	 *
	 * @param fileName
	 *            zip file name
	 * @param activity
	 *            the activity used to show error dialogs
	 * @return the unzipped file path or null if the archive could not be read
	 */
	public static String unzipFileZip4j(String fileName, Activity activity) {

		String result = null;
		ZipInputStream is = null;
		String attachmentDir = getAttachmentsDirectory(activity);
		try {

			ZipFile zipFile = new ZipFile(fileName);

			List<?> fileHeaderList = zipFile.getFileHeaders();

			if (fileHeaderList != null) {
				// Only the first entry is extracted. An empty header list throws here, is caught
				// by the generic handler, and null is returned.
				FileHeader fileHeader = (FileHeader) fileHeaderList.get(0);

				is = zipFile.getInputStream(fileHeader);
				final int BUFFER = 2048;
				byte data[] = new byte[BUFFER];
				int readBytes = 0;

				// keep only the entry's own name so the output stays inside the attachments directory
				String entryName = fileHeader.getFileName();
				if (entryName != null) {
					// Strips any directory part so the output stays directly in the attachments
					// directory.
					entryName = new File(entryName).getName();
				}
				// result is set before writing, so a failure while writing still returns this
				// path.
				result = attachmentDir + entryName;
				File f = new File(result);
				if (f != null) {

					FileOutputStream fos = new FileOutputStream(f);
					BufferedOutputStream out = new BufferedOutputStream(fos, BUFFER);
					while ((readBytes = is.read(data, 0, BUFFER)) != -1) {
						if (out != null) {
							out.write(data, 0, readBytes);
						}
					}
					if (out != null) {
						out.flush();
					}
					if (out != null) {
						out.close();
					}
					if (fos != null) {
						fos.close();
					}
				}
			}

		} catch (IOException e) {
			BYMApplication.getMyContext().setStorageError(true);
			Log.e("ElleVel", e.getMessage(), e);
			log2File("unzipFileZip4j: " + fileName);
			log2File(e.getMessage(), e);

			// The dialog is posted to the UI thread, since this method may run on a worker thread.
			activity.runOnUiThread(new Runnable() {
				public void run() {
					Utils.showOKDialog(activity, activity.getResources().getString(R.string.error), activity.getResources()
							.getString(R.string.errorsStorage));
				}
			});
		} catch (ZipException e) {
			BYMApplication.getMyContext().setStorageError(true);
			Log.e("ElleVel", e.getMessage(), e);
			log2File(e.getMessage(), e);

			activity.runOnUiThread(new Runnable() {
				public void run() {
					Utils.showOKDialog(activity, activity.getResources().getString(R.string.error), activity.getResources()
							.getString(R.string.errorsZip));
				}
			});

		} catch (Exception e) {
			BYMApplication.getMyContext().setStorageError(true);
			Log.e("ElleVel", e.getMessage(), e);
			log2File(e.getMessage(), e);

		} finally {
			try {
				if (is != null) {
					is.close();
				}
			} catch (IOException e) {
				Log.e("ElleVel", e.getMessage(), e);
				log2File(e.getMessage());
			}
		}
		return result;
	}
}
