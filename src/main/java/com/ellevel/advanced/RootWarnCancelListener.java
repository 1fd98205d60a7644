/*
 * Cancel button of the root warning. It does nothing, so the dialog closes, the box stays checked
 * and root_access keeps its stored value.
 */
package com.ellevel.advanced;

import android.content.DialogInterface;

class RootWarnCancelListener implements DialogInterface.OnClickListener
{
	final RootCheckListener listener;

	RootWarnCancelListener(RootCheckListener l)
	{
		listener = l;
	}

	public void onClick(DialogInterface dialog, int which)
	{
	}
}
