/*
 * Copies calendar events between the calendar DAO and a byte stream. Backup writes every event of
 * every calendar to the output; restore parses delimited records from the input and pushes them
 * into the DAO. The constructor fixes which stream is set and run() picks the direction from the
 * backup flag, so the two must agree. Progress reaches the handler as "max", "total", "restored"
 * and "error" messages. Restore chooses its record terminator from the event backup version of the
 * application context, which it reads on each pass of the read loop.
 */
package com.ellevel.runnable;

import android.os.Handler;
import android.util.Log;

import com.ellevel.dao.CalendarDAO;
import com.ellevel.gui.BYMApplication;
import com.ellevel.gui.Constans;
import com.ellevel.model.OrgEvent;
import com.ellevel.utils.ByteTokenizer;
import com.ellevel.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.List;

public class CalendarRunnable implements Runnable {

    /**
     * True sends run() to runBackup (DAO to output), false to runRestoreNew (input to DAO).
     */
    private boolean      backup;
    private CalendarDAO  calendarDAO;
    private final String TAG             = "ElleVel-CalendarRun";
    private Handler      mHandler;
    /**
     * Events handled so far in runBackup; the empty-case "total" message reports its initial 0.
     */
    private int          mProgressStatus = 0;
    private InputStream  input;
    private OutputStream output;

    /**
     * Restore constructor: only input is set, so it pairs with backup set to false.
     */
    public CalendarRunnable(CalendarDAO calendarDAO, Handler h, InputStream input, boolean backup) {
        this.calendarDAO= calendarDAO;
        this.mHandler = h;
        this.input = input;
        this.backup = backup;
    }

