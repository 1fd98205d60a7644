/*
 * Backs up or restores MMS messages on a worker thread, reporting progress, or the DAO's error
 * text, to a Handler. Backup walks the MMS cursor and writes each non-empty OrgMms, with
 * filesToZip, to the output stream. runRestoreNew checks columns first and stops with an error
 * message if the DAO reports errors. Otherwise it reads the input in 200-byte chunks, splits on
 * END, pushes each parsed OrgMms and then updates the DAO's threads. runRestore parses the whole
 * stream in one pass, but run never calls it.
 */
package com.ellevel.runnable;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.ellevel.dao.MessagingDAO;
import com.ellevel.gui.Constans;
import com.ellevel.model.OrgMms;
import com.ellevel.utils.ByteTokenizer;
import com.ellevel.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class MmsRunnable implements Runnable {
    private final String TAG = "ElleVel-MmsRun";

    private Handler mHandler;
    private InputStream input;
    private OutputStream output;
    private boolean backup;
    /**
     * Last row index plus one, sent as total during backup; it is 0 on the empty path.
     */
    private int mProgressStatus = 0;
    private MessagingDAO messaginDAO;
    private Context context;
    private List<String> filesToZip;

    /**
     * Restore constructor: output stays null, so backup must be false.
     */
    public MmsRunnable(MessagingDAO messaginDAO, Handler h, InputStream input, boolean backup, Context context) {
        this.messaginDAO = messaginDAO;
        this.mHandler = h;
        this.input = input;
        this.backup = backup;
        this.context = context;
    }

    /**
     * Backup constructor: input stays null, so backup must be true.
     */
    public MmsRunnable(MessagingDAO messaginDAO, Handler h, OutputStream output, boolean backup, List<String> filesToZip, Context context) {
        this.messaginDAO = messaginDAO;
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
        int amount = messaginDAO.getMmsAmount();

        if (amount > 0) {
            messaginDAO.checkMmsColumns();
            Utils.sendMessage(mHandler, "max", amount);
            messaginDAO.openMmsCursosr();

            for (int i = 0; i < amount; i++) {
                OrgMms mms = messaginDAO.getCurrentMmsFormCursor();
                // The cursor is advanced before the null and empty checks, so a skipped row still
                // moves on and still counts toward the total.
                messaginDAO.moveToNextMmsCursorPosition();

                if (mms != null) {
                    if (!mms.isEmpty())
                        mms.printToStream(output, filesToZip);
                }
                mProgressStatus = i + 1;
                Utils.sendMessage(mHandler, "total", mProgressStatus);
            }

            messaginDAO.closeMmsCursor();
        } else if (StringUtils.isNotEmpty(messaginDAO.getErrors())) {
            Utils.sendMessage(mHandler, "error", messaginDAO.getErrors());
        } else {
            Utils.sendMessage(mHandler, "max", amount);
            Utils.sendMessage(mHandler, "total", mProgressStatus);
        }
        try {
            // Closed on every branch, including the error branch.
            output.close();
        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
            Utils.log2File(e.getMessage());
        }
    }

    /**
     * Loads the entire stream into memory in 16384-byte chunks and splits it on END only after the
     * input is closed. push gets fastMode false, its result is not counted, and no restored
     * message is sent.
     */
    @Deprecated
    private void runRestore() {
        int totolCount = 0;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        int nRead;
        byte[] data = new byte[16384];

        try {
            while ((nRead = input.read(data, 0, data.length)) != -1) {
                buffer.write(data, 0, nRead);
            }

            buffer.flush();
        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
            Utils.log2File(e.getMessage());
        }

        try {
            input.close();
        } catch (IOException e) {
            Log.e("ElleVel", e.getMessage(), e);
            Utils.log2File(e.getMessage());
        }

        if (buffer != null) {
            // Everything is tokenized at once here, so no remainder handling is needed.
            ByteTokenizer tokenizer = new ByteTokenizer(buffer.toByteArray(), Constans.END);
            while (tokenizer.hasMoreTokens()) {
                OrgMms mms = new OrgMms(context);
                byte[] tmp = tokenizer.nexToken();
                mms.fromBytes(tmp);
                if (!mms.isEmpty()) {
                    messaginDAO.push(mms, false);
                }
                totolCount++;
                Utils.sendMessage(mHandler, "total", totolCount);
            }
        }
        Utils.sendMessage(mHandler, "max", 0);
    }

    private void runRestoreNew() {
        int totolCount = 0;
        int restored = 0;
        Utils.sendMessage(mHandler, "total", totolCount);
        messaginDAO.checkMmsColumns();
        // Errors are checked right after checkMmsColumns. If there are any, the input is closed
        // and only the error message goes out, with no restored or max message.
        if (StringUtils.isNotEmpty(messaginDAO.getErrors())) {
            Utils.sendMessage(mHandler, "error", messaginDAO.getErrors());
            try {
                input.close();
            } catch (IOException e) {
                Log.e(TAG, e.getMessage(), e);
                Utils.log2File(e.getMessage());
            }
        } else {
            // fastMode is based on getSmsAmount, not the MMS count: 9 gives true and 10 gives
            // false.
            boolean fastMode = (messaginDAO.getSmsAmount() < 10) ? true : false;

            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            int nRead;
            byte[] data = new byte[200];

            try {
                while ((nRead = input.read(data, 0, data.length)) != -1) {
                    buffer.write(data, 0, nRead);
                    // The whole buffer is scanned for END after each read. Bytes still buffered at end of
                    // stream are never parsed, so each record must end with END.
                    if (ByteTokenizer.hasTokens(buffer.toByteArray(), Constans.END)) {
                        ByteTokenizer tokenizer = new ByteTokenizer(buffer.toByteArray(), Constans.END);
                        while (tokenizer.hasMoreTokens()) {
                            OrgMms mms = new OrgMms(context);
                            byte[] tmp = tokenizer.nexToken();
                            mms.fromBytes(tmp);
                            if (!mms.isEmpty()) {
                                // restored counts accepted pushes only; totolCount counts every
                                // token, including empty and rejected ones.
                                if (messaginDAO.push(mms, fastMode)) restored++;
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
                Log.e(TAG, e.getMessage(), e);
                Utils.log2File(e.getMessage());
            }

            // This is outside the try, so it runs even when reading stopped on an IOException and
            // covers whatever was already pushed.
            messaginDAO.updateThreads();

            Utils.sendMessage(mHandler, "restored", restored);
            try {
                input.close();
            } catch (IOException e) {
                Log.e(TAG, e.getMessage(), e);
                Utils.log2File(e.getMessage());
            }
            // The last message of a restore that got past the error check.
            Utils.sendMessage(mHandler, "max", 0);
        }
    }
}
