/*
 * Turns incoming Firebase data messages into in-app notifications. onMessageReceived hands the
 * message data to parseFcmMessage, which expects a single JSON wrapper, walks its "data" array,
 * skips visualized entries and passes each remaining entry to InternalNotificationManager with a
 * localized description. getDescription picks a past, future or today string resource by
 * notification type and event date, using getFormattedEventDate for the displayed day and
 * getEstimatedTime for shifted workday times. After the loop, the entries' ufmi values are sent to
 * ProfileRepository for a remote profile fetch.
 */
package com.motorola.ptt.firebase

import androidx.preference.PreferenceManager
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.google.gson.JsonParser
import com.google.gson.JsonSyntaxException
import com.motorola.ptt.MainApp
import com.motorola.ptt.R
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.model.profile.Profile
import com.motorola.ptt.notification.internal.InternalNotificationManager
import com.motorola.ptt.notification.internal.model.InternalNotification
import com.motorola.ptt.notification.internal.model.NotificationResponse
import com.motorola.ptt.notification.internal.model.NotificationStatus
import com.motorola.ptt.notification.internal.model.NotificationType
import com.motorola.ptt.repository.ProfileRepository
import com.motorola.ptt.util.DateUtils
import com.motorola.ptt.util.invoke
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

/**
 * Holds no fields, so each message is processed from scratch using the app-wide context from
 * MainApp.
 */
class InternalPushNotificationService : FirebaseMessagingService() {

