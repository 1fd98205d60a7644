package com.ellevel.runnable;

import android.os.Handler;
import android.util.Log;

import com.ellevel.dao.SettingsDAO;
import com.ellevel.gui.Constans;
import com.ellevel.model.Setting;
import com.ellevel.utils.ByteTokenizer;
import com.ellevel.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * Class enable to backup or restore settings using separate thread.
 */
public class SettingsRunnable implements Runnable {
    /**
     * Restore mode leaves output and filesToZip null and backup mode leaves input null, so the
     * backup flag must match the constructor used.
     */
    private final String TAG = "ElleVel-SettingsRun";
    private SettingsDAO dao;
    private Handler mHandler;
    private boolean backup;
    private InputStream input;
    private OutputStream output;
    private List<String> filesToZip;
    private int mProgressStatus = 0;

    /**
     * Constructs new object using given settings and restore mode.
     *
     * @param dao    Data Access Object
     * @param h      Message handler
     * @param input  Input stream
     * @param backup Flag which set task. If true it means backup, otherwise restore.
     */
    public SettingsRunnable(SettingsDAO dao, Handler h, InputStream input, boolean backup) {
        this.dao = dao;
        mHandler = h;
        this.input = input;
        this.backup = backup;
    }

    /**
     * Constructs new Runnable task using given parameters.It was created to backup settings.
     *
     * @param dao   Data Access Object
     * @param h     Message handler
     * @param out   Output stream.
     * @param files List of file names which should be packed automatically during message task
     *              execution.
     * @param backup Comparision Criteria - if is true then backup, if false then restore
     */
    public SettingsRunnable(SettingsDAO dao, Handler h, OutputStream out, boolean backup, List<String> files) {
        this.dao = dao;
        mHandler = h;
        output = out;
        this.backup = backup;
        filesToZip = files;
    }

    /* (non-Javadoc)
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
     * Executes backup data settings.
     */
    private void runBackup() {
        // The DAO count fixes how many cursor steps are taken. The loop runs exactly amount times,
        // even when rows are skipped as null or empty.
        int amount = dao.getAmount();
        if (amount > 0) {
            dao.checkColumns();
            Utils.sendMessage(mHandler, "max", amount);
            dao.openCursor();
            Setting setting;
            int sent = 0;
            while (sent < amount) {
                setting = dao.getCurrentFormCursor();
                // The cursor moves on before the row is checked, so a skipped null or empty
                // setting still advances to the next row.
                dao.moveToNextCursorPosition();
                if (setting != null && !setting.isEmpty()) {
                    setting.printToStream(output, filesToZip);
                }
                // Progress counts rows read, not rows written, so the last total always equals the
                // max sent before the loop.
                mProgressStatus = ++sent;
                Utils.sendMessage(mHandler, "total", mProgressStatus);
            }
            dao.closeCursor();
        } else {
            // An empty source still reports max 0 and total 0 to the handler.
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
     * Executes restore settings. Using this version of restore method we loading all file into
     * memory. For large backup files it may be not safe.
     */
    @Deprecated
    private void runRestore() {
        int progress = 0;
        Setting setting;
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
                setting = new Setting();
                setting.fromBytes(tokenizer.nexToken());
                if (!setting.isEmpty()) {
                    dao.push(setting);
                }
                // Every token is counted, including empty ones that are not pushed.
                progress++;
                Utils.sendMessage(mHandler, "total", progress);
            }
        }
        Utils.sendMessage(mHandler, "max", 0);
    }

    /**
     * New version of restore method. It enable to load data partitially, token by token and restore
     * one by one.
     */
    private void runRestoreNew() {
        int progress = 0;
        int restored = 0;
        Setting setting;
        Utils.sendMessage(mHandler, "total", progress);
        dao.checkColumns();
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // Input is read in 200-byte chunks. Between chunks only the unparsed tail is kept in
        // buffer, so memory stays near the longest record plus one chunk.
        byte[] data = new byte[200];
        int nRead;
        try {
            while ((nRead = input.read(data, 0, data.length)) != -1) {
                buffer.write(data, 0, nRead);
                // Tokenizing starts only when the buffer, including any carried tail, holds an END
                // marker. The whole buffer is then split.
                if (ByteTokenizer.hasTokens(buffer.toByteArray(), Constans.END)) {
                    ByteTokenizer tokenizer = new ByteTokenizer(buffer.toByteArray(), Constans.END);
                    while (tokenizer.hasMoreTokens()) {
                        setting = new Setting();
                        setting.fromBytes(tokenizer.nexToken());
                        if (!setting.isEmpty()) {
                            if (dao.push(setting)) {
                                restored++;
                            }
                        }
                        // progress counts every token, including empty ones and those push
                        // rejects. restored counts only pushes that returned true.
                        progress++;
                        Utils.sendMessage(mHandler, "total", progress);
                    }
                    // Parsed tokens are dropped. Bytes after the last END marker are an incomplete
                    // record, so they are put back to be finished by later reads. For example,
                    // with record A terminated and record B not, A is pushed and the bytes of B
                    // are kept.
                    buffer.reset();
                    if (tokenizer.getCurrentPosition() < tokenizer.getMaxPosition()) {
                        byte[] reminder = tokenizer.getRemidner();
                        buffer.write(reminder, 0, reminder.length);
                    }
                }
            }
        } catch (IOException e) {
            // A read error ends parsing, but the restored count, close and max 0 are still sent.
            Log.e(TAG, e.getMessage(), e);
            Utils.log2File(e.getMessage());
        }
        Utils.sendMessage(mHandler, "restored", restored);
        try {
            input.close();
        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
            Utils.log2File(e.getMessage());
        }
        // Restore always ends with max 0, sent after the restored count.
        Utils.sendMessage(mHandler, "max", 0);
    }
}
