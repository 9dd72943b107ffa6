/*
 * Replacement for the device's calendar storage (authority com.android.calendar), which the
 * Android host here does not hold: a ContentProvider over an in-memory SQLite database with the
 * Calendars, Events and Reminders tables and the Instances view of events in a time range, where
 * repeating events are expanded with lib-recur. Register it on the host with
 * Robolectric.setupContentProvider(CalendarProvider.class, CalendarContract.AUTHORITY).
 */
package com.android.providers.calendar;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.CalendarContract;

import org.dmfs.rfc5545.DateTime;
import org.dmfs.rfc5545.recur.InvalidRecurrenceRuleException;
import org.dmfs.rfc5545.recur.RecurrenceRule;
import org.dmfs.rfc5545.recur.RecurrenceRuleIterator;

import java.time.Duration;
import java.util.TimeZone;

public class CalendarProvider extends ContentProvider {
    private static final int CALENDARS = 1, EVENTS = 2, EVENT_ID = 3, REMINDERS = 4, REMINDER_ID = 5, INSTANCES = 6;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI(CalendarContract.AUTHORITY, "calendars", CALENDARS);
        MATCHER.addURI(CalendarContract.AUTHORITY, "events", EVENTS);
        MATCHER.addURI(CalendarContract.AUTHORITY, "events/#", EVENT_ID);
        MATCHER.addURI(CalendarContract.AUTHORITY, "reminders", REMINDERS);
        MATCHER.addURI(CalendarContract.AUTHORITY, "reminders/#", REMINDER_ID);
        // Only this form of the Instances URI is matched; the Android calendar provider also
        // accepts others, such as instances/whenbyday.
        MATCHER.addURI(CalendarContract.AUTHORITY, "instances/when/#/#", INSTANCES);
    }

    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        helper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE Calendars (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT,"
                        + " calendar_displayName TEXT, calendar_color INTEGER NOT NULL DEFAULT -12627531,"
                        + " calendar_access_level INTEGER NOT NULL DEFAULT 700, visible INTEGER NOT NULL DEFAULT 1,"
                        + " sync_events INTEGER NOT NULL DEFAULT 1, ownerAccount TEXT, account_name TEXT, account_type TEXT)");
                db.execSQL("CREATE TABLE Events (_id INTEGER PRIMARY KEY AUTOINCREMENT, calendar_id INTEGER NOT NULL,"
                        + " title TEXT, description TEXT, eventLocation TEXT, dtstart INTEGER, dtend INTEGER, duration TEXT,"
                        + " allDay INTEGER NOT NULL DEFAULT 0, rrule TEXT, rdate TEXT, eventTimezone TEXT,"
                        + " hasAlarm INTEGER NOT NULL DEFAULT 0)");
                db.execSQL("CREATE TABLE Reminders (_id INTEGER PRIMARY KEY AUTOINCREMENT, event_id INTEGER NOT NULL,"
                        + " minutes INTEGER, method INTEGER NOT NULL DEFAULT 0)");
                db.execSQL("CREATE TEMP TABLE Instances (_id INTEGER PRIMARY KEY AUTOINCREMENT, event_id INTEGER,"
                        + " begin INTEGER, end INTEGER, title TEXT, calendar_id INTEGER, description TEXT, eventLocation TEXT,"
                        + " displayColor INTEGER, allDay INTEGER, rrule TEXT, rdate TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteDatabase db = helper.getWritableDatabase();
        String table;
        switch (MATCHER.match(uri)) {
            case CALENDARS: table = "Calendars"; break;
            case EVENTS: table = "Events"; break;
            case REMINDERS: table = "Reminders"; break;
            case INSTANCES:
                expand(db, Long.parseLong(uri.getPathSegments().get(2)), Long.parseLong(uri.getPathSegments().get(3)));
                table = "Instances";
                if (sortOrder == null) sortOrder = "begin ASC";
                break;
            default: throw new IllegalArgumentException("Unknown URL " + uri);
        }
        return db.query(table, projection, selection, selectionArgs, null, null, sortOrder);
    }

    /** Fills the Instances table with every occurrence that overlaps begin to end. */
    private static void expand(SQLiteDatabase db, long rangeBegin, long rangeEnd) {
        db.delete("Instances", null, null);
        try (Cursor c = db.rawQuery("SELECT e._id, e.dtstart, e.dtend, e.duration, e.allDay, e.rrule, e.eventTimezone,"
                + " e.title, e.calendar_id, e.description, e.eventLocation, c.calendar_color, e.rdate"
                + " FROM Events e JOIN Calendars c ON c._id = e.calendar_id", null)) {
            while (c.moveToNext()) {
                long dtstart = c.getLong(1);
                long length = !c.isNull(3) ? Duration.parse(c.getString(3)).toMillis() : c.isNull(2) ? 0 : c.getLong(2) - dtstart;
                boolean allDay = c.getInt(4) != 0;
                ContentValues row = new ContentValues();
                row.put("event_id", c.getLong(0));
                row.put("title", c.getString(7));
                row.put("calendar_id", c.getLong(8));
                row.put("description", c.getString(9));
                row.put("eventLocation", c.getString(10));
                row.put("displayColor", c.getInt(11));
                row.put("allDay", allDay ? 1 : 0);
                row.put("rrule", c.getString(5));
                row.put("rdate", c.getString(12));
                if (c.isNull(5)) {
                    addIfOverlapping(db, row, dtstart, length, rangeBegin, rangeEnd);
                    continue;
                }
                TimeZone zone = allDay ? TimeZone.getTimeZone("UTC")
                        : c.isNull(6) ? TimeZone.getDefault() : TimeZone.getTimeZone(c.getString(6));
                try {
                    RecurrenceRule rule = new RecurrenceRule(c.getString(5), RecurrenceRule.RfcMode.RFC2445_LAX);
                    DateTime until = rule.getUntil();
                    if (until != null && until.isAllDay() && !allDay) {
                        // A date-only UNTIL on a timed event takes in the whole of that day.
                        rule.setUntil(new DateTime(zone, until.getYear(), until.getMonth(), until.getDayOfMonth(), 23, 59, 59));
                    }
                    RecurrenceRuleIterator it = rule.iterator(new DateTime(zone, dtstart));
                    while (it.hasNext()) {
                        long begin = it.nextMillis();
                        if (begin > rangeEnd) break;
                        addIfOverlapping(db, row, begin, length, rangeBegin, rangeEnd);
                    }
                } catch (InvalidRecurrenceRuleException e) {
                    throw new IllegalArgumentException("Bad RRULE " + c.getString(5), e);
                }
            }
        }
    }

    private static void addIfOverlapping(SQLiteDatabase db, ContentValues row, long begin, long length, long rangeBegin, long rangeEnd) {
        if (begin <= rangeEnd && begin + length >= rangeBegin) {
            row.put("begin", begin);
            row.put("end", begin + length);
            db.insert("Instances", null, row);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String table;
        switch (MATCHER.match(uri)) {
            case CALENDARS: table = "Calendars"; break;
            case EVENTS: table = "Events"; break;
            case REMINDERS: table = "Reminders"; break;
            default: throw new IllegalArgumentException("Unknown URL " + uri);
        }
        // Stores whatever columns arrive, whereas the Android calendar provider rejects an event
        // insert from a caller that is not a sync adapter when the start time or time zone is
        // missing, or when both end and duration are.
        long id = helper.getWritableDatabase().insertOrThrow(table, null, values);
        getContext().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Only events/# can be updated here and the selection is ignored; the Android calendar
        // provider also updates calendars and reminders and accepts a selection.
        if (MATCHER.match(uri) != EVENT_ID) {
            throw new UnsupportedOperationException("Cannot update " + uri);
        }
        int count = helper.getWritableDatabase().update("Events", values, "_id = ?", new String[]{uri.getLastPathSegment()});
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = helper.getWritableDatabase();
        String[] id = {uri.getLastPathSegment()};
        int count;
        // Deletes only by row id and ignores the selection, where the Android calendar provider
        // also deletes calendars and events matching a selection.
        switch (MATCHER.match(uri)) {
            case EVENT_ID:
                db.delete("Reminders", "event_id = ?", id);
                count = db.delete("Events", "_id = ?", id);
                break;
            case REMINDER_ID:
                count = db.delete("Reminders", "_id = ?", id);
                break;
            default: throw new UnsupportedOperationException("Cannot delete " + uri);
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public String getType(Uri uri) {
        // Gives null for every URI in this stub, where the Android calendar provider gives a MIME
        // type for its calendar, event, reminder and instance URIs.
        return null;
    }
}
