/*
 * Reads and writes APN rows through a ContentResolver, mapping each row to an Apn model and back.
 * checkColumns must run first: it records the column positions that the read methods and getValues
 * depend on. Until then every index stays -1, so reads return empty Apn objects and writes carry
 * no columns. Reading runs openCursor, then getCurrentFormCursor and moveToNextCursorPosition in a
 * loop, then closeCursor, with a parallel set of methods for the preferred-APN URI. push inserts a
 * row or, when overwrite is set, updates a row matched on name and numeric; pushPreffered also
 * marks the row as preferred.
 */
package com.ellevel.dao;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;
import android.os.Build;

import com.ellevel.model.Apn;
import com.ellevel.utils.Utils;

import org.apache.commons.lang.StringUtils;

public class ApnsDAOImpl implements ApnsDAO {
    //"URIs"
    public static Uri APN_TABLE_URI = Uri.parse("content://telephony/carriers");
    public static Uri APN_CURRENT_TABLE_URI = Uri.parse("content://telephony/carriers/current");
    public static Uri APN_PREFER_URI = Uri.parse("content://telephony/carriers/preferapn");
    /**
     * The _WRITE URIs serve insert, update and setDefaultAPN, and the others serve queries. All
     * start on the telephony carriers provider, and the constructor may redirect them.
     */
    public static Uri APN_TABLE_URI_WRITE = Uri.parse("content://telephony/carriers");
    public static Uri APN_CURRENT_TABLE_URI_WRITE = Uri.parse("content://telephony/carriers/current");
    public static Uri APN_PREFER_URI_WRITE = Uri.parse("content://telephony/carriers/preferapn");

    //CONSTANS Column Names
    public static final String CURRENT_DB_VALUE = "1";

    /**
     * Column names used as query selections, ContentValues keys and lookup names in checkColumns;
     * ID is the row key that find returns and update matches on.
     */
    public static final String ID = "_id";
    public static final String NAME = "name";
    public static final String APN = "apn";
    public static final String NUMERIC = "numeric";
    public static final String MCC = "mcc";
    public static final String MNC = "mnc";
    public static final String USER = "user";
    public static final String SERVER = "server";
    public static final String PASSWORD = "password";
    public static final String PROXY = "proxy";
    public static final String PORT = "port";
    public static final String MMS_PROXY = "mmsproxy";
    public static final String MMS_PORT = "mmsport";
    public static final String MMSC = "mmsc";
    public static final String AUTH_TYPE = "authtype";
    public static final String TYPE = "type";
    /**
     * getAmount and openCursor select only rows whose current column equals CURRENT_DB_VALUE.
     * getValues writes this column as an integer, so a non-numeric value makes Integer.parseInt
     * throw.
     */
    public static final String CURRENT = "current";
    public static final String PROTOCOL = "protocol";
    public static final String ROAMING_PROTOCOL = "roaming_protocol";

    //DAO Variables
    private int idIndex = -1;
    /**
     * Each index holds a column position found by checkColumns, or -1 when the column is absent or
     * no row has been seen yet. A -1 index makes that field skipped on both read and write.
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
     * The pref_ indices mirror the ones above but are looked up on the preferred-APN URI, which
     * may expose a different column layout; only getCurrentPrefferedFormCursor reads them.
     */
    private int pref_idIndex = -1;
    private int pref_nameIndex = -1;
    private int pref_apnIndex = -1;
    private int pref_numericIndex = -1;
    private int pref_mccIndex = -1;
    private int pref_mncIndex = -1;
    private int pref_userIndex = -1;
    private int pref_serverIndex = -1;
    private int pref_passwordIndex = -1;
    private int pref_proxyIndex = -1;
    private int pref_portIndex = -1;
    private int pref_mmsProxyIndex = -1;
    private int pref_mmsPortIndex = -1;
    private int pref_mmscIndex = -1;
    private int pref_authTypeIndex = -1;
    private int pref_typeIndex = -1;
    private int pref_currentIndex = -1;
    private int pref_protocolIndex = -1;
    private int pref_roamingProtocolIndex = -1;
    /**
     * Cursor shared by openCursor, getCurrentFormCursor, moveToNextCursorPosition and closeCursor,
     * so one instance walks one result set at a time.
     */
    private Cursor cursor;
    private ContentResolver cr;
    /**
     * Set only by the two-argument constructor. When false, push skips rows that already exist,
     * and pushPreffered runs only while the preferred table is empty.
     */
    private boolean overwrite;
    /**
     * Cursor for the preferred-APN walk, shared by openPrefferedCursor,
     * getCurrentPrefferedFormCursor, moveToNextPrefferedCursorPosition and closePrefferedCursor.
     */
    private Cursor cursorPreffered;
    /**
     * Holds provider_not_work after getAmount or the main checkColumns query gets a null cursor or
     * a SecurityException; no method here resets it.
     */
    private String errors;

