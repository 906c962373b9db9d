package com.motorola.ptt.schedule.task.model

import com.motorola.ptt.schedule.workday.model.Workday

/**
 * One day of the schedule: date is the day's timestamp (epoch milliseconds).
 */
data class Schedule(
    val date: Long = 0,
    val tasks: List<Task>? = null,
    val workday: Workday? = null
)
