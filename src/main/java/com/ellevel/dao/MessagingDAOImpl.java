/*
 * Copies SMS and MMS messages between the app's model objects (OrgSms, OrgMms, MmsPart) and the
 * Android telephony content providers. For reading, checkSmsColumns and checkMmsColumns first
 * store provider column indexes in fields. The open, getCurrent, moveToNext and close cursor
 * methods then walk messages oldest first and turn each row into a model object; MMS rows also
 * resolve their address from the thread's recipients and load their parts with attachment bytes.
 * For writing, push looks for an existing row and inserts when none is found; an existing row is
 * updated only when the overwrite flag was set at construction. Index fields start at 0, which the
 * `> -1` tests treat as present, so the check methods should run before reading or writing. Most
 * failures are logged and swallowed; provider failures in the check and count methods are recorded
 * in an error string read through getErrors.
 */
package com.ellevel.dao;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.ellevel.model.MmsPart;
import com.ellevel.model.OrgMms;
import com.ellevel.model.OrgSms;
import com.ellevel.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;

/**
 * One instance holds at most one open SMS cursor and one open MMS cursor, plus the column indexes
 * and two lookup caches, all in unsynchronized instance fields.
 */
public class MessagingDAOImpl implements MessagingDAO {
	/*
	 * columns name for conversations
	 */
	private static final String _ID = "_id";
	/**
	 * Column of the simple conversations query holding space-separated canonical address ids, read
	 * in initializeCacheSecond.
	 */
	private static final String RECIPIENT_IDS = "recipient_ids";
	private static final String SNIPPET = "snippet";

	/*
	 * columns name for sms
	 */
	private static final String SMS_THREAD_ID = "thread_id";
	private static final String SMS_ADDRESS = "address";
	private static final String SMS_PERSON = "person";
	private static final String SMS_DATE = "date";
	private static final String SMS_PROTOCOL = "protocol";
	private static final String SMS_READ = "read";
	private static final String SMS_STATUS = "status";
	private static final String SMS_TYPE = "type";
	private static final String SMS_SERVICE_CENTER = "service_center";
	private static final String SMS_BODY = "body";
	private static final String SMS_SEEN = "seen";
	/**
	 * Used only by delete(OrgSms), as the match column when the provider has no address column.
	 */
	private static final String SMS_RECIPIENT_ADDRESS = "recipient_address";
	private static final String SMS_SUBJECT = "subject";

	/*
	 * columns name for mms
	 */
	private static final String MESSAGE_COUNT = "message_count";
	private static final String MMS_LOCKED = "locked";
	private static final String MMS_SEEN = "seen";
	private static final String MMS_THREAD_ID = "thread_id";
	private static final String MMS_DATE = "date";
	private static final String MMS_DATE_SENT = "date_sent";
	private static final String MMS_MSG_BOX = "msg_box";
	private static final String MMS_READ = "read";
	private static final String MMS_M_ID = "m_id";
	private static final String MMS_SUB = "sub";
	private static final String MMS_SUB_CS = "sub_cs";
	private static final String MMS_CT_T = "ct_t";
	private static final String MMS_CT_L = "ct_l";
	private static final String MMS_EXP = "exp";
	private static final String MMS_M_CLS = "m_cls";
	private static final String MMS_M_TYPE = "m_type";
	private static final String MMS_V = "v";
	private static final String MMS_M_SIZE = "m_size";
	private static final String MMS_PRI = "pri";
	private static final String MMS_RR = "rr";
	private static final String MMS_RPT_A = "rpt_a";
	private static final String MMS_RESP_ST = "resp_st";
	private static final String MMS_ST = "st";
	private static final String MMS_TR_ID = "tr_id";
	private static final String MMS_RETR_ST = "retr_st";
	private static final String MMS_RETR_TXT = "retr_txt";
	private static final String MMS_RETR_TXT_CS = "retr_txt_cs";
	private static final String MMS_READ_STATUS = "read_status";
	private static final String MMS_CT_CLS = "ct_cls";
	private static final String MMS_RESP_TXT = "resp_txt";
	private static final String MMS_D_TM = "d_tm";
	private static final String MMS_D_RPT = "d_rpt";
	/**
	 * Read by name on each part row in readMmsParts, rather than through partIdIndex.
	 */
	private static final String MMS_PART_ID = "_id";
	private static final String MMS_PART_MID = "mid";
	private static final String MMS_PART_SEQ = "seq";
	private static final String MMS_PART_CT = "ct";
	private static final String MMS_PART_NAME = "name";
	private static final String MMS_PART_CHSET = "chset";
	private static final String MMS_PART_CD = "cd";
	private static final String MMS_PART_FN = "fn";
	private static final String MMS_PART_CID = "cid";
	private static final String MMS_PART_CL = "cl";
	private static final String MMS_PART_CTT_S = "ctt_s";
	private static final String MMS_PART_CTT_T = "ctt_t";
	/**
	 * Read into the part model but never written back by getValues(MmsPart); attachment bytes are
	 * written through a stream instead.
	 */
	private static final String MMS_PART_DATA = "_data";
	private static final String MMS_PART_TEXT = "text";

	/*
	 * provider working uri's
	 */

	private static final String SMS_CONTENT = "content://sms";
	/**
	 * The trailing slash lets readAddress append a thread id and "/recipients".
	 */
	private static final String CONVERSATIONS_CONTENT = "content://mms-sms/conversations/";
	private static final String THREAD_ID_CONTENT = "content://mms-sms/threadID";
	/**
	 * The trailing slash lets findCanonicalAddress append a canonical address id.
	 */
	private static final String CANONICAL_ADDRESS_CONTENT = "content://mms-sms/canonical-address/";
	private static final String CANONICAL_ADDRESSES_CONTENT = "content://mms-sms/canonical-addresses";

	/**
	 * Parsed once at class load and reused by every SMS query, insert, update and delete.
	 */
	private static final Uri SMS_URI = Uri.parse(SMS_CONTENT);
	private static final Uri CONVERSATIONS_URI = Uri.parse(CONVERSATIONS_CONTENT);
	private static final Uri THREAD_ID_URI = Uri.parse(THREAD_ID_CONTENT);
	private static final Uri CANONICAL_ADDRESS_URI = Uri.parse(CANONICAL_ADDRESS_CONTENT);
	private static final Uri CANONICAL_ADDRESSES_URI = Uri.parse(CANONICAL_ADDRESSES_CONTENT);

	private static int _id = 0;

	/*
	 * indexes for sms cursor
	 */
	private int smsAddressIndex;
	/**
	 * Only consulted by delete(OrgSms) to choose between the address and recipient_address
	 * columns.
	 */
	private int smsRecipientAddressIndex;
	private int smsBodyIndex;
	private int smsDateIndex;
	private int smsPersonIndex;
	private int smsProtocolIndex;
	private int smsReadIndex;
	private int smsStatusIndex;
	private int smsTypeIndex;
	private int smsThreadIdIndex;
	private int smsServiceCenterIndex;
	private int smsSeenIndex;
	private int smsSubjectIndex;
	private boolean smsColumnsChecked;

	/*
	 * indexes for mms cursor
	 */
	private int mmsIdIndex;
	private int mmsLockedIndex;
	private int mmsSeenIndex;
	private int mmsDateSentIndex;
	private int mmsThreadIdIndex;
	private int mmsDateIndex;
	private int mmsMsgBoxIndex;
	private int mmsReadIndex;
	private int mmsMidIndex;
	private int mmsSubIndex;
	private int mmsSubcsIndex;
	private int mmsCttIndex;
	private int mmsCtlIndex;
	private int mmsExpIndex;
	private int mmsMclsIndex;
	private int mmsMtypeIndex;
	private int mmsVIndex;
	private int mmsMsizeIndex;
	private int mmsPriIndex;
	private int mmsRrIndex;
	private int mmsRptaIndex;
	private int mmsRespStIndex;
	private int mmsStIndex;
	private int mmsTridIndex;
	private int mmsRetrStIndex;
	private int mmsRespTxtIndex;
	private int mmsRetrTxtCsIndex;
	private int mmsRetrTxtIndex;
	private int mmsReadStatusIndex;
	private int mmsCtClsIndex;
	private int mmsDtmIndex;
	private int mmsDrptIndex;
	private boolean mmsColumnsChecked;

