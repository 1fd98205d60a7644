/*
 * Copies call log records between the calls DAO and a byte stream. Backup writes each call row to
 * the output and hands filesToZip to every record; restore parses delimited records from the
 * input, gives each one a field count and pushes it. run() picks the direction from the backup
 * flag, which must agree with the constructor that set the stream. Progress reaches the handler as
 * "max", "total" and "restored" messages.
 */
package com.ellevel.runnable;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.ellevel.dao.CallsDAO;
import com.ellevel.gui.Constans;
import com.ellevel.model.OrgCall;
import com.ellevel.utils.ByteTokenizer;
import com.ellevel.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

public class CallsRunnable implements Runnable {

    private Context      context;
    private boolean      backup;
    private CallsDAO     callsDAO;
    private final String TAG             = "ElleVel-CallsRun";
    private Handler      mHandler;
    private int          mProgressStatus = 0;
    private InputStream  input;
    private OutputStream output;
    /**
     * Handed to each call's printToStream during backup; the restore constructor leaves it null.
     */
    private List<String> filesToZip;

    /**
     * Restore constructor: it sets input only, so it pairs with backup set to false.
     */
    public CallsRunnable(CallsDAO callsDAO, Handler h, InputStream input, boolean backup, Context context) {
        this.callsDAO= callsDAO;
        this.mHandler = h;
        this.input = input;
        this.backup = backup;
        this.context = context;
    }

    /**
     * Backup constructor: it sets output and filesToZip, so it pairs with backup set to true.
     */
    public CallsRunnable(CallsDAO callsDAO, Handler h, OutputStream output, boolean backup, List<String> filesToZip, Context context) {
        this.callsDAO= callsDAO;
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

    /**
     * Walks the cursor amount times, taking each row before advancing, and skipped nulls and
     * empties still count toward total. Column checks run only when there is at least one call;
     * with none it sends max 0 and total 0 and still closes the output.
     */
    private void runBackup() {
        int amount = callsDAO.getAmount();
        if (amount > 0) {
            callsDAO.checkColumns();
            int sentCalls = 0;
            Utils.sendMessage(mHandler, "max", amount);
            callsDAO.openCursosr();
            while (sentCalls < amount) {
                OrgCall call = callsDAO.getCurrentFromCursor();
                callsDAO.moveToNextCursorPosition();
                if (call != null && !call.isEmpty()) {
                    call.printToStream(output, filesToZip);
                }
                mProgressStatus = ++sentCalls;
                Utils.sendMessage(mHandler, "total", mProgressStatus);
            }
            callsDAO.closeCursor();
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

    /**
     * Reads 200-byte chunks, parses complete records once Constans.END appears and carries the
     * trailing partial record forward. tokens is fixed by the first record: if that record has,
     * say, 7 DELIMITER-separated fields, every later record is parsed with 7. restored counts
     * non-empty calls that push accepted, while total counts every token.
     */
    private void runRestoreNew() {
        int progress = 0;
        int restored = 0;
        Utils.sendMessage(mHandler, "total", progress);
        callsDAO.checkColumns();
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        int nRead;
        byte[] data = new byte[200];
        // 0 means the field count is not known yet; it is set once and never reset.
        int tokens = 0;

        try {
            while ((nRead = input.read(data, 0, data.length)) != -1) {
                buffer.write(data, 0, nRead);
                if (ByteTokenizer.hasTokens(buffer.toByteArray(), Constans.END)) {
                    ByteTokenizer tokenizer = new ByteTokenizer(buffer.toByteArray(), Constans.END);
                    while (tokenizer.hasMoreTokens()) {
                        OrgCall call = new OrgCall(context);
                        byte[] token = tokenizer.nexToken();
                        // the field count of the first record is used for all records
                        if (tokens == 0) {
                            ByteTokenizer tokenizerCounter = new ByteTokenizer(token, Constans.DELIMITER);
                            tokens = tokenizerCounter.countTokens();
                        }
                        call.fromBytes(token, tokens);
                        if (!call.isEmpty() && callsDAO.push(call)) {
                            restored++;
                        }

                        Utils.sendMessage(mHandler, "total", ++progress);
                    }
                    // Parsed bytes are cleared and only the unfinished tail is written back for
                    // the next read.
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

        // Also sent after a read error, giving the count restored up to that point.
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
