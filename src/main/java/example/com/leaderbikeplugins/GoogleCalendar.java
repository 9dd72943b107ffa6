/*
 * Connects Unity to the Android calendar provider: it reads calendars, event occurrences and
 * reminders through ContentResolver queries and writes events and reminders back, exchanging
 * everything with Unity as JSON text. Reads turn each cursor row into a JSON object with string
 * ids, local "yyyy.MM.dd.HH.mm" date strings, reminder offsets in negative seconds and RRULE text
 * parsed into a rule object. Writes parse the same shapes back into ContentValues, an RRULE string
 * and reminder rows. Every provider call goes through UnityPlayer.currentActivity, so an activity
 * must be current and both calendar permissions held. Apart from two flags for the permission
 * request and the rejection dialog, the class keeps no mutable state between calls.
 */
package example.com.leaderbikeplugins;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.Instances;
import android.text.format.DateUtils;
import android.util.Log;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Instance methods reach the provider through the current activity, while the static helpers only
 * convert between JSON, RRULE text, date strings and milliseconds, so the helpers can be used
 * without a provider.
 */
public class GoogleCalendar
{
    /**
     * Log tag used by every Log call here, including the row dump in GetEvents.
     */
    static final String    Tag = "Unity";
    /**
     * Set when RequestPermissions actually asks the system. After that, a missing grant is
     * reported as 2 instead of 0. It is never reset and lasts only as long as this instance.
     */
    private boolean        m_PermissionRequested = false;
    /**
     * True while the rejection dialog is on screen. It stops a second dialog from stacking, and
     * only the dialog's OK button clears it.
     */
    private boolean        m_ShowRejectedAlert = false;
    /**
     * Both permissions are requested and checked together. GetPermissionStatus reads index 0 and
     * index 1, so the order is read, then write.
     */
    private static final   String[] RequirePermissions = { Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR };

    // 0: 未確認, 1: 許可, 2: 拒否
    public int GetPermissionStatus()
    {
        // The checks run in priority order. If Util.IsRejectedPermission is true for either
        // permission, the result is 2 even when both are held; a full grant comes next; then the
        // asked-once flag. Only a never-asked state without a full grant gives 0. Example: read
        // granted and write not yet asked gives 0, and after RequestPermissions the same state
        // gives 2.
        boolean hasReadPermission = Util.HasPermission( Manifest.permission.READ_CALENDAR );
        boolean hasWritePermission = Util.HasPermission( Manifest.permission.WRITE_CALENDAR );

        if( Util.IsRejectedPermission( RequirePermissions[0] ) || Util.IsRejectedPermission( RequirePermissions[1]) )
        {
            return 2;
        }
        else if (hasReadPermission && hasWritePermission)
        {
            return 1;
        }
        else if (m_PermissionRequested)
        {
            return 2;
        }
        else
        {
            return 0;
        }
    }

    /**
     * Requests both calendar permissions only when the status is 0. In every other case it sends
     * the Unity callback at once, as it does before Android 6.0 (API 23), where permissions are
     * granted at install. The callback always carries "granted", even for status 2, so the real
     * state has to be read again with GetPermissionStatus.
     */
    public void RequestPermissions()
    {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
        {
            CallUnityPermissionCallback();
        }
        else
        {
            if( GetPermissionStatus() == 0 )
            {
                // The flag is set before the request so that a later status check without a grant
                // reports 2. requestPermissions is asynchronous and uses request code 0, and this
                // branch sends no Unity message.
                m_PermissionRequested = true;
                GetCurrentActivity().requestPermissions(RequirePermissions, 0);
            }
            else {
                CallUnityPermissionCallback();
            }
        }
    }

    /**
     * Shows a non-cancelable dialog with the given title and message. Pressing OK shows the title
     * as a toast and opens this app's system settings page, where the permissions can be changed.
     * Calls made while the dialog is open return without effect.
     */
    public void ShowRejectedAlert( final String title, final String message, final String detail )
    {
        if( m_ShowRejectedAlert )
        {
            return;
        }
        // The flag is set before the dialog is built, so any call made while this dialog is up
        // returns at the check above.
        m_ShowRejectedAlert = true;
        AlertDialog.Builder builder = new AlertDialog.Builder( GetCurrentActivity() );
        builder.setTitle(title)
                .setMessage( message )
                .setCancelable( false )
                .setPositiveButton("OK", new DialogInterface.OnClickListener()
                {
                    public void onClick( DialogInterface dialog, int id )
                    {
                        // Cleared first so that a later call can show the dialog again after the
                        // user comes back from settings.
                        m_ShowRejectedAlert = false;
                        Toast.makeText( GetCurrentActivity(), title, Toast.LENGTH_LONG ).show();

                        Activity activity = GetCurrentActivity();
                        // ACTION_APPLICATION_DETAILS_SETTINGS with a "package:" URI opens the
                        // app-info screen of the named package, here this app's own.
                        Intent intent = new Intent( android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS );
                        intent.setData( Uri.fromParts("package", activity.getPackageName(), null) );
                        activity.startActivity( intent );
                    }
                });
        builder.show();
    }

    /**
     * Sends the fixed text "granted" to the NativeCallbackReceiver object in Unity through
     * UnitySendMessage. The text does not reflect the actual grant.
     */
    void CallUnityPermissionCallback()
    {
        UnityPlayer.UnitySendMessage( "NativeCallbackReceiver", "EK_Callback_RequestEntityComplete", "granted" );
    }

    /**
     * Every provider query, dialog, toast and date format here goes through this activity, so all
     * of them need Unity's current activity to be set.
     */
    Activity GetCurrentActivity()
    {
        return UnityPlayer.currentActivity;
    }

    /**
     * Column positions in CALENDAR_PROJECTION. Each value must equal the index of its column
     * there, so the two have to be reordered together.
     */
    private static final int CALENDAR_PROJECTION_IDX_ID                = 0;
    private static final int CALENDAR_PROJECTION_IDX_CALENDAR_COLOR    = 1;
    private static final int CALENDAR_PROJECTION_IDX_CALENDAR_DISPLAY_NAME = 2;
    private static final int CALENDAR_PROJECTION_IDX_CALENDAR_ACCESS_LEVEL = 3;
    private static final int CALENDAR_PROJECTION_IDX_VISIBLE            = 4;
    private static final int CALENDAR_PROJECTION_IDX_SYNC_EVENTS        = 5;
    private static final int CALENDAR_PROJECTION_IDX_OWNER_ACCOUNT       = 6;


    private static final String[] CALENDAR_PROJECTION = new String[] {
            CalendarContract.Calendars._ID,
            CalendarContract.Calendars.CALENDAR_COLOR,
            CalendarContract.Calendars.CALENDAR_DISPLAY_NAME,
            CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL,
            CalendarContract.Calendars.VISIBLE,
            CalendarContract.Calendars.SYNC_EVENTS,
            CalendarContract.Calendars.OWNER_ACCOUNT
    };

    /**
     * Smaller projection for GetHolidayCalendarIdList, read by the fixed positions 0 (id) and 1
     * (owner account).
     */
    private static final String[] HOLIDAY_CALENDAR_PROJECTION = new String[] {
            CalendarContract.Calendars._ID,
            CalendarContract.Calendars.OWNER_ACCOUNT
    };


