/*
 * Orders file entries by a timestamp parsed from each name, skipping its first seven characters
 * and reading the pattern yyyy-MM-dd-HH-mm-ss. CopyFilesTask uses it to put backups in date order.
 */
package com.ellevel.cloud.orange;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;

class FileDateComparator implements Comparator<FileInfo>
    {
        SimpleDateFormat dateFormat;

        final CopyFilesTask task;
        FileDateComparator(final CopyFilesTask task){
            this.task = task;
            dateFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
        }

        @Override
        public int compare(FileInfo entry1, FileInfo entry2) {
            Date date1 = null;
            Date date2 = null;
            try {
                // A name that fails to parse leaves its date null.
                date1 = dateFormat.parse(entry1.getName().substring(7));
            } catch (ParseException ignored) {}
            try {
                date2 = dateFormat.parse(entry2.getName().substring(7));
            } catch (ParseException ignored) {}

            // Names without a parsable date rank after dated ones, and two undated names compare
            // equal.
            if(date1 == null)
                return date2 == null ? 0 : 1;
            else if(date2 == null)
                return -1;
            else
                return date1.compareTo(date2);
        }



    }
