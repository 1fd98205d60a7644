/*
 * Contract for APN storage: counting, column discovery, a cursor-style walk over current and
 * preferred rows, pushing rows back, and an error string.
 */
package com.ellevel.dao;

import com.ellevel.model.Apn;

public interface ApnsDAO {

    int getAmount();

    void checkColumns();

    boolean openCursor();

    Apn getCurrentFormCursor();

    boolean moveToNextCursorPosition();

    boolean closeCursor();

    boolean push(Apn apn);

    int getPrefferedAmount();

    boolean openPrefferedCursor();

    Apn getCurrentPrefferedFormCursor();

    boolean moveToNextPrefferedCursorPosition();

    boolean closePrefferedCursor();

    boolean pushPreffered(Apn apn);

    String getErrors();
}
