/*
 * Tracks wired-headphone and PTT floor state in one shared object and turns headphone button
 * presses into local PTT DOWN/UP broadcasts or tones, chosen by the floor state. Callers must keep
 * the floor state current through updateFloorState, because both updateHeadphoneState and
 * onHeadphoneButtonPressed read it. An unplug while TALKING releases the floor through the OMICRON
 * dispatch interface. A started flag stops repeated start or stop requests for PttService from
 * reaching the system twice.
 */
package com.motorola.ptt.callmanager

import android.content.Context
import android.content.Intent
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build

import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.preference.PreferenceManager

import com.motorola.ptt.MainApp
import com.motorola.ptt.PttService
import com.motorola.ptt.PttTonePlayer
import com.motorola.ptt.frameworks.dispatch.internal.Dispatch
import com.motorola.ptt.frameworks.dispatch.internal.iden.IdenDispatchPhone
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.XmppRil
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.input.InputManager
import com.motorola.ptt.util.NetworkUtils

object PttHeadphoneStateManager {

    private val TAG = PttHeadphoneStateManager::class.java.simpleName

    // Whether PttService has been started here and not stopped since.
    private var isPttServiceBound = false

    /**
     * Evaluated once, when the object is first touched, so MainApp's instance must exist by then;
     * after that only updateHeadphoneState changes it.
     */
    private var currentPttHeadphoneState: PttHeadphoneState = if (isHeadsetOn()) {
        PttHeadphoneState.PLUGGED
    } else {
        PttHeadphoneState.UNPLUGGED
    }

    // Enum
    enum class FloorState {
        STANDARD, TALKING, LISTENING, FULL_DUPLEX, INHIBIT, CONNECTING, UNKNOWN
    }

    enum class PttHeadphoneState {
        PLUGGED, UNPLUGGED
    }

    /**
     * Starts at STANDARD, so until updateFloorState is called a button press takes the
     * shortcut-then-PTT-DOWN path.
     */
    private var currentFloorState: FloorState = FloorState.STANDARD

    /**
     * Update PTT Headphone state using this method. Takes user action and take next action on
     * PttHeadsetState
     * @see PttHeadphoneState
     */
    fun updateHeadphoneState(pttHeadphoneState: PttHeadphoneState) {
        OLog.v(TAG, pttHeadphoneState.toString())
        currentPttHeadphoneState = pttHeadphoneState
        when (pttHeadphoneState) {
            // Plugging in only records the state; no floor action is taken.
            PttHeadphoneState.PLUGGED -> {
            }
            PttHeadphoneState.UNPLUGGED -> {
                // Reads the last value given to updateFloorState, so the release happens only if
                // callers reported TALKING and have not reported anything since.
                if (currentFloorState == FloorState.TALKING) {
                    // If headphone is unplugged while talking, release the floor.
                    (MainApp.getInstance().ipDispatch as IdenDispatchPhone)
                        .getDispatchCommandsInterface(Dispatch.Technology.OMICRON)
                        .run {
                            (this as XmppRil).releaseFloor()
                        }
                }
            }
        }
    }

    /**
     * Records the current floor state, which decides what a headphone button press does.
     */
    fun updateFloorState(floorState: FloorState) {
        OLog.v(TAG, floorState.toString())
        currentFloorState = floorState
    }

