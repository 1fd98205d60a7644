/*
 * Click handler for a dialog button that does nothing. The AlertDialog dismisses itself, so
 * pressing the button just closes it.
 */
package com.ellevel.advanced;

import android.content.DialogInterface;

class BusyBoxCancelListener implements DialogInterface.OnClickListener
{
	final AdvancedPrefsActivity activity;

	BusyBoxCancelListener(AdvancedPrefsActivity a)
	{
		activity = a;
	}

	public void onClick(DialogInterface dialog, int which)
	{
	}
}
