/*
 * Keeps one progress notification for the backup upload under a fixed id, throttled by
 * lastProgress, the last percentage posted. NO_PROGRESS marks that no upload is running, which
 * makes the next update create the channel first. update is synchronized so concurrent calls can't
 * interleave reading and writing lastProgress.
 */
package com.motorola.ptt.notification.backup

import android.app.NotificationManager
import android.content.Context
import android.os.Build
import androidx.core.app.NotificationCompat
import com.motorola.ptt.MainApp
import com.motorola.ptt.R
import com.motorola.ptt.notification.BaseNotificationManager

/**
 * Shows the progress of the backup upload. update is called from the upload thread for every
 * chunk written; the notification is only posted again when the percentage changes.
 */
object BackupNotificationManager : BaseNotificationManager() {

    private const val NOTIFICATION_ID = 4
    private const val CHANNEL_BACKUP_ID = "channel_backup_id"
    private const val NO_PROGRESS = -1

    private var lastProgress = NO_PROGRESS

    override fun createChannels(context: Context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(createChannel(context, CHANNEL_BACKUP_ID,
                    R.string.notif_channel_backup, NotificationManager.IMPORTANCE_LOW))
        }
    }

    @Synchronized
    fun update(uploaded: Long, size: Long) {
        val context = MainApp.getInstance()
        // This is integer division: for example, 2500 of 10000 bytes gives 25. A size of zero or
        // less counts as 100.
        val progress = if (size > 0) (100 * uploaded / size).toInt() else 100
        if (progress == lastProgress) {
            return
        }
        // A new upload makes sure its channel exists
        if (lastProgress == NO_PROGRESS) {
            createChannels(context)
        }
        // On completion the state returns to NO_PROGRESS, so a new upload posts even its first
        // percentage. For example, finishing at 100 and then starting again at 0 posts 0.
        lastProgress = if (uploaded >= size) NO_PROGRESS else progress

        val builder = NotificationCompat.Builder(context, CHANNEL_BACKUP_ID)
                .setSmallIcon(R.drawable.ic_notif_backup)
                .setContentTitle(context.getString(R.string.backup_dialog_title))
                .setOnlyAlertOnce(true)
        // Completion is judged by bytes, not by the rounded percentage, so 9960 of 10000 still
        // shows as 99% in progress.
        if (uploaded >= size) {
            builder.setContentText(context.getString(R.string.backup_upload_media_completed))
                    .setAutoCancel(true)
        } else {
            builder.setContentText("$progress%")
                    .setProgress(100, progress, false)
                    .setOngoing(true)
        }
        doNotify(NOTIFICATION_ID, builder.build())
    }
}
