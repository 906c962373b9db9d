package com.motorola.ptt

import android.app.Notification
import android.app.Service
import android.content.Intent
import android.os.Binder
import android.os.IBinder
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.motorola.ptt.frameworks.dispatch.internal.Dispatch
import com.motorola.ptt.frameworks.logger.OLog

/**
 * The app's main service: it keeps the PTT stack running while the app is in the background (in
 * the foreground once the service notification promotes it) and hands its binder to MainApp.
 */
class PttService : Service() {

    private val binder = PttServiceBinder()

    private val fusedLocationProviderClient: FusedLocationProviderClient by lazy {
        LocationServices.getFusedLocationProviderClient(this)
    }

    inner class PttServiceBinder : Binder() {

        fun isInService(technology: Dispatch.Technology): Boolean =
            MainApp.getInstance().ipDispatch.isInService(technology)

        fun setMainServiceToFg(id: Int, notification: Notification) {
            OLog.d(TAG, "setMainServiceToFg")
            startForeground(id, notification)
        }

        fun setMainServiceToBg() {
            OLog.d(TAG, "setMainServiceToBg")
            stopForeground(false)
        }

        val trackLocationFusedLocationProviderClient: FusedLocationProviderClient
            get() = fusedLocationProviderClient
    }

    override fun onBind(intent: Intent?): IBinder = binder

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        OLog.d(TAG, "onStartCommand")
        return START_STICKY
    }

    companion object {
        private const val TAG = "PttService"
    }
}
