/*
 * Orders Drive file entries by a timestamp read from each title after its first seven characters.
 * Entries whose titles hold a timestamp sort after those that don't, and titles with no timestamp
 * fall back to string order.
 */
package com.ellevel.cloud.drive;

import com.google.api.services.drive.model.File;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;

final class BackupDateComparator implements Comparator {

    /**
     * parse(String) reads from the start and ignores trailing text, so a suffix such as ".zip"
     * after the seconds field still parses.
     */
    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");

    public int compare(Object o1, Object o2) {
        File file1 = (File) o1;
        File file2 = (File) o2;
        return compareBackupDates(file1, file2);
    }

    public int compareBackupDates(File file1, File file2) {
        Date d1 = null;
        Date d2 = null;

        try {
            // substring(7) skips a seven-character prefix, the same length as the "backup_" prefix
            // that filterBackupTitles keeps.
            d1 = format.parse(file1.getTitle().substring(7));
        } catch (ParseException ignore) {
        }
        try {
            d2 = format.parse(file2.getTitle().substring(7));
        } catch (ParseException ignore) {
        }

        // Only d1 parsed gives 1, so file1 sorts later. Only d2 parsed gives -1. Neither parsed
        // compares the full titles.
        if (d1 != null && d2 != null) {
            return d1.compareTo(d2);
        } else if (d1 != null) {
            return 1;
        } else if (d2 != null) {
            return -1;
        } else {
            return file1.getTitle().compareTo(file2.getTitle());
        }
    }
}
