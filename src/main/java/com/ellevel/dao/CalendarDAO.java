/*
 * Declares calendar and event access, with each group following the same cursor cycle: check
 * columns, open, read the current row, move to the next, close. Event counts and cursors take a
 * calendar name. Events can also be read in pages by offset and limit, pushed singly or as a list,
 * and directed to a default calendar.
 */
package com.ellevel.dao;

import com.ellevel.model.OrgCalendar;
import com.ellevel.model.OrgEvent;

import java.util.List;

public interface CalendarDAO {
    /**
     * Calendars
     */
    public void push(OrgCalendar calendar);

    public int getCalendarsAmount();

    void checkCalendarColumns();

    boolean openCalendarsCursosr();

    OrgCalendar getCurrentFromCalendarsCursor();

    boolean moveToNextCalendarsCursorPosition();

    boolean closeCalendarsCursor();

    /**
     * Obsluga bledow
     * @return string o komunikatach bledu ktore wystapily
     */
    public String getErrors();

    /**
     * Events
     */
    public int getEventsAmount(String calendar);

    void checkEventColumns();

    boolean openEventsCursosr(String calendar);

    OrgEvent getCurrentFromEventsCursor();

    boolean moveToNextEventsCursorPosition();

    boolean closeEventsCursor();

    public List<OrgEvent> getCalendar(String calendar, int offset, int limit);

    public int push(List<OrgEvent> events);

    public boolean push(OrgEvent event);

    public boolean isRestoreToDefaultCalendar();

    public void setDefaultCalendar(String defaultCalendar);

    List<String> getCalendarsList();
}
