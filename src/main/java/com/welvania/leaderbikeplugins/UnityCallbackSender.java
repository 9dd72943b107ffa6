/*
 * Sends a callback to the Unity game object NativeCallbackReceiver, the receiver that the other
 * plug-in classes address.
 */
package com.welvania.leaderbikeplugins;

import com.unity3d.player.UnityPlayer;

public class UnityCallbackSender {
    static final String GAME_OBJECT_NAME = "NativeCallbackReceiver";

    public static void SendMessageToUnity(String method, String message) {
        UnityPlayer.UnitySendMessage(GAME_OBJECT_NAME, method, message);
    }
}
