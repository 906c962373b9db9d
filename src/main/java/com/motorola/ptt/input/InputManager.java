/*
 * Routes PTT key presses. onKeyDown offers each press to the registered listeners in registration
 * order. If none consumes it, a headset hook key goes to PttHeadphoneStateManager, and any other
 * key runs the dedicated-key shortcut through applyShortcut. When the shortcut succeeds, a PTT
 * down broadcast is sent and mShortcutHeld remembers it, so the matching onKeyUp sends PTT up
 * before any listener sees the release. applyShortcut reads the shortcut option and the lock level
 * from default preferences, resolves an address, and hands it to PttUtils.openConversation.
 */
package com.motorola.ptt.input;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.view.KeyEvent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import com.motorola.ptt.PttService;
import com.motorola.ptt.callmanager.PttHeadphoneStateManager;
import com.motorola.ptt.data.NdmContract;
import com.motorola.ptt.util.PttUtils;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands the device's PTT key events to the registered listeners, and names and applies the button
 * shortcuts (the keys' own action when no listener takes them).
 */
public class InputManager {

    private static InputManager sInstance;

    /**
     * Copy-on-write lets a listener register or unregister during dispatch, because the loops
     * below iterate a snapshot taken when they start.
     */
    private final List<InputEventListener> mListeners = new CopyOnWriteArrayList<>();

    // The key's down went to its shortcut, so its up releases the floor.
    private boolean mShortcutHeld;

    /**
     * Creation is lazy and happens under the class lock, so concurrent first calls get the same
     * instance.
     */
    public static synchronized InputManager getInstance() {
        if (sInstance == null) {
            sInstance = new InputManager();
        }
        return sInstance;
    }

    /** The key under which the address picked for the shortcut stored under prefKey is kept. */
    public static String getAddressPrefKey(String prefKey) {
        // For example, "preference_dedicated_ptt1" gives "preference_dedicated_ptt1_address", the
        // key that applyShortcut's default branch reads.
        return prefKey + "_address";
    }

    /** The device this runs on has a dedicated PTT key. */
    public boolean hasDedicatedPttButton() {
        return true;
    }

    public void registerInputEventListener(InputEventListener listener) {
        // The contains check keeps a listener from being added twice, so it is offered each event
        // only once.
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public void unregisterInputEventListener(InputEventListener listener) {
        mListeners.remove(listener);
    }

    /**
     * A PTT key went down: the first listener that takes it has it. When none does, the headset
     * key goes its own way (its shortcut, through PttHeadphoneStateManager, as in the background),
     * and a dedicated key's shortcut applies and the floor is asked for.
     */
    public boolean onKeyDown(Context context, KeyEvent keyEvent) {
        // Every key maps to ACTION_PTT1, so listeners cannot tell a headset hook from a dedicated
        // key.
        final DeviceInputEvent event = new DeviceInputEvent(DeviceInputEvent.Action.ACTION_PTT1);
        for (InputEventListener listener : mListeners) {
            if (listener.onKeyDown(event)) {
                return true;
            }
        }
        // This is reached only when no listener consumed the press. The headset branch never sets
        // mShortcutHeld, so its release goes to the listeners in onKeyUp.
        if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_HEADSETHOOK) {
            return PttHeadphoneStateManager.INSTANCE.onHeadphoneButtonPressed(keyEvent);
        }
        // The result is stored even when it is false, so a failed shortcut clears any earlier held
        // state and the release falls through to the listeners.
        mShortcutHeld = applyShortcut(context, "preference_dedicated_ptt1");
        if (mShortcutHeld) {
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(PttService.ACTION_PTT_DOWN));
        }
        return mShortcutHeld;
    }

    public boolean onKeyUp(Context context) {
        // A release whose press started the shortcut ends here with the PTT up broadcast, and no
        // listener sees that release.
        if (mShortcutHeld) {
            mShortcutHeld = false;
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(PttService.ACTION_PTT_UP));
            return true;
        }
        final DeviceInputEvent event = new DeviceInputEvent(DeviceInputEvent.Action.ACTION_PTT1);
        for (InputEventListener listener : mListeners) {
            if (listener.onKeyUp(event)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Opens the conversation that the shortcut stored under prefKey (by OneTouchChooserFragment)
     * names, as a private call opens it. False when nothing opened: the shortcut is disabled or
     * names no one, or the screen is locked and the locked level keeps the key from calling
     * (locked: nothing; semi-locked: answers the last caller only).
     */
    public boolean applyShortcut(Context context, String prefKey) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // An unset option behaves as recents.
        final String option = prefs.getString(prefKey, "preference_dedicated_recents");
        final KeyguardManager keyguard = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        // A null KeyguardManager is treated as unlocked.
        if (keyguard != null && keyguard.isKeyguardLocked()) {
            // An unset level counts as semi-locked. Any other stored value matches no case, so the
            // key then acts as if the screen were unlocked.
            switch (prefs.getString("preference_locked_level", "preference_locked_level_semi_locked")) {
                case "preference_locked_level_locked":
                    return false;
                case "preference_locked_level_semi_locked":
                    // Semi-locked lets only the last-caller shortcut through. For example, a
                    // recents or fixed-contact option returns false while the screen is locked.
                    if (!option.equals("preference_dedicated_last_caller")) {
                        return false;
                    }
                    break;
            }
        }
        final String address;
        // Any option other than the three named here is taken as a fixed contact whose address was
        // stored under getAddressPrefKey(prefKey). If nothing was saved there, that address is
        // null.
        switch (option) {
            case "preference_dedicated_disabled":
                return false;
            case "preference_dedicated_recents":
                address = queryAddress(context, NdmContract.CONVERSATION_MOST_RECENT_URI);
                break;
            case "preference_dedicated_last_caller":
                address = queryAddress(context, NdmContract.CONVERSATION_LAST_CALLER);
                break;
            default:
                address = prefs.getString(getAddressPrefKey(prefKey), null);
                break;
        }
        // onKeyDown's PTT down broadcast follows this return value directly.
        return PttUtils.openConversation(context, address);
    }

    /** The address of the first conversation the provider lists under uri, or null. */
    private static String queryAddress(Context context, Uri uri) {
        // try-with-resources closes the cursor on every path. Only the first row's ADDRESS column
        // is read, and a null or empty cursor gives null.
        try (Cursor c = context.getContentResolver().query(uri,
                new String[]{NdmContract.ConversationColumns.ADDRESS}, null, null, null)) {
            return c != null && c.moveToFirst() ? c.getString(0) : null;
        }
    }
}
