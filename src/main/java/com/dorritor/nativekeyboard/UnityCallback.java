/*
 * Relays keyboard and text events to a Unity game object, one UnityPlayer.UnitySendMessage call
 * per event, each with a fixed method name and one string argument.
 */
package com.dorritor.nativekeyboard;

import com.unity3d.player.UnityPlayer;

public class UnityCallback {
    /**
     * Target of every message; set once at construction.
     */
    private String gameObjectName;

    public UnityCallback(String gameObjectName) {
        this.gameObjectName = gameObjectName;
    }

    public void onTextChanged(String text) {
        UnityPlayer.UnitySendMessage(gameObjectName, "OnTextChanged", text);
    }

    public void onSelectionChanged(Integer start, Integer end) {
        // Joins both values as "start, end", so 3 and 7 arrive as "3, 7"; a null value becomes the
        // text "null".
        UnityPlayer.UnitySendMessage(gameObjectName, "OnSelectionChanged", start + ", " + end);
    }

    public void onKeyboardHeightChanged(Integer height) {
        // A null height throws here.
        UnityPlayer.UnitySendMessage(gameObjectName, "OnKeyboardHeightChanged", height.toString());
    }

    public void onHardwareKeyboardChanged(Boolean hardwareKeyboard) {
        UnityPlayer.UnitySendMessage(gameObjectName, "OnHardwareKeyboardChanged", hardwareKeyboard.toString());
    }

    public void onKeyboardShow() {
        // These five events carry no data, so an empty string is sent.
        UnityPlayer.UnitySendMessage(gameObjectName, "OnKeyboardShow", "");
    }

    public void onKeyboardHide() {
        UnityPlayer.UnitySendMessage(gameObjectName, "OnKeyboardHide", "");
    }

    public void onKeyboardDone() {
        UnityPlayer.UnitySendMessage(gameObjectName, "OnKeyboardDone", "");
    }

    public void onKeyboardNext() {
        UnityPlayer.UnitySendMessage(gameObjectName, "OnKeyboardNext", "");
    }

    public void onKeyboardCancel() {
        UnityPlayer.UnitySendMessage(gameObjectName, "OnKeyboardCancel", "");
    }
}
