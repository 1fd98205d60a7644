/*
 * Raw Comparator that orders folder titles ignoring case. compare casts both arguments to String,
 * so any other type throws ClassCastException.
 */
package com.ellevel.cloud.drive;

import java.util.Comparator;

class NameComparator implements Comparator {

	final FolderPicker picker;
	
	NameComparator(FolderPicker picker){
		this.picker = picker;
	}
	
	public int compare(Object o1, Object o2) {
		return compareNames((String) o1, (String) o2);
	}
	
	public int compareNames(String left, String right){
		return left.compareToIgnoreCase(right);
	}
	
}