    /**
     * Backup constructor: only output is set, so it pairs with backup set to true.
     */
    public CalendarRunnable(CalendarDAO calendarDAO, Handler h, OutputStream output, boolean backup) {
        this.calendarDAO= calendarDAO;
        this.mHandler = h;
        this.output = output;
        this.backup = backup;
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
     * Sums the event counts of all calendars first so that one max can be sent, then visits each
     * calendar's events through a cursor of its own. For two calendars with 2 and 3 events, max is
     * 5 and total runs from 1 to 5 across both. A failure on one event is logged and skipped
     * rather than ending the backup, and progress still advances for it. With a null or empty
     * calendar list no messages are sent.
     */
    private void runBackup() {
        calendarDAO.checkCalendarColumns();
        calendarDAO.checkEventColumns();
        List<String> calendars = calendarDAO.getCalendarsList();
        if (calendars != null && calendars.size() > 0) {
            int amount = 0;
            for (String item : calendars) {
                amount = amount + calendarDAO.getEventsAmount(item);
            }
            if (amount > 0) {
                int sentEvents = 0;
                Utils.sendMessage(mHandler, "max", amount);
                for (String item : calendars) {
                    // The count is queried again for this calendar; the cursor loop below runs
                    // that many times.
                    int eventInCals = calendarDAO.getEventsAmount(item);
                    if (eventInCals > 0) {
                        calendarDAO.openEventsCursosr(item);
                        for (int j = 0; j < eventInCals; j++) {
                            try {
                                OrgEvent event = calendarDAO.getCurrentFromEventsCursor();
                                // Advancing before the null check keeps the cursor moving past
                                // events that are skipped.
                                calendarDAO.moveToNextEventsCursorPosition();
                                if (event != null && !event.isEmpty()) {
                                    event.printToStream(output);
                                }
                            } catch (Exception e) {
                                Log.e(TAG, e.getMessage(), e);
                                Utils.log2File(e.getMessage());
                            }
                            sentEvents++;
                            mProgressStatus = sentEvents;
                            Utils.sendMessage(mHandler, "total", mProgressStatus);
                        }
                        // Each calendar's cursor is closed before the next calendar's cursor is
                        // opened.
                        calendarDAO.closeEventsCursor();
                    }
                }
            } else {
                Utils.sendMessage(mHandler, "max", amount);
                Utils.sendMessage(mHandler, "total", mProgressStatus);
            }
            try {
                // The null check lets the close be skipped when no output stream was given.
                if (output != null) {
                    output.close();
                }
            } catch (IOException e) {
                Log.e(TAG, e.getMessage(), e);
                Utils.log2File(e.getMessage());
            }
        }
    }

    /**
     * Reads the whole input into memory in 16 KB chunks, closes it, then splits on Constans.END
     * and pushes each non-empty event with a running total, ending with max 0.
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
                OrgEvent event = new OrgEvent();
                event.fromBytes(tokenizer.nexToken());
                if (!event.isEmpty()) {
                    calendarDAO.push(event);
                }
                Utils.sendMessage(mHandler, "total", ++progress);
            }
        }

        Utils.sendMessage(mHandler, "max", 0);

    }

    /**
     * Restores only when at least one calendar exists. Otherwise it sends "restored" 0 and "error"
     * 0 without reading, though the input is still closed and max 0 is still sent. Unless the DAO
     * is set to restore into its default calendar, the first listed calendar is made the default
     * before any event is pushed. Input is read in 200-byte chunks, and complete records are
     * parsed once the chosen terminator appears; restored counts events that were non-empty and
     * accepted by push.
     */
    private void runRestoreNew() {
        int progress = 0;
        int restored = 0;
        Utils.sendMessage(mHandler, "total", progress);
        if (calendarDAO.getCalendarsAmount() > 0) {
            calendarDAO.checkCalendarColumns();
            calendarDAO.checkEventColumns();
            if (!calendarDAO.isRestoreToDefaultCalendar()) {
                List<String> calendarsList = calendarDAO.getCalendarsList();
                if (calendarsList != null && calendarsList.size() > 0) {
                    Iterator<String> iter = calendarsList.iterator();
                    if (iter.hasNext()) {
                        // Only the first entry is used; the rest of the list plays no part.
                        calendarDAO.setDefaultCalendar(iter.next());
                    }
                }
            }
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            int nRead;
            byte[] data = new byte[200];

            try {
                while ((nRead = input.read(data, 0, data.length)) != -1) {
                    buffer.write(data, 0, nRead);
                    // older backups use a different record terminator
                    boolean hasTokens = false;
                    if (BYMApplication.getMyContext().getEventBackupVersion() == 0) {
                        hasTokens = ByteTokenizer.hasTokens(buffer.toByteArray(), Constans.END);
                    } else {
                        hasTokens = ByteTokenizer.hasTokens(buffer.toByteArray(), Constans.END_SAFE);
                    }
                    // The whole buffer is checked for the terminator, and until it holds
                    // one the bytes pile up in it.
                    if (hasTokens) {
                        ByteTokenizer tokenizer;
                        // Uses the same version test as the check above, so the tokenizer splits
                        // on the terminator that was just found.
                        if (BYMApplication.getMyContext().getEventBackupVersion() == 0) {
                            tokenizer = new ByteTokenizer(buffer.toByteArray(), Constans.END);
                        } else {
                            tokenizer = new ByteTokenizer(buffer.toByteArray(), Constans.END_SAFE);
                        }

                        while (tokenizer.hasMoreTokens()) {
                            OrgEvent event = new OrgEvent();
                            event.fromBytes(tokenizer.nexToken());
                            if (!event.isEmpty() && calendarDAO.push(event)) {
                                restored++;
                            }

                            Utils.sendMessage(mHandler, "total", ++progress);
                        }
                        // Parsed bytes are discarded and only the unfinished tail is written back
                        // for the next read.
                        buffer.reset();
                        if (tokenizer.getCurrentPosition() < tokenizer.getMaxPosition()) {
                            byte[] reminder = tokenizer.getRemidner();
                            buffer.write(reminder, 0, reminder.length);
                        }
                    }
                }
            } catch (IOException e) {
                // A read error ends the loop with no "error" message; the count restored up to
                // that point is still reported below.
                Log.e(TAG, e.getMessage(), e);
                Utils.log2File(e.getMessage());
            }
            Utils.sendMessage(mHandler, "restored", restored);
        } else {
            Utils.sendMessage(mHandler, "restored", restored);
            Utils.sendMessage(mHandler, "error", restored);
        }
        // The input is closed on both branches, including when there were no calendars.
        try {
            input.close();
        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
            Utils.log2File(e.getMessage());
        }

        Utils.sendMessage(mHandler, "max", 0);

    }

}
