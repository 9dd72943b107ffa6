/*
 * Process-wide singleton that stores the JSON string passed from Unity in the preference file and
 * key that SHIFTARWidget and SHIFTARWidgetService read.
 */
package com.welvania.leaderbikeplugins;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

public class SharedContainerManager {
    private SharedContainerManager() {
    }
    /**
     * Holder idiom: the instance is created when GetInstance first touches this class, and class
     * initialization makes that thread-safe.
     */
    public static class InstanceHolder {
        static final SharedContainerManager INSTANCE = new SharedContainerManager();
    }
    public static SharedContainerManager GetInstance() {
        return InstanceHolder.INSTANCE;
    }

    static final String SHARED_DATA_KEY = "WidgetData";
    static final String SHARED_PREF_NAME = "SHIFTAR_Pref";
    static final String TAG = "SHIFTAR";

    /**
     * Needs a current Unity activity. apply writes asynchronously, and the widgets show the new
     * data only after a refresh such as SHIFTARWidget.updateDisp.
     */
    public void Save(String json) {
        var context = UnityPlayer.currentActivity.getApplicationContext();
        var sharedPreferences = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(SHARED_DATA_KEY, json);
        editor.apply();
        Log.d(TAG, "[SharedContainerManager] Save: ");
    }
}
