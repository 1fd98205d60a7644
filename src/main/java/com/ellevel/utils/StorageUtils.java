/*
 * Builds the list of storage volumes that the backup code offers, as StorageInfo objects. The
 * primary external storage comes first, taken from Environment, followed by removable mounts
 * parsed from /proc/mounts. getStorageList and getStorageDirectories both delegate to
 * getStorageListDisplayed, so every call reads /proc/mounts again.
 */
package com.ellevel.utils;

import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Lists the mounted storages: the primary external storage first, then the removable cards found
 * in /proc/mounts.
 */
public class StorageUtils {

	private static final String TAG = "ElleVel-StorageUtils";

	public static class StorageInfo {

		public final String path;
		public final boolean internal;
		public final boolean readonly;
		/**
		 * 1-based number among the removable volumes, shown in the description; an internal
		 * primary storage gets -1.
		 */
		public final int display_number;

		StorageInfo(String path, boolean internal, boolean readonly, int display_number) {
			this.path = path;
			this.internal = internal;
			this.readonly = readonly;
			this.display_number = display_number;
		}

		/**
		 * Example: a second removable card that is read-only reads "SD card 2 (Read only)", while
		 * the first card reads plain "SD card".
		 */
		public String getDescription() {
			StringBuilder res = new StringBuilder();
			if (internal) {
				res.append("Internal SD card");
			} else if (display_number > 1) {
				res.append("SD card " + display_number);
			} else {
				res.append("SD card");
			}
			if (readonly) {
				res.append(" (Read only)");
			}
			return res.toString();
		}
	}

	public static List<StorageInfo> getStorageList() {
		return getStorageListDisplayed();
	}

	/**
	 * The primary storage (internal unless removable) and every other vfat, exfat, fuse or
	 * sdcardfs mount under /storage or /mnt that is a readable directory.
	 */
	public static ArrayList<StorageInfo> getStorageListDisplayed() {
		ArrayList<StorageInfo> list = new ArrayList<StorageInfo>();
		// Holds the mount points already listed, so a path that appears twice in /proc/mounts, or
		// equals the primary path, is listed once.
		HashSet<String> paths = new HashSet<String>();
		String primary = getInternalSDDirectory();
		String state = Environment.getExternalStorageState();
		boolean primaryRemovable = Environment.isExternalStorageRemovable();
		boolean primaryAvailable = Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
		int cur_display_number = 1;
		if (primaryAvailable) {
			paths.add(primary);
			// The primary storage takes display number 1 only when it is removable, so the first
			// card from /proc/mounts is then numbered 2.
			list.add(new StorageInfo(primary, !primaryRemovable, Environment.MEDIA_MOUNTED_READ_ONLY.equals(state),
					primaryRemovable ? cur_display_number++ : -1));
		}
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new FileReader("/proc/mounts"));
			String line;
			while ((line = reader.readLine()) != null) {
				StringTokenizer tokens = new StringTokenizer(line, " ");
				// A /proc/mounts line is "device mountpoint type options ..."; lines with fewer
				// than four fields are skipped.
				if (tokens.countTokens() < 4) {
					continue;
				}
				tokens.nextToken(); // device
				String mountPoint = tokens.nextToken();
				String type = tokens.nextToken();
				String flags = tokens.nextToken();
				if (paths.contains(mountPoint)) {
					continue;
				}
				if (!(mountPoint.startsWith("/storage/") || mountPoint.startsWith("/mnt/"))) {
					continue;
				}
				if (!(type.equals("vfat") || type.equals("exfat") || type.equals("fuse") || type.equals("sdcardfs"))) {
					continue;
				}
				// Emulated views and secure, asec and obb mounts are left out even when their file
				// system type matches.
				if (mountPoint.contains("emulated") || mountPoint.contains("/secure") || mountPoint.contains("/asec")
						|| mountPoint.contains("/obb")) {
					continue;
				}
				File dir = new File(mountPoint);
				if (!dir.isDirectory() || !dir.canRead()) {
					continue;
				}
				// Wrapping the options in commas makes ro match only as a whole option: "ro,nodev"
				// is read-only, while "rw,errors=remount-ro" is not.
				boolean readonly = ("," + flags + ",").contains(",ro,");
				paths.add(mountPoint);
				list.add(new StorageInfo(mountPoint, false, readonly, cur_display_number++));
			}
		} catch (IOException ex) {
			// A read failure keeps the volumes found up to that point.
			Log.e(TAG, ex.getMessage(), ex);
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException ex) {
					Log.e(TAG, ex.getMessage(), ex);
				}
			}
		}
		return list;
	}

	public static String[] getStorageDirectories() {
		List<StorageInfo> list = getStorageList();
		String[] result = new String[list.size()];
		for (int i = 0; i < result.length; i++) {
			result[i] = list.get(i).path;
		}
		return result;
	}

	public static String getInternalSDDirectory() {
		return Environment.getExternalStorageDirectory().getPath();
	}
}
