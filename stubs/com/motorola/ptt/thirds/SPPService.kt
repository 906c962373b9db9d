/*
 * Stand-in for the service that keeps the Bluetooth (SPP/BLE) link to the voice-responder PTT accessory, a device
 * that is not here: it only records whether it runs and which accessory address it was started for.
 */
package com.motorola.ptt.thirds

import android.app.Service
import android.content.Intent
import android.os.IBinder
import androidx.preference.PreferenceManager

class SPPService : Service() {

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        connectedAddress = PreferenceManager.getDefaultSharedPreferences(this)
            .getString("preference_ptt_voice_responder_address", null)
        return START_STICKY
    }

    override fun onDestroy() {
        connectedAddress = null
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        /** The accessory the running service is linked to, null when it is stopped. */
        var connectedAddress: String? = null
    }
}
