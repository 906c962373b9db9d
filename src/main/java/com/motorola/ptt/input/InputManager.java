package com.motorola.ptt.input;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands the device's PTT key events to the registered listeners, and names the preference keys of
 * the button shortcuts.
 */
public class InputManager {

    private static InputManager sInstance;

    private final List<InputEventListener> mListeners = new CopyOnWriteArrayList<>();

    public static synchronized InputManager getInstance() {
        if (sInstance == null) {
            sInstance = new InputManager();
        }
        return sInstance;
    }

    /** The key under which the address picked for the shortcut stored under prefKey is kept. */
    public static String getAddressPrefKey(String prefKey) {
        return prefKey + "_address";
    }

    /** The device this runs on has a dedicated PTT key. */
    public boolean hasDedicatedPttButton() {
        return true;
    }

    public void registerInputEventListener(InputEventListener listener) {
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public void unregisterInputEventListener(InputEventListener listener) {
        mListeners.remove(listener);
    }
}
