/*
 * Holds one calendar event as a flat set of fields and converts it to and from a delimited byte
 * record, and also renders it as an HTML table row. printToStream writes 32 fields in a fixed
 * order, each followed by Constans.DELIMITER, and then Constans.END_SAFE. fromBytes reads the same
 * positions back into this instance, parsing the numeric ones through getInt and getLong.
 * Reminders travel as one nested field, split by BRACES_DELIMITER into entries and by
 * COMMA_DELIMITER into minutes and method. Both directions are positional, so any field added,
 * removed or reordered must be changed in printToStream and fromBytes together.
 */
package com.ellevel.model;

import android.util.Log;

import com.ellevel.gui.Constans;
import com.ellevel.utils.ByteTokenizer;
import com.ellevel.utils.Utils;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Date;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;

public class OrgEvent {

    /**
     * Overwrites this instance's serialized fields from one record written by printToStream and
     * returns this, so a caller can chain new OrgEvent().fromBytes(bytes). Tokens are consumed
     * strictly in write order. kind, start and end go through getInt and getLong, so a blank or
     * non-numeric token leaves them null instead of throwing. new String(byte[]) decodes with the
     * platform default charset, which on Android is UTF-8, the same encoding printToStream uses.
     */
    public OrgEvent fromBytes(byte[] results) {

        ByteTokenizer st = new ByteTokenizer(results, Constans.DELIMITER);
        calendarId = new String(st.nexToken());
        summary = new String(st.nexToken());
        note = new String(st.nexToken());
        location = new String(st.nexToken());
        kind = getInt(new String(st.nexToken()));
        start = getLong(new String(st.nexToken()));
        end = getLong(new String(st.nexToken()));
        eventTimeZone = new String(st.nexToken());
        duration = new String(st.nexToken());
        allDay = new String(st.nexToken());
        hasAlarm = new String(st.nexToken());
        rrule = new String(st.nexToken());
        rdate = new String(st.nexToken());
        exrule = new String(st.nexToken());
        exdate = new String(st.nexToken());
        originalEvent = new String(st.nexToken());
        originalInstanceTime = new String(st.nexToken());
        originalAllDay = new String(st.nexToken());
        lastDate = new String(st.nexToken());
        organizer = new String(st.nexToken());
        deleted = new String(st.nexToken());
        // The reminders slot is itself a nested list, so its raw bytes go straight to getReminders
        // instead of being turned into a String first.
        reminders = getReminders(st.nexToken());
        // skip the alarm and recurrence fields, they are written but not read back
        st.nexToken();
        // These ten reads keep the tokenizer aligned with the tail that printToStream writes.
        // alarm and the rr fields on this instance keep whatever values they held before the call.
        st.nexToken();
        st.nexToken();
        st.nexToken();
        st.nexToken();
        st.nexToken();
        st.nexToken();
        st.nexToken();
        st.nexToken();
        st.nexToken();
        return this;
    }

