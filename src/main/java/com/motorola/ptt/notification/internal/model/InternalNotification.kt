/*
 * An immutable record of a company notification. The secondary constructor leaves both ids and
 * historyName null, requires a non-null ufmi, and stores description as text.
 */
package com.motorola.ptt.notification.internal.model

/**
 * A company notification (workday or task event), from the server's list or from a push message.
 */
data class InternalNotification(
    val id: Long? = null,
    val notificationId: Long? = null,
    val notificationType: NotificationType,
    val timestamp: Long,
    val text: String,
    val ufmi: String? = null,
    val historyName: String? = null,
    val status: NotificationStatus
) {
    constructor(
        type: NotificationType,
        timestamp: Long,
        description: String,
        ufmi: String,
        status: NotificationStatus
    ) : this(null, null, type, timestamp, description, ufmi, null, status)
}
