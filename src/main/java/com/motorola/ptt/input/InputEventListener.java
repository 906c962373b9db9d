/*
 * Returning true consumes the event, so InputManager offers it to no later listener.
 */
package com.motorola.ptt.input;

/** Receives the device's PTT key events through InputManager. */
public interface InputEventListener {

    boolean onKeyDown(DeviceInputEvent deviceInputEvent);

    boolean onKeyUp(DeviceInputEvent deviceInputEvent);
}