    /**
     * Writes every field in the fixed order that fromBytes expects. A null or empty value writes
     * nothing, but its delimiter still goes out, so every later field keeps its position. For
     * example, a null summary gives two delimiters in a row right after calendarId. Numbers are
     * written as their decimal toString in UTF-8. Any IOException is logged and swallowed, so the
     * caller gets no signal and the stream may hold a partial record.
     */
    public void printToStream(OutputStream stream) {
        try {
            if (StringUtils.isNotEmpty(calendarId))
                stream.write(calendarId.getBytes("UTF-8"));
            stream.write(Constans.DELIMITER);

            if (StringUtils.isNotEmpty(summary))
                stream.write(summary.getBytes("UTF-8"));
            stream.write(Constans.DELIMITER);

            if (StringUtils.isNotEmpty(note))
                stream.write(note.getBytes("UTF-8"));
            stream.write(Constans.DELIMITER);

            if (StringUtils.isNotEmpty(location))
                stream.write(location.getBytes("UTF-8"));
            stream.write(Constans.DELIMITER);

            if (kind != null)
                stream.write(kind.toString().getBytes("UTF-8"));
            stream.write(Constans.DELIMITER);

            if (start != null)
                stream.write(start.toString().getBytes("UTF-8"));
            stream.write(Constans.DELIMITER);

            if (end != null)
                stream.write(end.toString().getBytes("UTF-8"));
            stream.write(Constans.DELIMITER);

            if (StringUtils.isNotEmpty(eventTimeZone))
                stream.write(eventTimeZone.getBytes("UTF-8"));
            stream.write(Constans.DELIMITER);

            if (StringUtils.isNotEmpty(duration))
                stream.write(duration.getBytes("UTF-8"));
            stream.write(Constans.DELIMITER);

            if (StringUtils.isNotEmpty(allDay))
                stream.write(allDay.getBytes("UTF-8"));
            stream.write(Constans.DELIMITER);

            if (StringUtils.isNotEmpty(hasAlarm))
                stream.write(hasAlarm.getBytes("UTF-8"));
            stream.write(Constans.DELIMITER);

            if (StringUtils.isNotEmpty(rrule))
                stream.write(rrule.getBytes("UTF-8"));
            stream.write(Constans.DELIMITER);

            if (StringUtils.isNotEmpty(rdate))
                stream.write(rdate.getBytes("UTF-8"));
            stream.write(Constans.DELIMITER);

            if (StringUtils.isNotEmpty(exrule))
                stream.write(exrule.getBytes("UTF-8"));
            stream.write(Constans.DELIMITER);

            if (StringUtils.isNotEmpty(exdate))
                stream.write(exdate.getBytes("UTF-8"));
            stream.write(Constans.DELIMITER);

            if (StringUtils.isNotEmpty(originalEvent))
                stream.write(originalEvent.getBytes("UTF-8"));
            stream.write(Constans.DELIMITER);

            if (StringUtils.isNotEmpty(originalInstanceTime))
                stream.write(originalInstanceTime.getBytes("UTF-8"));
            stream.write(Constans.DELIMITER);

            if (StringUtils.isNotEmpty(originalAllDay))
                stream.write(originalAllDay.getBytes("UTF-8"));
            stream.write(Constans.DELIMITER);

            if (StringUtils.isNotEmpty(lastDate))
                stream.write(lastDate.getBytes("UTF-8"));
            stream.write(Constans.DELIMITER);

            if (StringUtils.isNotEmpty(organizer))
                stream.write(organizer.getBytes("UTF-8"));
            stream.write(Constans.DELIMITER);

            if (StringUtils.isNotEmpty(deleted))
                stream.write(deleted.getBytes("UTF-8"));
            stream.write(Constans.DELIMITER);

            // writeReminders emits its own inner delimiters for each entry, and then the outer
            // DELIMITER below closes the whole reminders slot.
            if (reminders != null)
                writeReminders(stream);
            stream.write(Constans.DELIMITER);

            if (StringUtils.isNotEmpty(alarm))
                stream.write(alarm.getBytes("UTF-8"));
            stream.write(Constans.DELIMITER);

            if (rrEnd != null)
                stream.write(rrEnd.toString().getBytes("UTF-8"));
            stream.write(Constans.DELIMITER);

            if (rrFrequency != null)
                stream.write(rrFrequency.toString().getBytes("UTF-8"));
            stream.write(Constans.DELIMITER);

                if (rrCount != null)
                    stream.write(rrCount.toString().getBytes("UTF-8"));
            stream.write(Constans.DELIMITER);

                if (rrInterval != null)
                    stream.write(rrInterval.toString().getBytes("UTF-8"));
            stream.write(Constans.DELIMITER);

                if (rrMIY != null)
                    stream.write(rrMIY.toString().getBytes("UTF-8"));
            stream.write(Constans.DELIMITER);

                if (rrWIM != null)
                    stream.write(rrWIM.toString().getBytes("UTF-8"));
            stream.write(Constans.DELIMITER);

                if (rrDIW != null)
                    stream.write(rrDIW.toString().getBytes("UTF-8"));
            stream.write(Constans.DELIMITER);

                if (rrDIM != null)
                    stream.write(rrDIM.toString().getBytes("UTF-8"));
            stream.write(Constans.DELIMITER);

                if (rrDIY != null)
                    stream.write(rrDIY.toString().getBytes("UTF-8"));
            stream.write(Constans.DELIMITER);

            // END_SAFE follows the 32nd delimiter and marks the end of the whole record.
            stream.write(Constans.END_SAFE);


        } catch (UnsupportedEncodingException e) {
            // UnsupportedEncodingException is a subclass of IOException, so this earlier clause
            // takes it first. Both clauses log to the Android log and to the file log in the same
            // way.
            Log.e("ElleVel", e.getMessage(), e);
            Utils.log2File(e.getMessage());
        } catch (IOException e) {
            Log.e("ElleVel", e.getMessage(), e);
            Utils.log2File(e.getMessage());
        }
    }