    /**
     * eventId is only logged; the outcome depends on currentFloorState alone. Returns true when
     * the press is consumed: STANDARD with a successful shortcut, TALKING, FULL_DUPLEX, LISTENING
     * and INHIBIT. CONNECTING and UNKNOWN fall to else and return false.
     */
    fun onHeadphoneButtonPressed(eventId: Any): Boolean {
        OLog.v(TAG, eventId.toString())
        var handled = false
        val context = MainApp.getInstance()
        var intent: Intent? = null
        when (currentFloorState) {
            FloorState.STANDARD -> {
                // The headset key's shortcut opens its conversation; when it opens none, no floor.
                if (!InputManager.getInstance().applyShortcut(context, "preference_headset_ptt1")) return false
                // Broadcast at the end of the method, unless the no-network branch below sends it
                // first.
                intent = Intent("com.motorola.ptt.ACTION_PTT_DOWN")
                intent.putExtra(
                    "extra_event_source",
                    "custom"
                )
                handled = true
                // With no network and "service_enabled" false or unset, the DOWN goes out here and
                // an UP follows it at the end, so the press is released.
                if (!NetworkUtils.isNetworkConnected(context)) {
                    val preferences = PreferenceManager.getDefaultSharedPreferences(context)
                    if (!preferences.getBoolean("service_enabled", false)) {
                        val upIntent = Intent("com.motorola.ptt.ACTION_PTT_UP")
                        upIntent.putExtra(
                            "extra_event_source",
                            "custom"
                        )
                        // The DOWN is sent here because the single send at the end carries only
                        // one intent, and that intent becomes the UP.
                        LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
                        intent = upIntent
                    }
                }
            }
            FloorState.TALKING -> {
                // A press while talking ends the talk: this UP is broadcast at the end, and a tone
                // is played as well.
                intent = Intent("com.motorola.ptt.ACTION_PTT_UP")
                intent.putExtra(
                    "extra_event_source",
                    "custom"
                )
                PttTonePlayer.startTone(3)
                handled = true
            }
            FloorState.FULL_DUPLEX -> handled = true // Consume this event.
            FloorState.LISTENING, FloorState.INHIBIT -> {
                OLog.d(
                    TAG, "Headphone button pressed when listening to other party."
                )
                // Nothing is broadcast here; while the other party holds the floor or talking is
                // inhibited, a press only plays a tone.
                PttTonePlayer.startTone(8)
                handled = true
            }
            else -> OLog.d(TAG, "Headphone button pressed but do nothing!")
        }
        // intent stays null for FULL_DUPLEX, LISTENING, INHIBIT and the else branch, so those
        // cases send no broadcast.
        intent?.let {
            LocalBroadcastManager.getInstance(context).sendBroadcast(it)
        }
        return handled
    }

    /**
     * Counts only wired outputs. Below API 23 it asks AudioManager.isWiredHeadsetOn; from 23 on it
     * scans the current output devices for wired headphones or a wired headset. Bluetooth devices
     * therefore give false, and so does an empty device list.
     */
    fun isHeadsetOn(): Boolean {
        val manager = MainApp.getInstance().getSystemService(
            Context.AUDIO_SERVICE
        ) as AudioManager
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return manager.isWiredHeadsetOn
        } else {
            val audioDevices = manager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)
            for (deviceInfo in audioDevices) {
                if (deviceInfo.type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES || deviceInfo.type == AudioDeviceInfo.TYPE_WIRED_HEADSET) {
                    return true
                }
            }
            return false
        }
    }

    /**
     * Starts PttService rather than binding it, as a foreground service from API 26. The flag
     * turns repeated calls into no-ops until unbindPttService runs.
     */
    fun bindPttService(context: Context? = MainApp.getInstance()) {
        if (!isPttServiceBound) {
            OLog.d(TAG, "Binding Headset PTT Service")
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context?.startForegroundService(
                    Intent(context, PttService::class.java)
                )
            } else {
                context?.startService(
                    Intent(
                        context, PttService::class.java
                    )
                )
            }
            isPttServiceBound = true
        }
    }

    /**
     * Stops the service only if this object started it, then clears the flag so bindPttService can
     * start it again.
     */
    fun unbindPttService(context: Context? = MainApp.getInstance()) {
        if (isPttServiceBound) {
            OLog.d(TAG, "Unbinding Headset PTT Service")
            context?.stopService(Intent(context, PttService::class.java))
            isPttServiceBound = false
        }
    }
}
