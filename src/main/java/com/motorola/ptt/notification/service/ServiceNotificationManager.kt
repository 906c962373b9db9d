/*
 * Builds the persistent status notification of the PTT service and uses it to move the main
 * service into the foreground. updateNotification returns early unless the "service_enabled"
 * preference is true. Otherwise it derives online or offline from the service binder and the
 * mandatory permissions, and picks a tip line by priority. It then builds an ongoing notification
 * on its own channel and stores it in serviceNotification. The first call that has a binder passes
 * the notification to setMainServiceToFg and sets isMainServiceRunFg; later calls re-post it under
 * NOTIFICATION_ID. clearNotification sends the service to the background and resets that flag, so
 * the next update promotes it again.
 */
package com.motorola.ptt.notification.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.preference.PreferenceManager

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import com.motorola.ptt.MainActivity
import com.motorola.ptt.MainApp
import com.motorola.ptt.R
import com.motorola.ptt.callmanager.PttHeadphoneStateManager
import com.motorola.ptt.frameworks.dispatch.internal.Dispatch
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.notification.BaseNotificationManager
import com.motorola.ptt.permission.PermissionManager
import com.motorola.ptt.util.AccountUtils

/**
 * Notification for Ptt Service
 */
object ServiceNotificationManager : BaseNotificationManager() {

    /**
     * The same id is given both to setMainServiceToFg and to doNotify.
     */
    const val NOTIFICATION_ID = 1

    private const val TAG = "ServiceNotificationManager"

    /**
     * Holds an empty Notification until the first update that gets past the preference check.
     */
    var serviceNotification = Notification()

    /**
     * False means the next update goes through setMainServiceToFg instead of doNotify.
     */
    private var isMainServiceRunFg = false

    private const val CHANNEL_SERVICE_ID = "ChannelServiceId"

    /**
     * Service Status Notification
     *
     */
    @Synchronized
    fun updateNotification() {
        val app = MainApp.getInstance()

        val preferences = PreferenceManager.getDefaultSharedPreferences(app)
        if (!preferences.getBoolean("service_enabled", false)) {
            OLog.d(TAG, "Service is not enabled so no notification is built")
            return
        }

        val serviceBinder = MainApp.getInstance().mainServiceBinder
        // A null binder counts as offline; otherwise the service is online when it is in service
        // on NDM or on OMICRON.
        val serviceDisplayStatus: Boolean = when {
            serviceBinder == null -> {
                OLog.d(TAG, "mainServiceBinder is null so an offline notification is built")
                false
            }
            serviceBinder.isInService(Dispatch.Technology.NDM) ||
            serviceBinder.isInService(Dispatch.Technology.OMICRON) -> true
            else -> false
        }

        // Defaults to Service Offline
        var title = app.getString(R.string.service_offline, app.getString(R.string.app_name))
        var icon = R.drawable.ic_notif_offline

        // Checking for Service Status
        if (!serviceDisplayStatus || !PermissionManager.hasMandatoryPermissions(app)) {
            // Service Offline
            title = app.getString(R.string.service_offline, app.getString(R.string.app_name))

            OLog.d(TAG, "Service status is Offline")
        } else if (serviceDisplayStatus) {
            icon = R.drawable.ic_notif_online

            // Service Online
            title = app.getString(R.string.service_online, app.getString(R.string.app_name))
            OLog.d(TAG, "Service status is Online")
        }

        // Defaults to the general service tips
        var content: CharSequence? = app.getText(R.string.service_tips)

        // The first matching case wins. For example, with a headset on and wifi-only enabled, the
        // headset tip is shown; when no case matches, the general tips remain.
        when {
            AccountUtils.hasSubscriptionError(app) -> {
                // Subscription Error
                content = app.getText(R.string.service_tips_subscription_pending)
            }
            PttHeadphoneStateManager.isHeadsetOn() -> {
                // Headset status
                content = app.getText(R.string.service_tips_headset_plugged)
            }
            PreferenceManager.getDefaultSharedPreferences(
                app
            ).getBoolean(
                "preferences_wifi_only", false
            ) -> {
                // Wifi connectivity warning
                content = app.getText(R.string.preferences_wifi_only_title)
            }
            // Applies only when ipDispatch.backgroundDataState is true and the service is not
            // online.
            MainApp.getInstance().ipDispatch.backgroundDataState && !serviceDisplayStatus -> {
                // Data connectivity warning
                content = app.getText(R.string.service_tips_bgdata_limited)
            }
        }

        // Start app intent
        val notifyIntent = Intent(Intent.ACTION_MAIN)
        notifyIntent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP
        notifyIntent.addCategory(Intent.CATEGORY_LAUNCHER)
        notifyIntent.setClass(app, MainActivity::class.java)

        val notifyPendingIntent = PendingIntent.getActivity(
            app,
            0,
            notifyIntent,
            PendingIntent.FLAG_UPDATE_CURRENT
        )

        // Create Service Notification
        val builder = NotificationCompat.Builder(app, CHANNEL_SERVICE_ID)
            .apply {
                setSmallIcon(icon)
                setContentTitle(title)
                setShowWhen(false)
                // Unlike the location notifications, this one is always ongoing, whatever the
                // status.
                setOngoing(true)
                setContentIntent(notifyPendingIntent)
                setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                setColor(ContextCompat.getColor(app, R.color.theme_color))
                setContentText(content)
            }

        createChannels(app)

        // Create Notification
        serviceNotification = builder.build()

        // If the binder is still null, the notification is built but neither posted nor used, and
        // the flag stays false so a later call tries again.
        if (isMainServiceRunFg) {
            doNotify(NOTIFICATION_ID, serviceNotification)
        } else {
            val mainService = MainApp.getInstance().mainServiceBinder
            if (mainService != null) {
                mainService.setMainServiceToFg(NOTIFICATION_ID, serviceNotification)
                isMainServiceRunFg = true
            }
        }
    }

    /**
     * Clear notification
     *
     */
    fun clearNotification() {
        // With a null binder nothing happens: the flag and the shown notification stay unchanged.
        if (MainApp.getInstance().mainServiceBinder != null) {
            val mainService = MainApp.getInstance().mainServiceBinder
            mainService.setMainServiceToBg()

            // Reset before clearing, so the next updateNotification promotes the service again
            // instead of only notifying.
            isMainServiceRunFg = false
            clearNotification(NOTIFICATION_ID)

            OLog.d(TAG, "Service status notification is cleared")
        }
    }

    /**
     * Add channel for Android Above O Version
     *
     * @param context
     */
    override fun createChannels(context: Context) {
        // Below Android O this is a no-op; at O and later the status channel is registered with
        // low importance.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create Channel Service
            val channelList = ArrayList<NotificationChannel>()
            val channelService = createChannel(
                context,
                CHANNEL_SERVICE_ID,
                R.string.notif_channel_status,
                NotificationManager.IMPORTANCE_LOW
            )

            // Add Channel to the channelList
            channelList.add(channelService)

            notificationManager.createNotificationChannels(channelList)
        }
    }
}