    /**
     * Splits the nested reminders field into entries by BRACES_DELIMITER, and each entry into
     * minutes then method by COMMA_DELIMITER. The array is sized from countTokens() before the
     * loop. index advances for every entry, even when Reminder.isEmpty() rejects it, so rejected
     * entries leave null slots. For example, three entries whose second is empty give [r0, null,
     * r2].
     */
    private Reminder[] getReminders(byte[] results) {

            ByteTokenizer st = new ByteTokenizer(results, Constans.BRACES_DELIMITER);
            Reminder[] result = new Reminder[st.countTokens()];
            int index = 0;
            while (st.hasMoreTokens()) {
                ByteTokenizer remTokens = new ByteTokenizer(st.nexToken(), Constans.COMMA_DELIMITER);
                Reminder rem = new Reminder();
                // An entry with only one part sets minutes and leaves method unset. An entry with
                // no parts sets neither.
                if (remTokens.hasMoreElements())
                    rem.setMinutes(new String((byte[]) remTokens.nextElement()));
                if (remTokens.hasMoreElements())
                    rem.setMethod(new String((byte[]) remTokens.nextElement()));
                if(!rem.isEmpty())
                    result[index] = rem;
                index++;

            }
            return result;
    }

    /**
     * Writes only the nested reminders list, in the same form it takes inside printToStream, and
     * logs I/O errors instead of rethrowing them. It calls writeReminders without the null check
     * that printToStream makes, so reminders must be set first.
     */
    public void printRemindersToStream(OutputStream stream) {
        try {
            writeReminders(stream);
        } catch (UnsupportedEncodingException e) {
            Log.e("ElleVel", e.getMessage(), e);
            Utils.log2File(e.getMessage());
        } catch (IOException e) {
            Log.e("ElleVel", e.getMessage(), e);
            Utils.log2File(e.getMessage());
        }
    }

    /**
     * Writes each non-null reminder as minutes, COMMA_DELIMITER, method, BRACES_DELIMITER. Every
     * entry is terminated, the last one included. Null slots, such as those left by getReminders,
     * are skipped, so reading and then writing a record drops rejected entries. I/O errors
     * propagate to the caller.
     */
    private void writeReminders(OutputStream stream) throws IOException {
        for(Reminder rem:reminders) {
            if(rem!=null) {
                if (StringUtils.isNotEmpty(rem.getMinutes()))
                    stream.write(rem.getMinutes().getBytes("UTF-8"));
                stream.write(Constans.COMMA_DELIMITER);
                if (StringUtils.isNotEmpty(rem.getMethod()))
                    stream.write(rem.getMethod().getBytes("UTF-8"));
                stream.write(Constans.BRACES_DELIMITER);
            }
        }
    }

    /**
     * Parses a decimal long and returns null instead of throwing when the text is empty or
     * malformed. For example, "42" gives 42, while "" prints a stack trace and gives null.
     */
    private Long getLong(String dt) {
        Long result;
        try {
            result = Long.parseLong(dt);
        } catch (NumberFormatException nfe) {
            nfe.printStackTrace();
            result = null;
        }
        return result;
    }

    /**
     * Same pattern as getLong for int values. Text beyond int range, such as "3000000000", also
     * fails parsing and gives null.
     */
    private Integer getInt(String dt) {
        Integer result;
        try {
            result = Integer.parseInt(dt);
        } catch (NumberFormatException nfe) {
            nfe.printStackTrace();
            result = null;
        }
        return result;
    }

    /**
     * First slot of the byte record.
     */
    private String calendarId;
    /**
     * Fields from eventColor through accessLevel are reachable only through getters and setters.
     * printToStream and fromBytes neither write nor read them, so they do not survive a round trip
     * through the byte record.
     */
    private String eventColor;
    private String selfAttendeeStatus;
    private String hasExtendedProperties;
    private String hasAttendeeData;
    private String guestCanModify;
    private String guestCanIviteOthers;
    private String guestsCanSeeGuests;
    private String availability;
    private String accessLevel;

    /**
     * True only when summary, note and location are all null or empty. The other fields, including
     * start and end, are ignored here.
     */
    public boolean isEmpty() {
        return StringUtils.isEmpty(summary) && StringUtils.isEmpty(note) && StringUtils.isEmpty(location);
    }