	/*
	 * indexes for part cursor
	 */
	private int partIdIndex;
	private int partMidIndex;
	private int partSeqIndex;
	private int partCtIndex;
	private int partNameIndex;
	private int partChsetIndex;
	private int partCdIndex;
	private int partFnIndex;
	private int partCidIndex;
	private int partClIndex;
	private int partCttSIndex;
	private int partCttTIndex;
	private int partDataIndex;
	private int partTextIndex;

	/**
	 * When false, push leaves a matching existing message untouched and returns false; when true,
	 * the match is updated.
	 */
	private boolean overwrite = false;
	/**
	 * Opened by openSmsCursosr and shared by getCurrentSmsFormCursor, moveToNextSmsCursorPosition
	 * and closeSmsCursor; the caller owns closing it.
	 */
	private Cursor smsCursor;
	private Cursor mmsCursor;
	private ContentResolver cr;
	private Context context;
	/**
	 * Cache from thread id to the joined recipient address string built by readAddress and
	 * readAddressSecond; an entry holding an empty string counts as a miss and is looked up again.
	 * updateThread also stores address keys here.
	 */
	private HashMap<String, String> threads;
	/**
	 * Filled by initializeCache: address with whitespace removed maps to its thread id; a later
	 * row with the same address replaces the earlier thread id.
	 */
	private HashMap<String, String> addressess;
	/**
	 * Stays null until a check or count method gets a null cursor (or, in the check methods, an
	 * exception); it is then set to "provider_not_work" and never cleared.
	 */
	private String errors;

	/**
	 * The overwrite flag keeps its default false, so duplicates found by push are skipped.
	 */
	public MessagingDAOImpl(ContentResolver cr, Context context) {
		this.cr = cr;
		this.context = context;
		threads = new HashMap<String, String>();
		addressess = new HashMap<String, String>();
	}

	/**
	 * Same setup as the two-argument constructor, with the duplicate-handling flag given by the
	 * caller.
	 */
	public MessagingDAOImpl(ContentResolver cr, Context context, boolean overwrite) {
		this(cr, context);
		this.overwrite = overwrite;
	}

	/**
	 * Queries the whole SMS table and reads each column index from its cursor; getColumnIndex
	 * yields -1 for a column the provider lacks, and every getter and getValues then skips that
	 * field. Example: a provider without "subject" gives smsSubjectIndex -1, so subjects are
	 * neither read nor written. When the table has no rows, the indexes keep their earlier values
	 * (0 at first) and no error is recorded.
	 */
	@Override
	public void checkSmsColumns() {
		// Set before the query, so the flag is true even when the query fails.
		smsColumnsChecked = true;
		Cursor cursor = null;
		try {
			cursor = cr.query(SMS_URI, null, null, null, null);
			if ((cursor != null) && cursor.moveToFirst()) {
				smsAddressIndex = cursor.getColumnIndex(SMS_ADDRESS);
				smsRecipientAddressIndex = cursor.getColumnIndex(SMS_RECIPIENT_ADDRESS);
				smsBodyIndex = cursor.getColumnIndex(SMS_BODY);
				smsDateIndex = cursor.getColumnIndex(SMS_DATE);
				smsPersonIndex = cursor.getColumnIndex(SMS_PERSON);
				smsProtocolIndex = cursor.getColumnIndex(SMS_PROTOCOL);
				smsReadIndex = cursor.getColumnIndex(SMS_READ);
				smsStatusIndex = cursor.getColumnIndex(SMS_STATUS);
				smsSubjectIndex = cursor.getColumnIndex(SMS_SUBJECT);
				smsTypeIndex = cursor.getColumnIndex(SMS_TYPE);
				smsThreadIdIndex = cursor.getColumnIndex(SMS_THREAD_ID);
				smsServiceCenterIndex = cursor.getColumnIndex(SMS_SERVICE_CENTER);
				smsSeenIndex = cursor.getColumnIndex(SMS_SEEN);
			} else {
				// An empty table is not an error; only a missing cursor is.
				if (cursor == null) {
					this.errors = "provider_not_work";
				}
			}
		} catch (Exception e) {
			// A thrown query also marks the provider as failing, unlike getSmsAmount which only
			// logs.
			errors = "provider_not_work";
			Log.e("ElleVel", e.getMessage(), e);
			Utils.log2File("ElleVel", e);
		} finally {
			if ((cursor != null) && !cursor.isClosed()) {
				cursor.close();
			}
		}
	}

	/**
	 * Runs two independent queries: the MMS table fills the mms indexes, then the part table fills
	 * the part indexes. A failure in the first still lets the second run.
	 */
	@Override
	public void checkMmsColumns() {
		mmsColumnsChecked = true;
		Cursor cursor = null;
		try {
			cursor = cr.query(Uri.parse("content://mms"), null, null, null, null);
			if ((cursor != null) && cursor.moveToFirst()) {
				mmsIdIndex = cursor.getColumnIndex("_id");
				mmsThreadIdIndex = cursor.getColumnIndex("thread_id");
				mmsDateIndex = cursor.getColumnIndex("date");
				mmsDateSentIndex = cursor.getColumnIndex("date_sent");
				mmsMsgBoxIndex = cursor.getColumnIndex("msg_box");
				mmsReadIndex = cursor.getColumnIndex("read");
				mmsMidIndex = cursor.getColumnIndex("m_id");
				mmsSubIndex = cursor.getColumnIndex("sub");
				mmsSubcsIndex = cursor.getColumnIndex("sub_cs");
				mmsCttIndex = cursor.getColumnIndex("ct_t");
				mmsCtlIndex = cursor.getColumnIndex("ct_l");
				mmsExpIndex = cursor.getColumnIndex("exp");
				mmsMclsIndex = cursor.getColumnIndex("m_cls");
				mmsMtypeIndex = cursor.getColumnIndex("m_type");
				mmsVIndex = cursor.getColumnIndex("v");
				mmsMsizeIndex = cursor.getColumnIndex("m_size");
				mmsPriIndex = cursor.getColumnIndex("pri");
				mmsRrIndex = cursor.getColumnIndex("rr");
				mmsRptaIndex = cursor.getColumnIndex("rpt_a");
				mmsRespStIndex = cursor.getColumnIndex("resp_st");
				mmsStIndex = cursor.getColumnIndex("st");
				mmsTridIndex = cursor.getColumnIndex("tr_id");
				mmsRetrStIndex = cursor.getColumnIndex("retr_st");
				mmsRetrTxtIndex = cursor.getColumnIndex("retr_txt");
				mmsRetrTxtCsIndex = cursor.getColumnIndex("retr_txt_cs");
				mmsReadStatusIndex = cursor.getColumnIndex("read_status");
				mmsCtClsIndex = cursor.getColumnIndex("ct_cls");
				mmsRespTxtIndex = cursor.getColumnIndex("resp_txt");
				mmsDtmIndex = cursor.getColumnIndex("d_tm");
				mmsDrptIndex = cursor.getColumnIndex("d_rpt");
				mmsLockedIndex = cursor.getColumnIndex("locked");
				mmsSeenIndex = cursor.getColumnIndex("seen");
			} else {
				if (cursor == null) {
					this.errors = "provider_not_work";
				}
			}
		} catch (Exception e) {
			errors = "provider_not_work";
			Log.e("ElleVel", e.getMessage(), e);
			Utils.log2File("ElleVel", e);
		} finally {
			if ((cursor != null) && !cursor.isClosed()) {
				cursor.close();
			}
		}
		// Reset so the second finally block only sees the part cursor, never the already-closed
		// MMS cursor.
		cursor = null;
		try {
			cursor = cr.query(Uri.parse("content://mms/part"), null, null, null, null);
			if ((cursor != null) && cursor.moveToFirst()) {
				partIdIndex = cursor.getColumnIndex("_id");
				partMidIndex = cursor.getColumnIndex("mid");
				partSeqIndex = cursor.getColumnIndex("seq");
				partCtIndex = cursor.getColumnIndex("ct");
				partNameIndex = cursor.getColumnIndex("name");
				partChsetIndex = cursor.getColumnIndex("chset");
				partCdIndex = cursor.getColumnIndex("cd");
				partFnIndex = cursor.getColumnIndex("fn");
				partCidIndex = cursor.getColumnIndex("cid");
				partClIndex = cursor.getColumnIndex("cl");
				partCttSIndex = cursor.getColumnIndex("ctt_s");
				partCttTIndex = cursor.getColumnIndex("ctt_t");
				partDataIndex = cursor.getColumnIndex("_data");
				partTextIndex = cursor.getColumnIndex("text");
			}
		} catch (Exception e) {
			// Part table failures are only logged and do not set the error string.
			Log.e("ElleVel", e.getMessage(), e);
			Utils.log2File("ElleVel", e);
		} finally {
			if ((cursor != null) && !cursor.isClosed()) {
				cursor.close();
			}
		}
	}

