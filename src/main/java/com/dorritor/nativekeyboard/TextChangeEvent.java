/*
 * Carries a text snapshot in a public field, tagged with the TEXT_CHANGE event type.
 */
package com.dorritor.nativekeyboard;

public class TextChangeEvent implements IUnityEvent {
    public String text;

    @Override
    public NativeKeyboard.EventType getType() {
        return NativeKeyboard.EventType.TEXT_CHANGE;
    }

    public TextChangeEvent(String text) {
        this.text = text;
    }
}
