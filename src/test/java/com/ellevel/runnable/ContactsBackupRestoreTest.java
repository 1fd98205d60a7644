/*
 * Drives ContactsRunnable in both directions against the Robolectric contacts provider. Contacts
 * are inserted and backed up to the contacts storage file, with a version file added to the zip
 * list. The file is then copied to the restore location, the provider is emptied, and a second
 * ContactsRunnable reads the copy back. Each test compares the provider's contents before and
 * after as sorted sets of strings, so row ids and query order don't affect the result. The third
 * test grows one phone number until the backup file crosses the restore's read size.
 */
package com.ellevel.runnable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import com.ellevel.dao.ContactsDAOFactory;
import com.ellevel.utils.Utils;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

/**
 * Contacts put into the provider are backed up by ContactsRunnable into the contacts backup file,
 * the provider is emptied, and restoring the file brings the same contacts back.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactsBackupRestoreTest {

    @Test
    public void restoredContactsMatchTheBackedUpOnes() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ContentResolver cr = activity.getContentResolver();
        addContact(cr, "Ann", "Lee", "+48 600 100 200", "ann@example.com");
        addContact(cr, "Bob", "Stone", "0123", null);
        TreeSet<String> before = contactRows(cr);
        // Five rows: Ann has name, phone and email rows, while Bob has only name and phone rows
        // because his email is null and addContact skips it.
        assertEquals(5, before.size());

        backupDeleteAndRestore(activity);

        assertEquals(before, contactRows(cr));
    }

    @Test
    public void eachRestoredContactKeepsItsOwnVoicemailSetting() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ContentResolver cr = activity.getContentResolver();
        addContact(cr, "Ann", "Lee", "+48 600 100 200", null);
        addContact(cr, "Bob", "Stone", "0123", null);
        ContentValues toVoicemail = new ContentValues();
        toVoicemail.put(ContactsContract.Contacts.SEND_TO_VOICEMAIL, 1);
        // Only Ann's aggregate contact matches, through the display name "Ann Lee" that addContact
        // set, so Bob keeps the default 0.
        cr.update(ContactsContract.Contacts.CONTENT_URI, toVoicemail, ContactsContract.Contacts.DISPLAY_NAME + " = ?",
                new String[] { "Ann Lee" });

        backupDeleteAndRestore(activity);

        // TreeSet.toString lists elements in sorted order, so "Ann Lee 1" always comes before "Bob
        // Stone 0".
        assertEquals("[Ann Lee 1, Bob Stone 0]", voicemailSettings(cr).toString());
    }

    @Test
    public void aBackupWhoseEndMarkerSpansTwoReadsRestoresItsContact() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ContentResolver cr = activity.getContentResolver();
        File backupFile = new File(Utils.getContactsStorageFileName(activity, true));
        List<String> filesToZip = null;
        // the restore reads 200 bytes at a time; a longer number moves the closing end marker across them
        for (String number = "1"; filesToZip == null || backupFile.length() <= 200; number += "1") {
            // Emptying the provider on each pass leaves one contact per backup, so the file size
            // follows the length of the number alone.
            cr.delete(ContactsContract.Contacts.CONTENT_URI, null, null);
            addContact(cr, "Ann", "Lee", number, null);
            // filesToZip starts null, so the first pass always runs; each later pass appends one
            // more '1' and rebuilds the backup, stopping at the first file longer than 200 bytes.
            filesToZip = backup(activity);
        }
        // This upper bound checks that the loop stopped right after crossing 200, so only the last
        // one or two bytes lie beyond the first read.
        assertTrue(backupFile.length() <= 202);
        TreeSet<String> before = contactRows(cr);

        deleteAndRestore(activity, filesToZip);

        assertEquals(before, contactRows(cr));
    }

    /** Backs the contacts up, empties the provider and restores the backup, as FileResultsView drives it. */
    private static void backupDeleteAndRestore(Activity activity) throws Exception {
        deleteAndRestore(activity, backup(activity));
    }

    /** Backs the contacts up as FileResultsView.backupContacts does; returns the files to zip. */
    private static List<String> backup(Activity activity) throws Exception {
        // ContactsRunnable records the files it writes here; deleteAndRestore treats the last
        // entry as the version file, so writeBackupVersion must run after the runnable.
        List<String> filesToZip = new ArrayList<String>();
        String backupFile = Utils.getContactsStorageFileName(activity, true);
        Handler handler = new Handler(Looper.getMainLooper());
        // run() is called directly on the test thread, so the backup file is complete when it
        // returns; the true flag (false in the restore call) picks the direction.
        new ContactsRunnable(ContactsDAOFactory.getInstance(activity), handler, Utils.getStorageStream(backupFile),
                true, filesToZip, activity).run();
        Utils.writeBackupVersion(activity, filesToZip);
        return filesToZip;
    }

    /**
     * Copies the backup to where the restore reads, reads the version file, empties the provider,
     * then restores from the copy.
     */
    private static void deleteAndRestore(Activity activity, List<String> filesToZip) throws Exception {
        ContentResolver cr = activity.getContentResolver();
        // what the unzip step leaves for the restore
        String backupFile = Utils.getContactsStorageFileName(activity, true);
        // The restore reads from the storage name for false, so the backup file itself stays
        // untouched.
        File restoreFile = new File(Utils.getContactsStorageFileName(activity, false));
        FileUtils.copyFile(new File(backupFile), restoreFile);
        InputStream version = new FileInputStream(filesToZip.get(filesToZip.size() - 1));
        Utils.readBackupVersion(version);
        version.close();

        cr.delete(ContactsContract.Contacts.CONTENT_URI, null, null);
        // Confirms that deleting the contacts also removed their data rows, so every row found
        // afterwards came from the restore.
        assertEquals(0, contactRows(cr).size());

        // No zip list is passed in restore mode; the copied file is read through a
        // BufferedInputStream.
        new ContactsRunnable(ContactsDAOFactory.getInstance(activity), new Handler(Looper.getMainLooper()),
                new BufferedInputStream(new FileInputStream(restoreFile)), false, activity).run();
    }

    /**
     * Inserts one raw contact with a structured-name row and a mobile phone row, plus a home email
     * row when email is not null; each row links to the raw contact through the id parsed from the
     * returned URI.
     */
    private static void addContact(ContentResolver cr, String given, String family, String phone, String email) {
        Uri raw = cr.insert(RawContacts.CONTENT_URI, new ContentValues());
        long rawId = Long.parseLong(raw.getLastPathSegment());
        ContentValues name = new ContentValues();
        name.put(Data.RAW_CONTACT_ID, rawId);
        name.put(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
        name.put(StructuredName.DISPLAY_NAME, given + " " + family);
        name.put(StructuredName.GIVEN_NAME, given);
        name.put(StructuredName.FAMILY_NAME, family);
        cr.insert(Data.CONTENT_URI, name);
        ContentValues number = new ContentValues();
        number.put(Data.RAW_CONTACT_ID, rawId);
        number.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
        number.put(Phone.NUMBER, phone);
        number.put(Phone.TYPE, Phone.TYPE_MOBILE);
        cr.insert(Data.CONTENT_URI, number);
        if (email != null) {
            ContentValues mail = new ContentValues();
            mail.put(Data.RAW_CONTACT_ID, rawId);
            mail.put(Data.MIMETYPE, Email.CONTENT_ITEM_TYPE);
            mail.put(Email.ADDRESS, email);
            mail.put(Email.TYPE, Email.TYPE_HOME);
            cr.insert(Data.CONTENT_URI, mail);
        }
    }

    /**
     * One "display name + voicemail flag" string per aggregate contact, sorted by the TreeSet.
     */
    private static TreeSet<String> voicemailSettings(ContentResolver cr) {
        TreeSet<String> rows = new TreeSet<String>();
        Cursor c = cr.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
        while (c.moveToNext()) {
            rows.add(c.getString(c.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME)) + " "
                    + c.getInt(c.getColumnIndex(ContactsContract.Contacts.SEND_TO_VOICEMAIL)));
        }
        c.close();
        return rows;
    }

    /** One line per name, phone and email row: contact name, kind and values. */
    private static TreeSet<String> contactRows(ContentResolver cr) {
        TreeSet<String> rows = new TreeSet<String>();
        Cursor c = cr.query(Data.CONTENT_URI, null, Data.MIMETYPE + " IN (?, ?, ?)",
                new String[] { StructuredName.CONTENT_ITEM_TYPE, Phone.CONTENT_ITEM_TYPE, Email.CONTENT_ITEM_TYPE }, null);
        while (c.moveToNext()) {
            String mime = c.getString(c.getColumnIndex(Data.MIMETYPE));
            // Each key starts with the display name and the MIME type's last segment after '/',
            // such as "name", "phone_v2" or "email_v2".
            String row = c.getString(c.getColumnIndex(Data.DISPLAY_NAME)) + " | " + mime.substring(mime.lastIndexOf('/') + 1);
            if (StructuredName.CONTENT_ITEM_TYPE.equals(mime)) {
                row += " | " + c.getString(c.getColumnIndex(StructuredName.GIVEN_NAME)) + " "
                        + c.getString(c.getColumnIndex(StructuredName.FAMILY_NAME));
            } else {
                // For phone and email rows, DATA1 holds the number or address and DATA2 the type
                // code, so a changed type also shows up as a difference.
                row += " | " + c.getString(c.getColumnIndex(Data.DATA1)) + " " + c.getString(c.getColumnIndex(Data.DATA2));
            }
            rows.add(row);
        }
        c.close();
        return rows;
    }
}
