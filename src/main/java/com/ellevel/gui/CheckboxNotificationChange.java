/*
 * Two callbacks, selected and deselected, each returning a long.
 */
package com.ellevel.gui;

public interface CheckboxNotificationChange {
	
    long selected();

    long deselected();

}
