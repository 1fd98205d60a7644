/*
 * Copies bookmark records between the bookmarks DAO and a byte stream on one thread. Backup writes
 * each stored bookmark to an output stream; restore reads delimited records from an input stream
 * and pushes them into the DAO. The constructor used decides which stream is set, and run() picks
 * the direction from the backup flag alone, so the flag passed must match that constructor.
 * Progress goes to the handler as keyed messages: "max" for the total, "total" for the count so
 * far, "error" on failure and "restored" for the records the DAO accepted. Both directions close
 * their stream before returning.
 */
package com.ellevel.runnable;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.ellevel.dao.BookmarksDAO;
import com.ellevel.gui.Constans;
import com.ellevel.model.Bookmark;
import com.ellevel.utils.ByteTokenizer;
import com.ellevel.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class BookmarksRunnable implements Runnable {

    /**
     * Chooses the direction in run(): true writes from the DAO to output, false reads from input
     * into the DAO.
     */
    private boolean            backup;
    private BookmarksDAO       dao;
    private final String       TAG           = "ElleVel-BookmarksRun";
    private Handler            mHandler;
    /**
     * Count of bookmarks handled so far in runBackup; it stays 0 on restore and is what the
     * empty-case "total" message reports.
     */
    private int                mProgressStatus = 0;
    private InputStream        input;
    private OutputStream       output;
    private Context            context;
    /**
     * Handed to each bookmark's printToStream during backup; the restore constructor leaves it
     * null.
     */
    private List<String>       filesToZip;

    /**
     * Restore constructor: it sets input only and leaves output and filesToZip null, so it pairs
     * with backup set to false.
     */
    public BookmarksRunnable(BookmarksDAO dao, Handler h, InputStream input, boolean backup, Context context) {
        this.dao = dao;
        this.mHandler = h;
        this.input = input;
        this.backup = backup;
        this.context = context;
    }

    /**
     * Backup constructor: it sets output and filesToZip and leaves input null, so it pairs with
     * backup set to true.
     */
    public BookmarksRunnable(BookmarksDAO dao, Handler h, OutputStream output, boolean backup, List<String> filesToZip, Context context) {
        this.context = context;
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

    /**
     * Walks the DAO cursor exactly amount times and writes each non-empty bookmark; for amount 3
     * the handler sees max 3, then total 1, 2, 3. Any exception stops the loop, logs it and
     * reports "error" "unknown". With no rows, DAO errors are reported if there are any, otherwise
     * max 0 and total 0 are sent so the receiver still sees completion.
     */
    private void runBackup() {
        int amount = dao.getAmount();

        if (amount > 0) {
            dao.checkColumns();
            int sentBookmarks = 0;
            Utils.sendMessage(mHandler, "max", amount);
            try {
                dao.openCursor();
                while (sentBookmarks < amount) {
                    Bookmark bookmark = dao.getCurrentFormCursor();
                    // Advancing right after the read keeps the cursor in step even when this
                    // bookmark is null or empty and gets skipped.
                    dao.moveToNextCursorPosition();
                    if (bookmark != null && !bookmark.isEmpty()) {
                        bookmark.printToStream(output, filesToZip);
                    }
                    // Every visited row counts, skipped ones included, so the total reaches
                    // amount.
                    mProgressStatus = ++sentBookmarks;
                    Utils.sendMessage(mHandler, "total", mProgressStatus);
                }
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
                Utils.log2File(e.getMessage());
                Utils.sendMessage(mHandler, "error", "unknown");
            }

            // This sits outside the try, so the cursor is released after a failure too.
            dao.closeCursor();
        } else {
            if (StringUtils.isNotEmpty(dao.getErrors())) {
                Utils.sendMessage(mHandler, "error", dao.getErrors());
            } else {
                Utils.sendMessage(mHandler, "max", amount);
                Utils.sendMessage(mHandler, "total", mProgressStatus);
            }
        }
        // The output is closed on every path, including the empty case.
        try {
            output.close();
        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
            Utils.log2File(e.getMessage());
        }

    }

    /**
     * Reads the whole input into memory in 16 KB chunks and closes it. It then splits the bytes on
     * Constans.END, pushes each non-empty bookmark with a running total, and ends with max 0.
     * After a read error, whatever was read before it is still parsed.
     */
    @Deprecated
    private void runRestore() {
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
            Log.e(TAG, e.getMessage(), e);
            Utils.log2File(e.getMessage());
        }

        int progress = 0;
        if (buffer != null) {
            ByteTokenizer tokenizer = new ByteTokenizer(buffer.toByteArray(), Constans.END);

            while (tokenizer.hasMoreTokens()) {
                Bookmark bookmark = new Bookmark(context);
                bookmark.fromBytes(tokenizer.nexToken());
                if (!bookmark.isEmpty()) {
                    dao.push(bookmark);
                }
                Utils.sendMessage(mHandler, "total", ++progress);
            }
        }

        Utils.sendMessage(mHandler, "max", 0);

    }

    /**
     * Streams the input in 200-byte reads and parses complete records as soon as a terminator is
     * seen, so the whole file is never held at once. If the column check leaves DAO errors, the
     * input is closed and only "error" is sent, with no "restored" or "max". Otherwise every token
     * advances the total, but restored counts only non-empty bookmarks that push accepted. The end
     * is signalled with "restored", then the input is closed, then max 0 is sent.
     */
    private void runRestoreNew() {
        int progress = 0;
        int restored = 0;
        Utils.sendMessage(mHandler, "total", progress);
        dao.checkColumns();
        if (StringUtils.isNotEmpty(dao.getErrors())) {
            Utils.sendMessage(mHandler, "error", dao.getErrors());
            try {
                input.close();
            } catch (IOException e) {
                Log.e(TAG, e.getMessage(), e);
                Utils.log2File(e.getMessage());
            }
        } else {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            int nRead;
            byte[] data = new byte[200];

            try {
                while ((nRead = input.read(data, 0, data.length)) != -1) {
                    buffer.write(data, 0, nRead);
                    // The whole buffer is checked for the terminator, and until one appears the
                    // bytes pile up in it. Say three reads give 600 bytes and the
                    // last terminator ends at byte 450: those records are parsed and the remaining
                    // 150 bytes carry over.
                    if (ByteTokenizer.hasTokens(buffer.toByteArray(), Constans.END)) {
                        ByteTokenizer tokenizer = new ByteTokenizer(buffer.toByteArray(), Constans.END);

                        while (tokenizer.hasMoreTokens()) {
                            Bookmark bookmark = new Bookmark(context);
                            bookmark.fromBytes(tokenizer.nexToken());
                            // Thanks to the short-circuit, empty bookmarks are never pushed.
                            if (!bookmark.isEmpty() && dao.push(bookmark)) {
                                restored++;
                            }

                            Utils.sendMessage(mHandler, "total", ++progress);
                        }
                        // The parsed bytes are dropped before the remainder is written back, so
                        // each record is parsed only once.
                        buffer.reset();
                        // keep the incomplete trailing record for the next read
                        if (tokenizer.getCurrentPosition() < tokenizer.getMaxPosition()) {
                            byte[] reminder = tokenizer.getRemidner();
                            buffer.write(reminder, 0, reminder.length);
                        }
                    }
                }
            } catch (IOException e) {
                Log.e(TAG, e.getMessage(), e);
                Utils.log2File(e.getMessage());
                Utils.sendMessage(mHandler, "error", "unknown");
            }
            // Also sent after a read error, reporting the records restored before it.
            Utils.sendMessage(mHandler, "restored", restored);
            try {
                input.close();
            } catch (IOException e) {
                Log.e(TAG, e.getMessage(), e);
                Utils.log2File(e.getMessage());
            }

            Utils.sendMessage(mHandler, "max", 0);
        }

    }

}
