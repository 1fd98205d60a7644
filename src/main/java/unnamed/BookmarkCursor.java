package unnamed;

/**
 * Cursor-style access to bookmarks for backup, with save for restore.
 */
public interface BookmarkCursor
{

    int count ();

    boolean moveToFirst ();

    BookmarkEntry getCurrent ();

    boolean moveToNext ();

    boolean close ();

    boolean save ( BookmarkEntry setting );

    void release ();

    public String getStatus ();

}
