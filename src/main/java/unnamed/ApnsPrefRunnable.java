/*
 * Moves APN entries between a JobQueue and a byte stream on a worker thread, reporting progress
 * through a Handler under the keys "max", "total" and "restored". run() picks the direction from
 * the backup flag. writeEntries() loops getRetryCount() times over restoreQueue.getCurrent() and
 * prints each non-empty Apn to output. readEntries() splits input on Constans.END, builds an Apn
 * from each piece and passes the non-empty ones to restoreQueue.remove(). Each path closes its own
 * stream when done and logs any IOException instead of throwing it.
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

public class ApnsPrefRunnable implements Runnable {

    private JobQueue restoreQueue;
    private Handler handler;
    private final String logTag = "ElleVel-ApnsPrefRun";

    private InputStream input;
    private OutputStream output;
    /**
     * True selects writeEntries() in run() and false selects readEntries(); each path uses only
     * one stream, and the other constructor leaves that stream null.
     */
    private boolean backup;
    private List<String> selectedPackages;
    /**
     * Set only inside the write loop, so it is still 0 when max is 0 or less and the "total" sent
     * in that branch is 0.
     */
    private int processed = 0;

    /**
     * Restore constructor: sets input only, so output and selectedPackages stay null and run()
     * must take the readEntries() path.
     */
    public ApnsPrefRunnable(JobQueue restoreQueue, Handler handler, InputStream input, boolean backup) {
        this.restoreQueue = restoreQueue;
        this.handler = handler;
        this.input = input;
        this.backup = backup;
    }

    /**
     * Backup constructor: sets output and the package list that printToStream() receives; input
     * stays null.
     */
    public ApnsPrefRunnable(JobQueue restoreQueue, Handler handler, OutputStream output,boolean backup, List<String> selectedPackages) {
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

        // The pass count is read once, before the loop. A count of 3 gives three getCurrent()
        // calls and "total" values 1, 2 and 3, even when some of the fetched entries are null or
        // empty.
        int max = restoreQueue.getRetryCount();

        if (max > 0) {
            BackupFileUtils.sendIntProgress(handler, "max", max);
            // Called once, after "max" is sent and before the first fetch.
            restoreQueue.hasFailed();
            // write each entry to the output stream
            for (int i = 0; i < max; i++) {
                Apn entry = restoreQueue.getCurrent();
                // isFinished() runs after each fetch and before the entry is written.
                restoreQueue.isFinished();
                // Null and empty entries are skipped but still counted in processed and "total".
                if (entry != null && !entry.isEmpty()){
                    entry.printToStream(output, selectedPackages);
                }
                // i+1 makes "total" run from 1 up to the "max" value sent above.
                processed = i+1;
                BackupFileUtils.sendIntProgress(handler, "total", processed);
            }
            // isCancelled() runs once, after the last pass.
            restoreQueue.isCancelled();
        } else {
            // With max of zero or less, "max" and "total" are sent at once and output is
            // closed.
            BackupFileUtils.sendIntProgress(handler, "max", max);
            BackupFileUtils.sendIntProgress(handler, "total", processed);
        }
        // The output is closed on both branches, including when nothing was written.
        try {
            output.close();
        } catch (IOException e) {
            Log.e(logTag, e.getMessage(), e);
            BackupFileUtils.writeLog(e.getMessage());
        }
    }

    /**
     * Whole-stream variant: buffers all input in 16 KB reads, then tokenizes it in one pass and
     * hands each non-empty Apn to add() rather than remove(). "total" counts every token, empty
     * ones included.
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
        // Input is closed even after a failed copy; bytes read before the error are still
        // tokenized.
        try {
            input.close();
        } catch (IOException errorCopy) {
            Log.e(logTag, errorCopy.getMessage(), errorCopy);
            BackupFileUtils.writeLog(errorCopy.getMessage());
        }
        // tokenize byteStream
        ByteTokenizer tokenizer = new ByteTokenizer(byteStream.toByteArray(), Constans.END);
        // read is reused from here on as the token counter.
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
     * Streaming restore: only the unparsed tail is kept between reads. Parsed entries go to
     * restoreQueue.remove() instead of add().
     */
    private void readEntries() {

        BackupFileUtils.sendIntProgress(handler, "total", 0);

        // read the stream in small chunks, parsing every complete entry
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        int read = 0;
        // Each 200-byte read is followed by copying and scanning all of byteStream, so an entry
        // that spans many chunks is rescanned once per chunk until its delimiter arrives.
        byte[] buffer = new byte[200];
        byte[] bytes = null;
        int countOk = 0;
        int totalCount = 0;
        try {
            while ((read = input.read(buffer, 0, buffer.length)) != -1) {
                byteStream.write(buffer, 0, read);
                // Tokenizing runs only when byteStream holds the delimiter; until then bytes
                // keep piling up in byteStream.
                boolean hadFullEntry = ByteTokenizer.hasTokens(byteStream.toByteArray(), Constans.END);
                if (hadFullEntry) {
                    ByteTokenizer tokenizer = new ByteTokenizer(byteStream.toByteArray(), Constans.END);
                    // parse entries from byteStream and hand them to the queue
                    while (tokenizer.hasMoreTokens()) {
                        Apn entry = new Apn();
                        entry.fromBytes(tokenizer.nexToken());
                        if (!entry.isEmpty()) {
                            // countOk rises only when remove() returns true; totalCount rises for
                            // every token, empty ones included, and drives "total".
                            if (restoreQueue.remove(entry)) {
                                countOk++;
                            }
                        }
                        totalCount++;
                        BackupFileUtils.sendIntProgress(handler, "total", totalCount);
                    }
                    byteStream.reset();
                    // The remainder is carried over only when the tokenizer stopped short of the
                    // end. For example, one full entry plus the first 30 bytes of the next leaves
                    // those 30 bytes in the reset byteStream, where they join the next read.
                    if (tokenizer.getCurrentPosition() < tokenizer.getMaxPosition()) {
                        bytes = tokenizer.getRemidner();
                        byteStream.write(bytes, 0, bytes.length);
                    }
                }
            }
        } catch (IOException errorCopy) {
            // A read failure ends the loop, but "restored", the close and the final "max" still
            // follow. Bytes still in byteStream when reading stops are not tokenized.
            Log.e(logTag, errorCopy.getMessage(), errorCopy);
            BackupFileUtils.writeLog(errorCopy.getMessage());
        }
        // Sent before input is closed; it carries the number of remove() calls that returned true.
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
