/*
 * Checks how server notification records become internal notifications and posted notices. It
 * covers the conversion from NotificationResponse, keeping and posting one notification through
 * InternalNotificationManager, and the path of a push message through
 * InternalPushNotificationService. The manager's list is shared across tests, so it is cleared
 * first. The default time zone is moved away from UTC to show that server dates are still read as
 * UTC, and the original zone is restored afterwards.
 */
package com.motorola.ptt.notification

import android.app.Notification
import android.app.NotificationManager
import org.robolectric.RuntimeEnvironment
import androidx.preference.PreferenceManager
import com.google.firebase.messaging.RemoteMessage
import com.motorola.ptt.MainApp
import com.motorola.ptt.firebase.InternalPushNotificationService
import com.motorola.ptt.R
import com.motorola.ptt.notification.internal.InternalNotificationManager
import com.motorola.ptt.notification.internal.model.NotificationResponse
import com.motorola.ptt.notification.internal.model.NotificationStatus
import com.motorola.ptt.notification.internal.model.NotificationType
import com.motorola.ptt.notification.internal.model.NotificationsResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
class InternalNotificationTest {

    private val app = RuntimeEnvironment.getApplication() as MainApp
    private val zone = TimeZone.getDefault()
    /**
     * A getter in the default zone, evaluated after setUp changes the zone; it yields the event
     * date the conversion treats as today.
     */
    private val today get() = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())

    @Before
    fun setUp() {
        TimeZone.setDefault(TimeZone.getTimeZone("America/Sao_Paulo"))
        InternalNotificationManager.notifications.clear()
    }

    @After
    fun tearDown() = TimeZone.setDefault(zone)

    /**
     * Collects the main text of every notice posted so far.
     */
    private fun postedTexts() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        .map { it.extras.getCharSequence(Notification.EXTRA_TEXT).toString() }

    @Test
    fun serverListConvertsToInternalNotificationsInOrder() {
        // Three records cover a past event, an unparsable notification date and a missing end
        // time; the result keeps their input order, ids 7, 8, 9.
        val list = NotificationResponse(2, listOf(
            NotificationsResponse(id = 7, type = "TURN_OFF_GPS", name = "Ana", notificationDate = "2024-01-01 12:00:00",
                eventDate = "2020-03-04", ufmi = "100*1*2", status = "VISUALIZED"),
            NotificationsResponse(id = 8, type = "WORKDAY_DELAY", name = "Bia", notificationDate = "bad",
                eventDate = today, offset = 45, workdayStartTime = "08:30", timezone = "UTC"),
            // no workday end time: the notice still comes, without the time
            NotificationsResponse(id = 9, type = "WORKDAY_END_EARLY", name = "Caio", eventDate = today, offset = 30)
        )).toInternalNotification()

        assertEquals(listOf(7L, 8L, 9L), list.map { it.notificationId })
        assertEquals(app.getString(R.string.notification_today_workday_end_early, "Caio", ""), list[2].text)
        // Server dates are UTC whatever the device zone.
        assertEquals(1704110400000L, list[0].timestamp)
        assertEquals(NotificationStatus.VISUALIZED, list[0].status)
        assertEquals(NotificationType.TURN_OFF_GPS, list[0].notificationType)
        assertEquals("Ana", list[0].historyName)
        // An event date that is not today uses the past-tense string, with the date formatted by
        // DateUtils in the device's zone.
        assertEquals(app.getString(R.string.notification_past_turn_off_gps, "Ana",
            android.text.format.DateUtils.formatDateTime(app,
                SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).parse("2020-03-04")!!.time,
                android.text.format.DateUtils.FORMAT_SHOW_DATE or android.text.format.DateUtils.FORMAT_SHOW_YEAR)),
            list[0].text)
        // A date that does not parse reads as now; the delay is added to the workday start.
        assertEquals(System.currentTimeMillis().toDouble(), list[1].timestamp.toDouble(), 60000.0)
        // The delay text adds the 45-minute offset to the 08:30 start, giving 09:15.
        assertEquals(app.getString(R.string.notification_today_workday_delay, "Bia", "09:15"), list[1].text)
        assertEquals(NotificationStatus.NOT_VISUALIZED, list[1].status)
        // An empty response converts to an empty list.
        assertEquals(emptyList<Any>(), NotificationResponse().toInternalNotification())
    }

    @Test
    fun createdNotificationIsKeptAndShown() {
        val notification = NotificationResponse(1, listOf(NotificationsResponse(id = 1, type = "BLOCKED_GPS",
            name = "Caio", notificationDate = "2024-01-01 12:00:00", eventDate = today))).toInternalNotification()[0]
        // createNotification both appends to the shared list and posts a notice with the today
        // text for BLOCKED_GPS.
        InternalNotificationManager.createNotification(notification)

        assertEquals(listOf(notification), InternalNotificationManager.notifications)
        assertEquals(listOf(app.getString(R.string.notification_today_blocked_gps, "Caio")), postedTexts())
    }

    @Test
    fun pushMessageIsShownAndListed() {
        // Three entries: a TURN_OFF_GPS for today, a VISUALIZED BLOCKED_GPS with no event date,
        // and a WORKDAY_DELAY with an offset but no start time. Only the first and third are
        // listed and posted.
        val json = """{"data":[{"status":"NOT_VISUALIZED","notificationDate":"2024-01-01 12:00:00","eventDate":"$today",
            "type":"TURN_OFF_GPS","name":"Ana","ufmi":"100*1*2"},{"status":"VISUALIZED","type":"BLOCKED_GPS","name":"Old"},
            {"eventDate":"$today","type":"WORKDAY_DELAY","name":"Bia","offset":45}]}"""
        // Firebase hands the message to the service declared for MESSAGING_EVENT
        val service = Robolectric.buildService(InternalPushNotificationService::class.java).create().get()
        // The service is called directly with a RemoteMessage carrying the JSON under the payload
        // key.
        service.onMessageReceived(RemoteMessage.Builder("sender@fcm.googleapis.com").addData("payload", json).build())

        // the entry without notification date or workday start time is kept too, dated now
        val texts = listOf(app.getString(R.string.notification_today_turn_off_gps, "Ana"),
            app.getString(R.string.notification_today_workday_delay, "Bia", ""))
        assertEquals(texts, InternalNotificationManager.notifications.map { it.text })
        // the same UTC reading as the server's list, whatever the device's zone
        assertEquals(1704110400000L, InternalNotificationManager.notifications[0].timestamp)
        assertEquals(System.currentTimeMillis().toDouble(), InternalNotificationManager.notifications[1].timestamp.toDouble(), 60000.0)
        assertEquals(texts, postedTexts())
        // Handling the push also sets preference_update_notifications to true.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("preference_update_notifications", false))
    }
}
