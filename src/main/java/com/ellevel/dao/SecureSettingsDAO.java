/*
 * Declares the cursor-walk contract for settings: count, check columns, open, read the current
 * Setting, advance, close, and push one back.
 */
package com.ellevel.dao;

import com.ellevel.model.Setting;

	public interface SecureSettingsDAO {
		
		public int getAmount();
		
		public boolean openCursor();
		
		public void checkColumns();

		public Setting getCurrentFormCursor();

		public boolean moveToNextCursorPosition();		
		
		public boolean closeCursor();
		
		public boolean push(Setting setting);
		
		public String getErrors();
	}
