package com.ellevel.dao;

import com.ellevel.model.Bookmark;

/**
 * DB interface
 */
public interface BookmarksDAO {

    public int getAmount();

    void checkColumns();

    /**
     * Use in order: openCursor, read with getCurrentFormCursor, moveToNextCursorPosition until
     * false, then closeCursor.
     */
    boolean openCursor();

    Bookmark getCurrentFormCursor();

    boolean moveToNextCursorPosition();

    boolean closeCursor();

    public boolean push(Bookmark _bookmark);

    /**
     * Obsluga bledow
     * @return string o komunikatach bledu ktore wystapily
     */
    public String getErrors();
}
