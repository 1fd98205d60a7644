/*
 * Handles a dialog button by opening the store's details page for the content provider package,
 * starting that view intent from the activity of the BymcpCheckListener given at construction.
 */
package com.ellevel.advanced;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

class BymcpInstallListener implements DialogInterface.OnClickListener
{
	final BymcpCheckListener listener;

	BymcpInstallListener(BymcpCheckListener l)
	{
		listener = l;
	}

	/**
	 * Opens the market page of the content provider package.
	 */
	public void onClick(DialogInterface dialog, int which)
	{
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse("market://details?id=com.ellevel.contentprovider"));
		listener.activity.startActivity(intent);
	}
}
