package com.ellevel.cloud.onedrive;

import android.content.Context;

import unnamed.BackupCallback;

/**
 * Told by OneDriveUtils(Context, OneDriveCallback) whether the OneDrive login succeeded.
 */
public abstract class OneDriveCallback<T> implements BackupCallback<T> {
	protected final Context context;

	public OneDriveCallback(Context context) {
		this.context = context;
	}
}
