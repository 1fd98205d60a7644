/*
 * Implements BookmarkCursor on top of an Android ContentResolver. A Cursor field backs
 * moveToFirst, moveToNext and close, and its column indexes stay at -1 until assigned. save
 * chooses between inserting a new record, updating an existing one or skipping it, depending on
 * whether a matching id is found and on overwrite. Problems are reported as a status string
 * through getStatus rather than as exceptions.
 */
package unnamed;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.ellevel.model.Bookmark;

public class BrowserBookmarks implements BookmarkCursor
{

    /**
     * Saved icon files are named PREFIX + icon type + "_" + the given file name.
     */
    private static final String PREFIX = "bookmark_";

    private static final String DESCRIPTION = "description";
    private static final String THUMBNAIL = "thumbnail";
    private static final String TOUCH_ICON = "touch_icon";
    private static final String USER_ENTERED = "user_entered";
    private String errorStatus;
    private Cursor cursor = null;

    private Context context;
    private ContentResolver resolver;
    /**
     * A value of -1 means the column is not known; saveIconToFile treats any negative index as
     * having no icon.
     */
    private int idColumn = -1;
    private int thumbnailColumn = -1;
    private int touchIconColumn = -1;
    private int urlColumn = -1;
    private int titleColumn = -1;
    private int createdColumn = -1;

    /**
     * Defaults to false. In that case save leaves an existing record untouched and returns false;
     * only the three-argument constructor can set it to true.
     */
    private boolean overwrite = false;

    public BrowserBookmarks ( ContentResolver resolver, Context context )
    {

        this.resolver = resolver;
        this.context = context;
    }

    public BrowserBookmarks ( ContentResolver resolver, Context context, boolean overwrite )
    {

        this ( resolver, context );
        this.overwrite = overwrite;
    }

    @Override
    public int count ()
    {

        int count = 0;
        try
        {
            errorStatus = "provider_not_work";
        } catch ( Exception e )
        {
            Log.e ( "ElleVel", e.getMessage (), e );
            BackupFileUtils.logMessageAndThrowable ( "ElleVel", e );
        }
        return count;
    }

    @Override
    public boolean moveToFirst ()
    {

        return cursor.moveToFirst ();
    }

    @Override
    public Bookmark getCurrent ()
    {

        return new Bookmark ( context );
    }

    /**
     * Reads the icon blob of the current cursor row, so the cursor must already be on a row.
     * Returns null for an icon type other than the two constants, for a column that is not known,
     * or for an empty or null blob. Otherwise it writes the bytes to the backup folder and returns
     * the name; for example, type "thumbnail" with "12.png" writes "bookmark_thumbnail_12.png".
     */
    private String saveIconToFile ( String fileName, String iconType )
    {

        int typeColumn = -1;
        if ( THUMBNAIL.equals ( iconType ) )
        {
            typeColumn = thumbnailColumn;
        }
        if ( TOUCH_ICON.equals ( iconType ) )
        {
            typeColumn = touchIconColumn;
        }
        if ( typeColumn < 0 )
        {
            return null;
        }
        byte[] icon = cursor.getBlob ( typeColumn );
        // write icon to file if have
        if ( icon == null || icon.length == 0 )
        {
            return null;
        }
        String iconFileName = PREFIX + iconType + "_" + fileName;
        // write the logo to file
        BackupFileUtils.writeBytesToBackupDir ( icon, iconFileName, context );
        return iconFileName;
    }

    @Override
    public boolean moveToNext ()
    {

        return cursor.moveToNext ();
    }

    @Override
    public boolean close ()
    {

        // The null check lets close run before any cursor exists; it returns true in every case.
        if ( cursor != null && !cursor.isClosed () )
        {
            cursor.close ();
        }
        return true;
    }

    @Override
    public void release ()
    {

    }


    private void insertRecord ( Bookmark bookmark )
    {

        ContentValues cv = buildValues ( bookmark );
    }

    private void updateRecord ( Long rec_id, Bookmark bookmark )
    {

        ContentValues cv = buildValues ( bookmark );
        StringBuilder sb = new StringBuilder ();
        sb.append ( " = ?" );
    }

    private ContentValues buildValues ( Bookmark bookmark )
    {

        return new ContentValues ();
    }

    @Override
    public boolean save ( Bookmark entry )
    {

        // An empty bookmark is rejected before any lookup and counts as not saved.
        if ( entry.isEmpty () )
        {
            return false;
        }
        Long recId = null;
        if ( entry != null )
        {
            recId = findExistingId ( entry );
        }
        // With no existing id the entry is inserted and counts as saved. With an id, overwrite
        // decides between an update (true) and skipping the entry as a duplicate (false).
        if ( recId == null )
        {
            insertRecord ( entry );
            return true;
        } else
        {
            if ( overwrite )
            {
                updateRecord ( recId, entry );
                return true;
            } else
            {
                return false;
            }
        }
    }

    @Override
    public String getStatus ()
    {
        return errorStatus;
    }

    private Long findExistingId ( Bookmark entry )
    {

        return null;
    }
}
