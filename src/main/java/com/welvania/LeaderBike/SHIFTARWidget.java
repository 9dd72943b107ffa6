/*
 * Builds and refreshes the home-screen widget for the Unity-hosted app. updateAppWidget binds the
 * list to SHIFTARWidgetService, sets click intents that open LeaderBikeActivity, and shows either
 * the list or a premium guide text. The guide text comes from a JSON string stored under
 * "WidgetData" in the "SHIFTAR_Pref" preferences, which the list factory also reads. updateDisp,
 * called while a Unity activity is current, redraws every instance and then broadcasts
 * ACTION_APPWIDGET_UPDATE. onReceive answers that broadcast with notifyAppWidgetViewDataChanged,
 * so the factory reloads the shared data.
 */
package com.welvania.LeaderBike;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.unity3d.player.UnityPlayer;

import example.com.leaderbikeplugins.LeaderBikeActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class SHIFTARWidget extends AppWidgetProvider
{
  static final String TAG = "SHIFTAR";
  /**
   * Must match the name and key the list factory reads, or the widget and its rows would see
   * different data.
   */
  static final String SHARED_PREF_NAME = "SHIFTAR_Pref";
  static final String SHARED_DATA_KEY = "WidgetData";

  public SHIFTARWidget()
  {
  }

  static void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId)
  {
    // Construct the RemoteViews object
    RemoteViews views = new RemoteViews(context.getPackageName(),
      R.layout.shiftarwidget);

    // Update subviews
    Intent intent = new Intent(context, SHIFTARWidgetService.class);
    // The service's factory supplies the rows; this only names the service that serves them.
    views.setRemoteAdapter(R.id.listView, intent);

    // Click behaviour
    PendingIntent pendingIntentRootView;
    // Request code 0 and no flags, so the same PendingIntent is reused for every widget instance.
    pendingIntentRootView = PendingIntent.getActivity(
      context,
      0,
      new Intent(context, LeaderBikeActivity.class),
      0
    );
    views.setOnClickPendingIntent(R.id.LayoutRoot, pendingIntentRootView);

    // Rows inside a collection view cannot carry their own PendingIntents, so the list gets a
    // template that each row completes with its fill-in intent.
    setupListViewClickEvent(context, views);

    // Premium
    if(!isPremiumMembership()) {
      // When not premium, the list is hidden and the premium text view shown instead, so the rows
      // are never visible even though the adapter is still set.
      views.setViewVisibility(R.id.listView, View.GONE);
      views.setViewVisibility(R.id.premium, View.VISIBLE);
      final String guideMessage = getPremiumGuideMessage();
      // A null message (no Unity activity, no stored data, or bad JSON) leaves whatever text the
      // layout defines.
      if(guideMessage != null) {
        views.setTextViewText(R.id.premium, guideMessage);
      }
    }
    else {
      views.setViewVisibility(R.id.listView, View.VISIBLE);
      views.setViewVisibility(R.id.premium, View.GONE);
    }

    // Instruct the widget manager to update the widget
    appWidgetManager.updateAppWidget(appWidgetId, views);
  }

  /**
   * Builds the click template shared by all list rows, with the activity's parent stack so back
   * navigation follows the declared hierarchy.
   */
  private static void setupListViewClickEvent(Context context, RemoteViews views) {
    Intent intent = new Intent(context, LeaderBikeActivity.class);

    TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
    stackBuilder.addNextIntentWithParentStack(intent);
    // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with request code 0
    // rather than creating a second one.
    PendingIntent pendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
    views.setPendingIntentTemplate(R.id.listView, pendingIntent);
  }

  /**
   * Static entry point that depends on UnityPlayer.currentActivity, so it must be called while a
   * Unity activity is current.
   */
  public static void updateDisp()
  {
    final Context context = UnityPlayer.currentActivity;

    // There may be multiple widgets active, so update all of them
    AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
    int appWidgetIds[] = appWidgetManager.getAppWidgetIds(new ComponentName(context, SHIFTARWidget.class));
    for (int appWidgetId : appWidgetIds) {
      updateAppWidget(context, appWidgetManager, appWidgetId);
    }

    // setup manually AppWidgetHosts and invoke broadcast onReceive
    Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
    // The explicit component limits the broadcast to this provider, whose onReceive then marks the
    // list data as changed.
    intent.setComponent(new ComponentName(context, SHIFTARWidget.class));
    context.sendBroadcast(intent);
  }

  /**
   * Called by the system for the instances due for update; it rebuilds each one in full, including
   * the premium check.
   */
  @Override
  public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
  {
    // There may be multiple widgets active, so update all of them
    for (int appWidgetId : appWidgetIds) {
      updateAppWidget(context, appWidgetManager, appWidgetId);
    }
  }

  @Override
  public void onEnabled(Context context)
  {
    // Enter relevant functionality for when the first widget is created
  }

  @Override
  public void onDisabled(Context context)
  {
    // Enter relevant functionality for when the last widget is disabled
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    // super runs the standard dispatch first, which calls onUpdate for an update action; the list
    // refresh below then makes each factory reload its data through onDataSetChanged.
    super.onReceive(context, intent);
    if (intent.getAction().equals(AppWidgetManager.ACTION_APPWIDGET_UPDATE)) {
      AppWidgetManager mgr = AppWidgetManager.getInstance(context);
      ComponentName provider = new ComponentName(context, SHIFTARWidget.class);
      int[] widgetIds = mgr.getAppWidgetIds(provider);
      mgr.notifyAppWidgetViewDataChanged(widgetIds, R.id.listView);
    }
  }

  /**
   * Premium only when a guide message was read and is empty. An empty string gives true, any
   * non-empty text gives false, and null (nothing readable) gives false.
   */
  private static boolean isPremiumMembership()
  {
    final String guideMessage = getPremiumGuideMessage();

    return (guideMessage != null) ? (guideMessage.isEmpty()) : (false);
  }

  /**
   * Returns null when there is no Unity activity, the stored string is missing or empty, the JSON
   * does not parse, or it lacks the key; otherwise it returns the stored text, which may be empty.
   */
  private static String getPremiumGuideMessage()
  {
    final Activity unityAct = UnityPlayer.currentActivity;
    if(unityAct == null) {
      return null;
    }

    // load shared data with Unity.
    SharedPreferences data = unityAct.getSharedPreferences(SHIFTARWidget.SHARED_PREF_NAME, Context.MODE_PRIVATE);
    String jsonString = data.getString(SHIFTARWidget.SHARED_DATA_KEY, "");
    if ((jsonString == null) || (jsonString.isEmpty())) {
      Log.d(SHIFTARWidget.TAG, "setup: shared data not found.");
      return null;
    }

    // convert data to jsonObject
    String guideMessage;
    try {
      JSONObject jsonObject = new JSONObject(jsonString);
      // org.json's getString throws JSONException when the key is absent, so a missing field takes
      // the catch path.
      guideMessage = jsonObject.getString("m_PremiumGuideMessage");
    } catch (JSONException e) {
      e.printStackTrace();
      return null;
    }
    if(guideMessage == null) {
      return null;
    }

    return guideMessage;
  }
}
