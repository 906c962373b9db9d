/*
 * Lists the kinds of notification the server sends about workdays, tasks, range, GPS and
 * connection. The companion maps a server string onto them by exact name.
 */
package com.motorola.ptt.notification.internal.model

enum class NotificationType {
    WORKDAY_START_DELAYED,
    WORKDAY_STOP_DELAYED,
    WORKDAY_OBSERVATION,
    WORKDAY_SKIP,
    WORKDAY_DELAY,
    WORKDAY_END_EARLY,
    TASK_START_DELAYED,
    TASK_STOP_DELAYED,
    TASK_PENDING,
    TASK_DONE_INCOMPLETED,
    TASK_STARTED_OUT_OF_RANGE,
    OUT_OF_RANGE,
    TURN_OFF_GPS,
    BLOCKED_GPS,
    TURN_OFF_CONNECTION,
    UNKNOWN;

    /**
     * The match is case-sensitive. For example, "TASK_PENDING" gives TASK_PENDING, while
     * "task_pending" or null gives UNKNOWN.
     */
    companion object {
        /** The type the server names; UNKNOWN for a missing or unknown name. */
        operator fun invoke(type: String?): NotificationType = values().firstOrNull { it.name == type } ?: UNKNOWN
    }
}
