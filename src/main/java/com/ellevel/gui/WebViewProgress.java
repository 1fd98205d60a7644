package com.ellevel.gui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.ellevel.R;
import com.ellevel.utils.Utils;

/**
 * Builds a preview string for one data kind in the background. It then opens WebViewActivity with
 * that string under "web_preview".
 */
public class WebViewProgress extends AsyncTask<Void, Long, String> {

	private final ProgressDialog 	mDialog;
	private long filesAmount;
	private Context context;
	private Integer kind;

	public WebViewProgress(Context context, Integer kind) {
		this.context = context;
		this.kind = kind;
		int maxBackups = Utils.getMaxBackupsValue(context);
		
		// The dialog is shown from the constructor, so the task must be built on the UI thread. It
		// cannot be cancelled and is dismissed only in onPostExecute.
		mDialog = new ProgressDialog(context);
		if (this.filesAmount > maxBackups) {
			mDialog.setMax(maxBackups);
		}
		else {
			mDialog.setMax((int) this.filesAmount);			
		}
		mDialog.setMessage(context.getResources().getString(R.string.pleaseWait));
		mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mDialog.setProgress(0);
		mDialog.setCancelable(false);

		mDialog.show();
	}

	@Override
	protected String doInBackground(Void... params) {
		String preview = "";
		// kind is an Integer compared with int literals, so it is unboxed and a null kind throws
		// NullPointerException. 44 selects the calendar preview. An unlisted code leaves the
		// preview empty, and the activity still opens.
		if (kind == 1) {
			preview = Utils.generateContactsPreview(context);
		}
		else if (kind == 2) {
			preview = Utils.generateCallsPreview(context);
		}
			else if (kind == 3) {
				preview = Utils.generateSmsPreview(context);
			}
				else if (kind == 4) {
					preview = Utils.generateBookmarksPreview(context);
				}
					else if (kind == 6) {
						preview = Utils.generateSettingsPreview(context);
					}
						else if (kind == 5) {
							preview = Utils.generateApnsPreview(context);
						}
							else if (kind == 7) {
								preview = Utils.generateUserDictionaryPreview(context);
							}
						else if (kind == 44) {
							preview = Utils.generateCalendarPreview(context);
						}
							else if (kind == 8) {
								preview = Utils.generateWifiPreview(context);
							}
								else if (kind == 9) {
									preview = Utils.generateSecureSettingsPreview(context);
								}
								else if (kind == 10) {
									preview = Utils.generateAppsPreview(context);
								}
									else if (kind == 11) {
										preview = Utils.generateAppsDataPreview(context);
									}
		return preview;
	}
	
	@Override
	protected void onProgressUpdate(Long... progress) {
		mDialog.setProgress(progress[0].intValue());
	}
	
	@Override
	protected void onPostExecute(String result) {
		mDialog.dismiss();
		Intent intent = new Intent(context, com.ellevel.gui.WebViewActivity.class);
		intent.putExtra("web_preview", result);
		context.startActivity(intent);
	}
}
