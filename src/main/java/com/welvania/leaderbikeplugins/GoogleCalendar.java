/*
 * Connects the host engine (through UnityPlayer) to the Android calendar provider. It checks and
 * requests calendar permissions, lists calendars, reads event instances over a date range into
 * indented JSON text, and creates, updates and deletes events and their reminders from JSON. Dates
 * are exchanged as "yyyy.MM.dd.HH.mm" strings that CreateDateString writes and
 * CreateTimeInMillisFromString reads in the device zone, while all-day starts are built at UTC
 * midnight. Recurrence is converted between RRULE text and JSON rule objects in both directions.
 * Every provider call goes through GetCurrentActivity, and m_PermissionRequested carries the
 * permission state between RequestPermissions and GetPermissionStatus.
 */
package com.welvania.leaderbikeplugins;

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
import android.provider.CalendarContract;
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

//端末のカレンダープロバイダーとの連携
//Integration with the device calendar provider
public class GoogleCalendar {

    // カレンダーアクセス
    public static final String[] INSTANCE_PROJECTION =
            new String[] {
                    CalendarContract.Instances.EVENT_ID,      // 0
                    CalendarContract.Instances.BEGIN,         // 1
                    CalendarContract.Instances.END,           // 2
                    CalendarContract.Instances.TITLE,         // 3
                    CalendarContract.Instances.CALENDAR_ID,   // 4
                    CalendarContract.Instances.DESCRIPTION,   // 5
                    CalendarContract.Instances.EVENT_LOCATION,// 6
                    CalendarContract.Instances.DISPLAY_COLOR, // 7
                    CalendarContract.Instances.ALL_DAY,       // 8
                    CalendarContract.Instances.RRULE,         // 9
                    CalendarContract.Instances.RDATE          //10
            };
    /**
     * EVENT_PROJECTION is read only by GetEvents, by the EVENT_PROJECTION_IDX_* positions 0 to 9,
     * so the order of these columns and those constants must change together.
     */
    public static final String[] EVENT_PROJECTION = {
            CalendarContract.Events._ID,
            CalendarContract.Events.CALENDAR_ID,
            CalendarContract.Events.TITLE,
            CalendarContract.Events.DESCRIPTION,
            CalendarContract.Events.EVENT_LOCATION,
            CalendarContract.Events.DTSTART,
            CalendarContract.Events.DTEND,
            CalendarContract.Events.DURATION,
            CalendarContract.Events.ALL_DAY,
            CalendarContract.Events.RRULE,

    };
    /**
     * The PROJECTION_* constants are column positions in INSTANCE_PROJECTION; reordering that
     * array without updating them makes the cursors read the wrong columns.
     */
    private static final int PROJECTION_BEGIN_INDEX = 1;
    private static final int PROJECTION_END_INDEX = 2;
    private static final int PROJECTION_TITLE_INDEX = 3;
    private static final int PROJECTION_CALENDAR_ID_INDEX = 4;
    private static final int PROJECTION_DESCRIPTION_INDEX = 5;
    private static final int PROJECTION_EVENT_LOCATION_INDEX = 6;
    private static final int PROJECTION_DISPLAY_COLOR_INDEX = 7;
    private static final int PROJECTION_ALL_DAY_INDEX = 8;
    private static final int PROJECTION_RRULE_INDEX = 9;
    private static final int PROJECTION_RDATE_INDEX = 10;
    /**
     * Event id is column 0, so getLong on it yields the Events._ID that CreateAlarms and the JSON
     * "_id" use.
     */
    private static final int PROJECTION_ID_INDEX = 0;
    // ミリ秒
    // milliseconds
    static final long MILLIS_SEC    = 1000;
    /**
     * Each unit is built from the one before, so changing MILLIS_SEC would scale all the others
     * with it.
     */
    static final long MILLIS_MINUTES= MILLIS_SEC * 60;
    static final long MILLIS_HOUR   = MILLIS_MINUTES * 60;
    /**
     * 1000 * 60 * 60 * 24 = 86,400,000; the event readers divide instance spans by this with
     * integer division, so a span shorter than one full day gives 0 days.
     */
    static final long MILLIS_DAY    = MILLIS_HOUR * 24;
    /**
     * 7 * 86,400,000 = 604,800,000 milliseconds.
     */
    static final long MILLIS_WEEK   = MILLIS_DAY * 7;
    // Calendar Events fields.
    private static final int EVENT_PROJECTION_IDX_ID = 0;
    /**
     * Positions into EVENT_PROJECTION, counted from _ID at 0; they must follow that array's order.
     */
    private static final int EVENT_PROJECTION_IDX_CALENDAR_ID = 1;
    private static final int EVENT_PROJECTION_IDX_TITLE = 2;
    private static final int EVENT_PROJECTION_IDX_DESCRIPTION = 3;
    private static final int EVENT_PROJECTION_IDX_EVENT_LOCATION = 4;
    private static final int EVENT_PROJECTION_IDX_DTSTART = 5;
    private static final int EVENT_PROJECTION_IDX_DTEND = 6;
    private static final int EVENT_PROJECTION_IDX_DURATION = 7;
    private static final int EVENT_PROJECTION_IDX_ALL_DAY = 8;
    private static final int EVENT_PROJECTION_IDX_RRULE = 9;
    /**
     * Log tag used by the static helpers for error and debug output.
     */
    static final String Tag = "Unity";
    // カレンダー一覧取得
    private static final String[] CALENDAR_PROJECTION = new String[]{
            CalendarContract.Calendars._ID,                           // 0
            CalendarContract.Calendars.CALENDAR_COLOR,                // 1
            CalendarContract.Calendars.CALENDAR_DISPLAY_NAME,         // 2
            CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL,         // 3
            CalendarContract.Calendars.VISIBLE,                       // 4
            CalendarContract.Calendars.SYNC_EVENTS,                   // 5
            CalendarContract.Calendars.OWNER_ACCOUNT,                 // 6
    };
    /**
     * Only the id and owner account are needed to pick holiday calendars; GetHolidayCalendarIdList
     * reads them by the literal positions 0 and 1, so this order is fixed.
     */
    private static final String[] HOLIDAY_CALENDAR_PROJECTION = new String[]{
            CalendarContract.Calendars._ID,                           // 0
            CalendarContract.Calendars.OWNER_ACCOUNT,                 // 1
    };
    // カレンダー一覧取得の結果が格納されているCursor配列からひとつを取得する際に指定するインデックス
    private static final int CALENDAR_PROJECTION_IDX_ID = 0;
    /**
     * Positions into CALENDAR_PROJECTION as listed there; they must be kept in step with that
     * array.
     */
    private static final int CALENDAR_PROJECTION_IDX_CALENDAR_COLOR = 1;
    private static final int CALENDAR_PROJECTION_IDX_CALENDAR_DISPLAY_NAME = 2;
    private static final int CALENDAR_PROJECTION_IDX_CALENDAR_ACCESS_LEVEL = 3;
    private static final int CALENDAR_PROJECTION_IDX_VISIBLE = 4;
    private static final int CALENDAR_PROJECTION_IDX_SYNC_EVENTS = 5;
    private static final int CALENDAR_PROJECTION_IDX_OWNER_ACCOUNT = 6;
    /**
     * GetPermissionStatus checks entries 0 and 1 for rejection, so READ must stay first and WRITE
     * second.
     */
    private static final String[] RequirePermissions =
            new String[]{
                    Manifest.permission.READ_CALENDAR,
                    Manifest.permission.WRITE_CALENDAR
            };
    // 一度要求したことを記憶する
    // Remember what has been requested once
    private boolean m_PermissionRequested = false;
    // ====================================================================================================
    // ダイアログ表示中はtrue
    // true while the dialog is shown
    // ====================================================================================================
    private boolean m_ShowRejectedAlert = false;

    // ====================================================================================================
    // カレンダーの権限の状態を取得する
    // 0: 未定義, 1: 許可済み, 2: 不許可
    // get calendar permission status
    // 0: not determined, 1: unrestricted, 2: rejected
    // ====================================================================================================
    public int GetPermissionStatus()
    {
        // 両方の権限があるかチェックする。
        // Check to see if you have both rights.
        boolean read = Util.HasPermission(Manifest.permission.READ_CALENDAR);
        // Both flags are needed: status 1 is returned only when read and write are both granted.
        boolean write = Util.HasPermission(Manifest.permission.WRITE_CALENDAR);

        // A rejection from Util for either permission is checked first and wins, so the result is
        // 2 even when both HasPermission calls returned true.
        if (Util.IsRejectedPermission(RequirePermissions[0])
                || Util.IsRejectedPermission(RequirePermissions[1]))
        {
            // IS REJECTED
            return 2;
        }
        else if (read && write)
        {
            // すでに許可されている
            // is already allowed
            return 1;
        }
        // The flag is set only in RequestPermissions, so once a request has been launched and the
        // permissions are still not both granted, the status turns from 0 to 2 and
        // RequestPermissions will not start the request activity again for this object.
        if (m_PermissionRequested)
        {
            // 要求済みは不許可
            // Request already disapproved
            return 2;
        }
        // 要求されていないので未定義のステータスで返却
        // Not requested yet, so it returns the not determined status
        return 0;
    }

    // ====================================================================================================
    // カレンダーの権限を要求する
    // request calendar permissions
    // ====================================================================================================
    public void RequestPermissions()
    {
        // 権限チェック：未定義であれば権限リクエストを行う
        // Permission check: If undefined, make permission request
        if (GetPermissionStatus() == 0)
        {
            // 権限要求用のActivityを起動する
            // Start the activity that requests the permissions
            m_PermissionRequested = true;

            // The flag is set before the activity starts, so a repeated call made while the
            // request screen is open already sees status 2 and goes to the callback branch
            // instead.
            Activity activity = GetCurrentActivity();
            // PermissionRequestActivity is started on top of the current activity; this method
            // returns at once and does not wait for the user's answer.
            Intent intent = new Intent(activity, PermissionRequestActivity.class);
            activity.startActivity(intent);
        }
        else
        {
            // For status 1 or 2 no request is made and the host is told at once; the message
            // payload is the fixed text "granted" whatever the status, so the status itself has to
            // be read through GetPermissionStatus.
            CallUnityPermissionCallback();
        }
    }

