/*
 * Checks plug-in rules end to end through Host lines: backup pruning in both Drive managers, then
 * recurrence rules, all-day dates and malformed event JSON in both GoogleCalendar classes, then
 * language codes. Before each test, setUp builds a new Host, which clears the Drive server, and
 * adds one calendar. Events are written with UnityCallsTest.event and read back with
 * UnityCallsTest.december or GetEventsJson. Results are checked as JSON fields or as ordered lists
 * of start strings.
 */
package start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static start.UnityCallsTest.december;
import static start.UnityCallsTest.event;

import android.database.Cursor;
import android.provider.CalendarContract;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    /**
     * CAL and OLD are the prefixes for the same calls on the two GoogleCalendar classes, so each
     * rule can be checked in both.
     */
    private static final String CAL = "com.welvania.leaderbikeplugins.GoogleCalendar.";
    private static final String OLD = "example.com.leaderbikeplugins.GoogleCalendar.";
    private Host host;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        // The calendar that every saved event goes into.
        host.run("calendar Work | rider@example.com");
    }

    private static List<String> starts(JSONArray events) throws Exception {
        List<String> starts = new ArrayList<>();
        // Collects the _start strings in the array's order.
        for (int i = 0; i < events.length(); i++) starts.add(events.getJSONObject(i).getString("_start"));
        return starts;
    }

    @Test
    public void backupsBeyondFiveLoseTheOldestInBothManagers() throws Exception {
        // The name a backup made today gets, built from the current date in yyyyMMdd form.
        String today = "Backup_" + new SimpleDateFormat("yyyyMMdd").format(new Date());
        for (String folder : new String[] {"SHIFTAR_BACKUPS", "SHIFTAR"}) {
            // Five dated backups in each manager's folder, so one more backup makes six.
            for (int day = 1; day <= 5; day++) host.run("drive " + folder + " | Backup_2026110" + day + " | {}");
        }
        host.run("com.welvania.leaderbikeplugins.GoogleDriveManager.MakeBackupNow | {\"n\":1}");
        // the older manager saves only for an account that signed in, here through its picker
        host.run("example.com.leaderbikeplugins.GoogleDriveManager.ShowDocumentPicker");
        host.run("pick");
        // Each folder now holds six backups. The oldest, Backup_20261101, is removed, leaving
        // five, the last of them today's.
        host.run("example.com.leaderbikeplugins.GoogleDriveManager.SaveBackup | {\"n\":2}");
        List<String> kept = List.of("Backup_20261102", "Backup_20261103", "Backup_20261104", "Backup_20261105", today);
        // The folder's names are compared as an ordered list against the expected five.
        assertEquals(kept, new ArrayList<>(host.drive.folder("SHIFTAR_BACKUPS").keySet()));
        assertEquals(kept, new ArrayList<>(host.drive.folder("SHIFTAR").keySet()));
    }

    @Test
    public void recurrenceRulesBuiltFromJsonAndReadBack() throws Exception {
        // Daily every 10 days from Dec 1, which gives Dec 1, 11, 21 and 31.
        host.run(CAL + "SaveNewEvent | " + event("Spin", false, "2026.12.01.07.00", "2026.12.01.08.00", "[]",
                "[{\"_frequency\":0,\"_interval\":10}]"));
        // Weekly from Dec 2 and ending at Dec 16 23:59, which gives Dec 2, 9 and 16.
        host.run(CAL + "SaveNewEvent | " + event("Tour", false, "2026.12.02.18.00", "2026.12.02.19.00", "[]",
                "[{\"_frequency\":1,\"_interval\":1,\"_recurrenceEnd\":{\"_endDate\":\"2026.12.16.23.59\",\"_occurrenceCount\":0}}]"));
        // Monthly on day 3 of week 2. Oct 13 2026 and the expected Dec 8 are both the second
        // Tuesday, so day 3 is Tuesday in this encoding.
        host.run(CAL + "SaveNewEvent | " + event("Club", false, "2026.10.13.20.00", "2026.10.13.21.00", "[]",
                "[{\"_frequency\":2,\"_interval\":1,\"_daysOfTheWeek\":[{\"_dayOfTheWeek\":3,\"_weekNumber\":2}]}]"));
        JSONArray events = december(host, CAL);
        // The eight December starts of the three series, merged and sorted by time.
        assertEquals(List.of("2026.12.01.07.00", "2026.12.02.18.00", "2026.12.08.20.00", "2026.12.09.18.00",
                "2026.12.11.07.00", "2026.12.16.18.00", "2026.12.21.07.00", "2026.12.31.07.00"), starts(events));
        JSONObject daily = events.getJSONObject(0).getJSONArray("_recurrenceRules").getJSONObject(0);
        assertEquals(0, daily.getInt("_frequency"));
        assertEquals(10, daily.getInt("_interval"));
        JSONObject weekly = events.getJSONObject(1).getJSONArray("_recurrenceRules").getJSONObject(0);
        assertEquals(1, weekly.getInt("_frequency"));
        assertEquals("2026.12.16.23.59", weekly.getJSONObject("_recurrenceEnd").getString("_endDate"));
        JSONObject monthly = events.getJSONObject(2).getJSONArray("_recurrenceRules").getJSONObject(0);
        assertEquals(2, monthly.getInt("_frequency"));
        assertEquals(3, monthly.getJSONArray("_daysOfTheWeek").getJSONObject(0).getInt("_dayOfTheWeek"));
        assertEquals(2, monthly.getJSONArray("_daysOfTheWeek").getJSONObject(0).getInt("_weekNumber"));
        JSONObject older = december(host, OLD).getJSONObject(2);
        // The older copy reads the same stored series back with its week number intact.
        assertEquals(2, older.getJSONArray("_recurrenceRules").getJSONObject(0).getJSONArray("_daysOfTheWeek").getJSONObject(0).getInt("_weekNumber"));
        // a title-only edit of the whole series keeps it on the second Tuesday
        String club = events.getJSONObject(2).toString();
        // The edit changes only the title and applies to the whole series, as the last argument is
        // true.
        host.run(CAL + "SaveModifiedEvent | " + club + " | " + club.replace("\"Club\"", "\"Ride club\"") + " | true");
        JSONArray january = new JSONObject((String) host.run(CAL + "GetEventsJson | 2027 | 1 | 1 | 2027 | 2 | 28 | 1")).getJSONArray("events");
        List<String> clubStarts = new ArrayList<>();
        for (int i = 0; i < january.length(); i++) {
            if (january.getJSONObject(i).getString("_title").equals("Ride club")) clubStarts.add(january.getJSONObject(i).getString("_start"));
        }
        // The second Tuesdays after the edit are Jan 12 and Feb 9 2027, so the monthly rule
        // survived.
        assertEquals(List.of("2027.01.12.20.00", "2027.02.09.20.00"), clubStarts);
    }

    @Test
    public void weekDaysMonthDaysAndCountSurviveATitleEditInBothCopies() throws Exception {
        // Weekly on days 2 and 4 with a count of 3 and an empty end date. From Monday Dec 7 this
        // gives Dec 7, 9 and 14, then stops.
        String weekly = "[{\"_frequency\":1,\"_interval\":1,\"_daysOfTheWeek\":[{\"_dayOfTheWeek\":2},{\"_dayOfTheWeek\":4}],"
                + "\"_recurrenceEnd\":{\"_endDate\":\"\",\"_occurrenceCount\":3}}]";
        // Monthly on days 1 and 15 with no week days, which gives Dec 1 and Dec 15.
        String monthly = "[{\"_frequency\":2,\"_interval\":1,\"_daysOfTheWeek\":[],\"_daysOfTheMonth\":[1,15]}]";
        host.run(CAL + "SaveNewEvent | " + event("Ride", false, "2026.12.07.18.00", "2026.12.07.19.00", "[]", weekly));
        host.run(CAL + "SaveNewEvent | " + event("Rent", false, "2026.12.01.09.00", "2026.12.01.10.00", "[]", monthly));
        host.run(OLD + "SaveNewEvent | " + event("Spin", false, "2026.12.07.07.00", "2026.12.07.08.00", "[]", weekly));
        host.run(OLD + "SaveNewEvent | " + event("Dues", false, "2026.12.01.08.00", "2026.12.01.09.00", "[]", monthly));
        // Each copy edits one series it saved itself.
        String[][] edits = {{CAL, "Ride"}, {CAL, "Rent"}, {OLD, "Spin"}, {OLD, "Dues"}};
        for (String[] edit : edits) {
            JSONArray events = december(host, edit[0]);
            int i = 0;
            while (!events.getJSONObject(i).getString("_title").equals(edit[1])) i++;
            String first = events.getJSONObject(i).toString();
            // The edit only appends "!" to the title and applies to the whole series.
            host.run(edit[0] + "SaveModifiedEvent | " + first + " | " + first.replace("\"" + edit[1] + "\"", "\"" + edit[1] + "!\"") + " | true");
        }
        JSONArray events = december(host, CAL);
        List<String> seen = new ArrayList<>();
        for (int i = 0; i < events.length(); i++) seen.add(events.getJSONObject(i).getString("_start") + " " + events.getJSONObject(i).getString("_title"));
        // Both copies read the same storage, so CAL sees all four series: 3 + 3 + 2 + 2 = ten
        // starts.
        assertEquals(List.of("2026.12.01.08.00 Dues!", "2026.12.01.09.00 Rent!", "2026.12.07.07.00 Spin!", "2026.12.07.18.00 Ride!",
                "2026.12.09.07.00 Spin!", "2026.12.09.18.00 Ride!", "2026.12.14.07.00 Spin!", "2026.12.14.18.00 Ride!",
                "2026.12.15.08.00 Dues!", "2026.12.15.09.00 Rent!"), seen);
        // starts are stored on the whole minute
        try (Cursor cursor = host.unity.getContentResolver().query(CalendarContract.Events.CONTENT_URI,
                new String[] {CalendarContract.Events.DTSTART}, null, null, null)) {
            while (cursor.moveToNext()) assertEquals(0, cursor.getLong(0) % 60000);
        }
    }

    @Test
    public void allDayDaysHoldWestOfUtcAcrossDaylightSavingInBothCopies() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        // The default zone is changed for this test and restored in finally.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        try {
            // New York clocks move forward on Mar 14 2027, inside the Mar 13 to 15 span, yet the
            // days must still read back as Mar 13 to Mar 15.
            host.run(CAL + "SaveNewEvent | " + event("Trip", true, "2027.03.13.00.00", "2027.03.15.00.00", "[]", "[]"));
            host.run(OLD + "SaveNewEvent | " + event("Camp", true, "2027.03.13.00.00", "2027.03.15.00.00", "[]", "[]"));
            for (String copy : new String[] {CAL, OLD}) {
                JSONArray events = new JSONObject((String) host.run(copy + "GetEventsJson | 2027 | 3 | 1 | 2027 | 3 | 31 | 1")).getJSONArray("events");
                // Both copies share storage, so each one sees both events.
                assertEquals(2, events.length());
                for (int i = 0; i < 2; i++) {
                    assertEquals("2027.03.13.00.00", events.getJSONObject(i).getString("_start"));
                    assertEquals("2027.03.15.23.59", events.getJSONObject(i).getString("_end"));
                }
            }
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void allDayEndIsInclusiveInJsonAndExclusiveInStorage() throws Exception {
        // An all-day end given as Dec 7 00:00 means the event runs through Dec 7.
        host.run(CAL + "SaveNewEvent | " + event("Trip", true, "2026.12.05.00.00", "2026.12.07.00.00", "[]", "[]"));
        try (Cursor cursor = host.unity.getContentResolver().query(CalendarContract.Events.CONTENT_URI,
                new String[] {CalendarContract.Events.DTEND}, null, null, null)) {
            cursor.moveToFirst();
            // The stored end is exclusive: midnight UTC at the start of Dec 8.
            assertEquals(Instant.parse("2026-12-08T00:00:00Z").toEpochMilli(), cursor.getLong(0));
        }
        JSONObject trip = december(host, CAL).getJSONObject(0);
        assertEquals("2026.12.05.00.00", trip.getString("_start"));
        // Read back, the end is inclusive: the last minute of Dec 7.
        assertEquals("2026.12.07.23.59", trip.getString("_end"));
        // A query for Dec 8 alone must not include the trip, so the exclusive stored end does not
        // count as a day of the event.
        assertFalse(((String) host.run(CAL + "GetEventsJson | 2026 | 12 | 8 | 2026 | 12 | 8 | 1")).contains("Trip"));
    }

    @Test
    public void malformedOrIncompleteEventJsonLeavesStorageUnchanged() throws Exception {
        String ride = event("Ride", false, "2026.12.01.09.00", "2026.12.01.10.00", "[]", "[]");
        // Truncated JSON, and JSON holding only a title and a calendar id, each return null and
        // save nothing.
        assertNull(host.run(CAL + "SaveNewEvent | {\"_title\":\"Bad\""));
        assertNull(host.run(CAL + "SaveNewEvent | {\"_title\":\"Bad\",\"_calendarID\":\"1\"}"));
        host.run(CAL + "SaveNewEvent | " + ride);
        // The one saved event gets row id 1, so adding that as _id lets the edit point at it.
        String saved = ride.replace("{", "{\"_id\":\"1\",");
        host.run(CAL + "DeleteEvent | {\"_start\":\"2026.12.01.09.00\"} | true");
        // A delete carrying only a start, and an edit whose new JSON has no _recurrenceRules, must
        // both leave the Ride untouched.
        host.run(CAL + "SaveModifiedEvent | " + saved + " | " + saved.replace("Ride", "Bad").replace(",\"_recurrenceRules\":[]", "") + " | true");
        JSONArray events = december(host, CAL);
        // Exactly the one valid event remains.
        assertEquals(1, events.length());
        assertEquals("Ride", events.getJSONObject(0).getString("_title"));
    }

    @Test
    public void languageCodes() throws Exception {
        // Covers simplified and traditional Chinese by region, Portugal Portuguese mapped to
        // pt-BR, and Italian falling back to en.
        String[][] cases = {{"zh", "CN", "zh-Hans"}, {"zh", "TW", "zh-Hant"}, {"pt", "PT", "pt-BR"}, {"it", "IT", "en"}};
        for (String[] c : cases) {
            // Each case sets the JVM default locale before the call.
            Locale.setDefault(new Locale(c[0], c[1]));
            assertEquals(c[2], host.run("com.welvania.leaderbikeplugins.Util.GetLanguageCode"));
        }
    }
}
