/*
 * Reads call-log rows and voicemail rows from Android content providers into OrgCall objects, and
 * writes OrgCall objects back into the call log. A caller first runs checkColumns or
 * checkVoicemailColumns to record column positions. It then opens a cursor, reads the current row,
 * advances and closes it. push goes the other way: it looks up a matching entry by number and
 * date, then inserts, or updates when overwrite is set. Both check methods write the same index
 * fields, so reads and writes use whichever column layout was recorded last. Query failures are
 * kept as an error code that getErrors returns.
 */
package com.ellevel.dao;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CallLog;
import android.util.Log;

import com.ellevel.model.OrgCall;
import com.ellevel.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.lang.NumberUtils;
import org.apache.commons.lang.StringUtils;

	public class CallsDAOImpl implements CallsDAO {
		
		private final static String STATE = "state";

		private static final String _DATA = "_data";

		private static final String HAS_CONTENT = "has_content";

		private static final String VOICEMAIL_URI = "voicemail_uri";

		private static final String FORMATTED_NUMBER = "formatted_number";

		private static final String PHOTO_ID = "photo_id";

		private static final String NORMALIZED_NUMBER = "normalized_number";

		private static final String MATCHED_NUMBER = "matched_number";

		private static final String LOOKUP_URI = "lookup_uri";

		private static final String GEOCODED_LOCATION = "geocoded_location";

		private static final String COUNTRY_ISO = "countryiso";

		private static final String NUMBER_TYPE = "numbertype";

		private static final String NUMBER_LABEL = "numberlabel";

		private static final String MIME_TYPE = "mime_type";

		private static final String SOURCE_DATA = "source_data";

		private static final String SOURCE_PACKAGE = "source_package";

		/**
		 * Voicemail-only column positions, set only by checkVoicemailColumns and read only by the
		 * voicemail row mapper; until then they hold Java's default of 0.
		 */
		private int countryIsoIndex;
		
		private int _dataIndex;
		
		private int voicemailUriIndex;
		
		private int geocodedLocationIndex;
		
		private int lookupUriIndex;
		
		private int matchedNumberIndex;
		
		private int normalizedNumberIndex;
		
		private int photoIdIndex;
		
		private int formattedNumberIndex;
		
		private int hasContentIndex;
		
		private int mimeTypeIndex;
		
		private int sourceDataIndex;
		
		private int sourcePackageIndex;
		
		private int stateIndex;

		private int isReadIndex;
		
		/**
		 * Shared by checkColumns, getAmount and openCursosr, so the positions recorded in
		 * checkColumns match the columns of the cursor opened later.
		 */
		private final String[] projection = { "_id", "name", "numberlabel", "numbertype", "date", "duration","new", "number", "type" };		
		
		/**
		 * Call-log cursor owned from openCursosr until closeCursor; the move and read methods
		 * expect it to be open.
		 */
		private Cursor cursor;
		
		private Cursor cursorVoicemail;
		
		private Context context;

		private ContentResolver cr;
		
		private int idIndex;
		
		private int cachedNameIndex;
		
		private int cachedNumberTypeIndex;
		
		private int cachedNumberIndex;
		
		private int dateIndex;
		
		private int durationIndex;
		
		private int newCallIndex;
		
		private int numberIndex;
		
		private int typeIndex;
		
		private boolean voicemailIncludedInCalllog = false;

		/**
		 * When true, push replaces an existing matching call-log entry instead of returning false.
		 */
		private boolean overwrite = false;
		
		private int numberTypeIndex;
		
		private int numberLabelIndex;
		
		
		/**
		 * Set to "provider_not_work" when a call-log query returns null; nothing in this class
		 * resets it, so it stays set for the life of the object.
		 */
		private String errors;

		/**
		 * Leaves overwrite false, so push returns false for calls that are already present.
		 */
		public CallsDAOImpl(ContentResolver cr, Context context) {
			this.cr = cr;
			this.context = context;
		}
		
		public CallsDAOImpl(ContentResolver cr, Context context, boolean overwrite) {
			this(cr, context);
			this.overwrite = overwrite;
		}
		
		/**
		 * Runs the projection query only to learn column positions. If the log is empty,
		 * moveToFirst fails and the nine indexes keep their previous values (0 on a new object).
		 * The cursor is closed in finally even if a lookup throws.
		 */
		@Override
		public void checkColumns() {
			Cursor cursor = null;
			try {
				cursor = cr.query(CallLog.Calls.CONTENT_URI, projection, null, null, null);
				if (cursor != null) {
					if (cursor.moveToFirst()) {
						idIndex = cursor.getColumnIndex("_id");
						cachedNameIndex = cursor.getColumnIndex("name");
						// The cachedNumber slot is bound to the "numberlabel" column;
						// getCallValues writes it back as CACHED_NUMBER_LABEL, so a round trip
						// uses the same column.
						cachedNumberIndex = cursor.getColumnIndex("numberlabel");
						cachedNumberTypeIndex = cursor.getColumnIndex("numbertype");
						dateIndex = cursor.getColumnIndex("date");
						durationIndex = cursor.getColumnIndex("duration");
						newCallIndex = cursor.getColumnIndex("new");
						numberIndex = cursor.getColumnIndex("number");
						typeIndex = cursor.getColumnIndex("type");
					}
				} else {
					this.errors = "provider_not_work";
				}
			} finally {
				if (cursor != null && !cursor.isClosed()) {
					cursor.close();
				}	
			}
		}

		/**
		 * Counts rows with the same query as openCursosr, so the total equals the number of rows a
		 * full walk of that cursor visits. Returns 0 and records the error code when the provider
		 * returns null.
		 */
		@Override
		public int getAmount() {
			Cursor c = null;
			int result = 0;
			try {
				c = cr.query(CallLog.Calls.CONTENT_URI, projection, null, null, null);
				if (c != null) {
					result = c.getCount();
				} else {
					this.errors = "provider_not_work";
				}
			} finally {
				if (c != null && !c.isClosed()) {
					c.close();
				}
			}
			return result;
		}

		/**
		 * Opens the cursor kept for the walk and puts it on the first row. A false result means
		 * either no provider or an empty log; getErrors tells them apart. The cursor stays open
		 * until closeCursor, even when it is empty.
		 */
		@Override
		public boolean openCursosr() {
			boolean result = false;
			cursor = cr.query(CallLog.Calls.CONTENT_URI, projection, null, null, null);
			if (cursor != null) {
				result = cursor.moveToFirst();
			} else {
				this.errors = "provider_not_work";
			}
			return result;
		}

		/**
		 * Maps the row under the shared cursor, so call it only after openCursosr or
		 * moveToNextCursorPosition returned true.
		 */
		@Override
		public OrgCall getCurrentFromCursor() {
			return getCurrentFormCursor(cursor);
		}
		
		/**
		 * Copies each column whose index is not -1 as a string. The OrgCall field is left
		 * untouched when getColumnIndex reported that column missing.
		 */
		private OrgCall getCurrentFormCursor(Cursor cursor) {
			OrgCall callLog = new OrgCall(context);
			if (cachedNameIndex > -1) {
				callLog.setCachedName(cursor.getString(cachedNameIndex));
			}
			if (cachedNumberIndex > -1) {
				callLog.setCachedNumber(cursor.getString(cachedNumberIndex));
			}
			if (cachedNumberTypeIndex > -1) {
				callLog.setCachedNumberType(cursor.getString(cachedNumberTypeIndex));
			}
			if (dateIndex > -1) {					
				callLog.setDate(cursor.getString(dateIndex));
			}
			if (durationIndex > -1) {
				callLog.setDuration(cursor.getString(durationIndex));
			}
			if (newCallIndex > -1) {
				callLog.setNewCall(cursor.getString(newCallIndex));
			}
			if (numberIndex > -1) {								
				callLog.setNumber(cursor.getString(numberIndex));
			}
			if (typeIndex > -1) {
				callLog.setType(cursor.getString(typeIndex));
			}
			return callLog;
		}

		/**
		 * Returns false once past the last row, which ends the caller's loop; the current row must
		 * not be read after that.
		 */
		@Override
		public boolean moveToNextCursorPosition() {
			return cursor.moveToNext();
		}
		
		/**
		 * Closes the cursor only if it is open, so repeated calls, or a call before openCursosr,
		 * do nothing; it always returns true.
		 */
		@Override
		public boolean closeCursor() {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
			
			return true;
		}

		/**
		 * Reads a voicemail's content by id through the content resolver into a byte array,
		 * copying 256-byte chunks until read returns -1. For example, a 600-byte stream takes
		 * reads of 256, 256 and 88 bytes. On an IOException the error is logged and null is
		 * returned.
		 */
		private byte[] getAttachment(String id) {
			byte[] bs = null;

			Uri partURI = Uri.parse("content://com.android.voicemail/voicemail/" + id + "?source_package=com.ellevel");

			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			InputStream is = null;
			try {

				is = context.getContentResolver().openInputStream(partURI);

				byte[] buffer = new byte[256];
				int len = is.read(buffer);
				while (len >= 0) {
					baos.write(buffer, 0, len);
					len = is.read(buffer);
				}

				bs = baos.toByteArray();

			} catch (IOException e) {
				Log.e("ElleVel", e.getMessage(), e);
				Utils.log2File(e.getMessage());
			} finally {
				try {
					// The byte stream is closed only together with the input stream; closing a
					// ByteArrayOutputStream has no effect in any case.
					if (is != null) {
						is.close();
						baos.close();
					}
				} catch (IOException e) {
					Log.e("ElleVel", e.getMessage(), e);
					Utils.log2File(e.getMessage());
				}
			}
			return bs;
		}

		/**
		 * Returns the _id of the first call-log entry whose number and date both equal the call's
		 * strings, or null if none matched or the query returned null. For example, number "555"
		 * with date "1000" matches only rows holding exactly those values.
		 */
		private Long find(OrgCall c) {
			Long id = null;
			String[] projection = new String[] { CallLog.Calls._ID, CallLog.Calls.NUMBER, CallLog.Calls.DATE, CallLog.Calls.DURATION };
			StringBuilder selection = new StringBuilder();
			selection.append(CallLog.Calls.NUMBER).append(" = ? AND ");
			selection.append(CallLog.Calls.DATE).append(" = ? ");
			Cursor callCursor = null;
			try {
				callCursor = cr.query(CallLog.Calls.CONTENT_URI, projection, selection.toString(), new String[] { c.getNumber(), c.getDate() }, null);
				if (callCursor != null) {
					if(callCursor.moveToFirst()) {
						id = callCursor.getLong(callCursor.getColumnIndex(CallLog.Calls._ID));
					}
				}
			} finally {
				if (callCursor != null && !callCursor.isClosed()) {
					callCursor.close();
				}
			}
			
			return id;
		}
		
		/**
		 * Skips the insert when the values carry a type above 3, so voicemail-typed calls are
		 * never inserted into the call log.
		 */
		private void insert(OrgCall call) {
			
			ContentValues values = getCallValues(call);
			if (!hasVoicemailValue(values)) {
				cr.insert(CallLog.Calls.CONTENT_URI, values);
			}
		}

		/**
		 * Updates the single row with this _id, with the same voicemail filter as insert.
		 */
		private void update(Long id, OrgCall call) {
			ContentValues values = getCallValues(call);
			if (!hasVoicemailValue(values)) {
				StringBuilder selection = new StringBuilder();
				selection.append(CallLog.Calls._ID).append(" = ?");
				cr.update(CallLog.Calls.CONTENT_URI, values, selection.toString(), new String[] { id.toString() });
			}
		}
		
		/**
		 * Adds each field only when the last check found its column and the value is non-empty.
		 * Type, date and duration are parsed with Integer.valueOf or Long.valueOf, so a
		 * non-numeric string throws NumberFormatException. "new" is added only when
		 * NumberUtils.isNumber accepts it, which also rejects null and empty strings.
		 */
		private ContentValues getCallValues(OrgCall call) {
			ContentValues values = new ContentValues();
			
			if (numberIndex > -1 && StringUtils.isNotEmpty(call.getNumber())) {
				values.put(CallLog.Calls.NUMBER, call.getNumber());
			}							
			
			if (typeIndex > -1 && StringUtils.isNotEmpty(call.getType())) {
				values.put(CallLog.Calls.TYPE, Integer.valueOf(call.getType()));
			}
			
			if (dateIndex > -1 && StringUtils.isNotEmpty(call.getDate())) {
				values.put(CallLog.Calls.DATE, Long.valueOf(call.getDate()));
			}
			
			if (durationIndex > -1 && StringUtils.isNotEmpty(call.getDuration())) {
				values.put(CallLog.Calls.DURATION, Long.valueOf(call.getDuration()));
			}
			
			if (newCallIndex > -1 && NumberUtils.isNumber(call.getNewCall())) {
				values.put(CallLog.Calls.NEW, Integer.valueOf(call.getNewCall()));
			}
			
			if (cachedNameIndex > -1 && StringUtils.isNotEmpty(call.getCachedName())) {
				values.put(CallLog.Calls.CACHED_NAME, call.getCachedName());
			}
			
			if (cachedNumberTypeIndex > -1 && StringUtils.isNotEmpty(call.getCachedNumberType())) {
				values.put(CallLog.Calls.CACHED_NUMBER_TYPE, call.getCachedNumberType());
			}
			
			if (cachedNumberIndex > -1 && StringUtils.isNotEmpty(call.getCachedNumber())) {
				values.put(CallLog.Calls.CACHED_NUMBER_LABEL, call.getCachedNumber());
			}
			
			return values;
		}
		
		/**
		 * Returns false for an empty call, or for a duplicate when overwrite is off. Otherwise it
		 * returns true after the insert or update path, even when the voicemail filter skipped the
		 * write. For example, with overwrite false, a call whose number and date already exist
		 * returns false and nothing is written.
		 */
		@Override
		public boolean push(OrgCall call) {
			Long id = null;
			
			if (call.isEmpty()) {
				return false;
			} else {
				if (call != null) {
					id = find(call);
				}
				if (id == null) {
					insert(call);
				} else if (overwrite) {
					update(id, call);
				} else {
					return false;
				}
				return true;
			}
		}
		
		// types above 3 (incoming, outgoing, missed) are voicemail entries
		private boolean hasVoicemailValue(ContentValues values) {
			// Type was stored as an Integer by getCallValues, so a call with type "4" gives 4 > 3
			// and this returns true.
			return values.containsKey("type") && values.getAsInteger("type") > 3;
		}
		
		/**
		 * Records column positions from the voicemail provider, asking for all columns. It
		 * overwrites the same index fields as checkColumns, so later call-log reads or pushes use
		 * voicemail positions until checkColumns runs again. Nothing is recorded when the provider
		 * returns null or no rows, and no error code is set.
		 */
		@Override
		@TargetApi(14)
		public void checkVoicemailColumns() {
			Cursor cursor = null;
			try {
				cursor = cr.query(Uri.parse("content://com.android.voicemail/voicemail?source_package=com.ellevel"), null, null, null, null);
				if (cursor != null) {
					if (cursor.moveToFirst()) {
						idIndex = cursor.getColumnIndex(CallLog.Calls._ID);
						cachedNameIndex = cursor.getColumnIndex(CallLog.Calls.CACHED_NAME);
						cachedNumberIndex = cursor.getColumnIndex(CallLog.Calls.CACHED_NUMBER_LABEL);
						cachedNumberTypeIndex = cursor.getColumnIndex(CallLog.Calls.CACHED_NUMBER_TYPE);
						dateIndex = cursor.getColumnIndex(CallLog.Calls.DATE);
						durationIndex = cursor.getColumnIndex(CallLog.Calls.DURATION);
				    	newCallIndex = cursor.getColumnIndex(CallLog.Calls.NEW);
						numberIndex = cursor.getColumnIndex(CallLog.Calls.NUMBER);
			        	typeIndex = cursor.getColumnIndex(CallLog.Calls.TYPE);
						numberTypeIndex = cursor.getColumnIndex(NUMBER_TYPE);
				    	numberLabelIndex = cursor.getColumnIndex(NUMBER_LABEL);
						countryIsoIndex = cursor.getColumnIndex(COUNTRY_ISO);
				    	voicemailUriIndex = cursor.getColumnIndex(VOICEMAIL_URI);
				    	isReadIndex = cursor.getColumnIndex("is_read");
				    	geocodedLocationIndex = cursor.getColumnIndex(GEOCODED_LOCATION);
				    	lookupUriIndex = cursor.getColumnIndex(LOOKUP_URI);
				    	matchedNumberIndex = cursor.getColumnIndex(MATCHED_NUMBER);
				    	normalizedNumberIndex = cursor.getColumnIndex(NORMALIZED_NUMBER);
				    	photoIdIndex = cursor.getColumnIndex(PHOTO_ID);
				    	formattedNumberIndex = cursor.getColumnIndex(FORMATTED_NUMBER);				    	
				    	_dataIndex = cursor.getColumnIndex(_DATA);
				    	hasContentIndex = cursor.getColumnIndex(HAS_CONTENT);
				    	mimeTypeIndex = cursor.getColumnIndex(MIME_TYPE);				    	
				    	sourceDataIndex = cursor.getColumnIndex(SOURCE_DATA);
				    	sourcePackageIndex = cursor.getColumnIndex(SOURCE_PACKAGE);
				    	stateIndex = cursor.getColumnIndex(STATE);
					}
				}
			} finally {
				if (cursor != null && !cursor.isClosed()) {
					cursor.close();
				}
			}
		}

		/**
		 * Counts voicemail rows; unlike getAmount, it returns 0 without setting the error code
		 * when the provider returns null.
		 */
		@Override
		@TargetApi(14)
		public int getVoicemailAmount() {
			Cursor c = null;
			int result = 0;
			try {
				c = cr.query(Uri.parse("content://com.android.voicemail/voicemail?source_package=com.ellevel"), null, null, null, null);
				if (c != null) {
					result = c.getCount();
				}
			} finally {
				if (c != null && !c.isClosed()) {
					c.close();
				}
			}
			return result;
		}

		/**
		 * Opens the voicemail cursor kept for the walk and moves to its first row. Returns false
		 * for a null or empty result without setting an error.
		 */
		@Override
		@TargetApi(14)
		public boolean openVoicemailCursosr() {
			boolean result = false;
			cursorVoicemail = cr.query(Uri.parse("content://com.android.voicemail/voicemail?source_package=com.ellevel"), null, null, null, null);
			if (cursorVoicemail != null) {
				result = cursorVoicemail.moveToFirst();
			}
			return result;
		}

		/**
		 * Reads the current voicemail row; checkVoicemailColumns and a successful
		 * openVoicemailCursosr must come first.
		 */
		@Override
		public OrgCall getCurrentFromVoicemailCursor() {
			return getCurrentFormVoicemailCursor(cursorVoicemail);
		}
		
		/**
		 * Reads every value from the cursorVoicemail field, copying each column whose index is not
		 * -1 as a string.
		 */
		private OrgCall getCurrentFormVoicemailCursor(Cursor cursor) {

			OrgCall callLog = new OrgCall(context);
			
			if (cachedNameIndex > -1) {
				callLog.setCachedName(cursorVoicemail.getString(cachedNameIndex));
			}
			
			if (cachedNumberIndex > -1) {
				callLog.setCachedNumber(cursorVoicemail.getString(cachedNumberIndex));
			}
			
			if (cachedNumberTypeIndex > -1) {
				callLog.setCachedNumberType(cursorVoicemail.getString(cachedNumberTypeIndex));
			}
			
			if (dateIndex > -1) {			
				callLog.setDate(cursorVoicemail.getString(dateIndex));
			}
			
			if (durationIndex > -1) {
				callLog.setDuration(cursorVoicemail.getString(durationIndex));
			}
			
			if (newCallIndex > -1) {
				callLog.setNewCall(cursorVoicemail.getString(newCallIndex));
			}
			
			if (numberIndex > -1) {								
				callLog.setNumber(cursorVoicemail.getString(numberIndex));
			}
			
			if (typeIndex > -1) {
				callLog.setType(cursorVoicemail.getString(typeIndex));
			}
			
			// A row with no type gets "4", which is above 3, so hasVoicemailValue keeps such a
			// call out of the call log if it is pushed.
			if(StringUtils.isEmpty(callLog.getType())) {
				callLog.setType("4");
			}
			
			if (numberTypeIndex > -1) {
				callLog.setNumberType(cursorVoicemail.getString(numberTypeIndex));
			}
			
			if (numberLabelIndex > -1) {
				callLog.setNumberLabel(cursorVoicemail.getString(numberLabelIndex));
			}
			
			if (countryIsoIndex > -1) {
				callLog.setCountryIso(cursorVoicemail.getString(countryIsoIndex));
			}
			
			if (voicemailUriIndex > -1) {
				callLog.setVoicemailUri(cursorVoicemail.getString(voicemailUriIndex));
			}
			
			if (isReadIndex > -1) {
				callLog.setIsRead(cursorVoicemail.getString(isReadIndex));
			}
			
			if (geocodedLocationIndex > -1) {
				callLog.setGeocodedLocation(cursorVoicemail.getString(geocodedLocationIndex));
			}
			
			if (lookupUriIndex > -1) {
				callLog.setLookupUri(cursorVoicemail.getString(lookupUriIndex));
			}
			
			if (matchedNumberIndex > -1) {
				callLog.setMatchedNumber(cursorVoicemail.getString(matchedNumberIndex));
			}
			
			if (normalizedNumberIndex > -1) {
				callLog.setNormalizedNumber(cursorVoicemail.getString(normalizedNumberIndex));
			}						
			
			if (photoIdIndex > -1) {
				callLog.setPhotoId(cursorVoicemail.getString(photoIdIndex));
			}
			
			if (formattedNumberIndex > -1) {
				callLog.setFormattedNumber(cursorVoicemail.getString(formattedNumberIndex));
			} 
			
			if (_dataIndex > -1) {
				callLog.set_data(cursorVoicemail.getString(_dataIndex));
			}
			
			if (hasContentIndex > -1) {
				callLog.setHasContent(cursorVoicemail.getString(hasContentIndex));
			}
			
			if (mimeTypeIndex > -1) {
				callLog.setMimeType(cursorVoicemail.getString(mimeTypeIndex));
			}			
			
			if (sourceDataIndex > -1) {
				callLog.setSourceData(cursorVoicemail.getString(sourceDataIndex));
			}
			
			if (sourcePackageIndex > -1) {
				callLog.setSourcePackage(cursorVoicemail.getString(sourcePackageIndex));
			}
			
			if (stateIndex > -1) {
				callLog.setState(cursorVoicemail.getString(stateIndex));
			}
			
			return callLog;
		}

		/**
		 * Returns false once past the last voicemail row.
		 */
		@Override
		public boolean moveToNextVoicemailCursorPosition() {
			return cursorVoicemail.moveToNext();
		}

		/**
		 * Closes the voicemail cursor only if it is open, and always returns true.
		 */
		@Override
		public boolean closeVoicemailCursor() {
			if (cursorVoicemail != null && !cursorVoicemail.isClosed()) {
				cursorVoicemail.close();
			}
			return true;
		}
		
		/**
		 * Returns the last recorded error code, or null if no call-log query has failed.
		 */
		@Override
		public String getErrors() {
			return this.errors;
		}
		
	}
