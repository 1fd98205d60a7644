/*
 * Backs up or restores user dictionary words on a worker thread and reports progress to a Handler.
 * The backup flag given at construction picks the path in run. Backup walks the DAO cursor and
 * writes each non-empty Word to the output stream. Restore reads the input in small chunks, splits
 * it on the END marker and pushes each parsed Word back through the DAO. The Handler receives
 * "max", "total", "restored" and "error" messages, and an error recorded by the DAO stops either
 * direction before any data moves.
 */
package com.ellevel.runnable;

import android.os.Handler;
import android.util.Log;

import com.ellevel.dao.UserDictionaryDAO;
import com.ellevel.gui.BYMApplication;
import com.ellevel.gui.Constans;
import com.ellevel.model.Word;
import com.ellevel.utils.ByteTokenizer;
import com.ellevel.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class UserDictionaryRunnable implements Runnable {

    private final String TAG = "ElleVel-UserDictionaryRun";
    private UserDictionaryDAO dao;
    private Handler mHandler;
    private boolean backup;
    private InputStream input;
    private OutputStream output;
    /**
     * Handed to each Word's printToStream during backup; it stays null in restore mode.
     */
    private List<String> filesToZip;
    /**
     * Counts rows handled during backup; when there are no rows it is still sent as "total" while
     * it is 0.
     */
    private int mProgressStatus = 0;


    /**
     * Restore constructor. output and filesToZip stay null, so backup must be false.
     */
    public UserDictionaryRunnable(UserDictionaryDAO dao, Handler h, InputStream input, boolean backup) {
        this.dao = dao;
        mHandler = h;
        this.input = input;
        this.backup = backup;
    }

    public UserDictionaryRunnable(UserDictionaryDAO dao, Handler h, OutputStream out,
                                  boolean backup, List<String> files) {
        this.dao = dao;
        mHandler = h;
        output = out;
        this.backup = backup;
        filesToZip = files;
    }

    @Override
    public void run() {
        if (backup) {
            runBackup();
        } else {
            runRestoreNew();
        }
    }

    /**
     * Logs an IOException instead of throwing it, so the error paths can still send their Handler
     * message afterwards.
     */
    private void closeQuietly(Closeable stream) {
        try {
            stream.close();
        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
            Utils.log2File(e.getMessage());
        }
    }

    private void runBackup() {
        // The loop below advances the cursor exactly this many times, so this count, not the
        // cursor, decides how many rows are read.
        int amount = dao.getAmount();
        if (amount > 0) {
            dao.checkColumns();
            // The column check can record errors; in that case no rows are read, the output is
            // closed and the error text is sent.
            if (StringUtils.isNotEmpty(dao.getErrors())) {
                closeQuietly(output);
                Utils.sendMessage(mHandler, "error", dao.getErrors());
            } else {
                Utils.sendMessage(mHandler, "max", amount);
                dao.openCursor();
                Word word;
                int sent = 0;
                // Each pass counts a row even when it is null or empty, so "total" still reaches
                // amount; for example, 5 rows with one empty give a total of 5 but write 4 words.
                while (sent < amount) {
                    word = dao.getCurrentFormCursor();
                    dao.moveToNextCursorPosition();
                    if (word != null && !word.isEmpty()) {
                        word.printToStream(output, filesToZip);
                    }
                    mProgressStatus = ++sent;
                    Utils.sendMessage(mHandler, "total", mProgressStatus);
                }
                dao.closeCursor();
                // Unlike the other closes, a failure here sets the application's storage error
                // flag when it is a no-free-space exception; no Handler message is sent for it.
                try {
                    output.close();
                } catch (IOException e) {
                    if (Utils.isNoFreeSpaceException(e)) {
                        BYMApplication.getMyContext().setStorageError(true);
                    }
                    Log.e(TAG, e.getMessage(), e);
                    Utils.log2File(e.getMessage());
                }
            }
        } else if (StringUtils.isNotEmpty(dao.getErrors())) {
            closeQuietly(output);
            Utils.sendMessage(mHandler, "error", dao.getErrors());
        } else {
            // No rows and no errors: the receiver gets "max" 0 and "total" 0.
            closeQuietly(output);
            Utils.sendMessage(mHandler, "max", amount);
            Utils.sendMessage(mHandler, "total", mProgressStatus);
        }

    }

    /**
     * Reads the whole input into memory in 16 KB chunks before tokenizing; run never calls this
     * method.
     */
    @Deprecated
    private void runRestore() {
        int progress = 0;
        Word word;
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
            Log.e(TAG, e.getMessage(), e);
            Utils.log2File(e.getMessage());
        }

        if (buffer != null) {
            ByteTokenizer tokenizer = new ByteTokenizer(buffer.toByteArray(), Constans.END);
            while (tokenizer.hasMoreTokens()) {
                word = new Word();
                word.fromBytes(tokenizer.nexToken());
                if (!word.isEmpty()) {
                    dao.push(word);
                }
                progress++;
                Utils.sendMessage(mHandler, "total", progress);
            }
        }
        Utils.sendMessage(mHandler, "max", 0);
    }

    private void runRestoreNew() {
        int progress = 0;
        int restored = 0;
        Utils.sendMessage(mHandler, "total", progress);
        dao.checkColumns();

        if (StringUtils.isNotEmpty(dao.getErrors())) {
            closeQuietly(input);
            Utils.sendMessage(mHandler, "error", dao.getErrors());
        } else {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            // Reading 200 bytes at a time keeps the buffer down to one chunk plus any unfinished
            // word carried over.
            byte[] data = new byte[200];
            int nRead;
            try {
                while ((nRead = input.read(data, 0, data.length)) != -1) {
                    buffer.write(data, 0, nRead);
                    // Tokenizing starts only when the buffer, with its carried tail, holds an END
                    // marker, and then covers the whole buffer.
                    if (ByteTokenizer.hasTokens(buffer.toByteArray(), Constans.END)) {
                        ByteTokenizer tokenizer = new ByteTokenizer(buffer.toByteArray(), Constans.END);
                        while (tokenizer.hasMoreTokens()) {
                            Word word = new Word();
                            word.fromBytes(tokenizer.nexToken());
                            // Empty words are skipped but still counted in progress, while
                            // restored counts only the words for which push returns true.
                            if (!word.isEmpty()) {
                                if (dao.push(word)) {
                                    restored++;
                                }
                            }
                            progress++;
                            Utils.sendMessage(mHandler, "total", progress);
                        }
                        // After the tokens are consumed, the buffer is emptied and refilled with
                        // the tokenizer's remainder. A word split across two reads is therefore
                        // completed by the next chunk.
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
                // After a read failure the method still goes on to send "restored" with the count
                // so far and to close the input.
                Utils.sendMessage(mHandler, "error", e.getMessage());
            }
            Utils.sendMessage(mHandler, "restored", restored);
            try {
                input.close();
            } catch (IOException e) {
                Log.e(TAG, e.getMessage(), e);
                Utils.log2File(e.getMessage());
            }
            // Sent last, after every progress and result message for this restore.
            Utils.sendMessage(mHandler, "max", 0);
        }
    }
}