    // ====================================================================================================
    // 権限未許可の際、アラート表示
    // Alert display when permission is not permitted
    // ====================================================================================================
    public void ShowRejectedAlert(final String title, final String message, final String settingsUrl)
    {
        // すでに表示中の場合はアラートを出さない
        // Do not show alerts when already displayed
        if (m_ShowRejectedAlert)
        {
            // While a dialog from this object is on screen, further calls return without building
            // a second one.
            return;
        }

        // The flag is cleared only in the OK handler; since the dialog is built not cancelable, OK
        // is the only way it goes away and the flag is reset.
        m_ShowRejectedAlert = true;
        // The builder is bound to the activity current at call time, so this must run on a thread
        // that may create dialogs.
        AlertDialog.Builder builder = new AlertDialog.Builder(GetCurrentActivity());
        // Title and message come straight from the caller; the title is also reused as the toast
        // text after OK.
        builder
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    // Clicking OK clears the guard, shows a long toast, and opens the system
                    // details screen for this app.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cleared first, so a later call can show the alert again even if opening
                        // the settings screen below throws.
                        m_ShowRejectedAlert = false;
                        // 禁止されている旨のトースト表示
                        // Toast display that it is prohibited
                        Toast.makeText(GetCurrentActivity(),title,Toast.LENGTH_LONG).show();

                        // アプリの設定画面を開く
                        // Open the app settings screen
                        Activity activity = GetCurrentActivity();
                        // ACTION_APPLICATION_DETAILS_SETTINGS opens the system page for one
                        // package, where the user can grant the calendar permissions by hand.
                        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        // A "package:" URI built from this app's own package name selects which
                        // app's settings page is shown.
                        Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
                        intent.setData(uri);
                        // The settings screen is launched from the activity current at click time,
                        // which may differ from the one that built the dialog.
                        activity.startActivity(intent);
                    }
                });

        //表示
        //Display
        builder.show();
    }

    // ====================================================================================================
    // PermissionRequestActivityの権限要求完了コールバック
    // Permission request completion callback of PermissionRequestActivity
    // ====================================================================================================
    void CallUnityPermissionCallback()
    {
        //Unity権限取得コールバック　　通達をUnity側に返す
        //Unity permission acquisition callback returns notice to Unity side
        UnityPlayer.UnitySendMessage("NativeCallbackReceiver", "EK_Callback_RequestEntityComplete", "granted");
    }

    // ====================================================================================================
    // カレンダーを取得する
    // Get a calendar
    // ====================================================================================================
    public String GetCalendarsJson(boolean holidaysOnly)
    {
        // アクセスするカレンダーのURI
        // URI of calendar to access
        Uri uri = CalendarContract.Calendars.CONTENT_URI;

        // Activityを取得
        // Get Activity
        Activity activity = GetCurrentActivity();

        //カレンダー取得
        //カレンダーに問い合わせを行い, Cursor型の変数にその結果を格納する。
        //Calendar acquisition
        // Query the calendar and store the result in a variable of type Cursor.

        Cursor cur = activity.getContentResolver().query(uri, CALENDAR_PROJECTION, null, null, null);

        // Collects one object per calendar row; it stays empty when the provider returns no rows,
        // giving {"calendars": []}.
        JSONArray jsonArray = new JSONArray();

        // 結果セット（Cursor）からカレンダー情報の参照を取得する
        // get reference to calendar info from result set (Cursor)
        while (cur.moveToNext()) {
            // A calendar counts as a holiday calendar only when its owner account contains
            // "#holiday"; the flag starts false for every row.
            boolean isHoliday = false;

            long calID = 0;
            int color = 0;
            String displayName = null;
            int level = 0;
            String ownerAccount = null;

            // 各カラムから値を取得する
            // Get value from each column
            calID = cur.getLong(CALENDAR_PROJECTION_IDX_ID);
            // The color is an ARGB int, split into four 0..1 channels by CreateCalendarColor
            // below.
            color = cur.getInt(CALENDAR_PROJECTION_IDX_CALENDAR_COLOR);
            displayName = cur.getString(CALENDAR_PROJECTION_IDX_CALENDAR_DISPLAY_NAME);
            level = cur.getInt(CALENDAR_PROJECTION_IDX_CALENDAR_ACCESS_LEVEL);
            // Owner account may be null; the check below leaves isHoliday false in that case.
            ownerAccount = cur.getString(CALENDAR_PROJECTION_IDX_OWNER_ACCOUNT);

            // A fresh object per row, so fields never leak from one calendar to the next.
            var info = new JSONObject();
            try {
                // Null owner accounts are skipped here, which keeps contains from being called on
                // null.
                if (ownerAccount != null)
                {
                    // Substring test, so any owner account holding "#holiday" anywhere in it
                    // matches.
                    isHoliday = ownerAccount.contains("#holiday");
                }

                // カレンダ情報セット
                // Calendar information set
                info.put("_id", String.valueOf(calID));
                info.put("_title", displayName);
                // True when the access level is CAL_ACCESS_CONTRIBUTOR or higher, so contributor,
                // editor, owner and root calendars are reported as editable and lower levels as
                // read only.
                info.put("_allowModification" , (level >= CalendarContract.Calendars.CAL_ACCESS_CONTRIBUTOR));
                info.put("_isHoliday", isHoliday);
                // Color becomes an object with keys a, r, g, b; for example 0xFF3366CC gives
                // a=1.0, r=0.2, g=0.4, b=0.8.
                info.put("_color", CreateCalendarColor(color));

                // With holidaysOnly the row is built but kept only when isHoliday is true;
                // otherwise every calendar is kept.
                if (holidaysOnly) {
                    if (isHoliday) {
                        jsonArray.put(info);
                    }
                }
                else {
                    jsonArray.put(info);
                }
            } catch (JSONException e) {
                // A JSON failure on any row abandons the whole listing and returns null rather
                // than skipping that calendar.
                e.printStackTrace();
                cur.close();
                return null;
            }
        }
        cur.close();
        // Wraps the list as {"calendars": [...]}, the shape the caller parses.
        var rootObject = new JSONObject();
        try {
            rootObject.put("calendars", jsonArray);

            // toString(4) pretty-prints with four-space indentation; the content is the same as a
            // compact string.
            return rootObject.toString(4);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    //祝日カレンダーのidを取得する
    //Get the ids of the holiday calendars
    String[] GetHolidayCalendarIdList()
    {
        // アクセスするカレンダーのURI
        // URI of calendar to access
        Uri uri = CalendarContract.Calendars.CONTENT_URI;

        // Ids are collected as strings because they become selection arguments for the instances
        // query.
        ArrayList<String> holidayCalendarIDs = new ArrayList<String>();

        // Activityを取得
        // Get Activity
        Activity activity = GetCurrentActivity();

        //カレンダー取得
        //カレンダーに問い合わせを行い, Cursor型の変数にその結果を格納する。
        //Calendar acquisition
        // Query the calendar and store the result in a variable of type Cursor.
        Cursor cur = activity.getContentResolver().query(uri, HOLIDAY_CALENDAR_PROJECTION, null, null, null);

        while (cur.moveToNext()) {
            // Position 0 is _ID and 1 is OWNER_ACCOUNT, per HOLIDAY_CALENDAR_PROJECTION.
            long id = cur.getLong(0);
            String ownerAccount = cur.getString(1);
            boolean isHoliday = false;

            // Same "#holiday" rule as GetCalendarsJson, so both methods agree on which calendars
            // are holidays.
            if (ownerAccount != null) {
                isHoliday = ownerAccount.contains("#holiday");
            }

            // Only holiday calendars are added; all others are dropped.
            if (isHoliday) {
                holidayCalendarIDs.add(Long.toString(id));
            }
        }
        cur.close();
        // Returns an empty array, not null, when no holiday calendar exists; GetEventsJson checks
        // the length before building a selection.
        return holidayCalendarIDs.toArray(new String[holidayCalendarIDs.size()]);
    }

    // 対象日から42日間のイベントを取得
    // Get 42 days event from target day
    public String GetEventsJsonByPageWithLeftTop(int startYear, int startMonth, int startDay, boolean getHolidayCalendarEvents)
    {
        // Start is local 00:00 of the given date; the month argument is 1-based, as
        // CreateTimeInMillis subtracts one.
        long startTime = CreateTimeInMillis(startYear, startMonth, startDay, 0, 0);

        //一日の終わりをミリ秒で取得する
        //Get the end of the day in milliseconds
        Calendar endCal = GregorianCalendar.getInstance();
        // Month is turned 0-based here; seconds and milliseconds keep the current clock values
        // from getInstance, because the five-argument set leaves them untouched.
        endCal.set(startYear, startMonth-1, startDay, 23, 59);
        // 41日後を終了日にする
        // Set the end date to 41 days later
        endCal.add(Calendar.DAY_OF_MONTH, 41);
        // Example: start 2021-01-31 gives an end of 2021-03-13 23:59, since Feb 1 is day +1, Mar 1
        // is +29 and Mar 13 is +41, so 42 calendar days are covered in all.
        var endTime = endCal.getTimeInMillis();
        // Delegates to the millisecond overload, which also applies the holiday calendar filter
        // when asked.
        return GetEventsJson(startTime, endTime, getHolidayCalendarEvents);
    }

    //カレンダーのイベントを取得する
    // Get the event of calendar
    public String GetEventsJson(int startYear, int startMonth, int startDay, int endYear, int endMonth, int endDay, String calendarIds)
    {
      // Both stay null when calendarIds is null, so the query then covers instances from every
      // calendar.
      String selection = null;
      String[] selectionArgs = null;

      // calendarIds is a comma-separated list of calendar ids, each becoming one bound argument.
      if (calendarIds != null){
        // The -1 limit keeps trailing empty parts, so "3,5," splits into "3", "5" and "", and the
        // empty part becomes a third argument.
        selectionArgs = calendarIds.split(",", -1);

        // Splitting a non-null string always yields at least one part, so this branch runs for
        // every non-null input; "" yields one empty argument.
        if (0 < selectionArgs.length)
        {
          // Builds one "(calendar_id = ? )" term per id, joined by OR, with ids bound through
          // selectionArgs instead of pasted into the SQL.
          var selectBuilder = new StringBuilder();

          //カレンダー1個ごとに設定する：　(=カレンダーID)OR(=カレンダーID2)
          //Set for each calendar: (= calendar ID)OR(= calendar ID 2)
          for(int i = 0; i < selectionArgs.length; i++)
          {
            // "OR" is added before every term except the first; the parentheses around each term
            // keep the words apart without spaces.
            if (i > 0)
            {
              // selectionArgs配列のインデックスが１以上 = カレンダーが２つ以上のとき、OR式を付与する
              // if selectionArgs array index is 1 or more = calendar is 2 or more, OR expression is added
              selectBuilder.append("OR");
            }
            // Example: "3,5" gives "(calendar_id = ? )OR(calendar_id = ? )" with arguments "3" and
            // "5".
            selectBuilder.append("(" + CalendarContract.Instances.CALENDAR_ID + " = ? )");
          }
          // Number of "?" marks equals the length of selectionArgs, which the provider requires.
          selection = selectBuilder.toString();
        }
      }

      // The Instances URI needs the range as two path segments, begin then end in milliseconds;
      // without them the query is not valid.
      Uri.Builder eventsUriBuilder = CalendarContract.Instances.CONTENT_URI.buildUpon();

      // Range start is local 00:00 of the start date, month 1-based.
      ContentUris.appendId(eventsUriBuilder, CreateTimeInMillis(startYear, startMonth, startDay, 0, 0));
      // Range end is local 23:59 of the end date, so instances that overlap any part of either day
      // are returned.
      ContentUris.appendId(eventsUriBuilder, CreateTimeInMillis(endYear, endMonth, endDay, 23, 59));

      // Activityを取得
      // Get Activity
      Activity activity = GetCurrentActivity();

      //イベント取得　カレンダーに問い合わせを行う
      //(注)　異なるカレンダーIDのイベントを同時に取得した場合は　＝　のあとにカレンダーIDを追加する形。　calendar_id = xx OR calendar_id　＝　y
      //Event acquisition :: query the calendar
      //(Note) When events with different calendar IDs are acquired at the same time, a calendar ID is added after =. calendar_id = xx OR calendar_id = y
      Cursor cur = activity.getContentResolver().query(eventsUriBuilder.build(), INSTANCE_PROJECTION, selection, selectionArgs, null);

      // One object per instance; a recurring event appears once per occurrence in the range, all
      // sharing the same event id.
      JSONArray jsonArray = new JSONArray();

      // 結果セット（Cursor）からカレンダー情報の参照を取得する
      // get reference to calendar info from result set (Cursor)
      while (cur.moveToNext()) {

        // 各カラムから値を取得する
        // get value from each column
        // The id is used for "_id" and for looking up reminders.
        long eventId = cur.getLong(PROJECTION_ID_INDEX);

        long begin = cur.getLong(PROJECTION_BEGIN_INDEX);
        long end = cur.getLong(PROJECTION_END_INDEX);
        String title = cur.getString(PROJECTION_TITLE_INDEX);
        long calendarId = cur.getLong(PROJECTION_CALENDAR_ID_INDEX);
        String description = cur.getString(PROJECTION_DESCRIPTION_INDEX);
        String eventLocation = cur.getString(PROJECTION_EVENT_LOCATION_INDEX);
        int allDay = cur.getInt(PROJECTION_ALL_DAY_INDEX);
        String rrule = cur.getString(PROJECTION_RRULE_INDEX);

        // A new object per instance so no field carries over between rows.
        var eventObj = new JSONObject();

        try {
            // Ids are sent as strings, and SaveModifiedEvent and DeleteEvent parse them back with
            // Long.parseLong.
            eventObj.put("_id", String.valueOf(eventId));
            eventObj.put("_title", title );

            // 開始日時と終了日時によって表示を切替える
            // Switch display by start date/time and end date/time
            if (allDay != 0)
            {
                // duration in days
                long duration = (end - begin) / MILLIS_DAY;

                // The start day is read from begin in UTC, where all-day events are stored, and
                // written as 00:00 of that day.
                Calendar startDayCal = GregorianCalendar.getInstance(TimeZone.getTimeZone("UTC"));
                startDayCal.setTimeInMillis(begin);

                //開始時間
                //start time
                eventObj.put("_start", CreateDateString(startDayCal.get(Calendar.YEAR), startDayCal.get(Calendar.MONTH) + 1, startDayCal.get(Calendar.DAY_OF_MONTH), 0, 0));

                // Example: a span of 172,800,000 ms gives duration 2, so one day is added and the
                // end becomes the second day at 23:59; duration 1 adds nothing and ends the same
                // day at 23:59; duration 0 is also left on the start day.
                if( 0 < duration)
                {
                    // 1 = 1 day
                    startDayCal.add(Calendar.DAY_OF_MONTH , (int)(duration - 1));
                }
                //終了時間
                //end time
                eventObj.put("_end", CreateDateString(startDayCal.get(Calendar.YEAR), startDayCal.get(Calendar.MONTH) + 1, startDayCal.get(Calendar.DAY_OF_MONTH), 23, 59));
            }
            else
            {
                //開始時間, Timezone.getDefault() : デバイスに設定されているタイムゾーンを指定
                //イベントの開始時刻 (エポックからのミリ秒数)

                //start time, Timezone.getDefault ()
                //Device Time set Zone ID
                //Event start time (number of milliseconds since epoch)
                eventObj.put("_start", CreateDateString(begin));
                // Timed events keep their exact begin and end converted to device-local
                // "yyyy.MM.dd.HH.mm", with seconds dropped.
                eventObj.put("_end", CreateDateString(end));
            }
            // "_wholeday" is true only for ALL_DAY exactly 1, while the branch above treats any
            // non-zero value as all-day.
            eventObj.put("_wholeday", allDay == 1);
            // The calendar id is written as a string, matching the "_id" field of
            // GetCalendarsJson.
            eventObj.put("_calendarID", String.valueOf(calendarId));
            eventObj.put("_location", eventLocation);
            eventObj.put("_memo", description);
            // One reminders query runs for every instance row, so repeated occurrences of one
            // event each carry the same alarm list.
            eventObj.put("_alarms", CreateAlarms(eventId));    // アラーム
            // A null RRULE gives an empty array; otherwise at most one rule object is produced.
            eventObj.put("_recurrenceRules", CreateRecurrenceRules(rrule));//繰り返し
        } catch (JSONException e) {
            // A failed put leaves a partly filled object, which is still appended below.
            e.printStackTrace();
        }
        // Every cursor row yields exactly one array entry, even after a JSON error.
        jsonArray.put(eventObj);
      }
      cur.close();
      // Wraps the list as {"events": [...]}, the same shape as the other GetEventsJson overload.
      var rootObject = new JSONObject();
      try {
          rootObject.put("events", jsonArray);

          // Returns null only if the final wrapping fails; per-row errors do not stop the listing.
          return rootObject.toString(4);
      } catch (JSONException e) {
          e.printStackTrace();
          return null;
      }
    }

    // イベントを取得
    // 引数
    // startTime, endTime           : 開始日時、終了日時 (ミリ秒)
    // getHolidayCalendarEvents     : 祝日カレンダーのイベントのみ取得
    /* Event acquisition
    Argument
    startTime, endTime: start and end date and time (milliseconds)
    getHolidayCalendarEvents: get only the events of the holiday calendars
     */
    String GetEventsJson(long startTime, long endTime, boolean getHolidayCalendarEvents) {
        // Null selection and arguments mean no calendar filter, which stays the case when
        // getHolidayCalendarEvents is false.
        String selection = null;
        String[] selectionArgs = null;

        // 祝日カレンダーのカレンダーIDリストを取得
        // Get the calendar ID list of the holiday calendar
        if (getHolidayCalendarEvents) {
            // Ids of the calendars whose owner account contains "#holiday".
            selectionArgs = GetHolidayCalendarIdList();

            // Only a non-empty id list produces an OR-joined calendar_id selection, built the same
            // way as in the date-argument overload.
            if (0 < selectionArgs.length)
            {
                var selectBuilder = new StringBuilder();

                for(int i = 0; i < selectionArgs.length; i++)
                {
                    if (i > 0)
                    {
                        selectBuilder.append("OR");
                    }
                    selectBuilder.append("(" + CalendarContract.Instances.CALENDAR_ID + " = ? )");
                }
                selection = selectBuilder.toString();
            }
            else
            {
                // With no holiday calendar the selection matches no row, so the query below
                // returns no instances.
                selectionArgs = null;
                selection = "1 = 0";
            }
        }

        // Instance queries take the time range in the URI path rather than in the selection.
        Uri.Builder eventsUriBuilder = CalendarContract.Instances.CONTENT_URI.buildUpon();
        // startTime and endTime are epoch milliseconds; begin must be appended before end.
        ContentUris.appendId(eventsUriBuilder, startTime);
        ContentUris.appendId(eventsUriBuilder, endTime);

        Activity activity = GetCurrentActivity();

        // The selection and its arguments stay consistent: both null, or one "?" per holiday
        // calendar id.
        Cursor cur = activity.getContentResolver().query(eventsUriBuilder.build(), INSTANCE_PROJECTION, selection, selectionArgs, null);

        // Built row by row below, one entry per instance returned by the provider.
        JSONArray eventsArray = new JSONArray();

        // 結果セット（Cursor）からカレンダー情報の参照を取得する
        // get reference to calendar info from result set (Cursor)
        while (cur.moveToNext()) {

            // 各カラムから値を取得する
            // get value from each column
            long eventId = cur.getLong(PROJECTION_ID_INDEX);

            long begin = cur.getLong(PROJECTION_BEGIN_INDEX);
            long end = cur.getLong(PROJECTION_END_INDEX);
            String title = cur.getString(PROJECTION_TITLE_INDEX);
            long calendarId = cur.getLong(PROJECTION_CALENDAR_ID_INDEX);
            String description = cur.getString(PROJECTION_DESCRIPTION_INDEX);
            String eventLocation = cur.getString(PROJECTION_EVENT_LOCATION_INDEX);
            // Display color and RDATE are read for each row, but the JSON keys written below are
            // the same as in the date-argument overload.
            int displayColor = cur.getInt(PROJECTION_DISPLAY_COLOR_INDEX);
            int allDay = cur.getInt(PROJECTION_ALL_DAY_INDEX);
            String rrule = cur.getString(PROJECTION_RRULE_INDEX);
            String rdate = cur.getString(PROJECTION_RDATE_INDEX);


            // Fresh object per instance, as in the other overload.
            var jsonEventInfo = new JSONObject();
            try {
                jsonEventInfo.put("_id", String.valueOf(eventId));
                jsonEventInfo.put("_title", title );

                // 開始日時と終了日時によって表示を切替える
                // Switch display by start date/time and end date/time
                if (allDay != 0)
                {
                    // duration in days
                    long duration = (end - begin) / MILLIS_DAY;
                    // Same all-day handling as the other overload: the start date is taken from
                    // begin in UTC.
                    Calendar startDayCal = GregorianCalendar.getInstance(TimeZone.getTimeZone("UTC"));
                    startDayCal.setTimeInMillis(begin);

                    //開始日時
                    //start time
                    jsonEventInfo.put("_start", CreateDateString(startDayCal.get(Calendar.YEAR), startDayCal.get(Calendar.MONTH) + 1, startDayCal.get(Calendar.DAY_OF_MONTH), 0, 0));

                    // Day count comes from integer division by MILLIS_DAY; one day is added per
                    // day after the first, so the end is the last covered day at 23:59.
                    if( 0 < duration)
                    {
                        // 1 = 1 day
                        startDayCal.add(Calendar.DAY_OF_MONTH , (int)(duration - 1));
                    }

                    //終了日時
                    //end time
                    jsonEventInfo.put("_end", CreateDateString(startDayCal.get(Calendar.YEAR), startDayCal.get(Calendar.MONTH) + 1, startDayCal.get(Calendar.DAY_OF_MONTH), 23, 59));
                }
                else
                {
                    //開始時間, Timezone.getDefault() : デバイスに設定されているタイムゾーンを指定
                    // startTime
                    // Timezone.getDefault () : Specify the time zone set on the device
                    jsonEventInfo.put("_start", CreateDateString(begin));
                    // Timed instances are converted in the device default zone to minute
                    // precision.
                    jsonEventInfo.put("_end", CreateDateString(end));
                }
                // True only for ALL_DAY equal to 1.
                jsonEventInfo.put("_wholeday", allDay == 1);
                jsonEventInfo.put("_calendarID", String.valueOf(calendarId));
                jsonEventInfo.put("_location", eventLocation);
                jsonEventInfo.put("_memo", description);
                // Reminder minutes become negative second offsets through CreateAlarms and
                // ConvertRelativeOffset.
                jsonEventInfo.put("_alarms", CreateAlarms(eventId));    // アラーム
                jsonEventInfo.put("_recurrenceRules", CreateRecurrenceRules(rrule));//繰り返し
            } catch (JSONException e) {
                // The error is logged and the partly built object still goes into the array.
                e.printStackTrace();
            }

            // Appended whether or not every field was set.
            eventsArray.put(jsonEventInfo);
        }
        cur.close();
        var rootObject = new JSONObject();
        try {
            rootObject.put("events", eventsArray);

            // Four-space indented JSON string; null only if wrapping the array fails.
            return rootObject.toString(4);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    // イベントを新規作成する
    // Create a new event
    public String SaveNewEvent(String eventJsonString) {
        // Stays null unless the insert succeeds, so a null return tells the caller the event was
        // not created.
        String eventID = null;
        long calID = 0;

        // The resolver is taken from the current activity before parsing, so a missing activity
        // fails before any JSON work.
        ContentResolver cr = GetCurrentActivity().getContentResolver();

        try {
            // Expects the same keys GetEventsJson writes: _title, _calendarID, _location, _memo,
            // _alarms, _wholeday, _start, _end and _recurrenceRules; a missing key throws and the
            // method returns null.
            JSONObject jsonObject = new JSONObject(eventJsonString);
            ContentValues values = new ContentValues();

            // イベント全般情報の設定
            // Setting of general event information
            values.put(CalendarContract.Events.TITLE, jsonObject.getString("_title"));
            // _calendarID is a string in the JSON; a non-numeric value throws
            // NumberFormatException, which the JSONException handler does not catch.
            calID = Long.parseLong(jsonObject.getString("_calendarID"));    // カレンダーID
            // Stored as a long in the CALENDAR_ID column.
            values.put(CalendarContract.Events.CALENDAR_ID, calID);         // カレンダーID
            values.put(CalendarContract.Events.EVENT_LOCATION, jsonObject.getString("_location"));
            values.put(CalendarContract.Events.DESCRIPTION, jsonObject.getString("_memo"));
            
            boolean hasAlarm = false;
            // Required even when empty; the array is kept so the reminders can be added after the
            // event id is known.
            JSONArray jsonArrayAlarm = jsonObject.getJSONArray("_alarms");

            // HAS_ALARM is set only when at least one alarm is given; with none, the column is
            // left to the provider default.
            if (0 < jsonArrayAlarm.length()) {
                hasAlarm = true;
            }

            if (hasAlarm) {
                // The reminder rows themselves are inserted after the event row exists, by
                // AddAlarms further down.
                values.put(CalendarContract.Events.HAS_ALARM, 1);
            }

            // Decides how start and end are turned into provider columns: date-only at UTC
            // midnight, or local date and time.
            boolean allday = jsonObject.getBoolean("_wholeday");
            values.put(CalendarContract.Events.ALL_DAY, allday ? 1 : 0);

            String start = jsonObject.getString("_start");
            // All-day starts are UTC midnight of the given date; timed starts are local time.
            // Example: "2021.01.26.00.00" with all-day becomes 2021-01-26T00:00Z.
            long dtstart = CreateDTSTART(start, allday ? 1 : 0);

            // All-day events get UTC, as the provider requires; timed ones the device's zone.
            TimeZone timeZone = allday ? TimeZone.getTimeZone("UTC") : TimeZone.getDefault();
            values.put(CalendarContract.Events.EVENT_TIMEZONE, timeZone.getID());

            // Only the first rule of this array is stored; a non-empty array switches to DTSTART
            // plus DURATION instead of DTEND.
            JSONArray jsonArrayRecurrence = jsonObject.getJSONArray("_recurrenceRules");
            if (0 < jsonArrayRecurrence.length()) {
                // Recurring events store DTSTART and DURATION and no DTEND, which the provider
                // requires for repeating events.
                values.put(CalendarContract.Events.DTSTART, dtstart);

                // _end is used only to measure the length of one occurrence, not to bound the
                // series.
                String end = jsonObject.getString("_end");
                // Example: "2021.01.26.10.00" to "2021.01.26.11.30" gives "PT5400S"; all-day
                // "2021.01.26…" to "2021.01.28…" gives "P3D".
                String duration = CreateDuration(start, end, allday ? 1 : 0);
                values.put(CalendarContract.Events.DURATION, duration);

                // [0] only
                JSONObject recurrenceRule = jsonArrayRecurrence.getJSONObject(0);

                // Create rrule string
                String rrule = CreateRecurrenceRule(recurrenceRule);
                // Only the first rule in _recurrenceRules reaches RRULE; the rest of the array is
                // ignored.
                values.put(CalendarContract.Events.RRULE, rrule);
            } else {
                // Single events store DTEND instead of DURATION.
                if (!allday) {
                    values.put(CalendarContract.Events.DTSTART, dtstart);
                    String end = jsonObject.getString("_end");
                    // Timed end is parsed in the device zone, matching the timed start.
                    long dtend = CreateTimeInMillisFromString(end);
                    values.put(CalendarContract.Events.DTEND, dtend);
                } else {
                    // For all-day events the end date is inclusive in the JSON and converted to an
                    // exclusive DTEND below.
                    String end = jsonObject.getString("_end");
                    // Inclusive day count; "2021.01.26" to "2021.01.28" gives 3.
                    int dayDuration = CalcDaysDuration(start, end);
                    values.put(CalendarContract.Events.DTSTART, dtstart);
                    // Example: a start at 2021-01-26T00:00Z plus 3 days gives DTEND
                    // 2021-01-29T00:00Z, the day after the last covered day.
                    long dtend = dtstart + TimeUnit.DAYS.toMillis(dayDuration);
                    values.put(CalendarContract.Events.DTEND, dtend);
                }
            }

            // イベントを登録する
            // Register an event
            Uri insertedUri = cr.insert(CalendarContract.Events.CONTENT_URI, values);
            // _ID を取得する
            // Get _ID
            long lastSegment = Long.parseLong(insertedUri.getLastPathSegment());
            // Reminders need the new event id, so they can only be added after the insert has
            // returned a URI.
            if (hasAlarm) {
                AddAlarms(jsonArrayAlarm, lastSegment);
            }
            // The id from the inserted URI's last segment is returned as a string, in the same
            // form as "_id" in the event JSON.
            eventID = Long.toString(lastSegment);
        } catch (JSONException e) {
            e.printStackTrace();
            // Null tells the caller nothing was inserted, except when the error came from
            // AddAlarms after a successful insert, whose own failures are handled inside it.
            return null;
        }
        // Decimal string of the new event _ID.
        return eventID;
    }

    //########################
    //DeleteEvent イベントを削除
    // Delete event
    //########################
    public void DeleteEvent(String eventJsonString, boolean all) {

        // Only the "_id" of the JSON is read; every other field is ignored.
        try {
            // A malformed JSON string or missing "_id" is logged and nothing is deleted.
            JSONObject jsonObject = new JSONObject(eventJsonString);
            //変数の型がString
            String strEventId = jsonObject.getString("_id");

            //型の変換 ,変数の型がlong
            long eventId = Long.parseLong(strEventId);
            // The URI points at the event row itself, not at one instance.
            Uri eventUri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventId);
            // Deleting the event row removes the event as a whole, so every occurrence of a
            // repeating event goes with it.
            GetCurrentActivity().getContentResolver().delete(eventUri, null, null);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    //dtstart を作成
    //Create dtstart
    static long CreateDTSTART(String date, int allDay) {
        // Returned as 0 when an all-day date string does not have exactly five dot-separated
        // parts.
        long dtstart = 0;
        // allDay 0 means timed: the full date and time are read in the device zone, with seconds
        // taken from the current clock.
        if (allDay == 0) {
            //allday false
            dtstart = CreateTimeInMillisFromString(date);
        } else {
            //allday true
            String[] s = date.split("\\.");// split .
            // Only year, month and day are used for all-day starts; the hour and minute parts must
            // be present but are ignored.
            if ( s.length == 5){
                int nYear = Integer.parseInt(s[0]);
                int nMonth = Integer.parseInt(s[1]);
                int nDay = Integer.parseInt(s[2]);
                // UTC is used so all-day starts fall on midnight UTC, as the provider expects for
                // all-day events.
                Calendar start = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                //カレンダーを初期化する
                //Initialize calendar
                start.clear();
                // clear() above zeroes hour, minute, second and millisecond, so the result is
                // exactly midnight.
                start.set(nYear, nMonth - 1, nDay);
                // Example: "2021.01.26.09.30" gives the millis of 2021-01-26T00:00:00Z.
                dtstart = start.getTimeInMillis();
            }
        }
        // 0 on bad input, which would store the epoch as the start.
        return dtstart;
    }

    //開始日から終了日までの日数を計算する
    //Calculate the number of days from start to end
    static int CalcDaysDuration(String start, String end)
    {
        // Stays 0 when either string is malformed; otherwise the inclusive number of days.
        int day = 0;
        int startY = 0;
        int startM = 0;
        int startD = 0;
        long startDate = 0;

        String[] startArray = start.split("\\.");
        String[] endArray = end.split("\\.");

        // Both strings must have five parts; only the first three are parsed.
        if (startArray.length != 5 || endArray.length != 5){
            Log.e(Tag, "invalid start or end start:" + start + ", end:" + end);
            return day;
        }

        // UTC calendar, so no daylight saving shift changes the day count; clear() zeroes the
        // time fields so both dates are at midnight.
        Calendar cal = GregorianCalendar.getInstance(TimeZone.getTimeZone("UTC"));
        cal.clear();
        // 開始日
        //start day
        startY = Integer.parseInt(startArray[0]);
        startM = Integer.parseInt(startArray[1]);
        startD = Integer.parseInt(startArray[2]);
        // Month is turned 0-based; hours stay zero from clear().
        cal.set(startY, startM - 1, startD);
        startDate = cal.getTimeInMillis();

        int endY = 0;
        int endM = 0;
        int endD = 0;
        long endDate = 0;

        // 終了日
        // end day
        endY = Integer.parseInt(endArray[0]);
        endM = Integer.parseInt(endArray[1]);
        endD = Integer.parseInt(endArray[2]);
        // The same cleared calendar is reused; set replaces year, month and day and leaves the
        // zeroed time fields as they are.
        cal.set(endY, endM - 1, endD);
        endDate = cal.getTimeInMillis();

        // Adding 1 makes the count inclusive: the same date gives 1, and the 26th to the 28th
        // gives 2 + 1 = 3.
        day = (int)((endDate - startDate) / MILLIS_DAY + 1);
        return day;
    }

    // duration を作成
    // create duration
    static String CreateDuration(String start, String end, int allday){
        // Returns an RFC 5545 style duration: "P<n>D" for all-day and "PT<n>S" for timed.
        String duration = "";
        long s = CreateTimeInMillisFromString(start);
        long e = CreateTimeInMillisFromString(end);
        // Both strings are parsed in the device zone; a malformed string gives 0 for that side.
        long lDuration = e - s;

        final String kDurationPrefix = "P";
        final String kDurationSeconds = "%dS";
        final String kDurationDays = "%dD";

        StringBuilder sb = new StringBuilder();
        sb.append(kDurationPrefix);
        // All-day durations count days inclusively, so the 26th to the 28th gives "P3D".
        if (allday == 1) {
            // For all-day, the millisecond difference computed above is not used; only the date
            // parts matter.
            int day = CalcDaysDuration(start, end);
            sb.append(String.format(kDurationDays, day));
        } else {
            // Timed durations always start with "PT" and are expressed in whole seconds.
            sb.append("T");
            // Under one second nothing is appended and the result is just "PT"; above it,
            // milliseconds are cut to whole seconds, so 90 minutes gives "PT5400S".
            if (lDuration >= MILLIS_SEC) {
                lDuration /= MILLIS_SEC;
                sb.append(String.format(kDurationSeconds, lDuration));
            }
        }
        // Empty only if the builder were empty, which cannot happen because "P" is always appended
        // first.
        duration = sb.toString();
        return duration;
    }

    //############################
    // SaveModifiedEvent イベントの変更を保存する
    // Save event changes
    //############################
    public void SaveModifiedEvent(String originalEventJson, String modifiedEventJson, boolean all) {
        long eventID = 0;

        // Either JSON being null stops the update with only a log line.
        if( originalEventJson == null || modifiedEventJson == null ){
            Log.e(Tag, "even json is null");
            return;
        }

        // The resolver is fetched once here, though the update below fetches it again from the
        // current activity.
        ContentResolver cr = GetCurrentActivity().getContentResolver();

        try {
            JSONObject originalJson = new JSONObject(originalEventJson);
            JSONObject modifiedJson = new JSONObject(modifiedEventJson);

            //イベントIDを取得
            //Get the event ID
            String strId = originalJson.getString("_id");
            // The id comes from the original JSON, so the modified JSON's "_id" is never used.
            eventID = Long.parseLong(strId);

            // Collects only the columns to change plus the time columns that SetupStartEndValues
            // always writes.
            ContentValues values = new ContentValues();

            // 変更された情報のみを設定する
            //Set only the changed information

            //タイトル
            //title
            if(CheckModifiedJsonString(originalJson, modifiedJson, "_title"))
            {
                // Written only when the text differs from the original; a missing key on either
                // side counts as changed.
                values.put(CalendarContract.Events.TITLE, modifiedJson.getString("_title"));
            }

            //カレンダーID
            // calendar id
            if (CheckModifiedJsonString(originalJson, modifiedJson, "_calendarID")) {
                // The new calendar id is stored as the JSON string value rather than parsed to
                // long.
                values.put(CalendarContract.Events.CALENDAR_ID, modifiedJson.getString("_calendarID"));
            }

            //場所
            //location
            if(CheckModifiedJsonString(originalJson, modifiedJson, "_location"))
            {
                values.put(CalendarContract.Events.EVENT_LOCATION, modifiedJson.getString("_location"));
            }
            //メモ
            //memo
            if(CheckModifiedJsonString(originalJson, modifiedJson, "_memo"))
            {
                values.put(CalendarContract.Events.DESCRIPTION, modifiedJson.getString("_memo"));
            }

            // Required key; a missing array throws and the whole update is skipped.
            JSONArray jsonArrayModifiedRecurrence = modifiedJson.getJSONArray("_recurrenceRules");

            boolean hasRecurrence = false;

            // Any non-empty rule array makes the times be stored as DTSTART plus DURATION.
            if (0 < jsonArrayModifiedRecurrence.length())
            {
                hasRecurrence = true;
            }

            // Start, end and the all-day flag are rewritten on every save, changed or not, by
            // SetupStartEndValues right below.
            boolean allday = modifiedJson.getBoolean("_wholeday");

            // 開始、終了　時間の設定
            //Set start and end time
            SetupStartEndValues(values, modifiedJson.getString("_start"), modifiedJson.getString("_end"), allday ? 1:0, hasRecurrence);

            //繰り返しが変更になっているかチェック
            //Check for changes
            if(CheckModifiedRecurrence(originalJson, modifiedJson))
            {
                //K_RRULEプロパティ設定
                //先頭一つだけ
                // K_RRULE property setting
                // First one only
                if( hasRecurrence) {
                    // Only the first rule is written, matching SaveNewEvent.
                    JSONObject recurrenceRule = jsonArrayModifiedRecurrence.getJSONObject(0);
                    String rrule = CreateRecurrenceRule(recurrenceRule);
                    values.put(CalendarContract.Events.RRULE, rrule);
                }
                else{
                    // An empty rule array that differs from the original clears RRULE, turning a
                    // repeating event into a single one.
                    values.put(CalendarContract.Events.RRULE, (String)null );
                }
            }

            //アラーム
            //alarm
            if(CheckModifiedAlarms(originalJson, modifiedJson))
            {
                // Reminders are replaced as a whole set rather than diffed.
                JSONArray jsonArrayModifiedAlarm = modifiedJson.getJSONArray("_alarms");
                int count = jsonArrayModifiedAlarm.length();
                // With at least one alarm, old reminders are deleted and the new set inserted, so
                // no duplicates remain.
                if( 0 < count){
                    values.put(CalendarContract.Events.HAS_ALARM,1);
                    // The reminder rows change at once, before the event row update below is sent.
                    DeleteAllAlarms(eventID);
                    AddAlarms(jsonArrayModifiedAlarm, eventID);
                }
                else {
                    // Empty list: HAS_ALARM is cleared and every existing reminder is removed.
                    values.put(CalendarContract.Events.HAS_ALARM,0);
                    DeleteAllAlarms(eventID);
                }
            }

            // The event row URI built from the original id.
            Uri updateUri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventID);
            // Sends every collected column in one update; columns not put into values stay as they
            // were.
            GetCurrentActivity().getContentResolver().update(updateUri, values, null, null);

       } catch (JSONException e) {
            // A JSON error is only logged, so the caller gets no sign that the update was skipped;
            // reminder changes made before it stay in place.
            e.printStackTrace();
        }
    }

    //イベントの開始時間と終了時間の設定
    //Set event start and end times
    static void SetupStartEndValues(ContentValues values, String start, String end, int allday, boolean hasRecurrence) {
        // Start conversion is shared with SaveNewEvent, so all-day starts land on UTC midnight
        // here too.
        long dtstart = CreateDTSTART(start, allday);
        // Repeating events need DURATION set and DTEND null; single events need the reverse, so
        // each branch clears the other column.
        if (hasRecurrence) {
            values.put(CalendarContract.Events.DTSTART, dtstart);

            // dtend NULL,duration NOT NULL
            values.put(CalendarContract.Events.DTEND, (Integer) null);
            // Same duration rules as for new events: "P<n>D" all-day, "PT<n>S" timed.
            String duration = CreateDuration(start, end, allday);
            values.put(CalendarContract.Events.DURATION, duration);
            // ALL_DAY is written in every branch so switching between timed and all-day takes
            // effect.
            values.put(CalendarContract.Events.ALL_DAY, allday);
        } else {
            // Single timed event: explicit local DTEND and a null DURATION.
            if (allday == 0) {
                values.put(CalendarContract.Events.DTSTART, dtstart);
                // End parsed in the device zone; a malformed string gives 0.
                long dtend = CreateTimeInMillisFromString(end);
                values.put(CalendarContract.Events.DTEND, dtend);
                // dtend NOT NULL, duration NULL
                values.put(CalendarContract.Events.DURATION, (String) null);
                values.put(CalendarContract.Events.ALL_DAY, allday);
            } else {
                // Inclusive day count between the date parts of start and end.
                int day = CalcDaysDuration(start, end);
                values.put(CalendarContract.Events.DTSTART, dtstart);
                
                // Exclusive end: start UTC midnight plus the inclusive count of days, e.g. 3 days
                // after the 26th gives the 29th.
                long dtend = dtstart + TimeUnit.DAYS.toMillis(day);
                values.put(CalendarContract.Events.DTEND, dtend);
                values.put(CalendarContract.Events.DURATION, (String) null);
                values.put(CalendarContract.Events.ALL_DAY, allday);
            }
        }
    }

    //文字列の変更をチェック true:変化あり
    //Change string check :strCheckChange
    static boolean CheckModifiedJsonString(JSONObject originalObj, JSONObject modifyObj, String key){
        try {
            // True when the two strings differ; getString also turns non-string values into text
            // before comparing.
            return ! originalObj.getString(key).equals(modifyObj.getString(key));
        } catch (JSONException e) {
            e.printStackTrace();
            // A missing key on either side counts as changed, so the field is written from the
            // modified JSON, which throws again if that is the side missing it.
            return true;
        }
    }

    // 繰返しの設定が変更になっているかチェック
    // Check to see if recurring settings have been changed
    static boolean CheckModifiedRecurrence(JSONObject originalJson,  JSONObject modifiedJson) {
        try {
            // A missing array on either side lands in the catch and reports no change.
            JSONArray jsonArrayOriginalRe = originalJson.getJSONArray("_recurrenceRules");
            JSONArray jsonArrayModifiedRe = modifiedJson.getJSONArray("_recurrenceRules");
            
            // Differing rule counts, such as adding or removing recurrence, always count as a
            // change.
            if (jsonArrayOriginalRe.length() != jsonArrayModifiedRe.length()) {
                return true;
            }

            // Only the first rule of each side is compared, matching what the save methods write.
            if (0 < jsonArrayOriginalRe.length()) {
                JSONObject objOriginalRe = jsonArrayOriginalRe.getJSONObject(0);
                JSONObject objModifiedRe = jsonArrayModifiedRe.getJSONObject(0);
                // CheckEqualRecurrenceRule returns true for equal, so it is negated to mean
                // modified.
                return !CheckEqualRecurrenceRule(objOriginalRe, objModifiedRe);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Reached when both arrays are empty or a JSON error occurred; both are reported as
        // unchanged.
        return false;
    }
    
    // 繰返し情報のチェック(同じであればtrue 差分があればfalse)
    // Check repeat information (true if same, false if any difference)
    static boolean CheckEqualRecurrenceRule(JSONObject rule1, JSONObject rule2) {
        try {
            // Frequencies use 0 daily, 1 weekly, 2 monthly, 3 yearly, as in CreateRecurrenceRules.
            if (rule1.getInt("_frequency") != rule2.getInt("_frequency")) {
                // 頻度の設定が一致しないとき
                // When frequency setting does not match
                return false;
            }

            // A missing _interval on either side throws and the rules are reported as different.
            if (rule1.getInt("_interval") != rule2.getInt("_interval")) {
                // 間隔の値が一致しないとき
                // When the interval value does not match
                return false;
            }

            // Both sides must carry _recurrenceEnd; rules built by CreateRecurrenceRules have it
            // only when the RRULE had UNTIL or COUNT, otherwise this throws and the result is "not
            // equal".
            JSONObject endRule1 = rule1.getJSONObject("_recurrenceEnd");
            JSONObject endRule2 = rule2.getJSONObject("_recurrenceEnd");

            // End dates are compared as "yyyy.MM.dd.HH.mm" strings, so only identical text counts
            // as equal.
            if (!endRule1.getString("_endDate").equals(endRule2.getString("_endDate"))) {
                return false;
            }
            
            // Every list key below must exist on both sides or the catch returns false.
            JSONArray daysOfTheWeek1 = rule1.getJSONArray("_daysOfTheWeek");
            JSONArray daysOfTheWeek2 = rule2.getJSONArray("_daysOfTheWeek");
            
            // A differing count of week days means a different rule.
            if (daysOfTheWeek1.length() != daysOfTheWeek2.length()){
                // 配列の数が一致しない時
                // When the number of arrays does not match
                return false;
            }

            // Days are compared by position, so the same days in another order count as different.
            for (int i = 0; i < daysOfTheWeek1.length(); i++) {
                JSONObject day1 = daysOfTheWeek1.getJSONObject(i);
                JSONObject day2 = daysOfTheWeek2.getJSONObject(i);

                // Day values use 1 for Sunday through 7 for Saturday, as ConvertDayOfTheWeekValue
                // maps them.
                if (day1.getInt("_dayOfTheWeek") != day2.getInt("_dayOfTheWeek")) {
                    return false;
                }

                // Entries created from plain "MO" style parts have no _weekNumber, so this throws
                // and the rules count as different.
                if (day1.getInt("_weekNumber") != day2.getInt("_weekNumber")) {
                    return false;
                }
            }

            // Each remaining list must have the same length and the same values in the same order.
            JSONArray daysOfTheMonth1 = rule1.getJSONArray("_daysOfTheMonth");
            JSONArray daysOfTheMonth2 = rule2.getJSONArray("_daysOfTheMonth");
            
            // CheckEqualIntegerArray skips elements that cannot be read as int instead of failing
            // on them.
            if (! CheckEqualIntegerArray(daysOfTheMonth1, daysOfTheMonth2))
            {
                return false;
            }
            
            // Same positional comparison for the day-of-year lists.
            JSONArray daysOfTheYear1 = rule1.getJSONArray("_daysOfTheYear");
            JSONArray daysOfTheYear2 = rule2.getJSONArray("_daysOfTheYear");
            
            if (! CheckEqualIntegerArray(daysOfTheYear1, daysOfTheYear2))
            {
                return false;
            }
            
            // Months compared by position, as with the other integer lists.
            JSONArray monthsOfTheYear1 = rule1.getJSONArray("_monthsOfTheYear");
            JSONArray monthsOfTheYear2 = rule2.getJSONArray("_monthsOfTheYear");

            if (! CheckEqualIntegerArray(monthsOfTheYear1, monthsOfTheYear2))
            {
                return false;
            }
            
            // Week-of-year lists compared the same way.
            JSONArray weeksOfTheYear1 = rule1.getJSONArray("_weeksOfTheYear");
            JSONArray weeksOfTheYear2 = rule2.getJSONArray("_weeksOfTheYear");
            
            if (! CheckEqualIntegerArray(weeksOfTheYear1, weeksOfTheYear2))
            {
                return false;
            }
            
            // The week start day must match; CreateRecurrenceRules sets it only when the RRULE had
            // WKST.
            if (rule1.getInt("_firstDayOfTheWeek") != rule2.getInt("_firstDayOfTheWeek")) {
                return false;
            }

            // Set positions compared last, in order.
            JSONArray setPositions1 = rule1.getJSONArray("_setPositions");
            JSONArray setPositions2 = rule2.getJSONArray("_setPositions");
            
            if (! CheckEqualIntegerArray(setPositions1, setPositions2))
            {
                return false;
            }

            // Reached only when every field above matched.
            return true;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Reached after any JSON error, which therefore means "not equal".
        return false;
    }
    
    //JSON整数配列の項目チェック
    //JSON integer array item check
    static boolean CheckEqualIntegerArray(JSONArray array1, JSONArray array2)
    {
        // Different lengths always mean the arrays differ.
        if (array1.length() != array2.length())
        {
            return false;
        }

        // Compares index by index; an element that fails to read as int is logged and skipped, not
        // counted as a difference.
        for (int i = 0; i < array1.length(); i++) {
            try {
                if (array1.getInt(i) != array2.getInt(i))
                {
                    return false;
                }
            } catch (JSONException e) {
                // Falls through to the next index after logging.
                e.printStackTrace();
            }
        }
        return true;
    }
    
    //アラームをチェック(差分があればtrue 同じであればfalse)
    //Check alarm (true if any difference, false if same)
    static boolean CheckModifiedAlarms(JSONObject originalJson, JSONObject modifiedJson){
        try {
            // Both alarm arrays must exist; a missing one ends in the catch and reports no change.
            JSONArray jsonArrayOriginalAlarm = originalJson.getJSONArray("_alarms");
            JSONArray jsonArrayModifiedAlarm = modifiedJson.getJSONArray("_alarms"); 

            // Adding or removing an alarm changes the length and counts as a change.
            if (jsonArrayOriginalAlarm.length() != jsonArrayModifiedAlarm.length()) {
                return true;
            }

            // 変更前の各アラームが変更後にも存在するか比較
            // Check that each original alarm also exists in the modified alarms
            for (int i = 0; i < jsonArrayOriginalAlarm.length(); i++) {
                // For equal lengths, each original alarm must have a match by offset somewhere in
                // the modified array; order does not matter.
                JSONObject objOriginalAlarm = jsonArrayOriginalAlarm.getJSONObject(i);
                // The first original offset with no match in the modified list marks the alarms as
                // changed.
                if (!CheckEqualAlarms(objOriginalAlarm, jsonArrayModifiedAlarm)) {
                    return true;
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Returned when every original offset was found, or after a JSON error.
        return false;
    }
    
    //同じ時間のアラームが配列に含まれるか
    //Whether the array contains an alarm with the same time
    static boolean CheckEqualAlarms(JSONObject objAlarm, JSONArray jsonArrayModifiedAlarm) {
        // Linear search over the modified alarms, so the whole check costs the product of the two
        // lengths.
        for (int i = 0; i < jsonArrayModifiedAlarm.length(); i++) {
            try {
                // A modified entry that fails to parse is logged and skipped.
                if (CheckEqualAlarm(objAlarm, jsonArrayModifiedAlarm.getJSONObject(i))) {
                    return true;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // No entry with the same offset was found.
        return false;
    }
    
    //アラームの時間を比較
    //Compare alarm times
    static boolean CheckEqualAlarm(JSONObject objAlarm1, JSONObject objAlarm2){
        try
        {
            // Offsets are negative seconds before the start, as produced by ConvertRelativeOffset.
            double offset1 = objAlarm1.getDouble("_relativeOffset");
            double offset2 = objAlarm2.getDouble("_relativeOffset");
            // Exact double comparison; offsets built by ConvertRelativeOffset are whole multiples
            // of 60 and compare exactly.
            return (offset1 == offset2);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        // A missing or non-numeric offset on either side makes the alarms unequal.
        return false;
    }
    
    /**
     * Example: -600 seconds gives 10 minutes; -90 gives 1, because the cast truncates 1.5 toward
     * zero; a positive offset gives negative minutes.
     */
    static int ConvertMinutes(double offset) {
        // 相対オフセット(秒、負の値)をリマインダーの分数(正の値)に変換
        // Convert the relative offset (seconds, negative) to reminder minutes (positive)
        return (int)(-(offset) / 60.0);
    }
    
    /**
     * Inverse of ConvertMinutes for reminder rows read from the provider.
     */
    double ConvertRelativeOffset(int minutes) {
        // リマインダーの分数が-1(既定値)の場合は10分前とする
        // When the reminder minutes are -1 (default), use 10 minutes before
        if (minutes == -1) {
            // Returns -600.0, the same offset a stored 10-minute reminder yields.
            return -60.0f * 10;
        }
        else {
            // Example: 15 minutes gives -900.0; the float product is widened to double on return.
            return -60.0f * minutes;
        }
    }


    // イベント一覧をログに出力
    // Log the event list
    void GetEvents(){
        // Reads the Events table directly, so each row is one event rather than one occurrence.
        Uri uri = CalendarContract.Events.CONTENT_URI;

        // The calendar id is fixed at 6 and bound through selectionArgs.
        long id = 6;
        String selection = "(calendar_id = ?)";
        String[] selectionArgs = new String[]{ String.valueOf(id) };

        Activity activity = GetCurrentActivity();

        // Uses EVENT_PROJECTION, whose column order the EVENT_PROJECTION_IDX_* constants follow.
        Cursor cur = activity.getContentResolver().query(uri, EVENT_PROJECTION, selection, selectionArgs, null);

        StringBuilder sb = new StringBuilder();
        // The first log line is a header of the column names, each followed by a comma.
        for (String column : EVENT_PROJECTION)
        {
            sb.append(column).append(',');
        }
        // Debug-level output under the "Unity" tag.
        Log.d(Tag, sb.toString());
        // One comma-separated log line per event, in the same column order as the header.
        while (cur.moveToNext()) {
            // Get the field values
            long eventID = cur.getLong(EVENT_PROJECTION_IDX_ID);
            // Columns are read by the EVENT_PROJECTION_IDX_* positions.
            long calendarID = cur.getLong(EVENT_PROJECTION_IDX_CALENDAR_ID);
            String title = cur.getString(EVENT_PROJECTION_IDX_TITLE);
            String description = cur.getString(EVENT_PROJECTION_IDX_DESCRIPTION);
            String eventLocation = cur.getString(EVENT_PROJECTION_IDX_EVENT_LOCATION);
            long dtstart = cur.getLong(EVENT_PROJECTION_IDX_DTSTART);
            long dtend = cur.getLong(EVENT_PROJECTION_IDX_DTEND);
            String duration = cur.getString(EVENT_PROJECTION_IDX_DURATION);
            int allDay = cur.getInt(EVENT_PROJECTION_IDX_ALL_DAY);
            String rrule = cur.getString(EVENT_PROJECTION_IDX_RRULE);

            StringBuilder sbe = new StringBuilder();
            sbe.append(eventID).append(',');
            sbe.append(calendarID).append(',');
            sbe.append(title).append(',');
            sbe.append(description).append(',');
            sbe.append(eventLocation).append(',');
            sbe.append(dtstart).append(',');
            sbe.append(dtend).append(',');
            sbe.append(duration).append(',');
            sbe.append(allDay).append(',');
            sbe.append(rrule).append(',');
            // Null strings are printed as the text "null" by StringBuilder.
            Log.d(Tag, sbe.toString());
        }
        cur.close();
    }

    /**
     * Builds the "_alarms" array for one event from its reminder rows.
     */
    JSONArray CreateAlarms(long eventId){
        Uri uri = CalendarContract.Reminders.CONTENT_URI;
        // SQLite accepts "==" as equality; the event id is bound as a string argument.
        String selection = "(" + CalendarContract.Reminders.EVENT_ID + " == ?" + ")";
        String[] projection = {CalendarContract.Reminders.MINUTES};
        String[] selectionArgs = {Long.toString(eventId)};

        // Only the MINUTES column is fetched, so the cursor has a single column at index 0.
        Cursor cursor =  GetCurrentActivity().getContentResolver().query(uri, projection, selection, selectionArgs, null);

        var jsonArray = new JSONArray();

        while (cursor.moveToNext())
        {
            // Minutes before the start; the provider uses -1 for its default, which
            // ConvertRelativeOffset maps to 10 minutes.
            int offsetValue = cursor.getInt(0);
            var alarmObj = new JSONObject();
            try {
                // Example: a stored 10 gives {"_relativeOffset": -600.0}.
                alarmObj.put("_relativeOffset",  ConvertRelativeOffset(offsetValue));
            } catch (JSONException e) {
                e.printStackTrace();
                // A JSON failure returns null for the whole array, and the event's "_alarms" is
                // then written as null.
                cursor.close();
                return null;
            }
            jsonArray.put(alarmObj);
        }
        cursor.close();
        // Empty array when the event has no reminders.
        return  jsonArray;
    }

    // アラームを登録する
    // Register alarms
    void AddAlarms(JSONArray alarmArray, long insertedID)
    {
        // Each alarm is inserted as its own reminder row for the given event.
        ContentResolver cr = GetCurrentActivity().getContentResolver();

        // Elements are processed in order, so a failure leaves the earlier reminders inserted.
        for (int i = 0; i < alarmArray.length(); i++) {
            try {
                JSONObject obj = alarmArray.getJSONObject(i);
                
                ContentValues values = new ContentValues();

                // 何分前に通知するかを設定
                // Set how many minutes before notification
                values.put(CalendarContract.Reminders.MINUTES, ConvertMinutes(obj.getDouble("_relativeOffset")));
                //eventIdを入れる
                //put event id
                values.put(CalendarContract.Reminders.EVENT_ID, insertedID);
                //通知方法
                //notification method
                values.put(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_ALERT);

                // One insert per alarm; there is no duplicate check, which is why
                // SaveModifiedEvent deletes the old reminders first.
                cr.insert(CalendarContract.Reminders.CONTENT_URI, values);
            } catch (JSONException e) {
                e.printStackTrace();
                // The first malformed alarm stops the loop; remaining alarms are not added.
                break;
            }
        }
    }

    void DeleteAllAlarms(long eventId)
    {
        // 設定したeventIDのアラームを取得し、_id を使って削除する
        // Get the alarms of the eventID and delete them by _id
      String[] projection = {CalendarContract.Reminders._ID};
      // Reminders.query selects the reminder rows of one event, returning only their _ID column
      // here.
      Cursor cursor = CalendarContract.Reminders.query(GetCurrentActivity().getContentResolver(), eventId, projection);

      // Each reminder is deleted by its own row URI, one delete per row.
      while (cursor.moveToNext())
      {
              DeleteAlarm(cursor.getLong(0));
      }

      // The cursor is closed once all rows have been processed.
      cursor.close();
    }

    /**
     * Removes a single reminder row by its _ID.
     */
    void DeleteAlarm(long alarmId)
    {
        // Builds the row URI for the reminder id.
        Uri deleteUri = ContentUris.withAppendedId(CalendarContract.Reminders.CONTENT_URI, alarmId);
        GetCurrentActivity().getContentResolver().delete(deleteUri, null, null);
    }


      // RRULE形式からrule JSON Object
      // RRULE format to rule JSON Object
    JSONArray CreateRecurrenceRules(String rrule) {
        // Returns an empty array for events without RRULE, or whose FREQ is not one of the four
        // handled values.
        var jsonRulesArray = new JSONArray();

        // rule の配列作成処理
        // Rule array creation process
        if (rrule == null) {
            // A null rule means a single, non-repeating event.
            return jsonRulesArray;
        }

        // RRULE parts are separated by ";", e.g. "FREQ=MONTHLY;INTERVAL=2;BYDAY=2TU".
        String[] ruleParts = rrule.split(";");
        // 0: DAILY, 1: WEEKLY, 2: MONTHLY, 3: YEARLY
        int frequencyType = -1;

        // The first pass finds only FREQ, so the rule object is made only once the frequency is
        // known, whatever order the parts come in.
        for (int i = 0; i < ruleParts.length; i++){
            String ruleStr = ruleParts[i];

            // Values outside DAILY, WEEKLY, MONTHLY and YEARLY leave frequencyType at -1 and no
            // rule is produced.
            if (ruleStr.startsWith("FREQ=")) {
                String freqStr = ruleStr.substring("FREQ=".length());
                // Mapping: DAILY 0, WEEKLY 1, MONTHLY 2, YEARLY 3, matching the table in
                // CreateRRULE_Frequency.
                switch (freqStr) {
                    case "DAILY":
                        frequencyType = 0;
                        break;
                    case "WEEKLY":
                        frequencyType = 1;
                        break;
                    case "MONTHLY":
                        frequencyType = 2;
                        break;
                    case "YEARLY":
                        frequencyType = 3;
                        break;
                }
            }
        }

        // rule作成
		// create rule
		if (frequencyType != -1){
		    // One rule object per RRULE; the array only ever holds zero or one entry.
		    var jsonRule = new JSONObject();

           try {
				jsonRule.put("_frequency", frequencyType);

                // Second pass maps the known parts to JSON keys; parts such as BYWEEKNO are
                // skipped. BYSETPOS, written after BYDAY, is the first day's week number.
                for (int i = 0; i < ruleParts.length; i++){
                    String ruleStr = ruleParts[i];

                    if (ruleStr.startsWith("INTERVAL="))
                    {
                        // A non-numeric INTERVAL throws NumberFormatException, which the
                        // JSONException handler does not catch.
                        int interval = Integer.parseInt(ruleStr.substring("INTERVAL=".length()));
                        jsonRule.put("_interval", interval);
                    }
                    else if (ruleStr.startsWith("UNTIL="))
                    {
                        // UNTIL becomes {"_endDate": "yyyy.MM.dd.23.59", "_occurrenceCount": 0}.
                        JSONObject recurrenceEnd = CreateRecurrenceEndUntil(ruleStr);
                        jsonRule.put("_recurrenceEnd", recurrenceEnd);
                    }
                    else if (ruleStr.startsWith("COUNT="))
                    {
                        // COUNT becomes {"_endDate": "", "_occurrenceCount": n}.
                        var recurrenceEnd = new JSONObject();
                        recurrenceEnd.put("_endDate", "");
                        recurrenceEnd.put("_occurrenceCount", Integer.parseInt(ruleStr.substring("COUNT=".length())));
                        jsonRule.put("_recurrenceEnd", recurrenceEnd);
                    }
                    else if (ruleStr.startsWith("BYDAY="))
                    {
                        // Example: "BYDAY=2TU" gives [{"_dayOfTheWeek": 3, "_weekNumber": 2}].
                        JSONArray jsonArrayDayOfTheWeek = CreateDaysOfTheWeek(ruleStr);
                        jsonRule.put("_daysOfTheWeek", jsonArrayDayOfTheWeek);
                    }
                    else if (ruleStr.startsWith("BYSETPOS=") && jsonRule.has("_daysOfTheWeek"))
                    {
                        // Example: "BYDAY=TU;BYSETPOS=2" gives [{"_dayOfTheWeek": 3, "_weekNumber": 2}].
                        int weekNumber = Integer.parseInt(ruleStr.substring("BYSETPOS=".length()));
                        jsonRule.getJSONArray("_daysOfTheWeek").getJSONObject(0).put("_weekNumber", weekNumber);
                    }
                    else if (ruleStr.startsWith("BYMONTHDAY="))
                    {
                        // Example: "BYMONTHDAY=1,15" gives [1, 15].
                        String strArrayInput = ruleStr.substring("BYMONTHDAY=".length());
                        JSONArray jsonArrayIntegers = CreateIntegerArray(strArrayInput);
                        jsonRule.put("_daysOfTheMonth", jsonArrayIntegers);
                    }
                    else if (ruleStr.startsWith("BYMONTH="))
                    {
                        // "BYMONTHDAY=" does not start with "BYMONTH=", so the two branches never
                        // both match one part.
                        String strArrayInput = ruleStr.substring("BYMONTH=".length());
                        JSONArray jsonArrayMonth = CreateIntegerArray(strArrayInput);
                        jsonRule.put("_monthsOfTheYear", jsonArrayMonth);
                    }
                    else if (ruleStr.startsWith("WKST="))
                    {
                        // WKST uses the same 1 to 7 day numbering as BYDAY.
                        String strWkst = ruleStr.substring("WKST=".length());
                        int valueWkst = ConvertDayOfTheWeekValue(strWkst);
                        jsonRule.put("_firstDayOfTheWeek", valueWkst);
                    }
                }

                // RRULE treats a missing INTERVAL as 1, and the same default is stored so
                // CreateRecurrenceRule and the comparisons can always read _interval.
                if (!jsonRule.has("_interval")){ // 無い場合は設定
                    jsonRule.put("_interval", 1 ); 
                }

			   // Added only after every part was processed without a JSON error.
			   jsonRulesArray.put(jsonRule);
			   
			} catch (JSONException e) {
				e.printStackTrace();
            }
		}
		
        // Example: "FREQ=MONTHLY;INTERVAL=2;BYDAY=2TU" gives one rule with _frequency 2, _interval
        // 2 and the day list above.
        return jsonRulesArray;
    }

    // ====================================================================================================
    // rule JSON Object → RRULE形式の文字列へ変換
    // Convert rule JSON Object → RRULE format string
    // ====================================================================================================
    static String CreateRecurrenceRule(JSONObject ruleObj) {
        // Null is returned for a null rule or any JSON error.
        String strRecurrence = null;

        // Logs under the literal "Unity" tag, the same value as Tag.
        if (ruleObj == null){
            Log.e("Unity","rule_json is null");
            return strRecurrence;
        }

        try{
            var rrule = new StringBuilder();

            // _frequency and _interval are required; a missing one throws and null is returned.
            int frequency = ruleObj.getInt("_frequency");
            // Writes "FREQ=DAILY" through "FREQ=YEARLY" for 0 to 3.
            rrule.append(CreateRRULE_Frequency(frequency));
            // The interval is always written, even when it is 1.
            rrule.append(String.format(";" + "INTERVAL=%d", ruleObj.getInt("_interval")));

            // The end is optional; without it the RRULE has no UNTIL or COUNT.
            if (ruleObj.has("_recurrenceEnd")){
                JSONObject jsonRecEnd = ruleObj.getJSONObject("_recurrenceEnd");
                // An occurrence count above 0 gives ";COUNT=n". Otherwise CreateRRULE_Until returns
                // ";UNTIL=yyyyMMdd", or an empty string for a malformed date.
                if (jsonRecEnd.optInt("_occurrenceCount") > 0) {
                    rrule.append(";COUNT=").append(jsonRecEnd.getInt("_occurrenceCount"));
                } else {
                    rrule.append(CreateRRULE_Until(jsonRecEnd.getString("_endDate")));
                }
            }

            // 2 = MONTHLY
            if( frequency == 2 && ruleObj.has("_daysOfTheWeek"))
            {
                // The monthly day, such as ";BYDAY=TU;BYSETPOS=2".
                JSONArray jsonDaysOfWeeks = ruleObj.getJSONArray("_daysOfTheWeek");
                rrule.append(CreateRRULE_Byday(jsonDaysOfWeeks));
            }
            // 1 = WEEKLY: every listed day, such as ";BYDAY=MO,WE".
            if (frequency == 1 && ruleObj.has("_daysOfTheWeek"))
            {
                JSONArray jsonDaysOfWeeks = ruleObj.getJSONArray("_daysOfTheWeek");
                for (int i = 0; i < jsonDaysOfWeeks.length(); i++) {
                    rrule.append(i == 0 ? ";BYDAY=" : ",").append(ConvertDayOfTheWeekValue(jsonDaysOfWeeks.getJSONObject(i).getInt("_dayOfTheWeek")));
                }
            }
            // Days of the month, such as ";BYMONTHDAY=1,15".
            JSONArray jsonDaysOfTheMonth = ruleObj.optJSONArray("_daysOfTheMonth");
            if (jsonDaysOfTheMonth != null && 0 < jsonDaysOfTheMonth.length())
            {
                rrule.append(";BYMONTHDAY=").append(jsonDaysOfTheMonth.join(","));
            }

            // Example: monthly, interval 1, end "2021.03.31.23.59" and days [{3, 2}] give
            // "FREQ=MONTHLY;INTERVAL=1;UNTIL=20210331;BYDAY=TU;BYSETPOS=2".
            strRecurrence = rrule.toString();

        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Either the built rule or null.
        return strRecurrence;
    }

    /**
     * Maps 0 to 3 onto the RRULE FREQ values by array index.
     */
    static String CreateRRULE_Frequency(int frequency) {
        String freqString = null;

        String[] frequencyNames = new String[]{"DAILY","WEEKLY","MONTHLY","YEARLY"};

        // Only 0 to 3 are valid; anything else is logged and null is returned.
        if( 0 <= frequency && frequency < 4)
        {
          String freq = frequencyNames[frequency];
          freqString = String.format("FREQ=%s", freq);
        }
        else
        {
          Log.e("Unity","invalid frequency:" + frequency);
        }
        // "FREQ=" plus the name, or null for out-of-range input.
        return freqString;
    }

    /**
     * Turns a "yyyy.MM.dd.HH.mm" end date into the ";UNTIL=" part, keeping the date only.
     */
    static String CreateRRULE_Until(String endAt) {
        StringBuilder untilRRule = new StringBuilder();
        String[] endDate = endAt.split("\\.");
        // Any other number of parts gives an empty string, so no UNTIL is written.
        if(endDate.length == 5)
        {
            // Example: "2021.03.31.23.59" gives ";UNTIL=20210331"; the parts are joined as given,
            // so they must already be zero-padded, as CreateDateString makes them.
            untilRRule.append(String.format(";" + "UNTIL=%s%s%s", endDate[0],endDate[1],endDate[2] ));
        }
        return untilRRule.toString();
    }

    /**
     * Only the first day entry is turned into RRULE text.
     */
    static String CreateRRULE_Byday(JSONArray jsonDaysOfWeeks) {
        StringBuilder byDayBuilder  = new StringBuilder();

        // An empty list gives an empty string, so no BYDAY is written.
        if( 0 <jsonDaysOfWeeks.length())
        {
            try {
                // The first entry must have both _dayOfTheWeek and _weekNumber; if either is
                // missing, nothing is appended.
                JSONObject obj = jsonDaysOfWeeks.getJSONObject(0);
                int dayOfTheWeek = obj.getInt("_dayOfTheWeek");
                int weekNumber = obj.getInt("_weekNumber");
                String dayString = ConvertDayOfTheWeekValue(dayOfTheWeek);
                // Example: day 3 and week 2 give ";BYDAY=TU;BYSETPOS=2"; the week number goes into
                // BYSETPOS, not into a BYDAY prefix.
                byDayBuilder.append(String.format( ";" + "BYDAY=%s" + ";" + "BYSETPOS=%d", dayString, weekNumber));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Empty when nothing could be built.
        return byDayBuilder.toString();
    }

    /**
     * Parses a comma-separated list of integers, such as "1,15" or "-1".
     */
    static JSONArray CreateIntegerArray(String strNum){
        // Any non-integer part throws NumberFormatException, which is not caught here.
        String[] s = strNum.split(",");
        var jsonArray = new JSONArray();
        for( int i = 0; i < s.length; i++ )
        {
            jsonArray.put(Integer.parseInt(s[i]));
        }
        return jsonArray;
    }

    /**
     * Parses a "BYDAY=" part into day objects, one per comma-separated entry.
     */
    static JSONArray CreateDaysOfTheWeek(String strByDay){
        var jsonArray = new JSONArray();
        // The "BYDAY=" prefix is cut off before splitting.
        String byDay =  strByDay.substring("BYDAY=".length());
        String[] s = byDay.split(",");

        for( int i = 0; i < s.length; i++ )
        {
            String dayOfWeekStr = s[i];
            var obj = new JSONObject();
            try {
                // Entries longer than two characters carry a week number before the two-letter
                // day.
                if(dayOfWeekStr.length() > 2)
                {
                    // The last two characters are the day code; everything before them is the week
                    // number.
                    int charIndex = dayOfWeekStr.length() - 2;
                    String dayCode = dayOfWeekStr.substring(charIndex);
                    int dayOfTheWeekValue = ConvertDayOfTheWeekValue(dayCode);
                    obj.put("_dayOfTheWeek", dayOfTheWeekValue );
                    String weekNumber = dayOfWeekStr.substring(0, charIndex);
                    // Example: "2TU" gives week 2, and "-1FR" gives week -1 with day 6.
                    obj.put("_weekNumber", Integer.parseInt(weekNumber) );
                }
                else
                {
                    // Plain entries like "MO" give only _dayOfTheWeek, here 2, with no _weekNumber
                    // key.
                    int dayOfTheWeekValue = ConvertDayOfTheWeekValue(dayOfWeekStr);
                    obj.put("_dayOfTheWeek", dayOfTheWeekValue );
                }
                jsonArray.put(obj);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return jsonArray;
    }

    /**
     * Maps RRULE day codes to 1 (SU) through 7 (SA), the same numbers as the Calendar day-of-week
     * constants.
     */
    static int ConvertDayOfTheWeekValue(String dayOfTheWeek){
        int value = 0;

        switch (dayOfTheWeek) {
            case "SU":
                value = 1;
                break;
            case "MO":
                value = 2;
                break;
            case "TU":
                value = 3;
                break;
            case "WE":
                value = 4;
                break;
            case "TH":
                value = 5;
                break;
            case "FR":
                value = 6;
                break;
            case "SA":
                value = 7;
                break;
        }
        // Unknown codes give 0.
        return value;
    }

    /**
     * Inverse mapping from 1 to 7 onto "SU" to "SA".
     */
    static String ConvertDayOfTheWeekValue(int value){
        String dayOfTheWeek = "";

        switch (value) {
            case 1:
                dayOfTheWeek = "SU";
                break;
            case 2:
                dayOfTheWeek = "MO";
                break;
            case 3:
                dayOfTheWeek = "TU";
                break;
            case 4:
                dayOfTheWeek = "WE";
                break;
            case 5:
                dayOfTheWeek = "TH";
                break;
            case 6:
                dayOfTheWeek = "FR";
                break;
            case 7:
                dayOfTheWeek = "SA";
                break;
        }
        // Values outside 1 to 7 give an empty string.
        return dayOfTheWeek;
    }

    /**
     * Turns an "UNTIL=" part into the end-date object used in the JSON rule.
     */
    static JSONObject CreateRecurrenceEndUntil(String rrule) {
        var recEnd = new JSONObject();
        try {
            // Takes the eight characters after "UNTIL=", so "UNTIL=20210331T145959Z" gives
            // "20210331"; a shorter value throws StringIndexOutOfBoundsException, which is not
            // caught.
            String until = rrule.substring("UNTIL=".length(), "UNTIL=".length() + 8);
            // Always ends at 23:59, so the time in UNTIL is dropped: "20210331" gives
            // "2021.03.31.23.59".
            String endDate = String.format("%s.%s.%s.23.59",until.substring(0,4), until.substring(4,6), until.substring(6,8));
            recEnd.put("_endDate", endDate);
            // The occurrence count is 0 here, since the end is given by date.
            recEnd.put("_occurrenceCount", 0 );
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return recEnd;
    }

    // ====================================================================================================
    // 指定した年月日の日付文字列を取得する
    // Get the date character string of the date specified
    // ====================================================================================================

    //例：1月26日(火)
    public String GetDateStringMMMdEEE(int year, int month, int day)
    {
      // All these helpers take a 1-based month and format in the device locale through
      // GetDateStringCore.
      return GetDateStringCore(year, month, day, DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_ABBREV_WEEKDAY | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_WEEKDAY);
    }

    //例：1月26日 火曜日
    public String GetDateStringMMMdEEEE(int year, int month, int day)
    {
       return GetDateStringCore(year, month, day, DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_WEEKDAY);
    }

    //例：2021年1月26日(火)
    public String GetDateStringyyyyMMddEEE(int year, int month, int day)
    {
      // FORMAT_ABBREV_ALL shortens both month and weekday names.
      return GetDateStringCore(year, month, day, DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_WEEKDAY);
    }

    //例：1月26日
    public String GetDateStringMMMMd(int year, int month, int day)
    {
        return GetDateStringCore(year, month, day, DateUtils.FORMAT_SHOW_DATE);
    }

    //例：2021年1月26日
    public String GetDateStringyyyyMMMd(int year, int month, int day)
    {
      return GetDateStringCore(year, month, day, DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR);
    }

    //例：d
    public String GetDateStringd(int year, int month, int day)
    {
     // The day number as plain text, with no locale formatting; year and month are not used.
     return Integer.toString(day);
    }

    //例：M月D日
    public String GetDateStringMMMd(int year, int month, int day)
    {
       return GetDateStringCore(year, month, day, DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_DATE);
    }

    //例：火曜日
    public String GetDateStringEEEE(int year, int month, int day)
    {
       // Weekday only, in the device locale.
       return GetDateStringCore(year, month, day, DateUtils.FORMAT_SHOW_WEEKDAY);
    }

    //例：2021年1月
    public String GetDateStringyyyyMMM(int year, int month, int day)
    {
       // FORMAT_NO_MONTH_DAY leaves out the day, so only month and year appear.
       return GetDateStringCore(year, month, day, DateUtils.FORMAT_NO_MONTH_DAY | DateUtils.FORMAT_SHOW_YEAR);
    }

    //日付文字列取得のコア処理
    // getting date string core processing
    String GetDateStringCore(int year, int month, int day, int flags)
    {
        // Time of day comes from the current clock, because only the date fields are set below.
        Calendar startDate = GregorianCalendar.getInstance();
        // Month is turned 0-based; out-of-range days roll over, e.g. day 32 of January becomes
        // February 1.
        startDate.set(year, month-1, day);
        var timeMillis = startDate.getTimeInMillis();

        // For Android Format
        return DateUtils.formatDateTime(GetCurrentActivity(), timeMillis, flags);
    }

    // 曜日文字列の取得 Java ver
    // Acquisition of the day of the week string Java ver
    public static String GetLocalizedDayOfWeekString(int dayOfWeek, boolean isShortString)
    {
      // DateFormatSymbols weekday arrays are indexed by Calendar day constants 1 (Sunday) to 7
      // (Saturday) with index 0 empty, so dayOfWeek is used directly as the index.
      if (dayOfWeek == 1) // EK_Calendar.Day.Sunday:
        return isShortString ? new DateFormatSymbols().getShortWeekdays()[1] : new DateFormatSymbols().getWeekdays()[1];
      else if (dayOfWeek == 2) // EK_Calendar.Day.Monday:
        return isShortString ? new DateFormatSymbols().getShortWeekdays()[2] : new DateFormatSymbols().getWeekdays()[2];
      else if (dayOfWeek == 3) // EK_Calendar.Day.Tuesday:
        return isShortString ? new DateFormatSymbols().getShortWeekdays()[3] : new DateFormatSymbols().getWeekdays()[3];
      else if (dayOfWeek == 4) // EK_Calendar.Day.Wednesday:
        return isShortString ? new DateFormatSymbols().getShortWeekdays()[4] : new DateFormatSymbols().getWeekdays()[4];
      else if (dayOfWeek == 5) // EK_Calendar.Day.Thursday:
        return isShortString ? new DateFormatSymbols().getShortWeekdays()[5] : new DateFormatSymbols().getWeekdays()[5];
      else if (dayOfWeek == 6) // EK_Calendar.Day.Friday:
        return isShortString ? new DateFormatSymbols().getShortWeekdays()[6] : new DateFormatSymbols().getWeekdays()[6];
      else if (dayOfWeek == 7) // EK_Calendar.Day.Saturday:
        return isShortString ? new DateFormatSymbols().getShortWeekdays()[7] : new DateFormatSymbols().getWeekdays()[7];

      // Values outside 1 to 7 give the literal text "null", not a null reference.
      return "null";
    }

    // 指定した年月日の曜日の値(EK_Calendar.Day、1～7)を取得
    //Get the value of the day of the week (EK_Calendar.Day, 1 to 7) of the specified date
    public static int GetWeekdayValue(int year, int month, int day)
    {
        // Uses the device zone and calendar; the month argument is 1-based.
        Calendar cal = GregorianCalendar.getInstance();
        cal.set(year, month-1, day);

        // Returns 1 for Sunday through 7 for Saturday, the same numbering the RRULE day helpers
        // use.
        return cal.get(Calendar.DAY_OF_WEEK);
    }


    // ====================================================================================================
    // ローカライズされた月名の取得
    // Get localized month name
    // ====================================================================================================
    public static String GetLocalizedMonthSymbol(int month)
    {
        // Months are 1-based here; getMonths is 0-based, so January is index 0.
        if (1 <= month && month <= 12)
        {
            // 1月のときは0, 2月のときは1...というように1少ない
            // 0 for January, 1 for February ...
            return new DateFormatSymbols().getMonths()[month-1];
        }

        // Out-of-range input gives the literal text "null".
        return "null";
    }

    // ====================================================================================================
    // ユーティリティメソッド
    // utility method
    // ====================================================================================================
    Activity GetCurrentActivity()
    {
        // Every provider, dialog and activity call in this class goes through this static field,
        // so they all need a current activity to be set.
        return UnityPlayer.currentActivity;
    }

    // ====================================================================================================
    // int→RGBA
    // color
    // ====================================================================================================
    static JSONObject CreateCalendarColor(int colorInteger)
    {
        // Splits a packed ARGB int into four channels between 0 and 1.
        var color = new JSONObject();
        try {
            // %08X pads to eight hex digits, and negative ints print as their unsigned bits, e.g.
            // 0xFF3366CC prints "FF3366CC".
            String hexColor = String.format("%08X", colorInteger);
            // hex color
            color.put("a", ConvertColorValue(hexColor.substring(0, 2)));
            // Pairs of digits give alpha, red, green and blue in that order, e.g. "33" gives 0.2.
            color.put("r", ConvertColorValue(hexColor.substring(2, 4)));
            color.put("g", ConvertColorValue(hexColor.substring(4, 6)));
            color.put("b", ConvertColorValue(hexColor.substring(6, 8)));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return color;
    }

    /**
     * Month is 1-based; seconds and milliseconds keep the current clock values because only five
     * fields are set.
     */
    static long CreateTimeInMillis(int Y, int M, int D, int h, int m){
      Calendar cal = GregorianCalendar.getInstance();
      // Example: (2021, 1, 26, 23, 59) sets January 26 2021 23:59 in the device zone.
      cal.set(Y, M-1, D, h, m);

      return cal.getTimeInMillis();
    }


    /**
     * Converts epoch milliseconds to a device-local "yyyy.MM.dd.HH.mm" string, dropping seconds.
     */
    static String CreateDateString(long dateTime)
    {
        Calendar eventDate = GregorianCalendar.getInstance();
        // Uses the default zone, so the same instant gives different strings on devices in other
        // zones.
        eventDate.setTimeInMillis(dateTime);

        // 開始、終了日付文字列の作成
        // Create start and end date character strings
        String date = CreateDateString(eventDate.get(Calendar.YEAR),
          eventDate.get(Calendar.MONTH) + 1, //Jan = 0 を加味
          (eventDate.get(Calendar.DAY_OF_MONTH)),
          eventDate.get(Calendar.HOUR_OF_DAY),
          eventDate.get(Calendar.MINUTE));
        return date;
    }

    // 日付文字列の作成
    // Create date string
    static String CreateDateString(int year, int month, int day, int hour, int minutes)
    {
        // Example: (2021, 1, 26, 9, 5) gives "2021.01.26.09.05"; every part is zero-padded and the
        // month stays 1-based.
        return String.format("%04d.%02d.%02d.%02d.%02d", year, month, day, hour, minutes);
    }

    /**
     * Reverse of CreateDateString: reads a "yyyy.MM.dd.HH.mm" string as device-local time.
     */
    static long CreateTimeInMillisFromString(String strDateString){
        String[] s = strDateString.split("\\.");
        long dateTime = 0;
        // Exactly five parts are required; anything else gives 0 and an error log.
        if(s.length == 5)
        {
          int year = Integer.parseInt(s[0]);
          int month = Integer.parseInt(s[1]);
          int day = Integer.parseInt(s[2]);
          int hour = Integer.parseInt(s[3]);
          int minutes = Integer.parseInt(s[4]);
          // A fresh instance each call, cleared so its seconds and milliseconds are zero.
          Calendar start = GregorianCalendar.getInstance();
          start.clear();
          // Month is turned 0-based; non-numeric parts throw NumberFormatException to the caller.
          start.set(year, month-1, day, hour, minutes);
          dateTime = start.getTimeInMillis();
        }
        else
        {
          // The offending string is logged, and 0 (the epoch) is returned.
          Log.e(Tag, "invalid date string:" + strDateString);
        }
        return dateTime;
    }

    /**
     * Converts a two-digit hex string to a channel value between 0 and 1.
     */
    static float ConvertColorValue(String strHex)
    {
        // Example: "CC" is 204, and 204 / 255 = 0.8; "FF" gives 1.0.
        return Integer.parseInt(strHex,16) / 255.0f;
    }
}
