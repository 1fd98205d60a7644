/*
 * Single callback an implementer supplies, receiving an integer position argument.
 */
package com.ellevel.gui;

public interface AppActionsListener {

	void continueAction(int pos);
}
