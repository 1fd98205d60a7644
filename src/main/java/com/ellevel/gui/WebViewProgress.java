/*
 * Builds a text preview of one kind of device data off the UI thread, then opens WebViewActivity
 * with it. The constructor already shows a non-cancelable spinner dialog. doInBackground picks a
 * Utils generator by kind, and onPostExecute dismisses the dialog and passes the result as the
 * "web_preview" extra. context serves both the background generators and the activity start.
 */
package com.ellevel.gui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.ellevel.R;
import com.ellevel.utils.Utils;

public class WebViewProgress extends AsyncTask<Void, Long, String> {

	private final ProgressDialog 	mDialog;
	private long filesAmount;
	private Context context;
	/**
	 * Preview code compared against the Constans values in doInBackground.
	 */
	private Integer kind;

	public WebViewProgress(Context context, Integer kind) {
		this.context = context;
		this.kind = kind;
		int maxBackups = Utils.getMaxBackupsValue(context);
		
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
		// Not cancelable, so the dialog stays until onPostExecute dismisses it.
		mDialog.setCancelable(false);

		mDialog.show();
	}

	/**
	 * Runs on a background thread, and the first matching kind runs exactly one generator.
	 */
	@Override
	protected String doInBackground(Void... params) {
		String preview = "";
		// kind is an Integer compared with int constants, so it is unboxed and a null kind throws
		// NullPointerException. 44 selects the calendar preview. An unlisted code leaves the
		// preview empty, and the activity still opens.
		if (kind == Constans.CONTACTS_PREVIEW) {
			preview = Utils.generateContactsPreview(context);
		}
		else if (kind == Constans.CALLS_PREVIEW) {
			preview = Utils.generateCallsPreview(context);
		}
			else if (kind == Constans.SMS_PREVIEW) {
				preview = Utils.generateSmsPreview(context);
			}
				else if (kind == Constans.BOOKMARKS_PREVIEW) {
					preview = Utils.generateBookmarksPreview(context);
				}
					else if (kind == Constans.SETTINGS_PREVIEW) {
						preview = Utils.generateSettingsPreview(context);
					}
						else if (kind == Constans.APNS_PREVIEW) {
							preview = Utils.generateApnsPreview(context);
						}
							else if (kind == Constans.WORDS_PREVIEW) {
								preview = Utils.generateUserDictionaryPreview(context);
							}
						else if (kind == Constans.CALENDAR_PREVIEW) {
							preview = Utils.generateCalendarPreview(context);
						}
							else if (kind == Constans.WIFI_PREVIEW) {
								preview = Utils.generateWifiPreview(context);
							}
								else if (kind == Constans.SECURE_SETTINGS_PREVIEW) {
									preview = Utils.generateSecureSettingsPreview(context);
								}
								else if (kind == Constans.APPS_PREVIEW) {
									preview = Utils.generateAppsPreview(context);
								}
									else if (kind == Constans.APPS_DATA_PREVIEW) {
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
		// The dialog is dismissed before the preview activity starts.
		mDialog.dismiss();
		Intent intent = new Intent(context, com.ellevel.gui.WebViewActivity.class);
		// The whole preview string travels in the Intent as an extra.
		intent.putExtra("web_preview", result);
		context.startActivity(intent);
	}
}
