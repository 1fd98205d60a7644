package com.ellevel.cloud.dropbox;

import com.dropbox.core.v2.files.FolderMetadata;
import com.dropbox.core.v2.files.Metadata;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;

/**
 * Orders entries by the date in their name, oldest first. Folders, and names whose date cannot be
 * parsed, sort after dated files.
 */
class FileDateComparator implements Comparator {
	final DownloadTask task;

	FileDateComparator(DownloadTask task) {
		this.task = task;
		this.dateFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
	}

	SimpleDateFormat dateFormat;

	public int compare(Object arg0, Object arg1) {
		return compareMetadata((Metadata) arg0, (Metadata) arg1);
	}

	public int compareMetadata(Metadata entry1, Metadata entry2) {
		int response = -1;
		Date dt1, dt2;
		dt1 = dt2 = null;

		// Check if entry1 and entry2 are files.
		if(entry1 instanceof FolderMetadata)
			return entry2 instanceof FolderMetadata ? 0 : 1;
		if(entry2 instanceof FolderMetadata)
			return -1;

		try {
			// The date follows a 7 character prefix in the file name
			dt1 = dateFormat.parse(entry1.getName().substring(7)); 
		} catch (ParseException e) {
		}
		try {
			dt2 = dateFormat.parse(entry2.getName().substring(7)); 
		} catch (ParseException e) {
		}
		// Each name is parsed on its own; a name that fails to parse leaves its date null
		// and that entry goes last.
		if(dt1 == null)
			return dt2 == null ? 0 : 1;
		if(dt2 == null)
			return -1;
		response = dt1.compareTo(dt2);
		return response;
	}
}