	/**
	 * Returns the SMS row count, or -1 when the query returns no cursor or throws.
	 */
	@Override
	public int getSmsAmount() {
		Cursor cursor = null;
		int result = -1;
		try {
			cursor = cr.query(SMS_URI, null, null, null, null);
			if (cursor != null) {
				result = cursor.getCount();
			} else {
				// A null cursor records the provider error, while an exception below is only
				// logged.
				this.errors = "provider_not_work";
			}
		} catch (Exception e) {
			Log.e("ElleVel", e.getMessage(), e);
			Utils.log2File("ElleVel", e);
		} finally {
			if ((cursor != null) && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return result;
	}

	/**
	 * Opens the shared SMS cursor sorted by date ascending so messages are walked oldest first;
	 * returns true only when the cursor exists and has at least one row, leaving it on the first
	 * row.
	 */
	@Override
	public boolean openSmsCursosr() {
		try {
			smsCursor = cr.query(SMS_URI, null, null, null, "date ASC");
		} catch (Exception e) {
			Log.e("ElleVel", e.getMessage(), e);
			Utils.log2File("ElleVel", e);
		}

		if (smsCursor != null) {
			return smsCursor.moveToFirst();
		} else {
			return false;
		}
	}

	/**
	 * Builds a model from the shared cursor's current row; openSmsCursosr must have returned true
	 * and the cursor must not be past its last row.
	 */
	@Override
	public OrgSms getCurrentSmsFormCursor() {
		return getCurrentSmsFormCursor(smsCursor);
	}

	/**
	 * Each field is copied as a string only when its column index is known to exist; fields whose
	 * column is missing stay unset in the model.
	 */
	private OrgSms getCurrentSmsFormCursor(Cursor smsCursor) {
		OrgSms sms = new OrgSms();
		if (smsAddressIndex >= 0) {
			sms.setAddress(smsCursor.getString(smsAddressIndex));
		}
		if (smsBodyIndex >= 0) {
			sms.setBody(smsCursor.getString(smsBodyIndex));
		}
		if (smsDateIndex >= 0) {
			sms.setDate(smsCursor.getString(smsDateIndex));
		}
		if (smsPersonIndex >= 0) {
			sms.setPerson(smsCursor.getString(smsPersonIndex));
		}
		if (smsProtocolIndex >= 0) {
			sms.setProtocol(smsCursor.getString(smsProtocolIndex));
		}
		if (smsReadIndex >= 0) {
			sms.setRead(smsCursor.getString(smsReadIndex));
		}
		if (smsStatusIndex >= 0) {
			sms.setStatus(smsCursor.getString(smsStatusIndex));
		}
		if (smsSubjectIndex >= 0) {
			sms.setSubject(smsCursor.getString(smsSubjectIndex));
		}
		if (smsTypeIndex >= 0) {
			sms.setType(smsCursor.getString(smsTypeIndex));
		}
		if (smsThreadIdIndex >= 0) {
			sms.setThreadId(smsCursor.getString(smsThreadIdIndex));
		}
		if (smsServiceCenterIndex >= 0) {
			sms.setServiceCenter(smsCursor.getString(smsServiceCenterIndex));
		}
		if (smsSeenIndex > 0) {
			sms.setSeen(smsCursor.getString(smsSeenIndex));
		}
		return sms;
	}

	/**
	 * Returns false once the last row has been passed; requires a cursor from openSmsCursosr.
	 */
	@Override
	public boolean moveToNextSmsCursorPosition() {
		return smsCursor.moveToNext();
	}

	/**
	 * Does nothing when no cursor was ever opened and always returns true.
	 */
	@Override
	public boolean closeSmsCursor() {
		if (smsCursor != null) {
			smsCursor.close();
		}
		return true;
	}

	/*
	 * Sms methods
	 */

	private Long find(OrgSms sms) {
		// Looks up an existing SMS with exactly the same address and date and returns its _id, or
		// null when none matches or the query fails.
		String[] projection = new String[]{"_id", SMS_ADDRESS, SMS_DATE};
		StringBuilder selection = new StringBuilder();
		selection.append(SMS_ADDRESS);
		selection.append(" = ? AND ");
		selection.append(SMS_DATE);
		selection.append(" = ? ");
		Cursor smsCursor = null;
		try {
			smsCursor = cr.query(SMS_URI, projection, selection.toString(), new String[]{sms.getAddress(), sms.getDate()}, null);
			// A null cursor throws here; the catch below logs it and the method returns null, so
			// the message is treated as new.
			if (smsCursor.moveToFirst()) {
				return smsCursor.getLong(smsCursor.getColumnIndex("_id"));
			}
		} catch (Exception e) {
			Log.e("ElleVel", e.getMessage(), e);
			Utils.log2File("ElleVel", e);
		} finally {
			if ((smsCursor != null) && !smsCursor.isClosed()) {
				smsCursor.close();
			}
		}
		return null;
	}

	/**
	 * Messages without an address are silently dropped; push still reports them as handled.
	 */
	private void insert(OrgSms sms) {
		if (StringUtils.isEmpty(sms.getAddress())) {
			return;
		}
		ContentValues values = getValues(sms);
		try {
			cr.insert(SMS_URI, values);
		} catch (Exception e) {
			Log.e("ElleVel", e.getMessage(), e);
			Utils.log2File("ElleVel", e);
		}
	}

	/**
	 * Updates the row with the given _id using only the columns getValues produces, so columns
	 * left out keep their stored values.
	 */
	private void update(Long id, OrgSms sms) {
		ContentValues values = getValues(sms);
		StringBuilder selection = new StringBuilder();
		selection.append("_id");
		selection.append(" = ?");
		try {
			cr.update(SMS_URI, values, selection.toString(), new String[]{id.toString()});
		} catch (Exception e) {
			Log.e("ElleVel", e.getMessage(), e);
			Utils.log2File("ElleVel", e);
		}
	}

	/**
	 * Builds insert/update values only for columns the provider has (index > -1) and that hold a
	 * non-empty value. Date and person must pass NumberUtils.isNumber and are stored as Long: date
	 * "12345" is written as 12345, while "abc" is left out.
	 */
	private ContentValues getValues(OrgSms sms) {
		ContentValues values = new ContentValues();
		if ((smsAddressIndex > -1) && StringUtils.isNotEmpty(sms.getAddress())) {
			values.put(SMS_ADDRESS, sms.getAddress());
		}
		if ((smsBodyIndex > -1) && StringUtils.isNotEmpty(sms.getBody())) {
			values.put(SMS_BODY, sms.getBody());
		}
		if ((smsDateIndex > -1) && NumberUtils.isNumber(sms.getDate())) {
			values.put(SMS_DATE, Long.valueOf(sms.getDate()));
		}
		if ((smsPersonIndex > -1) && NumberUtils.isNumber(sms.getPerson())) {
			values.put(SMS_PERSON, Long.valueOf(sms.getPerson()));
		}
		if ((smsProtocolIndex > -1) && StringUtils.isNotEmpty(sms.getProtocol())) {
			values.put(SMS_PROTOCOL, sms.getProtocol());
		}
		if ((smsReadIndex > -1) && StringUtils.isNotEmpty(sms.getRead())) {
			values.put(SMS_READ, sms.getRead());
		}
		if ((smsStatusIndex > -1) && StringUtils.isNotEmpty(sms.getStatus())) {
			values.put(SMS_STATUS, sms.getStatus());
		}
		if ((smsSubjectIndex > -1) && StringUtils.isNotEmpty(sms.getSubject())) {
			values.put(SMS_SUBJECT, sms.getSubject());
		}
		if ((smsTypeIndex > -1) && StringUtils.isNotEmpty(sms.getType())) {
			values.put(SMS_TYPE, sms.getType());
		}
		if ((smsServiceCenterIndex > -1) && StringUtils.isNotEmpty(sms.getServiceCenter())) {
			values.put(SMS_SERVICE_CENTER, sms.getServiceCenter());
		}
		// The seen column is written only on API level 8 (FROYO) and above.
		if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) && (smsSeenIndex > -1) && StringUtils.isNotEmpty(sms.getSeen())) {
			values.put(SMS_SEEN, sms.getSeen());
		}
		return values;
	}

