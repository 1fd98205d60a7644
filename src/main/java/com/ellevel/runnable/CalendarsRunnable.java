/*
 * Copies calendar records between the calendar DAO and a byte stream: backup writes each calendar
 * row to the output, and restore parses delimited records from the input and pushes them. run()
 * chooses the direction from the backup flag, which must match the constructor that set the
 * stream. Progress reaches the handler as "max" and "total" messages, and no "restored" count is
 * sent.
 */
package com.ellevel.runnable;

import android.os.Handler;
import android.util.Log;

import com.ellevel.dao.CalendarDAO;
import com.ellevel.gui.Constans;
import com.ellevel.model.OrgCalendar;
import com.ellevel.utils.ByteTokenizer;
import com.ellevel.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CalendarsRunnable implements Runnable {

    /**
     * True sends run() to runBackup, false to runRestoreNew.
     */
    private boolean      backup;
    private CalendarDAO  calendarDAO;
    private final String TAG             = "ElleVel-CalendarsRun";
    private Handler      mHandler;
    private int          mProgressStatus = 0;
    private InputStream  input;
    private OutputStream output;

    /**
     * Restore constructor: only input is set, so it pairs with backup set to false.
     */
    public CalendarsRunnable(CalendarDAO calendarDAO, Handler h, InputStream input, boolean backup) {
        this.calendarDAO= calendarDAO;
        this.mHandler = h;
        this.input = input;
        this.backup = backup;
    }

    /**
     * Backup constructor: only output is set, so it pairs with backup set to true.
     */
    public CalendarsRunnable(CalendarDAO calendarDAO, Handler h, OutputStream output, boolean backup) {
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
     * Reads the calendars cursor exactly amount times, taking the current row before advancing. A
     * null or empty calendar is skipped but still counted, so total ends at amount. With no
     * calendars it sends max 0 and total 0 and still closes the output.
     */
    private void runBackup() {
        int amount = calendarDAO.getCalendarsAmount();

        if (amount > 0) {
            int sentBookmarks = 0;
            Utils.sendMessage(mHandler, "max", amount);
            calendarDAO.checkCalendarColumns();
            calendarDAO.openCalendarsCursosr();
            while (sentBookmarks < amount) {
                OrgCalendar calendar = calendarDAO.getCurrentFromCalendarsCursor();
                calendarDAO.moveToNextCalendarsCursorPosition();
                if (calendar != null && !calendar.isEmpty()) {
                    calendar.printToStream(output);
                }
                mProgressStatus = ++sentBookmarks;
                Utils.sendMessage(mHandler, "total", mProgressStatus);
            }
            calendarDAO.closeEventsCursor();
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
     * Checks calendar columns first, then reads the input in 200-byte chunks and pushes each
     * non-empty parsed calendar. The result of push is not counted, so progress counts every
     * token. A read error is logged and ends the loop; after it the input is still closed and max
     * 0 is sent.
     */
    private void runRestoreNew() {
        int progress = 0;
        Utils.sendMessage(mHandler, "total", progress);
        calendarDAO.checkCalendarColumns();
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        int nRead;
        byte[] data = new byte[200];

        try {
            while ((nRead = input.read(data, 0, data.length)) != -1) {
                buffer.write(data, 0, nRead);
                // The whole buffer is checked. Records are parsed once it holds
                // Constans.END, and bytes after the last complete record carry into the next
                // buffer.
                if (ByteTokenizer.hasTokens(buffer.toByteArray(), Constans.END)) {
                    ByteTokenizer tokenizer = new ByteTokenizer(buffer.toByteArray(), Constans.END);
                    while (tokenizer.hasMoreTokens()) {
                        OrgCalendar calendar = new OrgCalendar();
                        calendar.fromBytes(tokenizer.nexToken());
                        if (!calendar.isEmpty()) {
                            calendarDAO.push(calendar);
                        }
                        Utils.sendMessage(mHandler, "total", ++progress);
                    }
                    // The buffer is reset before the tail is written back, so parsed records are
                    // not seen twice.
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

        try {
            input.close();
        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
            Utils.log2File(e.getMessage());
        }

        // Max 0 marks the end of the restore for the handler.
        Utils.sendMessage(mHandler, "max", 0);

    }

}
