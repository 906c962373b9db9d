/*
 * Builds and posts the location-sharing notifications, all on one low-importance channel.
 * updateNotification checks whether live locations are active through ConversationEventDAO and
 * whether tracking is on through TrackLocationManager. It then picks one of three
 * LocationNotificationType cases and posts an ongoing notification under NOTIFICATION_ID.
 * createNotification posts a separate, auto-cancelling prompt under NOTIFICATION_ID_REQUEST, and
 * only while tracking is pending. Both go through notificationBuilder, which stores the chosen
 * type in the tap intent, and the clear methods remove one id or both.
 */
package com.motorola.ptt.notification.livelocation

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.preference.PreferenceManager

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import com.motorola.ptt.MainApp
import com.motorola.ptt.R
import com.motorola.ptt.conversation.ConversationEventDAO
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.notification.BaseNotificationManager
import com.motorola.ptt.tracklocation.TrackLocationDetailsActivity
import com.motorola.ptt.tracklocation.TrackLocationManager
import com.motorola.ptt.view.livelocation.SharingLocationListActivity

/**
 * Show the notifications:
 * - Live Location / Track Location in progress (fixed)
 * - Track Location: Pending (dismissible)
 */
object SharingLocationNotificationManager : BaseNotificationManager() {

    /**
     * The constant's name, not the enum itself, travels as a string extra in the tap intent, so
     * renaming a constant changes what the opened activity receives.
     */
    enum class LocationNotificationType {
        LiveLocation,
        TrackLocation,
        LiveLocationAndTrackLocation
    }

    private var TAG = "SharingLocationNotificationManager"

    /**
     * Separate ids keep the ongoing notification and the request prompt apart, so clearing one
     * leaves the other on screen.
     */
    private const val NOTIFICATION_ID = 2
    private const val NOTIFICATION_ID_REQUEST = 3
    private const val CHANNEL_LOCATION_ID = "channel_location_id"

    /**
     * Assigned only inside updateNotification's three branches; reading it before one of them has
     * run throws UninitializedPropertyAccessException.
     */
    private lateinit var notificationType: LocationNotificationType

