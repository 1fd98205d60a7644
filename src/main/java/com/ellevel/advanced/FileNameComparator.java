/*
 * Orders chooser entries by name, ignoring case. For example, "backup" sorts before "Data", and
 * ".." sorts before letters and digits.
 */
package com.ellevel.advanced;

import java.util.Comparator;

class FileNameComparator implements Comparator
{
	final DirectoryChooser chooser;

	FileNameComparator(DirectoryChooser d)
	{
		chooser = d;
	}

	public int compare(Object arg0, Object arg1)
	{
		return compareNames((String) arg0, (String) arg1);
	}

	public int compareNames(String item1, String item2)
	{
		return item1.compareToIgnoreCase(item2);
	}
}