    /**
     * Builds one table row with six cells: recno, summary, note, location, start and end. Text
     * cells are HTML-escaped, and dates are formatted in the device's default locale and time
     * zone.
     */
    public String toHtml(int recno){
        StringBuilder result = new StringBuilder();
        // Even record numbers are shaded, so rows 0, 2 and 4 are light blue and rows 1, 3 and 5
        // are plain, which stripes a table built in recno order.
        if(recno %2 == 0)
            result.append("<TR style=\"background-color:lightblue;\">");
        else
            result.append("<TR>");

        result.append("<TD style=\"white-space: nowrap\">");
        result.append(recno);
        result.append("</TD>");

        result.append("<TD style=\"white-space: nowrap\">");
        // escapeHtml returns null for a null input, and defaultString turns that into an empty
        // cell instead of the text "null".
        result.append(StringUtils.defaultString(StringEscapeUtils.escapeHtml(summary)));
        result.append("</TD>");

        result.append("<TD style=\"white-space: nowrap\">");
        result.append(StringUtils.defaultString(StringEscapeUtils.escapeHtml(note)));
        result.append("</TD>");

        result.append("<TD style=\"white-space: nowrap\">");
        result.append(StringUtils.defaultString(StringEscapeUtils.escapeHtml(location)));
        result.append("</TD>");

        result.append("<TD style=\"white-space: nowrap\">");
        // start is treated as milliseconds since the epoch. A start of 0 still prints a date,
        // whereas end below is shown only when it is positive.
        if(start != null) {
            Date dt = new Date(start.longValue());
            result.append(dt.toLocaleString());
        }

        result.append("</TD>");
        result.append("<TD style=\"white-space: nowrap\">");
        if(end !=null && end > 0) {
            Date dt = new Date(end.longValue());
            result.append(dt.toLocaleString());
        }
        result.append("</TD>");

        result.append("</TR>");
        return result.toString();
    }

    /**
     * summary, note and location are the only fields that isEmpty checks, and the only text fields
     * that toHtml shows.
     */
    private String summary;
    private String note;
    private String location;
    /**
     * Parsed by getInt on read, so a blank or malformed token leaves it null.
     */
    private Integer kind;
    /**
     * start and end are epoch milliseconds, as toHtml uses them. They are written as decimal text
     * and read back by getLong.
     */
    private Long start;
    private Long end;
    private String eventTimeZone;
    private String duration;
    private String allDay;
    private String hasAlarm;
    private String rrule;
    private String rdate;
    private String exrule;
    private String exdate;
    private String originalEvent;
    private String originalInstanceTime;
    private String originalAllDay;
    private String lastDate;
    private String organizer;
    private String deleted;
    /**
     * After fromBytes this may contain null slots for entries that Reminder.isEmpty() rejected.
     */
    private Reminder[] reminders;
    /**
     * These public fields are written at the tail of each record, but fromBytes only skips their
     * tokens, so they are output-only in this format.
     */
    public String alarm;
    public Long rrEnd;
    public Integer rrFrequency;
    public Integer rrCount;
    public Integer rrInterval;
    public Integer rrMIY;
    public Integer rrWIM;
    public Integer rrDIW;
    public Integer rrDIM;
    public Integer rrDIY;

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public Integer getKind() {
        return kind;
    }

    public void setKind(Integer kind) {
        this.kind = kind;
    }

    public Long getStart() {
        return start;
    }

    public void setStart(Long start) {
        this.start = start;
    }

    public Long getEnd() {
        return end;
    }

    public void setEnd(Long end) {
        this.end = end;
    }

    public String getEventTimeZone() {
        return eventTimeZone;
    }

