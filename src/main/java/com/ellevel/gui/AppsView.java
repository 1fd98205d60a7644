package com.ellevel.gui;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.ellevel.R;
import com.ellevel.service.APKInstallService;
import com.ellevel.utils.AppsUtils;
import com.ellevel.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;

import unnamed.BackupFileUtils;
import unnamed.RunningAppsUtils;

/**
 * The app picker opened by ticking the Apps or Apps data row (extras "root_access" and
 * "apps_data"). For a backup it lists the installed apps, ticked as in the current selection (all
 * when there is none). For a restore it lists the apps of the unpacked backup; without root each
 * one gets an Install (or Update, when already installed) button. OK stores the ticked apps in
 * MyContext.
 */
public class AppsView extends Activity {

	private boolean appsData;
	private boolean rootAccess;
	private ArrayList<AppLabelItem> items;
	private AppLabelItemAdapter adapter;
	private AppLabelItem installing;

	/**
	 * The installer's result as APKInstallService reports it: an installed app's button now reads
	 * Update; a failure is shown with the installer's message.
	 */
	private final BroadcastReceiver installResult = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getByteExtra("ACTION_APK_INSTALL_KIND", (byte) 1) != 0) {
				String message = intent.getStringExtra("ACTION_APK_INSTALL_MESSAGE");
				Utils.showOKDialog(AppsView.this, getString(R.string.error),
						StringUtils.isEmpty(message) ? getString(R.string.installer_error_generic) : message);
			} else if (installing != null) {
				installing.selected = false;
				adapter.notifyDataSetChanged();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.apps_view);

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			appsData = extras.getBoolean("apps_data");
			rootAccess = extras.getBoolean("root_access");
		}
		setTitle(appsData ? R.string.appsData : R.string.apps);

		MyContext myContext = BYMApplication.getMyContext();
		items = myContext.isBackup() ? installedApps(myContext) : backedUpApps(myContext);

		boolean installButtons = !myContext.isBackup() && !myContext.isRooted();
		adapter = new AppLabelItemAdapter(this,
				installButtons ? R.layout.apps_install_row : R.layout.apps_row, items);
		adapter.addIconListener(new AppLabelItemAdapter.ItemSelectedListener() {
			@Override
			public void itemSelected(int id) {
				install(items.get(id));
			}
		});
		ListView list = (ListView) findViewById(R.id.listView1);
		list.setAdapter(adapter);

		BackupFileUtils.registerReceiver(this, installResult, RunningAppsUtils.ACTION_APK_INSTALL_RESULT);

		Button ok = (Button) findViewById(R.id.startbutton);
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveSelection();
				finish();
			}
		});
	}

	private ArrayList<AppLabelItem> installedApps(MyContext myContext) {
		String[] selected = appsData ? myContext.getSelectedAppsDataPackages() : myContext.getSelectedAppsPackages();
		List<String> selectedList = selected == null || selected.length == 0 ? null : Arrays.asList(selected);
		ArrayList<AppLabelItem> result = new ArrayList<AppLabelItem>();
		for (Object object : AppsUtils.getApplicationsList(this)) {
			ResolveInfo info = (ResolveInfo) object;
			String pkg = info.activityInfo.applicationInfo.packageName;
			AppLabelItem item = new AppLabelItem(info.activityInfo.applicationInfo.publicSourceDir, pkg,
					AppsUtils.getApplicationName(info.activityInfo.applicationInfo, this),
					AppsUtils.getApplicationDrawable(info.activityInfo.applicationInfo, this),
					selectedList == null || selectedList.contains(pkg));
			if (!result.contains(item)) {
				result.add(item);
			}
		}
		return result;
	}

	private ArrayList<AppLabelItem> backedUpApps(MyContext myContext) {
		AppsUtils.setAppsListForRestoreInContext(this, appsData);
		String[] files = appsData ? myContext.getSelectedAppsData() : myContext.getSelectedApps();
		String[] pkgs = appsData ? myContext.getSelectedAppsDataPackages() : myContext.getSelectedAppsPackages();
		PackageManager pm = getPackageManager();
		ArrayList<AppLabelItem> result = new ArrayList<AppLabelItem>();
		for (int i = 0; files != null && i < files.length; i++) {
			boolean installed;
			try {
				pm.getPackageInfo(pkgs[i], 0);
				installed = true;
			} catch (PackageManager.NameNotFoundException e) {
				installed = false;
			}
			// With root the box means "restore this app"; without root the row's button reads
			// Install for a missing app and Update for an installed one.
			result.add(new AppLabelItem(files[i], pkgs[i], AppsUtils.getApplicationNameFromPublicDir(files[i]),
					pm.getDefaultActivityIcon(), rootAccess || !installed));
		}
		return result;
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(installResult);
		super.onDestroy();
	}

	/**
	 * Takes this app's apk out of the backup's archive applications/<package>, as the root
	 * restore does, and commits it to the system installer; APKInstallService takes the session's
	 * status.
	 */
	private void install(AppLabelItem item) {
		String extracted = Utils.unzipFileZip4j(Utils.getAppsDirectory(this) + item.pkg, this);
		installing = item;
		try {
			if (extracted == null) {
				throw new IOException("no apk in the archive of " + item.pkg);
			}
			File apk = new File(extracted);
			PackageInstaller installer = getPackageManager().getPackageInstaller();
			int id = installer.createSession(new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL));
			PackageInstaller.Session session = installer.openSession(id);
			try (OutputStream out = session.openWrite(apk.getName(), 0, apk.length())) {
				FileUtils.copyFile(apk, out);
				session.fsync(out);
			} catch (IOException e) {
				session.abandon();
				throw e;
			}
			session.commit(PendingIntent.getService(this, id, new Intent(this, APKInstallService.class),
					PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE).getIntentSender());
			session.close();
		} catch (IOException e) {
			Utils.showOKDialog(this, getString(R.string.error), getString(R.string.installer_error_generic));
		}
	}

	private void saveSelection() {
		ArrayList<String> files = new ArrayList<String>();
		ArrayList<String> pkgs = new ArrayList<String>();
		for (AppLabelItem item : items) {
			if (item.selected) {
				files.add(item.file);
				pkgs.add(item.pkg);
			}
		}
		MyContext myContext = BYMApplication.getMyContext();
		if (appsData) {
			myContext.setSelectedAppsData(files.toArray(new String[files.size()]));
			myContext.setSelectedAppsDataPackages(pkgs.toArray(new String[pkgs.size()]));
			myContext.setSelectedAppsDataChanged(true);
		} else {
			myContext.setSelectedApps(files.toArray(new String[files.size()]));
			myContext.setSelectedAppsPackages(pkgs.toArray(new String[pkgs.size()]));
			myContext.setSelectedAppsChanged(true);
		}
		myContext.setSelectedAppsLabels(items);
	}
}
