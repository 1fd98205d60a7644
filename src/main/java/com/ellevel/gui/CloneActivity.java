/*
 * Runs a phone-to-phone clone screen where the user picks send or receive over Wi-Fi. Receive mode
 * shows the last octet of this device's IP, starts the clone service and updates the screen from
 * its progress broadcasts. Send mode takes the receiver's last octet, connects a CloneFtpClient on
 * a worker thread, and on success starts the backup service flagged for cloning before opening
 * FileResultsNew. On API 23+ both buttons first request runtime permissions, and
 * onRequestPermissionsResult resumes the chosen mode by request code. serverMode and an
 * application-wide transfer-finished flag decide receiver registration and when the screen closes.
 */
package com.ellevel.gui;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ellevel.R;
import com.ellevel.receiver.NetworkReceiver;
import com.ellevel.service.AutoBackupHelper;
import com.ellevel.service.CloneHelper;

import org.apache.commons.lang.StringUtils;

import unnamed.ServiceUtils;
import unnamed.CloneFtpClient;
import unnamed.NetworkUtils;
import unnamed.AppUtils;
import unnamed.BackupFileUtils;

public class CloneActivity extends Activity {

	/**
	 * Set true by receiveBtnBody and false by the connect button; decides whether onResume
	 * registers cloneEventsReceiver and onPause and onDestroy unregister it.
	 */
	private boolean serverMode;

	//UI
	private ImageButton sendBtn;
	private ImageButton receiveBtn;

	private LinearLayout sendGroup;
	private LinearLayout receiveGroup;
	private LinearLayout progressGroup;

	private TextView ipAddress;
	private CheckBox overwrite;
	private Button connectBtn;
	private EditText enterIp;

	private TextView chooseModeText;
	private TextView cloneResultsText;

	/**
	 * Maps the broadcast's kind byte to screen states: 0 switches to the progress view, 10 and 12
	 * change the result text, 50 closes the screen, and any other kind is ignored.
	 */
	private BroadcastReceiver cloneEventsReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			boolean running = intent.getBooleanExtra("ACTION_CLONE_RUNNING", false);
			// An intent without this extra falls back to 0, so it is handled like kind 0 and
			// switches the screen to the progress view.
			byte kind = intent.getByteExtra("ACTION_CLONE_KIND", (byte) 0);
			int currentProgress = intent.getIntExtra("ACTION_CLONE_CURRENT", -1);
			int maxProgress = intent.getIntExtra("ACTION_CLONE_MAX", -1);
			String info = intent.getStringExtra("ACTION_CLONE_ERROR_OR_SUMMARY");

			switch (kind) {
				case 0:
					sendGroup.setVisibility(View.GONE);
					receiveGroup.setVisibility(View.GONE);
					progressGroup.setVisibility(View.VISIBLE);
					chooseModeText.setText(R.string.pleaseWait);
					cloneResultsText.setText(R.string.cloneConnectedWaitingFor);
					break;
				case 10:
					cloneResultsText.setText(R.string.downloadingBackupFilesClone);
					break;
				case 12:
					cloneResultsText.setText(R.string.cloneBackupUploadedError);
					break;
				case 50:
					finish();
					break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_clone);
		// A new clone screen starts with no finished transfer.
		BYMApplication.getMyContext().setFtpFileTransferFinished(false);

		sendBtn = (ImageButton) findViewById(R.id.cloneSendButton);
		receiveBtn = (ImageButton) findViewById(R.id.cloneReceiveButton);
		sendGroup = (LinearLayout) findViewById(R.id.cloneSendView);
		receiveGroup = (LinearLayout) findViewById(R.id.cloneReceiveView);
		progressGroup = (LinearLayout) findViewById(R.id.cloneProgressView);

		ipAddress = (TextView) findViewById(R.id.typeReceiverIp);
		overwrite = (CheckBox) findViewById(R.id.overwriteChk);

		connectBtn = (Button) findViewById(R.id.cloneSendConnect);
		enterIp = (EditText) findViewById(R.id.typeSenderProvideIp);

		chooseModeText = (TextView) findViewById(R.id.chooseModeText);
		cloneResultsText = (TextView) findViewById(R.id.cloneResultsText);

		sendBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Below API 23 permissions are granted at install, so the mode opens at once;
				// request code 2441 is matched in onRequestPermissionsResult to reopen send mode.
				if (Build.VERSION.SDK_INT >= 23) {
					if (!AppUtils.checkPermissions(CloneActivity.this)) {
						requestPermissions(
								new String[]{Manifest.permission.READ_CONTACTS,
										Manifest.permission.WRITE_CONTACTS,
										Manifest.permission.READ_CALL_LOG,
										Manifest.permission.WRITE_CALL_LOG,
										Manifest.permission.READ_SMS,
										Manifest.permission.READ_CALENDAR,
										Manifest.permission.WRITE_CALENDAR},
										2441);
					}
					else {
						sendBtnBody();
					}
				}
				else sendBtnBody();
			}
		});
		receiveBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Request code 2442 is matched in onRequestPermissionsResult to reopen receive
				// mode.
				if (Build.VERSION.SDK_INT >= 23) {
					if (!AppUtils.checkPermissions(CloneActivity.this)) {
						requestPermissions(
								new String[]{Manifest.permission.READ_CONTACTS,
										Manifest.permission.WRITE_CONTACTS,
										Manifest.permission.READ_CALL_LOG,
										Manifest.permission.WRITE_CALL_LOG,
										Manifest.permission.READ_SMS,
										Manifest.permission.READ_CALENDAR,
										Manifest.permission.WRITE_CALENDAR},
										2442);
					}
					else {
						receiveBtnBody();
					}
				}
				else receiveBtnBody();
			}
		});
		connectBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Wi-Fi is checked again here because it may have dropped since send mode was
				// chosen.
				if (NetworkReceiver.isOnlineWifiOnly(CloneActivity.this)) {
					// In send mode no clone receiver is registered, so serverMode stays false and
					// onPause and onDestroy skip unregistering.
					serverMode = false;
					sendBtn.setEnabled(false);
					if (StringUtils.isNotBlank(enterIp.getText().toString())) {
						// Connecting runs on a worker thread because Android rejects network calls
						// on the main thread. The error dialog is handed back to the UI thread.
						new Thread(new Runnable() {
							@Override
							public void run() {
								String ip = NetworkUtils.getIpAddress(CloneActivity.this);
								// same subnet as this device, last octet typed by the user
								final String localIp = ip.substring(0, ip.lastIndexOf('.') + 1) + enterIp.getText().toString();
								CloneFtpClient ftpClient = new CloneFtpClient();

								boolean connected = ftpClient.connect(localIp);
								if (connected) {
									ip = localIp;
									// If the backup service is already running, only the results
									// screen opens; otherwise a new backup intent carrying the
									// clone flag and target IP is started after the previous
									// summary is cleared.
									if (ServiceUtils.isServiceRunning(CloneActivity.this, AutoBackupHelper.getBackupService())) {
										Intent hI = new Intent(CloneActivity.this, FileResultsNew.class);
										finish();
										startActivity(hI);
									} else {
										Intent intent = AutoBackupHelper.getBackupIntent(CloneActivity.this);
										CloneHelper.setFlags(intent, true, ip);
										BYMApplication.getMyContext().setBackupSummary(null);
										Intent hI = new Intent(CloneActivity.this, FileResultsNew.class);
										finish();
										startActivity(hI);
										// From Android O the service goes through the foreground
										// start helper; earlier versions use plain startService.
										if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
											AutoBackupHelper.bindAndStartForegroundBackupServiceOreo(CloneActivity.this, intent);
										else
											startService(intent);
									}
								}
								else {
									// The error dialog touches views, so it is posted back to the
									// UI thread from this worker thread.
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											BackupFileUtils.showAlertDialogResources(CloneActivity.this, R.string.information, R.string.cloneConnectError);
										}
									});
								}
							}
						}).start();
					}
					else {
						BackupFileUtils.showAlertDialogResources(CloneActivity.this, R.string.information, R.string.enterNumber);
					}
				}
				else {
					BackupFileUtils.showAlertDialogResources(CloneActivity.this, R.string.information, R.string.connectToWifi);
				}

			}
		});

		// The saved screen_on preference keeps the display awake during a transfer.
		SharedPreferences preferences = BackupFileUtils.getActivityPreferences(this);
		if (BackupFileUtils.isTruePref(preferences, "screen_on")) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Unregisters only when receive mode registered the receiver.
		if (serverMode) {
			AppUtils.setReceiverEnabled(this, cloneEventsReceiver, false);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (serverMode) {
			AppUtils.setReceiverEnabled(this, cloneEventsReceiver, false);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode == 2441 || requestCode == 2442) {

			// An empty result array, as on an interrupted request, counts as refused; one refused
			// entry clears the flag, so GRANTED then DENIED gives false.
			boolean granted = grantResults.length > 0;
			for (int i = 0; i < grantResults.length; i++) {
				if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
					granted = false;
				}
			}

			if (!granted) {
				// Refresh the backup fragment, if one exists, before warning that cloning needs
				// every permission.
				if (BackupFragment.getInstance() != null) BackupFragment.getInstance().recreate();
				BackupFileUtils.showAlertDialog(this, getString(R.string.warning), getString(R.string.cloneAllPermRejected));
			}
			else {
				if (requestCode == 2441) {
					sendBtnBody();
				}
				if (requestCode == 2442) {
					receiveBtnBody();
				}
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Registers again because onPause unregistered the receiver.
		if (serverMode) AppUtils.registerReceiver(this, cloneEventsReceiver, "ACTION_CLONE_PROGRESS");
		// When a transfer finished while this screen was in the background it closes now; the
		// isFinishing check avoids a second finish.
		if (BYMApplication.getMyContext().isFtpFileTransferFinished() && !this.isFinishing()) {
			finish();
		}
	}

	/**
	 * Only reveals the IP entry and connect button, hides the own-IP label and locks out receive
	 * mode; nothing is started until connect is pressed.
	 */
	private void sendBtnBody() {
		if (NetworkReceiver.isOnlineWifiOnly(CloneActivity.this)) {
			sendBtn.setImageResource(R.drawable.phone_send);
			receiveBtn.setImageResource(R.drawable.phone_receive_disabled);
			sendGroup.setVisibility(View.VISIBLE);
			receiveGroup.setVisibility(View.GONE);
			ipAddress.setVisibility(View.GONE);
			receiveBtn.setEnabled(false);
		}
		else {
			BackupFileUtils.showAlertDialogResources(CloneActivity.this, R.string.information, R.string.connectToWifi);
		}
	}

	/**
	 * Locks the screen into receive mode, registers for progress broadcasts and starts the clone
	 * service unless it already runs.
	 */
	private void receiveBtnBody() {
		if (NetworkReceiver.isOnlineWifiOnly(CloneActivity.this)) {
			serverMode = true;
			sendBtn.setImageResource(R.drawable.phone_send_disabled);
			receiveBtn.setImageResource(R.drawable.phone_receive);
			sendGroup.setVisibility(View.GONE);
			receiveGroup.setVisibility(View.VISIBLE);
			sendBtn.setEnabled(false);

			String ip = NetworkUtils.getIpAddress(CloneActivity.this);
			if (StringUtils.isNotBlank(ip) && ip.contains(".")) {
				ipAddress.setText(ip.substring(ip.lastIndexOf('.') + 1));
				ipAddress.setVisibility(View.VISIBLE);
			}
			AppUtils.registerReceiver(this, cloneEventsReceiver, "ACTION_CLONE_PROGRESS");
			// Copies the current checkbox state to the application at once, then the listener
			// keeps it in sync on later changes.
			BYMApplication.getMyContext().setFtpOverwrite(overwrite.isChecked());
			overwrite.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					BYMApplication.getMyContext().setFtpOverwrite(isChecked);
				}
			});

			// The running check keeps repeated taps from starting a second clone service; the
			// flags are set with false and an empty IP, unlike the sender's true and target IP.
			if (!ServiceUtils.isServiceRunning(CloneActivity.this, CloneHelper.getCloneService())) {
				Intent intent = CloneHelper.getCloneIntent(CloneActivity.this);
				CloneHelper.setFlags(intent, false, "");

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
					CloneHelper.bindAndStartForegroundCloneServiceOreo(CloneActivity.this, intent);
				else startService(intent);
			}
		}
		else {
			BackupFileUtils.showAlertDialogResources(CloneActivity.this, R.string.information, R.string.connectToWifi);
		}
	}
}
