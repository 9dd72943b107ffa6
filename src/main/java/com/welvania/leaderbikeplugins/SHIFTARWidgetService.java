/*
 * Supplies the rows of the widget list: seven rows, one for each day from today through six days
 * ahead. onDataSetChanged reloads the JSON that Unity stored in SharedPreferences. getViewAt then
 * finds the entry whose m_DateYYYYMMdd matches the day of the row. A matching entry is drawn with
 * its date, holiday, overflow count and up to two event items. A day without an entry gets a
 * placeholder row. Rows are null when there is no data or the user is not premium.
 */
package com.welvania.leaderbikeplugins;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 描画順序
 * {@link SHIFTARWidgetFactory#getCount()}
 * {@link SHIFTARWidgetFactory#onCreate()}
 * {@link SHIFTARWidgetFactory#onDataSetChanged()}
 * {@link SHIFTARWidgetFactory#getViewAt(int)}
 * {@link SHIFTARWidgetFactory#getViewAt(int)}
 * {@link SHIFTARWidgetFactory#getViewAt(int)}
 * {@link SHIFTARWidgetFactory#getViewAt(int)}
 * {@link SHIFTARWidgetFactory#getViewAt(int)}
 * {@link SHIFTARWidgetFactory#getViewAt(int)}
 * {@link SHIFTARWidgetFactory#getViewAt(int)}
 */
public class SHIFTARWidgetService extends RemoteViewsService {

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        // Each bind creates a new factory. The application context is kept because the factory
        // outlives the request.
        return new SHIFTARWidgetFactory(getApplicationContext());
    }
    
    private class SHIFTARWidgetFactory implements RemoteViewsFactory {
        
        
        // ---タイルスケジュール取得用---

        // 項目数、アイテムの行数と合致させること！
        final static int ITEM_NUM_MAX = 2;

        Context m_Context;
        /**
         * Parsed shared JSON. It stays null until a load succeeds, and a load that finds no data
         * or bad JSON keeps the previous value.
         */
        JSONObject m_MasterData;

        static final String TAG = "SHIFTARWidgetFactory";
        // TODO 暫定実装(Androidプラグイン間で共有)
        static final String SHARED_DATA_KEY = "WidgetData";
        static final String SHARED_PREF_NAME = "SHIFTAR_Pref";

        // 平日、土曜、日曜 or 祝日の文字色
        // TODO JSONから読みこむように変更する
        final static String TEXT_COLOR_WEEKDAY = "#444444";
        final static String TEXT_COLOR_SATURDAY = "#0049B1";
        final static String TEXT_COLOR_SUNDAY = "#D21400";
 
        public SHIFTARWidgetFactory(Context context) {
            this.m_Context = context;
        }
        
        @Override
        public void onCreate() {
        }
        
        // ウィジェット表示時（スクロール等）も呼び出される
        @Override
        public void onDataSetChanged() {
            loadMasterData();
        }
        
        @Override
        public void onDestroy() {
            //do nothing
        }
        
        @Override
        public int getCount() {
            // Fixed row count. The position is used as a day offset, so 0 is today and 6 is six
            // days ahead.
            return 7;
        }
        
        @Override
        public boolean hasStableIds() {
            return true;
        }
        
        @Override
        public long getItemId(int position) {
            return position;
        }
        
        @Override
        public int getViewTypeCount() {
            return 1;
        }
        
        @Override
        public RemoteViews getViewAt(int position) {
            // A null row lets the host show its default loading view, since getLoadingView also
            // returns null.
            if (m_MasterData == null) {
                return null;
            }
            if (!isPremiumMembership(m_MasterData)) {
                return null;
            }
            return createRowView(position);
        }
        
        @Override
        public RemoteViews getLoadingView() {
            return null;
        }

        /**
         * Returns a row for today plus index. A matching entry goes to createRow and a day without
         * an entry to createNoDataRow. A JSONException from either one, such as a missing field,
         * yields a null row.
         */
        private RemoteViews createRowView(int index) {
            JSONObject todayItem = getWidgetDataWithTodayOffset(index);
            if (todayItem == null) {
                try {
                    return createNoDataRow(index);
                } catch (JSONException e) {
                    e.printStackTrace();
                    return null;
                }
            }
            else {
                try {
                    return createRow(todayItem);
                } catch (JSONException e) {
                    e.printStackTrace();
                    return null;
                }
            }
        }

        /**
         * Scans the array in order and returns the first entry whose date matches, so with
         * duplicate dates the later ones are ignored. A missing m_WidgetDisplayDatas array or a
         * bad entry ends the scan with null.
         */
        private JSONObject getWidgetDataWithTodayOffset(int todayOffset) {
            try {
                JSONArray widgetDisplayDatas = m_MasterData.getJSONArray("m_WidgetDisplayDatas");
                Calendar calendar = getTodayOffsetCalendar(todayOffset);
                int year = calendar.get(Calendar.YEAR);
                int month = calendar.get(Calendar.MONTH);
                int dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);

                for (int i = 0; i < widgetDisplayDatas.length(); i++) {
                    JSONObject widgetDisplayData = widgetDisplayDatas.getJSONObject(i);
                    String dateYYYYMMdd = widgetDisplayData.getString("m_DateYYYYMMdd");
                    int dataYear = Integer.parseInt(dateYYYYMMdd.substring(0, 4));
                    int dataMonth = Integer.parseInt(dateYYYYMMdd.substring(4, 6));
                    int dataDay = Integer.parseInt(dateYYYYMMdd.substring(6, 8));
                    // Calendar.MONTH counts from zero. For March the calendar gives 2, and adding
                    // one gives 3, which matches the "03" at characters 4 to 6 of the stored date.
                    if (year == dataYear && (month + 1) == dataMonth && dayOfMonth == dataDay) {
                        return widgetDisplayData;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return null;
        }

        private Calendar getTodayOffsetCalendar(int todayOffset) {
            var now = Calendar.getInstance();
            // add rolls over month and year boundaries. For example, offset 3 on the last day of a
            // month gives the third of the next month.
            now.add(Calendar.DAY_OF_MONTH, todayOffset);
            return now;
        }

        private void loadMasterData() {
            var sharedPreferences = m_Context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
            var masterDataJson = sharedPreferences.getString(SHARED_DATA_KEY, "");
            // A missing or empty string returns without changing m_MasterData.
            if (masterDataJson == null || masterDataJson.isEmpty()) {
                Log.d(TAG, "setup: shared data not found.");
                return;
            }
            try {
                m_MasterData = new JSONObject(masterDataJson);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * An empty guide message means premium. A missing key throws and is treated as not
         * premium.
         */
        private boolean isPremiumMembership(JSONObject masterData) {
            try {
                String premiumMessage = masterData.getString("m_PremiumGuideMessage");
                return premiumMessage == null ? true : premiumMessage.isEmpty();
            } catch (JSONException e) {
                e.printStackTrace();
                return false;
            }
        }

        RemoteViews createRow(JSONObject todayItem) throws JSONException {
            RemoteViews row = new RemoteViews(getPackageName(),
                    R.layout.shiftarwidget_row);
            JSONArray items = todayItem.getJSONArray("m_Items");
            int numOfItems = items.length();
            // Counts items that do not fit the two slots. With 5 items this gives 3 and the text
            // "+3"; with 1 item it gives -1 and the text is empty.
            int numOfRemainingItems = numOfItems - ITEM_NUM_MAX;

            // 日付表示
            String dateYYYYMMdd= todayItem.getString("m_DateYYYYMMdd");
            // The date is parsed in the default time zone and formatted with the weekday in the
            // device locale. If parsing fails, only the placeholder is set, and the holiday text
            // and date color keep their layout defaults.
            SimpleDateFormat yyyyMMddFormat = new SimpleDateFormat("yyyyMMdd");
            try {
                Date date = yyyyMMddFormat.parse(dateYYYYMMdd);
                // 曜日と日付を表示
                int formatFlag = DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_DATE;
                String dateString = DateUtils.formatDateTime(m_Context, date.getTime(), formatFlag);
                row.setTextViewText(R.id.date, dateString);

                // TODO 設定データが取れれば、ミリ秒単位で取得して、1日の境界値を制御可能
                // 例えば日中のみ、2:00AM切り替えとかの設定があれば、それに応じて表示調整など
                String holiday = todayItem.getString("m_HolidayName");
                row.setTextViewText(R.id.holiday, holiday);

                // カレンダーを設定して、曜日情報を取得
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(date);
                // A non-empty holiday name makes getTextColor pick the Sunday color whatever the
                // weekday is.
                int color = getTextColor(calendar.get(Calendar.DAY_OF_WEEK), holiday);
                row.setTextColor(R.id.date, color);
            } catch (ParseException e) {
                row.setTextViewText(R.id.date, "----/--/--");
            }

            // 残り項目数
            String remainingItemsText = numOfRemainingItems > 0 ? "+" + numOfRemainingItems : "";
            row.setTextViewText(R.id.plus, remainingItemsText);

            // 横並びアイテムのクリック処理
            Intent dispIntentForSelectedItem = new Intent();
            // The empty fill-in intent adds nothing, so a tap on the row opens the activity from
            // the template set in SHIFTARWidget.setupListViewClickEvent.
            row.setOnClickFillInIntent(R.id.row_root, dispIntentForSelectedItem);
            
            // With no items, the no_data view replaces both slots. Otherwise slot i is shown only
            // while i is less than the item count. Each shown item must have title, memo,
            // startTime, endTime and hexColor, or the whole row becomes null.
            if (numOfItems == 0) {
                row.setViewVisibility(R.id.no_data, View.VISIBLE);
                row.setViewVisibility(R.id.item0, View.GONE);
                row.setViewVisibility(R.id.item1, View.GONE);
            } else {
                row.setViewVisibility(R.id.no_data, View.GONE);
                for (var i = 0; i < ITEM_NUM_MAX; i++) {
                    if (i < numOfItems) {
                        setVisibleEventItem(row, i, true);
                        var item = items.getJSONObject(i);
                        String title = item.getString("title");
                        String memo = item.getString("memo");
                        String startTime = item.getString("startTime");
                        String endTime = item.getString("endTime");
                        String colorHex = item.getString("hexColor");
                        setupItem(row, i, title, memo, startTime, endTime, colorHex);
                    } else {
                        setVisibleEventItem(row, i, false);
                    }
                }
            }
            return row;
        }

        enum EventItem {
            EVENT_TITLE, // タイトルだけシンプル
            EVENT_TITLE_WITH_MEMO, // タイトル、メモ
            EVENT_MEMO,
            EVENT_START,
            EVENT_END,
            EVENT_ALL, // 終日のタイトルのみシンプル
            EVENT_COLOR,
        }

        /**
         * Builds a view id name from the enum suffix and the slot index, for example EVENT_COLOR
         * with index 1 gives "colorBar1". getIdentifier returns 0 when the layout has no view with
         * that name.
         */
        private int getEventItemViewId(int eventItemIndex, EventItem eventItem) {
            String itemName = "";
            switch (eventItem) {
                case EVENT_TITLE: itemName = "title"; break;
                case EVENT_TITLE_WITH_MEMO: itemName = "titleWithMemo"; break;
                case EVENT_MEMO: itemName = "memo"; break;
                case EVENT_START: itemName = "start"; break;
                case EVENT_END: itemName = "end"; break;
                case EVENT_ALL: itemName = "all"; break;
                case EVENT_COLOR: itemName = "colorBar"; break;
                default: break;
            }
            return m_Context.getResources().getIdentifier(itemName + eventItemIndex, "id", SHIFTARWidgetService.this.getPackageName());
        }

        /**
         * Looks up the container id "item0" or "item1" by name, so the index must stay below
         * ITEM_NUM_MAX.
         */
        private void setVisibleEventItem(RemoteViews row, int eventItemIndex, boolean visible) {
            var itemId = m_Context.getResources().getIdentifier("item" + eventItemIndex, "id", SHIFTARWidgetService.this.getPackageName());
            row.setViewVisibility(itemId, visible ? View.VISIBLE : View.GONE);
        }

        /**
         * Builds the same row layout for a day without an entry. The date and weekday color come
         * from the calendar, the holiday and overflow text are cleared and no_data is shown.
         */
        RemoteViews createNoDataRow(int index) throws JSONException {
            RemoteViews row = new RemoteViews(getPackageName(),
                    R.layout.shiftarwidget_row);
            Calendar calendar = getTodayOffsetCalendar(index);
            // 日付表示
            int formatFlag = DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_DATE;
            Date now = calendar.getTime();
            String dateString = DateUtils.formatDateTime(m_Context, now.getTime(), formatFlag);
            row.setTextViewText(R.id.date, dateString);

            row.setTextViewText(R.id.holiday, "");

            // カレンダーを設定して、曜日情報を取得
            int color = getTextColor(calendar.get(Calendar.DAY_OF_WEEK), "");
            row.setTextColor(R.id.date, color);

            row.setTextViewText(R.id.plus, "");

            // 横並びアイテムのクリック処理
            Intent dispIntentForSelectedItem = new Intent();
            row.setOnClickFillInIntent(R.id.row_root, dispIntentForSelectedItem);

            row.setViewVisibility(R.id.no_data, View.VISIBLE);
            row.setViewVisibility(R.id.item0, View.GONE);
            row.setViewVisibility(R.id.item1, View.GONE);

            return row;
        }

        /**
         * An empty memo shows the plain title view; otherwise the title-with-memo and memo views
         * are used. If both times are empty the all-day marker is shown, and if only one is empty
         * both time views still show. colorHex must come without the "#" prefix, in a form
         * Color.parseColor accepts, such as six or eight hex digits.
         */
        private void setupItem(RemoteViews row, int i, String title, String memo, String startTime, String endTime, String colorHex) {
            var titleId = getEventItemViewId(i, EventItem.EVENT_TITLE);
            var titleWithMemoId = getEventItemViewId(i, EventItem.EVENT_TITLE_WITH_MEMO);
            var memoId = getEventItemViewId(i, EventItem.EVENT_MEMO);
            var startId = getEventItemViewId(i, EventItem.EVENT_START);
            var endId = getEventItemViewId(i, EventItem.EVENT_END);
            var allId = getEventItemViewId(i, EventItem.EVENT_ALL);
            var colorId = getEventItemViewId(i, EventItem.EVENT_COLOR);

            if (memo.isEmpty()) {
                row.setViewVisibility(titleId, View.VISIBLE);
                row.setViewVisibility(titleWithMemoId, View.GONE);
                row.setViewVisibility(memoId, View.GONE);
                row.setTextViewText(titleId, title);
            } else {
                row.setViewVisibility(titleId, View.GONE);
                row.setViewVisibility(titleWithMemoId, View.VISIBLE);
                row.setViewVisibility(memoId, View.VISIBLE);
                row.setTextViewText(titleWithMemoId, title);
                row.setTextViewText(memoId, memo);
            }
            if (startTime.isEmpty() && endTime.isEmpty()) {
                row.setViewVisibility(allId, View.VISIBLE);
                row.setViewVisibility(startId, View.GONE);
                row.setViewVisibility(endId, View.GONE);
            } else {
                row.setViewVisibility(startId, View.VISIBLE);
                row.setTextViewText(startId, startTime);
                row.setViewVisibility(endId, View.VISIBLE);
                row.setTextViewText(endId, endTime);
                row.setViewVisibility(allId, View.GONE);
            }
            var color = Color.parseColor("#" + colorHex);
            row.setTextColor(colorId, color);
        }

        private Date convertTicksToDate(long ticks) {
            final long TICKS_PER_MILLISECOND = 10000L;
            final long TICKS_AT_EPOCH = 621355968000000000L;

            long timeInMilliseconds = (ticks - TICKS_AT_EPOCH) / TICKS_PER_MILLISECOND;
            return new Date(timeInMilliseconds);
        }

        /**
         * A non-empty holiday gives the Sunday color on any weekday. Otherwise Sunday and Saturday
         * have their own colors and every other day uses the weekday color.
         */
        private int getTextColor(int dayOfWeek, String holiday) {
            if (holiday == null || holiday.isEmpty()) {
                switch (dayOfWeek) {
                    case Calendar.SUNDAY:
                        return Color.parseColor(TEXT_COLOR_SUNDAY);
                    case Calendar.SATURDAY:
                        return Color.parseColor(TEXT_COLOR_SATURDAY);
                    default:
                        return Color.parseColor(TEXT_COLOR_WEEKDAY);
                }
            }
            return Color.parseColor(TEXT_COLOR_SUNDAY);
        }
    }
}
