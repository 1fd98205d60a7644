/*
 * Copies calendars, events and reminders between the app's OrgCalendar, OrgEvent and Reminder
 * objects and the Android calendar content provider. checkCalendarColumns and checkEventColumns
 * must run first: they record where each provider column sits, and every reader and writer skips a
 * column whose index is -1. Reading uses one shared cursor field: open it, read the current row,
 * move to the next row, then close it. Writing runs push(OrgCalendar) first to map calendar ids
 * from the source to ids on the device, then push(OrgEvent), which matches each event against
 * existing rows and either inserts it, overwrites it or skips it. Provider URIs depend on the SDK
 * level, and failures leave a key in errors.
 */
package com.ellevel.dao;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.ellevel.model.OrgCalendar;
import com.ellevel.model.OrgEvent;
import com.ellevel.model.Reminder;
import com.ellevel.utils.Utils;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class CalendarDAOImpl implements CalendarDAO {

	private ContentResolver cr;

	private Context context;

	/**
	 * When true, push(OrgEvent) updates a matching existing event instead of returning false. Only
	 * the three-argument constructor sets it.
	 */
	private boolean overwrite = false;

	/**
	 * Read from the "to_default_calendar" preference in the constructor. When true, every pushed
	 * event goes to defaultCalendarId and calendarsIdMap is not consulted.
	 */
	private boolean toDefaultCalendar = false;

	/**
	 * Target calendar for events whose source calendar has no mapping, or for every event when
	 * toDefaultCalendar is set. Replaced through setDefaultCalendar.
	 */
	private String defaultCalendarId = "1";

	// calendars keys
	private static final String CALENDAR_ID = "calendar_id";
	private static final String ID = "_id";
	private static final String ACCOUNT_NAME = "account_name";
	private static final String ACCOUNT_TYPE = "account_type";
	private static final String NAME = "name";
	private static final String DISPLAY_NAME = "calendar_displayName";
	private static final String COLOR = "calendar_color";
	private static final String ACCESS_LEVEL = "calendar_access_level";
	private static final String VISIBLE = "visible";
	private static final String SYNC_EVENTS = "sync_events";
	private static final String LOCATION = "calendar_location";
	private static final String TIMEZONE = "calendar_timezone";
	private static final String OWNER_ACCOUNT = "ownerAccount";
	private static final String CAN_ORGANIZER_RESPOND = "canOrganizerRespond";
	private static final String CAN_MODIFY_TIMEZONE = "canModifyTimeZone";
	private static final String CAN_PARTIALLY_UPDATE = "canPartiallyUpdate";
	private static final String MAX_REMINDERS = "maxReminders";
	private static final String ALLOWED_REMINDERS = "allowedReminders";
	private static final String ALLOWED_AVAILABILITY = "allowedAvailability";
	private static final String ALLOWED_ATTENDEE = "allowedAttendeeTypes";
	private static final String DELETED = "deleted";

	// events keys
	private static final String EVENT_ID = "event_id";
	private static final String TITLE = "title";
	private static final String EVENT_LOCATION = "eventLocation";
	private static final String DESCRIPTION = "description";
	private static final String EVENT_STATUS = "eventStatus";
	private static final String DTSTART = "dtstart";
	private static final String DTEND = "dtend";
	private static final String EVENT_TIMEZONE = "eventTimezone";
	private static final String DURATION = "duration";
	private static final String ALL_DAY = "allDay";
	private static final String HAS_ALARM = "hasAlarm";
	private static final String RRULE = "rrule";
	private static final String RDATE = "rdate";
	private static final String EXRULE = "exrule";
	private static final String EXDATE = "exdate";
	private static final String ORIGINAL_EVENT = "originalEvent";
	private static final String ORIGINAL_INSTANCE = "originalInstanceTime";
	private static final String ORIGINALL_ALL_DAY = "originalAllDay";
	private static final String LAST_DATE = "lastDate";
	private static final String ORGANIZER = "organizer";

	// reminders keys
	private static final String MINUTES = "minutes";
	private static final String METHOD = "method";

	// uris
	private static final String CALENDARS_URI_OLD = "content://calendar/calendars";
	/**
	 * Each URI pair differs only in authority. getCalendarUri, getEventsUri and getRemindersUri
	 * choose the first of a pair on SDK level 7 or lower and the second above it.
	 */
	private static final String CALENDARS_URI_NEW = "content://com.android.calendar/calendars";
	private static final String EVENTS_URI_OLD = "content://calendar/events";
	private static final String EVENTS_URI_NEW = "content://com.android.calendar/events";
	private static final String REMINDERS_URI_OLD = "content://calendar/reminders";
	private static final String REMINDERS_URI_NEW = "content://com.android.calendar/reminders";

	/**
	 * Key is calendar id in resource file, value is calendar id in database
	 */
	private HashMap<String, String> calendarsIdMap;

	/** Calendars */

	int idCalendarColumn;

	/**
	 * Calendar column indexes are assigned only by checkCalendarColumns; getColumnIndex returns -1
	 * for a column this provider lacks, and the calendar readers and writers test for that.
	 */
	int accountNameColumn;

	int accountTypeColumn;

	int nameColumn;

	int displayNameColumn;

	int colorColumn;

	int accessLevelColumn;

	int visibleColumn;

	int syncEventsColumn;

	int locationColumn;

	int timezoneColumn;

	int ownerAccountColumn;

	int canOrganizerRespondColumn;

	int canModifyTimeZoneColumn;

	int canPartiallyUpdateColumn;

	int maxRemindersColumn;

	int allowedRemindersColumn;

	int allowedAvailabilityColumn;

	int allowedAttendeeTypesColumn;

	int deletedCalendarColumn;

	/** Events */
	int idColumn = -1;

	/**
	 * Event column indexes start at -1 so that, until checkEventColumns runs,
	 * getCurrentFormEventsCursor and getEventValues treat every column as absent. The exceptions
	 * are calendar_id, which is always written, and the reminder lookup, which needs idColumn.
	 */
	int calendarIdColumn = -1;

	int titleColumn = -1;

	int eventLocationColumn = -1;

	int descriptionColumn = -1;

	int eventStatusColumn = -1;

	int dtstartColumn = -1;

	int dtendColumn = -1;

	int eventTimezoneColumn = -1;

	int durationColumn = -1;

	int allDayColumn = -1;

	int hasAlarmColumn = -1;

	int rruleColumn = -1;

	int rdateColumn = -1;

	int exruleColumn = -1;

	int exdateColumn = -1;

	int originalEventColumn = -1;

	int originalInstanceTimeColumn = -1;

	int originalAllDayColumn = -1;

	int lastDateColumn = -1;

	int organizerColumn = -1;

	int deletedColumn = -1;

	/**
	 * Shared by the events and calendars iteration methods, so only one of those iterations can be
	 * open at a time. Opening either one replaces the reference without closing the previous
	 * cursor.
	 */
	private Cursor cursor;

	/**
	 * Holds the key of the last provider failure ("provider_not_work"); nothing in this class
	 * resets it, so a caller sees any earlier failure too.
	 */
	private String errors;

	/**
	 * The two-argument form leaves overwrite false and calendarsIdMap null, so push(OrgEvent) can
	 * use it only when toDefaultCalendar is true.
	 */
	public CalendarDAOImpl(ContentResolver cr, Context c) {
		this.cr = cr;
		context = c;
		toDefaultCalendar = Utils.getPreferenceBooleanValue(
				Utils.getSharedPreferences(c), "to_default_calendar");
	}

	/**
	 * Delegates to the two-argument constructor for the preference, then creates the id map that
	 * push(OrgCalendar) fills and push(OrgEvent) reads.
	 */
	public CalendarDAOImpl(ContentResolver cr, Context c, boolean overwrite) {
		this(cr, c);
		this.overwrite = overwrite;
		calendarsIdMap = new HashMap<String, String>();
	}

	/**
	 * Returns the _id of every calendar row in provider order. A provider that returns no cursor
	 * yields an empty list plus the error key; an empty cursor yields an empty list with no error.
	 */
	@Override
	public List<String> getCalendarsList() {
		List<String> result = new LinkedList<String>();
		String[] projection = new String[] { ID };
		Cursor cursor;
		Uri calUri = getCalendarUri();
		cursor = cr.query(calUri, projection, null, null, null);
		if (cursor != null && cursor.moveToFirst()) {
			int idColumn = cursor.getColumnIndex(ID);
			do {
				String calId = cursor.getString(idColumn);
				result.add(calId);
			} while (cursor.moveToNext());
		} else if (cursor == null) {
			this.errors = "provider_not_work";
		}
		if (cursor != null && !cursor.isClosed())
			cursor.close();
		return result;
	}

	/**
	 * Needs at least one calendar row: with none, or with no cursor, it sets the error and
	 * returns, leaving the indexes from before. The cursor is closed in the finally block on every
	 * path, including the early return.
	 */
	@Override
	public void checkCalendarColumns() {
		Uri calUri = getCalendarUri();
		Cursor cursor = null;

		try {
			cursor = cr.query(calUri, null, null, null, null);
			if (cursor == null || !cursor.moveToFirst()) {
				errors = "provider_not_work";
				return;
			}

			// get columns
			idCalendarColumn = cursor.getColumnIndex(ID);
			accountNameColumn = cursor.getColumnIndex(ACCOUNT_NAME);
			accountTypeColumn = cursor.getColumnIndex(ACCOUNT_TYPE);
			nameColumn = cursor.getColumnIndex(NAME);
			displayNameColumn = cursor.getColumnIndex(DISPLAY_NAME);
			colorColumn = cursor.getColumnIndex(COLOR);
			accessLevelColumn = cursor.getColumnIndex(ACCESS_LEVEL);
			visibleColumn = cursor.getColumnIndex(VISIBLE);
			syncEventsColumn = cursor.getColumnIndex(SYNC_EVENTS);
			locationColumn = cursor.getColumnIndex(LOCATION);
			timezoneColumn = cursor.getColumnIndex(TIMEZONE);
			ownerAccountColumn = cursor.getColumnIndex(OWNER_ACCOUNT);
			canOrganizerRespondColumn = cursor
					.getColumnIndex(CAN_ORGANIZER_RESPOND);
			canModifyTimeZoneColumn = cursor
					.getColumnIndex(CAN_MODIFY_TIMEZONE);
			canPartiallyUpdateColumn = cursor
					.getColumnIndex(CAN_PARTIALLY_UPDATE);
			maxRemindersColumn = cursor.getColumnIndex(MAX_REMINDERS);
			allowedRemindersColumn = cursor.getColumnIndex(ALLOWED_REMINDERS);
			allowedAvailabilityColumn = cursor
					.getColumnIndex(ALLOWED_AVAILABILITY);
			allowedAttendeeTypesColumn = cursor.getColumnIndex(ALLOWED_ATTENDEE);
			deletedCalendarColumn = cursor.getColumnIndex(DELETED);
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
	}

	/**
	 * Unlike checkCalendarColumns, this accepts an empty cursor. Only a null cursor aborts, and in
	 * that case the indexes keep their earlier values, which are -1 on a fresh instance.
	 */
	@Override
	public void checkEventColumns() {
		Uri eventsUri = getEventsUri();
		Cursor cursor = null;

		try {
			cursor = cr.query(eventsUri, null, null, null, null);
			// The columns are read even with no events on the device, so a restore into an empty
			// calendar writes the whole events.
			if (cursor == null) {
				errors = "provider_not_work";
				return;
			}

			idColumn = cursor.getColumnIndex(ID);
			calendarIdColumn = cursor.getColumnIndex(CALENDAR_ID);
			titleColumn = cursor.getColumnIndex(TITLE);
			eventLocationColumn = cursor.getColumnIndex(EVENT_LOCATION);
			descriptionColumn = cursor.getColumnIndex(DESCRIPTION);
			eventStatusColumn = cursor.getColumnIndex(EVENT_STATUS);
			dtstartColumn = cursor.getColumnIndex(DTSTART);
			dtendColumn = cursor.getColumnIndex(DTEND);
			eventTimezoneColumn = cursor.getColumnIndex(EVENT_TIMEZONE);
			durationColumn = cursor.getColumnIndex(DURATION);
			allDayColumn = cursor.getColumnIndex(ALL_DAY);
			hasAlarmColumn = cursor.getColumnIndex(HAS_ALARM);
			rruleColumn = cursor.getColumnIndex(RRULE);
			rdateColumn = cursor.getColumnIndex(RDATE);
			exruleColumn = cursor.getColumnIndex(EXRULE);
			exdateColumn = cursor.getColumnIndex(EXDATE);
			originalEventColumn = cursor.getColumnIndex(ORIGINAL_EVENT);
			originalInstanceTimeColumn = cursor
					.getColumnIndex(ORIGINAL_INSTANCE);
			originalAllDayColumn = cursor.getColumnIndex(ORIGINALL_ALL_DAY);
			lastDateColumn = cursor.getColumnIndex(LAST_DATE);
			organizerColumn = cursor.getColumnIndex(ORGANIZER);
			deletedColumn = cursor.getColumnIndex(DELETED);

		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
	}

	/**
	 * Counts the event rows whose calendar_id equals the argument by querying all columns and
	 * reading getCount. A null cursor gives 0 and sets the error key.
	 */
	@Override
	public int getEventsAmount(String calendarId) {
		
		int result = 0;
		
		Cursor c = null;

		try {
			c = cr.query(getEventsUri(), null, CALENDAR_ID + "=?",
					new String[] { calendarId }, null);
			
			if (c != null) {
				result = c.getCount();
			} else
				errors = "provider_not_work";
		} finally {
			if (c != null && !c.isClosed())
				c.close();
		}

		return result;
	}

	/**
	 * Starts the events iteration: it stores the query result in the shared cursor and reports
	 * whether a first row exists. Follow it with getCurrentFromEventsCursor and
	 * moveToNextEventsCursorPosition, and finish with closeEventsCursor.
	 */
	@Override
	public boolean openEventsCursosr(String calendarId) {
		cursor = cr.query(getEventsUri(), null, CALENDAR_ID + "=?",
				new String[] { calendarId }, null);
		return cursor.moveToFirst();
	}

	/**
	 * Reads the row the shared cursor is on; openEventsCursosr must have returned true first.
	 */
	@Override
	public OrgEvent getCurrentFromEventsCursor() {
		return getCurrentFormEventsCursor(cursor);
	}

	/**
	 * Build {@link com.ellevel.model.OrgEvent} from cursor current
	 * position
	 * 
	 * @param cursor
	 *            cursor to read data from
	 * @return {@link com.ellevel.model.OrgEvent}
	 */
	private OrgEvent getCurrentFormEventsCursor(Cursor cursor) {
		OrgEvent event = new OrgEvent();

		if (titleColumn > -1) {
			event.setSummary(cursor.getString(titleColumn));
		}

		if (descriptionColumn > -1) {
			event.setNote(cursor.getString(descriptionColumn));
		}

		if (eventLocationColumn > -1) {
			event.setLocation(cursor.getString(eventLocationColumn));
		}

		if (eventStatusColumn > -1) {
			event.setKind(cursor.getInt(eventStatusColumn));
		}

		if (dtstartColumn > -1) {
			event.setStart(cursor.getLong(dtstartColumn));
		}

		if (dtendColumn > -1) {
			event.setEnd(cursor.getLong(dtendColumn));
		}

		if (eventTimezoneColumn > -1) {
			event.setEventTimeZone(cursor.getString(eventTimezoneColumn));
		}

		if (durationColumn > -1) {
			event.setDuration(cursor.getString(durationColumn));
		}

		if (allDayColumn > -1) {
			event.setAllDay(cursor.getString(allDayColumn));
		}

		if (hasAlarmColumn > -1) {
			event.setHasAlarm(cursor.getString(hasAlarmColumn));
		}

		if (rruleColumn > -1) {
			event.setRrule(cursor.getString(rruleColumn));
		}

		if (rdateColumn > -1) {
			event.setRdate(cursor.getString(rdateColumn));
		}

		if (exruleColumn > -1) {
			event.setExrule(cursor.getString(exruleColumn));
		}

		if (exdateColumn > -1) {
			event.setExdate(cursor.getString(exdateColumn));
		}

		if (originalEventColumn > -1) {
			event.setOriginalEvent(cursor.getString(originalEventColumn));
		}

		if (originalInstanceTimeColumn > -1) {
			event.setOriginalInstanceTime(cursor
					.getString(originalInstanceTimeColumn));
		}

		if (originalAllDayColumn > -1) {
			event.setOriginalAllDay(cursor.getString(originalAllDayColumn));
		}

		if (lastDateColumn > -1) {
			event.setLastDate(cursor.getString(lastDateColumn));
		}

		if (organizerColumn > -1) {
			event.setOrganizer(cursor.getString(organizerColumn));
		}

		if (deletedColumn > -1) {
			event.setDeleted(cursor.getString(deletedColumn));
		}

		if (calendarIdColumn > -1) {
			event.setCalendarId(cursor.getString(calendarIdColumn));
		}

		// The reminder lookup needs a non-empty _id; without one the event is returned without
		// querying reminders.
		String eventId = null;
		if (idColumn > -1) {
			eventId = cursor.getString(idColumn);
		}

		if (StringUtils.isNotEmpty(eventId)) {
			event.setReminders(readReminders(eventId));
		}

		return event;
	}

	/**
	 * Read reminders values from database
	 * 
	 * @param eventId
	 *            event id which reminders needs to read
	 * @return array of {@link com.ellevel.model.Reminder} or null if
	 *         can't read
	 */
	private Reminder[] readReminders(String eventId) {

		Reminder reminders[] = null;
		Reminder reminder;

		Cursor reminderCursor = null;

		try {
			reminderCursor = cr.query(getRemindersUri(), null, EVENT_ID
					+ " = ?", new String[] { eventId }, null);

			reminders = new Reminder[reminderCursor.getCount()];

			// The cursor starts before the first row, so moveToNext visits every row and
			// getPosition gives the matching index from 0.
			while (reminderCursor.moveToNext()) {
				reminder = new Reminder();
				reminder.setMinutes(reminderCursor.getString(reminderCursor
						.getColumnIndex(MINUTES)));
				reminder.setMethod(reminderCursor.getString(reminderCursor
						.getColumnIndex(METHOD)));
				if (!reminder.isEmpty()) {
					reminders[reminderCursor.getPosition()] = reminder;
				}
			}
		} catch (Exception e) {
			Log.e("ElleVel", e.getMessage(), e);
			Utils.log2File(e.getMessage());
		} finally {
			if (reminderCursor != null && !reminderCursor.isClosed())
				reminderCursor.close();
		}

		return reminders;
	}

	/**
	 * Advances the shared cursor opened by either openEventsCursosr or openCalendarsCursosr; false
	 * means the last row has been passed.
	 */
	@Override
	public boolean moveToNextEventsCursorPosition() {
		return cursor.moveToNext();
	}

	/**
	 * Closes whatever the shared cursor currently holds and always reports true.
	 */
	@Override
	public boolean closeEventsCursor() {
		cursor.close();
		return true;
	}

	/**
	 * Returns the rows of one calendar from index from (0-based) up to but not including to. For
	 * example, with from=2 and to=5, the cursor is set to position 1, and the loop then reads
	 * positions 2, 3 and 4; at position 5 the test 5 < 5 fails.
	 */
	@Override
	public List<OrgEvent> getCalendar(String id, int from, int to) {
		List<OrgEvent> result = new LinkedList<OrgEvent>();
		Cursor cursor = cr.query(getEventsUri(), null, CALENDAR_ID + "=?",
				new String[] { String.valueOf(id) }, null);

		if (from > 0) {
			cursor.moveToPosition(from - 1);
		}

		// moveToNext runs before the range test, so the cursor moves one row past the last row
		// read; it is closed right after, so this does no harm.
		while (cursor.moveToNext() && from++ < to) {
			result.add(getCurrentFormEventsCursor(cursor));
		}
		cursor.close();
		return result;
	}

	/**
	 * Insert given event to given calendar
	 * 
	 * @param calendarId
	 *            calendar to store event in
	 * @param event
	 *            event
	 * @return true if event was inserted
	 */
	private boolean insertEvent(String calendarId, OrgEvent event) {
		boolean inserted = false;
		ContentValues cv = getEventValues(event, calendarId);
		Uri newEventUri = cr.insert(getEventsUri(), cv);

		if (newEventUri != null) {
			long newEventId = ContentUris.parseId(newEventUri);
			addReminders(event.getReminders(), newEventId);
			if (newEventId > -1L) {
				inserted = true;
			}
		}

		return inserted;
	}

	/**
	 * Update event values from given parameters
	 * 
	 * @param calendarId
	 *            id of calendar where event should be stored
	 * @param event
	 *            event contains values
	 * @param eventId
	 *            updating event id
	 * @return true if event was updated
	 */
	private boolean updateEvent(String calendarId, OrgEvent event, String eventId) {
		ContentValues cv = getEventValues(event, calendarId);
		Uri eventUri = ContentUris.withAppendedId(getEventsUri(),
				Long.parseLong(eventId));
		int updated = cr.update(eventUri, cv, null, null);
		deleteReminders(Long.valueOf(eventId));
		addReminders(event.getReminders(), Long.parseLong(eventId));
		return updated > 0;
	}

	/**
	 * Prepare {@link android.content.ContentValues} with values of the given
	 * event
	 * 
	 * @param event
	 *            event contains values for {@link android.content.ContentValues}
	 * @param calendarId
	 *            id of calendar to store this event
	 * @return {@link android.content.ContentValues} with values of the given event
	 */
	private ContentValues getEventValues(OrgEvent event, String calendarId) {
		ContentValues cv = new ContentValues();

		if (calendarId != null) {
			cv.put(CALENDAR_ID, calendarId);
		} else {
			cv.put(CALENDAR_ID, event.getCalendarId());
		}
		if (titleColumn > -1 && event.getSummary() != null) {
			cv.put(TITLE, event.getSummary());
		}
		if (descriptionColumn > -1 && event.getNote() != null) {
			cv.put(DESCRIPTION, event.getNote());
		}
		if (eventLocationColumn > -1 && event.getLocation() != null) {
			cv.put(EVENT_LOCATION, event.getLocation());
		}
		// A start of 0 or below is treated as unset and left out.
		if (dtstartColumn > -1 && event.getStart() != null
				&& event.getStart() > 0) {
			cv.put(DTSTART, event.getStart().toString());
		}
		// dtend is written only when the event has no duration, so the two never appear together.
		// For example, an event with end 3600000 and duration "PT1H" sends only the duration.
		if (dtendColumn > -1 && event.getEnd() != null && event.getEnd() > 0
				&& StringUtils.isEmpty(event.getDuration())) {
			cv.put(DTEND, event.getEnd().toString());
		}
		if (eventTimezoneColumn > -1
				&& StringUtils.isNotEmpty(event.getEventTimeZone())) {
			cv.put(EVENT_TIMEZONE, event.getEventTimeZone());
		}
		if (durationColumn > -1 && StringUtils.isNotEmpty(event.getDuration())) {
			cv.put(DURATION, event.getDuration());
		}
		if (allDayColumn > -1 && StringUtils.isNotEmpty(event.getAllDay())) {
			cv.put(ALL_DAY, event.getAllDay());
		}
		if (hasAlarmColumn > -1 && StringUtils.isNotEmpty(event.getHasAlarm())) {
			cv.put(HAS_ALARM, event.getHasAlarm());
		}
		if (rruleColumn > -1 && StringUtils.isNotEmpty(event.getRrule())) {
			cv.put(RRULE, event.getRrule());
		}
		if (rdateColumn > -1 && StringUtils.isNotEmpty(event.getRdate())) {
			cv.put(RDATE, event.getRdate());
		}
		if (exruleColumn > -1 && StringUtils.isNotEmpty(event.getExrule())) {
			cv.put(EXRULE, event.getExrule());
		}
		if (exdateColumn > -1 && StringUtils.isNotEmpty(event.getExdate())) {
			cv.put(EXDATE, event.getExdate());
		}
		if (originalEventColumn > -1
				&& StringUtils.isNotEmpty(event.getOriginalEvent())) {
			cv.put(ORIGINAL_EVENT, event.getOriginalEvent());
		}
		if (originalInstanceTimeColumn > -1
				&& StringUtils.isNotEmpty(event.getOriginalInstanceTime())) {
			cv.put(ORIGINAL_INSTANCE, event.getOriginalInstanceTime());
		}
		if (originalAllDayColumn > -1
				&& StringUtils.isNotEmpty(event.getOriginalAllDay())) {
			cv.put(ORIGINALL_ALL_DAY, event.getOriginalAllDay());
		}
		if (lastDateColumn > -1
				&& StringUtils.isNotEmpty(event.getLastDate())) {
			cv.put(LAST_DATE, event.getLastDate());
		}
		if (organizerColumn > -1
				&& StringUtils.isNotEmpty(event.getOrganizer())) {
			cv.put(ORGANIZER, event.getOrganizer());
		}
		if (deletedColumn > -1
				&& StringUtils.isNotEmpty(event.getDeleted())) {
			cv.put(DELETED, event.getDeleted());
		}
		// The kind read from eventStatus as an int is written back as its string form.
		if (eventStatusColumn > -1 && event.getKind() != null) {
			cv.put(EVENT_STATUS, event.getKind().toString());
		}
		return cv;
	}

	/**
	 * Insert given reminders
	 * 
	 * @param reminders
	 *            reminders to insert
	 * @param newEventId
	 *            added event id
	 */
	private void addReminders(Reminder[] reminders, long newEventId) {
		if (reminders != null) {
			ContentValues cv;

			for (Reminder reminder : reminders) {
				if (reminder == null) {
					continue;
				}
				cv = getReminderValues(reminder);
				// An empty reminder still produces a row here, holding only the event id, because
				// getReminderValues returns empty values for it.
				cv.put(EVENT_ID, newEventId);
				cr.insert(getRemindersUri(), cv);
			}
		}
	}

	/**
	 * Encode given reminder row to {@link android.content.ContentValues} object
	 * 
	 * @param reminder
	 *            source for the fields values
	 * @return {@link android.content.ContentValues} with values from given
	 *         reminder
	 */
	private ContentValues getReminderValues(Reminder reminder) {
		ContentValues cv = new ContentValues();

		if (!reminder.isEmpty()) {
			if (StringUtils.isNotEmpty(reminder.getMethod())) {
				cv.put(METHOD, reminder.getMethod());
			}
			if (StringUtils.isNotEmpty(reminder.getMinutes())) {
				cv.put(MINUTES, reminder.getMinutes());
			}
		}

		return cv;
	}

	/**
	 * Deletes every reminder row for the event and returns the number deleted; a null id deletes
	 * nothing and returns 0.
	 */
	private int deleteReminders(Long eventId) {
		int deleted = 0;
		if (eventId != null) {
			deleted = cr.delete(getRemindersUri(), EVENT_ID + " = ?",
					new String[] { eventId.toString() });
		}
		return deleted;
	}

	/**
	 * Returns true when the event was inserted or overwritten, and false when a match exists
	 * without overwrite or when an exception is caught. The result does not reflect whether the
	 * provider actually accepted the insert or update.
	 */
	@Override
	public boolean push(OrgEvent event) {

		String[] projection = new String[] { ID };

		if (toDefaultCalendar) {
			event.setCalendarId(defaultCalendarId);
		} else if (calendarsIdMap.get(event.getCalendarId()) == null) { // calendar
																		// is
																		// not
																		// presented
			if (StringUtils.isNotEmpty(defaultCalendarId)) { // try to insert
																// to default
																// calendar
				event.setCalendarId(defaultCalendarId);
			}

		} else {
			event.setCalendarId(calendarsIdMap.get(event.getCalendarId()));
		}

		Cursor cursor = null;
		try {
			// Looks for an existing, non-deleted event with the same title, description, location
			// and start; each criterion applies only when the event has that value.
			cursor = cr.query(getEventsUri(), projection,
					buildEventSearchQuery(event),
					buildEventSearchSelectionArgs(event), null);

			if (cursor.moveToFirst()) { // event is exist

				// Only the first matching row is updated, even when several rows match.
				if (overwrite) { // overwrite event
					String eventId;
					int idColumn;
					idColumn = cursor.getColumnIndex(ID);
					eventId = cursor.getString(idColumn);
					// Passing null makes getEventValues take calendar_id from the event, which was
					// remapped above.
					updateEvent(null, event, eventId);
					return true;
				} else { // not overwrite
					return false;
				}

			} else { // event is not exist

				insertEvent(null, event);

				return true;
			}
		} catch (Exception e) {
			Utils.log2File("add event", e);
			Log.e("ElleVel", e.getMessage(), e);
		} finally {
			if (cursor != null && !cursor.isClosed())
				cursor.close();
		}

		return false;
	}

	/**
	 * Pushes each event in order and counts every attempt, so the result equals the list size
	 * whether events were inserted, skipped or failed.
	 */
	@Override
	public int push(List<OrgEvent> events) {

		int eventsAmt = 0;

		for (OrgEvent e : events) {
			push(e);
			eventsAmt++;
		}

		return eventsAmt;
	}

	/**
	 * Get first calendar id from existing calendars
	 * 
	 * @return calendar id
	 */
	private String getFirstCalendarId() {
		String firstCalendarId = null;

		List<String> cals = getCalendarsList();

		if (cals != null) {
			firstCalendarId = cals.get(0);
		}

		return firstCalendarId;
	}

	/**
	 * Build selection query for search same event in database
	 * 
	 * @param event
	 *            event to find
	 * @return selection string
	 */
	private String buildEventSearchQuery(OrgEvent event) {
		StringBuilder queryBuilder = new StringBuilder();
		if (StringUtils.isNotEmpty(event.getSummary())) {
			queryBuilder.append(TITLE);
			queryBuilder.append(" = ?");
		}

		if (StringUtils.isNotEmpty(event.getNote())) {
			if (queryBuilder.length() > 0) {
				queryBuilder.append(" AND ");
			}
			queryBuilder.append(DESCRIPTION);
			queryBuilder.append(" = ?");
		}

		if (StringUtils.isNotEmpty(event.getLocation())) {
			if (queryBuilder.length() > 0) {
				queryBuilder.append(" AND ");
			}
			queryBuilder.append(EVENT_LOCATION);
			queryBuilder.append(" = ?");
		}

		if (event.getStart() != null) {
			if (queryBuilder.length() > 0) {
				queryBuilder.append(" AND ");
			}
			queryBuilder.append(DTSTART);
			queryBuilder.append(" = ?");
		}

		// check deleted
		if (queryBuilder.length() > 0) {
			queryBuilder.append(" AND ");
		}
		queryBuilder.append(DELETED);
		queryBuilder.append(" = " + 0);

		return queryBuilder.toString();
	}

	/**
	 * Build selection args for search same event in database
	 * 
	 * @param event
	 *            event to find
	 * @return selection args
	 */
	private String[] buildEventSearchSelectionArgs(OrgEvent event) {

		int elements = 0;

		if (StringUtils.isNotEmpty(event.getSummary())) {
			elements++;
		}

		if (StringUtils.isNotEmpty(event.getNote())) {
			elements++;
		}

		if (StringUtils.isNotEmpty(event.getLocation())) {
			elements++;
		}

		if (event.getStart() != null) {
			elements++;
		}

		String[] result = new String[elements];

		int index = 0;
		if (StringUtils.isNotEmpty(event.getSummary())) {
			result[index++] = event.getSummary();
		}

		if (StringUtils.isNotEmpty(event.getNote())) {
			result[index++] = event.getNote();

		}

		if (StringUtils.isNotEmpty(event.getLocation())) {
			result[index++] = event.getLocation();
		}

		if (event.getStart() != null) {
			result[index] = event.getStart().toString();
		}

		return result;
	}

	/**
	 * Counts all calendar rows; a null cursor gives 0 and sets the error key.
	 */
	@Override
	public int getCalendarsAmount() {
		int result = 0;
		Cursor c = null;

		try {
			c = cr.query(getCalendarUri(), null, null, null, null);
			
			if (c != null) {
				result = c.getCount();
			} else
				errors = "provider_not_work";
		} finally {
			if (c != null && !c.isClosed())
				c.close();
		}

		return result;
	}

	/**
	 * Starts the calendars iteration on the shared cursor and reports whether a first row exists.
	 * Use getCurrentFromCalendarsCursor and moveToNextCalendarsCursorPosition next, then
	 * closeCalendarsCursor.
	 */
	@Override
	public boolean openCalendarsCursosr() {
		cursor = cr.query(getCalendarUri(), null, null, null, null);
		return cursor.moveToFirst();
	}

	/**
	 * Reads the row the shared cursor is on; openCalendarsCursosr must have returned true first.
	 */
	@Override
	public OrgCalendar getCurrentFromCalendarsCursor() {
		return getCurrentFormCalendarsCursor(cursor);
	}

	/**
	 * Build {@link com.ellevel.model.OrgCalendar} from cursor current
	 * position
	 * 
	 * @param cursor
	 *            cursor to read data from
	 * @return {@link com.ellevel.model.OrgCalendar}
	 */
	private OrgCalendar getCurrentFormCalendarsCursor(Cursor cursor) {
		OrgCalendar calendar = new OrgCalendar();

		if (idCalendarColumn > -1) {
			calendar.setId(cursor.getString(idCalendarColumn));
		}

		if (accountNameColumn > -1) {
			calendar.setAccountName(cursor.getString(accountNameColumn));
		}

		if (accountTypeColumn > -1) {
			calendar.setAccountType(cursor.getString(accountTypeColumn));
		}

		if (nameColumn > -1) {
			calendar.setName(cursor.getString(nameColumn));
		}

		if (displayNameColumn > -1) {
			calendar.setDisplayName(cursor.getString(displayNameColumn));
		}

		if (colorColumn > -1) {
			calendar.setColor(cursor.getString(colorColumn));
		}

		if (accessLevelColumn > -1) {
			calendar.setAccessLevel(cursor.getString(accessLevelColumn));
		}

		if (visibleColumn > -1) {
			calendar.setVisible(cursor.getString(visibleColumn));
		}

		if (syncEventsColumn > -1) {
			calendar.setSyncEvents(cursor.getString(syncEventsColumn));
		}

		if (locationColumn > -1) {
			calendar.setLocation(cursor.getString(locationColumn));
		}

		if (timezoneColumn > -1) {
			calendar.setTimezone(cursor.getString(timezoneColumn));
		}

		if (ownerAccountColumn > -1) {
			calendar.setOwnerAccount(cursor.getString(ownerAccountColumn));
		}

		if (canOrganizerRespondColumn > -1) {
			calendar.setCanOrganizerRespond(cursor
					.getString(canOrganizerRespondColumn));
		}

		if (canModifyTimeZoneColumn > -1) {
			calendar.setCanModifyTimeZone(cursor
					.getString(canModifyTimeZoneColumn));
		}

		if (canPartiallyUpdateColumn > -1) {
			calendar.setCanPartiallyUpdate(cursor
					.getString(canPartiallyUpdateColumn));
		}

		if (maxRemindersColumn > -1) {
			calendar.setMaxReminders(cursor.getString(maxRemindersColumn));
		}

		if (allowedRemindersColumn > -1) {
			calendar.setAllowedReminders(cursor
					.getString(allowedRemindersColumn));
		}

		if (allowedAvailabilityColumn > -1) {
			calendar.setAllowedAvailability(cursor
					.getString(allowedAvailabilityColumn));
		}

		if (allowedAttendeeTypesColumn > -1) {
			calendar.setAllowedAttendeeTypes(cursor
					.getString(allowedAttendeeTypesColumn));
		}

		if (deletedCalendarColumn > -1) {
			calendar.setDeleted(cursor.getString(deletedCalendarColumn));
		}

		return calendar;
	}

	/**
	 * Same shared cursor as the events iteration, so it advances whichever query was opened last.
	 */
	@Override
	public boolean moveToNextCalendarsCursorPosition() {
		return cursor.moveToNext();
	}

	/**
	 * Closes the shared cursor and always reports true.
	 */
	@Override
	public boolean closeCalendarsCursor() {
		cursor.close();
		return true;
	}

	/**
	 * Inserts given calendar in the database
	 * 
	 * @param c
	 *            calendar to insert
	 * @return true if inserted or false is not
	 */
	private boolean insertCalendar(OrgCalendar c) {
		ContentValues cv = getCalendarValues(c, null);
		Uri calUri = getCalendarUri();
		Uri newCalendarUri = cr.insert(calUri, cv);
		return ContentUris.parseId(newCalendarUri) > -1L;
	}

	/**
	 * Update given calendar
	 * 
	 * @param c
	 *            calendar contains values
	 * @param calendarId
	 *            calendar id
	 * @return true if calendar was updated
	 */
	private boolean updateCalendar(OrgCalendar c, String calendarId) {
		ContentValues cv = getCalendarValues(c, calendarId);
		Uri calendarUri = ContentUris.withAppendedId(getCalendarUri(),
				Long.parseLong(calendarId));
		int updated = cr.update(calendarUri, cv, null, null);
		return updated > 0;
	}

	/**
	 * Prepare {@link android.content.ContentValues} with values of the given
	 * calendar
	 * 
	 * @param calendar
	 *            calendar contains values for {@link android.content.ContentValues}
	 * @param calendarId
	 *            id of calendar
	 * @return {@link android.content.ContentValues} with values of the given calendar
	 */
	private ContentValues getCalendarValues(OrgCalendar calendar,
			String calendarId) {
		ContentValues cv = new ContentValues();

		if (calendarId != null) {
			cv.put(ID, calendarId);
		}
		if (accountNameColumn > -1) {
			if (StringUtils.isNotEmpty(calendar.getAccountName())) {
				cv.put(ACCOUNT_NAME, calendar.getAccountName());
			}
		}
		if (accountTypeColumn > -1) {
			if (StringUtils.isNotEmpty(calendar.getAccountType())) {
				cv.put(ACCOUNT_TYPE, calendar.getAccountType());
			}
		}

		if (nameColumn > -1) {
			if (StringUtils.isNotEmpty(calendar.getName())) {
				cv.put(NAME, calendar.getName());
			}
		}
		if (displayNameColumn > -1) {
			if (StringUtils.isNotEmpty(calendar.getDisplayName())) {
				cv.put(DISPLAY_NAME, calendar.getDisplayName());
			} else {
				cv.put(DISPLAY_NAME, calendar.getName());
			}
		}
		if (colorColumn > -1) {
			if (StringUtils.isNotEmpty(calendar.getColor())) {
				cv.put(COLOR, calendar.getColor());
			}
		}
		if (accessLevelColumn > -1) {
			if (StringUtils.isNotEmpty(calendar.getAccessLevel())) {
				cv.put(ACCESS_LEVEL, calendar.getAccessLevel());
			}
		}
		if (visibleColumn > -1) {
			if (StringUtils.isNotEmpty(calendar.getVisible())) {
				cv.put(VISIBLE, calendar.getVisible());
			}
		}
		if (syncEventsColumn > -1) {
			if (StringUtils.isNotEmpty(calendar.getSyncEvents())) {
				cv.put(SYNC_EVENTS, calendar.getSyncEvents());
			}
		}
		if (locationColumn > -1) {
			if (StringUtils.isNotEmpty(calendar.getLocation())) {
				cv.put(LOCATION, calendar.getLocation());
			}
		}
		if (timezoneColumn > -1) {
			if (StringUtils.isNotEmpty(calendar.getTimezone())) {
				cv.put(TIMEZONE, calendar.getTimezone());
			}
		}
		if (ownerAccountColumn > -1) {
			if (StringUtils.isNotEmpty(calendar.getOwnerAccount())) {
				cv.put(OWNER_ACCOUNT, calendar.getOwnerAccount());
			}
		}
		if (canOrganizerRespondColumn > -1) {
			if (StringUtils.isNotEmpty(calendar.getCanOrganizerRespond())) {
				cv.put(CAN_ORGANIZER_RESPOND, calendar.getCanOrganizerRespond());
			}
		}
		if (canModifyTimeZoneColumn > -1) {
			if (StringUtils.isNotEmpty(calendar.getCanModifyTimeZone())) {
				cv.put(CAN_MODIFY_TIMEZONE, calendar.getCanModifyTimeZone());
			}
		}
		if (canPartiallyUpdateColumn > -1) {
			if (StringUtils.isNotEmpty(calendar.getCanPartiallyUpdate())) {
				cv.put(CAN_PARTIALLY_UPDATE, calendar.getCanPartiallyUpdate());
			}
		}
		if (maxRemindersColumn > -1) {
			if (StringUtils.isNotEmpty(calendar.getMaxReminders())) {
				cv.put(MAX_REMINDERS, calendar.getMaxReminders());
			}
		}
		if (allowedRemindersColumn > -1) {
			if (StringUtils.isNotEmpty(calendar.getAllowedReminders())) {
				cv.put(ALLOWED_REMINDERS, calendar.getAllowedReminders());
			}
		}
		if (allowedAvailabilityColumn > -1) {
			if (StringUtils.isNotEmpty(calendar.getAllowedAvailability())) {
				cv.put(ALLOWED_AVAILABILITY, calendar.getAllowedAvailability());
			}
		}
		if (allowedAttendeeTypesColumn > -1) {
			if (StringUtils.isNotEmpty(calendar.getAllowedAttendeeTypes())) {
				cv.put(ALLOWED_ATTENDEE, calendar.getAllowedAttendeeTypes());
			}
		}
		
		if (deletedCalendarColumn > -1) {
			if (StringUtils.isNotEmpty(calendar.getDeleted())) {
				cv.put(DELETED, calendar.getDeleted());
			}
		}
		return cv;
	}

	/**
	 * Does not insert or change any calendar. It finds an existing calendar that matches on name,
	 * account name and display name and records source id → device _id in calendarsIdMap. That
	 * makes it a required step before pushing events; an unmatched calendar adds no entry, and its
	 * events later go to the default calendar.
	 */
	@Override
	public void push(OrgCalendar calendar) {

		String[] projection = new String[] { ID };

		Cursor cursor = null;
		try {
			cursor = cr.query(getCalendarUri(), projection,
					buildCalendarSearchQuery(calendar),
					buildCalendarSearchSelectionArgs(calendar), null);

			if (cursor != null && cursor.moveToFirst()) { // calendar is exist

				String id;
				int idColumn = cursor.getColumnIndex(ID);
				id = cursor.getString(idColumn);

				// A calendar without a source id cannot be referred to by events, so no mapping is
				// stored.
				if (calendar.getId() != null) {
					calendarsIdMap.put(calendar.getId(), id);
				}

			}
		} finally {
			if (cursor != null && !cursor.isClosed())
				cursor.close();
		}
	}

	/**
	 * Build selection query for search same calendar in database
	 * 
	 * @param calendar
	 *            calendar to find
	 * @return selection string
	 */
	private String buildCalendarSearchQuery(OrgCalendar calendar) {
		StringBuilder queryBuilder = new StringBuilder();
		if (StringUtils.isNotEmpty(calendar.getName())) {
			queryBuilder.append(NAME);
			queryBuilder.append(" = ?");
		}
		if (accountNameColumn > -1
				&& StringUtils.isNotEmpty(calendar.getAccountName())) {
			if (queryBuilder.length() > 0) {
				queryBuilder.append(" AND ");
			}
			queryBuilder.append(ACCOUNT_NAME);
			queryBuilder.append(" = ?");
		}
		if (displayNameColumn > -1
				&& StringUtils.isNotEmpty(calendar.getDisplayName())) {
			if (queryBuilder.length() > 0) {
				queryBuilder.append(" AND ");
			}
			queryBuilder.append(DISPLAY_NAME);
			queryBuilder.append(" = ?");
		}

		return queryBuilder.toString();
	}

	/**
	 * Build selection args for search same calendar in database
	 * 
	 * @param calendar
	 *            calendar to find
	 * @return selection args
	 */
	private String[] buildCalendarSearchSelectionArgs(OrgCalendar calendar) {

		int elements = 0;

		if (StringUtils.isNotEmpty(calendar.getName())) {
			elements++;
		}

		if (accountNameColumn > -1
				&& StringUtils.isNotEmpty(calendar.getAccountName())) {
			elements++;
		}

		if (displayNameColumn > -1
				&& StringUtils.isNotEmpty(calendar.getDisplayName())) {
			elements++;
		}

		String[] result = new String[elements];

		int index = 0;
		if (StringUtils.isNotEmpty(calendar.getName())) {
			result[index++] = calendar.getName();
		}

		if (accountNameColumn > -1
				&& StringUtils.isNotEmpty(calendar.getAccountName())) {
			result[index++] = calendar.getAccountName();

		}

		if (displayNameColumn > -1
				&& StringUtils.isNotEmpty(calendar.getDisplayName())) {
			result[index] = calendar.getDisplayName();
		}

		return result;
	}

	/**
	 * Build.VERSION.SDK is a string and is parsed on every call, so each URI getter re-checks the
	 * level instead of caching it.
	 */
	private Uri getCalendarUri() {
		return Integer.valueOf(Build.VERSION.SDK).intValue() <= 7 ? Uri
				.parse(CALENDARS_URI_OLD) : Uri.parse(CALENDARS_URI_NEW);
	}

	private Uri getEventsUri() {
		return Integer.valueOf(Build.VERSION.SDK).intValue() <= 7 ? Uri
				.parse(EVENTS_URI_OLD) : Uri.parse(EVENTS_URI_NEW);
	}

	private Uri getRemindersUri() {
		return Integer.valueOf(Build.VERSION.SDK).intValue() <= 7 ? Uri
				.parse(REMINDERS_URI_OLD) : Uri.parse(REMINDERS_URI_NEW);
	}

	/**
	 * Returns the last error key, or null if no provider call has failed on this instance.
	 */
	@Override
	public String getErrors() {
		return errors;
	}

	@Override
	public boolean isRestoreToDefaultCalendar() {
		return toDefaultCalendar;
	}

	/**
	 * Also used as the fallback target in push(OrgEvent); an empty id there keeps the source
	 * calendar id.
	 */
	@Override
	public void setDefaultCalendar(String id) {
		this.defaultCalendarId = id;
	}

}