	/**
	 * With fastMode the duplicate lookup is skipped and every message is inserted. Otherwise a
	 * message matching on address and date is updated when overwrite is set, or skipped with a
	 * false return. Example: fastMode false, an existing row with _id 42, overwrite false gives
	 * false and writes nothing.
	 */
	@Override
	public boolean push(OrgSms sms, boolean fastMode) {
		Long id = null;
		if ((!fastMode) && (sms != null)) {
			id = find(sms);
		}
		if (id == null) {
			insert(sms);
			return true;
		} else {
			if (overwrite) {
				update(id, sms);
				return true;
			} else {
				return false;
			}
		}
	}

	/**
	 * Deletes SMS rows matching the message's address and date and returns how many were removed.
	 * The address column falls back to recipient_address when the provider lacks address.
	 */
	public int delete(OrgSms sms) {
		StringBuilder stringBuilder = new StringBuilder();
		int deleted;
		if (smsAddressIndex >= 0) {
			stringBuilder.append(SMS_ADDRESS);
		} else {
			stringBuilder.append(SMS_RECIPIENT_ADDRESS);
		}
		stringBuilder.append("= ? AND "); //$NON-NLS-1$
		stringBuilder.append(SMS_DATE);
		stringBuilder.append("= ?"); //$NON-NLS-1$
		try {
			deleted = cr.delete(SMS_URI, stringBuilder.toString(), new String[]{sms.getAddress(), sms.getDate()});
		} catch (SQLiteException e) {
			// If the provider rejects the two-column selection, the retry matches on date alone
			// and deletes every SMS with that date, whatever its address.
			deleted = cr.delete(SMS_URI, SMS_DATE + " = ? ", new String[] { sms.getDate() });
		}
		return deleted;
	}

	/*
	 * Mms methods
	 */

