package com.motorola.ptt

import android.app.Notification
import android.app.Service
import android.content.Intent
import android.os.Binder
import android.os.IBinder
import com.google.android.gms.location.FusedLocationProviderClient
import android.os.Handler
import android.os.Looper
import com.motorola.ptt.frameworks.dispatch.internal.Dispatch
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.notification.service.ServiceNotificationManager
import com.motorola.ptt.stubs.DeviceLocation
import com.motorola.ptt.tracklocation.TrackLocationManager

/**
 * The app's main service: it keeps the PTT stack running while the app is in the background (in
 * the foreground once the service notification promotes it) and hands its binder to MainApp.
 */
class PttService : Service() {

    private val binder = PttServiceBinder()

    // The device's location: Play services' fused provider is out of reach on this host, so its stand-in gives it.
    private val fusedLocationProviderClient: FusedLocationProviderClient
        get() = DeviceLocation.client

    // The status notice follows the dispatch stack's service state.
    private val serviceStateHandler = Handler(Looper.getMainLooper()) {
        ServiceNotificationManager.updateNotification()
        true
    }

    override fun onCreate() {
        super.onCreate()
        TrackLocationManager.startTrackLocationManager(application, fusedLocationProviderClient)
        MainApp.getInstance().ipDispatch.registerForDispatchServiceStateChanged(serviceStateHandler, 0, null)
    }

    override fun onDestroy() {
        MainApp.getInstance().ipDispatch.unregisterForDispatchServiceStateChanged(serviceStateHandler)
        TrackLocationManager.setServiceStatusEnabled(this, false)
        ServiceNotificationManager.clearNotification()
        super.onDestroy()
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
