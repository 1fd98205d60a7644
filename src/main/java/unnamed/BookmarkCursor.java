/*
 * Walks stored bookmarks with a cursor-like API, saves bookmarks and reports a status string.
 */
package unnamed;

import com.ellevel.model.Bookmark;

public interface BookmarkCursor
{

    int count ();

    boolean moveToFirst ();

    Bookmark getCurrent ();

    boolean moveToNext ();

    boolean close ();

    boolean save ( Bookmark bookmark );

    void release ();

    public String getStatus ();

}
