package com.ellevel.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.Log;

import com.ellevel.gui.BYMApplication;
import com.ellevel.gui.Constans;
import com.ellevel.model.App;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

/**
 * Helpers for listing installed apps, deriving names and paths from apk locations, and storing the
 * selected apps.
 */
public class AppsUtils {

	/**
	 * get from file saved installed apps list
	 * 
	 * @param ctx application context
	 * @boolean appsData false -normal application, true - data application
	 * */
	public static void setAppsListForRestoreInContext( Context ctx, boolean appsData){
		String fileName = Utils.getAppsStorageFileName(ctx,false);
		File inputFile = new File(fileName);
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		BufferedInputStream input = null;
		byte[] data = new byte[200];

		// If the file cannot be opened, input stays null, the loop is skipped, and the selected
		// lists are set to empty arrays.
		try{
			input = new BufferedInputStream(new FileInputStream(inputFile));
		} catch(IOException e){
			Log.e("ElleVel",e.getMessage(),e);
			Utils.log2File(e.getMessage());
		}

		ArrayList<String> appsList = new ArrayList<String>();
		ArrayList<String> appsPkgList = new ArrayList<String>();
		int nRead;

		try{
			//read to buffer bytes from input
			while (input != null && (nRead = input.read(data, 0, data.length)) != -1 ){
				buffer.write(data,0, nRead);

				//if new line
				if (ByteTokenizer.hasTokens(buffer.toByteArray(), Constans.END)){
					ByteTokenizer tokenizer = new ByteTokenizer(buffer.toByteArray(), Constans.END);
					//create application from each token in buffer

					while (tokenizer.hasMoreTokens()){
						App app = new App(ctx);
						app.fromBytes(tokenizer.nexToken());
						// Empty records are dropped, so the two lists stay index-aligned: entry i
						// of each describes the same app.
						if (!app.isEmpty()){
							appsList.add(app.getPublicDir());
							appsPkgList.add(app.getPkg());
						}
					}

					buffer.reset();

					//if unread tokens remaining put it into buffer
					if (tokenizer.getCurrentPosition() < tokenizer.getMaxPosition()){
						byte[] reminder = tokenizer.getRemidner();
						buffer.write(reminder, 0 , reminder.length);
					}
				}
			}

		} catch (IOException e){
			Log.e("ElleVel",e.getMessage(),e);
			Utils.log2File(e.getMessage());
		} finally {
			if (input != null){
				try{
					input.close();
				} catch (IOException e){
					Log.e("ElleVel",e.getMessage(),e);
				}
			}
		}

		if (!appsData){
			BYMApplication.getMyContext().setSelectedApps(appsList.toArray(new String[appsList.size()]));
			BYMApplication.getMyContext().setSelectedAppsPackages(appsPkgList.toArray(new String[appsPkgList.size()]));
		}else{
			BYMApplication.getMyContext().setSelectedAppsData(appsList.toArray(new String[appsList.size()]));
			BYMApplication.getMyContext().setSelectedAppsDataPackages(appsPkgList.toArray(new String[appsPkgList.size()]));
		}
	}

	/**
	 * get list of already running applications
	 * 
	 * @return ArrayList<String> process names of running applications
	 * @param ctx context of activity
	 * */
	public static ArrayList<String> getRunningApplicationsList(Context ctx){
		ArrayList<String> apps = new ArrayList<String>();
		ActivityManager activityManager = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> procInfos = activityManager.getRunningAppProcesses();

		// Returns the process names the ActivityManager reports as running.
		for (ActivityManager.RunningAppProcessInfo proc: procInfos){
			apps.add(proc.processName);
		}

		return apps;
	}

	/**
	 * get list of user installed applications
	 * 
	 * @return ResolveInfo filtered list of user installed applications
	 * @param ctx current application context
	 * */
	public static ArrayList getApplicationsList(Context ctx){
		ArrayList apps = new ArrayList();
		// Only activities in the launcher category are listed. An app with several launcher
		// activities appears once for each.
		Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
		mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);

		List pkgAppsList = ctx.getPackageManager().queryIntentActivities(mainIntent, 0);

		for (Object object: pkgAppsList){
			ResolveInfo info = (ResolveInfo) object;
			// Excludes apps whose apk lies under /system/ and this app itself.
			if (!info.activityInfo.applicationInfo.publicSourceDir.startsWith("/system/") &&  !info.activityInfo.applicationInfo.publicSourceDir.contains("com.ellevel")){
				apps.add(object);
			}
		}

