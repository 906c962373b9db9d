/*
 * Turns a notifications response into display-ready InternalNotification objects. For each entry,
 * toInternalNotification parses the UTC notification date into epoch milliseconds and turns the
 * event date into a timestamp plus a localized date label. getDescription then uses that timestamp
 * to choose a past, future or today string resource for the notification type. For delay and
 * early-end types, getEstimatedTime shifts the start or end time by the offset in minutes. All
 * string lookups go through the application instance returned by MainApp.getInstance().
 */
package com.motorola.ptt.notification.internal.model

import android.text.format.DateUtils.FORMAT_SHOW_DATE
import android.text.format.DateUtils.FORMAT_SHOW_YEAR
import com.motorola.ptt.MainApp
import com.motorola.ptt.R
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.util.DateUtils
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Both fields are nullable with null defaults, so an instance can be built with either or both
 * missing; notificationsCount is not read by any of the conversion code here.
 */
data class NotificationResponse (
    var notificationsCount: Int? = null,
    var notifications: List<NotificationsResponse>? = null,
){
     /**
      * Maps entries one to one and in order, leaving id null on each result. A null notifications
      * list gives an empty list, not null.
      */
     fun toInternalNotification(): List<InternalNotification> {
        val internalNotifications = mutableListOf<InternalNotification>()
        notifications?.forEach { notification ->
            val timestamp = getTimestamp(notification.notificationDate)
            val internalNotification = InternalNotification(
                id = null,
                notificationId = notification.id,
                notificationType = NotificationType(notification.type),
                timestamp = timestamp,
                text = getDescription(
                    notification.name,
                    getFormattedEventDate(notification.eventDate),
                    NotificationType(notification.type),
                    notification.offset,
                    notification.workdayStartTime,
                    notification.timezone,
                    notification.workdayEndTime),
                ufmi = notification.ufmi,
                historyName = notification.name,
                status = NotificationStatus(notification.status)
            )
            internalNotifications.add(internalNotification)
        }
        return internalNotifications
    }

    /**
     * Branches on type against the NotificationType constants; any type not listed yields the
     * error_undefined string. Types with a single isDateInPast check use the today string for both
     * today and future dates. Only WORKDAY_SKIP, WORKDAY_DELAY, WORKDAY_END_EARLY and TASK_PENDING
     * also check isDateInFuture and have a separate future wording.
     */
    fun getDescription(
        name: String,
        eventDate: Pair<Long, String>,
        type: NotificationType,
        offset: Int?,
        startTime: String?,
        timezone: String?,
        endTime: String?):String {
        val context = MainApp.getInstance()

        // The label is placed only in the past and future strings; today strings take just the
        // name, plus the estimated time where one applies.
        val formattedDate = eventDate.second
        val eventDateTimeStamp = eventDate.first

        return when (type) {
            NotificationType.WORKDAY_START_DELAYED -> if(isDateInPast(eventDateTimeStamp)){
                context.getString(R.string.notification_past_workday_start_delayed, name, formattedDate)
            } else {
                context.getString(R.string.notification_today_workday_start_delayed, name)
            }
            NotificationType.WORKDAY_STOP_DELAYED -> if(isDateInPast(eventDateTimeStamp)){
                context.getString(R.string.notification_past_workday_stop_delayed, name, formattedDate)
            } else {
                context.getString(R.string.notification_today_workday_stop_delayed, name)
            }
            NotificationType.WORKDAY_OBSERVATION -> if(isDateInPast(eventDateTimeStamp)){
                context.getString(R.string.notification_past_workday_observation, name, formattedDate)
            } else {
                context.getString(R.string.notification_today_workday_observation, name)
            }
            NotificationType.WORKDAY_SKIP -> if(isDateInPast(eventDateTimeStamp)){
                context.getString(R.string.notification_past_workday_skip, name, formattedDate)
            } else if(isDateInFuture(eventDateTimeStamp)){
                context.getString(R.string.notification_future_workday_skip, name, formattedDate)
            } else {
                context.getString(R.string.notification_today_workday_skip, name)
            }
            NotificationType.WORKDAY_DELAY -> {
                // A missing offset counts as 0, so the start time is shown unchanged. A missing
                // timezone defaults to "UTC".
                val delayedTime = getEstimatedTime(
                    true,
                    offset?:0,
                    startTime?:"",
                    timezone?:"UTC")
                if(isDateInPast(eventDateTimeStamp)){
                    context.getString(R.string.notification_past_workday_delay, name, delayedTime, formattedDate)
                } else if(isDateInFuture(eventDateTimeStamp)){
                    context.getString(R.string.notification_future_workday_delay, name, delayedTime, formattedDate)
                } else {
                    context.getString(R.string.notification_today_workday_delay, name, delayedTime)
                }
            }
            NotificationType.WORKDAY_END_EARLY -> {
                // true adds the offset and false subtracts it. Here the workday end time is moved
                // earlier by offset minutes, while WORKDAY_DELAY moves the start time later.
                val anticipatedTime = getEstimatedTime(
                    false,
                    offset?:0,
                    endTime?:"",
                    timezone?:"UTC")
                if(isDateInPast(eventDateTimeStamp)){
                    context.getString(R.string.notification_past_workday_end_early, name, anticipatedTime, formattedDate)
                } else if(isDateInFuture(eventDateTimeStamp)){
                    context.getString(R.string.notification_future_workday_end_early, name, anticipatedTime, formattedDate)
                } else {
                    context.getString(R.string.notification_today_workday_end_early, name, anticipatedTime)
                }
            }
            NotificationType.TASK_START_DELAYED -> if(isDateInPast(eventDateTimeStamp)){
                context.getString(R.string.notification_past_task_start_delayed, name, formattedDate)
            } else {
                context.getString(R.string.notification_today_task_start_delayed, name)
            }
            NotificationType.TASK_STOP_DELAYED -> if(isDateInPast(eventDateTimeStamp)){
                context.getString(R.string.notification_past_task_stop_delayed, name, formattedDate)
            } else {
                context.getString(R.string.notification_today_task_stop_delayed, name)
            }
            NotificationType.TASK_PENDING -> if(isDateInPast(eventDateTimeStamp)){
                context.getString(R.string.notification_past_task_pending, name, formattedDate)
            } else if(isDateInFuture(eventDateTimeStamp)){
                context.getString(R.string.notification_future_task_pending, name, formattedDate)
            } else {
                context.getString(R.string.notification_today_task_pending, name)
            }
            NotificationType.TASK_DONE_INCOMPLETED -> if(isDateInPast(eventDateTimeStamp)){
                context.getString(R.string.notification_past_task_done_incompleted, name, formattedDate)
            } else {
                context.getString(R.string.notification_today_task_done_incompleted, name)
            }
            NotificationType.TASK_STARTED_OUT_OF_RANGE -> if(isDateInPast(eventDateTimeStamp)){
                context.getString(R.string.notification_past_task_started_out_of_range, name, formattedDate)
            } else {
                context.getString(R.string.notification_today_task_started_out_of_range, name)
            }
            NotificationType.OUT_OF_RANGE -> if(isDateInPast(eventDateTimeStamp)){
                context.getString(R.string.notification_past_out_of_range, name, formattedDate)
            } else {
                context.getString(R.string.notification_today_out_of_range, name)
            }
            NotificationType.TURN_OFF_GPS -> if(isDateInPast(eventDateTimeStamp)){
                context.getString(R.string.notification_past_turn_off_gps, name, formattedDate)
            } else {
                context.getString(R.string.notification_today_turn_off_gps, name)
            }
            NotificationType.BLOCKED_GPS -> if(isDateInPast(eventDateTimeStamp)){
                context.getString(R.string.notification_past_blocked_gps, name, formattedDate)
            } else {
                context.getString(R.string.notification_today_blocked_gps, name)
            }
            NotificationType.TURN_OFF_CONNECTION -> if(isDateInPast(eventDateTimeStamp)){
                context.getString(R.string.notification_past_turn_off_connection, name, formattedDate)
            } else {
                context.getString(R.string.notification_today_turn_off_connection, name)
            }
            else -> context.getString(R.string.error_undefined)
        }
    }

    /**
     * Reads the text as UTC in the form yyyy-MM-dd HH:mm:ss. Any failure, or a null parse result,
     * returns the current time, so the result is never missing.
     */
    fun getTimestamp(notificationDate: String): Long{
        val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
        format.timeZone = TimeZone.getTimeZone("UTC")

        return try {
            val utcDate = format.parse(notificationDate)
            utcDate?.time?: Date().time
        } catch (e: Exception) {
            OLog.d(TAG,"Error at try parse notification date: ${e.message}")
            Date().time
        }
    }

    /**
     * Thin wrapper that keeps the branch conditions in getDescription short.
     */
    private fun isDateInPast(date: Long): Boolean{
        return DateUtils.isYesterdayOrBefore(date)
    }

    private fun isDateInFuture(date: Long): Boolean{
        return DateUtils.isTomorrowOrAfter(date)
    }

    /**
     * The result is always HH:mm, so a shift across midnight wraps. For example, "08:15" delayed
     * by 30 gives "08:45", "17:00" ended early by 45 gives "16:15", and "23:50" delayed by 20
     * gives "00:10".
     */
    private fun getEstimatedTime(
        isDelayed: Boolean,
        offset: Int,
        time: String,
        timezone: String): String{
        val format = SimpleDateFormat("HH:mm", Locale.getDefault())
        format.timeZone = TimeZone.getTimeZone(timezone)
        // Parsing and formatting use the same zone, so only the hour and minute matter. An unknown
        // zone ID falls back to GMT. An unparsable time, including the "" passed for a null start
        // or end time, is returned as given.
        val date = try {
            format.parse(time)
        } catch (e: ParseException) {
            return time
        }
        val dateInMilliseconds = date?.time

        // Converts the offset from minutes to milliseconds using Long arithmetic, so a large
        // offset cannot overflow Int. For example, 30 becomes 1,800,000.
        val offsetInMilliseconds = offset * 60L * 1000L

        return if(isDelayed){
            format.format(dateInMilliseconds?.plus(offsetInMilliseconds))
        } else {
            format.format(dateInMilliseconds?.minus(offsetInMilliseconds))
        }
    }

    /**
     * Parses yyyy-MM-dd in the device's default zone, so the timestamp is local midnight of that
     * day. It returns that timestamp with a label that adds the year only when the event year
     * differs from the current year.
     */
    private fun getFormattedEventDate(eventTime: String): Pair<Long, String>{
        val format = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        val eventDateTimestamp = format.parse(eventTime)?.time ?: 0L

        val cal = Calendar.getInstance()
        val currentYear = cal[Calendar.YEAR]
        cal.timeInMillis = eventDateTimestamp
        // For example, if the current year is 2025 and the event year is 2023, the flags add
        // FORMAT_SHOW_YEAR; an event in 2025 shows only the date.
        val flags = if (currentYear != cal[Calendar.YEAR]) {
            FORMAT_SHOW_DATE or FORMAT_SHOW_YEAR
        } else {
            FORMAT_SHOW_DATE
        }
        return Pair(eventDateTimestamp, DateUtils.formatDateTime(MainApp.getInstance(), eventDateTimestamp, flags))
    }

    companion object {
        /**
         * Log tag passed to OLog.d when getTimestamp fails to parse a date.
         */
        const val TAG = "NotificationResponse"
    }
}