    /**
     * Only the data map is read, so any notification payload carried by the message is ignored.
     */
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        parseFcmMessage(remoteMessage.data)
    }

    /**
     * The map must hold exactly one entry, whose value is a JSON object with a "data" array in
     * which each item describes one notification. The map's key is never read, only its single
     * value.
     */
    fun parseFcmMessage(data: Map<String, String>) {

        OLog.d(TAG, "data: $data")

        // An empty map, or one with two or more entries, is dropped whole before any parsing,
        // preference change or profile fetch takes place.
        if (data.size != 1) {
            OLog.w(TAG, "We expect only one json as a root object")
            return
        }

        val notificationJson = data.values.first()
        // Malformed JSON ends the whole call here, so no notification is created and no profile
        // request is made.
        val jsonElement = try {
            JsonParser().parse(notificationJson)
        } catch (ex: JsonSyntaxException) {
            OLog.e(TAG, "Wrapper $notificationJson is not JSON parsable")
            return
        }

        val context = MainApp.getInstance()

        val jsonObject = jsonElement.asJsonObject
        // A missing "data" key yields null, which skips the loop entirely, but the profile call
        // below still runs.
        val jsonArray = jsonObject("data")?.asJsonArray

        jsonArray?.forEach {
            it.asJsonObject.let { json ->
                val status = NotificationStatus(json("status")?.asString)

                // Entries that are already visualized are not shown again. return@let only leaves
                // this item's lambda, so the loop continues with the next entry.
                if (status == NotificationStatus.VISUALIZED) {
                    return@let
                }

                // Reading the value as a string can fail for non-primitive values. Such a failure,
                // like a missing key, falls back to an empty string before getTimestamp is called.
                val notificationDate = try {
                    json("notificationDate")?.asString ?: ""
                } catch (ex: Exception) {
                    OLog.e(TAG, "Error trying to parse notification date.")
                    ""
                }

                // Parsed as UTC, the same way as the server's notification list.
                val parsedNotificationDate = NotificationResponse().getTimestamp(notificationDate)

                // Every field falls back to a default when it is absent, so a partial entry still
                // produces a notification. For example, an offset of 0 leaves the shifted workday
                // time equal to the workday time itself.
                val eventDate = json("eventDate")?.asString ?: ""
                val notificationType = NotificationType(json("type")?.asString)
                val name = json("name")?.asString ?: ""
                val offset = json("offset")?.asInt ?: 0
                val workdayStartTime = json("workdayStartTime")?.asString ?: ""
                val workdayEndTime = json("workdayEndTime")?.asString ?: ""
                val timezone = json("timezone")?.asString ?: "UTC"

                // The flag is set once for each non-visualized entry, before its notification is
                // created. A message whose entries are all visualized leaves the flag untouched.
                PreferenceManager.getDefaultSharedPreferences(context).edit()
                    .putBoolean(
                        "preference_update_notifications",
                        true
                    ).apply()

                // The event date is converted first so getDescription receives both the epoch
                // millis, which decide past, today or future, and the display string inserted into
                // the text.
                val description =
                    getDescription(
                        name,
                        getFormattedEventDate(eventDate),
                        notificationType,
                        offset,
                        workdayStartTime,
                        workdayEndTime,
                        timezone
                    )

                // One notification is created per remaining entry. It carries the status read
                // above and an empty ufmi when that key is absent.
                InternalNotificationManager.createNotification(
                    InternalNotification(
                        type = notificationType,
                        timestamp = parsedNotificationDate,
                        description = description,
                        ufmi = json("ufmi")?.asString ?: "",
                        status = status
                    )
                )
            }
        }

        // Profiles are requested for every entry in the array, visualized ones included, and
        // always fetched remotely. A missing "data" array still triggers the call,
        // with an empty list.
        ProfileRepository(context)
            .getProfiles(jsonArray?.map {
                // Entries without a ufmi become profiles with an empty ufmi rather than being
                // filtered out.
                Profile(ufmi = it.asJsonObject("ufmi")?.asString ?: "")
            } ?: mutableListOf(), shouldFetchRemote = true)
    }

    /**
     * The past case is checked first, then the future case, and otherwise the today text is used.
     * Types without a future string, such as WORKDAY_STOP_DELAYED, show the today text for a
     * future event. For example, a WORKDAY_SKIP for which isTomorrowOrAfter holds uses
     * notification_future_workday_skip with the name and formatted date, while the same type for
     * the current day gets only the name.
     */
    fun getDescription(
        name: String,
        eventDay: Pair<Long, String>,
        type: NotificationType,
        offset: Int,
        workdayStartTime: String?,
        workdayEndTime: String?,
        timezone: String
    ): String {
        val context = MainApp.getInstance()
        // Both flags come only from the parsed millis. An event date that failed to parse arrives
        // as 0L and is classified by these helpers like any other timestamp.
        val isDateInFuture = DateUtils.isTomorrowOrAfter(eventDay.first)
        val isDateInPast = DateUtils.isYesterdayOrBefore(eventDay.first)

        // Unhandled types fall through to error_undefined instead of throwing, so the notification
        // is still created with that generic text.
        return when (type) {
            NotificationType.WORKDAY_STOP_DELAYED ->
                if (isDateInPast) context.getString(
                    R.string.notification_past_workday_stop_delayed,
                    name,
                    eventDay.second
                )
                else context.getString(R.string.notification_today_workday_stop_delayed, name)

            NotificationType.WORKDAY_START_DELAYED ->
                if (isDateInPast) context.getString(
                    R.string.notification_past_workday_start_delayed,
                    name,
                    eventDay.second
                )
                else context.getString(R.string.notification_today_workday_start_delayed, name)

            NotificationType.WORKDAY_OBSERVATION ->
                if (isDateInPast) context.getString(
                    R.string.notification_past_workday_observation,
                    name,
                    eventDay.second
                )
                else context.getString(R.string.notification_today_workday_observation, name)

            NotificationType.WORKDAY_SKIP ->
                if (isDateInPast) context.getString(
                    R.string.notification_past_workday_skip,
                    name,
                    eventDay.second
                )
                else if (isDateInFuture) context.getString(
                    R.string.notification_future_workday_skip,
                    name,
                    eventDay.second
                )
                else context.getString(R.string.notification_today_workday_skip, name)

            // A null start time becomes an empty string, which getEstimatedTime returns unchanged
            // because it cannot be parsed.
            NotificationType.WORKDAY_DELAY -> {
                // A delay is measured from the workday start, while an early end is
                // measured back from the workday end.
                val time =
                    getEstimatedTime(true, offset, workdayStartTime ?: "", timezone)
                if (isDateInPast) context.getString(
                    R.string.notification_past_workday_delay,
                    name,
                    time,
                    eventDay.second
                )
                else if (isDateInFuture) context.getString(
                    R.string.notification_future_workday_delay,
                    name,
                    time,
                    eventDay.second
                )
                else context.getString(R.string.notification_today_workday_delay, name, time)
            }

            NotificationType.WORKDAY_END_EARLY -> {
                // Here the offset is subtracted from the end time; for example, "17:00" with
                // offset 45 gives "16:15".
                val time = getEstimatedTime(false, offset, workdayEndTime ?: "", timezone)
                if (isDateInPast) context.getString(
                    R.string.notification_past_workday_end_early,
                    name,
                    time,
                    eventDay.second
                )
                else if (isDateInFuture) context.getString(
                    R.string.notification_future_workday_end_early,
                    name,
                    time,
                    eventDay.second
                )
                else context.getString(R.string.notification_today_workday_end_early, name, time)
            }

            NotificationType.TASK_PENDING ->
                if (isDateInPast) context.getString(
                    R.string.notification_past_task_pending,
                    name,
                    eventDay.second
                )
                else if (isDateInFuture) context.getString(
                    R.string.notification_future_task_pending,
                    name,
                    eventDay.second
                )
                else context.getString(R.string.notification_today_task_pending, name)

            NotificationType.TASK_STOP_DELAYED ->
                if (isDateInPast) context.getString(
                    R.string.notification_past_task_stop_delayed,
                    name,
                    eventDay.second
                )
                else context.getString(R.string.notification_today_task_stop_delayed, name)

            NotificationType.TASK_START_DELAYED ->
                if (isDateInPast) context.getString(
                    R.string.notification_past_task_start_delayed,
                    name,
                    eventDay.second
                )
                else context.getString(R.string.notification_today_task_start_delayed, name)

            NotificationType.TASK_DONE_INCOMPLETED ->
                if (isDateInPast) context.getString(
                    R.string.notification_past_task_done_incompleted,
                    name,
                    eventDay.second
                )
                else context.getString(R.string.notification_today_task_done_incompleted, name)

            NotificationType.TASK_STARTED_OUT_OF_RANGE ->
                if (isDateInPast) context.getString(
                    R.string.notification_past_task_started_out_of_range,
                    name,
                    eventDay.second
                )
                else context.getString(R.string.notification_today_task_started_out_of_range, name)

            NotificationType.OUT_OF_RANGE ->
                if (isDateInPast) context.getString(
                    R.string.notification_past_out_of_range,
                    name,
                    eventDay.second
                )
                else context.getString(R.string.notification_today_out_of_range, name)

            NotificationType.TURN_OFF_GPS ->
                if (isDateInPast) context.getString(
                    R.string.notification_past_turn_off_gps,
                    name,
                    eventDay.second
                )
                else context.getString(R.string.notification_today_turn_off_gps, name)

            NotificationType.BLOCKED_GPS ->
                if (isDateInPast) context.getString(
                    R.string.notification_past_blocked_gps,
                    name,
                    eventDay.second
                )
                else context.getString(R.string.notification_today_blocked_gps, name)

            NotificationType.TURN_OFF_CONNECTION ->
                if (isDateInPast) context.getString(
                    R.string.notification_past_turn_off_connection,
                    name,
                    eventDay.second
                )
                else context.getString(R.string.notification_today_turn_off_connection, name)

            else -> context.getString(R.string.error_undefined)
        }
    }

    /**
     * Returns the event day both as epoch millis and as a localized date string. The input is read
     * as yyyy-MM-dd in the device's default time zone, and any parsing failure yields 0L, which is
     * then formatted like a real date.
     */
    private fun getFormattedEventDate(eventTime: String): Pair<Long, String> {
        val parsedEventDate = try {
            SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).parse(eventTime)?.time ?: 0L
        } catch (ex: Exception) {
            OLog.e(TAG, "Error trying to parse event time.")
            0L
        }
        // The year is only shown when the event is not in the current year
        val flags =
            if (Calendar.getInstance().get(Calendar.YEAR) == Calendar.getInstance()
                    .apply { timeInMillis = parsedEventDate }.get(
                        Calendar.YEAR
                    )
            )
                // An event in the current year shows only the day and month. An event from another
                // year, including the 0L fallback, also shows the year.
                android.text.format.DateUtils.FORMAT_SHOW_DATE
            else
                android.text.format.DateUtils.FORMAT_SHOW_DATE or android.text.format.DateUtils.FORMAT_SHOW_YEAR

        // This DateUtils is the app's own helper. It is distinct from
        // android.text.format.DateUtils, whose flags are passed in.
        return Pair(
            parsedEventDate, DateUtils.formatDateTime(
                MainApp.getInstance(),
                parsedEventDate,
                flags
            )
        )
    }

    /**
     * Shifts an HH:mm wall-clock time by offset minutes and returns it as HH:mm again. Parsing and
     * formatting share one formatter and one zone, so the result stays in that zone's local time;
     * for example, "08:00" with offset 30 and isDelay true gives "08:30". Only hours and minutes
     * are printed, so a shift past midnight wraps around: "23:30" plus 60 gives "00:30".
     */
    private fun getEstimatedTime(
        isDelay: Boolean,
        offset: Int,
        time: String,
        timezone: String
    ): String {
        val simpleDateFormat = SimpleDateFormat("HH:mm", Locale.getDefault()).apply {
            // TimeZone.getTimeZone falls back to GMT for an unknown zone ID, so a bad timezone
            // value does not throw.
            timeZone = TimeZone.getTimeZone(timezone)
        }
        // A missing or unparsable time is shown as given, so the notice is still created.
        val parsedTime = try {
            simpleDateFormat.parse(time)?.time
        } catch (ex: ParseException) {
            return time
        }
        // The offset is in minutes and is converted to milliseconds, so 30 becomes 1,800,000.
        val offsetAdjust = offset * 60 * 1000L

        return if (isDelay)
            simpleDateFormat.format(parsedTime?.plus(offsetAdjust))
        else
            simpleDateFormat.format(parsedTime?.minus(offsetAdjust))
    }

    companion object {
        /**
         * Log tag shared by every OLog call in this class.
         */
        const val TAG = "InternalPushNotificationService"
    }
}
