/*
 * Reads the secure settings table through a ContentResolver and writes settings back through a
 * separate provider URI, serving both a backup read loop and a restore. Callers run checkColumns()
 * first, then openCursor(), then getCurrentFormCursor() and moveToNextCursorPosition() in a loop,
 * then closeCursor(). The shared cursor and the three index fields carry state between these
 * calls. push() filters a setting by name and API level, looks it up by name, and inserts it or,
 * with overwrite set, updates it.
 */
package com.ellevel.dao;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Settings;

import com.ellevel.model.Setting;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class SecureSettingsDAOImpl implements SecureSettingsDAO {
	
	/**
	 * Inserts and updates go to this URI, while every read queries Settings.Secure.CONTENT_URI.
	 */
	public static Uri SECURE_SETTINGS_URI_WRITE = Uri.parse("content://com.ellevel.bymprovider/secure");
	
	/**
	 * push() skips these names when the device runs API level 14 (ICE_CREAM_SANDWICH) or higher;
	 * on lower levels they are written like any other setting.
	 */
	private static String[] NOT_USED_14_ARRAY = {
		"tts_default_country",
		"tts_default_lang",
		"tts_default_variant",
		"tts_use_defaults",
		"wifi_watchdog_acceptable_packet_loss_percentage",
		"wifi_watchdog_ap_count",
		"wifi_watchdog_background_check_delay_ms",
		"wifi_watchdog_background_check_enabled",
		"wifi_watchdog_background_check_timeout_ms",
		"wifi_watchdog_initial_ignored_ping_count",
		"wifi_watchdog_max_ap_checks",
		"wifi_watchdog_ping_count",
		"wifi_watchdog_ping_delay_ms",
		"wifi_watchdog_ping_timeout_ms",
		"wifi_watchdog_watch_list",
		"background_data"
	};
	
	/**
	 * push() skips these names on every API level.
	 */
	private static String[] NO_LONGER_SUPPORTED_ARRAY = {
		"parental_control_enabled",
		"parental_control_last_update",
		"parental_control_redirect_url"
	};
	
	/**
	 * The read-loop methods share this cursor; it stays null until openCursor() runs.
	 */
	private Cursor cursor;
	
	/**
	 * When false, push() leaves a setting whose name already exists untouched and returns false.
	 */
	private boolean overwrite = false;
	
	/**
	 * Holds "provider_not_work" after any query that returned no cursor; nothing here clears it.
	 */
	private String errors;
	
	/**
	 * Column positions found by checkColumns(); a -1 column is neither read into a Setting nor
	 * written back.
	 */
	private int idIndex = -1;
	private int nameIndex = -1;
	private int valueIndex = -1;
	private ContentResolver cr;
	private List<String> notUsed14;
	private List<String> nolongerSupported;

	public SecureSettingsDAOImpl( ContentResolver cr ) {
		super();
		this.cr = cr;
		notUsed14 = new ArrayList<String>( Arrays.asList(NOT_USED_14_ARRAY) );//names not pushed on API 14+
		nolongerSupported = new ArrayList<String>( Arrays.asList(NO_LONGER_SUPPORTED_ARRAY) );//names never pushed
	}
	
	public SecureSettingsDAOImpl( ContentResolver cr, boolean overwrite ) {
		this(cr);
		this.overwrite = overwrite;
	}

	/* (non-Javadoc)
	 * @see com.ellevel.dao.SecureSettingsDAO#getAmount()
	 */
	@Override
	public int getAmount() {
		// Returns 0 for an empty table, and also returns 0 when the query yields no cursor, in
		// which case errors is set.
		Cursor c = null;
		int result = 0;
		try{
			c = cr.query( Settings.Secure.CONTENT_URI, null, null, null, null );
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
	 * @see com.ellevel.dao.SecureSettingsDAO#checkColumns()
	 */
	@Override
	public void checkColumns() {
		Cursor c = null;
		try{
			c = cr.query( Settings.Secure.CONTENT_URI, null, null, null, null );
			// Indexes are taken only when the table has a row; on an empty table they stay -1, so
			// getValues() builds empty ContentValues for every push.
			if( c != null && c.moveToFirst() ){
				idIndex = c.getColumnIndex(android.provider.Settings.Secure._ID);
				nameIndex = c.getColumnIndex(android.provider.Settings.Secure.NAME);
				valueIndex = c.getColumnIndex(android.provider.Settings.Secure.VALUE);
			}else if( c == null ){
				errors = "provider_not_work";
			}
		}finally{
			if( c != null && !c.isClosed() )
				c.close();
		}
	}

	/* (non-Javadoc)
	 * @see com.ellevel.dao.SecureSettingsDAO#openCursor()
	 */
	@Override
	public boolean openCursor() {
		// Returns false both for a missing provider and for an empty table; only the former sets
		// errors.
		cursor = cr.query( Settings.Secure.CONTENT_URI, null, null, null, null );
		if( cursor == null ){
			errors = "provider_not_work";
			return false;
		}
		return cursor.moveToFirst();
	}

	/* (non-Javadoc)
	 * @see com.ellevel.dao.SecureSettingsDAO#getCurrentFormCursor()
	 */
	@Override
	public Setting getCurrentFormCursor() {
		// Reads the current row as strings; a field whose index is -1 is left unset.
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
	 * @see com.ellevel.dao.SecureSettingsDAO#moveToNextCursorPosition()
	 */
	@Override
	public boolean moveToNextCursorPosition() {
		return cursor.moveToNext();
	}

	/* (non-Javadoc)
	 * @see com.ellevel.dao.SecureSettingsDAO#closeCursor()
	 */
	@Override
	public boolean closeCursor() {
		// Works when the cursor is null or already closed, and always returns true.
		if( cursor != null && !cursor.isClosed() )
			cursor.close();
		return true;
	}


	/**
	 * Returns the _ID of the first row whose name equals s.getName(), or null when nothing matches
	 * or there is no cursor. The name is bound as a selection argument.
	 */
	private Long find( Setting s ) {
		Cursor settingCursor = null;
		Long id = null;
		
		String[] projection = {
				android.provider.Settings.Secure._ID,
				android.provider.Settings.Secure.NAME
		};
		
		StringBuilder selection = new StringBuilder();
		selection.append(android.provider.Settings.Secure.NAME).append(" = ? ");
		
		try{
			settingCursor = cr.query( Settings.Secure.CONTENT_URI,
					 projection,
					 selection.toString(),
					 new String[] { s.getName() },
					 null );
			if( settingCursor != null && settingCursor.moveToFirst() ){
				id = settingCursor.getLong( settingCursor.getColumnIndex(android.provider.Settings.Secure._ID) );
			}
		}finally{
			if( settingCursor != null && !settingCursor.isClosed() )
				settingCursor.close();	
		}
		
		return id;
		
	}
	
	private void insert( Setting s ) {
		ContentValues values = getValues(s);
		cr.insert(SECURE_SETTINGS_URI_WRITE, values);
	}
	
	private void update( Long id, Setting s ) {
		ContentValues values = getValues(s);
		
		StringBuilder selection = new StringBuilder();
		selection.append(android.provider.Settings.Secure._ID).append(" = ?");
		
		// Targets the single row that find() returned, by its _ID.
		cr.update( SECURE_SETTINGS_URI_WRITE, values, selection.toString(), new String[] { id.toString() } );
	}
	
	private ContentValues getValues( Setting setting ) {
		ContentValues values = new ContentValues();
		// Name and value are added independently, each only when its column is known and the
		// string is non-empty; e.g. a setting with an empty value yields only a NAME entry.
		if( nameIndex > -1 && StringUtils.isNotEmpty(setting.getName()) )
			values.put( android.provider.Settings.Secure.NAME, setting.getName() );
		if( valueIndex > -1 && StringUtils.isNotEmpty(setting.getValue()) )
			values.put( android.provider.Settings.Secure.VALUE, setting.getValue() );
		return values;
	}

	/* (non-Javadoc)
	 * @see com.ellevel.dao.SecureSettingsDAO#push(com.ellevel.model.Setting)
	 */
	@Override
	public boolean push(Setting setting) {
		boolean push = false;
		Long id = null;
		// Example: on API 14+ "tts_default_lang" is skipped and push() returns false,
		// "parental_control_enabled" is skipped on every level, and an empty setting is never
		// looked up.
		if( !setting.isEmpty()
			&& !nolongerSupported.contains(setting.getName()) 
			&& !( android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH &&
				notUsed14.contains(setting.getName()) )
		){
			if( setting != null )
				id = find(setting);
			// The result reports that a write was issued, not that the provider accepted it.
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
	 * @see com.ellevel.dao.SecureSettingsDAO#getErrors()
	 */
	@Override
	public String getErrors() {
		return errors;
	}

}
