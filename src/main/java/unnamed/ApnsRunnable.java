/*
 * Moves APN entries between a JobQueue and a byte stream on a worker thread, reporting progress
 * and errors through a Handler. run() picks the direction from the backup flag. writeEntries()
 * sizes the job from restoreQueue.size() and calls cancel(); it writes peek() results to output
 * only if isEmpty() then holds. readEntries() calls cancel() first and stops if getStatus() is
 * non-empty; otherwise it splits input on Constans.END and add()s each non-empty Apn to the queue.
 * getStatus() text goes out under "error" when the write path finds no entries and when the read
 * path finds it set after cancel().
 */
package unnamed;

import android.os.Handler;
import android.util.Log;

import com.ellevel.gui.Constans;
import com.ellevel.model.Apn;
import com.ellevel.utils.ByteTokenizer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class ApnsRunnable implements Runnable {

    private JobQueue restoreQueue;
    private Handler handler;
    private final String logTag = "ElleVel-ApnsRun";

    private InputStream input;
    private OutputStream output;
    /**
     * True selects writeEntries() and false selects readEntries(); each path uses only the stream
     * its matching constructor sets.
     */
    private boolean backup;
    private List<String> selectedPackages;
    /**
     * Stays 0 outside the write loop, so the int "error" sent when the queue is empty carries 0.
     */
    private int processed = 0;

    /**
     * Restore constructor: output and selectedPackages stay null.
     */
    public ApnsRunnable(JobQueue restoreQueue, Handler handler, InputStream input, boolean backup) {
        this.restoreQueue = restoreQueue;
        this.handler = handler;
        this.input = input;
        this.backup = backup;
    }

    /**
     * Backup constructor: input stays null; selectedPackages is passed to every printToStream()
     * call.
     */
    public ApnsRunnable(JobQueue restoreQueue, Handler handler, OutputStream output,boolean backup, List<String> selectedPackages) {
        this.restoreQueue = restoreQueue;
        this.handler = handler;
        this.output = output;
        this.backup = backup;
        this.selectedPackages = selectedPackages;
    }

    @Override
    public void run() {
        if (backup) {
            writeEntries();
        } else {
            readEntries();
        }
    }

    private void writeEntries() {

        // The loop count is fixed from size() before cancel() and isEmpty() are called. A size of
        // 4 gives four peek() calls and "total" values 1 to 4.
        int max = restoreQueue.size();

        if (max > 0) {
            BackupFileUtils.sendIntProgress(handler, "max", max);
            // Entries are written only if isEmpty() is true right after cancel(). Otherwise "max"
            // has been sent but no "total" follows, and output is closed with nothing written.
            restoreQueue.cancel();
            if (restoreQueue.isEmpty()){
                // write each entry to the output stream
                for (int i = 0; i < max; i++) {
                    // Each pass calls peek() and then isRunning() before writing. Null and empty
                    // results are skipped but still counted.
                    Apn entry = restoreQueue.peek();
                    restoreQueue.isRunning();
                    if (entry != null && !entry.isEmpty()){
                        entry.printToStream(output, selectedPackages);
                    }
                    processed = i+1;
                    BackupFileUtils.sendIntProgress(handler, "total", processed);
                }
                // isPaused() runs once after the last pass, and only inside the isEmpty() branch.
                restoreQueue.isPaused();
            }
        } else {
            // With no entries, a non-empty status is sent as string "error". Otherwise "max" is
            // sent, followed by an int "error" carrying processed.
            if (StringUtils.isNotEmpty(restoreQueue.getStatus())){
                BackupFileUtils.sendStringProgress(handler, "error", restoreQueue.getStatus());
            } else {
                BackupFileUtils.sendIntProgress(handler, "max", max);
                BackupFileUtils.sendIntProgress(handler, "error", processed);
            }
        }
        try {
            // Closed on every branch, written to or not.
            output.close();
        } catch (IOException e) {
            Log.e(logTag, e.getMessage(), e);
            BackupFileUtils.writeLog(e.getMessage());
        }
    }

    /**
     * Whole-stream variant: buffers all input, closes it, then add()s each non-empty token's Apn.
     * Unlike readEntries(), it makes no cancel() call and no status check.
     */
    @Deprecated
    private void readEntriesAtOnce() {

        // read all bytes into memory
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        int read = 0;
        byte[] buffer = new byte[16384];
        try {
            while ((read = input.read(buffer, 0, buffer.length)) != -1) {
                byteStream.write(buffer, 0, read);
            }
            byteStream.flush();
        } catch (IOException errorCopy) {
            Log.e(logTag, errorCopy.getMessage(), errorCopy);
            BackupFileUtils.writeLog(errorCopy.getMessage());
        }
        // Closed even after a failed read; bytes read before the error are still tokenized.
        try {
            input.close();
        } catch (IOException errorCopy) {
            Log.e(logTag, errorCopy.getMessage(), errorCopy);
            BackupFileUtils.writeLog(errorCopy.getMessage());
        }
        // tokenize byteStream
        ByteTokenizer tokenizer = new ByteTokenizer(byteStream.toByteArray(), Constans.END);
        // read is reused from here on to count tokens.
        read = 0;
        while (tokenizer.hasMoreTokens()) {
            Apn entry = new Apn();
            entry.fromBytes(tokenizer.nexToken());
            if (!entry.isEmpty()) {
                restoreQueue.add(entry);
            }
            read++;
            BackupFileUtils.sendIntProgress(handler, "total", read);
        }
        // set max progress at end
        BackupFileUtils.sendIntProgress(handler, "max", 0);

    }

    /**
     * Streaming restore behind a status gate. Input is read in 200-byte chunks, and each complete
     * entry's Apn goes to add() once its delimiter is in byteStream.
     */
    private void readEntries() {

        BackupFileUtils.sendIntProgress(handler, "total", 0);
        // cancel() runs before any read. A non-empty status afterwards ends the restore early,
        // without reading input or sending "max".
        restoreQueue.cancel();
        if (StringUtils.isNotEmpty(restoreQueue.getStatus())){
            BackupFileUtils.sendStringProgress(handler, "error", restoreQueue.getStatus());
            // The input is still closed on this early exit; no "restored" count is sent either.
            try {
                input.close();
            } catch (IOException errorCopy) {
                Log.e(logTag, errorCopy.getMessage(), errorCopy);
                BackupFileUtils.writeLog(errorCopy.getMessage());
            }
            return;
        }
        // read the stream in small chunks, parsing every complete entry
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        int read = 0;
        byte[] buffer = new byte[200];
        byte[] bytes = null;
        int countOk = 0;
        int totalCount = 0;
        try {
            while ((read = input.read(buffer, 0, buffer.length)) != -1) {
                byteStream.write(buffer, 0, read);
                // After every read, byteStream is copied and scanned in full, so a partial entry
                // is rescanned on each chunk until its delimiter arrives.
                boolean hadFullEntry = ByteTokenizer.hasTokens(byteStream.toByteArray(), Constans.END);
                if (hadFullEntry) {
                    ByteTokenizer tokenizer = new ByteTokenizer(byteStream.toByteArray(), Constans.END);
                    // parse entries from byteStream and hand them to the queue
                    while (tokenizer.hasMoreTokens()) {
                        Apn entry = new Apn();
                        entry.fromBytes(tokenizer.nexToken());
                        if (!entry.isEmpty()) {
                            // countOk rises only when add() returns true; totalCount rises for
                            // every token, empty ones included, and drives "total".
                            if (restoreQueue.add(entry)) {
                                countOk++;
                            }
                        }
                        totalCount++;
                        BackupFileUtils.sendIntProgress(handler, "total", totalCount);
                    }
                    // byteStream is emptied and then refilled with the tail the tokenizer did not
                    // consume, such as the first 50 bytes of the next entry, so that tail joins
                    // the next read.
                    byteStream.reset();
                    if (tokenizer.getCurrentPosition() < tokenizer.getMaxPosition()) {
                        bytes = tokenizer.getRemidner();
                        byteStream.write(bytes, 0, bytes.length);
                    }
                }
            }
        } catch (IOException errorCopy) {
            // A read failure ends the loop, but "restored", the close and the final "max" still
            // follow. Bytes left in byteStream are not parsed.
            Log.e(logTag, errorCopy.getMessage(), errorCopy);
            BackupFileUtils.writeLog(errorCopy.getMessage());
        }
        // Reports how many add() calls returned true.
        BackupFileUtils.sendIntProgress(handler, "restored", countOk);
        try {
            input.close();
        } catch (IOException errorCopy) {
            Log.e(logTag, errorCopy.getMessage(), errorCopy);
            BackupFileUtils.writeLog(errorCopy.getMessage());
        }
        // set max progress at end
        BackupFileUtils.sendIntProgress(handler, "max", 0);
    }

}
