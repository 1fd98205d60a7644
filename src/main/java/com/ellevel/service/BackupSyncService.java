/*
 * Uploads local backup files that are missing from each enabled cloud store. onStartCommand takes
 * a partial wake lock, reads the auto-upload flags and the attempt counter from shared
 * preferences, and builds the per-store helpers. It then either stops at once (Wi-Fi-only is set
 * and no Wi-Fi is up) or starts a worker thread that runs sync and afterwards releases the lock
 * and stops the service. sync matches local backup names against each remote listing with the
 * *Contains helpers, uploads the rest, and writes back whether another sync is needed and how many
 * attempts were used.
 */
package com.ellevel.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import com.ellevel.cloud.drive.DriveUtils;
import com.ellevel.cloud.dropbox.DropboxUtils;
import com.ellevel.cloud.onedrive.Config;
import com.ellevel.cloud.onedrive.OneDriveUtils;
import com.ellevel.cloud.orange.OrangeUtils;
import com.ellevel.cloud.yandex.YandexClient;
import com.ellevel.gui.BYMApplication;
import com.ellevel.receiver.NetworkReceiver;
import com.ellevel.utils.Utils;
import com.dropbox.client2.DropboxAPI;
import com.microsoft.live.LiveAuthClient;
import com.microsoft.live.LiveAuthException;
import com.microsoft.live.LiveAuthListener;
import com.microsoft.live.LiveConnectClient;
import com.microsoft.live.LiveConnectSession;
import com.microsoft.live.LiveStatus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

import unnamed.BackupFileUtils;

public class BackupSyncService extends Service {

	/**
	 * Held from onStartCommand until the worker thread finishes or an early exit releases it.
	 */
	private PowerManager.WakeLock wl;

	/**
	 * Loaded from "backup_sync_attempts" on each start, incremented once per sync run and stored
	 * back.
	 */
	private int syncAttempts;
	private SharedPreferences runPreferences;
	private String workDir;

	final private String TAG="ElleVel-BackupService";

	private DropboxUtils dropboxUtils;
	private OneDriveUtils onedriveUtils;
	private DriveUtils driveUtils;
	private OrangeUtils orangeUtils;

	/**
	 * Re-read from preferences on every start; each flag turns on one upload block in sync.
	 */
	private boolean uploadToDrive=false;
	private boolean uploadToDropbox=false;
	private boolean uploadToOneDrive=false;
	private boolean uploadToOrange=false;

	private boolean onlyWifi = false;

	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not supported; the service only runs when started.
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		try{
			try {
				// A partial wake lock keeps the CPU running but not the screen. The final local
				// copy lets the Runnable release it.
				final PowerManager.WakeLock lock = ((PowerManager) getSystemService(Context.POWER_SERVICE))
						.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "BACKUP_SYNC");
				wl = lock;
				wl.acquire();

				runPreferences = Utils.getSharedPreferences(this);
				syncAttempts = Utils.getPreferenceIntValue(runPreferences, "backup_sync_attempts", 0);
				uploadToDrive = Utils.getDriveAutoUpload(runPreferences);
				uploadToDropbox=Utils.getDropboxAutoUpload(runPreferences);
				uploadToOneDrive =Utils.getOneDriveAutoUpload(runPreferences);
				uploadToOrange = Utils.getOrangeAutoUpload(runPreferences);

				dropboxUtils = new DropboxUtils(this);
				driveUtils = new DriveUtils(this);
				OrangeUtils.initialize(this);
				orangeUtils = new OrangeUtils();

				onlyWifi = Utils.getPreferenceBooleanValue(runPreferences,"only_wifi", false) ;

				// No worker thread starts on this path, so the lock must be released here before
				// stopping.
				if (onlyWifi && !NetworkReceiver.isOnlineWifiOnly(this)) {
					if (wl != null && wl.isHeld()) {
						wl.release();
					}
					stopSelf();
				} else {

					// Uploads run off the main thread. The finally block releases the lock and
					// stops the service even when sync throws.
					Thread t = new Thread(new Runnable() {
						@Override
						public void run() {
							try{
								sync();
							} finally {
								if (lock.isHeld()) {
									lock.release();
								}
								stopSelf();
							}
						}
					});

					t.start();
				}
			} catch (Exception e) {
				Utils.log2File(e);
				if (wl != null && wl.isHeld()) {
					wl.release();
				}
				stopSelf();
			}

