/*
 * Checked exception with no members of its own; it has only the default constructor.
 */
package com.ellevel.cloud.drive;

public class DriveConfigException extends Exception {
	
}
