/*
 * Acts as the Unity host activity. On creation it draws the layout under a transparent status bar.
 * It also reports the outcome of permission request code 0 to Unity as "granted" or "rejected",
 * and it hands Google Drive sign-in and picker results to GoogleDriveManager by request code.
 * GoogleDriveManager launches those screens on UnityPlayer.currentActivity, so their results only
 * come back here while this is the running activity.
 */
package example.com.leaderbikeplugins;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.NonNull;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

public class LeaderBikeActivity extends UnityPlayerActivity
{
    @Override protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        SetupSystemUI();
    }

    // 全画面描画 ＆ Status Bar 色変え
    void SetupSystemUI()
    {
        // The stable layout flag keeps insets fixed, so content drawn under the status bar does
        // not shift when system bars show or hide.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);

        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
        window.addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        // The status bar color below only takes effect when the system draws bar backgrounds and
        // the translucent status flag is cleared.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.setStatusBarColor(Color.TRANSPARENT);
    }

    // 権限リクエストの結果をUnityへ通知する
    @Override public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] granted)
    {
        /// 権限取得処理の種類ごとにRequestCodeを変える
        if (requestCode == 0)
        {
            // Any length other than two, including the empty array Android returns for an
            // interrupted request, falls through to "rejected".
            if (granted.length == 2)
                Log.d("Unity", "onRequestPermissionsResult granted[0]:" + granted[0] + " granted[1]:" + granted[1]);

            /// 記載した順番でgrantedの配列が作られる
            if (granted.length == 2 && granted[0] == PackageManager.PERMISSION_GRANTED && granted[1] == PackageManager.PERMISSION_GRANTED)

            {
                UnityPlayer.UnitySendMessage("NativeCallbackReceiver", "EK_Callback_RequestEntityComplete", "granted");
            }
            else
            {
                UnityPlayer.UnitySendMessage("NativeCallbackReceiver", "EK_Callback_RequestEntityComplete", "rejected");
            }
        }
    }

    // ----------------------------------------------------
    // Google Drive 連携
    // ----------------------------------------------------

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        Log.d(GoogleDriveManager.TAG, "onActivityResult requestCode: " + requestCode);

        super.onActivityResult(requestCode, resultCode, data);

        // Other request codes are left to the superclass call above.
        switch (requestCode)
        {
            case GoogleDriveManager.REQUEST_CODE_SIGN_IN:
                GoogleDriveManager.GetInstance().SignInWithIntentResult(resultCode, data);
                break;
            case GoogleDriveManager.REQUEST_PICK_FILE:
                GoogleDriveManager.GetInstance().OnPickFile(resultCode, data);
                break;
        }
    }
}
