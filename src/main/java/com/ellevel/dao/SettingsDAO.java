/*
 * Contract for backing up and restoring system settings: count rows, iterate a cursor as Setting
 * objects, and push settings back.
 */
package com.ellevel.dao;

import com.ellevel.model.Setting;

public interface SettingsDAO {

	public abstract int getAmount();

	public abstract void checkColumns();

	public abstract boolean openCursor();

	public abstract Setting getCurrentFormCursor();

	public abstract boolean moveToNextCursorPosition();

	public abstract boolean closeCursor();

	public abstract boolean push(Setting setting);

	public abstract String getErrors();

}
