package com.motorola.ptt

import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import android.provider.Settings
import android.preference.PreferenceManager
import com.motorola.ptt.frameworks.dispatch.internal.Dispatch
import com.motorola.ptt.notification.event.EventNotificationManager
import com.motorola.ptt.notification.service.ServiceNotificationManager
import com.motorola.ptt.tracklocation.TrackLocationManager
import java.util.concurrent.atomic.AtomicReference

class MainApp : Application() {

    override fun onCreate() {
        super.onCreate()
        instance = this
        EventNotificationManager.createChannels(this)
        bindMainService()
    }

    val ipDispatch: Dispatch by lazy { Dispatch(this) }

    // The main service (PttService) and its binder, held while the app is bound to it. A Java
    // reference keeps the getter's type a platform type, as its callers use it.
    private val mainServiceRef = AtomicReference<PttService.PttServiceBinder>()

    val mainServiceBinder get() = mainServiceRef.get()

    private fun bindMainService() {
        bindService(Intent(this, PttService::class.java), object : ServiceConnection {
            override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
                mainServiceRef.set(service as? PttService.PttServiceBinder)
                // notifications, track location: the bound service shows its status and may track
                if (mainServiceRef.get() != null) {
                    ServiceNotificationManager.updateNotification()
                    TrackLocationManager.setServiceStatusEnabled(this@MainApp, true)
                }
            }

            override fun onServiceDisconnected(name: ComponentName?) {
                mainServiceRef.set(null)
            }
        }, Context.BIND_AUTO_CREATE)
    }

    companion object {
        private lateinit var instance: MainApp

        @JvmStatic
        fun getInstance(): MainApp = instance

        /** Whether the device lets a mock-location app stand in for its location. */
        @JvmStatic
        fun isUsingMockLocation(): Boolean =
            Settings.Secure.getString(instance.contentResolver, Settings.Secure.ALLOW_MOCK_LOCATION) == "1"

        // contacts: the company the account belongs to, and whether it restricts who may be reached
        @JvmStatic
        fun getCompanyId(): String? =
            PreferenceManager.getDefaultSharedPreferences(instance).getString("preference_company_id", null)

        @JvmStatic
        fun isCompanyCommunicationRestricted(): Boolean =
            PreferenceManager.getDefaultSharedPreferences(instance).getBoolean("preference_company_communication_restricted", false)
    }
}
