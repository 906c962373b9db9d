package com.motorola.ptt.schedule.workday.model

/**
 * The working hours of one day, "HH:mm" in the given time zone.
 */
data class Workday(
    val startTime: String? = null,
    val endTime: String? = null,
    val timezone: String? = null
)