		return apps;
	}

	/**
	 * Classifies an app by the prefix of its apk path; empty or null input gives "".
	 */
	public static String  getKindOfApp(String publicDir){
		if (org.apache.commons.lang.StringUtils.isEmpty(publicDir)){
			return "";
		}else if (publicDir.startsWith("/data/")){
			return "User app";
		}else if (publicDir.startsWith("/system/")){
			return "System app";
		}else{
			return "Other";
		}
	}

	/**
	 * get list of all installed applications
	 * 
	 * @return ResolveInfo list of all installed applications
	 * @param ctx current application context
	 * */
	public static ArrayList getAllApplicationsList(Context ctx){
		// Same as getApplicationsList but without the system/self filter.
		ArrayList apps = new ArrayList();
		Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
		mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);

		List pkgAppsList = ctx.getPackageManager().queryIntentActivities(mainIntent, 0);

		for (Object object: pkgAppsList){
			ResolveInfo info = (ResolveInfo) object;
			apps.add(object);
		}

		return apps;
	}

	/**
	 * get list publicdir of user installed applications
	 * 
	 * @return String[] list of paths to apk file
	 * @param ctx current application context
	 * */
	public static String[] getAllAppsPublicDirs(Context ctx){
		ArrayList apps = getApplicationsList(ctx);

		// Returns null, not an empty array, when there are no user apps; getAllAppsPackagesAsList
		// returns an empty list instead.
		if (apps.size() == 0){
			return null;
		}

		ArrayList<String> result = new ArrayList<String>();

		for (Object object: apps){
			ResolveInfo info = (ResolveInfo) object;
			result.add(info.activityInfo.applicationInfo.publicSourceDir);
		}
		return result.toArray(new String[result.size()]);

	}

	public static ArrayList<String> getAllAppsPackagesAsList(Context ctx){
		ArrayList<String> result = new ArrayList<String>();
		ArrayList apps = getApplicationsList(ctx);

		if (apps.size() == 0){
			return result;
		}

		for (Object object: apps){
			ResolveInfo info = (ResolveInfo) object;
			result.add(info.activityInfo.applicationInfo.packageName);
		}
		return result;
	}

	public static String[] getAllAppsPackages(Context ctx){
		ArrayList<String> result = getAllAppsPackagesAsList(ctx);
		return result.toArray(new String[result.size()]);
	}

	/**
	 * get name of application 
	 * 
	 * @return String application name
	 * @param ApplicationInfo use obect to get application name
	 * @param ctx current application context
	 * */
	public static String getApplicationName( ApplicationInfo appInfo, Context ctx){
		return appInfo.loadLabel(ctx.getPackageManager()).toString();
	}

	/**
	 * get application icon
	 * 
	 * @return Drawable apk drawable
	 * @param ApplicationInfo use obect to get application icon
	 * @param ctx current application context
	 * */
	public static Drawable getApplicationDrawable(ApplicationInfo appInfo, Context ctx){
		return appInfo.loadIcon(ctx.getPackageManager());
	}

	/**
	 * get application name from apk full path
	 * 
	 * @param String full path to application apk
	 * */
	public static String getApplicationNameFromPublicDir(String fileName){
		// Derives a name from an apk path. "/mnt/asec/com.foo-1/pkg.apk" gives "com.foo-1", since
		// "/mnt/asec/" is 10 characters. "/data/app/foo.apk" gives "foo". For a path ending in
		// base.apk the result runs from the separator before the parent folder, so
		// "/data/app/com.foo-1/base.apk" gives "/com.foo-1".
		if (StringUtils.isNotEmpty(fileName)){
			if (fileName.contains("/mnt/asec/")){
				if (fileName.endsWith("base.apk")){
					int i = getPreviousSeparatorPosition(fileName);
					return fileName.substring(i, fileName.lastIndexOf('/'));
				}else{
					return fileName.substring(10, fileName.lastIndexOf('/'));
				}
			}else if (fileName.contains("/")&&fileName.contains(".")){
				if (fileName.endsWith("base.apk")){
					int i = getPreviousSeparatorPosition(fileName);
					return fileName.substring(i, fileName.lastIndexOf('/'));
				}else{
					return fileName.substring(fileName.lastIndexOf('/')+1,fileName.lastIndexOf('.'));
				}
			}
		}

		return "";
	}

	/**
	 * Scans back from two characters before the last '/' to the previous '/', stopping at index 0
	 * if none is found.
	 */
	private static int getPreviousSeparatorPosition(String fileName){
		int pos = fileName.lastIndexOf('/');
		int j = pos-2;
		while(fileName.charAt(j)!='/'&& j>0){
			j--;
		}

		return j;
	}

	/**
	 * get standard application icon size from current display density
	 * 
	 * @return Point application icon width and height
	 * @param ctx current application context
	 * */
	public static Point getIconSize(Context ctx){
		// ctx must be an Activity because of the cast below. Known density buckets map to fixed
		// pixel sizes.
		int width,height;

		DisplayMetrics displaymetrics = new DisplayMetrics();
		((Activity)ctx).getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

		switch(displaymetrics.densityDpi){
		case DisplayMetrics.DENSITY_HIGH:
			width = 72; height = 72;
			break;

		case DisplayMetrics.DENSITY_MEDIUM:
			width = 48; height = 48;
			break;

		case DisplayMetrics.DENSITY_LOW:
			width = 36; height = 36;
			break;

		case DisplayMetrics.DENSITY_XHIGH:
			width = 96; height = 96;
			break;

		case DisplayMetrics.DENSITY_XXHIGH:
			width = 114; height = 114;
			break;

		default:
			// Other densities fall back to dpToPx(densityDpi)/6. For example, densityDpi 400 at
			// density 2.5 gives 1000/6 = 166.
			width = dpToPx(displaymetrics.densityDpi)/6;
			height = dpToPx(displaymetrics.densityDpi)/6;
			break;
		}

		return new Point(width, height);
	}

	/* convert dp to pixels using the system display density */
	public static int dpToPx(int dp){
		// The cast truncates toward zero: at density 1.5, dpToPx(7) is 10.
		float density = Resources.getSystem().getDisplayMetrics().density;
		return (int)(dp * density);
	}

	public static int pxToDp(int px){
		float density = Resources.getSystem().getDisplayMetrics().density;
		return (int)(px / density);
	}

	/* get fullpath name to apk from list of installed apps by packagename */
	public static String findAppPublicDirByPackage(Context ctx, String pkg){
		// Searches all launcher apps, including system ones. pkg must not be null. Returns "" when
		// no match is found.
		ArrayList apps = getAllApplicationsList(ctx);
		ResolveInfo info;
		if (apps.size() != 0){
			for (Object object: apps){
				info = (ResolveInfo) object;

				if (pkg.equals(info.activityInfo.applicationInfo.packageName)){
					return (info.activityInfo.applicationInfo.publicSourceDir);
				}
			}
		}

		return "";
	}

	public static void saveDefaultsApps(SharedPreferences sharedPreferences, boolean data){
		// Runs only in backup mode and only when the selection changed; the changed flag is
		// cleared afterwards.
		if (BYMApplication.getMyContext().isBackup()&&(data ? BYMApplication.getMyContext().isSelectedAppsDataChanged() : BYMApplication.getMyContext().isSelectedAppsChanged())){
			String[] selected = data ? BYMApplication.getMyContext().getSelectedAppsDataPackages() : BYMApplication.getMyContext().getSelectedAppsPackages();

			if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.GINGERBREAD){
				Set<String> apps = new HashSet<String>();
				if (selected!=null){
					for (String s: selected){
						apps.add(s);
					}
				}

				if (!data){
					Utils.setPreferenceStringsSetValue(sharedPreferences, "apps_list", apps);
				}else{
					Utils.setPreferenceStringsSetValue(sharedPreferences, "apps_data_list", apps);
				}
			}else{
				// Each package is followed by "<;>", so the stored string ends with the separator.
				// A null selection stores "".
				StringBuilder apps = new StringBuilder();
				if (selected!=null) {
					for (String s : selected) {
						apps.append(s);
						apps.append("<;>");
					}
				}
				if (!data){
					Utils.setPreferenceValue(sharedPreferences, "apps_list_old", apps.toString());
				}else{
					Utils.setPreferenceValue(sharedPreferences, "apps_data_list_old", apps.toString());
				}
			}

			if (BYMApplication.getMyContext().isBackup()){
				if (data) BYMApplication.getMyContext().setSelectedAppsDataChanged(false); else BYMApplication.getMyContext().setSelectedAppsChanged(false);
			}
		}
	}

	/* get application package name */
	public static String getAppPackageName(Context ctx){
		return ctx.getApplicationContext().getPackageName();
	}

	/**
	 * True when at least two of the four listed packages are installed. Only user launcher apps
	 * are counted, since this goes through getApplicationsList.
	 */
	public static boolean arePromoGamesInstalled(Context ctx){
		int installed = 0;
		ArrayList<String> allApps = AppsUtils.getAllAppsPackagesAsList(ctx);

		if (allApps.contains("com.ajas.rrru")){
			installed++;
		}

		if (allApps.contains("com.ajas.fbpu")){
			installed++;
		}

		if (allApps.contains("com.ajas.zzbb")){
			installed++;
		}

		if (allApps.contains("com.ajas.jwu")){
			installed++;
		}

		return (installed >=2);
	}
}
