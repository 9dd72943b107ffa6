package start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.unity3d.player.UnityPlayer;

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
public class JobsTest {
    private static final String CAL = "com.welvania.leaderbikeplugins.GoogleCalendar.";
    private static final String DRIVE = "com.welvania.leaderbikeplugins.GoogleDriveManager.";
    private Host host;

    @Before
    public void setUp() throws Exception {
        host = new Host();
    }

    private String last() {
        return UnityPlayer.messages.get(UnityPlayer.messages.size() - 1);
    }

    @Test
    public void calendarPermissionRequestGrantedThenRejected() throws Exception {
        assertEquals(0, host.run(CAL + "GetPermissionStatus"));
        host.run(CAL + "RequestPermissions");
        host.run("deny");
        assertEquals("NativeCallbackReceiver EK_Callback_RequestEntityComplete rejected", last());
        assertEquals(2, host.run(CAL + "GetPermissionStatus"));
    }

    @Test
    public void calendarListAllAndHolidaysOnly() throws Exception {
        host.run("calendar Work | rider@example.com");
        host.run("calendar Holidays | ja.japanese#holiday@group.v.calendar.google.com");
        assertEquals(2, new JSONObject((String) host.run(CAL + "GetCalendarsJson | false")).getJSONArray("calendars").length());
        JSONObject holidays = new JSONObject((String) host.run(CAL + "GetCalendarsJson | true"));
        assertEquals(1, holidays.getJSONArray("calendars").length());
        assertEquals("Holidays", holidays.getJSONArray("calendars").getJSONObject(0).getString("_title"));
    }

    @Test
    public void localizedAmountAndKeyboardCallback() throws Exception {
        assertEquals("$1,234.50", host.run("com.welvania.leaderbikeplugins.Util.GetLocalizedAmountString | 1234.5"));
        host.run("new com.dorritor.nativekeyboard.UnityCallback | Keyboard");
        host.run("com.dorritor.nativekeyboard.UnityCallback.onSelectionChanged | 3 | 7");
        assertEquals("Keyboard OnSelectionChanged 3, 7", last());
    }

    @Test
    public void backUpNowWritesTodaysFileAndOverwritesIt() throws Exception {
        host.run(DRIVE + "MakeBackupNow | {\"a\":1}");
        assertTrue(last().startsWith("NativeCallbackReceiver CD_Callback_MakeBackupNowSuccess access."));
        host.run(DRIVE + "AutoBackup | {\"a\":2}");
        String today = "Backup_" + new SimpleDateFormat("yyyyMMdd").format(new Date());
        assertEquals(Map.of(today, "{\"a\":2}"), host.drive.folder("SHIFTAR_BACKUPS"));
    }

    @Test
    public void refusedSignInSendsBackupFailure() throws Exception {
        host.run("signin refuse");
        host.run(DRIVE + "MakeBackupNow | {\"a\":1}");
        assertEquals("NativeCallbackReceiver CD_Callback_MakeBackupNowFailed make backup now failed.", last());
        assertTrue(host.drive.folder("SHIFTAR_BACKUPS").isEmpty());
    }

    @Test
    public void restoreThroughPickerSendsTappedFile() throws Exception {
        host.run(DRIVE + "MakeBackupNow | {\"b\":3}");
        host.run(DRIVE + "ShowDocumentPicker");
        host.run("tap 0");
        assertEquals("NativeCallbackReceiver CD_Callback_PickDocumentSuccess {\"b\":3}", last());
    }

    @Test
    public void olderManagerSignsInPicksDocumentAndSavesBackup() throws Exception {
        host.run("example.com.leaderbikeplugins.GoogleDriveManager.ShowDocumentPicker");
        File file = File.createTempFile("backup", ".txt");
        Files.writeString(file.toPath(), "{\"c\":4}");
        host.run("pick " + file);
        assertEquals("NativeCallbackReceiver CD_Callback_DidPickDocument {\"c\":4}", last());
        host.run("example.com.leaderbikeplugins.GoogleDriveManager.SaveBackup | {\"d\":5}");
        assertEquals("{\"d\":5}", host.drive.folder("SHIFTAR").values().iterator().next());
    }

    @Test
    public void newRepeatingEventShowsEveryOccurrenceWithReminder() throws Exception {
        host.run("calendar Work | rider@example.com");
        host.run(CAL + "SaveNewEvent | {\"_title\":\"Shift\",\"_calendarID\":\"1\",\"_location\":\"\",\"_memo\":\"\","
                + "\"_alarms\":[{\"_relativeOffset\":-600}],\"_wholeday\":false,\"_start\":\"2026.12.01.09.00\",\"_end\":\"2026.12.01.17.00\","
                + "\"_recurrenceRules\":[{\"_frequency\":0,\"_interval\":1,\"_recurrenceEnd\":{\"_endDate\":\"2026.12.03.23.59\",\"_occurrenceCount\":0}}]}");
        String events = (String) host.run(CAL + "GetEventsJson | 2026 | 12 | 1 | 2026 | 12 | 31 | 1");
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
        assertTrue(!((String) host.run(CAL + "GetEventsJson | 2026 | 12 | 1 | 2026 | 12 | 31 | 1")).contains("_start"));
    }

    @Test
    public void widgetShowsGuideThenShiftRows() throws Exception {
        host.run("com.welvania.leaderbikeplugins.SharedContainerManager.Save | {\"m_PremiumGuideMessage\":\"Go premium\",\"m_WidgetDisplayDatas\":[]}");
        assertEquals(List.of("widget Go premium"), host.widget());
        String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
        host.run("com.welvania.leaderbikeplugins.SharedContainerManager.Save | {\"m_PremiumGuideMessage\":\"\",\"m_WidgetDisplayDatas\":[{\"m_DateYYYYMMdd\":\"" + today
                + "\",\"m_HolidayName\":\"Xmas\",\"m_Items\":[{\"title\":\"Early\",\"memo\":\"\",\"startTime\":\"06:00\",\"endTime\":\"14:00\",\"hexColor\":\"FF8800\"}]}]}");
        List<String> rows = host.widget();
        assertEquals(7, rows.size());
        assertTrue(rows.get(0).endsWith("Xmas | \u258c | Early | 06:00 | 14:00"));
        assertTrue(rows.get(1).endsWith("No events"));
    }
}
