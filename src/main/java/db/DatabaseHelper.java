/*
 * Reads APN rows from a "carriers" table in a SQLite file at a fixed absolute path and maps them
 * onto Apn objects. Callers first open the file with openDataBase, which sets the shared
 * myDataBase handle that every query uses. They then call checkColumns, which records where each
 * column sits. getApnsList copies only the columns whose recorded index is not -1. getApnsCount
 * and getApnsList both select only rows where current = 1, and closeDb releases the handle.
 */
package db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.ellevel.model.Apn;

import java.util.ArrayList;
import java.util.List;

public class DatabaseHelper extends SQLiteOpenHelper {
	// Path
	static final String db_telephony = "/data/data/com.ellevel/databases/telephony1.db";
	// database tables that Android uses to store APN settings
	static final String tbl_carriers = "carriers";
	// android apns columns map
	private int idIndex = -1;
	/**
	 * Each index stays -1 until checkColumns finds that column, and getColumnIndex also returns -1
	 * for a column that does not exist, so -1 covers both cases.
	 */
	private int nameIndex = -1;
	private int apnIndex = -1;
	private int numericIndex = -1;
	private int mccIndex = -1;
	private int mncIndex = -1;
	private int userIndex = -1;
	private int serverIndex = -1;
	private int passwordIndex = -1;
	private int proxyIndex = -1;
	private int portIndex = -1;
	private int mmsProxyIndex = -1;
	private int mmsPortIndex = -1;
	private int mmscIndex = -1;
	private int authTypeIndex = -1;
	private int typeIndex = -1;
	private int currentIndex = -1;
	private int protocolIndex = -1;
	private int roamingProtocolIndex = -1;
	/**
	 * This stays null until openDataBase runs, so calling any query method first throws a
	 * NullPointerException.
	 */
	private SQLiteDatabase myDataBase;

