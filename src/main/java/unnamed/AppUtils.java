/*
 * Static helpers for an app-backup screen: they read and save the user's chosen app lists, query
 * the package manager for launcher apps, and derive names and sizes from APK and OBB paths. They
 * also convert icon sizes by screen density and track broadcast receivers so they can be switched
 * off and on. loadSelectedApps parses a delimited file into the shared application object, and
 * saveSelectedApps writes the package lists held there into preferences, guarded by change flags
 * in that object. The path and package lists all start from the filtered listLaunchableApps, while
 * the package-to-path lookup uses the unfiltered list.
 */
package unnamed;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Environment;
import android.os.UserHandle;
import android.util.DisplayMetrics;
import android.util.Log;

import com.ellevel.gui.BYMApplication;
import com.ellevel.gui.Constans;
import com.ellevel.model.App;
import com.ellevel.utils.ByteTokenizer;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class AppUtils {

	/**
	 * Load selected apps and save to var in memory
	 * 
	 * @param context
	 *            Context
	 * @param backupData
	 *            boolean
	 */
	public static void loadSelectedApps(Context context, boolean backupData) {
		// backupData picks both the file that is read and the pair of fields that receive the
		// result: false for the app list, true for the app-data list.
		String filePath = "";
		if (!backupData) {
			filePath = BackupFileUtils.getAppsFilePath(context, false);
		} else {
			filePath = BackupFileUtils.getAppsDataFilePath(context, false);
		}
		File file = new File(filePath);
		// If the file can't be opened, input stays null, reading is skipped and both in-memory
		// arrays are replaced with empty ones.
		BufferedInputStream input = null;
		try {
			FileInputStream fis = new FileInputStream(file);
			input = new BufferedInputStream(fis);
		} catch (IOException e) {
			Log.e("ElleVel", e.getMessage(), e);
			BackupFileUtils.writeLog(e.getMessage());
		}
		// Both lists are filled together and only for non-empty entries, so index i in each
		// describes the same entry.
		ArrayList<String> apps = new ArrayList<>();
		ArrayList<String> appsPackages = new ArrayList<>();

		// parse raw data
		ByteArrayOutputStream bos = new ByteArrayOutputStream( );
		// Reads are only 200 bytes, so one entry can span several reads; that is why bos keeps
		// accumulating until a delimiter shows up.
		byte[] buffer = new byte[200];
		if (input != null) {
			int bytes = 0;
			try {
				while ((bytes = input.read(buffer, 0, buffer.length)) != -1) {
					bos.write(buffer, 0, bytes);

					// Entries are parsed only once bos holds a delimiter. The bytes after the
					// last delimiter are carried into the next round.
					if (ByteTokenizer.hasTokens(bos.toByteArray(), Constans.END)) {
						ByteTokenizer tokenizer = new ByteTokenizer(bos.toByteArray(), Constans.END);

						while (tokenizer.hasMoreTokens()) {
							App app = new App(context);
							app.fromBytes(tokenizer.nexToken());
							if (!app.isEmpty()) {
								apps.add(app.getPublicDir());
								appsPackages.add(app.getPkg());
							}
						}

						// Emptying bos is needed because otherwise the entries just parsed would
						// be parsed and added again on the next read.
						bos.reset();
						if (tokenizer.getCurrentPosition() < tokenizer.getMaxPosition()) {
							byte[] remaining = tokenizer.getRemidner();
							bos.write(remaining, 0, remaining.length);
						}
					}
				}
				input.close();
			} catch (IOException e) {
				// After a read error the entries parsed so far are still stored below.
				Log.e("ElleVel", e.getMessage(), e);
				BackupFileUtils.writeLog(e.getMessage());
				try {
					input.close();
				} catch (IOException closeException) {
					Log.e("ElleVel", closeException.getMessage(), closeException);
				}
			}
		}
		if (!backupData) {
			// The arrays replace the earlier selection held in the application object.
			BYMApplication.getMyContext().setSelectedApps(apps.toArray(new String[apps.size()]));
			BYMApplication.getMyContext().setSelectedAppsPackages(appsPackages.toArray(new String[appsPackages.size()]));
		} else {
			BYMApplication.getMyContext().setSelectedAppsData(apps.toArray(new String[apps.size()]));
			BYMApplication.getMyContext().setSelectedAppsDataPackages(appsPackages.toArray(new String[appsPackages.size()]));
		}
	}

	public static ArrayList<String> listRunningProcesses(Context ctx) {
		final ArrayList<String> result = new ArrayList<>();
		final ActivityManager am = (ActivityManager) ctx
				.getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningAppProcessInfo appProcessInfo : am
				.getRunningAppProcesses()) {
			result.add(appProcessInfo.processName);
		}
		return result;
	}

	/**
	 * Keeps launcher activities whose APK path doesn't start with "/system/" and doesn't contain
	 * the package prefix tested below; an app with several launcher activities appears once per
	 * activity.
	 */
	public static ArrayList listLaunchableApps(Context context) {
        ArrayList<ResolveInfo> result = new ArrayList<>();

		Intent intent = new Intent(Intent.ACTION_MAIN, null);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		for (ResolveInfo launchableApp : context.getPackageManager().queryIntentActivities(intent, 0)) {
			if (!launchableApp.activityInfo.applicationInfo.publicSourceDir.startsWith("/system/") &&
					!launchableApp.activityInfo.applicationInfo.publicSourceDir.contains("com.ellevel")) {
				result.add(launchableApp);
			}
		}
		return result;
	}

	/**
	 * Classifies by path prefix: "/data/app/x.apk" gives "User app", "/system/app/y.apk" gives
	 * "System app", "/mnt/asec/z/pkg.apk" gives "Other", and a null or empty path gives "".
	 */
	public static String getAppType(String path) {
		String result = "";
		if (StringUtils.isEmpty(path)) {
			return result;
		}
		if (path.startsWith("/data/")) {
			result = "User app";
		} else if (path.startsWith("/system/")) {
			result = "System app";
		} else {
			result = "Other";
		}
		return result;
	}

	/**
	 * Same launcher query with no filter, so system apps and the excluded prefix are included.
	 */
	public static ArrayList listAllLaunchableApps(Context context) {
        ArrayList<ResolveInfo> result = new ArrayList<>();
		Intent intent = new Intent(Intent.ACTION_MAIN, null);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		for (ResolveInfo launchableApp : context.getPackageManager().queryIntentActivities(intent, 0)) {
				result.add(launchableApp);
		}
		return result;
	}

	public static void killBackgroundApp(Context ctx, String processName) {
		final ActivityManager am = (ActivityManager) ctx
				.getSystemService(Context.ACTIVITY_SERVICE);
		// killBackgroundProcesses treats its argument as a package name and needs the
		// KILL_BACKGROUND_PROCESSES permission.
		am.killBackgroundProcesses(processName);
	}

	public static String[] getLaunchableApkPaths(Context context) {
        ArrayList<ResolveInfo> apps = listLaunchableApps(context);
        // Returns null rather than an empty array when no filtered launcher app exists, so callers
        // must check for null.
        if (apps.size() == 0) {
            return null;
        }
		ArrayList<String> paths = new ArrayList<>();
		for (ResolveInfo launchableApp : apps) {
			paths.add(launchableApp.activityInfo.applicationInfo.publicSourceDir);
		}
		return paths.toArray(new String[paths.size()]);
	}

	public static ArrayList<String> getLaunchablePackages(Context context) {
		ArrayList<String> result = new ArrayList<>();
		ArrayList apps = listLaunchableApps(context);
		// Unlike getLaunchableApkPaths, this returns an empty list when nothing matches.
		if (apps.size() == 0) {
			return result;
		}

		for (ResolveInfo launchableApp : (ArrayList<ResolveInfo>) apps) {
			result.add(launchableApp.activityInfo.applicationInfo.packageName);
		}
		return result;
	}

	public static String[] getLaunchablePackageArray(Context context) {
		ArrayList<String> packages = getLaunchablePackages(context);
		// Never null, because getLaunchablePackages always returns a list.
		return packages.toArray(new String[packages.size()]);
	}

	public static String getAppLabel(ApplicationInfo app, Context context) {
		return app.loadLabel(context.getPackageManager()).toString();
	}

	public static Drawable getAppIcon(ApplicationInfo app, Context context) {
		return app.loadIcon(context.getPackageManager());
	}

	public static String extractAppName(String apkPath) {
		if (StringUtils.isNotBlank(apkPath)) {
			// For "/mnt/asec/com.foo-1/pkg.apk" the cut is substring(10, last slash) =
			// "com.foo-1", 10 being the length of "/mnt/asec/".
			if (apkPath.contains("/mnt/asec/")) {
				if (apkPath.endsWith("base.apk")) {
					return apkPath.substring(findAppNameStart(apkPath), apkPath.lastIndexOf('/'));
				}
				return apkPath.substring(10, apkPath.lastIndexOf('/'));
			}
			if (apkPath.contains("/") && apkPath.contains(".")) {
				if (apkPath.endsWith("base.apk")) {
					return apkPath.substring(findAppNameStart(apkPath), apkPath.lastIndexOf('/'));
				}
				// For "/data/app/Foo.apk" this gives the text between the last slash and the last
				// dot: "Foo".
				return apkPath.substring(apkPath.lastIndexOf('/') + 1, apkPath.lastIndexOf('.'));
			}
		}
		// A blank or null path, or one with no slash or no dot, yields "".
		return "";
	}

	/**
	 * Walks back from two characters before the last slash to the previous slash or to index 0.
	 * For "/data/app/com.foo-1/base.apk" the last slash is at 19, the walk starts at 17 and stops
	 * at 9, so extractAppName takes substring(9, 19), whose first character is that slash.
	 */
	private static int findAppNameStart(String apkPath) {
		int dirSep = apkPath.lastIndexOf('/');
		int startPos = dirSep - 2;
		while (apkPath.charAt(startPos) != '/' && startPos > 0) {
			startPos--;
		}
		return startPos;
	}

	/**
	 * The context must be an Activity, since it is cast to reach the window manager. The five
	 * standard densities get fixed sizes from 36 to 114; any other density falls to the computed
	 * default.
	 */
	public static Point getDensityIconSize(Context context) {
		Point size = new Point();
		DisplayMetrics metrics = new DisplayMetrics();
		((Activity)context).getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int width = 0;
		int height = 0;
		switch (metrics.densityDpi) {
			case DisplayMetrics.DENSITY_LOW:
				height = 36;
				width = 36;
				break;
			case DisplayMetrics.DENSITY_MEDIUM:
				height = 48;
				width = 48;
				break;
			case DisplayMetrics.DENSITY_HIGH:
				height = 72;
				width = 72;
				break;
			case DisplayMetrics.DENSITY_XHIGH:
				height = 96;
				width = 96;
				break;
			case DisplayMetrics.DENSITY_XXHIGH:
				height = 114;
				width = 114;
				break;
			default:
				// Example: 420 dpi with a system density of 2.625 gives (int)(420 * 2.625) = 1102,
				// and 1102 / 6 = 183 for both sides.
				width = AppUtils.dpToPx(metrics.densityDpi) / 6;
				height = AppUtils.dpToPx(metrics.densityDpi) / 6;
				break;
		}
		size.set(width, height);
		return size;
	}
	/**
	 * Uses the system display density rather than the context's and truncates: 10 dp at density
	 * 1.5 gives 15.
	 */
	public static int dpToPx(int dp){
		return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
	}

	/**
	 * Truncates toward zero: at density 1.5, 15 px and 16 px both give 10.
	 */
	public static int pxToDp(int px) {
		return (int) (px / Resources.getSystem().getDisplayMetrics().density);
	}

	/**
	 * Searches the unfiltered launcher list so apps under /system/ are found too; returns "" when
	 * no launcher activity belongs to the package, and reqAppPackage must not be null.
	 */
	public static String getApkPathForPackage(Context context, String reqAppPackage) {
		ArrayList<ResolveInfo> apps = listAllLaunchableApps(context);
		if (apps.size() == 0) {
			return "";
		}

		for (ResolveInfo launchableApp : apps) {
			if (reqAppPackage.equals(launchableApp.activityInfo.applicationInfo.packageName)) {
				return launchableApp.activityInfo.applicationInfo.publicSourceDir;
			}
		}
		return "";
	}

	public static void saveSelectedApps(SharedPreferences prefs, boolean backupAppData) {

        // Nothing is saved unless the application object is in backup mode.
        if (!BYMApplication.getMyContext().isBackup()) {
            return;
        }

        // skip save if nothing has changed
        if (!(backupAppData ? BYMApplication.getMyContext().isSelectedAppsDataChanged() : BYMApplication.getMyContext().isSelectedAppsChanged())) {
            return;
        }
        // selected may be null; both storage branches treat null as an empty selection.
        String[] selected = backupAppData ? BYMApplication.getMyContext().getSelectedAppsDataPackages() : BYMApplication.getMyContext().getSelectedAppsPackages();

        // Below Gingerbread the selection is stored as a string set under "apps_list" or
        // "apps_data_list"; otherwise as one joined string under the keys ending in "_old".
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
			Set<String> selection = new HashSet<String>();
			if (selected != null) {
				for (String app : selected) {
					selection.add(app);
				}
			}
			if (!backupAppData) {
				BackupFileUtils.setStringSetPref(prefs, "apps_list", selection);
			} else {
				BackupFileUtils.setStringSetPref(prefs, "apps_data_list", selection);
			}
		} else {
			// Each package is followed by "<;>", so ["a", "b"] becomes "a<;>b<;>" and an empty
			// selection becomes "".
			StringBuilder selectedApps = new StringBuilder();
			if (selected != null) {
				for (String app : selected) {
					selectedApps.append(app);
					selectedApps.append("<;>");
				}
			}
			if (!backupAppData) {
				BackupFileUtils.setStringPref(prefs, "apps_list_old", selectedApps.toString());
			} else {
				BackupFileUtils.setStringPref(prefs, "apps_data_list_old", selectedApps.toString());
			}
		}

		// reset selected apps list
        if (BYMApplication.getMyContext().isBackup()) {
            // Clearing the change flag after writing makes the next call return early until the
            // selection changes again.
            if (backupAppData) BYMApplication.getMyContext().setSelectedAppsDataChanged(false); else BYMApplication.getMyContext().setSelectedAppsChanged(false);
        }
	}

	/**
	 * Get this apps package name
	 *
	 * @param context   Context activity which calls this method
	 *
	 * @return String
	 */
	public static String getOwnPackageName(Context context) {
		return context.getApplicationContext().getPackageName();
	}

	/**
	 * Check if at least two of the suite apps are installed
	 *
	 * @param context
	 *            Context activity which calls this method
	 *
	 * @return boolean
	 */
	public static boolean hasSuiteApps(Context context) {
		// Suite -> rrru, fbpu, zzbb, jwu
		ArrayList<String> installedPackages = getLaunchablePackages(context);
		// Counts how many of the four listed packages are among the launcher packages: three
		// installed gives 3 and true, one gives false. Only apps with a launcher activity outside
		// /system/ count, since the list comes from getLaunchablePackages.
		int hasTwoSuite = 0;
		if (installedPackages.contains("com.ajas.rrru")) hasTwoSuite = hasTwoSuite + 1;
		if (installedPackages.contains("com.ajas.fbpu")) hasTwoSuite = hasTwoSuite + 1;
		if (installedPackages.contains("com.ajas.zzbb")) {
			hasTwoSuite = hasTwoSuite + 1;
		}
		if (installedPackages.contains("com.ajas.jwu")) hasTwoSuite = hasTwoSuite + 1;
		return hasTwoSuite >= 2;
	}

	/**
	 * Check if the nbu app is installed
	 *
	 * @param context
	 *            Context activity which calls this method
	 *
	 * @return boolean
	 */
	public static boolean hasNbuApp(Context context) {
		// Uses the same filtered list, so the package is not found if it has no launcher activity
		// or lives under /system/.
		ArrayList<String> installedPackages = getLaunchablePackages(context);

		return (installedPackages.contains("com.ajas.nbu"));
	}

	/**
	 * Calls the hidden PackageManager method getPackageSizeInfo by reflection; the sizes reach the
	 * returned observer through its callback. Returns null for a blank name or on any exception.
	 */
	public static PackageSizeObserver getPackageSize(String packageName, Context context) {
		Integer apiNum = Build.VERSION.SDK_INT;

		if (StringUtils.isNotBlank(packageName)) {
			PackageManager packageManager = context.getPackageManager();
			PackageSizeObserver stats = new PackageSizeObserver();
			try {
				Class<?> mClass = packageManager.getClass();
				if (apiNum > android.os.Build.VERSION_CODES.JELLY_BEAN) { // 16
					// Above Jelly Bean the method also takes a user id, read by reflection from
					// the static UserHandle.myUserId; invoke ignores the receiver for a static
					// method.
					int userId = ((Integer) UserHandle.class.getDeclaredMethod("myUserId").invoke(packageManager));
					Method hiddenMethod = mClass.getDeclaredMethod("getPackageSizeInfo", String.class, int.class, IPackageStatsObserver.class);
					hiddenMethod.invoke(packageManager, packageName, userId, stats);
				} else {
					Method hiddenMethod = mClass.getDeclaredMethod("getPackageSizeInfo", String.class, IPackageStatsObserver.class);
					hiddenMethod.invoke(packageManager, packageName, stats);
				}
			} catch (Exception e) {
				Log.e("ElleVel", "NoSuchMethodException getPackageSizeInfo");
				e.printStackTrace();
				BackupFileUtils.writeLog("NoSuchMethodException ");
                BackupFileUtils.logException(e);
				return null;
			}
			return stats;
		} else {
			return null;
		}
	}

	/**
	 * Null for a blank path or on an exception; File.length returns 0 for a missing file, so 0
	 * does not prove that the file exists.
	 */
	public static Long getFileLength(String pathName) {
		if (StringUtils.isBlank(pathName)) {
			return null;
		} else {
			try {
				return new File(pathName).length();
			} catch (Exception e) {
                BackupFileUtils.logException(e);
				return null;
			}
		}
	}

	/**
	 * For "com.foo" this gives "<external storage>/Android/obb/com.foo"; a blank name gives "".
	 */
	public static String getObbDirPath(String packageName) {
		if (StringUtils.isBlank(packageName)) {
			return "";
		}

		return Environment.getExternalStorageDirectory() + File.separator
				+ "Android/obb" + File.separator + packageName;
	}

	public static boolean obbExists(String obbPath) {
		if (StringUtils.isBlank(obbPath)) {
			return false;
		}
		return BackupFileUtils.directoryHasFiles(obbPath.toString());
	}

	/**
	 * Adds File.length of the direct entries only, without recursing; null for a blank path, 0
	 * when list returns null because the path is not a readable directory.
	 */
	public static Long getDirSize(String pathName) {
		if (StringUtils.isBlank(pathName)) {
			return null;
		}
		final File fileRoot = new File(pathName);
		final String[] list = fileRoot.list();
		Long totalSize = 0L;
		if (list == null) {
			return totalSize;
		}
		for (String fileStr : list) {
			File file = new File(pathName + File.separator + fileStr);
			totalSize = totalSize + file.length();
		}
		return totalSize;
	}

	/**
	 * Creates the target OBB folder if needed and counts a file already there as success;
	 * otherwise it renames, and falls back to copying because renameTo can fail, for example
	 * across filesystems.
	 */
	public static boolean moveObbDir(String packageName, String currentPath) {
		boolean success = true;
		String newDir = getObbDirPath(packageName);
		if (!new File(newDir).exists()) {
			success = BackupFileUtils.makeDirectories(newDir);
		}
		if (!success) {
			return false;
		}

		// The name is taken from the last separator onward, so it begins with that separator.
		String sourceFileName = currentPath.substring(currentPath.lastIndexOf(File.separator));

		if (BackupFileUtils.fileExists(newDir + File.separator + sourceFileName)) {
			return true;
		}

		// try to move to new location
		File current = new File(currentPath);
		success = current.renameTo(new File(newDir + File.separator + sourceFileName));

		if (!success) {
			// copy dir
			success = BackupFileUtils.copyFileContents(new File(currentPath),
					new File(newDir + File.separator + sourceFileName));
		}

		return success;
	}

	// Receivers and permissions of the clone screen (CloneActivity), written from its calls.

	private static final java.util.Map<android.content.BroadcastReceiver, String> receiverActions =
			new java.util.WeakHashMap<android.content.BroadcastReceiver, String>();

	/**
	 * Whether the data permissions a clone needs (contacts, call log, SMS, calendar) are granted.
	 */
	public static boolean checkPermissions(Activity activity) {
		// Stops at the first permission that is not granted; Activity.checkSelfPermission exists
		// only from API 23.
		String[] permissions = {android.Manifest.permission.READ_CONTACTS, android.Manifest.permission.WRITE_CONTACTS,
				android.Manifest.permission.READ_CALL_LOG, android.Manifest.permission.WRITE_CALL_LOG,
				android.Manifest.permission.READ_SMS, android.Manifest.permission.READ_CALENDAR,
				android.Manifest.permission.WRITE_CALENDAR};
		for (String permission : permissions) {
			if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Registers the receiver for the app's broadcasts of one action; setReceiverEnabled can turn it
	 * off and on again.
	 */
	public static void registerReceiver(Activity activity, android.content.BroadcastReceiver receiver, String action) {
		// The action is stored so setReceiverEnabled can register again with the same action. The
		// map has weak keys, so an entry disappears once its receiver is collected, and access is
		// synchronized because WeakHashMap is not thread-safe.
		synchronized (receiverActions) {
			receiverActions.put(receiver, action);
		}
		BackupFileUtils.registerReceiver(activity, receiver, action);
	}

	public static void setReceiverEnabled(Activity activity, android.content.BroadcastReceiver receiver, boolean enabled) {
		// Enabling registers again with the stored action and does nothing for a receiver never
		// passed to registerReceiver or already collected; disabling releases the receiver.
		if (enabled) {
			String action;
			synchronized (receiverActions) {
				action = receiverActions.get(receiver);
			}
			if (action != null) {
				BackupFileUtils.registerReceiver(activity, receiver, action);
			}
		} else {
			BackupFileUtils.releaseReceiver(activity, receiver, false);
		}
	}
}
