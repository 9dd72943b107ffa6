/*
 * Supplies the widget's list rows: one row for each of the next seven days, starting today. The
 * factory parses the shared JSON from "SHIFTAR_Pref" in onDataSetChanged. getViewAt checks premium
 * status, looks up the entry whose tick date falls on today plus the position, and builds a row
 * from it. A row shows the date, the holiday name, up to two events and a "+N" count for the rest.
 * Event views are found by name at runtime ("title0", "memo1", and so on), so the row layout must
 * define them.
 */
package com.welvania.LeaderBike;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SHIFTARWidgetService extends RemoteViewsService
{
  @Override
  public RemoteViewsFactory onGetViewFactory(Intent intent)
  {
    // The application context lets the factory outlive the request; it is used for preferences,
    // resources and date formatting.
    return new SHIFTARWidgetFactory(getApplicationContext());
  }

  private class SHIFTARWidgetFactory implements RemoteViewsService.RemoteViewsFactory
  {
    static final String TAG = "SHIFTARWidgetFactory";

    static final String SHARED_PREF_NAME = "SHIFTAR_Pref";
    static final String SHARED_DATA_KEY = "WidgetData";

    Context m_Context;
    /**
     * Stays null until a load parses; an empty preference keeps the previous value, and a JSON
     * error leaves the previous value untouched.
     */
    JSONObject m_MasterData;

    static final String TEXT_COLOR_WEEKDAY = "#444444";
    static final String TEXT_COLOR_SATURDAY = "#0049B1";
    static final String TEXT_COLOR_SUNDAY = "#D21400";

    /**
     * Number of event slots in the row layout (item0 and item1); any further events are only
     * counted.
     */
    static final int ITEM_NUM_MAX = 2;

    /**
     * Ticks are 100-nanosecond units counted from a base where this value marks the Unix epoch.
     */
    static final long TICKS_AT_EPOCH = 621355968000000000L;
    static final long TICKS_PER_MILLISECOND = 10000L;

    public SHIFTARWidgetFactory(Context context)
    {
      m_Context = context;
    }

    @Override
    public void onCreate()
    {
    }

    @Override
    public void onDataSetChanged()
    {
      // Runs on each notifyAppWidgetViewDataChanged and before the first getViewAt, so rows always
      // read the latest stored JSON.
      loadMasterData();
    }

    @Override
    public void onDestroy()
    {
    }

    @Override
    public int getCount()
    {
      // one row per day, starting today
      return 7;
    }

    /**
     * Returns null for a position when there is no data, the user is not premium, no entry matches
     * that day, or building the row throws a JSONException.
     */
    @Override
    public RemoteViews getViewAt(int position)
    {
      // null check
      if(m_MasterData == null) {
        return null;
      }

      // premium
      if(!isPremiumMembership(m_MasterData)) {
        return null;
      }

      // data
      JSONObject widgetDisplayData = getWidgetDataWithTodayOffset(position);
      if(widgetDisplayData == null) {
        return null;
      }

      // create
      RemoteViews row = null;
      // createRow throws on the first missing JSON field, so a row is either built in full or
      // returned as null.
      try {
        row = createRow(widgetDisplayData);
      } catch (JSONException e) {
        e.printStackTrace();
      }

      return row;
    }

    @Override
    public RemoteViews getLoadingView()
    {
      // Null makes the host use its default loading view.
      return null;
    }

    @Override
    public int getViewTypeCount()
    {
      return 1;
    }

    @Override
    public long getItemId(int position)
    {
      // Positions are day offsets from today, so the id for a position stays the same across
      // reloads.
      return position;
    }

    @Override
    public boolean hasStableIds()
    {
      return true;
    }

    /**
     * Linear scan returning the first entry whose date, converted to the device's time zone,
     * equals today plus offset days. Calendar.add rolls months and years, so 30 December plus 3
     * days gives 2 January.
     */
    private JSONObject getWidgetDataWithTodayOffset(int offset) {
      JSONObject widgetData = null;
      try {
        // Throws JSONException when "m_WidgetDisplayDatas" is absent, which returns null.
        JSONArray widgetDisplayDataList = m_MasterData.getJSONArray("m_WidgetDisplayDatas");

        // convert today's offset days after
        Calendar todayWithOffset = Calendar.getInstance();
        todayWithOffset.add(Calendar.DATE, offset);
        int year = todayWithOffset.get(Calendar.YEAR);
        int month = todayWithOffset.get(Calendar.MONTH);
        int day = todayWithOffset.get(Calendar.DAY_OF_MONTH);

        for (int i = 0; i < widgetDisplayDataList.length(); i++) {
          widgetData = widgetDisplayDataList.getJSONObject(i);
          final long dateTicks = widgetData.getLong("m_DateTicks");

          // convert ticks to date time
          Date utcDate = convertTicksToDate(dateTicks);
          // Calendar.getInstance uses the default time zone, so both dates are compared as local
          // calendar days, not UTC days.
          Calendar utcCal = Calendar.getInstance();
          utcCal.setTime(utcDate);
          int y = utcCal.get(Calendar.YEAR);
          int m = utcCal.get(Calendar.MONTH);
          int d = utcCal.get(Calendar.DAY_OF_MONTH);

          // if the offset desired date is exist, return the widgetData
          if ((year == y) && (month == m) && (day == d)) {
            return widgetData;
          }
        }
      } catch (JSONException e) {
        e.printStackTrace();
        return null;
      }

      return null;
    }

    /**
     * Reads the same preference key the provider uses; the Unity side is expected to have written
     * the JSON before the widget refreshes.
     */
    private void loadMasterData()
    {
      // load shared data with Unity.
      SharedPreferences data = m_Context.getSharedPreferences(SHARED_PREF_NAME, m_Context.MODE_PRIVATE);
      String jsonString = data.getString(SHARED_DATA_KEY, "");
      if((jsonString == null) || jsonString.isEmpty()) {
        Log.d(TAG, "setup: shared data not found.");
        return;
      }

      // convert data to jsonObject
      try {
        m_MasterData = new JSONObject(jsonString);
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }

    /**
     * Unlike the provider's check, a missing key here means not premium, and only an empty message
     * counts as premium.
     */
    private boolean isPremiumMembership(JSONObject masterData) {
      String guideMessage = null;
      try {
        guideMessage = masterData.getString("m_PremiumGuideMessage");
      } catch (JSONException e) {
        e.printStackTrace();
        return false;
      }

      return (guideMessage != null) ? (guideMessage.isEmpty()) : (true);
    }

    /**
     * Builds one day's row; every JSON field read here and in the item loop must be present, or a
     * JSONException aborts the row.
     */
    RemoteViews createRow(JSONObject widgetDisplayData) throws JSONException
    {
      // layout
      RemoteViews row = new RemoteViews(getPackageName(), R.layout.shiftarwidget_row);

      // get dataset
      final JSONArray items = widgetDisplayData.getJSONArray("m_Items");
      final int items_length = items.length();
      // For example, 5 items give 5 - 2 = 3 extra and "+3"; 1 item gives -1, clamped to 0, and an
      // empty label.
      int items_num_extra = items_length - ITEM_NUM_MAX;
      if(items_num_extra < 0) { items_num_extra = 0; }
      final long dateTicks = widgetDisplayData.getLong("m_DateTicks");
      Date dateUtc = convertTicksToDate(dateTicks);
      String holidayName = widgetDisplayData.getString("m_HolidayName");

      // Set the date and holiday
      String dateText = DateUtils.formatDateTime(m_Context, dateUtc.getTime(), DateUtils.FORMAT_SHOW_DATE |
        DateUtils.FORMAT_SHOW_WEEKDAY);
      row.setTextViewText(R.id.date, dateText);
      row.setTextViewText(R.id.holiday, holidayName);

      // get day of week from dateUtc
      Calendar cal = Calendar.getInstance();
      cal.setTime(dateUtc);
      // Calendar numbers days from SUNDAY = 1 to SATURDAY = 7, the values getTextColor switches
      // on.
      int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK); // Days of week start from 1(Sunday) at Calendar

      // Set text color depending on day of week
      row.setTextColor(R.id.date, getTextColor(dayOfWeek, holidayName));

      // items extra
      String itemExtraStr;
      if(items_num_extra > 0) {
        itemExtraStr = "+" + items_num_extra;
      }
      else {
        itemExtraStr = "";
      }
      // An empty fill-in intent follows, so a click anywhere in the row fires the list's template
      // intent unchanged.
      row.setTextViewText(R.id.plus, itemExtraStr);

      // for click event
      row.setOnClickFillInIntent(R.id.row_root, new Intent());

      // nodata
      if(items_length == 0) {
        // With no events only the "no data" view remains; item slots stay hidden.
        row.setViewVisibility(R.id.no_data, View.VISIBLE);
        row.setViewVisibility(R.id.item0, View.GONE);
        row.setViewVisibility(R.id.item1, View.GONE);
        return row;
      }

      // items
      row.setViewVisibility(R.id.no_data, View.GONE);
      // Slots past the item count are hidden, so a day with one event shows item0 and hides item1.
      for (int i = 0; i < ITEM_NUM_MAX; i++) {
        if(i < items_length) {
          setVisibleEventItem(row, i, true);

          JSONObject item = items.getJSONObject(i);
          // Each event needs title, memo, startTime, endTime and hexColor; empty strings drive the
          // layout choices in setupItem.
          setupItem(row, i, item.getString("title"), item.getString("memo"),
            item.getString("startTime"), item.getString("endTime"), item.getString("hexColor"));
        }
        else {
          setVisibleEventItem(row, i, false);
        }
      }

      return row;
    }

    /**
     * Shows the title alone when the memo is empty, or the title beside the memo otherwise. It
     * shows an "all" marker when both times are empty; if either time is set, both start and end
     * are shown.
     */
    private void setupItem(RemoteViews row, int itemNo, String title, String memo,
                           String startTime, String endTime, String colorHex)
    {
      // Title
      if(memo.isEmpty()) {
        row.setViewVisibility(getEventItemViewId(itemNo, EventItem.EVENT_TITLE), View.VISIBLE);
        row.setViewVisibility(getEventItemViewId(itemNo, EventItem.EVENT_TITLE_WITH_MEMO), View.GONE);
        row.setViewVisibility(getEventItemViewId(itemNo, EventItem.EVENT_MEMO), View.GONE);
        row.setTextViewText(getEventItemViewId(itemNo, EventItem.EVENT_TITLE), title);
      }
      else {
        row.setViewVisibility(getEventItemViewId(itemNo, EventItem.EVENT_TITLE), View.GONE);
        row.setViewVisibility(getEventItemViewId(itemNo, EventItem.EVENT_TITLE_WITH_MEMO), View.VISIBLE);
        row.setViewVisibility(getEventItemViewId(itemNo, EventItem.EVENT_MEMO), View.VISIBLE);
        row.setTextViewText(getEventItemViewId(itemNo, EventItem.EVENT_TITLE_WITH_MEMO), title);
        row.setTextViewText(getEventItemViewId(itemNo, EventItem.EVENT_MEMO), memo);
      }

      // Time
      if(startTime.isEmpty() && endTime.isEmpty()) {
        row.setViewVisibility(getEventItemViewId(itemNo, EventItem.EVENT_START), View.GONE);
        row.setViewVisibility(getEventItemViewId(itemNo, EventItem.EVENT_END), View.GONE);
        row.setViewVisibility(getEventItemViewId(itemNo, EventItem.EVENT_ALL), View.VISIBLE);
      }
      else {
        row.setViewVisibility(getEventItemViewId(itemNo, EventItem.EVENT_START), View.VISIBLE);
        row.setTextViewText(getEventItemViewId(itemNo, EventItem.EVENT_START), startTime);
        row.setViewVisibility(getEventItemViewId(itemNo, EventItem.EVENT_END), View.VISIBLE);
        row.setTextViewText(getEventItemViewId(itemNo, EventItem.EVENT_END), endTime);
        row.setViewVisibility(getEventItemViewId(itemNo, EventItem.EVENT_ALL), View.GONE);
      }

      // Set color
      int color = Color.parseColor("#" + colorHex);
      // colorHex must be hex digits without '#', such as six or eight digits, because
      // Color.parseColor throws IllegalArgumentException on any other form.
      row.setTextColor(getEventItemViewId(itemNo, EventItem.EVENT_COLOR), color);
    }

    /**
     * Builds a resource name from the key and slot number, such as EVENT_MEMO with item 1 giving
     * "memo1", then looks up its id. getIdentifier returns 0 when no such id exists.
     */
    private int getEventItemViewId(int itemNo, EventItem event) {
      String eventName = "";

      switch (event) {
        case EVENT_TITLE:
          eventName = "title";
          break;
        case EVENT_TITLE_WITH_MEMO:
          eventName = "titleWithMemo";
          break;
        case EVENT_MEMO:
          eventName = "memo";
          break;
        case EVENT_START:
          eventName = "start";
          break;
        case EVENT_END:
          eventName = "end";
          break;
        case EVENT_ALL:
          eventName = "all";
          break;
        case EVENT_COLOR:
          eventName = "colorBar";
          break;
      }

      return m_Context.getResources().getIdentifier(
        eventName + itemNo, "id", getPackageName()
      );
    }

    /**
     * Resolves "item0" or "item1" the same way and toggles the whole event slot.
     */
    private void setVisibleEventItem(RemoteViews row, int itemNo, boolean isVisible) {
      int itemViewID = m_Context.getResources().getIdentifier(
        "item" + itemNo, "id", getPackageName()
      );
      row.setViewVisibility(itemViewID, (isVisible) ? (View.VISIBLE) : (View.GONE));
    }

    private Date convertTicksToDate(long ticks/*specified from UTC*/) {
      // Example: ticks = TICKS_AT_EPOCH + 864000000000 gives 864000000000 / 10000 = 86400000 ms,
      // one day after the epoch. Integer division drops any sub-millisecond part.
      long ms = (ticks - TICKS_AT_EPOCH) / TICKS_PER_MILLISECOND;
      return new Date(ms);
    }

    /**
     * Any non-empty holiday name uses the Sunday color whatever the weekday. Otherwise Sunday and
     * Saturday get their own colors, and all other days get the weekday color.
     */
    private int getTextColor(int dayOfWeek, String holidayName) {
      if((holidayName != null) && !holidayName.isEmpty()) {
        return Color.parseColor(TEXT_COLOR_SUNDAY);
      }

      switch (dayOfWeek) {
        case Calendar.SUNDAY:
          return Color.parseColor(TEXT_COLOR_SUNDAY);
        case Calendar.SATURDAY:
          return Color.parseColor(TEXT_COLOR_SATURDAY);
        default:
          return Color.parseColor(TEXT_COLOR_WEEKDAY);
      }
    }
  }
}
