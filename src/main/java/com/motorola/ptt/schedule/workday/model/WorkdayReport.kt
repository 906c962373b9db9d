/*
 * Pairs a report kind with the day it concerns, as ScheduleViewModel.sendReport sends it.
 */
package com.motorola.ptt.schedule.workday.model

/**
 * A report about the workday of date (the day's timestamp): a delay, an early end or a skipped day.
 */
data class WorkdayReport(val type: Type, val date: Long) {
    enum class Type { WORKDAY_DELAY, WORKDAY_END_EARLY, WORKDAY_SKIP }
}
