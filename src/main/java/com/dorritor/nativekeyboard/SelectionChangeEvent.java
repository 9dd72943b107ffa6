/*
 * Carries a selection range as public start and end indices, tagged with the SELECTION_CHANGE
 * event type.
 */
package com.dorritor.nativekeyboard;

public class SelectionChangeEvent implements IUnityEvent {
    public int start;
    public int end;

    @Override
    public NativeKeyboard.EventType getType() {
        return NativeKeyboard.EventType.SELECTION_CHANGE;
    }

    public SelectionChangeEvent(int start, int end) {
        this.start = start;
        this.end = end;
    }
}
