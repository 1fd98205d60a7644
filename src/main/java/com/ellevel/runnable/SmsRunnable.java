package com.ellevel.runnable;

import android.os.Handler;
import android.util.Log;

import com.ellevel.dao.MessagingDAO;
import com.ellevel.gui.BYMApplication;
import com.ellevel.gui.Constans;
import com.ellevel.model.OrgSms;
import com.ellevel.utils.ByteTokenizer;
import com.ellevel.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.NoSuchElementException;

import org.apache.commons.lang.StringUtils;

/**
 * It is runnable used to backup or restore messages from original SMS application
 */
public class SmsRunnable implements Runnable {

    private final String TAG = "ElleVel-SmsRun";
    /**
     * Restore mode leaves output null and backup mode leaves input null, so the flag backup must match
     * the constructor used.
     */
    private MessagingDAO smsDAO;
    private Handler mHandler;
    private boolean backup;
    private InputStream input;
    private OutputStream output;
    private int mProgressStatus = 0;

    /**
     * Constructs new SmsRunnable object using given arguments.
     *
     * @param smsDAO Used once in entire life cycle to read and write sms messages
     * @param h      Handler used to receive messages from each runnable task. It is able to update
     *               GUI progress bar.
     * @param input  Input stream from which messages are restored
     * @param backup If true then backup, otherwise restore
     */
    public SmsRunnable(MessagingDAO smsDAO, Handler h, InputStream input, boolean backup) {
        this.smsDAO = smsDAO;
        mHandler = h;
        this.input = input;
        this.backup = backup;
    }

    /**
     * Constructor which sets all its parameters, for backup action
     *
     * @param dao Data Access Object
     * @param h   Handler associated with task
     * @param out Out stream to write data
     * @param backup If true then backup, otherwise restore
     */
    public SmsRunnable(MessagingDAO dao, Handler h, OutputStream out, boolean backup) {
        smsDAO = dao;
        mHandler = h;
        output = out;
        this.backup = backup;
    }

    /* (non-Javadoc)
     *
     * @see java.lang.Runnable#run()
     */
    @Override
    public void run() {
        if (backup) {
            runBackup();
        } else {
            runRestoreNew();
        }
    }

    /**
     * Executes backup task
     */
    private void runBackup() {
        // When the count is 0, a DAO error string, if present, is sent instead of progress.
        int amount = smsDAO.getSmsAmount();
        if (amount > 0) {
            smsDAO.checkSmsColumns();
            Utils.sendMessage(mHandler, "max", amount);
            smsDAO.openSmsCursosr();
            OrgSms sms;
            int sentSms = 0;
            while (sentSms < amount) {
                sms = smsDAO.getCurrentSmsFormCursor();
                // The cursor advances before the empty check, so skipped messages still move on.
                // sms is dereferenced without a null check, so the DAO must return an object for
                // every position below amount.
                smsDAO.moveToNextSmsCursorPosition();
                if (!sms.isEmpty()) {
                    sms.printToStream(output);
                }
                // Progress counts messages read, not written, and ends equal to max.
                mProgressStatus = ++sentSms;
                Utils.sendMessage(mHandler, "total", mProgressStatus);
            }
            smsDAO.closeSmsCursor();
            try {
                output.close();
            } catch (IOException e) {
                Log.e(TAG, e.getMessage(), e);
                Utils.log2File(e.getMessage());
            }
        } else if (StringUtils.isNotEmpty(smsDAO.getErrors())) {
            try {
                output.close();
            } catch (IOException e) {
                Log.e(TAG, e.getMessage(), e);
                Utils.log2File(e.getMessage());
            }
            Utils.sendMessage(mHandler, "error", smsDAO.getErrors());
        } else {
            try {
                output.close();
            } catch (IOException e) {
                Log.e(TAG, e.getMessage(), e);
                Utils.log2File(e.getMessage());
            }
            Utils.sendMessage(mHandler, "max", amount);
            Utils.sendMessage(mHandler, "total", mProgressStatus);
        }
    }

