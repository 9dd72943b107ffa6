/*
 * Drives the Unity-facing plugin calls end to end under Robolectric. Each run string is either a
 * plugin method, written as package, class and method name with arguments after " | ", or a user
 * or device step such as deny, grant, tap, pick, press, calendar or signin. Each test checks one
 * of three things: the value run returns, the newest message in UnityPlayer.messages, or state the
 * Host exposes, such as drive folders, widget rows, the top activity and the last started intent.
 * Many calls are run against both the com.welvania and the example.com packages.
 */
package start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import com.unity3d.player.UnityPlayer;

import example.com.leaderbikeplugins.LeaderBikeActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class UnityCallsTest {
    /**
     * Both prefixes end with a dot, so a method name and its " | " arguments can be appended
     * straight after them.
     */
    private static final String CAL = "com.welvania.leaderbikeplugins.GoogleCalendar.";
    private static final String DRIVE = "com.welvania.leaderbikeplugins.GoogleDriveManager.";
    private Host host;

    @Before
    public void setUp() throws Exception {
        // Each test starts from a new Host. The calendar tests count on the first calendar they
        // add getting ID 1, which the event JSON and the _id of 1 in the delete and modify tests
        // refer to.
        host = new Host();
    }

    /** An event's JSON as Unity writes it, in calendar 1 with no location or memo. */
    static String event(String title, boolean wholeday, String start, String end, String alarms, String rules) {
        // Values are pasted in without escaping, so a title containing a quote or backslash gives
        // invalid JSON. Alarms and rules must already be JSON arrays, such as [] or
        // [{"_relativeOffset":-300}].
        return "{\"_title\":\"" + title + "\",\"_calendarID\":\"1\",\"_location\":\"\",\"_memo\":\"\",\"_alarms\":" + alarms
                + ",\"_wholeday\":" + wholeday + ",\"_start\":\"" + start + "\",\"_end\":\"" + end + "\",\"_recurrenceRules\":" + rules + "}";
    }

    /** The events that GetEventsJson of that calendar copy gives for December 2026. */
    static JSONArray december(Host host, String calendar) throws Exception {
        // Asks for 1 to 31 December 2026 and reads the events array. Each occurrence of a
        // repeating event is its own entry, so the weekly event in the modify test yields three.
        return new JSONObject((String) host.run(calendar + "GetEventsJson | 2026 | 12 | 1 | 2026 | 12 | 31 | 1")).getJSONArray("events");
    }

    private String last() {
        // Newest Unity message, written as object name, method name and payload separated by
        // spaces; it throws if nothing has been sent yet. Tests read only this entry or compare
        // counts, so messages left by earlier calls do not matter.
        return UnityPlayer.messages.get(UnityPlayer.messages.size() - 1);
    }

    @Test
    public void calendarPermissionRequestGrantedThenRejected() throws Exception {
        // The status codes these tests show are 0 before asking, 1 after granting and 2 after a
        // denial.
        assertEquals(0, host.run(CAL + "GetPermissionStatus"));
        host.run(CAL + "RequestPermissions");
        host.run("deny");
        assertEquals("NativeCallbackReceiver EK_Callback_RequestEntityComplete rejected", last());
        assertEquals(2, host.run(CAL + "GetPermissionStatus"));
    }

    @Test
    public void calendarListAllAndHolidaysOnly() throws Exception {
        host.run("calendar Work | rider@example.com");
        host.run(CAL + "SaveNewEvent | " + event("Ride", false, "2026.12.01.09.00", "2026.12.01.10.00", "[]", "[]"));
        // Runs while only the Work calendar exists: the page call with true must leave out the
        // Work event Ride in both copies of the plugin.
        for (String copy : new String[] {CAL, "example.com.leaderbikeplugins.GoogleCalendar."}) {
            assertTrue(!((String) host.run(copy + "GetEventsJsonByPageWithLeftTop | 2026 | 12 | 1 | true")).contains("Ride"));
        }
        host.run("calendar Holidays | ja.japanese#holiday@group.v.calendar.google.com");
        // With false both calendars are listed. With true only the one whose ID is the holiday
        // group address is listed, so the count drops from 2 to 1.
        assertEquals(2, new JSONObject((String) host.run(CAL + "GetCalendarsJson | false")).getJSONArray("calendars").length());
        JSONObject holidays = new JSONObject((String) host.run(CAL + "GetCalendarsJson | true"));
        assertEquals(1, holidays.getJSONArray("calendars").length());
        assertEquals("Holidays", holidays.getJSONArray("calendars").getJSONObject(0).getString("_title"));
    }

    @Test
    public void localizedAmountAndKeyboardCallback() throws Exception {
        // The expected strings assume a US English default locale: 1234.5 is grouped by thousands
        // and given two decimals and a dollar sign, and 22 and 23 take the nd and rd suffixes.
        assertEquals("$1,234.50", host.run("com.welvania.leaderbikeplugins.Util.GetLocalizedAmountString | 1234.5"));
        assertEquals("22nd", host.run("com.welvania.leaderbikeplugins.Util.GetLocalizedOrdinalNumberString | 22"));
        assertEquals("23rd", host.run("example.com.leaderbikeplugins.Util.GetLocalizedOrdinalNumberString | 23"));
        // Builds a UnityCallback for the Unity object named Keyboard. The selection call then
        // sends that object OnSelectionChanged with the two offsets joined by a comma and space.
        host.run("new com.dorritor.nativekeyboard.UnityCallback | Keyboard");
        host.run("com.dorritor.nativekeyboard.UnityCallback.onSelectionChanged | 3 | 7");
        assertEquals("Keyboard OnSelectionChanged 3, 7", last());
    }

    @Test
    public void backUpNowWritesTodaysFileAndOverwritesIt() throws Exception {
        host.run(DRIVE + "MakeBackupNow | {\"a\":1}");
        assertTrue(last().startsWith("NativeCallbackReceiver CD_Callback_MakeBackupNowSuccess access."));
        host.run(DRIVE + "AutoBackup | {\"a\":2}");
        // The name is Backup_ plus today's date as yyyyMMdd, so MakeBackupNow and AutoBackup on
        // the same day write the same file. Map.of equality proves the folder holds exactly that
        // one file, with the later content {"a":2}.
        String today = "Backup_" + new SimpleDateFormat("yyyyMMdd").format(new Date());
        assertEquals(Map.of(today, "{\"a\":2}"), host.drive.folder("SHIFTAR_BACKUPS"));
    }

    @Test
    public void refusedSignInSendsBackupFailure() throws Exception {
        // With sign-in refused, no file is written and the failure callback goes out. The
        // example.com picker then answers DidPickDocument with an empty payload, which is why the
        // expected message ends in a space.
        host.run("signin refuse");
        host.run(DRIVE + "MakeBackupNow | {\"a\":1}");
        assertEquals("NativeCallbackReceiver CD_Callback_MakeBackupNowFailed make backup now failed.", last());
        assertTrue(host.drive.folder("SHIFTAR_BACKUPS").isEmpty());
        host.run("example.com.leaderbikeplugins.GoogleDriveManager.ShowDocumentPicker");
        assertEquals("NativeCallbackReceiver CD_Callback_DidPickDocument ", last());
    }

    @Test
    public void restoreThroughPickerSendsTappedFile() throws Exception {
        host.run(DRIVE + "MakeBackupNow | {\"b\":3}");
        host.run(DRIVE + "ShowDocumentPicker");
        // tap 0 selects the first file the picker lists, here the only backup, and its content
        // comes back as the PickDocumentSuccess payload.
        host.run("tap 0");
        assertEquals("NativeCallbackReceiver CD_Callback_PickDocumentSuccess {\"b\":3}", last());
    }

    @Test
    public void olderManagerSignsInPicksDocumentAndSavesBackup() throws Exception {
        host.run("example.com.leaderbikeplugins.GoogleDriveManager.ShowDocumentPicker");
        File file = File.createTempFile("backup", ".txt");
        Files.writeString(file.toPath(), "{\"c\":4}");
        // The pick command hands the example.com picker a real file path; its text is sent back
        // verbatim as the DidPickDocument payload.
        host.run("pick " + file);
        assertEquals("NativeCallbackReceiver CD_Callback_DidPickDocument {\"c\":4}", last());
        host.run("example.com.leaderbikeplugins.GoogleDriveManager.SaveBackup | {\"d\":5}");
        // SaveBackup of that copy writes into the SHIFTAR folder, not SHIFTAR_BACKUPS; only the
        // first file found there is checked.
        assertEquals("{\"d\":5}", host.drive.folder("SHIFTAR").values().iterator().next());
    }

    @Test
    public void newRepeatingEventShowsEveryOccurrenceWithReminder() throws Exception {
        host.run("calendar Work | rider@example.com");
        // Frequency 0 with interval 1, ending at 23:59 on December 3, yields 09:00 on December 1,
        // 2 and 3, each with the -600 alarm.
        host.run(CAL + "SaveNewEvent | {\"_title\":\"Shift\",\"_calendarID\":\"1\",\"_location\":\"\",\"_memo\":\"\","
                + "\"_alarms\":[{\"_relativeOffset\":-600}],\"_wholeday\":false,\"_start\":\"2026.12.01.09.00\",\"_end\":\"2026.12.01.17.00\","
                + "\"_recurrenceRules\":[{\"_frequency\":0,\"_interval\":1,\"_recurrenceEnd\":{\"_endDate\":\"2026.12.03.23.59\",\"_occurrenceCount\":0}}]}");
        String events = (String) host.run(CAL + "GetEventsJson | 2026 | 12 | 1 | 2026 | 12 | 31 | 1");
        // Splitting on a key and subtracting one counts how often it appears. Three _start keys
        // mean three occurrences, and three -600 values mean each occurrence carries the reminder.
        assertEquals(3, events.split("\"_start\"").length - 1);
        assertTrue(events.contains("2026.12.03.09.00"));
        assertEquals(3, events.split("-600").length - 1);
    }

    @Test
    public void deletingAllOccurrencesEmptiesTheRange() throws Exception {
        host.run("calendar Work | rider@example.com");
        host.run(CAL + "SaveNewEvent | {\"_title\":\"Shift\",\"_calendarID\":\"1\",\"_location\":\"\",\"_memo\":\"\",\"_alarms\":[],"
                + "\"_wholeday\":false,\"_start\":\"2026.12.01.09.00\",\"_end\":\"2026.12.01.17.00\",\"_recurrenceRules\":[]}");
        host.run(CAL + "DeleteEvent | {\"_id\":\"1\",\"_start\":\"2026.12.01.09.00\",\"_end\":\"2026.12.01.17.00\",\"_wholeday\":false,\"_recurrenceRules\":[]} | true");
        // After the delete with the trailing true, the whole of December must hold no event, so no
        // _start key remains.
        assertTrue(!((String) host.run(CAL + "GetEventsJson | 2026 | 12 | 1 | 2026 | 12 | 31 | 1")).contains("_start"));
    }

    @Test
    public void widgetShowsGuideThenShiftRows() throws Exception {
        host.run("com.welvania.leaderbikeplugins.SharedContainerManager.Save | {\"m_PremiumGuideMessage\":\"Go premium\",\"m_WidgetDisplayDatas\":[]}");
        // While a premium guide message is set, the widget shows that message as its single row
        // instead of days.
        assertEquals(List.of("widget Go premium"), host.widget());
        // Today's date puts the saved day on the first of the seven rows the widget then shows.
        // That row joins holiday, colour bar, title, start and end with " | ", and the next day,
        // having no data, reads No events.
        String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
        host.run("com.welvania.leaderbikeplugins.SharedContainerManager.Save | {\"m_PremiumGuideMessage\":\"\",\"m_WidgetDisplayDatas\":[{\"m_DateYYYYMMdd\":\"" + today
                + "\",\"m_HolidayName\":\"Xmas\",\"m_Items\":[{\"title\":\"Early\",\"memo\":\"\",\"startTime\":\"06:00\",\"endTime\":\"14:00\",\"hexColor\":\"FF8800\"}]}]}");
        List<String> rows = host.widget();
        assertEquals(7, rows.size());
        assertTrue(rows.get(0).endsWith("Xmas | \u258c | Early | 06:00 | 14:00"));
        assertTrue(rows.get(1).endsWith("No events"));
    }

    @Test
    public void modifiedEventChangesTitleTimeRemindersAndRepeats() throws Exception {
        host.run("calendar Work | rider@example.com");
        String original = event("Ride", false, "2026.12.01.09.00", "2026.12.01.10.30", "[]", "[]");
        host.run(CAL + "SaveNewEvent | " + original);
        // replace rewrites the only opening brace to put _id first, giving the saved event's
        // identity plus its old fields. The new version moves to December 2, 08:00 to 12:00, adds
        // a -300 alarm and repeats with frequency 1, interval 1, until December 16.
        host.run(CAL + "SaveModifiedEvent | " + original.replace("{", "{\"_id\":\"1\",") + " | "
                + event("Long ride", false, "2026.12.02.08.00", "2026.12.02.12.00", "[{\"_relativeOffset\":-300}]",
                "[{\"_frequency\":1,\"_interval\":1,\"_recurrenceEnd\":{\"_endDate\":\"2026.12.16.23.59\",\"_occurrenceCount\":0}}]") + " | true");
        JSONArray events = december(host, CAL);
        // Frequency 1 yields December 2, 9 and 16, so three entries; the count of 3 also shows
        // that the December 1 original is gone.
        assertEquals(3, events.length());
        JSONObject last = events.getJSONObject(2);
        assertEquals("Long ride", last.getString("_title"));
        assertEquals("2026.12.16.08.00", last.getString("_start"));
        assertEquals("2026.12.16.12.00", last.getString("_end"));
        assertEquals(-300, last.getJSONArray("_alarms").getJSONObject(0).getInt("_relativeOffset"));
    }

    @Test
    public void localizedDateStringsAndNames() throws Exception {
        // December 25, 2026 falls on a Friday. The MMMdEEE and MMMMd forms are checked with
        // startsWith only, so any text after the day is allowed.
        assertTrue(((String) host.run(CAL + "GetDateStringMMMdEEE | 2026 | 12 | 25")).startsWith("Fri, Dec 25"));
        assertEquals("Fri, Dec 25, 2026", host.run(CAL + "GetDateStringyyyyMMddEEE | 2026 | 12 | 25"));
        assertEquals("Friday", host.run(CAL + "GetDateStringEEEE | 2026 | 12 | 25"));
        assertEquals("December 2026", host.run(CAL + "GetDateStringyyyyMMM | 2026 | 12 | 25"));
        assertTrue(((String) host.run(CAL + "GetDateStringMMMMd | 2026 | 12 | 25")).startsWith("December 25"));
        assertTrue(((String) host.run("example.com.leaderbikeplugins.GoogleCalendar.GetDateStringMMMMd | 2026 | 12 | 25")).startsWith("December 25"));
        // Weekday numbers run from 1 for Sunday to 7 for Saturday, so the Friday gives 6 below.
        // The true flag picks the short name and false the full one.
        assertEquals("Sun", host.run(CAL + "GetLocalizedDayOfWeekString | 1 | true"));
        assertEquals("Saturday", host.run(CAL + "GetLocalizedDayOfWeekString | 7 | false"));
        assertEquals(6, host.run(CAL + "GetWeekdayValue | 2026 | 12 | 25"));
        assertEquals("December", host.run(CAL + "GetLocalizedMonthSymbol | 12"));
    }

    @Test
    public void shareTextAndPng() throws Exception {
        host.run("com.welvania.leaderbikeplugins.Util.ShowShareSheet | Share | Ride | 42 km");
        // The started intent is the chooser; the send intent it wraps is read from EXTRA_INTENT.
        // The first two arguments are not checked.
        Intent text = host.started.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_CHOOSER, host.started.getAction());
        assertEquals("text/plain", text.getType());
        assertEquals("42 km", text.getStringExtra(Intent.EXTRA_TEXT));
        File png = File.createTempFile("shot", ".png");
        host.run("com.welvania.leaderbikeplugins.Util.ShowShareSheetWithImage | Share | Ride | Look | " + png);
        Intent image = host.started.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals("image/png", image.getType());
        // The content URI is built from the file provider authority, the files path and the temp
        // file's name.
        assertEquals("content://com.welvania.LeaderBike.fileprovider/files/" + png.getName(),
                image.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class).toString());
    }

    @Test
    public void permissionChecksBeforeAndAfterRefusal() throws Exception {
        String util = "com.welvania.leaderbikeplugins.Util.";
        // Before any request, the permission is neither held nor marked rejected. After the denial
        // it is still not held but is now rejected, which is where the two checks differ.
        assertEquals(false, host.run(util + "HasPermission | android.permission.READ_CALENDAR"));
        assertEquals(false, host.run(util + "IsRejectedPermission | android.permission.READ_CALENDAR"));
        host.run(CAL + "RequestPermissions");
        host.run("deny");
        assertEquals(false, host.run(util + "HasPermission | android.permission.READ_CALENDAR"));
        assertEquals(true, host.run(util + "IsRejectedPermission | android.permission.READ_CALENDAR"));
    }

    @Test
    public void olderCalendarAsksThroughUnityActivityThenSavesAndReadsEvent() throws Exception {
        String old = "example.com.leaderbikeplugins.GoogleCalendar.";
        host.run(old + "RequestPermissions");
        // The example.com copy's request is answered by grant, giving the granted payload and then
        // status 1.
        host.run("grant");
        assertEquals("NativeCallbackReceiver EK_Callback_RequestEntityComplete granted", last());
        assertEquals(1, host.run(old + "GetPermissionStatus"));
        host.run("calendar Work | rider@example.com");
        host.run(old + "SaveNewEvent | " + event("Old", false, "2026.12.05.09.00", "2026.12.05.10.00", "[]", "[]"));
        // The event is read back through the same example.com copy, so both save and read go
        // through it, including the end time.
        JSONObject saved = december(host, old).getJSONObject(0);
        assertEquals("Old", saved.getString("_title"));
        assertEquals("2026.12.05.10.00", saved.getString("_end"));
    }

    @Test
    public void closingRestorePickerSendsNothing() throws Exception {
        host.run(DRIVE + "ShowDocumentPicker");
        // Counting messages rather than reading the last one shows that closing sends nothing at
        // all; assertSame then checks that the Unity activity is back on top.
        int sent = UnityPlayer.messages.size();
        host.run("press CloseButton");
        assertEquals(sent, UnityPlayer.messages.size());
        assertSame(host.unity, host.top());
    }

    @Test
    public void tappingWidgetOpensApp() throws Exception {
        host.run("tap widget");
        // The widget tap must start the app's main activity, checked by the class name in the
        // started intent's component.
        assertEquals(LeaderBikeActivity.class.getName(), host.started.getComponent().getClassName());
    }
}
