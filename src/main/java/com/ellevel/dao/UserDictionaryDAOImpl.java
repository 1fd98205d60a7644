/*
 * Backs up and restores the user dictionary through UserDictionary.Words.CONTENT_URI, which it
 * both queries and writes. checkColumns() records where the word, frequency, locale and app id
 * columns sit. The read loop runs openCursor(), then getCurrentFormCursor() and
 * moveToNextCursorPosition() over the shared cursor, then closeCursor(). push() looks a word up by
 * its text and inserts it when absent, or updates it when present only if overwrite is set.
 */
package com.ellevel.dao;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.provider.UserDictionary;

import com.ellevel.model.Word;

import org.apache.commons.lang.StringUtils;

public class UserDictionaryDAOImpl implements UserDictionaryDAO {
	
	/**
	 * The read-loop methods share this cursor; it stays null until openCursor() runs.
	 */
	private Cursor cursor;
	
	/**
	 * When false, push() leaves a word whose text already exists untouched.
	 */
	private boolean overwrite = false;
	
	/**
	 * Holds "provider_not_work" after any query that returned no cursor; it is never cleared.
	 */
	private String errors;
	
	/**
	 * Each index stays -1 until checkColumns() reads the columns; a -1 column is neither read nor
	 * written.
	 */
	private int idIndex = -1;
	private int wordIndex = -1;
	private int frequencyIndex = -1;
	private int localeIndex = -1;
	private int appidIndex = -1;
	
	private ContentResolver cr;

	public UserDictionaryDAOImpl( ContentResolver cr ) {
		super();
		this.cr = cr;
	}
	
	public UserDictionaryDAOImpl( ContentResolver cr, boolean overwrite ) {
		this(cr);
		this.overwrite = overwrite;
	}