    /**
     * Lists the device's calendars as {"calendars":[...]}. Each entry holds a string id, the
     * display name, whether the access level reaches contributor, whether the owner account
     * contains "#holiday", and the color split into channels from 0 to 1. With isHolidayOnly, only
     * the holiday entries are kept. A JSON failure closes the cursor and returns null.
     */
    public String GetCalendarsJson( boolean isHolidayOnly )
    {
        ContentResolver contentResolver = GetCurrentActivity().getContentResolver();
        // There is no selection, so every calendar row is read; the holiday filter is applied
        // below in Java.
        Cursor cursor = contentResolver.query( Calendars.CONTENT_URI, CALENDAR_PROJECTION, null, null, null );

        JSONArray calendar_array = new JSONArray();

        while( cursor.moveToNext() )
        {
            long    calendar_id = cursor.getLong( CALENDAR_PROJECTION_IDX_ID );
            int     calendar_color = cursor.getInt( CALENDAR_PROJECTION_IDX_CALENDAR_COLOR );
            String  calendar_display_name = cursor.getString( CALENDAR_PROJECTION_IDX_CALENDAR_DISPLAY_NAME );
            int     calendar_access_level = cursor.getInt(CALENDAR_PROJECTION_IDX_CALENDAR_ACCESS_LEVEL);

            String  owner_account = cursor.getString( CALENDAR_PROJECTION_IDX_OWNER_ACCOUNT );

            JSONObject calendarJson = new JSONObject();
            try
            {
                // The same owner-account test as GetHolidayCalendarIdList, so the two methods
                // agree on which calendars count as holiday calendars.
                boolean isHoliday = owner_account.contains("#holiday");

                // Ids are written as strings, and SaveNewEvent parses the calendar id back with
                // Long.parseLong.
                calendarJson.put( _ID, String.valueOf( calendar_id ) );
                calendarJson.put( _Title, calendar_display_name );
                // CAL_ACCESS_CONTRIBUTOR (500) and the levels above it, such as owner (700), count
                // as modifiable; read-only access (200) falls below the threshold.
                calendarJson.put( _AllowModification, calendar_access_level >= CalendarContract.Calendars.CAL_ACCESS_CONTRIBUTOR );
                calendarJson.put( _IsHoliday, isHoliday );
                // Example: the color int 0xFF336699 becomes a 1.0, r 0.2, g 0.4, b 0.6.
                calendarJson.put( _Color, CreateCalendarColor( calendar_color ) );

                // The whole object is built before the filter, so both modes share one code path
                // and non-holiday rows are just not appended.
                if( isHolidayOnly )
                {
                    if( isHoliday )
                    {
                        calendar_array.put( calendarJson );
                    }
                }
                else
                {
                    calendar_array.put( calendarJson );
                }
            }
            catch( JSONException e )
            {
                e.printStackTrace();
                // Closed here as well, because this return skips the close after the loop.
                cursor.close();
                return null;
            }

        }
        cursor.close();

        JSONObject root = new JSONObject();
        try
        {
            root.put( _Calendars, calendar_array );
            // toString(4) pretty-prints the result with four-space indentation.
            return root.toString(4);
        }
        catch( JSONException e )
        {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Collects the ids of calendars whose owner account contains "#holiday" as decimal strings,
     * ready to be used as selection arguments. Returns an empty array when there are none.
     */
    String[] GetHolidayCalendarIdList()
    {
        ArrayList<String> holidayList = new ArrayList<String>();
        Cursor cursor = GetCurrentActivity().getContentResolver().query( Calendars.CONTENT_URI, HOLIDAY_CALENDAR_PROJECTION, null, null, null );
        while( cursor.moveToNext() )
        {
            long    calendar_id = cursor.getLong( 0 );
            String  owner_account = cursor.getString( 1 );

            if( owner_account.contains("#holiday") )
            {
                holidayList.add( Long.toString( calendar_id ) );
            }
        }
        cursor.close();

        return holidayList.toArray(new String[ holidayList.size() ]);
    }

    /**
     * Positions in INSTANCE_PROJECTION. Each must match its column's index there.
     */
    private static final int PROJECTION_ID_INDEX               = 0;
    private static final int PROJECTION_BEGIN_INDEX            = 1;
    private static final int PROJECTION_END_INDEX              = 2;
    private static final int PROJECTION_TITLE_INDEX            = 3;
    private static final int PROJECTION_CALENDAR_ID_INDEX      = 4;
    private static final int PROJECTION_DESCRIPTION_INDEX      = 5;
    private static final int PROJECTION_EVENT_LOCATION_INDEX   = 6;
    private static final int PROJECTION_DISPLAY_COLOR_INDEX    = 7;
    private static final int PROJECTION_ALL_DAY_INDEX          = 8;
    private static final int PROJECTION_RRULE_INDEX            = 9;
    private static final int PROJECTION_RDATE_INDEX            = 10;

    /**
     * Read through Instances, which expands recurring events into one row per occurrence within
     * the time range given in the URI. EVENT_ID is the parent event's id, so all occurrences of
     * one series share the same _id in the JSON.
     */
    public static final String[] INSTANCE_PROJECTION = new String[] {
            Instances.EVENT_ID,
            Instances.BEGIN,
            Instances.END,
            Instances.TITLE,
            Instances.CALENDAR_ID,
            Instances.DESCRIPTION,
            Instances.EVENT_LOCATION,
            Instances.DISPLAY_COLOR,
            Instances.ALL_DAY,
            Instances.RRULE,
            Instances.RDATE,
    };

    /**
     * Loads a 42-day window, six rows of seven days, starting at local 00:00 of the given date and
     * ending at 23:59 of the 41st day after it. mm is 1-based. Example: 2021, 3, 1 gives
     * 2021.03.01 00:00 to 2021.04.11 23:59.
     */
    public String GetEventsJsonByPageWithLeftTop( int yyyy, int mm, int dd, boolean isHolidayOnly )
    {
        long beginTime = GoogleCalendar.CreateTimeInMillis( yyyy, mm, dd, 0, 0 );
        Calendar endCal = Calendar.getInstance();
        // Calendar months are 0-based, hence mm - 1. The add rolls over month and year ends.
        endCal.set(yyyy, mm - 1, dd, 23, 59 );
        endCal.add(Calendar.DAY_OF_MONTH, 41);
        long endTime = endCal.getTimeInMillis();
        return GetEventsJson( beginTime, endTime, isHolidayOnly );
    }

    /**
     * Returns the occurrences between local 00:00 of the start date and 23:59 of the end date as
     * {"events":[...]}, limited to a comma-separated list of calendar ids. A null list means all
     * calendars. Unlike the overload below, it takes explicit ids instead of the holiday switch.
     */
    public String GetEventsJson( int start_yyyy, int start_mm, int start_dd, int end_yyyy, int end_mm, int end_dd , String CalendarIdList)
    {
        String selection = null;
        String[] selectionArgs = null;

        if( (null != CalendarIdList) )
        {
            // The -1 limit keeps empty pieces, so "6," yields ["6", ""].
            String[] ids = CalendarIdList.split(",", -1);
            if (0 < ids.length)
            {
                selectionArgs = ids;
                // Builds one placeholder per id joined by OR. Example: "6,7" gives "(calendar_id =
                // ? )OR(calendar_id = ? )" with the arguments ["6","7"]. The parentheses make
                // spaces around OR unnecessary.
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < ids.length; i++)
                {
                    if (i > 0)
                    {
                        sb.append("OR");
                    }
                    sb.append("(calendar_id = ? )");
                }

                selection = sb.toString();
            }
        }

        // Instances takes the begin and end times in milliseconds as the two path segments after
        // its URI, and returns the occurrences in that range.
        Uri.Builder builder = Instances.CONTENT_URI.buildUpon();
        ContentUris.appendId(builder, GoogleCalendar.CreateTimeInMillis( start_yyyy, start_mm, start_dd, 0, 0 ));
        ContentUris.appendId(builder, GoogleCalendar.CreateTimeInMillis( end_yyyy, end_mm, end_dd, 23, 59 ));

        Uri uri = builder.build();

        ContentResolver contentResolver = GetCurrentActivity().getContentResolver();
        // With no id list, selection and selectionArgs stay null, so occurrences from every
        // calendar are returned.
        Cursor cursor = contentResolver.query( uri, INSTANCE_PROJECTION, selection, selectionArgs, null );

        JSONArray event_array = new JSONArray();
        // One JSON object per occurrence row. The reminder lookup below runs a separate query for
        // each row.
        while( cursor.moveToNext() )
        {
            long    id = cursor.getLong( PROJECTION_ID_INDEX );
            long    start = cursor.getLong( PROJECTION_BEGIN_INDEX );
            long    end = cursor.getLong( PROJECTION_END_INDEX );
            String  title = cursor.getString( PROJECTION_TITLE_INDEX );
            long    calendar_id = cursor.getLong( PROJECTION_CALENDAR_ID_INDEX );
            String  description = cursor.getString( PROJECTION_DESCRIPTION_INDEX );
            String  event_location = cursor.getString( PROJECTION_EVENT_LOCATION_INDEX );
            int     all_day = cursor.getInt( PROJECTION_ALL_DAY_INDEX );
            String  rrule = cursor.getString( PROJECTION_RRULE_INDEX );

            JSONObject jsonEvent = new JSONObject();
            try
            {
                jsonEvent.put( _ID, String.valueOf( id ) );
                jsonEvent.put( _Title, title );

                // All-day occurrences are reported as whole dates, from 00:00 of the first day to
                // 23:59 of the last. Example: begin 2021-01-07 and end 2021-01-10 at UTC midnight
                // give days = 3, so the calendar moves 2 days and the end is "2021.01.09.23.59". A
                // one-day event (days = 1) ends on its start date.
                if( all_day != 0 )
                {
                    long days = ((end - start) / TimeUnit.DAYS.toMillis(1));

                    // All-day events are stored at UTC midnight, so the days are read in UTC.
                    Calendar start_cal = GregorianCalendar.getInstance( TimeZone.getTimeZone("UTC") );
                    start_cal.setTimeInMillis( start );
                    jsonEvent.put( _Start, CreateDateString( start_cal.get(Calendar.YEAR), start_cal.get(Calendar.MONTH)+1, start_cal.get(Calendar.DAY_OF_MONTH), 0, 0 ) );

                    if( days > 0 )
                        start_cal.add(Calendar.DAY_OF_MONTH, (int)(days - 1) );
                    jsonEvent.put( _End, CreateDateString( start_cal.get(Calendar.YEAR), start_cal.get(Calendar.MONTH)+1, start_cal.get(Calendar.DAY_OF_MONTH), 23, 59 ) );
                }
                else
                {
                    // Timed events are converted in the device's default zone, as
                    // "yyyy.MM.dd.HH.mm".
                    jsonEvent.put( _Start, CreateDateString( start ) );
                    jsonEvent.put( _End, CreateDateString( end ) );
                }
                jsonEvent.put( _WholeDay, all_day == 1 );
                jsonEvent.put( _CalendarId, String.valueOf( calendar_id ) );
                jsonEvent.put( _Location,   event_location );
                jsonEvent.put( _Memo, description );
                // Alarms come from a separate Reminders query keyed by the event id. The
                // recurrence array is parsed from the RRULE text, and a null RRULE gives an empty
                // array.
                jsonEvent.put( _Alarms, CreateAlarms( id ) );
                jsonEvent.put( _RecurrenceRules, CreateRecurrenceRules( rrule ) );
            }
            catch( JSONException e )
            {
                // A JSON failure is only logged; the partly filled object is still appended after
                // the catch.
                e.printStackTrace();
            }

            event_array.put( jsonEvent );
        }
        cursor.close();

        JSONObject root = new JSONObject();
        try
        {
            root.put( _Events, event_array );
            return root.toString(4);
        }
        catch( JSONException e )
        {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Does the same conversion as the date-based overload, but the range is given in epoch
     * milliseconds. The filter is either none or the holiday calendars found by
     * GetHolidayCalendarIdList.
     */
    String GetEventsJson( long beginDt, long endDt, boolean isHolidayOnly )
    {
        String selection = null;
        String[] selectionArgs = null;

        if( isHolidayOnly )
        {
            String[] ids = GetHolidayCalendarIdList();

            // When there are no holiday calendars the selection matches no row, so no events are
            // returned.
            selection = "1 = 0";
            // Example: holiday ids ["12","15"] produce "(calendar_id = ? )OR(calendar_id = ? )"
            // with those two strings as arguments, replacing the match-nothing selection.
            if (0 < ids.length)
            {
                selectionArgs = ids;
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < ids.length; i++)
                {
                    if (i > 0)
                    {
                        sb.append("OR");
                    }
                    sb.append("(calendar_id = ? )");
                }

                selection = sb.toString();
            }
        }

        // Begin and end are already epoch milliseconds here and become the two path segments that
        // Instances takes.
        Uri.Builder builder = Instances.CONTENT_URI.buildUpon();
        ContentUris.appendId(builder, beginDt);
        ContentUris.appendId(builder, endDt);

        Uri uri = builder.build();

        ContentResolver contentResolver = GetCurrentActivity().getContentResolver();
        Cursor cursor = contentResolver.query( uri, INSTANCE_PROJECTION, selection, selectionArgs, null );

        JSONArray event_array = new JSONArray();
        // Rows are converted the same way as in the other GetEventsJson overload, so any change to
        // the event JSON shape has to be made in both.
        while( cursor.moveToNext() )
        {
            long    id = cursor.getLong( PROJECTION_ID_INDEX );
            long    start = cursor.getLong( PROJECTION_BEGIN_INDEX );
            long    end = cursor.getLong( PROJECTION_END_INDEX );
            String  title = cursor.getString( PROJECTION_TITLE_INDEX );
            long    calendar_id = cursor.getLong( PROJECTION_CALENDAR_ID_INDEX );
            String  description = cursor.getString( PROJECTION_DESCRIPTION_INDEX );
            String  event_location = cursor.getString( PROJECTION_EVENT_LOCATION_INDEX );
            int     display_color = cursor.getInt( PROJECTION_DISPLAY_COLOR_INDEX );
            int     all_day = cursor.getInt( PROJECTION_ALL_DAY_INDEX );
            String  rrule = cursor.getString( PROJECTION_RRULE_INDEX );
            String  rdate = cursor.getString( PROJECTION_RDATE_INDEX );

            JSONObject jsonEvent = new JSONObject();
            try
            {
                jsonEvent.put( _ID, String.valueOf( id ) );
                jsonEvent.put( _Title, title );

                // Same UTC whole-day conversion as above. days is the span in whole days with the
                // end excluded, so the last day shown is start + days - 1, and a zero span keeps
                // the end on the start date.
                if( all_day != 0 )
                {
                    long days = ((end - start) / TimeUnit.DAYS.toMillis(1));

                    // All-day events are stored at UTC midnight, so the days are read in UTC.
                    Calendar start_cal = GregorianCalendar.getInstance( TimeZone.getTimeZone("UTC") );
                    start_cal.setTimeInMillis( start );
                    jsonEvent.put( _Start, CreateDateString( start_cal.get(Calendar.YEAR), start_cal.get(Calendar.MONTH)+1, start_cal.get(Calendar.DAY_OF_MONTH), 0, 0 ) );

                    if( days > 0 )
                        start_cal.add(Calendar.DAY_OF_MONTH, (int)(days - 1) );
                    jsonEvent.put( _End, CreateDateString( start_cal.get(Calendar.YEAR), start_cal.get(Calendar.MONTH)+1, start_cal.get(Calendar.DAY_OF_MONTH), 23, 59 ) );
                }
                else
                {
                    jsonEvent.put( _Start, CreateDateString( start ) );
                    jsonEvent.put( _End, CreateDateString( end ) );
                }
                jsonEvent.put( _WholeDay, all_day == 1 );
                jsonEvent.put( _CalendarId, String.valueOf( calendar_id ) );
                jsonEvent.put( _Location,   event_location );
                jsonEvent.put( _Memo, description );
                jsonEvent.put( _Alarms, CreateAlarms( id ) );
                jsonEvent.put( _RecurrenceRules, CreateRecurrenceRules( rrule ) );
            }
            catch( JSONException e )
            {
                e.printStackTrace();
            }

            // Appended even after a JSON failure, so a bad row still yields an object in the list.
            event_array.put( jsonEvent );
        }
        cursor.close();

        JSONObject root = new JSONObject();
        try
        {
            root.put( _Events, event_array );
            return root.toString(4);
        }
        catch( JSONException e )
        {
            e.printStackTrace();
            return null;
        }
    }


    /**
     * Columns of the raw Events table, used only by GetEvents. The index constants below follow
     * this order.
     */
    public static final String[] EVENT_PROJECTION = new String[] {
            Events._ID,
            Events.CALENDAR_ID,
            Events.TITLE,
            Events.DESCRIPTION,
            Events.EVENT_LOCATION,
            Events.DTSTART,
            Events.DTEND,
            Events.DURATION,
            Events.ALL_DAY,
            Events.RRULE,
    };
    private static final int EVENT_PROJECTION_IDX_ID               = 0;
    private static final int EVENT_PROJECTION_IDX_CALENDAR_ID      = 1;
    private static final int EVENT_PROJECTION_IDX_TITLE            = 2;
    private static final int EVENT_PROJECTION_IDX_DESCRIPTION      = 3;
    private static final int EVENT_PROJECTION_IDX_EVENT_LOCATION   = 4;
    private static final int EVENT_PROJECTION_IDX_DTSTART    = 5;
    private static final int EVENT_PROJECTION_IDX_DTEND      = 6;
    private static final int EVENT_PROJECTION_IDX_DURATION   = 7;
    private static final int EVENT_PROJECTION_IDX_ALL_DAY          = 8;
    private static final int EVENT_PROJECTION_IDX_RRULE            = 9;

    /**
     * Writes a header line of column names to the debug log, then one comma-separated line per
     * event row for the single calendar id in selArgs. Nothing is returned. DTSTART and DTEND are
     * printed as raw epoch milliseconds.
     */
    void GetEvents()
    {
        Uri uri = Events.CONTENT_URI;
        String selStr = "(calendar_id = ?)";
        String[] selArgs = { Long.toString( 6 ) };

        ContentResolver resolver = GetCurrentActivity().getContentResolver();
        Cursor cursor = resolver.query( uri, EVENT_PROJECTION, selStr, selArgs, null );

        StringBuilder sb = new StringBuilder();
        for( String i : EVENT_PROJECTION )
        {
            sb.append( i ).append( ',' );
        }
        Log.d( Tag, sb.toString() );

        while( cursor.moveToNext() )
        {
            StringBuilder sb2 = new StringBuilder();
            sb2.append(cursor.getLong(0)).append(",");
            sb2.append(cursor.getLong(1)).append(",");
            sb2.append(cursor.getString(2)).append(",");
            sb2.append(cursor.getString(3)).append(",");
            sb2.append(cursor.getString(4)).append(",");
            sb2.append(cursor.getLong(5)).append(",");
            sb2.append(cursor.getLong(6)).append(",");
            sb2.append(cursor.getString(7)).append(",");
            sb2.append(cursor.getInt(8)).append(",");
            sb2.append(cursor.getString(9)).append(",");

            Log.d( Tag, sb2.toString() );
        }
        cursor.close();
    }

    /**
     * Only the minutes-before value of each reminder is read; the reminder method is not.
     */
    private static final String[] REMINDER_PROJECTION = new String[] {
            CalendarContract.Reminders.MINUTES
    };
    /**
     * Lists one event's reminders as [{"_relativeOffset": seconds}]. The offset is negative
     * because the reminder fires before the start; for example, 15 minutes gives -900.0. Returns
     * an empty array when the event has no reminders, and null if building any entry fails.
     */
    JSONArray CreateAlarms( long event_id )
    {
        Uri uri = CalendarContract.Reminders.CONTENT_URI;
        // The event id is bound as a string argument; SQLite accepts "==" as equality.
        String selection = "(" + CalendarContract.Reminders.EVENT_ID + " == ?)";
        String[] selectionArgs = {Long.toString(event_id)};

        ContentResolver resolver = GetCurrentActivity().getContentResolver();
        Cursor cursor = resolver.query( uri, REMINDER_PROJECTION, selection, selectionArgs, null );

        JSONArray alarm_array = new JSONArray();
        while(cursor.moveToNext() )
        {
            int minutes = cursor.getInt(0);

            JSONObject alarmJson = new JSONObject();
            try
            {
                alarmJson.put( _RelativeOffset, ConvertRelativeOffset( minutes ) );
            }
            catch( JSONException e )
            {
                e.printStackTrace();
                cursor.close();
                return null;
            }

            alarm_array.put( alarmJson );
        }
        cursor.close();

        return alarm_array;
    }

    /**
     * Inserts one alert-type reminder per JSON entry for an event that already exists, converting
     * each offset back to minutes (-900.0 becomes 15). It stops at the first malformed entry, and
     * the entries inserted before it stay in place.
     */
    void AddAlarms( JSONArray alarm_array, long event_id )
    {
        ContentResolver resolver = GetCurrentActivity().getContentResolver();
        for( int i = 0; i < alarm_array.length(); i++ )
        {
            try {
                JSONObject alarm_json = alarm_array.getJSONObject( i );
                ContentValues values = new ContentValues();
                // getDouble accepts the offset either as a number or as a numeric string.
                values.put(CalendarContract.Reminders.MINUTES, ConvertMinutes(alarm_json.getDouble(_RelativeOffset)));
                values.put(CalendarContract.Reminders.EVENT_ID, event_id);
                values.put(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_ALERT);
                resolver.insert(CalendarContract.Reminders.CONTENT_URI, values);
            } catch (JSONException e) {
                e.printStackTrace();
                return;
            }
        }
    }

    /**
     * Removes every reminder row of the event, one delete per row. Reminders.query returns the
     * reminders whose event id matches.
     */
    void DeleteAllAlarms( long eventId )
    {
        String[] projection = { CalendarContract.Reminders._ID };
        Cursor cursor = CalendarContract.Reminders.query( GetCurrentActivity().getContentResolver(), eventId, projection );
        while( cursor.moveToNext() )
        {
            long alarm_id = cursor.getLong( 0 );
            DeleteAlarm( alarm_id );
        }
        cursor.close();
    }

    /**
     * Deletes a single reminder by appending its row id to the Reminders URI.
     */
    void DeleteAlarm( long alarm_id )
    {
        ContentResolver resolver = GetCurrentActivity().getContentResolver();
        Uri uri = ContentUris.withAppendedId( CalendarContract.Reminders.CONTENT_URI, alarm_id );
        resolver.delete( uri, null, null );
    }


    // RRULE解析
    // FREQ=DAILY;INTERVAL=1;UNTIL=20210108T070000Z
    /*
    例
            "FREQ=WEEKLY;INTERVAL=1;BYDAY=WE,MO,FR,TU,TH;UNTIL=20210107T235959Z",
            "FREQ=MONTHLY;INTERVAL=3;BYDAY=2TU;UNTIL=20210107T080000Z",
            "FREQ=MONTHLY;INTERVAL=3;BYMONTHDAY=18;UNTIL=20210107T080000Z",
            "FREQ=YEARLY;INTERVAL=2;BYDAY=3FR;BYMONTH=5,2;UNTIL=20210107T170000Z",
     */
    JSONArray CreateRecurrenceRules( String rrule )
    {
        // Turns RRULE text into an array holding at most one rule object. A null string, or one
        // without a FREQ of DAILY, WEEKLY, MONTHLY or YEARLY, gives an empty array. FREQ is found
        // in a first pass, so the other parts are read in the second pass whatever their order.
        JSONArray recurrence_array = new JSONArray();

        if( rrule == null )
        {
            return recurrence_array;
        }

        String[] items = rrule.split(";");

        // -1 means no usable FREQ was found. The values 0 to 3 are the DAILY to YEARLY constants,
        // which are also indexes into CreateRRULE_Frequency's table.
        int frequency = -1;
        for( int i = 0; i < items.length; i++ )
        {
            String item = items[i];
            if( item.startsWith("FREQ=") ) {
                String subitem = item.substring(5);
                switch (subitem) {
                    case "DAILY":
                        frequency = DAILY;
                        break;
                    case "WEEKLY":
                        frequency = WEEKLY;
                        break;
                    case "MONTHLY":
                        frequency = MONTHLY;
                        break;
                    case "YEARLY":
                        frequency = YEARLY;
                        break;
                }
            }
        }

        if( frequency != -1 )
        {
            JSONObject recurrenceRuleJson = new JSONObject();

            try
            {
                // Example: "FREQ=MONTHLY;INTERVAL=3;BYDAY=2TU;UNTIL=20210107T080000Z" gives
                // frequency 2, interval 3, days of the week [{day 3, week 2}], and an end of
                // "2021.01.07.23.59" with count 0.
                recurrenceRuleJson.put( _Frequency, frequency );

                for( int i = 0; i < items.length; i++ )
                {
                    String item = items[i];
                    if( item.startsWith( "INTERVAL=") )
                    {
                        // A non-numeric value makes parseInt throw NumberFormatException, which
                        // the JSONException handler below does not catch.
                        int interval = Integer.parseInt( item.substring(9) );
                        recurrenceRuleJson.put( _Interval, interval );

                    }
                    else if( item.startsWith( "UNTIL=") )
                    {
                        // UNTIL keeps only its date; the end time is set to 23:59 of that day.
                        JSONObject recurrence_end = CreateRecurrenceEndUntil( item );
                        recurrenceRuleJson.put( _RecurrenceEnd, recurrence_end );
                    }
                    else if( item.startsWith( "COUNT=") )
                    {
                        // "COUNT=5" gives an end with no date and an occurrence count of 5.
                        JSONObject recurrence_end = new JSONObject();
                        recurrence_end.put( _EndDate, "" );
                        recurrence_end.put( _OccurrenceCount, Integer.parseInt( item.substring(6) ) );
                        recurrenceRuleJson.put( _RecurrenceEnd, recurrence_end );
                    }
                    else if( item.startsWith( "BYDAY=") )
                    {
                        JSONArray days_of_week = CreateDaysOfTheWeek( item );
                        recurrenceRuleJson.put( _DaysOfTheWeek, days_of_week );
                    }
                    else if( item.startsWith( "BYSETPOS=") && recurrenceRuleJson.has( _DaysOfTheWeek ) )
                    {
                        // "BYDAY=TU;BYSETPOS=2": the week number of the first day, written after BYDAY.
                        int week_number = Integer.parseInt( item.substring(9) );
                        // Only the first day entry receives the number; any other days keep what
                        // BYDAY gave them.
                        recurrenceRuleJson.getJSONArray( _DaysOfTheWeek ).getJSONObject(0).put( _WeekNumber, week_number );
                    }
                    else if( item.startsWith("BYMONTHDAY=") )
                    {
                        JSONArray days_of_month = CreateIntegerArray( item.substring(11) );
                        recurrenceRuleJson.put( _DaysOfTheMonth, days_of_month );
                    }
                    else if( item.startsWith("BYMONTH=") )
                    {
                        JSONArray month_of_year = CreateIntegerArray( item.substring(8) );
                        recurrenceRuleJson.put( _MonthsOfTheYear, month_of_year );
                    }
                    else if( item.startsWith("WKST=") )
                    {
                        // WKST becomes a Calendar day constant: "MO" gives 2, and an unknown code
                        // gives 0.
                        int week_day = ConvertDayOfTheWeekValue( item.substring(5) );
                        recurrenceRuleJson.put(_FirstDayOfTheWeek, week_day );
                    }
                }

                // RRULE treats a missing INTERVAL as 1. Writing that default here means
                // CreateRecurrenceRule's getInt on _Interval succeeds when this rule is written
                // back.
                if( !recurrenceRuleJson.has( _Interval ) )
                {
                    recurrenceRuleJson.put( _Interval, 1 );
                }
                recurrence_array.put( recurrenceRuleJson );
            }
            catch (JSONException e)
            {
                // On a JSON failure the rule is dropped and the empty array is returned.
                e.printStackTrace();
            }
        }

        return recurrence_array;
    }

    /**
     * Builds RRULE text in the order FREQ, INTERVAL, end, BYDAY, BYMONTHDAY. Example: frequency 1,
     * interval 2, end date "2021.01.08.23.59" with count 0, and days 2 and 4 give
     * "FREQ=WEEKLY;INTERVAL=2;UNTIL=20210108;BYDAY=MO,WE". _Frequency and _Interval are required;
     * if either is missing, the JSONException is logged and the text built so far is returned. A
     * null rule gives null.
     */
    static String CreateRecurrenceRule( JSONObject rule_json )
    {
        if( rule_json != null )
        {
            StringBuilder sb = new StringBuilder();
            try {
                int frequency = rule_json.getInt(_Frequency);
                sb.append( CreateRRULE_Frequency( frequency ) );
                sb.append(String.format(";INTERVAL=%d", rule_json.getInt(_Interval)));

                if( rule_json.has(_RecurrenceEnd) )
                {
                    JSONObject until_json = rule_json.getJSONObject(_RecurrenceEnd);
                    // An occurrence count above 0 ends the rule by COUNT, else by UNTIL.
                    if( until_json.optInt(_OccurrenceCount) > 0 )
                        sb.append(";COUNT=").append( until_json.getInt(_OccurrenceCount) );
                    else
                        sb.append(CreateRRULE_Until( until_json.getString(_EndDate) ));
                }

                // Monthly rules write their one day with its week number; weekly rules list every
                // day, "BYDAY=MO,WE".
                if( frequency == MONTHLY && rule_json.has( _DaysOfTheWeek ) )
                {
                    sb.append( CreateRRULE_Byday( rule_json.getJSONArray( _DaysOfTheWeek ) ) );
                }
                if( frequency == WEEKLY && rule_json.has( _DaysOfTheWeek ) )
                {
                    JSONArray days = rule_json.getJSONArray( _DaysOfTheWeek );
                    for( int i = 0; i < days.length(); i++ )
                        sb.append( i == 0 ? ";BYDAY=" : "," ).append( ConvertDayOfTheWeekValue( days.getJSONObject(i).getInt( _DayOfTheWeek ) ) );
                }
                // 例: ";BYMONTHDAY=1,15"
                JSONArray days_of_month = rule_json.optJSONArray( _DaysOfTheMonth );
                // An absent or empty month-day list adds nothing.
                if( days_of_month != null && 0 < days_of_month.length() )
                {
                    sb.append(";BYMONTHDAY=").append( days_of_month.join(",") );
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return sb.toString();
        }

        Log.e(Tag, "rule_json is null" );
        return null;
    }

    /**
     * Frequency codes stored in the rule JSON. They are also the positions in
     * CreateRRULE_Frequency's name table, so the two must stay in the same order.
     */
    final static int DAILY = 0;
    final static int WEEKLY = 1;
    final static int MONTHLY = 2;
    final static int YEARLY = 3;
    // 例:"FREQ=WEEKLY"
    static String CreateRRULE_Frequency( int frequency )
    {
        // Maps a frequency code to "FREQ=NAME" by table index. A code outside 0 to 3 is logged and
        // gives null.
        final String values[] = {
                "DAILY",
                "WEEKLY",
                "MONTHLY",
                "YEARLY",
        };

        if( 0 <= frequency && frequency < 4 )
        {
            return String.format("FREQ=%s", values[frequency]);
        }
        else
        {
            Log.e(Tag, "invalid frequency:" + frequency );
        }
        return null;
    }

    // 例:";UNTIL=20210108"
    static String CreateRRULE_Until( String end_date )
    {
        // Takes a "yyyy.MM.dd.HH.mm" end date and keeps only the date, so "2021.01.08.23.59" gives
        // ";UNTIL=20210108". Any string without five dot-separated parts gives "", which leaves
        // the rule without an end.
        String[] values = end_date.split("\\.");

        if( values.length == 5 )
        {
            return String.format(";UNTIL=%s%s%s", values[0], values[1], values[2]);
        }

        return "";
    }

    //例:";BYDAY=TU;BYSETPOS=2"
    static String CreateRRULE_Byday( JSONArray days_of_week_array )
    {
        // Writes only the first entry of the day list, as a day code plus its week number. An
        // empty list, or an entry without _WeekNumber, gives "".
        if( 0 < days_of_week_array.length() )
        {
            try {
                JSONObject days_of_week = days_of_week_array.getJSONObject(0);
                int day_of_week = days_of_week.getInt(_DayOfTheWeek);
                int week_number = days_of_week.getInt(_WeekNumber);

                String day_of_week_str = ConvertDayOfTheWeekValue(day_of_week);
                return String.format(";BYDAY=%s;BYSETPOS=%d", day_of_week_str, week_number);
            }
            catch( JSONException e )
            {
                e.printStackTrace();
                return "";
            }
        }

        return "";
    }

    /**
     * Parses a comma-separated list of integers; for example, "5,2" gives [5, 2]. A non-numeric
     * piece throws NumberFormatException out of the method.
     */
    static JSONArray CreateIntegerArray( String src )
    {
        String[] values = src.split(",");

        JSONArray out_array = new JSONArray();
        for( int i = 0; i < values.length; i++ )
        {
            out_array.put( Integer.parseInt( values[i] ) );
        }

        return out_array;
    }

    // 引数例：BYDAY=FR,-1MO,3SA,SU
    static JSONArray CreateDaysOfTheWeek( String src  )
    {
        // Strips the "BYDAY=" prefix and converts each code. A code longer than two characters is
        // split into a leading week number and a two-letter day. Examples: "FR" gives {6}, "-1MO"
        // gives {2, week -1}, and "3SA" gives {7, week 3}. Entries without a prefix get no
        // _WeekNumber key.
        JSONArray json_array = new JSONArray();

        String[] values = src.substring(6).split(",");
        for( int i = 0; i < values.length; i++ )
        {
            String value = values[i];
            JSONObject week_day = new JSONObject();
            try {
                if (2 < value.length()) {
                    int day_code_index = value.length() - 2;
                    week_day.put(_DayOfTheWeek, ConvertDayOfTheWeekValue(value.substring(day_code_index)));
                    week_day.put(_WeekNumber, Integer.parseInt(value.substring(0, day_code_index)));
                } else {
                    week_day.put(_DayOfTheWeek, ConvertDayOfTheWeekValue(value));
                }
                json_array.put( week_day );
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return json_array;
    }

    // RRULEでは曜日は"SU", "MO"などで表される
    static int ConvertDayOfTheWeekValue( String value )
    {
        // Any text other than the seven two-letter codes gives 0, which is not a Calendar day
        // constant.
        switch( value )
        {
        case "SU":
            return Calendar.SUNDAY;//1
        case "MO":
            return Calendar.MONDAY;//2
        case "TU":
            return Calendar.TUESDAY;//3
        case "WE":
            return Calendar.WEDNESDAY;//4
        case "TH":
            return Calendar.THURSDAY;//5
        case "FR":
            return Calendar.FRIDAY;//6
        case "SA":
            return Calendar.SATURDAY;//7
        }
        return 0;
    }

    /**
     * Inverse of the string overload: a Calendar day constant from 1 to 7 gives its two-letter
     * code, and any other value gives "".
     */
    static String ConvertDayOfTheWeekValue( int value )
    {
        switch( value )
        {
        case Calendar.SUNDAY:
            return "SU";
        case Calendar.MONDAY:
            return "MO";
        case Calendar.TUESDAY:
            return "TU";
        case Calendar.WEDNESDAY:
            return "WE";
        case Calendar.THURSDAY:
            return "TH";
        case Calendar.FRIDAY:
            return "FR";
        case Calendar.SATURDAY:
            return "SA";
        }
        return "";
    }

    // 引数例：UNTIL=20210107T080000Z
    static JSONObject CreateRecurrenceEndUntil( String src )
    {
        // Reads the eight-digit date after "UNTIL=" and rewrites it as "yyyy.MM.dd.23.59" with an
        // occurrence count of 0, so the RRULE's time and trailing Z are dropped. A value shorter
        // than eight digits throws StringIndexOutOfBoundsException, which is not caught here.
        JSONObject recurrence_end = new JSONObject();
        try {
            String end_date = src.substring(6, 14);// yyyyMMdd部分
            String end_date_str = String.format("%s.%s.%s.23.59", end_date.substring(0, 4), end_date.substring(4, 6), end_date.substring(6, 8));
            recurrence_end.put(_EndDate, end_date_str);
            recurrence_end.put(_OccurrenceCount, 0);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        return recurrence_end;
    }

    /**
     * Inserts a new event from its JSON and returns the new event id as a string, or null when a
     * key is missing or malformed. _title, _calendarID, _location, _memo, _wholeday, _alarms,
     * _start, _end and _recurrenceRules are all required, even for an event with no alarms and no
     * recurrence.
     */
    public String SaveNewEvent( String event_string )
    {
        ContentResolver resolver = GetCurrentActivity().getContentResolver();

        try
        {
            JSONObject event_json = new JSONObject(event_string);

            ContentValues values = new ContentValues();
            values.put(Events.TITLE, event_json.getString(_Title));
            // The id arrives as a string, as GetCalendarsJson writes it, and is parsed to a long
            // for the column.
            values.put(Events.CALENDAR_ID, Long.parseLong( event_json.getString(_CalendarId) ));
            values.put(Events.EVENT_LOCATION, event_json.getString(_Location));
            values.put(Events.DESCRIPTION, event_json.getString(_Memo));
            // All-day events take UTC, as the provider requires; timed ones the device's zone.
            values.put(Events.EVENT_TIMEZONE, event_json.getBoolean(_WholeDay) ? "UTC" : TimeZone.getDefault().getID());

            // イベントにアラームを登録
            JSONArray alarms_json = event_json.getJSONArray(_Alarms);
            // HAS_ALARM is left unset when the alarm list is empty.
            boolean has_alarm = alarms_json.length() > 0;
            if( has_alarm )
            {
                values.put(Events.HAS_ALARM, 1);
            }

            // The same _wholeday flag sets the time zone above and ALL_DAY here, so ALL_DAY 1 is
            // always paired with the UTC zone.
            int all_day = event_json.getBoolean(_WholeDay) ? 1 : 0;
            values.put(Events.ALL_DAY, all_day);

            // 開始日を作成
            long dtstart = CreateDTSTART( event_json.getString(_Start), all_day );

            // 繰り返しルール
            JSONArray recurrence_rules_json = event_json.getJSONArray(_RecurrenceRules);
            // A recurring event is stored with DTSTART, DURATION and RRULE and no DTEND, the form
            // the calendar provider uses for recurring events. Only the first rule in the array is
            // used.
            if( 0 < recurrence_rules_json.length() )
            {
                values.put(CalendarContract.Events.DTSTART, dtstart);
                // Example: an all-day event from "2021.01.07.00.00" to "2021.01.09.23.59" gives
                // "P3D".
                values.put(Events.DURATION, CreateDuration(event_json.getString(_Start), event_json.getString(_End), all_day));
                values.put(Events.RRULE, CreateRecurrenceRule(recurrence_rules_json.getJSONObject(0)));
            }
            else
            {
                // dtstartに開始時刻、dtendに終了時刻を使う
                // ただし、終日指定のイベントの場合は開始日に日数分のミリ秒を足して終了時刻とする
                if( all_day == 0 )
                {
                    // 通常のイベント
                    values.put(CalendarContract.Events.DTSTART, dtstart);
                    values.put(CalendarContract.Events.DTEND, CreateTimeInMillisFromString(event_json.getString(_End)));
                }
                else
                {
                    // 終日イベント
                    int event_days = GoogleCalendar.CalcDaysDuration( event_json.getString(_Start), event_json.getString(_End) );
                    values.put(CalendarContract.Events.DTSTART, dtstart);
                    // Example: start "2021.01.07.00.00" and end "2021.01.09.23.59" count 3 days,
                    // so DTEND is UTC midnight of 2021-01-10, an end that is excluded.
                    values.put(CalendarContract.Events.DTEND, dtstart + TimeUnit.DAYS.toMillis( event_days ) );
                }
            }

            // insert returns the new row's URI, whose last segment is the event id. The reminders
            // need that id, so they can only be added after this insert.
            Uri inserted_uri = resolver.insert( CalendarContract.Events.CONTENT_URI, values );
            long event_id = Long.parseLong( inserted_uri.getLastPathSegment() );

            if( has_alarm )
            {
                AddAlarms( alarms_json, event_id );
            }

            return Long.toString( event_id );
        }
        catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Deletes the event whose _id is in the JSON; only _id is read. Deleting through the Events
     * URI removes the whole event, so every occurrence of a series goes with it.
     */
    public void DeleteEvent( String event_string, boolean is_online )
    {
        try
        {
            JSONObject event_json = new JSONObject(event_string);
            long event_id = Long.parseLong( event_json.getString(_ID) );

            Uri uri = ContentUris.withAppendedId( Events.CONTENT_URI, event_id );
            GetCurrentActivity().getContentResolver().delete( uri, null, null );
        }
        catch( JSONException e )
        {
            e.printStackTrace();
        }
    }

    /**
     * Returns the start in epoch milliseconds. Timed events use the device's local zone, and
     * all-day events use UTC midnight of the date, matching the UTC zone that SaveNewEvent stores
     * for them. Example: all-day "2021.01.07.00.00" gives 2021-01-07T00:00Z whatever the device
     * zone. A string without five parts gives 0.
     */
    static long CreateDTSTART( String src, int all_day )
    {
        long dtstart;
        if( all_day == 0 )
        {
            dtstart = CreateTimeInMillisFromString( src );
        }
        else
        {
            String[] time = src.split("\\.");

            if( time.length == 5 )
            {
                int year = Integer.parseInt( time[0] );
                int month = Integer.parseInt( time[1] );
                int day = Integer.parseInt( time[2] );

                Calendar cal = Calendar.getInstance( TimeZone.getTimeZone("UTC") );
                // 終日予定の場合、UTCで時刻を0に固定する
                cal.clear();
                cal.set( year, month - 1, day );
                dtstart = cal.getTimeInMillis();
            }
            else
            {
                dtstart = 0;
            }
        }
        return dtstart;
    }
    /**
     * Reads only the year, month and day of two "yyyy.MM.dd.HH.mm" strings, so hours and minutes
     * play no part. If either string lacks five parts, the method logs it and returns 0, which
     * makes an all-day DTEND computed from it equal to its DTSTART.
     */
    static int CalcDaysDuration( String _start, String _end )
    {
        int event_days = 0;

        // "yyyy.MM.dd.HH.mm" → 最後のHH.mm部分をカットしてyyyy.MM.dd部分をミリ秒単位に直す
        String[] start = _start.split("\\.");
        String[] end = _end.split("\\.");

        if( (start.length == 5) && (end.length == 5) )
        {
            Calendar cal1 = GregorianCalendar.getInstance( TimeZone.getTimeZone("UTC") );
            cal1.clear();
            cal1.set( Integer.parseInt( start[0] ), Integer.parseInt( start[1] ) - 1, Integer.parseInt( start[2] ) );

            long date_start_in_millis = cal1.getTimeInMillis();

            cal1.set( Integer.parseInt( end[0] ), Integer.parseInt( end[1] ) - 1, Integer.parseInt( end[2] ) );

            long date_end_in_millis = cal1.getTimeInMillis();

            // The count is inclusive of both dates: start 2021.01.07 and end 2021.01.09 give 2
            // days of difference plus 1, so 3. The fields are built in UTC, so no daylight saving
            // shift moves the difference off a whole day.
            event_days = (int)( (date_end_in_millis - date_start_in_millis) / TimeUnit.DAYS.toMillis(1) ) + 1;
        }
        else
        {
            Log.e(Tag, "invalid start or end start:" + _start + ", end:" + _end );
        }

        return event_days;
    }
    /**
     * Builds the DURATION text for recurring events: "P<n>D" for all-day events, counting both the
     * first and the last day, and "PT<seconds>S" for timed ones. Example: 09:00 to 10:30 is
     * 5,400,000 ms, so "PT5400S". A timed span under one second, including equal or reversed
     * times, gives just "PT".
     */
    static String CreateDuration(String _start, String _end, int all_day )
    {
        long start = CreateTimeInMillisFromString( _start );
        long end = CreateTimeInMillisFromString( _end );

        StringBuilder sb = new StringBuilder();
        sb.append("P");

        if( all_day == 1 )
        {
            // 終日予定の場合
            sb.append( String.format("%dD", CalcDaysDuration( _start, _end ) ) );
        }
        else
        {
            // 通常の予定の場合
            sb.append( "T" );

            long millis = end - start;
            if( MILLIS_SEC <= millis )
            {
                long sec = millis / MILLIS_SEC;
                sb.append(String.format("%dS", sec));
            }
        }

        return sb.toString();
    }

    /**
     * Updates an event from an old and a new JSON copy. Title, calendar, location and memo are
     * written only when their strings differ; start and end are always rewritten; the RRULE
     * changes only when the rule comparison finds a change; and the reminders are replaced as a
     * whole when the alarm lists differ. The event id comes from the old copy. A JSONException is
     * logged, and the event row is then not updated.
     */
    public void SaveModifiedEvent( String old_event_json, String new_event_json, boolean is_online )
    {
        if( old_event_json == null || new_event_json == null )
        {
            Log.e(Tag, "even json is null");
            return;
        }

        ContentResolver resolver = GetCurrentActivity().getContentResolver();

        try {
            JSONObject old_json = new JSONObject( old_event_json );
            JSONObject new_json = new JSONObject( new_event_json );

            long event_id = Long.parseLong( old_json.getString( _ID ) );
            ContentValues values = new ContentValues();
            if( CheckModifiedJsonString( old_json, new_json, _Title ) )
            {
                values.put(CalendarContract.Events.TITLE, new_json.getString(_Title));
            }
            if( CheckModifiedJsonString( old_json, new_json, _CalendarId ) )
            {
                values.put(CalendarContract.Events.CALENDAR_ID, new_json.getString(_CalendarId));
            }
            if( CheckModifiedJsonString( old_json, new_json, _Location ) )
            {
                values.put(CalendarContract.Events.EVENT_LOCATION, new_json.getString(_Location));
            }
            if( CheckModifiedJsonString( old_json, new_json, _Memo ) )
            {
                values.put(CalendarContract.Events.DESCRIPTION, new_json.getString(_Memo));
            }


            // RecurrenceRule(繰り返しルール)の変更を処理する
            JSONArray recurrence_rules_json = new_json.getJSONArray(_RecurrenceRules);
            boolean is_recurrence = 0 < recurrence_rules_json.length();
            int all_day = new_json.getBoolean(_WholeDay) ? 1 : 0;

            // 開始・終了時刻の変更を処理する
            SetupStartEndValues( values, new_json.getString(_Start), new_json.getString(_End), all_day, is_recurrence );

            // 繰り返しルールの変更を処理する
            if( CheckModifiedRecurrence( old_json, new_json ) )
            {
                if( is_recurrence )
                {
                    JSONObject recurrence_rule_json = recurrence_rules_json.getJSONObject(0);
                    values.put(Events.RRULE, CreateRecurrenceRule(recurrence_rule_json));
                }
                else
                {
                    // An explicit null RRULE turns a former series into a single event;
                    // SetupStartEndValues has already swapped DURATION for DTEND in that case.
                    values.put(Events.RRULE, (String)null);
                }
            }

            // アラームの変更を処理する
            if( CheckModifiedAlarms( old_json, new_json ) )
            {
                // Reminders are replaced rather than compared one by one: all existing rows are
                // deleted, the new list is inserted, and HAS_ALARM follows whether the new list is
                // empty. This happens before the event row update below.
                JSONArray alarms_array = new_json.getJSONArray( _Alarms );
                if( alarms_array.length() > 0 )
                {
                    values.put(CalendarContract.Events.HAS_ALARM, 1);
                    DeleteAllAlarms( event_id );
                    AddAlarms( alarms_array, event_id );
                }
                else
                {
                    values.put(CalendarContract.Events.HAS_ALARM, 0);
                    DeleteAllAlarms( event_id );
                }
            }

            Uri uri = ContentUris.withAppendedId( Events.CONTENT_URI, event_id );
            // Only the columns put into values change. The event URI addresses the row, so no
            // selection is needed.
            GetCurrentActivity().getContentResolver().update( uri, values, null, null );
        }
        catch( JSONException e )
        {
            e.printStackTrace();
        }

    }

    /**
     * Fills the time columns for an update. A recurring event gets DTSTART and DURATION with DTEND
     * set to null; a single event gets DTSTART and DTEND with DURATION set to null. The explicit
     * nulls clear the column left over from the other form. Example: a 3-day all-day event from
     * 2021-01-07 ends at 2021-01-10T00:00Z.
     */
    static void SetupStartEndValues( ContentValues values, String _start, String _end, int all_day, boolean is_recurrence )
    {
        long dtstart = CreateDTSTART( _start, all_day );

        if( is_recurrence )
        {
            values.put(Events.DTSTART, dtstart);
            values.put(Events.DTEND, (Integer) null);
            values.put(Events.DURATION, CreateDuration(_start, _end, all_day));
            values.put(CalendarContract.Events.ALL_DAY, all_day);
        }
        else
        {
            if (all_day == 0) {
                values.put(CalendarContract.Events.DTSTART, dtstart);
                values.put(CalendarContract.Events.DTEND, CreateTimeInMillisFromString(_end));
                values.put(Events.DURATION, (String) null);
                values.put(Events.ALL_DAY, all_day);
            } else {
                int days = CalcDaysDuration( _start, _end );
                values.put(CalendarContract.Events.DTSTART, dtstart);
                values.put(CalendarContract.Events.DTEND, dtstart + TimeUnit.DAYS.toMillis(days));
                values.put(Events.DURATION, (String) null);
                values.put(Events.ALL_DAY, all_day);
            }
        }
    }

    /**
     * Tells whether the string under key differs between the two objects. If either object lacks
     * the key, the exception is logged and the field counts as modified.
     */
    static boolean CheckModifiedJsonString( JSONObject a, JSONObject b, String key )
    {
        try {
            String value_a = a.getString( key );
            String value_b = b.getString( key );

            return !value_a.equals( value_b );
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Different rule counts mean a change, and two empty lists mean no change; otherwise only the
     * first rules are compared. A missing _recurrenceRules array is logged and treated as
     * unchanged.
     */
    static boolean CheckModifiedRecurrence( JSONObject a, JSONObject b )
    {
        try {
            JSONArray rules_a = a.getJSONArray(_RecurrenceRules);
            JSONArray rules_b = b.getJSONArray(_RecurrenceRules);

            if (rules_a.length() != rules_b.length()) {
                return true;
            }

            // 1つの繰り返しルールのみ対応
            if( rules_a.length() > 0 ) {
                JSONObject rule_a = rules_a.getJSONObject(0);
                JSONObject rule_b = rules_b.getJSONObject(0);

                return !CheckEqualRecurrenceRule(rule_a, rule_b);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Compares two rule objects field by field and returns false at the first difference. Every
     * key read here must be present in both objects, including the day-of-year, week-of-year,
     * set-position and first-day-of-week entries. A missing key throws, is logged and gives false,
     * so the caller rewrites the RRULE. Lists are compared in order, so the same days in another
     * order count as different.
     */
    static boolean CheckEqualRecurrenceRule( JSONObject a, JSONObject b )
    {
        try
        {
            int freq_a = a.getInt(_Frequency);
            int freq_b = b.getInt(_Frequency);
            if (freq_a != freq_b) {
                return false;
            }

            int interval_a = a.getInt(_Interval);
            int interval_b = b.getInt(_Interval);
            if (interval_a != interval_b) {
                return false;
            }

            JSONObject end_a = a.getJSONObject(_RecurrenceEnd);
            JSONObject end_b = b.getJSONObject(_RecurrenceEnd);

            String end_date_a = end_a.getString(_EndDate);
            String end_date_b = end_b.getString(_EndDate);
            if (!end_date_b.equals(end_date_a)) {
                return false;
            }

            // WEEK

            JSONArray days_of_week_a = a.getJSONArray(_DaysOfTheWeek);
            JSONArray days_of_week_b = b.getJSONArray(_DaysOfTheWeek);

            if (days_of_week_a.length() != days_of_week_b.length()) {
                return false;
            }

            for (int i = 0; i < days_of_week_a.length(); i++) {
                JSONObject json_a = days_of_week_a.getJSONObject(i);
                JSONObject json_b = days_of_week_b.getJSONObject(i);

                int day_of_week_a = json_a.getInt(_DayOfTheWeek);
                int day_of_week_b = json_b.getInt(_DayOfTheWeek);

                if (day_of_week_a != day_of_week_b) {
                    return false;
                }

                // Each day entry needs both _dayOfTheWeek and _weekNumber for the comparison to
                // succeed.
                int week_number_a = json_a.getInt(_WeekNumber);
                int week_number_b = json_b.getInt(_WeekNumber);

                if (week_number_a != week_number_b) {
                    return false;
                }
            }

            // MONTH

            if (!CheckEqualIntegerArray(a.getJSONArray(_DaysOfTheMonth), b.getJSONArray(_DaysOfTheMonth))) {
                return false;
            }

            // YEAR

            if (!CheckEqualIntegerArray(a.getJSONArray(_DaysOfTheYear), b.getJSONArray(_DaysOfTheYear))) {
                return false;
            }
            if (!CheckEqualIntegerArray(a.getJSONArray(_MonthsOfTheYear), b.getJSONArray(_MonthsOfTheYear))) {
                return false;
            }
            if (!CheckEqualIntegerArray(a.getJSONArray(_WeeksOfTheYear), b.getJSONArray(_WeeksOfTheYear))) {
                return false;
            }

            // OPTION

            int first_day_of_the_week_a = a.getInt(_FirstDayOfTheWeek);
            int first_day_of_the_week_b = b.getInt(_FirstDayOfTheWeek);
            if (first_day_of_the_week_a != first_day_of_the_week_b) {
                return false;
            }

            if (!CheckEqualIntegerArray(a.getJSONArray(_SetPositions), b.getJSONArray(_SetPositions))) {
                return false;
            }

            return true;
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Compares two integer arrays position by position, and a differing length gives false at
     * once. An element that cannot be read as an int is logged and skipped, and the comparison
     * goes on with the next position.
     */
    static boolean CheckEqualIntegerArray( JSONArray a, JSONArray b )
    {
        if( a.length() != b.length() )
        {
            return false;
        }

        for( int i = 0; i < a.length(); i++ )
        {
            try {
                int value_a = a.getInt(i);
                int value_b = b.getInt(i);
                if (value_a != value_b) {
                    return false;
                }
            }
            catch( JSONException e )
            {
                e.printStackTrace();
            }
        }

        return true;
    }

    /**
     * Alarm lists count as changed when their lengths differ, or when an alarm in the first list
     * has no alarm with an equal offset in the second; order does not matter. Duplicates are
     * matched loosely: [-600, -600] against [-600, -900] counts as unchanged. A missing _alarms
     * array is logged and treated as unchanged.
     */
    static boolean CheckModifiedAlarms( JSONObject a, JSONObject b )
    {
        try {
            JSONArray array_a = a.getJSONArray(_Alarms);
            JSONArray array_b = b.getJSONArray(_Alarms);

            if (array_a.length() != array_b.length()) {
                return true;
            }

            for (int i = 0; i < array_a.length(); i++)
            {
                JSONObject alarm_a = array_a.getJSONObject(i);

                if( !CheckEqualAlarms( alarm_a, array_b ) )
                {
                    return true;
                }
            }
        }
        catch( JSONException e )
        {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Returns true as soon as any entry of the array has the same offset as the given alarm.
     * Unreadable entries are logged and skipped.
     */
    static boolean CheckEqualAlarms( JSONObject alarm, JSONArray array )
    {
        for(int i = 0; i < array.length(); i++ )
        {
            try {
                JSONObject compare_obj = array.getJSONObject(i);
                if( CheckEqualAlarm( alarm, compare_obj ) )
                {
                    return true;
                }
            }
            catch( JSONException e )
            {
                e.printStackTrace();
            }
        }

        return false;
    }

    /**
     * Two alarms are equal when their _relativeOffset values are exactly equal as doubles; a
     * missing offset gives false.
     */
    static boolean CheckEqualAlarm(JSONObject alarm1, JSONObject alarm2 )
    {
        try {
            double offset1 = alarm1.getDouble( _RelativeOffset );
            double offset2 = alarm2.getDouble( _RelativeOffset );

            return offset1 == offset2;
        }
        catch( JSONException e )
        {
            e.printStackTrace();
        }
        return false;
    }

    // reminder
    double ConvertRelativeOffset( int minutes )
    {
        // Converts reminder minutes into a negative offset in seconds before the event, so 15
        // gives -900.0. The value -1 is mapped to -600, ten minutes before.
        if( minutes == -1 )
        {
            return -10 * 60;
        }

        return minutes * -60.0f;
    }

    /**
     * Inverse of ConvertRelativeOffset: -900.0 gives 15. The cast truncates toward zero, so -930.0
     * also gives 15, and a positive offset gives a negative minute count.
     */
    static int ConvertMinutes( double relative_offset )
    {
        return (int)(-relative_offset / 60);
    }

    /**
     * Returns Calendar.DAY_OF_WEEK for a 1-based month in the local zone, from 1 for Sunday to 7
     * for Saturday. Example: 2021, 1, 7 gives 5, Thursday.
     */
    public static int GetWeekdayValue( int yyyy, int mm, int dd )
    {
        Calendar cal = GregorianCalendar.getInstance();
        cal.set( yyyy, mm - 1, dd );
        return cal.get( Calendar.DAY_OF_WEEK );
    }

    /**
     * Returns the full month name in the default locale for a 1-based month. Outside 1 to 12, it
     * returns the four-letter text "null", not a null reference.
     */
    public static String GetLocalizedMonthSymbol(int month )
    {
        if( !(1 <= month && month <= 12 ) )
        {
            return "null";
        }

        return new DateFormatSymbols().getMonths()[month - 1];
    }

    public static String GetLocalizedDayOfWeekString( int day_of_week, boolean shortenSymbols )
    {
        // getWeekdays and getShortWeekdays are indexed by the Calendar day constants 1 to 7, with
        // index 0 unused, so a valid day is used unchanged as the index. Any other value returns
        // the text "null".
        int index = 0;
        switch( day_of_week )
        {
            case Calendar.SUNDAY:
                index = Calendar.SUNDAY;
                break;
            case Calendar.MONDAY:
                index = Calendar.MONDAY;
                break;
            case Calendar.TUESDAY:
                index = Calendar.TUESDAY;
                break;
            case Calendar.WEDNESDAY:
                index = Calendar.WEDNESDAY;
                break;
            case Calendar.THURSDAY:
                index = Calendar.THURSDAY;
                break;
            case Calendar.FRIDAY:
                index = Calendar.FRIDAY;
                break;
            case Calendar.SATURDAY:
                index = Calendar.SATURDAY;
                break;
            default:
                return "null";
        }

        if( shortenSymbols )
        {
            return new DateFormatSymbols().getShortWeekdays()[index];
        }
        else
        {
            return new DateFormatSymbols().getWeekdays()[index];
        }
    }

    /**
     * Returns only the day of the month as plain digits, so 7 gives "7"; the year and month are
     * not used.
     */
    public String GetDateStringd( int yyyy, int mm, int dd )
    {
        return Integer.toString(dd);
    }
    /**
     * The GetDateString methods below differ only in the DateUtils flags they pass. The output
     * follows the device locale, so the wording and the order of the parts change with the
     * language.
     */
    public String GetDateStringEEEE( int yyyy, int mm, int dd )
    {
        return GetDateStringCore( yyyy, mm, dd, DateUtils.FORMAT_SHOW_WEEKDAY );
    }

    public String GetDateStringyyyyMMM( int yyyy, int mm, int dd )
    {
        // FORMAT_NO_MONTH_DAY drops the day, leaving only the month and the year.
        return GetDateStringCore( yyyy, mm, dd, DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_NO_MONTH_DAY );
    }

    public String GetDateStringMMMd( int yyyy, int mm, int dd )
    {
        return GetDateStringCore( yyyy, mm, dd, DateUtils.FORMAT_ABBREV_MONTH  | DateUtils.FORMAT_SHOW_DATE );
    }

    public String GetDateStringMMMMd( int yyyy, int mm, int dd )
    {
        return GetDateStringCore( yyyy, mm, dd, DateUtils.FORMAT_SHOW_DATE );
    }

    public String GetDateStringyyyyMMMd( int yyyy, int mm, int dd )
    {
        return GetDateStringCore( yyyy, mm, dd, DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL );
    }

    public String GetDateStringyyyyMMddEEE( int yyyy, int mm, int dd )
    {
        return GetDateStringCore( yyyy, mm, dd, DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_ABBREV_ALL  );
    }

    public String GetDateStringMMMdEEEE( int yyyy, int mm, int dd )
    {
        return GetDateStringCore( yyyy, mm, dd, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_ABBREV_MONTH  );
    }

    public String GetDateStringMMMdEEE( int yyyy, int mm, int dd )
    {
        return GetDateStringCore( yyyy, mm, dd,   DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_ABBREV_WEEKDAY );
    }


    // 引数に渡されたフラグを元にDateUtils.formatDateTimeで現在地域の日付を文字列で取得する
    String GetDateStringCore( int yyyy, int mm, int dd, int flag )
    {
        // Uses the local zone and a 1-based mm. The time of day stays at the current time, and the
        // date-only flags do not show it.
        Calendar cal = GregorianCalendar.getInstance();
        cal.set( yyyy, mm -1, dd  );
        Activity activity = GetCurrentActivity();
        return DateUtils.formatDateTime( activity, cal.getTimeInMillis(), flag );
    }

    /**
     * Splits an ARGB color int into four channels from 0 to 1. %08X prints the int as eight hex
     * digits, with negative values in two's complement, so the alpha byte is kept. Example:
     * 0x80FF0000 gives a 0.502, r 1.0, g 0.0, b 0.0.
     */
    static JSONObject CreateCalendarColor( int color )
    {
        JSONObject calendar_color_json = new JSONObject();
        try {
            String str = String.format("%08X", color);
            calendar_color_json.put(ColorJsonKey._A, ConvertColorValue(str.substring(0, 2)));
            calendar_color_json.put(ColorJsonKey._R, ConvertColorValue(str.substring(2, 4)));
            calendar_color_json.put(ColorJsonKey._G, ConvertColorValue(str.substring(4, 6)));
            calendar_color_json.put(ColorJsonKey._B, ConvertColorValue(str.substring(6, 8)));
        }
        catch( JSONException e )
        {
            e.printStackTrace();
        }

        return calendar_color_json;
    }

    /**
     * Builds epoch milliseconds from a local date and time with a 1-based month. Example: (2021,
     * 1, 7, 0, 0) is local midnight of 7 January 2021.
     */
    static long CreateTimeInMillis( int year, int month, int date, int hour, int minute )
    {
        Calendar calendar = GregorianCalendar.getInstance();
        calendar.set( year, month - 1, date, hour, minute );
        return calendar.getTimeInMillis();
    }

    /**
     * Formats epoch milliseconds in the device's default zone as "yyyy.MM.dd.HH.mm", the date
     * shape the other methods here parse.
     */
    static String CreateDateString( long time )
    {
        Calendar calendar = GregorianCalendar.getInstance();
        calendar.setTimeInMillis( time );
        return CreateDateString(
                calendar.get(Calendar.YEAR ),
                calendar.get( Calendar.MONTH ) + 1,
                calendar.get( Calendar.DAY_OF_MONTH ),
                calendar.get( Calendar.HOUR_OF_DAY ),
                calendar.get( Calendar.MINUTE )
        );
    }

    /**
     * Zero-pads each field, so (2021, 1, 7, 9, 5) gives "2021.01.07.09.05". The month is expected
     * 1-based.
     */
    static String CreateDateString( int year, int month, int date, int hour, int minute )
    {
        return String.format("%04d.%02d.%02d.%02d.%02d", year, month, date, hour, minute );
    }

    /**
     * Parses "yyyy.MM.dd.HH.mm" back into epoch milliseconds. A string that does not split into
     * exactly five parts is logged and gives 0, and a non-numeric part throws
     * NumberFormatException.
     */
    static long CreateTimeInMillisFromString( String startDate )
    {
        long value_in_millis = 0;
        String time[] = startDate.split("\\.");
        if( time.length == 5 )
        {
            int year = Integer.parseInt( time[0] );
            int month = Integer.parseInt( time[1] );
            int date = Integer.parseInt( time[2] );
            int hour = Integer.parseInt( time[3] );
            int minute = Integer.parseInt( time[4] );
            Calendar calendar = GregorianCalendar.getInstance();
            // The date is read in the device's local zone. The calendar is cleared first, so
            // seconds and milliseconds are zero.
            calendar.clear();
            calendar.set( year, month - 1, date, hour, minute );

            value_in_millis = calendar.getTimeInMillis();
        }
        else
        {
            Log.e(Tag, "invalid date string:" + startDate );
        }

        return value_in_millis;
    }

    /**
     * Converts a two-digit hex channel to a value from 0 to 1: "33" is 51, so 0.2, and "FF" gives
     * 1.0.
     */
    static float ConvertColorValue( String hex )
    {
        int channelValue = Integer.parseInt( hex, 16 );
        return channelValue / 255.0f;
    }

    // json keys

    public static final String _ID = "_id";
    public static final String _Start = "_start";
    public static final String _End = "_end";
    public static final String _Title = "_title";
    public static final String _CalendarId = "_calendarID";
    public static final String _Memo = "_memo";
    public static final String _Location = "_location";
    public static final String _Color = "_color";
    public static final String _AllowModification = "_allowModification";
    public static final String _WholeDay = "_wholeday";
    public static final String _RecurrenceRules = "_recurrenceRules";
    public static final String _Alarms = "_alarms";
    public static final String _IsHoliday = "_isHoliday";
    /**
     * Root keys of the arrays that GetCalendarsJson and the GetEventsJson methods return; unlike
     * the other keys, they have no leading underscore.
     */
    public static final String _Calendars = "calendars";
    public static final String _Events = "events";

    // alarm
    final static String _RelativeOffset = "_relativeOffset";

    // event recurrence rules
    final static String _FirstDayOfTheWeek = "_firstDayOfTheWeek";
    /**
     * Rule-object keys. _dayOfTheWeek and _weekNumber sit inside each entry of _daysOfTheWeek, and
     * _endDate and _occurrenceCount sit inside _recurrenceEnd.
     */
    final static String _DayOfTheWeek = "_dayOfTheWeek";
    final static String _WeekNumber = "_weekNumber";
    final static String _Frequency = "_frequency";
    final static String _Interval = "_interval";
    final static String _RecurrenceEnd = "_recurrenceEnd";
    final static String _EndDate = "_endDate";
    final static String _OccurrenceCount = "_occurrenceCount";
    final static String _DaysOfTheWeek = "_daysOfTheWeek";
    final static String _DaysOfTheMonth = "_daysOfTheMonth";
    /**
     * _daysOfTheYear, _weeksOfTheYear and _setPositions are read only by CheckEqualRecurrenceRule.
     */
    final static String _DaysOfTheYear = "_daysOfTheYear";
    final static String _MonthsOfTheYear = "_monthsOfTheYear";
    final static String _WeeksOfTheYear = "_weeksOfTheYear";
    final static String _SetPositions = "_setPositions";

    // calendar color
    static class ColorJsonKey
    {
        /**
         * Channel keys of the color object that CreateCalendarColor builds, each holding a value
         * from 0 to 1.
         */
        public static final String _A = "a";
        public static final String _R = "r";
        public static final String _G = "g";
        public static final String _B = "b";
    }

    /**
     * Millisecond units of 1000, 60000, 3600000, 86400000 and 604800000. CreateDuration divides by
     * MILLIS_SEC to get whole seconds.
     */
    final static long MILLIS_SEC = 1000;
    final static long MILLIS_MINUTES = 60 * MILLIS_SEC;
    final static long MILLIS_HOUR =  60 * MILLIS_MINUTES;
    final static long MILLIS_DAY  =  24 * MILLIS_HOUR;
    final static long MILLIS_WEEK  =  7 *  MILLIS_DAY;

}
