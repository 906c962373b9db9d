/*
 * Cancels app notifications by the fixed id of their NotificationType through
 * NotificationManagerCompat. The single instance is built on the first getInstance call from the
 * Application, so MainApp.onCreate must have run; after that call it is never null.
 */
package com.motorola.ptt

import android.content.Context
import androidx.core.app.NotificationManagerCompat

/** Owns the app's notifications that are not tied to a conversation, one id per type. */
class NotificationBoss private constructor(private val context: Context) {

    enum class NotificationType(val id: Int) {
        /** Asks the user to sign in again. */
        REVALIDATE_CREDS(1001)
    }

    fun cancel(type: NotificationType) = NotificationManagerCompat.from(context).cancel(type.id)

    companion object {
        private var instance: NotificationBoss? = null

        @JvmStatic
        fun getInstance(): NotificationBoss? {
            if (instance == null) instance = NotificationBoss(MainApp.getInstance())
            return instance
        }
    }
}
