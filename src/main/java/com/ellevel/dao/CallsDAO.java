/*
 * Declares access to call-log entries and, separately, voicemail entries, each through a count and
 * a cursor cycle of column check, open, read current, move next and close; push stores one call.
 */
package com.ellevel.dao;

import com.ellevel.model.OrgCall;

/**
 * DB interface
 */
public interface CallsDAO {

    public int getAmount();

    void checkColumns();

    boolean openCursosr();

    OrgCall getCurrentFromCursor();

    boolean moveToNextCursorPosition();

    boolean closeCursor();

    public int getVoicemailAmount();

    void checkVoicemailColumns();

    boolean openVoicemailCursosr();

    OrgCall getCurrentFromVoicemailCursor();

    boolean moveToNextVoicemailCursorPosition();

    boolean closeVoicemailCursor();

    public boolean push(OrgCall calllog);

    /**
     * Obsluga bledow
     * @return string o komunikatach bledu ktore wystapily
     */
    public String getErrors();
}