    /**
     * Executes restore task. In this method entire backup file is written into memory and next
     * extracted to messages. Deprecated in favor of runRestoreNew method.
     */
    @Deprecated
    private void runRestore() {
        int progress = 0;
        OrgSms sms;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] data = new byte[16384];
        int nRead;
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
            ByteTokenizer tokenizer = new ByteTokenizer(buffer.toByteArray(), Constans.END);
            while (tokenizer.hasMoreTokens()) {
                sms = new OrgSms();
                sms.fromBytes(tokenizer.nexToken());
                if (sms != null && !sms.isEmpty()) {
                    // This path always pushes with fastMode false.
                    smsDAO.push(sms, false);
                }
                progress++;
                Utils.sendMessage(mHandler, "total", progress);
            }
        }
        Utils.sendMessage(mHandler, "max", 0);
    }

    /**
     * This the newest version of restore method from backup files. It reads the backup file in
     * small chunks and restores messages token by token.
     */
    private void runRestoreNew() {
        int progress = 0;
        int restored = 0;
        Utils.sendMessage(mHandler, "total", progress);
        // The column check records its failures in getErrors. If one is recorded, only the error
        // message is sent, input is left unread and no max 0 follows.
        smsDAO.checkSmsColumns();

        if (StringUtils.isNotEmpty(smsDAO.getErrors())) {
            try {
                input.close();
            } catch (IOException e) {
                Log.e(TAG, e.getMessage(), e);
                Utils.log2File(e.getMessage());
            }
            Utils.sendMessage(mHandler, "error", smsDAO.getErrors());
        } else {
            boolean fastMode = false;
            // fastMode is chosen once, from the count of messages already on the device. With 9 it
            // is true for every push; with 10 or more it is false.
            if (smsDAO.getSmsAmount() < 10) {
                fastMode = true;
            }
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] data = new byte[200];
            int nRead;
            try {
                while ((nRead = input.read(data, 0, data.length)) != -1) {
                    buffer.write(data, 0, nRead);
                    boolean hasTokens = false;
                    // Version 0 backup files use the END separator and every other version uses
                    // END_SAFE. The marker check and the tokenizer must use the same separator, or
                    // records are split at the wrong bytes or not at all.
                    if (BYMApplication.getMyContext().getSmsBackupVersion() == 0) { // oldest backup file version
                        hasTokens = ByteTokenizer.hasTokens(buffer.toByteArray(), Constans.END);
                    } else {
                        hasTokens = ByteTokenizer.hasTokens(buffer.toByteArray(), Constans.END_SAFE);
                    }
                    if (hasTokens) {
                        ByteTokenizer tokenizer;
                        if (BYMApplication.getMyContext().getSmsBackupVersion() == 0) {
                            tokenizer = new ByteTokenizer(buffer.toByteArray(), Constans.END); // old backup version
                        } else {
                            tokenizer = new ByteTokenizer(buffer.toByteArray(), Constans.END_SAFE); // new backup version
                        }
                        while (tokenizer.hasMoreTokens()) {
                            OrgSms sms = new OrgSms();
                            // A token that fromBytes cannot parse throws NoSuchElementException.
                            // It is replaced by an empty message, which is not pushed but is still
                            // counted in progress.
                            try {
                                sms.fromBytes(tokenizer.nexToken());
                            } catch (NoSuchElementException nse) {
                                sms = new OrgSms();
                                Log.e(TAG, nse.getMessage(), nse);
                                Utils.log2File(nse.getMessage());
                            }
                            if (!sms.isEmpty()) {
                                if (smsDAO.push(sms, fastMode)) {
                                    restored++;
                                }
                            }
                            progress++;
                            Utils.sendMessage(mHandler, "total", progress);
                        }
                        // Parsed tokens are dropped. The unterminated tail after the last
                        // separator is kept for the next chunk to complete.
                        buffer.reset();
                        if (tokenizer.getCurrentPosition() < tokenizer.getMaxPosition()) {
                            byte[] reminder = tokenizer.getRemidner();
                            buffer.write(reminder, 0, reminder.length);
                        }
                    }
                }
            } catch (IOException e) {
                Log.e(TAG, e.getMessage(), e);
                Utils.log2File(e.getMessage());
            }
            // Threads are updated once after all pushes, including after a read error.
            smsDAO.updateThreads();
            Utils.sendMessage(mHandler, "restored", restored);
            try {
                input.close();
            } catch (IOException e) {
                Log.e(TAG, e.getMessage(), e);
                Utils.log2File(e.getMessage());
            }
            // Restore always ends with max 0, after the restored count.
            Utils.sendMessage(mHandler, "max", 0);
        }
    }
}
