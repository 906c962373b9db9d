/*
 * Holds one scheduled task and works out when it really ran from its events. It takes the latest
 * START and the latest FINISH timestamps, each null when there is none. getRealTime formats them
 * as a time range.
 */
package com.motorola.ptt.schedule.task.model

import android.content.Context
import com.motorola.ptt.util.DateUtils

/**
 * A task of one day's schedule, as the workday server sends it (Gson). date is the day's
 * timestamp; the times are epoch milliseconds.
 */
data class Task(
    val id: String? = null,
    val title: String? = null,
    val taskStatus: TaskStatus = TaskStatus.UNDEFINED,
    val date: Long? = null,
    val timezone: String? = null,
    val startTimestamp: Long? = null,
    val endTimestamp: Long? = null,
    val isEvidenceMandatory: Boolean = false,
    val activities: List<TaskActivity> = emptyList(),
    val events: List<TaskEvent> = emptyList(),
    val location: TaskLocation? = null,
    /** The employee the task is for; null for the user's own tasks. */
    val assignee: String? = null
) {

    /**
     * The latest START wins. With START events at 09:00 and 11:00, this returns 11:00.
     */
    fun eventsLastStartTimeStamp(): Long? =
        events.filter { it.type == TaskEventType.START }.maxOfOrNull { it.timestamp }

    fun eventsLastFinishTimeStamp(): Long? =
        events.filter { it.type == TaskEventType.FINISH }.maxOfOrNull { it.timestamp }

    /**
     * The time the task really ran, "start - finish" from its events; a missing end is "—:—".
     */
    fun getRealTime(context: Context): String =
        listOf(eventsLastStartTimeStamp(), eventsLastFinishTimeStamp()).joinToString(" - ") {
            // Each end is formatted on its own, so a task that started but has not finished reads
            // like "09:00 - —:—".
            it?.let { time -> DateUtils.formatDateTime(context, time, android.text.format.DateUtils.FORMAT_SHOW_TIME) } ?: "—:—"
        }
}
