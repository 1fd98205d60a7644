/*
 * Orders JSON file entries so that entries typed folder sort after all others, and the rest are
 * ordered by a timestamp parsed from each name after its first seven characters, in
 * year-month-day-hour-minute-second form.
 */
package com.ellevel.cloud.onedrive;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;

import org.json.JSONObject;

class FileDateComparator implements Comparator {
    SimpleDateFormat dateFormat;
    final OneDriveUtils owner;

    FileDateComparator(OneDriveUtils owner) {
        this.owner = owner;
        this.dateFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
    }

    @Override
    public int compare(Object o1, Object o2) {
        return compareFiles((JSONObject) o1, (JSONObject) o2);
    }

    public int compareFiles(JSONObject f1, JSONObject f2) {
        // A folder ties with another folder and sorts after any non-folder. A negative result puts
        // the non-folder first.
        if ("folder".equals(f1.optString("type"))) {
            return "folder".equals(f2.optString("type")) ? 0 : 1;
        }
        if ("folder".equals(f2.optString("type"))) {
            return -11;
        }

        Date date1 = null;
        Date date2 = null;
        try {
            // A ParseException leaves the date null instead of ending the comparison.
            date1 = dateFormat.parse(f1.optString("name").substring(7));
        } catch (ParseException e) {
        }
        try {
            date2 = dateFormat.parse(f2.optString("name").substring(7));
        } catch (ParseException e) {
        }

        // Parsed dates sort before unparseable names, and two unparseable names compare equal.
        if (date1 != null && date2 != null) {
            return date1.compareTo(date2);
        } else if (date1 != null) {
            return -1;
        } else {
            return date2 != null ? 1 : 0;
        }
    }
}