			// START_NOT_STICKY means the system does not recreate the service after killing it;
			// the next run needs a new start.
			return START_NOT_STICKY;
		} finally{
			;
		}
	}

	private LiveAuthClient mAuthClient;
	private LiveConnectClient client;
	/**
	 * Kept as a field because the anonymous OneDrive auth listener assigns it. It starts true and
	 * is only ever set to false.
	 */
	private boolean onedriveResult= true;

	private void sync(){
		boolean driveResult = true;
		boolean dropboxResult = true;
		boolean yandexResult = true;
		List<String> driveItems;
		List<String> dropboxItems;
		List<String> localBackups;

		// Trace from a stored 0: a failing run stores 1, the next failing run stores 2, and the
		// third run reaches 3. That run gives up without uploading, clears the sync-needed flag
		// and resets the counter to 0.
		syncAttempts++;
		Utils.log2File("sync started attempt: "+syncAttempts);

		if (syncAttempts > 2){
			Utils.setSyncNeeded(runPreferences,false);
			Utils.setPreferenceIntValue(runPreferences, "backup_sync_attempts", 0);
			Utils.log2File("too many sync attempts giving up");
		}else{
			workDir = Utils.getWorkingDirectoryFromPreferences(this);
			localBackups=Utils.getBackupsFileNames(this);
			try{
				if (uploadToDrive){
					Utils.log2File("sync drive");
					String folderId = Utils.getDriveCatalogId(runPreferences);
					List<com.google.api.services.drive.model.File> driveFiles = driveUtils.listFiles(folderId);

					// A null listing counts as a failure, and no backup is uploaded to this store.
					if (driveFiles!=null){
						driveItems = filesToSyncDrive(driveFiles, localBackups);
						for(String file: driveItems){
							if (!driveUtils.saveBackupFileToDrive(workDir+file)){
								driveResult = false;
							}
						}

					}else{
						driveResult=false;
					}

					// The app lists are uploaded even when the file listing failed.
					driveUtils.uploadSyncApps(this);
					driveUtils.uploadSyncAppsData(this);
				}

				if (uploadToDropbox){
					Utils.log2File("sync dropbox");
					List<DropboxAPI.Entry> dropboxFiles = dropboxUtils.listFiles();
					if (dropboxFiles!=null){
						dropboxItems = filesToSyncDropbox(dropboxFiles, localBackups);
						for(String file: dropboxItems){
							if (!dropboxUtils.saveFileToDropbox(workDir+file)){
								dropboxResult = false;
							}
						}

					}else{
						dropboxResult=false;
					}

					dropboxUtils.uploadSyncApps(this);
					dropboxUtils.uploadSyncAppsData(this);
				}
				if (uploadToOrange){
					Utils.log2File("sync orange");
					orangeUtils.sync(this);
				}
				// Yandex is gated by its preference and configuration checks rather than a cached
				// flag; its result comes from the client's own sync.
				if (BackupFileUtils.isYandexEnabled(runPreferences) && BackupFileUtils.isYandexConfigured(this)){
					Utils.log2File("sync yandex");
					yandexResult = new YandexClient(this).sync();
				}

				if (uploadToOneDrive){
					Utils.log2File("sync onedrive");
					final BYMApplication app = ((BYMApplication) getApplication());
					mAuthClient = new LiveAuthClient(app, "YOUR_MICROSOFT_CLIENT_ID");
					app.setAuthClient(mAuthClient);
					// Initialize the AuthClient
					mAuthClient.initialize(Arrays.asList(Config.SCOPES), new LiveAuthListener() {
						@Override
						public void onAuthError(LiveAuthException exception, Object userState) {
							Utils.log2File("sync onedrive auth failed");
						}

						@Override
						public void onAuthComplete(LiveStatus status, LiveConnectSession session, Object userState) {
							if (status == LiveStatus.CONNECTED) {
								Utils.log2File("sync onedrive auth succeded");
								client = new LiveConnectClient(session);
								onedriveUtils = new OneDriveUtils(BackupSyncService.this, mAuthClient, client);
								List<JSONObject>  driveFiles = onedriveUtils.listFiles();

								if (driveFiles!=null){
									for(String file: localBackups){
										// Short-circuit order: empty names are skipped, names
										// already on OneDrive are skipped, and saving is tried
										// only for the rest. A failed save marks the run as
										// failed.
										if (StringUtils.isNotEmpty(file) && !onedriveContains(file, driveFiles)
												&& !onedriveUtils.saveFileToOneDrive(workDir+file,false)){
											onedriveResult = false;
										}
									}

								}else{
									onedriveResult=false;
								}

								onedriveUtils.uploadSyncApps(BackupSyncService.this);
								onedriveUtils.uploadSyncAppsData(BackupSyncService.this);
							} else {
								Utils.log2File("sync onedrive auth failed");
							}

						}
					});
				}

			}catch(OutOfMemoryError ome){
				driveResult=false;
				dropboxResult=false;
				Log.e("ElleVel",ome.getMessage(),ome);

				Utils.log2File("ElleVel", ome);
			} catch (Exception e) {
				driveResult=false;
				dropboxResult=false;
				Log.e("ElleVel",e.getMessage(),e);

				Utils.log2File("ElleVel", e);
			}

			// All four results must be true to clear the sync-needed flag and reset the counter.
			// Otherwise the incremented count is saved for the next attempt.
			if (driveResult&&dropboxResult&&onedriveResult&&yandexResult){
				Utils.setSyncNeeded(runPreferences,false);
				Utils.setPreferenceIntValue(runPreferences, "backup_sync_attempts",0);
			}else{
				Utils.log2File("sync driveResult: " + driveResult + " dropboxResult: " + dropboxResult+ " onedriveResult: " + onedriveResult);
				Utils.setSyncNeeded(runPreferences,true);
				Utils.setPreferenceIntValue(runPreferences, "backup_sync_attempts",syncAttempts);
			}
		}
	}

	/**
	 * Keeps local names, in local order, that are non-empty and not an exact remote title.
	 * Example: local [a, "", b] with remote titles {b} gives [a].
	 */
	private List<String> filesToSyncDrive( List<com.google.api.services.drive.model.File> remoteFiles, List<String> localBackups){
		List<String> items = new ArrayList<String>();

		for(String local: localBackups){
			if (StringUtils.isNotEmpty(local)){
				if (!driveContains(local,remoteFiles)){
					items.add(local);
				}
			}
		}

		return items;
	}

	/**
	 * Same filtering as for Drive, but the remote name comes from each entry's fileName().
	 */
	private List<String> filesToSyncDropbox( List<DropboxAPI.Entry> remoteFiles, List<String> localBackups){
		List<String> items = new ArrayList<String>();
		Utils.log2File("filesToSyncDropbox");

		for(String local: localBackups){
			if (StringUtils.isNotEmpty(local)){
				if (!dropboxContains(local,remoteFiles)){
					items.add(local);
				}
			}
		}

		return items;
	}

	/**
	 * Returns the path from "backup_" onward, e.g. "/x/backup_1.zip" gives "backup_1.zip". If
	 * "backup_" is absent, indexOf returns -1 and substring throws
	 * StringIndexOutOfBoundsException.
	 */
	private String getFileName(String fullPath){
		return fullPath.substring(fullPath.indexOf("backup_"));
	}

	private boolean driveContains(String fileName, List<com.google.api.services.drive.model.File> remoteFiles){
		for (com.google.api.services.drive.model.File remoteFile: remoteFiles){
			// Exact, case-sensitive comparison of the name with the remote title.
			if (fileName.equals(remoteFile.getTitle())){
				return true;
			}
		}

		return false;
	}

	private boolean dropboxContains(String fileName, List<DropboxAPI.Entry> remoteFiles){
		for (DropboxAPI.Entry remoteFile: remoteFiles){
			if (fileName.equals(remoteFile.fileName())){
				return true;
			}
		}

		return false;
	}

	private boolean onedriveContains(String fileName, List<JSONObject> remoteFiles){
		for (JSONObject remoteFile: remoteFiles){
			// optString returns an empty string when "name" is missing, so that entry never
			// matches a non-empty local name.
			if (fileName.equals(remoteFile.optString("name"))){
				return true;
			}
		}

		return false;
	}

	private boolean localContains(String fileName, List<String> localBackups){
		for (String local: localBackups){
			// Unlike the remote checks, this is a substring match: "backup_1" matches a local
			// "backup_12.zip".
			if (local.indexOf(fileName)>=0){
				return true;
			}
		}

		return false;
	}
}