    public void setEventTimeZone(String eventTimeZone) {
        this.eventTimeZone = eventTimeZone;
    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public String getAllDay() {
        return allDay;
    }

    public void setAllDay(String allDay) {
        this.allDay = allDay;
    }

    public String getHasAlarm() {
        return hasAlarm;
    }

    public void setHasAlarm(String hasAlarm) {
        this.hasAlarm = hasAlarm;
    }

    public String getRrule() {
        return rrule;
    }

    public void setRrule(String rrule) {
        this.rrule = rrule;
    }

    public String getRdate() {
        return rdate;
    }

    public void setRdate(String rdate) {
        this.rdate = rdate;
    }

    public String getExrule() {
        return exrule;
    }

    public void setExrule(String exrule) {
        this.exrule = exrule;
    }

    public String getExdate() {
        return exdate;
    }

    public void setExdate(String exdate) {
        this.exdate = exdate;
    }

    public String getOriginalEvent() {
        return originalEvent;
    }

    public void setOriginalEvent(String originalEvent) {
        this.originalEvent = originalEvent;
    }

    public String getOriginalInstanceTime() {
        return originalInstanceTime;
    }

    public void setOriginalInstanceTime(String originalInstanceTime) {
        this.originalInstanceTime = originalInstanceTime;
    }

    public String getOriginalAllDay() {
        return originalAllDay;
    }

    public void setOriginalAllDay(String originalAllDay) {
        this.originalAllDay = originalAllDay;
    }

    public String getLastDate() {
        return lastDate;
    }

    public void setLastDate(String lastDate) {
        this.lastDate = lastDate;
    }

    public String getOrganizer() {
        return organizer;
    }

    public void setOrganizer(String organizer) {
        this.organizer = organizer;
    }

    public String getDeleted() {
        return deleted;
    }

    public void setDeleted(String deleted) {
        this.deleted = deleted;
    }

    public String getCalendarId() {
        return calendarId;
    }

    public void setCalendarId(String calendarId) {
        this.calendarId = calendarId;
    }

    public String getEventColor() {
        return eventColor;
    }

    public void setEventColor(String eventColor) {
        this.eventColor = eventColor;
    }

    public String getSelfAttendeeStatus() {
        return selfAttendeeStatus;
    }

    public void setSelfAttendeeStatus(String selfAttendeeStatus) {
        this.selfAttendeeStatus = selfAttendeeStatus;
    }


    public String getAccessLevel() {
        return accessLevel;
    }

    public void setAccessLevel(String accessLevel) {
        this.accessLevel = accessLevel;
    }

    public String getAvailability() {
        return availability;
    }

    public void setAvailability(String availability) {
        this.availability = availability;
    }

    public String getHasExtendedProperties() {
        return hasExtendedProperties;
    }

    public void setHasExtendedProperties(String hasExtendedProperties) {
        this.hasExtendedProperties = hasExtendedProperties;
    }

    public String getHasAttendeeData() {
        return hasAttendeeData;
    }

    public void setHasAttendeeData(String hasAttendeeData) {
        this.hasAttendeeData = hasAttendeeData;
    }

    public String getGuestCanModify() {
        return guestCanModify;
    }

    public void setGuestCanModify(String guestCanModify) {
        this.guestCanModify = guestCanModify;
    }

    public String getGuestCanIviteOthers() {
        return guestCanIviteOthers;
    }

    public void setGuestCanIviteOthers(String guestCanIviteOthers) {
        this.guestCanIviteOthers = guestCanIviteOthers;
    }

    public String getGuestsCanSeeGuests() {
        return guestsCanSeeGuests;
    }

    public void setGuestsCanSeeGuests(String guestsCanSeeGuests) {
        this.guestsCanSeeGuests = guestsCanSeeGuests;
    }

    /**
     * Returns the internal array itself, so changes the caller makes to its slots affect what
     * printToStream and printRemindersToStream write next.
     */
    public Reminder[] getReminders() {
        return reminders;
    }

    /**
     * Stores the given reference. writeReminders later iterates it and skips null entries.
     */
    public void setReminders(Reminder[] reminders) {
        this.reminders = reminders;
    }

    public String getAlarm() {
        return alarm;
    }

    public void setAlarm(String alarm) {
        this.alarm = alarm;
    }

    public Long getRrEnd() {
        return rrEnd;
    }

    public void setRrEnd(Long rrEnd) {
        this.rrEnd = rrEnd;
    }

    public Integer getRrFrequency() {
        return rrFrequency;
    }

    public void setRrFrequency(Integer rrFrequency) {
        this.rrFrequency = rrFrequency;
    }

    public Integer getRrCount() {
        return rrCount;
    }

    public void setRrCount(Integer rrCount) {
        this.rrCount = rrCount;
    }

    public Integer getRrInterval() {
        return rrInterval;
    }

    public void setRrInterval(Integer rrInterval) {
        this.rrInterval = rrInterval;
    }

    public Integer getRrMIY() {
        return rrMIY;
    }

    public void setRrMIY(Integer rrMIY) {
        this.rrMIY = rrMIY;
    }

    public Integer getRrWIM() {
        return rrWIM;
    }

    public void setRrWIM(Integer rrWIM) {
        this.rrWIM = rrWIM;
    }

    public Integer getRrDIW() {
        return rrDIW;
    }

    public void setRrDIW(Integer rrDIW) {
        this.rrDIW = rrDIW;
    }

    public Integer getRrDIM() {
        return rrDIM;
    }

    public void setRrDIM(Integer rrDIM) {
        this.rrDIM = rrDIM;
    }

    public Integer getRrDIY() {
        return rrDIY;
    }

    public void setRrDIY(Integer rrDIY) {
        this.rrDIY = rrDIY;
    }
}
