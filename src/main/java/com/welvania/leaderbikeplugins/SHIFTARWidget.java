/*
 * Home screen widget provider that shows a list of upcoming days to premium users. Non-premium
 * users see a guide message instead. updateAppWidget builds the widget views: the list rows come
 * from SHIFTARWidgetService, and taps open an activity. Whether the user is premium is decided
 * from JSON that SharedContainerManager stores in SharedPreferences. updateDisp lets Unity redraw
 * every widget and then broadcasts an update. onReceive turns that broadcast into a data-changed
 * notice, which makes the list factory reload.
 */
package com.welvania.leaderbikeplugins;

import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implementation of App Widget functionality.
 */
public class SHIFTARWidget extends AppWidgetProvider {

    /**
     * Builds the whole RemoteViews for one widget id. It wires the list adapter, the tap on the
     * root and the list item template, and then chooses between the list and the premium guide
     * text.
     */
    static void updateAppWidget(Context context, AppWidgetManager appWidgetManager,
                                int appWidgetId) {

        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.shiftarwidget);

        // リスト表示
        Intent intent = new Intent(context, SHIFTARWidgetService.class);
        views.setRemoteAdapter(R.id.listView, intent);

        // Background Button書き込み
        Intent mainActivityIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The intent opens the app's launcher activity, also when the system's update passes a
        // context that is no activity. Request code 0 with FLAG_IMMUTABLE means the intent cannot
        // be filled in later.
        PendingIntent mainActivityPendingIntent = PendingIntent.getActivity(context,
                0,
                mainActivityIntent,
                PendingIntent.FLAG_IMMUTABLE
        );
        views.setOnClickPendingIntent(R.id.LayoutRoot, mainActivityPendingIntent);

        // リストのクリック処理 setPendingIntentTemplateを使う
        setupListViewClickEvent(context, views);

        // The user counts as non-premium when there is no current Unity activity, no stored data,
        // unreadable JSON or a missing key, as well as when the message is non-empty. If the
        // message is null, the premium view keeps its layout text.
        if (!isPremiumMembership()) {
            views.setViewVisibility(R.id.listView, View.GONE);
            views.setViewVisibility(R.id.premium, View.VISIBLE);
            String message = getPremiumGuideMessage();
            if (message != null) {
                views.setTextViewText(R.id.premium, message);
            }
        } else {
            views.setViewVisibility(R.id.listView, View.VISIBLE);
            views.setViewVisibility(R.id.premium, View.GONE);
        }

        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    /**
     * Sets the shared template for list item taps. Each row in SHIFTARWidgetService sets an empty
     * fill-in intent that is merged into this template.
     */
    private static void setupListViewClickEvent(Context context, RemoteViews views) {
        // TODO Extra使わなくても良いように仕様変更する
        // はじのアイテムがクリックされるように、ParentStackを使う

        // 1.表示用の画面を開くだけの意図を作る
        Intent dispIntentForSelectedDate = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // 2.ParentStack付きのPendingIntentを作る
        PendingIntent piForSelectedDate = TaskStackBuilder.create(context)
                .addNextIntentWithParentStack(dispIntentForSelectedDate)
                .getPendingIntent(0,
                        PendingIntent.FLAG_UPDATE_CURRENT |
                                PendingIntent.FLAG_IMMUTABLE);
        // 3.選択日のタップ動作を登録
        views.setPendingIntentTemplate(R.id.listView, piForSelectedDate);
    }

    /**
     * Entry point for Unity, and it needs UnityPlayer.currentActivity to be non-null. It redraws
     * each widget of this provider and then broadcasts ACTION_APPWIDGET_UPDATE so that onReceive
     * can refresh the list data.
     */
    public static void updateDisp() {
        var context = UnityPlayer.currentActivity;
        var appWidgetManager = AppWidgetManager.getInstance(context);
        int[] ids = appWidgetManager.getAppWidgetIds(new ComponentName(context, SHIFTARWidget.class));
        for (int appWidgetId : ids) {
            updateAppWidget(context, appWidgetManager, appWidgetId);
        }
        Intent updateIntent = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        updateIntent.setComponent(new ComponentName(context, SHIFTARWidget.class));
        context.sendBroadcast(updateIntent);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // There may be multiple widgets active, so update all of them
        for (int appWidgetId : appWidgetIds) {
            updateAppWidget(context, appWidgetManager, appWidgetId);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        // notifyAppWidgetViewDataChanged makes the list factory run onDataSetChanged, which
        // reloads the shared JSON before the rows are drawn again.
        if (intent.getAction().equals(AppWidgetManager.ACTION_APPWIDGET_UPDATE)) {
            AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
            widgetManager.notifyAppWidgetViewDataChanged(
                    widgetManager.getAppWidgetIds(new ComponentName(context, SHIFTARWidget.class)),
                    R.id.listView);
        }
    }

    @Override
    public void onEnabled(Context context) {
        // Enter relevant functionality for when the first widget is created
    }

    @Override
    public void onDisabled(Context context) {
        // Enter relevant functionality for when the last widget is disabled
    }

    // 暫定実装
    static final String SHARED_DATA_KEY = "WidgetData";
    static final String SHARED_PREF_NAME = "SHIFTAR_Pref";
    static final String TAG = "SHIFTAR";

    /**
     * Premium means the guide message exists and is empty. A null message, for any of the failure
     * reasons, counts as not premium.
     */
    private static boolean isPremiumMembership() {
        String message = getPremiumGuideMessage();
        return message == null ? false : message.isEmpty();
    }

    /**
     * Reads the same preference file and key that SharedContainerManager.Save writes. It returns
     * null when there is no activity, the stored string is empty, the JSON is invalid or
     * m_PremiumGuideMessage is missing, because getString throws for a missing key.
     */
    private static String getPremiumGuideMessage() {
        Context context = UnityPlayer.currentActivity;
        if (context == null) {
            return null;
        }
        var sharedPreferences = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        var masterDataJson = sharedPreferences.getString(SHARED_DATA_KEY, "");
        if (masterDataJson == null || masterDataJson.isEmpty()) {
            Log.d(TAG, "setup: shared data not found.");
            return null;
        }
        try {
            JSONObject masterData = new JSONObject(masterDataJson);
            String premiumMessage = masterData.getString("m_PremiumGuideMessage");
            if (premiumMessage != null) {
                return premiumMessage;
            } else {
                return null;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }
}
