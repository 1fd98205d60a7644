/*
 * Backs up or restores secure settings on a worker thread, reporting max, total and restored
 * progress to a Handler. Backup walks the DAO cursor and writes each non-empty Setting, with
 * filesToZip, to the output stream. Restore reads the input in 200-byte chunks, splits the
 * buffered bytes on END and rebuilds a Setting from each record for dao.push, keeping any partial
 * record for the next read. Each path closes its stream and logs any IOException instead of
 * throwing it.
 */
package com.ellevel.runnable;

import android.os.Handler;
import android.util.Log;

import com.ellevel.dao.SecureSettingsDAO;
import com.ellevel.gui.Constans;
import com.ellevel.model.Setting;
import com.ellevel.utils.ByteTokenizer;
import com.ellevel.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

public class SecureSettingsRunnable implements Runnable {

    private Handler mHandler;
    private InputStream input;
    private OutputStream output;
    private boolean backup;
    /**
     * Rows handled in runBackup; it stays 0 when there are no settings.
     */
    private int mProgressStatus = 0;
    private SecureSettingsDAO dao;
    private List<String> filesToZip;

    /**
     * Restore constructor: output stays null, so backup must be false.
     */
    public SecureSettingsRunnable(SecureSettingsDAO dao, Handler h, InputStream input, boolean backup) {
        this.dao = dao;
        this.mHandler = h;
        this.input = input;
        this.backup = backup;
    }

    /**
     * Backup constructor: input stays null, so backup must be true.
     */
    public SecureSettingsRunnable(SecureSettingsDAO dao, Handler h, OutputStream output, boolean backup, List<String> filesToZip) {
        this.dao = dao;
        this.mHandler = h;
        this.output = output;
        this.backup = backup;
        this.filesToZip = filesToZip;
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
        int amount = dao.getAmount();

        if (amount > 0) {
            dao.checkColumns();
            // Sent only when amount is positive; the else branch sends max 0 and total 0.
            Utils.sendMessage(mHandler, "max", amount);
            dao.openCursor();

            for (int i = 0; i < amount; i++) {
                Setting model = dao.getCurrentFormCursor();
                // Advancing before the checks means null or empty rows are skipped without
                // stalling the cursor, and they still count toward the total.
                dao.moveToNextCursorPosition();

                if (model != null) {
                    if (!model.isEmpty()) {
                        model.printToStream(output, filesToZip);
                    }

                }
                // Counts every row visited: with 3 settings of which one is empty, two are written
                // but total reaches 3.
                mProgressStatus = i + 1;
                Utils.sendMessage(mHandler, "total", mProgressStatus);
            }

            dao.closeCursor();
        } else {
            Utils.sendMessage(mHandler, "max", amount);
            Utils.sendMessage(mHandler, "total", mProgressStatus);
        }
        try {
            output.close();
        } catch (IOException e) {
            // Logged under the fixed tag ElleVel, because this class has no TAG field.
            Log.e("ElleVel", e.getMessage(), e);
            Utils.log2File(e.getMessage());
        }
    }

    private void runRestoreNew() {
        int totolCount = 0;
        int restored = 0;
        Utils.sendMessage(mHandler, "total", totolCount);
        dao.checkColumns();

        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        int nRead;
        byte[] data = new byte[200];

        try {
            while ((nRead = input.read(data, 0, data.length)) != -1) {
                buffer.write(data, 0, nRead);

                // The whole buffer is scanned for END. Bytes still buffered at end of stream
                // are never parsed, so each setting must end with END.
                if (ByteTokenizer.hasTokens(buffer.toByteArray(), Constans.END)) {
                    ByteTokenizer tokenizer = new ByteTokenizer(buffer.toByteArray(), Constans.END);
                    while (tokenizer.hasMoreTokens()) {
                        Setting model = new Setting();
                        byte[] tmp = tokenizer.nexToken();
                        model.fromBytes(tmp);
                        if (!model.isEmpty()) {
                            // restored grows only when push returns true; totolCount below counts
                            // every token.
                            if (dao.push(model)) restored++;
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
        } catch (IOException e) {
            Log.e("ElleVel", e.getMessage(), e);
            Utils.log2File(e.getMessage());
        }

        // Sent even after an IOException, with the count reached so far; max 0 follows once the
        // input is closed.
        Utils.sendMessage(mHandler, "restored", restored);
        try {
            input.close();
        } catch (IOException e) {
            Log.e("ElleVel", e.getMessage(), e);
            Utils.log2File(e.getMessage());
        }
        Utils.sendMessage(mHandler, "max", 0);
    }
}