	/* (non-Javadoc)
	 * @see com.ellevel.dao.UserDictionaryDAO#getAmount()
	 */
	@Override
	public int getAmount() {
		Cursor c = null;
		int result = 0;
		try{
			// Row count, or 0 with errors set when the provider returns no cursor.
			c = cr.query( UserDictionary.Words.CONTENT_URI, null, null, null, null );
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
	 * @see com.ellevel.dao.UserDictionaryDAO#checkColumns()
	 */
	@Override
	public void checkColumns() {
		// Must run before getCurrentFormCursor() and push(); the columns are read even from an
		// empty dictionary, so a restore into it writes the words.
		Cursor c = null;
		try{
			c = cr.query( UserDictionary.Words.CONTENT_URI, null, null, null, null );
			if( c != null ){
				idIndex = c.getColumnIndex(UserDictionary.Words._ID);
				wordIndex = c.getColumnIndex(UserDictionary.Words.WORD);
				frequencyIndex = c.getColumnIndex(UserDictionary.Words.FREQUENCY);
				localeIndex = c.getColumnIndex(UserDictionary.Words.LOCALE);
				appidIndex = c.getColumnIndex(UserDictionary.Words.APP_ID);
			}else{
				// The indexes keep their earlier values (-1 on a first call), so getValues() then
				// adds no column.
				errors = "provider_not_work";
			}
		}finally{
			if( c != null && !c.isClosed() )
				c.close();
		}
	}

	/* (non-Javadoc)
	 * @see com.ellevel.dao.UserDictionaryDAO#openCursor()
	 */
	@Override
	public boolean openCursor() {
		// Returns false when the provider yields no cursor (errors set) or the dictionary is
		// empty.
		cursor = cr.query( UserDictionary.Words.CONTENT_URI, null, null, null, null );
		if( cursor == null ){
			errors = "provider_not_work";
			return false;
		}
		return cursor.moveToFirst();
	}

	/* (non-Javadoc)
	 * @see com.ellevel.dao.UserDictionaryDAO#getCurrentFormCursor()
	 */
	@Override
	public Word getCurrentFormCursor() {
		// Copies each column of the current row as a string, frequency included; a -1 index leaves
		// that field unset.
		Word word = new Word();
		if( idIndex > -1 )
			word.setId( cursor.getString(idIndex) );
		if( wordIndex > -1 )
			word.setWord( cursor.getString(wordIndex) );
		if( frequencyIndex > -1 )
			word.setFrequency( cursor.getString(frequencyIndex) );
		if( localeIndex > -1 )
			word.setLocale( cursor.getString(localeIndex) );
		if( appidIndex > -1 )
			word.setAppid( cursor.getString(appidIndex) );
		
		return word;
	}

	/* (non-Javadoc)
	 * @see com.ellevel.dao.UserDictionaryDAO#moveToNextCursorPosition()
	 */
	@Override
	public boolean moveToNextCursorPosition() {
		return cursor.moveToNext();
	}

	/* (non-Javadoc)
	 * @see com.ellevel.dao.UserDictionaryDAO#closeCursor()
	 */
	@Override
	public boolean closeCursor() {
		// Works when the cursor is null or already closed, and always returns true.
		if( cursor != null && !cursor.isClosed() )
			cursor.close();
		return true;
	}


	/**
	 * Matches on word text only, so the same word stored under another locale or app id still
	 * matches, and the first row's _ID is returned. Null means no match or no cursor.
	 */
	private Long find( Word w ) {
		Cursor wordCursor = null;
		Long id = null;
		
		String[] projection = {
				UserDictionary.Words._ID,
				UserDictionary.Words.WORD
		};
		
		StringBuilder selection = new StringBuilder();
		selection.append(UserDictionary.Words.WORD).append(" = ? ");
		
		try{
			wordCursor = cr.query( UserDictionary.Words.CONTENT_URI,
					 projection,
					 selection.toString(),
					 new String[] { w.getWord() },
					 null );
			if( wordCursor != null && wordCursor.moveToFirst() ){
				id = wordCursor.getLong( wordCursor.getColumnIndex(android.provider.UserDictionary.Words._ID) );
			}
		}finally{
			if( wordCursor != null && !wordCursor.isClosed() )
				wordCursor.close();	
		}
		
		return id;
		
	}
	
	private void insert( Word w ) {
		ContentValues values = getValues(w);
		cr.insert(UserDictionary.Words.CONTENT_URI, values);
	}
	
	private void update( Long id, Word w ) {
		ContentValues values = getValues(w);
		
		StringBuilder selection = new StringBuilder();
		selection.append(UserDictionary.Words._ID).append(" = ?");
		
		// Rewrites only the columns present in values on the row with that _ID; columns left out
		// because their field was empty keep their stored contents.
		cr.update( UserDictionary.Words.CONTENT_URI, values, selection.toString(), new String[] { id.toString() } );
	}
	
	private ContentValues getValues( Word word ) {
		ContentValues values = new ContentValues();
		// Each column is added independently when its index is known and the field is non-empty;
		// e.g. a word with no locale yields no LOCALE entry.
		if( wordIndex > -1 && StringUtils.isNotEmpty(word.getWord()) )
			values.put( UserDictionary.Words.WORD, word.getWord() );
		if( frequencyIndex > -1 && StringUtils.isNotEmpty(word.getFrequency()) )
			values.put( UserDictionary.Words.FREQUENCY, word.getFrequency() );
		if( localeIndex > -1 && StringUtils.isNotEmpty(word.getLocale()) )
			values.put( UserDictionary.Words.LOCALE, word.getLocale() );
		if( appidIndex > -1 && StringUtils.isNotEmpty(word.getAppid()) )
			values.put( UserDictionary.Words.APP_ID, word.getAppid() );
		return values;
	}

	/* (non-Javadoc)
	 * @see com.ellevel.dao.UserDictionaryDAO#push(com.ellevel.model.Word)
	 */
	@Override
	public boolean push(Word word) {
		boolean push = false;
		Long id = null;
		// Returns true once insert or update is issued, not when the provider confirms it; an
		// existing word with overwrite false returns false.
		if( !word.isEmpty() ){
			if( word != null )
				id = find(word);
			if( id == null ){
				insert(word);
				push = true;
			}else if( overwrite) {
				update(id, word);
				push = true;
			}
		}
		return push;
	}

	/* (non-Javadoc)
	 * @see com.ellevel.dao.UserDictionaryDAO#getErrors()
	 */
	@Override
	public String getErrors() {
		return errors;
	}

}
