/*
 * Contract for backing up and restoring user-dictionary words: count, iterate a cursor as Word
 * objects, and push words back.
 */
package com.ellevel.dao;

import com.ellevel.model.Word;

public interface UserDictionaryDAO {

	public abstract int getAmount();

	public abstract void checkColumns();

	public abstract boolean openCursor();

	public abstract Word getCurrentFormCursor();

	public abstract boolean moveToNextCursorPosition();

	public abstract boolean closeCursor();

	public abstract boolean push(Word word);

	public abstract String getErrors();

}
