/*
 * Runnable that exports user-dictionary words from a WordStore to a stream or imports them back,
 * reporting progress to a Handler under "max", "total", "restored" and "error". Export walks the
 * store like a cursor: loadColumnIndexes, open, then current and next for each row, then close.
 * Import reads the stream in small chunks, splits it on a delimiter into Word records and saves
 * them one at a time. Both directions stop early when the shared application object's stop flag is
 * set.
 */
package unnamed;

import android.os.Handler;
import android.util.Log;

import com.ellevel.gui.BYMApplication;
import com.ellevel.gui.Constans;
import com.ellevel.model.Word;
import com.ellevel.utils.ByteTokenizer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class UserDictionaryRun implements Runnable {

	private final String logTag = "ElleVel-UserDictionaryRun";
	private Handler handler;
	private WordStore wordStore;
	private boolean backup;
    private InputStream input;
    private OutputStream output;
    private List<String> wordFilter;
    private int processed = 0;


    /**
     * Import constructor: sets only the input stream, with no word filter.
     */
    public UserDictionaryRun(WordStore store,
                             Handler restoreHandler,
                             InputStream inputStream,
                             boolean doBackup) {
        wordStore = store;
        handler = restoreHandler;
        input = inputStream;
        backup = doBackup;
    }

    /**
     * Export constructor: selectedWords is handed to each word's printToStream.
     */
    public UserDictionaryRun(WordStore store,
                             Handler restoreHandler,
                             OutputStream outputStream,
                             boolean doBackup,
                             List<String> selectedWords) {
        wordStore = store;
        handler = restoreHandler;
        output = outputStream;
        backup = doBackup;
        wordFilter = selectedWords;
    }

    @Override
    public void run() {
        if (backup) {
            exportWords();
        } else {
            importWords();
        }
	}

    private void exportWords() {
        // init export
        int countAll = wordStore.count();
        if (countAll > 0) {
            wordStore.loadColumnIndexes();

            // An error from loadColumnIndexes ends the export before anything is written, but the
            // output is still closed.
            if (StringUtils.isNotEmpty(wordStore.getErrorMessage())) {
                BackupFileUtils.sendStringProgress(handler,"error", wordStore.getErrorMessage());
                closeOutput();
                return;
            }

            // Send max to progress bar
            BackupFileUtils.sendIntProgress(handler, "max", countAll);
            wordStore.open();

            // Loop words
            for (int index = 0; index < countAll; index++) {
                // current is read before next advances the cursor, so each pass takes the row
                // under the cursor and then moves on.
                Word word = wordStore.current();
                wordStore.next();
                if (word != null && !word.isEmpty()) {
                    word.printToStream(output, wordFilter);
                }
                // processed counts every row, null and empty words included.
                processed = index + 1;

                // Checked after writing, so the last word written before stopping stays in the
                // output without its progress update.
                if (BYMApplication.getMyContext().isStop()) {
                    break;
                }

                // update progress bar
                BackupFileUtils.sendIntProgress(handler, "total", processed);
            }
            wordStore.close();
            try {
                output.close();
            } catch (IOException e) {
                // A failed close is checked for lack of space, which marks a storage error in the
                // shared object.
                if (BackupFileUtils.isOutOfSpace(e)) {
                    BYMApplication.getMyContext().setStorageError(true);
                }
                Log.e(logTag, e.getMessage(), e);
                BackupFileUtils.writeLog(e.getMessage());
            }
        } else {
            // For an empty store the output is closed, then either the error is reported or max
            // and total are sent as zero.
            closeOutput();
            if (StringUtils.isNotEmpty(wordStore.getErrorMessage())) {
                BackupFileUtils.sendStringProgress(handler,"error", wordStore.getErrorMessage());
            } else {
                BackupFileUtils.sendIntProgress(handler, "max", countAll);
                BackupFileUtils.sendIntProgress(handler, "total", processed);
            }
        }
    }

    private void closeOutput() {
        try {
            output.close();
        } catch (IOException e) {
            Log.e(logTag, e.getMessage(), e);
            BackupFileUtils.writeLog(e.getMessage());
        }
    }

    /**
     * Reads the whole input into memory before parsing, saves each non-empty token, counts every
     * token in the progress, never checks the stop flag and sends no restored count.
     */
    @Deprecated
	private void importWordsLegacy() {
		// read from file
		ByteArrayOutputStream bos = new ByteArrayOutputStream( );
		byte[] buffer = new byte[16384];
		// read in the raw data
		int bytes = 0;
		try {
			while ((bytes = input.read(buffer, 0, buffer.length)) != -1) {
				bos.write(buffer, 0, bytes);
			}
			bos.flush( );
		} catch (IOException e) {
			Log.e(logTag, e.getMessage(), e);
			BackupFileUtils.writeLog(e.getMessage());
		}
		try {
			input.close();
		} catch (IOException e) {
			Log.e(logTag, e.getMessage(), e);
			BackupFileUtils.writeLog(e.getMessage());
		}
		// parse raw data
		// count words
		int wordCount = 0;
        ByteTokenizer tokenizer = new ByteTokenizer(bos.toByteArray(), Constans.END);
		while (tokenizer.hasMoreTokens()) {
			Word word = new Word();
            word.fromBytes(tokenizer.nexToken());
			if (!word.isEmpty()) {
				wordStore.save(word);
			}
			wordCount++;
			// update progress bar
			BackupFileUtils.sendIntProgress(handler, "total", wordCount);
		}
		// reset progress bar
		BackupFileUtils.sendIntProgress(handler, "max", 0);
	}

    /**
     * Import list of selected dictionary entries
     */
    private void importWords() {
        // total is reset to zero before any work.
        BackupFileUtils.sendIntProgress(handler, "total", 0);

        wordStore.loadColumnIndexes();

        // On a column error the input is closed and nothing is read.
        if (StringUtils.isNotEmpty(wordStore.getErrorMessage())) {
            BackupFileUtils.sendStringProgress(handler,
                    "error",
                    wordStore.getErrorMessage()
            );

            try {
                input.close();
            } catch (IOException e) {
                Log.e(logTag, e.getMessage(), e);
                BackupFileUtils.writeLog(e.getMessage());
            }
            return;
        }
        // read from file
        ByteArrayOutputStream bos = new ByteArrayOutputStream( );
        // Reads are only 200 bytes, so one record usually spans several reads and bos accumulates
        // until a delimiter appears.
        byte[] buffer = new byte[200];
        int bytes = 0;
        int wordCount = 0;
        int totalCount = 0;
        try {
            while ((bytes = input.read(buffer, 0, buffer.length)) != -1) {
                bos.write(buffer, 0, bytes);

                if (ByteTokenizer.hasTokens(bos.toByteArray(), Constans.END)) {
                    ByteTokenizer tokenizer = new ByteTokenizer(bos.toByteArray(), Constans.END);
                    while (tokenizer.hasMoreTokens()) {
                        Word word = new Word();
                        word.fromBytes(tokenizer.nexToken());
                        if (!word.isEmpty()) {
                            // wordCount counts only saves that the store reports as successful;
                            // totalCount counts every token, empty ones included.
                            if (wordStore.save(word)) {
                                wordCount++;
                            }
                        }
                        totalCount++;

                        if (BYMApplication.getMyContext().isStop()) {
                            break;
                        }

                        // update progress bar
                        BackupFileUtils.sendIntProgress(handler, "total", totalCount);
                    }

                    // The inner break only leaves the token loop; this second check also leaves
                    // the read loop so no more input is read.
                    if (BYMApplication.getMyContext().isStop()) {
                        break;
                    }

                    // Emptying bos keeps parsed records from being parsed again; only the bytes
                    // after the last delimiter are carried over.
                    bos.reset();
                    if (tokenizer.getCurrentPosition() < tokenizer.getMaxPosition()) {
                        byte[] remaining = tokenizer.getRemidner();
                        bos.write(remaining, 0, remaining.length);
                    }
                }
            }
        } catch (IOException e) {
            // After a read error the words already saved remain, and the restored count is still
            // sent.
            Log.e(logTag, e.getMessage(), e);
            BackupFileUtils.writeLog(e.getMessage());
        }

        // restored is sent even after a stop or a read error, followed by the reset of max to
        // zero.
        BackupFileUtils.sendIntProgress(handler, "restored", wordCount);

        try {
            input.close();
        } catch (IOException e) {
            Log.e(logTag, e.getMessage(), e);
            BackupFileUtils.writeLog(e.getMessage());
        }

        // send max and reset progress bar to 0
        BackupFileUtils.sendIntProgress(handler, "max", 0);
    }
}
