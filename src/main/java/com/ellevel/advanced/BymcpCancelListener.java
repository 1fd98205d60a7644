/*
 * Cancel button of the content-provider install prompt; it does nothing, so the AlertDialog just
 * closes and the checkbox stays unchecked.
 */
package com.ellevel.advanced;

import android.content.DialogInterface;

class BymcpCancelListener implements DialogInterface.OnClickListener
{
	final BymcpCheckListener listener;

	BymcpCancelListener(BymcpCheckListener l)
	{
		listener = l;
	}

	public void onClick(DialogInterface dialog, int which)
	{
	}
}
