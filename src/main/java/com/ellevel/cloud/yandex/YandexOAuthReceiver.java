/*
 * Saves the token from a received intent's data URI through a new YandexClient, then opens
 * YandexActivity in a new task, as a non-activity context requires.
 */
package com.ellevel.cloud.yandex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class YandexOAuthReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		final Uri uri = intent.getData();
		new YandexClient(context).saveTokenFromUri(uri);
		context.startActivity(new Intent(context, YandexActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	}
}
