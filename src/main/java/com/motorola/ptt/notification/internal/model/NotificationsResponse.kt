package com.motorola.ptt.notification.internal.model

/** One entry of the server's notification list. */
data class NotificationsResponse(
    var id: Long? = null,
    var type: String? = null,
    var name: String = "",
    var notificationDate: String = "",
    var eventDate: String = "",
    var offset: Int? = null,
    var workdayStartTime: String? = null,
    var workdayEndTime: String? = null,
    var timezone: String? = null,
    var ufmi: String? = null,
    var status: String? = null
)