    /**
     * Below Android O channels do not exist, so this does nothing there; on O and later it
     * registers the single location channel, and low importance means it makes no sound.
     */
    override fun createChannels(context: Context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channelList = ArrayList<NotificationChannel>()
            val channelLocation = createChannel(
                context,
                CHANNEL_LOCATION_ID,
                R.string.notif_channel_live_location,
                NotificationManager.IMPORTANCE_LOW
            )
            channelList.add(channelLocation)

            notificationManager.createNotificationChannels(channelList)
        }
    }

    /**
     * Update the notification according to the type of notification
     *
     */
    fun updateNotification() {
        val app = MainApp.getInstance()
        val dao = ConversationEventDAO()
        val context = app

        val hasLiveLocation = dao.haveActiveLiveLocations(context)
        val hasTrackLocation = TrackLocationManager.isTracking()
        val companyName = TrackLocationManager.getCompanyName(context)

        var builder: NotificationCompat.Builder? = null

        // Live only gives LiveLocation, tracking only gives TrackLocation, and both give the
        // combined type; with neither, builder stays null.
        if (hasLiveLocation && !hasTrackLocation) {
            notificationType = LocationNotificationType.LiveLocation

            val notificationTitle = app.getString(R.string.notification_live_location_title)
            val notificationContent = app.getString(R.string.notification_live_location_content)

            builder = notificationBuilder(
                context,
                notificationTitle,
                notificationContent,
                SharingLocationListActivity::class.java,
                false,
                notificationType
            )
        } else if (!hasLiveLocation && hasTrackLocation) {
            notificationType = LocationNotificationType.TrackLocation

            val notificationTitle = app.getString(R.string.notification_track_location_title)
            val notificationContent =
                app.getString(R.string.notification_tracking_location_content, companyName)

            builder = notificationBuilder(
                context,
                notificationTitle,
                notificationContent,
                SharingLocationListActivity::class.java,
                false,
                notificationType
            )
        } else if (hasLiveLocation && hasTrackLocation) {
            notificationType = LocationNotificationType.LiveLocationAndTrackLocation

            val notificationTitle = app.getString(R.string.sharing_location_title)
            val notificationContent =
                app.getString(R.string.notification_sharing_location_content)

            builder = notificationBuilder(
                context,
                notificationTitle,
                notificationContent,
                SharingLocationListActivity::class.java,
                false,
                notificationType
            )
        }

        // When nothing is shared, nothing is posted and an already shown notification stays until
        // clearFixedNotification is called.
        if (builder != null) {
            // Add channel for Android Above O Version
            createChannels(context)

            val notification = builder.build()

            // Show the notification
            doNotify(NOTIFICATION_ID, notification)
        }
    }

    /**
     * For track location feature, this notification asks the user to allow tracking
     *
     */
    fun createNotification() {
        val app = MainApp.getInstance()
        val context = app

        val sp = PreferenceManager.getDefaultSharedPreferences(context)
        // Falls back to the generic company name string when the preference has never been stored.
        val companyName = sp.getString(
            "preference_company_name",
            app.getString(R.string.generic_company_name)
        )

        // If tracking is not pending, no prompt is built and any earlier prompt is left as it is.
        if (TrackLocationManager.isPending()) {
            val notificationTitle = app.getString(R.string.title_track_location_details)
            val notificationContent = app.getString(
                R.string.notification_track_location_content,
                companyName
            )

            // Passing true makes this prompt swipeable, removes it on tap and gives it the online
            // icon; tapping opens the details activity with the TrackLocation type.
            val builder = notificationBuilder(
                context,
                notificationTitle,
                notificationContent,
                TrackLocationDetailsActivity::class.java,
                true,
                LocationNotificationType.TrackLocation
            )

            // Add channel for Android Above O Version
            createChannels(context)

            val notification = builder.build()

            doNotify(NOTIFICATION_ID_REQUEST, notification)
        }
    }

    /**
     * Build a location notification that opens the given activity when tapped
     */
    private fun <T : AppCompatActivity> notificationBuilder(
        context: Context,
        title: String,
        description: String,
        next: Class<T>,
        dismissible: Boolean,
        type: LocationNotificationType
    ): NotificationCompat.Builder {
        val notifyIntent = Intent(Intent.ACTION_MAIN)
        // SINGLE_TOP together with CLEAR_TOP brings an existing instance of the target activity to
        // the front instead of stacking a new copy.
        notifyIntent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP
        notifyIntent.addCategory(Intent.CATEGORY_LAUNCHER)

        notifyIntent.setClass(context, next)
        notifyIntent.putExtra("extra_tap_location_notification", type.name)

        // All three ongoing cases target the same activity with request code 0, so they share one
        // PendingIntent. FLAG_UPDATE_CURRENT overwrites its extra with the newest type. The prompt
        // targets a different activity, so its PendingIntent stays separate.
        val notifyPendingIntent = PendingIntent.getActivity(
            context,
            0,
            notifyIntent,
            PendingIntent.FLAG_UPDATE_CURRENT
        )

        return NotificationCompat.Builder(context, CHANNEL_LOCATION_ID)
            .apply {
                // The dismissible flag drives the icon, setOngoing and setAutoCancel together, so
                // the fixed notification cannot be swiped away and survives a tap.
                if (!dismissible) {
                    // Fixed Notification
                    setSmallIcon(R.drawable.ic_notif_sharing_location)
                } else {
                    // Dismissible Notification
                    setSmallIcon(R.drawable.ic_notif_online)
                }
                setContentTitle(title)
                setShowWhen(false)
                setOngoing(!dismissible)
                setAutoCancel(dismissible)
                setContentIntent(notifyPendingIntent)
                // Public visibility shows the full title and text on the lock screen.
                setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                setColor(ContextCompat.getColor(context, R.color.theme_color))
                setContentText(description)
            }
    }

    fun clearFixedNotification() {
        clearNotification(NOTIFICATION_ID)
        OLog.d(TAG, "Notification Live Location is cleared")
    }

    fun clearDismissibleNotification() {
        clearNotification(NOTIFICATION_ID_REQUEST)
        OLog.d(TAG, "Notification request is cleared")
    }


    /**
     * Removes both the ongoing notification and the request prompt; this overload differs from the
     * base clearNotification that takes an id.
     */
    fun clearNotification() {
        clearFixedNotification()
        clearDismissibleNotification()
        OLog.d(TAG, "All locations notifications cleared!")
    }
}
