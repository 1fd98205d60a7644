/*
 * Backs up or restores contact groups on a worker thread, reporting progress to a Handler through
 * Utils.sendMessage. run picks the path from the backup flag. Backup walks the DAO's groups cursor
 * and writes each non-empty OrgGroup to the output stream. Restore reads the input in 200-byte
 * chunks, splits what has built up on END, rebuilds an OrgGroup from each record and pushes it to
 * the DAO. Both paths close their stream before returning.
 */
package com.ellevel.runnable;

import android.os.Handler;
import android.util.Log;

import com.ellevel.dao.ContactsDAO;
import com.ellevel.gui.Constans;
import com.ellevel.model.OrgGroup;
import com.ellevel.utils.ByteTokenizer;
import com.ellevel.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ContactGroupsRunnable implements Runnable {
    private final String TAG = "ElleVel-ContactGroupsRun";

    private Handler mHandler;
    private InputStream input;
    private OutputStream output;
    private boolean backup;
    /**
     * Number of rows handled so far in runBackup; it stays 0 when there are no groups, so the
     * empty branch reports total 0.
     */
    private int mProgressStatus = 0;
    private ContactsDAO contactsDAO;

    /**
     * Restore constructor: output is left null, so backup must be false here, because runBackup
     * writes to output.
     */
    public ContactGroupsRunnable(ContactsDAO contactsDAO, Handler h, InputStream input, boolean backup) {
        this.contactsDAO = contactsDAO;
        this.mHandler = h;
        this.input = input;
        this.backup = backup;
    }

    /**
     * Backup constructor: input is left null, so backup must be true here, because runRestoreNew
     * reads from input.
     */
    public ContactGroupsRunnable(ContactsDAO contactsDAO, Handler h, OutputStream output, boolean backup) {
        this.contactsDAO = contactsDAO;
        this.mHandler = h;
        this.output = output;
        this.backup = backup;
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
        int amount = contactsDAO.getGroupsAmount();
        Utils.log2File("bkp");
        // max is sent before the amount check, so with zero groups it is sent twice, once here and
        // once in the else branch.
        Utils.sendMessage(mHandler, "max", amount);

        if (amount > 0) {
            contactsDAO.checkGroupsColumns();
            contactsDAO.openGroupsCursosr();

            for (int i = 0; i < amount; i++) {
                OrgGroup mm = contactsDAO.getCurrentFormGroupsCursor();
                // The cursor advances before the null and empty checks, so a skipped row still
                // moves the cursor on and still counts toward the total.
                contactsDAO.moveToNextGroupsCursorPosition();

                if (mm != null) {
                    if (!mm.isEmpty())
                        mm.printToStream(output);
                }
                // Progress counts every row, written or not: after row index 4 the handler
                // receives total 5.
                mProgressStatus = i + 1;
                Utils.sendMessage(mHandler, "total", mProgressStatus);
            }

            contactsDAO.closeGroupsCursor();
        } else {
            Utils.sendMessage(mHandler, "max", amount);
            Utils.sendMessage(mHandler, "total", mProgressStatus);
        }
        try {
            // The stream is closed on both branches, including when there are no groups.
            output.close();
        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
            Utils.log2File(e.getMessage());
        }
    }

    private void runRestoreNew() {
        int totolCount = 0;
        int restored = 0;
        Utils.log2File("restore");
        Utils.sendMessage(mHandler, "total", totolCount);

        contactsDAO.checkGroupsColumns();

        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        int nRead;
        byte[] data = new byte[200];

        try {
            while ((nRead = input.read(data, 0, data.length)) != -1) {
                buffer.write(data, 0, nRead);

                // The whole buffer is scanned for END and tokenized only when it contains it.
                // Bytes still in the buffer at end of stream are never
                // parsed, so each record must end with END.
                if (ByteTokenizer.hasTokens(buffer.toByteArray(), Constans.END)) {
                    ByteTokenizer tokenizer = new ByteTokenizer(buffer.toByteArray(), Constans.END);
                    while (tokenizer.hasMoreTokens()) {
                        OrgGroup group = new OrgGroup();
                        byte[] tmp = tokenizer.nexToken();
                        group.fromBytes(tmp);
                        if (!group.isEmpty()) {
                            // restored counts only the records that push accepts, while totolCount
                            // counts every token. With 10 records of which 2 are rejected, the
                            // handler gets total 10 and restored 8.
                            if (contactsDAO.push(group)) restored++;
                        }
                        totolCount++;
                        Utils.sendMessage(mHandler, "total", totolCount);
                    }
                    buffer.reset();
                    // keep the unfinished record for the next read
                    if (tokenizer.getCurrentPosition() < tokenizer.getMaxPosition()) {
                        byte[] tmp = tokenizer.getRemidner();
                        buffer.write(tmp, 0, tmp.length);
                    }
                }
            }
        } catch (IOException e)  {
            Log.e(TAG, e.getMessage(), e);
            Utils.log2File(e.getMessage());
        }

        // Sent even after an IOException, carrying the count reached so far. max 0 is the last
        // message and goes out after the input is closed.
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
