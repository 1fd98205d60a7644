/*
 * Runs the same backup and restore flow as the secure-settings DAO, but over Settings.System, with
 * reads and writes both on Settings.System.CONTENT_URI. checkColumns() fills the index fields, and
 * openCursor() and moveToNextCursorPosition() walk the shared cursor until closeCursor(). push()
 * looks a setting up by name and inserts it or, with overwrite set, updates it. No name filters
 * apply, and a setting with an empty name writes nothing.
 */
package com.ellevel.dao;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.provider.Settings;

import com.ellevel.model.Setting;
import com.ellevel.utils.Utils;

import org.apache.commons.lang.StringUtils;

public class SettingsDAOImpl implements SettingsDAO {
	
	/**
	 * The read-loop methods share this cursor; it stays null until openCursor() runs.
	 */
	private Cursor cursor;
	
	private boolean overwrite = false;
	
	private String errors;
	
	/**
	 * Column positions from checkColumns(); a -1 column is neither read nor written.
	 */
	private int idIndex = -1;
	private int nameIndex = -1;
	private int valueIndex = -1;
	private ContentResolver cr;

	public SettingsDAOImpl( ContentResolver cr ) {
		super();
		this.cr = cr;
	}
	
	public SettingsDAOImpl( ContentResolver cr, boolean overwrite ) {
		this(cr);
		this.overwrite = overwrite;
	}

	/* (non-Javadoc)
	 * @see com.ellevel.dao.SettingsDAO#getAmount()
	 */
	@Override
	public int getAmount() {
		Cursor c = null;
		int result = 0;
		try{
			// Returns 0 for an empty table, and also returns 0 when the query yields no cursor, in
			// which case errors is set.
			c = cr.query( Settings.System.CONTENT_URI, null, null, null, null );
			if( c != null ){
				result = c.getCount();
			}else{
				errors = "provider_not_work";
			}
		}finally{
			if( c != null && !c.isClosed() )
				c.close();
		}
		return result;
	}

	/* (non-Javadoc)
	 * @see com.ellevel.dao.SettingsDAO#checkColumns()
	 */
	@Override
	public void checkColumns() {
		Cursor c = null;
		try{
			c = cr.query( Settings.System.CONTENT_URI, null, null, null, null );
			// Indexes come only from a non-empty table; on an empty one they stay -1, and
			// getValues() returns empty ContentValues.
			if( c != null && c.moveToFirst() ){
				idIndex = c.getColumnIndex(android.provider.Settings.System._ID);
				nameIndex = c.getColumnIndex(android.provider.Settings.System.NAME);
				valueIndex = c.getColumnIndex(android.provider.Settings.System.VALUE);
			}else if( c == null ){
				errors = "provider_not_work";
			}
		}finally{
			if( c != null && !c.isClosed() )
				c.close();
		}
	}

	/* (non-Javadoc)
	 * @see com.ellevel.dao.SettingsDAO#openCursor()
	 */
	@Override
	public boolean openCursor() {
		// Returns false for a missing provider or an empty table; only the former sets errors.
		cursor = cr.query( Settings.System.CONTENT_URI, null, null, null, null );
		if( cursor == null ){
			errors = "provider_not_work";
			return false;
		}
		return cursor.moveToFirst();
	}

	/* (non-Javadoc)
	 * @see com.ellevel.dao.SettingsDAO#getCurrentFormCursor()
	 */
	@Override
	public Setting getCurrentFormCursor() {
		Setting setting = new Setting();
		if( idIndex > -1 )
			setting.setId( cursor.getString(idIndex) );
		if( nameIndex > -1 )
			setting.setName( cursor.getString(nameIndex) );
		if( valueIndex > -1 )
			setting.setValue( cursor.getString(valueIndex) );
		return setting;
	}

	/* (non-Javadoc)
	 * @see com.ellevel.dao.SettingsDAO#moveToNextCursorPosition()
	 */
	@Override
	public boolean moveToNextCursorPosition() {
		return cursor.moveToNext();
	}

	/* (non-Javadoc)
	 * @see com.ellevel.dao.SettingsDAO#closeCursor()
	 */
	@Override
	public boolean closeCursor() {
		if( cursor != null && !cursor.isClosed() )
			cursor.close();
		return true;
	}


	/**
	 * Returns the _ID of the first row named s.getName(), or null when nothing matches or there is
	 * no cursor.
	 */
	private Long find( Setting s ) {
		Cursor settingCursor = null;
		Long id = null;
		
		String[] projection = {
				android.provider.Settings.System._ID,
				android.provider.Settings.System.NAME
		};
		
		StringBuilder selection = new StringBuilder();
		selection.append(android.provider.Settings.System.NAME).append(" = ? ");
		
		try{
			settingCursor = cr.query( Settings.System.CONTENT_URI,
					 projection,
					 selection.toString(),
					 new String[] { s.getName() },
					 null );
			if( settingCursor != null && settingCursor.moveToFirst() ){
				id = settingCursor.getLong( settingCursor.getColumnIndex(android.provider.Settings.System._ID) );
			}
		}finally{
			if( settingCursor != null && !settingCursor.isClosed() )
				settingCursor.close();	
		}
		
		return id;
		
	}
	
	private void insert( Setting s ) {
		// An empty name skips the write entirely, yet push() still returns true for that setting.
		if( StringUtils.isNotEmpty(s.getName()) ){
			ContentValues values = getValues(s);
			try{
				// A SecurityException from the provider is caught, and the setting's text is
				// handed to Utils.log2File, so push() carries on and returns true.
				cr.insert(android.provider.Settings.System.CONTENT_URI, values);
			}catch(SecurityException se){
				Utils.log2File("Global Settings? : "+s.toString());
			}
		}
	}
	
	private void update( Long id, Setting s ) {
		if( StringUtils.isNotEmpty(s.getName()) ){
			ContentValues values = getValues(s);
			
			StringBuilder selection = new StringBuilder();
			selection.append(android.provider.Settings.System._ID).append(" = ?");
			
			// Targets the one row that find() returned, by _ID.
			cr.update( android.provider.Settings.System.CONTENT_URI, values, selection.toString(), new String[] { id.toString() } );
		}
	}
	
	private ContentValues getValues( Setting setting ) {
		ContentValues values = new ContentValues();
		// VALUE is added only inside the NAME branch, so a value is never written without its
		// name.
		if( nameIndex > -1 && StringUtils.isNotEmpty(setting.getName()) ){
			values.put( android.provider.Settings.System.NAME, setting.getName() );
			if( valueIndex > -1 && StringUtils.isNotEmpty(setting.getValue()) )
				values.put( android.provider.Settings.System.VALUE, setting.getValue() );
		}
		return values;
	}

	/* (non-Javadoc)
	 * @see com.ellevel.dao.SettingsDAO#push(com.ellevel.model.Setting)
	 */
	@Override
	public boolean push(Setting setting) {
		boolean push = false;
		Long id = null;
		// Returns true once insert or update is called; an existing name with overwrite false is
		// left alone and returns false.
		if( !setting.isEmpty() ){
			if( setting != null )
				id = find(setting);
			if( id == null ){
				insert(setting);
				push = true;
			}else if( overwrite) {
				update(id, setting);
				push = true;
			}
		}
		return push;
	}

	/* (non-Javadoc)
	 * @see com.ellevel.dao.SettingsDAO#getErrors()
	 */
	@Override
	public String getErrors() {
		return errors;
	}

}
