/*
 * Keeps every company notification received in memory and posts each one as its own
 * high-importance notice. The list's size after each add also sets the notice id, so each notice
 * gets its own id and earlier notices are not replaced.
 */
package com.motorola.ptt.notification.internal

import android.app.NotificationManager
import android.content.Context
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.motorola.ptt.MainApp
import com.motorola.ptt.R
import com.motorola.ptt.notification.BaseNotificationManager
import com.motorola.ptt.notification.internal.model.InternalNotification

/**
 * Keeps the company notifications received and shows each one as a notice.
 */
object InternalNotificationManager : BaseNotificationManager() {

    private const val CHANNEL_INFORMATION_ID = "channel_information_id"
    private const val NOTIFICATION_ID_BASE = 2000

    /** The notifications received, oldest first. */
    val notifications: MutableList<InternalNotification> = mutableListOf()

    @Synchronized
    fun createNotification(notification: InternalNotification) {
        val app = MainApp.getInstance()
        notifications.add(notification)
        // Channel creation runs on every call; creating a channel that already exists only updates
        // its name and description.
        createChannels(app)
        val builder = NotificationCompat.Builder(app, CHANNEL_INFORMATION_ID)
            .setSmallIcon(R.drawable.ic_notif_actions)
            .setContentTitle(app.getString(R.string.app_name))
            .setContentText(notification.text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(notification.text))
            .setWhen(notification.timestamp)
            .setColor(ContextCompat.getColor(app, R.color.theme_color))
            .setAutoCancel(true)
        // For example, the first notice gets id 2001 and the third gets 2003. If entries are
        // removed from the list, a later id can repeat and replace an earlier notice.
        doNotify(NOTIFICATION_ID_BASE + notifications.size, builder.build())
    }

    override fun createChannels(context: Context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(createChannel(context, CHANNEL_INFORMATION_ID,
                R.string.notif_channel_information, NotificationManager.IMPORTANCE_HIGH))
        }
    }
}
