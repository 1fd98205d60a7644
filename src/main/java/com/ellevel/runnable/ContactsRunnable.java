/*
 * Backs up or restores contacts on a worker thread, sending max, total and restored progress to a
 * Handler. For backup it walks the DAO cursor and writes each non-empty OrgContact to the output,
 * along with the filesToZip list. For restore it reads the input in 200-byte chunks and splits the
 * buffered bytes on END or END_SAFE, chosen by the backup version stored in the application
 * context. It parses each record with a field count taken from the first record and pushes it to
 * the DAO. After restore, group visibility is updated.
 */
package com.ellevel.runnable;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.ellevel.dao.ContactsDAO;
import com.ellevel.gui.BYMApplication;
import com.ellevel.gui.Constans;
import com.ellevel.model.OrgContact;
import com.ellevel.utils.ByteTokenizer;
import com.ellevel.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

public class ContactsRunnable implements Runnable {
    private final String TAG = "ElleVel-ContactsRun";

    private Handler mHandler;
    private InputStream input;
    private OutputStream output;
    private boolean backup;
    /**
     * Rows processed in runBackup; it is sent as total 0 when there are no contacts.
     */
    private int mProgressStatus = 0;
    private ContactsDAO contactsDAO;
    private Context context;
    /**
     * Only the backup constructor sets this list; it is handed to each printToStream call.
     */
    private List<String> filesToZip;

    /**
     * Restore constructor: output stays null, so backup must be false.
     */
    public ContactsRunnable(ContactsDAO contactsDAO, Handler h, InputStream input, boolean backup, Context context) {
        this.contactsDAO = contactsDAO;
        this.mHandler = h;
        this.input = input;
        this.backup = backup;
        this.context = context;
    }

    /**
     * Backup constructor: input stays null, so backup must be true.
     */
    public ContactsRunnable(ContactsDAO contactsDAO, Handler h, OutputStream output, boolean backup, List<String> filesToZip, Context context) {
        this.contactsDAO = contactsDAO;
        this.mHandler = h;
        this.output = output;
        this.backup = backup;
        this.filesToZip = filesToZip;
        this.context = context;
    }

    @Override
    public void run() {
        if (backup) {
            runBackup();
        } else {
            runRestoreNew();
        }
    }

    private void runBackup() {
        int amount = contactsDAO.getAmount();

        if (amount > 0) {
            contactsDAO.checkColumns();
            // max is sent once, and only after amount is known to be positive; the else branch
            // covers zero.
            Utils.sendMessage(mHandler, "max", amount);
            contactsDAO.openCursosr();

            for (int i = 0; i < amount; i++) {
                OrgContact orgContact = contactsDAO.getCurrentFormCursor();
                // The cursor moves on before the null and empty checks, so skipped rows still
                // advance it and are still counted in total.
                contactsDAO.moveToNextCursorPosition();

                if (orgContact != null) {
                    if (!orgContact.isEmpty())
                        orgContact.printToStream(output, filesToZip);
                }
                mProgressStatus = i + 1;
                Utils.sendMessage(mHandler, "total", mProgressStatus);
            }

            contactsDAO.closeCursor();
        } else {
            Utils.sendMessage(mHandler, "max", amount);
            Utils.sendMessage(mHandler, "total", mProgressStatus);
        }
        try {
            output.close();
        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
            Utils.log2File(e.getMessage());
        }
    }

    private void runRestoreNew() {
        int numOfFields = 0;
        int totalCount = 0;
        int restored = 0;
        Utils.sendMessage(mHandler, "total", totalCount);
        contactsDAO.checkColumns();

        // Decided once, before restore starts, from the number of contacts the DAO already
        // reports: 9 gives true and 10 gives false. The same value is passed to every push.
        boolean fastMode = (contactsDAO.getAmount() < 10) ? true : false;

        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        int nRead;
        byte[] data = new byte[200];

        try {
            // Called once inside the try, before any record is read or pushed.
            contactsDAO.getMyContactsGroupId();

            while ((nRead = input.read(data, 0, data.length)) != -1) {
                buffer.write(data, 0, nRead);
                // backups older than version 2 use END as record separator
                boolean hasTokens = false;
                // The version is read again for each chunk, and the same test below picks the
                // separator for tokenizing, so detection and splitting use the same marker.
                if (BYMApplication.getMyContext().getContactsBackupVersion() < 2) {
                    hasTokens = ByteTokenizer.hasTokens(buffer.toByteArray(), Constans.END);
                } else {
                    hasTokens = ByteTokenizer.hasTokens(buffer.toByteArray(), Constans.END_SAFE);
                }
                if (hasTokens) {
                    ByteTokenizer tokenizer = null;
                    if (BYMApplication.getMyContext().getContactsBackupVersion() < 2) {
                        tokenizer = new ByteTokenizer(buffer.toByteArray(), Constans.END);
                    } else {
                        tokenizer = new ByteTokenizer(buffer.toByteArray(), Constans.END_SAFE);
                    }
                    while (tokenizer.hasMoreTokens()) {
                        OrgContact orgContact = new OrgContact(context);
                        byte[] tmp = tokenizer.nexToken();

                        // The field count comes from the first record only, by counting its
                        // DELIMITER-separated parts, and is reused for all later records. If the
                        // first record has 12 parts, every fromBytes call gets 12.
                        if (numOfFields == 0) {
                            ByteTokenizer tokenizerCounter = new ByteTokenizer(tmp, Constans.DELIMITER);
                            numOfFields = tokenizerCounter.countTokens();
                        }

                        orgContact.fromBytes(tmp, numOfFields);
                        if (!orgContact.isEmpty()) {
                            // restored grows only when push returns true; totalCount below also
                            // counts empty and rejected records.
                            if (contactsDAO.push(orgContact, fastMode)) restored++;
                        }
                        totalCount++;
                        Utils.sendMessage(mHandler, "total", totalCount);
                    }
                    buffer.reset();
                    // keep the unfinished record for the next read
                    if (tokenizer.getCurrentPosition() < tokenizer.getMaxPosition()) {
                        byte[] tmp = tokenizer.getRemidner();
                        buffer.write(tmp, 0, tmp.length);
                    }
                }
            }
            // Because it sits inside the try, this runs only when the stream was read to the end
            // without an IOException.
            contactsDAO.updateGroupsVisibility();
        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
            Utils.log2File(e.getMessage());
        }

        // Sent whether or not reading failed, with the number pushed so far.
        Utils.sendMessage(mHandler, "restored", restored);
        try {
            input.close();
        } catch(IOException e) {
            Log.e(TAG, e.getMessage(), e);
            Utils.log2File(e.getMessage());
        }
        Utils.sendMessage(mHandler, "max", 0);
    }
}
