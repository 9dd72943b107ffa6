/*
 * Saves a JSON string from Unity into app-private SharedPreferences under one fixed key, so each
 * Save replaces the previous value. A single instance is reached through GetInstance.
 */
package example.com.leaderbikeplugins;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

public class SharedContainerManager
{
    static final String TAG = "SHIFTAR";
    static final String SHARED_PREF_NAME = "SHIFTAR_Pref";
    static final String SHARED_DATA_KEY = "WidgetData";

    public void Save(String json_data)
    {
        // Going through the application context makes the preferences file the same one whichever
        // activity is current.
        SharedPreferences.Editor editor = UnityPlayer.currentActivity.getApplicationContext().getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE).edit();
        editor.putString(SHARED_DATA_KEY, json_data);
        // apply() updates memory at once and writes to disk in the background, so Save returns
        // before the write finishes and gets no failure result.
        editor.apply();

        Log.d(TAG, "[SharedContainerManager] Save: ");
    }

    private SharedContainerManager() { }

    // =================================================================================
    //region Singleton

    public static class InstanceHolder
    {
        static final SharedContainerManager INSTANCE = new SharedContainerManager();
    }

    public static SharedContainerManager GetInstance()
    {
        return SharedContainerManager.InstanceHolder.INSTANCE;
    }

    //endregion Singleton
}