    public ApnsDAOImpl(ContentResolver contentResolver) {
        this.cr = contentResolver;
        // These checks reassign static fields, so the new URIs apply to every instance and every
        // other reader of these fields. From ICE_CREAM_SANDWICH, writes go to a separate provider
        // authority while reads stay on telephony. From JELLY_BEAN_MR1, reads move there too.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH){
            APN_TABLE_URI_WRITE = Uri.parse("content://com.ellevel.bymprovider/apn");
            APN_CURRENT_TABLE_URI_WRITE = Uri.parse("content://com.ellevel.bymprovider/apncurrent");
            APN_PREFER_URI_WRITE = Uri.parse("content://com.ellevel.bymprovider/apnpreffered");
        }
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1){
            APN_TABLE_URI = Uri.parse("content://com.ellevel.bymprovider/apn");
            APN_CURRENT_TABLE_URI = Uri.parse("content://com.ellevel.bymprovider/apncurrent");
            APN_PREFER_URI = Uri.parse("content://com.ellevel.bymprovider/apnpreffered");
        }

    }

    /**
     * Enables overwrite for push and pushPreffered.
     */
    public ApnsDAOImpl(ContentResolver contentResolver, boolean overwrite) {
        this(contentResolver);
        this.overwrite = overwrite;
    }

    @Override
    public int getAmount() {
        int result = 0;
        String selection = CURRENT + " = ? ";
        Cursor c = null;
        try {
            // Counts only rows flagged current. A null cursor or a SecurityException returns 0 and
            // records provider_not_work, so getErrors is what tells an empty table apart from a
            // failure.
            c = cr.query(APN_TABLE_URI, null, selection, new String[]{String.valueOf(CURRENT_DB_VALUE)}, null);
            if (c != null) {
                result = c.getCount();
            } else {
                errors = "provider_not_work";
            }
        } catch (SecurityException se) {
            errors = "provider_not_work";
        } finally {
            // Closing in finally releases the cursor on every path, including after a
            // SecurityException.
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
        return result;
    }

    @Override
    public void checkColumns() {
        Cursor cursor = null;
        try {
            // No projection, so getColumnIndex can see every column the provider exposes.
            cursor = cr.query(APN_TABLE_URI, null, null, null, null);
            if (cursor != null) {
                // Indices are set only if at least one row exists; with an empty table they keep
                // their earlier values, which start at -1.
                if (cursor.moveToFirst()) {
                    idIndex = cursor.getColumnIndex(ID);
                    nameIndex = cursor.getColumnIndex(NAME);
                    apnIndex = cursor.getColumnIndex(APN);
                    numericIndex = cursor.getColumnIndex(NUMERIC);
                    mccIndex = cursor.getColumnIndex(MCC);
                    mncIndex = cursor.getColumnIndex(MNC);
                    userIndex = cursor.getColumnIndex(USER);
                    serverIndex = cursor.getColumnIndex(SERVER);
                    passwordIndex = cursor.getColumnIndex(PASSWORD);
                    proxyIndex = cursor.getColumnIndex(PROXY);
                    portIndex = cursor.getColumnIndex(PORT);
                    mmsProxyIndex = cursor.getColumnIndex(MMS_PROXY);
                    mmsPortIndex = cursor.getColumnIndex(MMS_PORT);
                    mmscIndex = cursor.getColumnIndex(MMSC);
                    authTypeIndex = cursor.getColumnIndex(AUTH_TYPE);
                    typeIndex = cursor.getColumnIndex(TYPE);
                    currentIndex = cursor.getColumnIndex(CURRENT);
                    protocolIndex = cursor.getColumnIndex(PROTOCOL);
                    roamingProtocolIndex = cursor.getColumnIndex(ROAMING_PROTOCOL);
                }
            } else {
                errors = "provider_not_work";
                // Returning inside try still runs the finally below, but it skips the preferred
                // lookup entirely. A SecurityException, by contrast, falls through to the
                // preferred lookup.
                return;
            }
        } catch (SecurityException se) {
            errors = "provider_not_work";
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        // Cleared so that, if the second query throws, the finally below sees null rather than the
        // already closed first cursor.
        cursor = null;
        try { // Preffered APN
            // Same lookup on the preferred URI, filling the pref_ indices. A null cursor or a
            // SecurityException here leaves errors untouched.
            cursor = cr.query(APN_PREFER_URI, null, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    pref_idIndex = cursor.getColumnIndex(ID);
                    pref_nameIndex = cursor.getColumnIndex(NAME);
                    pref_apnIndex = cursor.getColumnIndex(APN);
                    pref_numericIndex = cursor.getColumnIndex(NUMERIC);
                    pref_mccIndex = cursor.getColumnIndex(MCC);
                    pref_mncIndex = cursor.getColumnIndex(MNC);
                    pref_userIndex = cursor.getColumnIndex(USER);
                    pref_serverIndex = cursor.getColumnIndex(SERVER);
                    pref_passwordIndex = cursor.getColumnIndex(PASSWORD);
                    pref_proxyIndex = cursor.getColumnIndex(PROXY);
                    pref_portIndex = cursor.getColumnIndex(PORT);
                    pref_mmsProxyIndex = cursor.getColumnIndex(MMS_PROXY);
                    pref_mmsPortIndex = cursor.getColumnIndex(MMS_PORT);
                    pref_mmscIndex = cursor.getColumnIndex(MMSC);
                    pref_authTypeIndex = cursor.getColumnIndex(AUTH_TYPE);
                    pref_typeIndex = cursor.getColumnIndex(TYPE);
                    pref_currentIndex = cursor.getColumnIndex(CURRENT);
                    pref_protocolIndex = cursor.getColumnIndex(PROTOCOL);
                    pref_roamingProtocolIndex = cursor.getColumnIndex(ROAMING_PROTOCOL);
                }
            }
        } catch (SecurityException se) {
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
    }

    @Override
    public boolean openCursor() {
        String selection = CURRENT + " = ? ";
        boolean moved = false;
        try {
            // Returns true only when a row exists, leaving the cursor on the first row so it can
            // be read before the first moveToNextCursorPosition. A SecurityException returns false
            // without assigning the cursor.
            cursor = cr.query(APN_TABLE_URI, null, selection, new String[]{String.valueOf(CURRENT_DB_VALUE)}, null);
            moved = cursor != null && cursor.moveToFirst();
        } catch (SecurityException se) {}
        return moved;
    }

    @Override
    public Apn getCurrentFormCursor() {
        // Requires openCursor to have returned true. Every column is read as a string, and a
        // column whose index is -1 leaves that Apn field at its default.
        Apn apn = new Apn();
        if(idIndex > -1)
            apn.setId(cursor.getString(idIndex));
        if(nameIndex > -1)
            apn.setName(cursor.getString(nameIndex));
        if(numericIndex > -1)
            apn.setNumeric(cursor.getString(numericIndex));
        if(mccIndex > -1)
            apn.setMcc(cursor.getString(mccIndex));
        if(mncIndex > -1)
            apn.setMnc(cursor.getString(mncIndex));
        if(apnIndex > -1)
            apn.setApn(cursor.getString(apnIndex));
        if(userIndex > -1)
            apn.setUser(cursor.getString(userIndex));
        if(serverIndex > -1)
            apn.setServer(cursor.getString(serverIndex));
        if(passwordIndex > -1)
            apn.setPassword(cursor.getString(passwordIndex));
        if(proxyIndex > -1)
            apn.setProxy(cursor.getString(proxyIndex));
        if(portIndex > -1)
            apn.setPort(cursor.getString(portIndex));
        if(mmsProxyIndex > -1)
            apn.setMmsproxy(cursor.getString(mmsProxyIndex));
        if(mmsPortIndex > -1)
            apn.setMmsport(cursor.getString(mmsPortIndex));
        if(mmscIndex > -1)
            apn.setMmsc(cursor.getString(mmscIndex));
        if(authTypeIndex > -1)
            apn.setAuthtype(cursor.getString(authTypeIndex));
        if(typeIndex > -1)
            apn.setType(cursor.getString(typeIndex));
        if(currentIndex > -1)
            apn.setCurrent(cursor.getString(currentIndex));
        if(protocolIndex > -1)
            apn.setProtocol(cursor.getString(protocolIndex));
        if(roamingProtocolIndex > -1)
            apn.setRoaming_protocol(cursor.getString(roamingProtocolIndex));
        return apn;

    }

    @Override
    public boolean moveToNextCursorPosition() {
        // Returns false once past the last row, which ends the read loop.
        return cursor.moveToNext();
    }

    @Override
    public boolean closeCursor() {
        // Calling this twice or before openCursor does nothing, and it returns true in every case.
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        return true;
    }

    /**
     * Matches on name plus numeric only, so two APNs sharing both count as one. Returns the first
     * match's _id, or null when there is none. There is no catch here, so a SecurityException
     * propagates to push or pushPreffered.
     */
    private Long find(Apn apn) {
        String[] projection = {
                ID,
                NAME,
                NUMERIC};
        String selection = NAME + " = ? AND " + NUMERIC + " = ? ";
        Cursor apnsCursor = null;
        try {
            apnsCursor = cr.query(APN_TABLE_URI, projection, selection, new String[]{apn.getName(), apn.getNumeric()}, null);
            if (apnsCursor != null && apnsCursor.moveToFirst()) {
                return apnsCursor.getLong(apnsCursor.getColumnIndex(ID));
            }
        } finally {
            if (apnsCursor != null && !apnsCursor.isClosed()) {
                apnsCursor.close();
            }
        }

        return null;
    }

    /**
     * Returns the provider's URI for the new row, from which pushPreffered parses the id.
     */
    private Uri insert(Apn apn) {
        ContentValues values = getValues(apn);
        return cr.insert(APN_TABLE_URI_WRITE, values);
    }

    /**
     * Writes only the columns getValues includes, so fields left empty in apn keep their stored
     * values.
     */
    private void update(Long id, Apn apn) {
        ContentValues values = getValues(apn);
        String where = ID + " = ?";
        cr.update(APN_TABLE_URI_WRITE, values, where, new String[]{id.toString()});
    }

    /**
     * A field is included only when checkColumns found its column and the value is non-empty; _id
     * is never written, so the provider assigns it. Example: an Apn with only name and apn set
     * gives exactly the NAME and APN keys, provided both indices are above -1.
     */
    private ContentValues getValues(Apn apn) {
        ContentValues values = new ContentValues();
        if (nameIndex > -1 && StringUtils.isNotEmpty(apn.getName()))
            values.put(NAME, apn.getName());
        if (numericIndex > -1 && StringUtils.isNotEmpty(apn.getNumeric()))
            values.put(NUMERIC, apn.getNumeric());
        if (mccIndex > -1 && StringUtils.isNotEmpty(apn.getMcc()))
            values.put(MCC, apn.getMcc());
        if (mncIndex > -1 && StringUtils.isNotEmpty(apn.getMnc()))
            values.put(MNC, apn.getMnc());
        if (apnIndex > -1 && StringUtils.isNotEmpty(apn.getApn()))
            values.put(APN, apn.getApn());
        if (userIndex > -1 && StringUtils.isNotEmpty(apn.getUser()))
            values.put(USER, apn.getUser());
        if (serverIndex > -1 && StringUtils.isNotEmpty(apn.getServer()))
            values.put(SERVER, apn.getServer());
        if (passwordIndex > -1 && StringUtils.isNotEmpty(apn.getPassword()))
            values.put(PASSWORD, apn.getPassword());
        if (proxyIndex > -1 && StringUtils.isNotEmpty(apn.getProxy()))
            values.put(PROXY, apn.getProxy());
        if (portIndex > -1 && StringUtils.isNotEmpty(apn.getPort()))
            values.put(PORT, apn.getPort());
        if (mmsProxyIndex > -1 && StringUtils.isNotEmpty(apn.getMmsproxy()))
            values.put(MMS_PROXY, apn.getMmsproxy());
        if (mmsPortIndex > -1 && StringUtils.isNotEmpty(apn.getMmsport()))
            values.put(MMS_PORT, apn.getMmsport());
        if (mmscIndex > -1 && StringUtils.isNotEmpty(apn.getMmsc()))
            values.put(MMSC, apn.getMmsc());
        if (authTypeIndex > -1 && StringUtils.isNotEmpty(apn.getAuthtype()))
            values.put(AUTH_TYPE, apn.getAuthtype());
        if (typeIndex > -1 && StringUtils.isNotEmpty(apn.getType()))
            values.put(TYPE, apn.getType());
        // Stored as an integer: "1" becomes 1, while a non-numeric string throws
        // NumberFormatException out to the caller.
        if (currentIndex > -1 && StringUtils.isNotEmpty(apn.getCurrent()))
            values.put(CURRENT, Integer.parseInt(apn.getCurrent()));
        if (protocolIndex > -1 && StringUtils.isNotEmpty(apn.getProtocol()))
            values.put(PROTOCOL, apn.getProtocol());
        if (roamingProtocolIndex > -1 && StringUtils.isNotEmpty(apn.getRoaming_protocol()))
            values.put(ROAMING_PROTOCOL, apn.getRoaming_protocol());
        return values;
    }


    @Override
    public boolean push(Apn apn) {
        // An empty Apn returns false. Example: pushing an APN whose name and numeric already exist
        // returns false when overwrite is off, and updates the row and returns true when it is on;
        // with no match it inserts and returns true.
        if (!apn.isEmpty()) {
            Long id = null;
            if (apn != null) {
                id = find(apn);
            }
            if (id == null) {
                insert(apn);
                return true;
            } else if (overwrite) {
                update(id, apn);
                return true;
            }
        }
        return false;
    }

    @Override
    public int getPrefferedAmount() {
        // Counts every row at the preferred URI. A SecurityException is logged to file and yields
        // 0, and unlike getAmount this method does not set errors.
        int result = 0;
        Cursor c = null;
        try {
            c = cr.query(APN_PREFER_URI, null, null, null, null);
            if (c != null) {
                result = c.getCount();
            }
        } catch (SecurityException se) {
            Utils.log2File(se);
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
        return result;
    }

    @Override
    public boolean openPrefferedCursor() {
        // Unlike openCursor, this has no SecurityException handling, so a denied query throws to
        // the caller. It returns true only when a first row exists.
        cursorPreffered = cr.query(APN_PREFER_URI, null, null, null, null);
        return cursorPreffered != null && cursorPreffered.moveToFirst();
    }

    @Override
    public Apn getCurrentPrefferedFormCursor() {
        // Requires openPrefferedCursor to have returned true. Mapping matches getCurrentFormCursor
        // but uses cursorPreffered and the pref_ indices.
        Apn apn = new Apn();
        if(pref_idIndex > -1)
            apn.setId(cursorPreffered.getString(pref_idIndex));
        if(pref_nameIndex > -1)
            apn.setName(cursorPreffered.getString(pref_nameIndex));
        if(pref_numericIndex > -1)
            apn.setNumeric(cursorPreffered.getString(pref_numericIndex));
        if(pref_mccIndex > -1)
            apn.setMcc(cursorPreffered.getString(pref_mccIndex));
        if(pref_mncIndex > -1)
            apn.setMnc(cursorPreffered.getString(pref_mncIndex));
        if(pref_apnIndex > -1)
            apn.setApn(cursorPreffered.getString(pref_apnIndex));
        if(pref_userIndex > -1)
            apn.setUser(cursorPreffered.getString(pref_userIndex));
        if(pref_serverIndex > -1)
            apn.setServer(cursorPreffered.getString(pref_serverIndex));
        if(pref_passwordIndex > -1)
            apn.setPassword(cursorPreffered.getString(pref_passwordIndex));
        if(pref_proxyIndex > -1)
            apn.setProxy(cursorPreffered.getString(pref_proxyIndex));
        if(pref_portIndex > -1)
            apn.setPort(cursorPreffered.getString(pref_portIndex));
        if(pref_mmsProxyIndex > -1)
            apn.setMmsproxy(cursorPreffered.getString(pref_mmsProxyIndex));
        if(pref_mmsPortIndex > -1)
            apn.setMmsport(cursorPreffered.getString(pref_mmsPortIndex));
        if(pref_mmscIndex > -1)
            apn.setMmsc(cursorPreffered.getString(pref_mmscIndex));
        if(pref_authTypeIndex > -1)
            apn.setAuthtype(cursorPreffered.getString(pref_authTypeIndex));
        if(pref_typeIndex > -1)
            apn.setType(cursorPreffered.getString(pref_typeIndex));
        if(pref_currentIndex > -1)
            apn.setCurrent(cursorPreffered.getString(pref_currentIndex));
        if(pref_protocolIndex > -1)
            apn.setProtocol(cursorPreffered.getString(pref_protocolIndex));
        if(pref_roamingProtocolIndex > -1)
            apn.setRoaming_protocol(cursorPreffered.getString(pref_roamingProtocolIndex));
        return apn;
    }

    @Override
    public boolean moveToNextPrefferedCursorPosition() {
        // Returns false once past the last preferred row.
        return cursorPreffered.moveToNext();
    }

    @Override
    public boolean closePrefferedCursor() {
        // Calling this twice or before openPrefferedCursor does nothing, and it returns true in
        // every case.
        if (cursorPreffered != null && !cursorPreffered.isClosed()) {
            cursorPreffered.close();
        }
        return true;
    }

    @Override
    public boolean pushPreffered(Apn apn) {
        // Proceeds only for a non-empty Apn, and only while no preferred row exists or overwrite
        // is set. getPrefferedAmount runs its own query on each call.
        if (!apn.isEmpty() && (getPrefferedAmount() == 0 || this.overwrite)) {
            Long id = null;
            if (apn != null) {
                id = find(apn);
            }
            if (id == null) {
                Uri apnUri = insert(apn);
                String apnId = null;
                if (apnUri != null) {
                    // The new id is the last path segment of the inserted URI; a URI ending in /42
                    // gives 42. A null URI leaves apnId null, so the result is false.
                    apnId = apnUri.getLastPathSegment().trim();
                }
                if (apnId != null && setDefaultAPN(Integer.parseInt(apnId), apn)) {
                    return true;
                }
            } else if (setDefaultAPN(id.intValue(), apn)) {
                return true;
            }
        }
        return false;
    }

    public boolean setDefaultAPN(int id, Apn apn) {
        boolean res = false;
        // Sends the Apn's values plus apn_id to the preferred URI. These values come from
        // getValues, so they follow the main-table indices, not the pref_ ones.
        ContentValues values = getValues(apn);
        values.put("apn_id", id);
        try {
            cr.update(APN_PREFER_URI_WRITE, values, null, null);
            // This query only checks that a cursor comes back: a non-null cursor gives true even
            // with no rows. An SQLException from either call leaves the result false.
            Cursor c = cr.query(APN_PREFER_URI_WRITE, new String[] {
                            "name", "apn"
                    }, "_id="  +id, null, null);

            if (c != null) {
                res = true;
                c.close();
            }
        } catch (SQLException e) {
        }
        return res;
    }

    @Override
    public String getErrors() {
        return errors;
    }
}
