/*
 * Shows no layout, requests calendar read and write permission as soon as it is created, reports
 * the combined outcome to Unity and then closes.
 */
package com.welvania.leaderbikeplugins;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.unity3d.player.UnityPlayer;

public class PermissionRequestActivity extends Activity {

    private static final String[] PERMISSIONS = new String[]{
            Manifest.permission.READ_CALENDAR,
            Manifest.permission.WRITE_CALENDAR
    };

    private static final int REQUEST_CODE = 1001;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestPermissions(PERMISSIONS, REQUEST_CODE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQUEST_CODE) return;

        // The result is "granted" only if there are results and no entry is denied; a cancelled
        // request gives an empty grantResults array and is "rejected".
        var granted = grantResults.length > 0;
        for (var result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                granted = false;
                break;
            }
        }

        String gameobjName = "NativeCallbackReceiver";
        String methodName = "EK_Callback_RequestEntityComplete";
        String msg = granted ? "granted" : "rejected";

        // Sent to the NativeCallbackReceiver object in Unity, and finish follows so the activity
        // exists only for this single request.
        UnityPlayer.UnitySendMessage(gameobjName, methodName, msg);

        finish();
    }
}