	public DatabaseHelper(Context context) {
		// The absolute path is passed as the helper's database name, and version 1 is the version
		// the helper compares against.
		super(context, db_telephony, null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// check if db exist
		boolean dbExist = checkDataBase();
		System.out.println("database exists: " + dbExist);
	}

	/**
	 * Check if the database exist or not.
	 * 
	 * @return true if it exists, false if it doesn't
	 */
	private boolean checkDataBase() {
		SQLiteDatabase checkDB = null;
		// Opening a missing file throws SQLiteException, which is swallowed so that checkDB stays
		// null and the method returns false.
		try {
			checkDB = SQLiteDatabase.openDatabase(db_telephony, null,
					SQLiteDatabase.OPEN_READONLY);
		} catch (SQLiteException e) {
			// database doesn't exist yet.
		}
		if (checkDB != null) {
			checkDB.close();
		}
		return checkDB != null ? true : false;
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public void openDataBase(boolean isReadOnly) {
		// Read-write is the default, and OPEN_READONLY replaces it only when asked.
		int flag = SQLiteDatabase.OPEN_READWRITE;
		if (isReadOnly)
			flag = SQLiteDatabase.OPEN_READONLY;
		myDataBase = SQLiteDatabase.openDatabase(db_telephony, null, flag);
	}
	
	public void checkColumns() {
		Cursor c = null;
		try {
			// The query is run only to learn column positions, which are the same for every row.
			c = myDataBase.rawQuery("SELECT * FROM " + tbl_carriers, null);
			if (null == c) {
				return;
			}
			// With an empty table moveToFirst fails and every index keeps its earlier value, which
			// is -1 on a fresh instance, so getApnsList would later build Apn objects with no
			// fields set.
			if (c.moveToFirst()) {
				idIndex = c.getColumnIndex("_id");
				nameIndex = c.getColumnIndex("name");
				apnIndex = c.getColumnIndex("apn");
				numericIndex = c.getColumnIndex("numeric");
				mccIndex = c.getColumnIndex("mcc");
				mncIndex = c.getColumnIndex("mnc");
				userIndex = c.getColumnIndex("user");
				serverIndex = c.getColumnIndex("server");
				passwordIndex = c.getColumnIndex("password");
				proxyIndex = c.getColumnIndex("proxy");
				portIndex = c.getColumnIndex("port");
				mmsProxyIndex = c.getColumnIndex("mmsproxy");
				mmsPortIndex = c.getColumnIndex("mmsport");
				mmscIndex = c.getColumnIndex("mmsc");
				authTypeIndex = c.getColumnIndex("authtype");
				typeIndex = c.getColumnIndex("type");
				currentIndex = c.getColumnIndex("current");
				protocolIndex = c.getColumnIndex("protocol");
				roamingProtocolIndex = c.getColumnIndex("roaming_protocol");
			}
		} finally {
			if (null != c && !c.isClosed()) {
				c.close();
			}
		}
	}

	public int getApnsCount() {
		Cursor cursor = null;
		try {
			cursor = myDataBase.rawQuery("SELECT * FROM " + tbl_carriers
					+ " WHERE current = 1", null);
			// The count is taken before the finally block closes the cursor, so the returned
			// number is still valid.
			return cursor.getCount();
		} finally {
			if (null != cursor && !cursor.isClosed()) {
				cursor.close();
			}
		}
	}

	public List<Apn> getApnsList() {
		List<Apn> apnsList = new ArrayList<Apn>();
		Apn apn;
		Cursor cursor = null;
		try {
			cursor = myDataBase.rawQuery("SELECT * FROM " + tbl_carriers
					+ " WHERE current = 1", null);
			// A new cursor sits before the first row, so the first moveToNext lands on row 0 and
			// the loop ends after the last row.
			while (cursor.moveToNext()) {
				apn = new Apn();
				// set each properties;
				if (idIndex > -1) {
					// Every column, including numeric ones such as _id, is read as a String.
					apn.setId(cursor.getString(idIndex));
				}
				if (nameIndex > -1) {
					apn.setName(cursor.getString(nameIndex));
				}
				if (numericIndex > -1) {
					apn.setNumeric(cursor.getString(numericIndex));
				}
				if (mccIndex > -1) {
					apn.setMcc(cursor.getString(mccIndex));
				}
				if (mncIndex > -1) {
					apn.setMnc(cursor.getString(mncIndex));
				}
				if (apnIndex > -1) {
					apn.setApn(cursor.getString(apnIndex));
				}
				if (userIndex > -1) {
					apn.setUser(cursor.getString(userIndex));
				}
				if (serverIndex > -1) {
					apn.setServer(cursor.getString(serverIndex));
				}
				if (passwordIndex > -1) {
					apn.setPassword(cursor.getString(passwordIndex));
				}
				if (proxyIndex > -1) {
					apn.setProxy(cursor.getString(proxyIndex));
				}
				if (portIndex > -1) {
					apn.setPort(cursor.getString(portIndex));
				}
				if (mmsProxyIndex > -1) {
					apn.setMmsproxy(cursor.getString(mmsProxyIndex));
				}
				if (mmsPortIndex > -1) {
					apn.setMmsport(cursor.getString(mmsPortIndex));
				}
				if (mmscIndex > -1) {
					apn.setMmsc(cursor.getString(mmscIndex));
				}
				if (authTypeIndex > -1) {
					apn.setAuthtype(cursor.getString(authTypeIndex));
				}
				if (typeIndex > -1) {
					apn.setType(cursor.getString(typeIndex));
				}
				if (currentIndex > -1) {
					apn.setCurrent(cursor.getString(currentIndex));
				}
				if (protocolIndex > -1) {
					apn.setProtocol(cursor.getString(protocolIndex));
				}
				if (roamingProtocolIndex > -1) {
					apn.setRoaming_protocol(cursor.getString(roamingProtocolIndex));
				}
				apnsList.add(apn);
			}
		} finally {
			if (null != cursor && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return apnsList;
	}
	/*******************************************************************************
	 *********************************** DB SETTING ********************************
	 *******************************************************************************/
	private Long find(Apn apn) {
		// Only the first entry, "_id", is used below.
		String[] APN_COLUMNS = { "_id", "name", "numeric" };
		StringBuilder sb = new StringBuilder();
		sb.append("SELECT").append(" * ").append("FROM").append(" ")
				.append(tbl_carriers).append(" ").append("WHERE").append(" ")
				.append("name").append(" = ? AND ").append("numeric")
				.append(" = ? ");

		// The name and numeric values are bound to the two ? placeholders rather than concatenated
		// into the SQL. When more rows match, only the first row's _id is returned, and null is
		// returned when none match.
		String[] selectionArgs = { apn.getName(), apn.getNumeric() };

		Long id = null;
		Cursor cursor = null;
		try {
			cursor = myDataBase.rawQuery(sb.toString(), selectionArgs);
			if (null != cursor && cursor.moveToFirst()) {
				int id_index = cursor.getColumnIndex(APN_COLUMNS[0]);
				// getLong reads the _id of the first matching row.
				id = cursor.getLong(id_index);
			}
		} finally {
			if (null != cursor && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return id;
	}

	private long insert(ContentValues values) {
		// SQLiteDatabase.insert returns the new row id, or -1 if the insert failed.
		return myDataBase.insert(tbl_carriers, null, values);
	}

	private long update(Apn apn, ContentValues values) {
		StringBuilder sb = new StringBuilder();
		// Rows are matched by the Apn's id bound to the placeholder, and the returned value is the
		// number of rows changed, so 0 means no row had that id.
		sb.append("_id").append(" = ? ");
		String[] whereArgs = new String[] { apn.getId() };
		return myDataBase.update(tbl_carriers, values, sb.toString(), whereArgs);
	}

	public void closeDb() {
		// After this the handle is closed, and openDataBase must be called again before any
		// further query.
		myDataBase.close();
	}
}
