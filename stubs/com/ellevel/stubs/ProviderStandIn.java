// Stand-in for the phone's own content providers (contacts, call log, SMS/MMS, calendar, browser
// bookmarks, user dictionary, voicemail, telephony carriers) and the companion app's provider
// content://com.ellevel.bymprovider, none of which exist off a device. Rows live in an SQLite
// database of this process: each URI path keeps its rows in a table whose columns are created on
// first use; the contacts authority keeps raw contacts, data rows, groups and the aggregated
// contacts the way the contacts provider shows them. Files (photos, MMS part data, voicemail
// audio) are kept in the folder "provider-standin" under the app's files directory.
package com.ellevel.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Imitates the device's content providers with one in-memory SQLite database, so rows last only as
 * long as the process. Contacts paths use fixed tables for raw contacts, data rows, groups and
 * aggregated contacts, plus the joined view view_data, and each change to them runs
 * refreshContacts to recompute the derived contact fields. Any other URI maps through target to a
 * table named after its authority and path, whose columns are added the first time a value,
 * projection or selection names them. Files from openFile live under provider-standin in the app's
 * files directory.
 */
public class ProviderStandIn extends ContentProvider {

    private static final String CONTACTS = "com.android.contacts";
    private static final String MIME_PHONE = "vnd.android.cursor.item/phone_v2";
    private static final String MIME_EMAIL = "vnd.android.cursor.item/email_v2";
    private static final String MIME_POSTAL = "vnd.android.cursor.item/postal-address_v2";
    private static final String MIME_NAME = "vnd.android.cursor.item/name";
    private static final String MIME_PHOTO = "vnd.android.cursor.item/photo";
    /** The columns of Contacts a client may change. */
    private static final String[] CONTACT_OPTIONS = { "starred", "custom_ringtone", "send_to_voicemail",
            "last_time_contacted", "times_contacted", "pinned" };
    private static final Pattern NO_SUCH_COLUMN = Pattern.compile("no such column: (?:\\w+\\.)?(\\w+)");

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        StringBuilder dataColumns = new StringBuilder();
        for (int i = 1; i <= 15; i++) {
            dataColumns.append(", data").append(i).append(" TEXT");
        }
        for (int i = 1; i <= 4; i++) {
            dataColumns.append(", data_sync").append(i).append(" TEXT");
        }
        db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY, display_name TEXT, display_name_primary TEXT,"
                + " display_name_alt TEXT, sort_key TEXT, lookup TEXT, photo_id INTEGER, photo_uri TEXT,"
                + " photo_thumb_uri TEXT, in_visible_group INTEGER DEFAULT 1, has_phone_number INTEGER DEFAULT 0,"
                + " starred INTEGER DEFAULT 0, pinned INTEGER DEFAULT 0, times_contacted INTEGER DEFAULT 0,"
                + " last_time_contacted INTEGER DEFAULT 0, custom_ringtone TEXT, send_to_voicemail INTEGER DEFAULT 0)");
        db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER,"
                + " account_name TEXT, account_type TEXT, data_set TEXT, sourceid TEXT, version INTEGER DEFAULT 1,"
                + " dirty INTEGER DEFAULT 0, deleted INTEGER DEFAULT 0, aggregation_mode INTEGER DEFAULT 0,"
                + " display_name TEXT, display_name_primary TEXT, display_name_alt TEXT, starred INTEGER DEFAULT 0,"
                + " times_contacted INTEGER DEFAULT 0, last_time_contacted INTEGER DEFAULT 0, custom_ringtone TEXT,"
                + " send_to_voicemail INTEGER DEFAULT 0)");
        db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER, mimetype TEXT,"
                + " is_primary INTEGER DEFAULT 0, is_super_primary INTEGER DEFAULT 0, data_version INTEGER DEFAULT 0"
                + dataColumns + ")");
        db.execSQL("CREATE TABLE groups (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, notes TEXT,"
                + " account_name TEXT, account_type TEXT, data_set TEXT, sourceid TEXT, version INTEGER DEFAULT 1,"
                + " dirty INTEGER DEFAULT 0, deleted INTEGER DEFAULT 0, group_visible INTEGER DEFAULT 0,"
                + " should_sync INTEGER DEFAULT 1, auto_add INTEGER DEFAULT 0, favorites INTEGER DEFAULT 0,"
                + " group_is_read_only INTEGER DEFAULT 0, system_id TEXT, summ_count INTEGER DEFAULT 0)");
        db.execSQL("CREATE VIEW view_data AS SELECT data.*, raw_contacts.contact_id AS contact_id,"
                + " raw_contacts.account_name AS account_name, raw_contacts.account_type AS account_type,"
                + " raw_contacts.deleted AS deleted, contacts.display_name AS display_name,"
                + " contacts.starred AS starred, contacts.lookup AS lookup, contacts.photo_id AS photo_id,"
                + " contacts.in_visible_group AS in_visible_group"
                + " FROM data JOIN raw_contacts ON data.raw_contact_id = raw_contacts._id"
                + " LEFT JOIN contacts ON raw_contacts.contact_id = contacts._id");
        return true;
    }

    @Override
    public String getType(Uri uri) {
        // Gives null for every URI in this stub, whereas the device's providers return a MIME type
        // for the URIs they serve, such as vnd.android.cursor.dir/contact for the contacts
        // directory.
        return null;
    }

    // ------------------------------------------------------------------ query

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<String> seg = uri.getPathSegments();
        if (CONTACTS.equals(uri.getAuthority()) && !seg.isEmpty()) {
            String first = seg.get(0);
            if ("contacts".equals(first)) {
                if (seg.size() >= 3 && "photo".equals(seg.get(2))) {
                    return run("(SELECT view_data._id AS _id, data15 FROM view_data WHERE mimetype = '" + MIME_PHOTO
                            + "' AND contact_id = ?)", projection, null, new String[] { seg.get(1) }, null);
                }
                return run("contacts", projection, withId(selection, seg, 1, "_id"), idArgs(selectionArgs, seg, 1), sortOrder);
            }
            if ("phone_lookup".equals(first) && seg.size() > 1) {
                String[] args = { seg.get(1) };
                if (selectionArgs != null) {
                    args = Arrays.copyOf(args, 1 + selectionArgs.length);
                    System.arraycopy(selectionArgs, 0, args, 1, selectionArgs.length);
                }
                // A contact matches only when a phone data1 equals the looked-up text exactly,
                // unlike the device's phone lookup, which compares numbers loosely so that
                // formatting differences still match.
                return run("(SELECT * FROM (SELECT contacts.*, (SELECT data1 FROM view_data WHERE view_data.contact_id ="
                        + " contacts._id AND mimetype = '" + MIME_PHONE + "' AND data1 = ?) AS number FROM contacts)"
                        + " WHERE number IS NOT NULL)", projection, selection, args, sortOrder);
            }
            if ("raw_contacts".equals(first)) {
                return run("raw_contacts", projection, withId(selection, seg, 1, "_id"), idArgs(selectionArgs, seg, 1), sortOrder);
            }
            if ("data".equals(first)) {
                return run("view_data", projection, dataSelection(selection, seg), idArgs(selectionArgs, seg, 1), sortOrder);
            }
            if ("groups".equals(first)) {
                return run("groups", projection, withId(selection, seg, 1, "_id"), idArgs(selectionArgs, seg, 1), sortOrder);
            }
        }
        Target t = target(uri);
        ensureTable(t.table);
        String where = targetWhere(t, selection);
        selectionArgs = targetArgs(t, selectionArgs);
        String apns = apnTable(t.table);
        if (apns != null) {
            // the preferred APN reads as its row of the APN table
            ensureTable(apns);
            ensureColumns(t.table, new String[] {"apn_id"});
            ensureColumns(apns, projection);
            return run(apns, projection, and(where, "_id IN (SELECT apn_id FROM " + t.table + ")"), selectionArgs,
                    sortOrder);
        }
        ensureColumns(t.table, projection);
        return run(t.table, projection, where, selectionArgs, sortOrder);
    }

    /**
     * Runs the query, adding columns that the selection or the sort order name but the table does not
     * have yet (as a new table would have them empty).
     */
    private Cursor run(String from, String[] projection, String selection, String[] args, String sortOrder) {
        for (int tries = 0; ; tries++) {
            try {
                StringBuilder sql = new StringBuilder("SELECT ");
                if (projection == null || projection.length == 0) {
                    sql.append("*");
                } else {
                    for (int i = 0; i < projection.length; i++) {
                        sql.append(i > 0 ? ", " : "").append(projection[i]);
                    }
                }
                sql.append(" FROM ").append(from);
                if (selection != null && selection.trim().length() > 0) {
                    sql.append(" WHERE ").append(selection);
                }
                if (sortOrder != null && sortOrder.trim().length() > 0) {
                    sql.append(" ORDER BY ").append(sortOrder);
                }
                Cursor c = db.rawQuery(sql.toString(), args);
                c.getCount();
                return c;
            } catch (SQLiteException e) {
                if (tries > 20 || !addMissingColumn(from, e)) {
                    throw e;
                }
            }
        }
    }

    // ------------------------------------------------------------------ insert

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (values == null) {
            values = new ContentValues();
        }
        List<String> seg = uri.getPathSegments();
        if (CONTACTS.equals(uri.getAuthority()) && !seg.isEmpty()) {
            String first = seg.get(0);
            if ("raw_contacts".equals(first)) {
                // Each raw contact gets its own contact with the same id and is never merged with
                // others, unlike the device, where aggregation may join several raw contacts into
                // one contact and contact ids differ from raw contact ids.
                long id = insertInto("raw_contacts", values);
                ContentValues contact = new ContentValues();
                contact.put("_id", id);
                contact.put("lookup", "standin" + id);
                db.insert("contacts", null, contact);
                db.execSQL("UPDATE raw_contacts SET contact_id = _id WHERE _id = ?", new Object[] { id });
                refreshContacts();
                return ContentUris.withAppendedId(Uri.parse("content://" + CONTACTS + "/raw_contacts"), id);
            }
            if ("data".equals(first)) {
                long id = insertInto("data", values);
                refreshContacts();
                return ContentUris.withAppendedId(Uri.parse("content://" + CONTACTS + "/data"), id);
            }
            if ("groups".equals(first)) {
                long id = insertInto("groups", values);
                return ContentUris.withAppendedId(Uri.parse("content://" + CONTACTS + "/groups"), id);
            }
        }
        Target t = target(uri);
        ensureTable(t.table);
        if (t.parentColumn != null) {
            values.put(t.parentColumn, t.parentId);
        }
        long id = insertInto(t.table, values);
        if (id < 0) {
            return null;
        }
        return ContentUris.withAppendedId(uri.buildUpon().path(t.basePath).clearQuery().build(), id);
    }

    private long insertInto(String table, ContentValues values) {
        ensureColumns(table, values);
        return db.insert(table, "_id", values);
    }

    // ------------------------------------------------------------------ update / delete

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        if (values == null || values.size() == 0) {
            return 0;
        }
        List<String> seg = uri.getPathSegments();
        if (CONTACTS.equals(uri.getAuthority()) && !seg.isEmpty()) {
            String first = seg.get(0);
            if ("contacts".equals(first)) {
                ContentValues options = new ContentValues();
                for (String key : CONTACT_OPTIONS) {
                    if (values.containsKey(key)) {
                        options.put(key, values.getAsString(key));
                    }
                }
                if (options.size() == 0) {
                    return 0;
                }
                return db.update("contacts", options, withId(selection, seg, 1, "_id"), idArgs(selectionArgs, seg, 1));
            }
            if ("data".equals(first)) {
                ensureColumns("data", values);
                int n = db.update("data", values, "_id IN (SELECT _id FROM view_data"
                        + where(dataSelection(selection, seg)) + ")", idArgs(selectionArgs, seg, 1));
                refreshContacts();
                return n;
            }
            if ("raw_contacts".equals(first) || "groups".equals(first)) {
                ensureColumns(first, values);
                int n = db.update(first, values, withId(selection, seg, 1, "_id"), idArgs(selectionArgs, seg, 1));
                refreshContacts();
                return n;
            }
        }
        Target t = target(uri);
        ensureTable(t.table);
        ensureColumns(t.table, values);
        if (apnTable(t.table) != null) {
            // the preferred APN: one row holding the apn_id, replaced by each update
            db.delete(t.table, null, null);
            return db.insert(t.table, "_id", values) < 0 ? 0 : 1;
        }
        String where = targetWhere(t, selection);
        selectionArgs = targetArgs(t, selectionArgs);
        for (int tries = 0; ; tries++) {
            try {
                return db.update(t.table, values, where, selectionArgs);
            } catch (SQLiteException e) {
                if (tries > 20 || !addMissingColumn(t.table, e)) {
                    throw e;
                }
            }
        }
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        List<String> seg = uri.getPathSegments();
        if (CONTACTS.equals(uri.getAuthority()) && !seg.isEmpty()) {
            String first = seg.get(0);
            int n = -1;
            if ("contacts".equals(first)) {
                n = db.delete("contacts", withId(selection, seg, 1, "_id"), idArgs(selectionArgs, seg, 1));
                db.execSQL("DELETE FROM raw_contacts WHERE contact_id NOT IN (SELECT _id FROM contacts)");
            } else if ("raw_contacts".equals(first)) {
                n = db.delete("raw_contacts", withId(selection, seg, 1, "_id"), idArgs(selectionArgs, seg, 1));
                db.execSQL("DELETE FROM contacts WHERE _id NOT IN (SELECT contact_id FROM raw_contacts)");
            } else if ("data".equals(first)) {
                n = db.delete("data", "_id IN (SELECT _id FROM view_data" + where(dataSelection(selection, seg)) + ")",
                        idArgs(selectionArgs, seg, 1));
            } else if ("groups".equals(first)) {
                n = db.delete("groups", withId(selection, seg, 1, "_id"), idArgs(selectionArgs, seg, 1));
                db.execSQL("DELETE FROM data WHERE mimetype = 'vnd.android.cursor.item/group_membership'"
                        + " AND data1 NOT IN (SELECT _id FROM groups)");
            }
            if (n >= 0) {
                db.execSQL("DELETE FROM data WHERE raw_contact_id NOT IN (SELECT _id FROM raw_contacts)");
                refreshContacts();
                return n;
            }
        }
        Target t = target(uri);
        ensureTable(t.table);
        String where = targetWhere(t, selection);
        selectionArgs = targetArgs(t, selectionArgs);
        for (int tries = 0; ; tries++) {
            try {
                return db.delete(t.table, where, selectionArgs);
            } catch (SQLiteException e) {
                if (tries > 20 || !addMissingColumn(t.table, e)) {
                    throw e;
                }
            }
        }
    }

    // ------------------------------------------------------------------ files

    /**
     * A file per URI path (photos of contacts/#/display_photo and raw_contacts/#/display_photo,
     * content of mms/part/#, voicemail/#): reading one that was never written fails as on a device.
     */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        List<String> seg = uri.getPathSegments();
        String key = uri.getAuthority() + "_" + uri.getPath().replaceAll("[^A-Za-z0-9]+", "_");
        if (CONTACTS.equals(uri.getAuthority()) && seg.size() == 3 && "display_photo".equals(seg.get(2))) {
            // one raw contact per contact, with the same id
            key = CONTACTS + "_display_photo_" + seg.get(1);
        }
        File dir = new File(getContext().getFilesDir(), "provider-standin");
        dir.mkdirs();
        File file = new File(dir, key);
        if (mode.startsWith("r") && !mode.contains("w") && !file.exists()) {
            throw new FileNotFoundException(uri.toString());
        }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }

    // ------------------------------------------------------------------ contacts helpers

    /**
     * Recomputes what the contacts provider derives from the raw contacts and data rows: display
     * name, phone flag and photo of each contact.
     */
    private void refreshContacts() {
        String name = "(SELECT COALESCE(NULLIF(data1, ''), TRIM(COALESCE(data2, '') || ' ' || COALESCE(data3, '')))"
                + " FROM view_data WHERE view_data.contact_id = contacts._id AND mimetype = '" + MIME_NAME
                + "' ORDER BY _id LIMIT 1)";
        String phone = "(SELECT data1 FROM view_data WHERE view_data.contact_id = contacts._id AND mimetype = '"
                + MIME_PHONE + "' ORDER BY _id LIMIT 1)";
        String email = "(SELECT data1 FROM view_data WHERE view_data.contact_id = contacts._id AND mimetype = '"
                + MIME_EMAIL + "' ORDER BY _id LIMIT 1)";
        // The display name here comes only from a structured name, then a phone number, then an
        // email, whereas the device's contacts provider also considers sources such as nickname
        // and organization and picks by their priority.
        db.execSQL("UPDATE contacts SET display_name = COALESCE(" + name + ", " + phone + ", " + email + "),"
                + " has_phone_number = EXISTS (SELECT 1 FROM view_data WHERE view_data.contact_id = contacts._id"
                + " AND mimetype = '" + MIME_PHONE + "'),"
                + " photo_id = (SELECT _id FROM view_data WHERE view_data.contact_id = contacts._id AND mimetype = '"
                + MIME_PHOTO + "' AND data15 IS NOT NULL LIMIT 1)");
        // The alternative name and the sort key copy the display name in this stub, while on the
        // device display_name_alt puts the family name first and the sort key follows the locale.
        db.execSQL("UPDATE contacts SET display_name_primary = display_name, display_name_alt = display_name,"
                + " sort_key = display_name");
        db.execSQL("UPDATE raw_contacts SET display_name = (SELECT display_name FROM contacts WHERE contacts._id ="
                + " raw_contacts.contact_id), display_name_primary = (SELECT display_name FROM contacts"
                + " WHERE contacts._id = raw_contacts.contact_id)");
    }

    /**
     * data, data/#, data/phones, data/emails, data/postals: the rows of view_data, filtered.
     */
    private String dataSelection(String selection, List<String> seg) {
        if (seg.size() > 1) {
            String kind = seg.get(1);
            if ("phones".equals(kind)) {
                return and(selection, "mimetype = '" + MIME_PHONE + "'");
            }
            if ("emails".equals(kind)) {
                return and(selection, "mimetype = '" + MIME_EMAIL + "'");
            }
            if ("postals".equals(kind)) {
                return and(selection, "mimetype = '" + MIME_POSTAL + "'");
            }
            return withId(selection, seg, 1, "_id");
        }
        return selection;
    }

    private static String withId(String selection, List<String> seg, int index, String column) {
        if (seg.size() > index && isNumber(seg.get(index))) {
            return and(selection, column + " = ?");
        }
        return selection;
    }

    /** The selection's arguments, with the URI's id last when withId added it. */
    private static String[] idArgs(String[] args, List<String> seg, int index) {
        if (seg.size() > index && isNumber(seg.get(index))) {
            String[] all = args == null ? new String[1] : Arrays.copyOf(args, args.length + 1);
            all[all.length - 1] = seg.get(index);
            return all;
        }
        return args;
    }

    private static String where(String selection) {
        return selection == null || selection.trim().length() == 0 ? "" : " WHERE " + selection;
    }

    private static String and(String selection, String clause) {
        if (selection == null || selection.trim().length() == 0) {
            return clause;
        }
        return "(" + selection + ") AND " + clause;
    }

    private static boolean isNumber(String s) {
        return s.matches("-?\\d+");
    }

    // ------------------------------------------------------------------ generic tables

    /**
     * The table of a URI: the authority and the path segments that are not numbers. A number as the
     * last segment is a row id; "mms/#/part" is the part table with mid = #.
     */
    private static class Target {
        String table;
        String basePath;
        Long id;
        String parentColumn;
        Long parentId;
    }

    /** The selection, and "?" for the URI's row id and parent id (their values come from targetArgs). */
    private static String targetWhere(Target t, String selection) {
        String where = t.id != null ? and(selection, "_id = ?") : selection;
        return t.parentColumn != null ? and(where, t.parentColumn + " = CAST(? AS INTEGER)") : where;
    }

    /** The selection's arguments, then the URI's row id and parent id where targetWhere added them. */
    private static String[] targetArgs(Target t, String[] args) {
        List<String> all = new ArrayList<String>();
        if (args != null) {
            all.addAll(Arrays.asList(args));
        }
        if (t.id != null) {
            all.add(String.valueOf(t.id));
        }
        if (t.parentColumn != null) {
            all.add(String.valueOf(t.parentId));
        }
        return args == null && all.isEmpty() ? null : all.toArray(new String[0]);
    }

    private static Target target(Uri uri) {
        Target t = new Target();
        List<String> names = new ArrayList<String>();
        List<String> seg = uri.getPathSegments();
        for (int i = 0; i < seg.size(); i++) {
            String s = seg.get(i);
            if (isNumber(s)) {
                if (i == seg.size() - 1) {
                    t.id = Long.parseLong(s);
                } else if ("mms".equals(uri.getAuthority()) && "part".equals(seg.get(i + 1))) {
                    t.parentColumn = "mid";
                    t.parentId = Long.parseLong(s);
                }
            } else {
                names.add(s);
            }
        }
        StringBuilder base = new StringBuilder();
        StringBuilder table = new StringBuilder(uri.getAuthority().replaceAll("[^A-Za-z0-9]+", "_"));
        for (String n : names) {
            base.append('/').append(n);
            table.append('_').append(n.replaceAll("[^A-Za-z0-9]+", "_"));
        }
        t.table = "t_" + table;
        t.basePath = base.toString();
        if ("com.ellevel.bymprovider".equals(uri.getAuthority()) && "/secure".equals(t.basePath)) {
            // the companion app writes into the phone's secure settings
            t.table = "t_settings_secure";
        }
        return t;
    }

    /** The APN table whose preferred row the table keeps (telephony/carriers/preferapn, bymprovider/apnpreffered). */
    private static String apnTable(String table) {
        if (table.endsWith("_carriers_preferapn")) {
            return table.substring(0, table.length() - "_preferapn".length());
        }
        return table.endsWith("_bymprovider_apnpreffered") ? table.substring(0, table.length() - "preffered".length()) : null;
    }

    private final Set<String> tables = new HashSet<String>();

    private void ensureTable(String table) {
        if (tables.add(table)) {
            db.execSQL("CREATE TABLE IF NOT EXISTS " + table + " (_id INTEGER PRIMARY KEY AUTOINCREMENT)");
        }
    }

    private Set<String> columns(String table) {
        Set<String> result = new HashSet<String>();
        Cursor c = db.rawQuery("PRAGMA table_info(" + table + ")", null);
        try {
            while (c.moveToNext()) {
                result.add(c.getString(1).toLowerCase());
            }
        } finally {
            c.close();
        }
        return result;
    }

    /**
     * Adds the columns of the values the table lacks, typed after the value (INTEGER for numbers and
     * booleans, REAL, BLOB, else TEXT) so that comparisons work as on a device.
     */
    private void ensureColumns(String table, ContentValues values) {
        Set<String> have = columns(table);
        for (Map.Entry<String, Object> e : values.valueSet()) {
            if (!have.contains(e.getKey().toLowerCase())) {
                Object v = e.getValue();
                String type = "TEXT";
                if (v instanceof Long || v instanceof Integer || v instanceof Short || v instanceof Byte
                        || v instanceof Boolean) {
                    type = "INTEGER";
                } else if (v instanceof Double || v instanceof Float) {
                    type = "REAL";
                } else if (v instanceof byte[]) {
                    type = "BLOB";
                }
                // A column the table lacks is added here instead of failing, whereas a device's
                // provider rejects a column its schema does not define.
                db.execSQL("ALTER TABLE " + table + " ADD COLUMN \"" + e.getKey() + "\" " + type);
            }
        }
    }

    private void ensureColumns(String table, String[] projection) {
        if (projection == null) {
            return;
        }
        Set<String> have = columns(table);
        for (String p : projection) {
            if (p.matches("\\w+") && !have.contains(p.toLowerCase())) {
                db.execSQL("ALTER TABLE " + table + " ADD COLUMN \"" + p + "\"");
                have.add(p.toLowerCase());
            }
        }
    }

    private boolean addMissingColumn(String table, SQLiteException e) {
        Matcher m = NO_SUCH_COLUMN.matcher(String.valueOf(e.getMessage()));
        if (!m.find() || !table.matches("\\w+")) {
            return false;
        }
        db.execSQL("ALTER TABLE " + table + " ADD COLUMN \"" + m.group(1) + "\"");
        return true;
    }
}
