/*
 * Sorts backup names by the timestamp after the seven-character "backup_" prefix, so the oldest
 * name sorts first.
 */
package unnamed;

import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;

/**
 * Orders backup file names ("backup_" + yyyy-MM-dd-HH-mm-ss) by the date in the name, oldest first.
 */
class FileNameComparator implements Comparator<String>
{
    private final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");

    public int compare(String s1, String s2)
    {
        Date d1 = null;
        Date d2 = null;
        try
        {
            // A name shorter than seven characters throws StringIndexOutOfBoundsException; if s1
            // fails to parse, d2 is never parsed and stays null.
            d1 = sdf.parse(s1.substring(7));
            d2 = sdf.parse(s2.substring(7));
        }
        catch (ParseException e)
        {
            Log.e("compareDates", e.getMessage(), e);
        }

        // An unparsable s1 gives -1 whatever s2 is, and a valid s1 with an unparsable s2 gives 1.
        return d1 == null ? -1 : (d2 == null ? 1 : d1.compareTo(d2));
    }
}
