/*
 * Stand-in for the service that keeps the Bluetooth (SPP/BLE) link to the voice-responder PTT accessory, a device
 * that is not here: it only runs, and links to nothing.
 */
package com.motorola.ptt.thirds

import android.app.Service
import android.content.Intent
import android.os.IBinder

class SPPService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null
}