	@Override
	public int getMmsAmount() {
		Cursor cursor = null;
		// Starts at 0, unlike getSmsAmount's -1, so an empty table, a null cursor and a thrown
		// query all return 0.
		int result = 0;
		try {
			cursor = cr.query(Uri.parse("content://mms"), null, null, null, null);
			if (cursor != null) {
				result = cursor.getCount();
			} else {
				this.errors = "provider_not_work";
			}
		} catch (Exception e) {
			Log.e("ElleVel", e.getMessage(), e);
			Utils.log2File("ElleVel", e);
		} finally {
			if ((cursor != null) && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return result;
	}

	/**
	 * Same contract as openSmsCursosr for the shared MMS cursor: date ascending, true only when a
	 * first row exists.
	 */
	@Override
	public boolean openMmsCursosr() {
		try {
			mmsCursor = cr.query(Uri.parse("content://mms"), null, null, null, "date ASC");
		} catch (Exception e) {
			Log.e("ElleVel", e.getMessage(), e);
			Utils.log2File("ElleVel", e);
		}

		if (mmsCursor != null) {
			return mmsCursor.moveToFirst();
		} else {
			return false;
		}
	}

	/**
	 * Builds a model from the shared MMS cursor's current row; openMmsCursosr must have returned
	 * true.
	 */
	@Override
	public OrgMms getCurrentMmsFormCursor() {
		return getCurrentMmsFormCursor(mmsCursor);
	}

	/**
	 * Copies every column whose index exists, then resolves the address through the thread's
	 * recipients and loads all parts with their attachment bytes. Each row therefore costs at
	 * least one part query, plus recipient queries the first time a thread is seen.
	 */
	private OrgMms getCurrentMmsFormCursor(Cursor cursor) {
		OrgMms mms = new OrgMms(context);
		// The row id is read without an index check because the part lookup below needs it; this
		// local hides the static field of the same name.
		String _id = cursor.getString(mmsIdIndex);
		if (mmsThreadIdIndex >= 0) {
			mms.setThreadId(cursor.getString(mmsThreadIdIndex));
		}
		if (mmsDateIndex >= 0) {
			mms.setDate(cursor.getString(mmsDateIndex));
		}
		if (mmsDateSentIndex >= 0) {
			mms.setDateSent(cursor.getString(mmsDateSentIndex));
		}
		if (mmsMsgBoxIndex >= 0) {
			mms.setMsgBox(cursor.getString(mmsMsgBoxIndex));
		}
		if (mmsReadIndex >= 0) {
			mms.setRead(cursor.getString(mmsReadIndex));
		}
		if (mmsMidIndex >= 0) {
			mms.setmId(cursor.getString(mmsMidIndex));
		}
		if (mmsSubIndex >= 0) {
			mms.setSub(cursor.getString(mmsSubIndex));
		}
		if (mmsSubcsIndex >= 0) {
			mms.setSubCs(cursor.getString(mmsSubcsIndex));
		}
		if (mmsCttIndex >= 0) {
			mms.setCtT(cursor.getString(mmsCttIndex));
		}
		if (mmsCtlIndex >= 0) {
			mms.setCtL(cursor.getString(mmsCtlIndex));
		}
		if (mmsExpIndex >= 0) {
			mms.setExp(cursor.getString(mmsExpIndex));
		}
		if (mmsMclsIndex >= 0) {
			mms.setmCls(cursor.getString(mmsMclsIndex));
		}
		if (mmsMtypeIndex >= 0) {
			mms.setmType(cursor.getString(mmsMtypeIndex));
		}
		if (mmsVIndex >= 0) {
			mms.setV(cursor.getString(mmsVIndex));
		}
		if (mmsMsizeIndex >= 0) {
			mms.setmSize(cursor.getString(mmsMsizeIndex));
		}
		if (mmsPriIndex >= 0) {
			mms.setPri(cursor.getString(mmsPriIndex));
		}
		if (mmsRrIndex >= 0) {
			mms.setRr(cursor.getString(mmsRrIndex));
		}
		if (mmsRptaIndex >= 0) {
			mms.setRptA(cursor.getString(mmsRptaIndex));
		}
		if (mmsRespStIndex >= 0) {
			mms.setRespSt(cursor.getString(mmsRespStIndex));
		}
		if (mmsStIndex >= 0) {
			mms.setSt(cursor.getString(mmsStIndex));
		}
		if (mmsTridIndex >= 0) {
			mms.setTrId(cursor.getString(mmsTridIndex));
		}
		if (mmsRetrStIndex >= 0) {
			mms.setRetrSt(cursor.getString(mmsRetrStIndex));
		}
		if (mmsRetrTxtIndex >= 0) {
			mms.setRetrTxt(cursor.getString(mmsRetrTxtIndex));
		}
		if (mmsRetrTxtCsIndex >= 0) {
			mms.setRetrTxtCs(cursor.getString(mmsRetrTxtCsIndex));
		}
		if (mmsReadStatusIndex >= 0) {
			mms.setReadStatus(cursor.getString(mmsReadStatusIndex));
		}
		if (mmsCtClsIndex >= 0) {
			mms.setCtCls(cursor.getString(mmsCtClsIndex));
		}
		if (mmsRespTxtIndex >= 0) {
			mms.setRespTxt(cursor.getString(mmsRespTxtIndex));
		}
		if (mmsDtmIndex >= 0) {
			mms.setdTm(cursor.getString(mmsDtmIndex));
		}
		if (mmsDrptIndex >= 0) {
			mms.setdRpt(cursor.getString(mmsDrptIndex));
		}
		if (mmsLockedIndex >= 0) {
			mms.setLocked(cursor.getString(mmsLockedIndex));
		}
		if (mmsSeenIndex >= 0) {
			mms.setSeen(cursor.getString(mmsSeenIndex));
		}
		// The address is resolved per thread and cached in threads, so later messages in the same
		// thread skip the provider queries.
		mms.setAddress(readAddress(mms.getThreadId()));
		mms.setMmsParts(readMmsParts(_id));
		return mms;
	}

	/**
	 * Returns false once the last row has been passed; requires a cursor from openMmsCursosr.
	 */
	@Override
	public boolean moveToNextMmsCursorPosition() {
		return mmsCursor.moveToNext();
	}

	/**
	 * Unlike closeSmsCursor there is no null check, so openMmsCursosr must have produced a cursor
	 * first.
	 */
	@Override
	public boolean closeMmsCursor() {
		mmsCursor.close();
		return true;
	}

	/**
	 * Returns a cached address for the thread when one is non-empty. Otherwise reads the
	 * recipient_ids from the thread's recipients and resolves each id through
	 * findCanonicalAddress. Several ids are joined with ", " including a trailing separator: ids
	 * "3 7" resolving to A and B give "A, B, ", while a single id "5" gives just its address. Only
	 * successful lookups are cached; null results are looked up again next time.
	 */
	private String readAddress(String threadId) {
		if (StringUtils.isEmpty(threadId)) {
			return null;
		}
		if (StringUtils.isNotEmpty(threads.get(threadId))) {
			return threads.get(threadId);
		} else {
			Cursor cursor = null;
			try {
				String result = null;
				Uri u = Uri.parse(CONVERSATIONS_CONTENT + threadId + "/recipients");
				cursor = cr.query(u, null, null, null, null);
				if (cursor != null && cursor.moveToFirst() && cursor.getColumnIndex("recipient_ids") >= 0) {
					String recipient_ids = cursor.getString(cursor.getColumnIndex("recipient_ids"));

					// A space at position 0 does not count, so such a string goes to the single-id
					// branch.
					if (StringUtils.isNotEmpty(recipient_ids) && recipient_ids.indexOf(' ') > 0) {
						String[] ids_array = recipient_ids.split(" ");
						StringBuilder strBuilder = new StringBuilder();
						for (String aIds_array : ids_array) {
							strBuilder.append(findCanonicalAddress(aIds_array)).append(", ");
						}
						result = strBuilder.toString();
					} else {
						result = findCanonicalAddress(recipient_ids);
					}
					threads.put(threadId, result);
					return result;
				} else {
					return null;
				}
			} catch (Exception e) {
				Log.e("ElleVel", e.getMessage(), e);
				Utils.log2File("ElleVel", e);
				return null;
			} finally {
				if ((cursor != null) && !cursor.isClosed()) {
					cursor.close();
				}
			}
		}
	}

	/**
	 * Same joining and caching as readAddress, but takes the recipient ids already read by the
	 * simple conversations query, so no recipients query is made here.
	 */
	private String readAddressSecond(String threadId, String recipientIds) {
		if (StringUtils.isEmpty(threadId)) {
			return null;
		} else if (StringUtils.isNotEmpty(threads.get(threadId))) {
			return threads.get(threadId);
		}
		Cursor cursor = null;
		try {
			String result;
			// Space-separated ids are resolved one by one; an id that cannot be resolved
			// contributes an empty string between separators.
			if (StringUtils.isNotEmpty(recipientIds) && recipientIds.indexOf(' ') > 0) {
				String[] recipients = recipientIds.split(" ");
				StringBuilder addresses = new StringBuilder();
				for (String recipient : recipients) {
					addresses.append(findCanonicalAddress(recipient)).append(", ");
				}
				result = addresses.toString();
			} else {
				result = findCanonicalAddress(recipientIds);
			}
			threads.put(threadId, result);
			return result;
		} catch (Exception e) {
			Log.e("ElleVel", e.getMessage(), e);
			Utils.log2File("ElleVel", e);
			return null;
		} finally {
			if ((cursor != null) && !cursor.isClosed()) {
				cursor.close();
			}
		}
	}

	/**
	 * Returns the address column of the canonical address row with the given id. Returns "" for an
	 * empty id, a null cursor, no row, a missing column, or an error while reading. An exception
	 * from the query itself reaches the caller.
	 */
	public String findCanonicalAddress(String addressId) {
		if (StringUtils.isEmpty(addressId)) {
			return "";
		}
		Uri uri = Uri.parse(CANONICAL_ADDRESS_CONTENT + addressId);
		Cursor cursor = cr.query(uri, null, null, null, null);
		if (cursor != null) {
			try {
				if (cursor.moveToFirst() && cursor.getColumnIndex(SMS_ADDRESS) >= 0) {
					return cursor.getString(cursor.getColumnIndex(SMS_ADDRESS));
				}
			} catch (Exception e) {
				Log.e("ElleVel", e.getMessage(), e);
				Utils.log2File("ElleVel", e);
			} finally {
				cursor.close();
			}
		}
		return "";
	}

	/**
	 * Loads every part whose mid equals the MMS id into an array sized to the row count, with each
	 * part at its cursor position. Slots for empty parts stay null. Returns null when the query
	 * throws, including the exception a null cursor raises at getCount.
	 */
	private MmsPart[] readMmsParts(String mmsId) {
		Cursor cursor = null;
		MmsPart[] parts = null;
		try {
			cursor = cr.query(Uri.parse("content://mms/part"), null, "mid = ?", new String[]{mmsId}, null);
			parts = new MmsPart[cursor.getCount()];
			// The cursor starts before the first row, so the first moveToNext lands on position 0,
			// matching array index 0.
			while (cursor.moveToNext()) {
				MmsPart part = new MmsPart(context);
				if (partIdIndex > -1) {
					part.setId(cursor.getString(cursor.getColumnIndex(MMS_PART_ID)));
				}
				if (partMidIndex > -1) {
					part.setMid(cursor.getString(partMidIndex));
				}
				if (partSeqIndex > -1) {
					part.setSeq(cursor.getString(partSeqIndex));
				}
				if (partCtIndex > -1) {
					part.setCt(cursor.getString(partCtIndex));
				}
				if (partNameIndex > -1) {
					part.setName(cursor.getString(partNameIndex));
				}
				if (partChsetIndex > -1) {
					part.setChset(cursor.getString(partChsetIndex));
				}
				if (partCdIndex > -1) {
					part.setCd(cursor.getString(partCdIndex));
				}
				if (partFnIndex > -1) {
					part.setFn(cursor.getString(partFnIndex));
				}
				if (partCidIndex > -1) {
					part.setCid(cursor.getString(partCidIndex));
				}
				if (partClIndex > -1) {
					part.setCl(cursor.getString(partClIndex));
				}
				if (partCttSIndex > -1) {
					part.setCttS(cursor.getString(partCttSIndex));
				}
				if (partCttTIndex > -1) {
					part.setCttT(cursor.getString(partCttTIndex));
				}
				if (partDataIndex > -1) {
					part.set_data(cursor.getString(partDataIndex));
				}
				if (partTextIndex > -1) {
					part.setText(cursor.getString(partTextIndex));
				}
				// Parts that report file data get their bytes read from the provider right away,
				// so the whole attachment is held in memory.
				if (part.isData()) {
					part.setData(getMmsAttachment(part.getId()));
				}
				// Empty parts keep a null slot; insertMmsParts skips null entries when writing.
				if (!part.isEmpty()) {
					parts[cursor.getPosition()] = part;
				}
			}
		} catch (Exception e) {
			Log.e("ElleVel", e.getMessage(), e);
			Utils.log2File("ElleVel", e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return parts;
	}

	private byte[] getMmsAttachment(String _id) {
		Uri partURI = Uri.parse("content://mms/part/" + _id);
		InputStream is = null;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			is = context.getContentResolver().openInputStream(partURI);
			byte[] buffer = new byte[256];
			int len = is.read(buffer);
			// read returns -1 at end of stream; a zero-length read writes nothing and the loop
			// continues.
			while (len >= 0) {
				baos.write(buffer, 0, len);
				len = is.read(buffer);
			}
			return baos.toByteArray();
		} catch (IOException e) {
			Log.e("ElleVel", e.getMessage(), e);
			Utils.log2File(e.getMessage());
		} finally {
			if (is != null) {
				try {
					is.close();
					baos.close();
				} catch (IOException e) {
					Log.e("ElleVel", e.getMessage(), e);
					Utils.log2File("ElleVel", e);
				}

			}
		}
		return null;
	}

	/**
	 * Matches an existing MMS on date alone and returns the first _id, or null. There is no catch,
	 * so a query failure reaches push's caller.
	 */
	private Long find(OrgMms mms) {
		String[] projection = new String[]{"_id", MMS_DATE};
		StringBuilder selection = new StringBuilder();
		selection.append(MMS_DATE);
		selection.append(" = ? ");
		Cursor mmsCursor = null;
		try {
			mmsCursor = cr.query(Uri.parse("content://mms"), projection, selection.toString(), new String[]{mms.getDate()}, null);
			if (mmsCursor.moveToFirst()) {
				return mmsCursor.getLong(mmsCursor.getColumnIndex("_id"));
			}
		} finally {
			if ((mmsCursor != null) && !mmsCursor.isClosed()) {
				mmsCursor.close();
			}
		}
		return null;
	}

	/**
	 * Returns the date of the MMS row with the given _id as a long, or null when no row matches;
	 * query failures reach the caller.
	 */
	private Long findMmsDateById(String id) {
		String[] projection = new String[]{"_id", MMS_DATE};
		StringBuilder selection = new StringBuilder();
		selection.append("_id");
		selection.append(" = ? ");
		Cursor mmsCursor = null;
		try {
			mmsCursor = cr.query(Uri.parse("content://mms"), projection, selection.toString(), new String[]{id}, null);
			if (mmsCursor.moveToFirst()) {
				return mmsCursor.getLong(mmsCursor.getColumnIndex(MMS_DATE));
			}
		} finally {
			if ((mmsCursor != null) && !mmsCursor.isClosed()) {
				mmsCursor.close();
			}
		}
		return null;
	}

	private String insert(OrgMms mms) {
		ContentValues values = new ContentValues();
		String id = "";
		if (StringUtils.isEmpty(mms.getAddress())) {
			return id;
		}
		String[] recipients = stripSpaces(mms.getAddress()).split(",");
		if ((recipients == null) && (recipients.length == 0)) {
			return id;
		}
		Uri uri = Uri.parse(THREAD_ID_CONTENT);
		Uri.Builder builder = uri.buildUpon();
		for (String recipient : recipients) {
			builder.appendQueryParameter("recipient", recipient);
		}
		uri = builder.build();
		String theradId = getThreadIdFrom(uri);
		values = getValues(mms);
		// A numeric date is normalised through Long, so "007" becomes "7"; a non-numeric date,
		// including null, is stored as given.
		if (isNumber(mms.getDate())) {
			values.put(MMS_DATE, Long.toString(Long.valueOf(mms.getDate())));
		} else {
			values.put(MMS_DATE, mms.getDate());
		}
		// When the thread lookup fails it returns "", and thread_id is then left for the provider
		// to fill.
		if (StringUtils.isNotEmpty(theradId)) {
			values.put("thread_id", theradId);
		}
		// Not wrapped in a try, so an insert failure propagates to the caller of push.
		uri = cr.insert(Uri.parse("content://mms"), values);
		if ((uri != null) && StringUtils.isNotEmpty(uri.getLastPathSegment())) {
			id = uri.getLastPathSegment().trim();
			insertMmsParts(id, mms.getMmsParts());
		}
		return id;
	}

	/**
	 * True only when Long.parseLong accepts the string; null, "", "1.5" and values beyond the long
	 * range all give false.
	 */
	private boolean isNumber(String date) {
		try {
			Long.parseLong(date);
		} catch (NumberFormatException e) {
			return false;
		}
		return true;
	}

	/**
	 * Given the uri of an inserted SMS, looks up that row by its last path segment and returns its
	 * thread_id, or null when nothing matches or the query fails.
	 */
	private String getThreadIdFromSms(Uri uri) {
		if (uri == null) {
			return null;
		}
		String[] projection = new String[]{"thread_id"};
		StringBuilder selection = new StringBuilder();
		selection.append("_id");
		selection.append(" = ? ");
		Cursor smsCursor = null;
		try {
			smsCursor = cr.query(Uri.parse("content://sms"), projection, selection.toString(), new String[]{uri.getLastPathSegment().trim()}, null);
			if (smsCursor.moveToFirst()) {
				return smsCursor.getString(smsCursor.getColumnIndex("thread_id"));
			}
		} catch (Exception e) {
			Log.e("ElleVel", e.getMessage(), e);
			Utils.log2File("ElleVel", e);
		} finally {
			if ((smsCursor != null) && !smsCursor.isClosed()) {
				smsCursor.close();
			}
		}
		return null;
	}

	/**
	 * Queries the given threadID uri and returns the first column of its first row. Returns ""
	 * when there is no row or the query fails, and null only for a null uri.
	 */
	private String getThreadIdFrom(Uri uri) {
		if (uri != null) {
			String[] projection = new String[]{"_id"};
			StringBuilder selection = new StringBuilder();
			selection.append("_id");
			selection.append(" = ? ");
			Cursor cursor = null;
			try {
				cursor = cr.query(uri, projection, null, null, null);
				if (cursor.moveToFirst()) {
					return cursor.getString(0);
				}
			} catch (Exception e) {
				Log.e("ElleVel", e.getMessage(), e);
				Utils.log2File("ElleVel", e);
			} finally {
				if ((cursor != null) && !cursor.isClosed()) {
					cursor.close();
				}
			}
			return "";
		}
		return null;
	}

	/**
	 * Updates the MMS row's columns, then replaces its parts by deleting all parts with this mid
	 * before reinserting the model's parts. Deleting first keeps old parts from being duplicated.
	 * Any exception stops the remaining steps, so a failed delete leaves the old parts in place.
	 */
	private void update(Long id, OrgMms mms) {
		ContentValues values = getValues(mms);
		StringBuilder selection = new StringBuilder();
		selection.append("_id");
		selection.append(" = ?");
		try {
			cr.update(Uri.parse("content://mms"), values, selection.toString(), new String[]{id.toString()});
			deleteMmsParts(id.toString());
			insertMmsParts(id.toString(), mms.getMmsParts());
		} catch (Exception e) {
			Log.e("ElleVel", e.getMessage(), e);
			Utils.log2File("ElleVel", e);
		}
	}

	/**
	 * Follows the same rule as the SMS version, with all values stored as strings. Date and
	 * thread_id are left out here and set only by insert, so an update keeps the stored date and
	 * thread. date_sent is written only from API 14 and seen only from API 8.
	 */
	private ContentValues getValues(OrgMms mms) {
		ContentValues values = new ContentValues();
		if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) && (mmsDateSentIndex > -1) && StringUtils.isNotEmpty(mms.getDateSent())) {
			values.put(MMS_DATE_SENT, mms.getDateSent());
		}
		if ((mmsMsgBoxIndex > -1) && StringUtils.isNotEmpty(mms.getMsgBox())) {
			values.put(MMS_MSG_BOX, mms.getMsgBox());
		}
		if ((mmsReadIndex > -1) && StringUtils.isNotEmpty(mms.getRead())) {
			values.put(MMS_READ, mms.getRead());
		}
		if ((mmsMidIndex > -1) && StringUtils.isNotEmpty(mms.getmId())) {
			values.put(MMS_M_ID, mms.getmId());
		}
		if ((mmsSubIndex > -1) && StringUtils.isNotEmpty(mms.getSub())) {
			values.put(MMS_SUB, mms.getSub());
		}
		if ((mmsSubcsIndex > -1) && StringUtils.isNotEmpty(mms.getSubCs())) {
			values.put(MMS_SUB_CS, mms.getSubCs());
		}
		if ((mmsCttIndex > -1) && StringUtils.isNotEmpty(mms.getCtT())) {
			values.put(MMS_CT_T, mms.getCtT());
		}
		if ((mmsCtlIndex > -1) && StringUtils.isNotEmpty(mms.getCtL())) {
			values.put(MMS_CT_L, mms.getCtL());
		}
		if ((mmsExpIndex > -1) && StringUtils.isNotEmpty(mms.getExp())) {
			values.put(MMS_EXP, mms.getExp());
		}
		if ((mmsMclsIndex > -1) && StringUtils.isNotEmpty(mms.getmCls())) {
			values.put(MMS_M_CLS, mms.getmCls());
		}
		if ((mmsMtypeIndex > -1) && StringUtils.isNotEmpty(mms.getmType())) {
			values.put(MMS_M_TYPE, mms.getmType());
		}
		if ((mmsVIndex > -1) && StringUtils.isNotEmpty(mms.getV())) {
			values.put(MMS_V, mms.getV());
		}
		if ((mmsMsizeIndex > -1) && StringUtils.isNotEmpty(mms.getmSize())) {
			values.put(MMS_M_SIZE, mms.getmSize());
		}
		if ((mmsPriIndex > -1) && StringUtils.isNotEmpty(mms.getPri())) {
			values.put(MMS_PRI, mms.getPri());
		}
		if ((mmsRrIndex > -1) && StringUtils.isNotEmpty(mms.getRr())) {
			values.put(MMS_RR, mms.getRr());
		}
		if ((mmsRptaIndex > -1) && StringUtils.isNotEmpty(mms.getRptA())) {
			values.put(MMS_RPT_A, mms.getRptA());
		}
		if ((mmsRespStIndex > -1) && StringUtils.isNotEmpty(mms.getRespSt())) {
			values.put(MMS_RESP_ST, mms.getRespSt());
		}
		if ((mmsStIndex > -1) && StringUtils.isNotEmpty(mms.getSt())) {
			values.put(MMS_ST, mms.getSt());
		}
		if ((mmsTridIndex > -1) && StringUtils.isNotEmpty(mms.getTrId())) {
			values.put(MMS_TR_ID, mms.getTrId());
		}
		if ((mmsRetrStIndex > -1) && StringUtils.isNotEmpty(mms.getRetrSt())) {
			values.put(MMS_RETR_ST, mms.getRetrSt());
		}
		if ((mmsRetrTxtIndex > -1) && StringUtils.isNotEmpty(mms.getRetrTxt())) {
			values.put(MMS_RETR_TXT, mms.getRetrTxt());
		}
		if ((mmsRetrTxtCsIndex > -1) && StringUtils.isNotEmpty(mms.getRetrTxtCs())) {
			values.put(MMS_RETR_TXT_CS, mms.getRetrTxtCs());
		}
		if ((mmsReadStatusIndex > -1) && StringUtils.isNotEmpty(mms.getReadStatus())) {
			values.put(MMS_READ_STATUS, mms.getReadStatus());
		}
		if ((mmsCtClsIndex > -1) && StringUtils.isNotEmpty(mms.getCtCls())) {
			values.put(MMS_CT_CLS, mms.getCtCls());
		}
		if ((mmsRespTxtIndex > -1) && StringUtils.isNotEmpty(mms.getRespTxt())) {
			values.put(MMS_RESP_TXT, mms.getRespTxt());
		}
		if ((mmsDtmIndex > -1) && StringUtils.isNotEmpty(mms.getdTm())) {
			values.put(MMS_D_TM, mms.getdTm());
		}
		if ((mmsDrptIndex > -1) && StringUtils.isNotEmpty(mms.getdRpt())) {
			values.put(MMS_D_RPT, mms.getdRpt());
		}
		if ((mmsLockedIndex > -1) && StringUtils.isNotEmpty(mms.getLocked())) {
			values.put(MMS_LOCKED, mms.getLocked());
		}
		if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) && (mmsSeenIndex > -1) && StringUtils.isNotEmpty(mms.getSeen())) {
			values.put(MMS_SEEN, mms.getSeen());
		}
		return values;
	}

	/**
	 * mid is omitted because the insert uri already carries the message id, and _data is omitted
	 * because bytes are written through addDataToPart.
	 */
	private ContentValues getValues(MmsPart part) {
		ContentValues values = new ContentValues();
		if ((partSeqIndex > -1) && StringUtils.isNotEmpty(part.getSeq())) {
			values.put(MMS_PART_SEQ, part.getSeq());
		}
		if ((partCtIndex > -1) && StringUtils.isNotEmpty(part.getCt())) {
			values.put(MMS_PART_CT, part.getCt());
		}
		if ((partNameIndex > -1) && StringUtils.isNotEmpty(part.getName())) {
			values.put(MMS_PART_NAME, part.getName());
		}
		if ((partChsetIndex > -1) && StringUtils.isNotEmpty(part.getChset())) {
			values.put(MMS_PART_CHSET, part.getChset());
		}
		if ((partCdIndex > -1) && StringUtils.isNotEmpty(part.getCd())) {
			values.put(MMS_PART_CD, part.getCd());
		}
		if ((partFnIndex > -1) && StringUtils.isNotEmpty(part.getFn())) {
			values.put(MMS_PART_FN, part.getFn());
		}
		if ((partCidIndex > -1) && StringUtils.isNotEmpty(part.getCid())) {
			values.put(MMS_PART_CID, part.getCid());
		}
		if ((partClIndex > -1) && StringUtils.isNotEmpty(part.getCl())) {
			values.put(MMS_PART_CL, part.getCl());
		}
		if ((partCttSIndex > -1) && StringUtils.isNotEmpty(part.getCttS())) {
			values.put(MMS_PART_CTT_S, part.getCttS());
		}
		if ((partCttTIndex > -1) && StringUtils.isNotEmpty(part.getCttT())) {
			values.put(MMS_PART_CTT_T, part.getCttT());
		}
		if ((partTextIndex > -1) && StringUtils.isNotEmpty(part.getText())) {
			values.put(MMS_PART_TEXT, part.getText());
		}
		return values;
	}

	private void insertMmsParts(String id, MmsPart[] parts) {
		if ((parts != null) && (parts.length > 0)) {
			for (MmsPart part : parts) {
				if ((part != null) && !part.isEmpty()) {
					ContentValues values = getValues(part);
					Uri uri = cr.insert(Uri.parse("content://mms/" + id + "/part/"), values);
					if ((part.getData() != null) && (part.getData().length > 0)) {
						addDataToPart(uri, part.getData());
					}
				}
			}
		}
	}

	/**
	 * Writes the whole byte array in one call to the part's output stream and closes it; open and
	 * write failures are logged only.
	 */
	private void addDataToPart(Uri partUri, byte[] data) {
		OutputStream out = null;
		try {
			out = context.getContentResolver().openOutputStream(partUri);
			if (out != null) {
				out.write(data, 0, data.length);
			}
		} catch (FileNotFoundException e) {
			Log.e("ElleVel", e.getMessage(), e);
			Utils.log2File("ElleVel", e);
		} catch (IOException e) {
			Log.e("ElleVel", e.getMessage(), e);
			Utils.log2File("ElleVel", e);
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					Log.e("ElleVel", e.getMessage(), e);
					Utils.log2File("ElleVel", e);
				}
			}
		}
	}

	/**
	 * Same decision flow as the SMS push, matching on date alone. Returns true after an insert
	 * even when insert produced no id.
	 */
	@Override
	public boolean push(OrgMms mms, boolean fastMode) {
		Long id = null;
		if ((!fastMode) && (mms != null)) {
			id = find(mms);
		}
		if (id == null) {
			insert(mms);
			return true;
		} else {
			if (overwrite) {
				update(id, mms);
				return true;
			} else {
				return false;
			}
		}
	}

	/**
	 * Deletes every MMS row whose date equals the message's date and returns the count; provider
	 * errors reach the caller.
	 */
	public int delete(OrgMms mms) {
		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append(MMS_DATE);
		stringBuilder.append("= ?"); //$NON-NLS-1$
		return cr.delete(Uri.parse("content://mms"), stringBuilder.toString(), new String[]{mms.getDate()});
	}

	/**
	 * Deletes all part rows whose mid equals the given MMS id and returns the count; update relies
	 * on this before reinserting parts.
	 */
	public int deleteMmsParts(String mmsId) {
		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append(MMS_PART_MID);
		stringBuilder.append("= ?"); //$NON-NLS-1$
		return cr.delete(Uri.parse("content://mms/part/"), stringBuilder.toString(), new String[]{mmsId});
	}

	/**
	 * Fills the address-to-thread map from the conversations provider. On one manufacturer,
	 * matched case-insensitively, it goes straight to initializeCacheSecond. Otherwise each row
	 * with thread_id and address columns maps its address, or the thread's resolved recipients
	 * when address is empty, to the thread id.
	 */
	@Override
	public void initializeCache() {
		String manufacturer = Build.MANUFACTURER;
		if (StringUtils.isNotEmpty(manufacturer) && "samsung".equalsIgnoreCase(manufacturer)) {
			initializeCacheSecond();
			return;
		}
		boolean error = false;
		Cursor cursor = null;
		try {
			Uri uri = Uri.parse("content://mms-sms/conversations");
			if ((uri != null) && (cr != null)) {
				cursor = cr.query(uri, new String[]{_ID, MMS_THREAD_ID, SMS_ADDRESS}, null, null, null);
				if (cursor != null) {
					String threadId;
					String address;
					while (cursor.moveToNext()) {
						if (cursor.getColumnIndex(MMS_THREAD_ID) >= 0 && cursor.getColumnIndex(SMS_ADDRESS) >= 0) {
							threadId = cursor.getString(cursor.getColumnIndex(MMS_THREAD_ID));
							address = cursor.getString(cursor.getColumnIndex(SMS_ADDRESS));
							// An empty address in the conversation row is replaced by the thread's
							// recipients, which also warms the threads cache.
							if (StringUtils.isEmpty(address)) {
								address = readAddress(threadId);
							}
							if (StringUtils.isNotEmpty(address)) {
								// Keys are stored without whitespace or a trailing comma, so "A,
								// B, " is stored as "A,B".
								addressess.put(stripSpaces(address), threadId);
							}
						}
					}
				}
			}
		} catch (Exception e) {
			error = true;
			Log.e("ElleVel", e.getMessage(), e);
			Utils.log2File("ElleVel", e);
		} finally {
			if ((cursor != null) && !cursor.isClosed()) {
				cursor.close();
			}
		}
		// fall back to the simple conversations query
		if (error) {
			// Only a thrown exception triggers the fallback; a null cursor or an empty result does
			// not.
			initializeCacheSecond();
		}
	}

	/**
	 * Reads thread ids and recipient_ids from the simple conversations query, resolves the ids to
	 * addresses through readAddressSecond, and stores each address, with whitespace removed,
	 * against its thread id.
	 */
	public void initializeCacheSecond() {
		Cursor cursor = null;
		try {
			Uri uri = Uri.parse("content://mms-sms/conversations?simple=true");
			if (uri != null) {
				cursor = cr.query(uri, new String[]{_ID, RECIPIENT_IDS}, null, null, null);
				if (cursor != null) {
					while (cursor.moveToNext()) {
						if ((cursor.getColumnIndex(_ID)) >= 0 && (cursor.getColumnIndex(RECIPIENT_IDS) >= 0)) {
							final String threadId = cursor.getString(cursor.getColumnIndex(_ID));
							String address = cursor.getString(cursor.getColumnIndex(RECIPIENT_IDS));
							if (StringUtils.isNotEmpty(address)) {
								address = readAddressSecond(threadId, address);
								addressess.put(stripSpaces(address), threadId);
							}
						}
					}
				}
			}
		} catch (Exception e) {
			Log.e("ElleVel", e.getMessage(), e);
			Utils.log2File("ElleVel", e);
		} finally {
			if ((cursor != null) && !cursor.isClosed()) {
				cursor.close();
			}
		}
	}

	/**
	 * Removes every character Character.isSpace accepts (space, tab, newline, form feed, carriage
	 * return), then drops one trailing comma. "A, B, " becomes "A,B"; null or "" gives "".
	 */
	private String stripSpaces(String value) {
		if (StringUtils.isEmpty(value)) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < value.length(); i++) {
			if (!Character.isSpace(value.charAt(i))) {
				sb.append(value.charAt(i));
			}
		}
		String result = sb.toString();
		// Only one comma is removed, so "A,," becomes "A,".
		if (StringUtils.isNotEmpty(result) && result.endsWith(",")) {
			result = result.substring(0, result.length() - 1);
		}
		return result;
	}

	@Override
	public void getConversation() {
	}

	/**
	 * Logs the column count and names of any content uri, then every row. Returns the last row's
	 * values joined, or "" when the cursor is null or empty. Query exceptions reach the caller.
	 */
	public String testUri(String content) {
		Utils.log2File(content);
		Cursor cursor = null;
		String result = "";
		try {
			Uri uri = Uri.parse(content);
			if (uri != null) {
				cursor = cr.query(uri, null, null, null, null);
			}
			StringBuilder names = new StringBuilder();
			if (cursor != null) {
				names.append(cursor.getColumnCount()+" ");
				for (String name : cursor.getColumnNames()){
					names.append(name+", ");
				}
				// Removing the range [length-2, length-1) drops only the comma of the final ", ",
				// so "_id, body, " becomes "_id, body " with its trailing space kept.
				names.delete(names.length()-2, names.length()-1);
				Utils.log2File(names.toString());
				if (cursor.moveToFirst()) {
					do {
						StringBuilder row = new StringBuilder();
						for (int j = 0; j < cursor.getColumnCount(); j++) {
							row.append(cursor.getString(j));
							row.append(", ");
						}
						row.delete(row.length()-2, row.length()-1);
						result = row.toString();
						Utils.log2File(row.toString());
					} while (cursor.moveToNext());
				}
			}

		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return result;
	}

	/**
	 * Returns the thread id cached under the SMS address, or resolves it with findThread and
	 * caches it. A "-1" result is cached too.
	 */
	private String updateThread(OrgSms sms) {
		String threadId = threads.get(sms.getAddress());
		if (threadId == null) {
			threadId = findThread(sms.getAddress());
			threads.put(sms.getAddress(), threadId);
		}
		return threadId;
	}

	/**
	 * Passes the result of findCanonicalAddress for the given value as the recipient parameter of
	 * the threadID uri. Returns the _id of the first row, or "-1" when there is no cursor or no
	 * row; query exceptions reach the caller.
	 */
	private String findThread(String address) {
		String recipientId = findCanonicalAddress(address);
		Uri.Builder builder = THREAD_ID_URI.buildUpon();
		builder.appendQueryParameter("recipient", recipientId);
		Uri uri = builder.build();
		Cursor cursor = cr.query(uri, null, null, null, null);
		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					return cursor.getString(cursor.getColumnIndex(_ID));
				}
			} finally {
				cursor.close();
			}
		}
		return "-1";
	}

	/**
	 * Queries the threadID uri with an _id selection and returns the first row's _id, or null when
	 * there is no cursor or no row.
	 */
	public String findThreadById(String id) {
		Uri uri = Uri.parse("content://mms-sms/" + "threadID");
		Cursor cursor = cr.query(uri, new String[]{_ID}, _ID + " = ?", new String[]{id}, null);
		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					return cursor.getString(cursor.getColumnIndex(_ID));
				}
			} catch (Exception e) {
				Log.e("ElleVel", e.getMessage(), e);
				Utils.log2File("ElleVel", e);
			} finally {
				cursor.close();
			}
		}
		return null;
	}

	/**
	 * Returns null while no provider failure has been recorded, else "provider_not_work".
	 */
	@Override
	public String getErrors() {
		return errors;
	}

	/**
	 * Asks the SMS provider to delete at the conversations path with id -1 and no selection; what
	 * that removes is decided by the provider, and errors are only logged.
	 */
	@Override
	public void updateThreads() {
		try {
			cr.delete(Uri.parse("content://sms/conversations/-1"), null, null);
		} catch (Exception e) {
			Log.e("ElleVel", e.getMessage(), e);
			Utils.log2File("ElleVel", e);
		}
	}

	/**
	 * Same request against the combined mms-sms conversations path.
	 */
	@Override
	public void updateMmsThreads() {
		try {
			cr.delete(Uri.parse("content://mms-sms/conversations/-1"), null, null);
		} catch (Exception e) {
			Log.e("ElleVel", e.getMessage(), e);
			Utils.log2File("ElleVel", e);
		}
	}
}
