/*
 * Two-value status parsed from server text with NotificationStatus("VISUALIZED"). Matching is
 * exact and case-sensitive, so "visualized" yields NOT_VISUALIZED.
 */
package com.motorola.ptt.notification.internal.model

enum class NotificationStatus {
    NOT_VISUALIZED,
    VISUALIZED;

    companion object {
        /** The status the server names; NOT_VISUALIZED for a missing or unknown one. */
        operator fun invoke(status: String?): NotificationStatus = values().firstOrNull { it.name == status } ?: NOT_VISUALIZED
    }
}
