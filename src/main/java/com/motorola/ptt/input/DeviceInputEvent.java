/*
 * An immutable wrapper that names which key action occurred; ACTION_PTT1 is its only action.
 */
package com.motorola.ptt.input;

/** A key event of the device's PTT keys. */
public class DeviceInputEvent {

    public enum Action {
        ACTION_PTT1
    }

    private final Action mAction;

    public DeviceInputEvent(Action action) {
        mAction = action;
    }

    public Action getAction() {
        return mAction;
    }
}
