/*
 * Robolectric tests of the location tracking that a company can ask for. setUp points the tracking
 * server preference at a local TrackLocationServer, stores the company's request, grants location
 * permissions and turns GPS on. startMainService then binds the app to a real PttService. Each
 * test then drives requests through `app.ipDispatch`, answers them on
 * TrackLocationDetailsActivity, and feeds fixes through DeviceLocation. Answers and reports are
 * checked on the server. setUp must finish before startMainService, because the manager reads its
 * preferences while the service starts.
 */
package com.motorola.ptt.tracklocation

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.location.LocationManager
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.ListView
import androidx.appcompat.app.AlertDialog
import androidx.preference.PreferenceManager
import com.motorola.ptt.MainApp
import com.motorola.ptt.PttService
import com.motorola.ptt.R
import com.motorola.ptt.frameworks.dispatch.internal.Dispatch
import com.motorola.ptt.stubs.DeviceLocation
import com.motorola.ptt.view.livelocation.SharingLocationListActivity
import com.motorola.ptt.stubs.TrackLocationServer
import com.motorola.ptt.tracklocation.TrackLocationManager.RequestAnswer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class TrackLocationTest {

    private val app = RuntimeEnvironment.getApplication() as MainApp
    /**
     * A new server is built and started for every test, since JUnit makes a new instance per test,
     * and tearDown stops it.
     */
    private val server = TrackLocationServer("ACME").apply { start() }
    private val prefs = PreferenceManager.getDefaultSharedPreferences(app)

    @Before
    fun setUp() {
        // The manager keeps the preferences of the app it first ran with, and every test has an app of its own.
        TrackLocationManager::class.java.getDeclaredField("sharedPreferences").apply { isAccessible = true }.set(null, prefs)
        // The id comes back as the answer's "ufmi", as checked in the first test.
        app.ipDispatch.setDispatchId("100*1*9")
        prefs.edit().putString("preference_track_location_server_address", server.url)
            .putString("preference_company_name", "ACME")
            .putBoolean(MainApp.PREF_FEATURE_TRACK_LOCATION, true)
            // the company asked for tracking, every 2 s
            .putBoolean("preference_track_location_status", true)
            .putLong("preference_track_location_frequency", 2)
            .putInt("preference_track_location_response", RequestAnswer.NOT_REQUESTED.value).commit()
        // With both permissions granted and GPS on, Allow answers straight away. The location-off
        // test turns GPS off to reach the settings dialog instead.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        shadowOf(app.getSystemService(LocationManager::class.java)).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
    }

    @After
    fun tearDown() = server.stop()

    /** The main service starts, and the app binds to it as it does at start. */
    private fun startMainService() {
        val service = Robolectric.buildService(PttService::class.java).create().get()
        // bindService to PttService now hands back this service's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, PttService::class.java), service.onBind(Intent()))
        app.onCreate()
        // Idling delivers the posted service connection, so tracking is running when this returns.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Polls up to 200 times, 25 ms apart, which is about 5 s. Each round idles the main looper so
     * posted work runs, and the first non-null value is returned.
     */
    private fun <T> await(what: () -> T?): T {
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idle()
            what()?.let { return it }
            Thread.sleep(25)
        }
        throw AssertionError("timed out")
    }

    /** Feeds a fix and lets [seconds] pass; returns the reports the server holds then. */
    private fun feedAndWait(latitude: Double, seconds: Long = 2): Int {
        // Longitude is latitude plus one, so a fix of 10.0 is fed as 10.0, 11.0.
        DeviceLocation.feed(latitude, latitude + 1)
        // idleFor moves the fake clock, which runs the report loop's delayed tasks. The real sleep
        // gives work off the main looper time to reach the server.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))
        Thread.sleep(300)
        return server.locations.size
    }

    /**
     * takeIf stays null until the count is reached, which keeps await polling.
     */
    private fun awaitReports(count: Int) = await { server.locations.size.takeIf { it >= count } }

    private fun answerFromScreen(button: Int, intent: Intent = Intent(app, TrackLocationDetailsActivity::class.java)) {
        val activity = Robolectric.buildActivity(TrackLocationDetailsActivity::class.java, intent).setup().get()
        // Clicks the given answer button and expects the screen to close itself.
        activity.findViewById<View>(button).performClick()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun theCompanysRequestAllowedFromItsNotificationReportsTheFedLocations() {
        startMainService()
        // Notification 3 is the request notice the test then taps.
        app.ipDispatch.receive(Dispatch.TrackLocationRequest(2))
        shadowOf(Looper.getMainLooper()).idle()
        val request = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(3)
        val tap = shadowOf(request.contentIntent).savedIntent
        assertEquals(TrackLocationDetailsActivity::class.java.name, tap.component!!.className)

        answerFromScreen(R.id.btn_allow_track_location, tap)
        // The answer is posted asynchronously, so the test polls for it.
        val answer = await { server.answers.lastOrNull() }
        assertEquals("ACCEPTED", answer["answer"].asString)
        assertEquals("100*1*9", answer["ufmi"].asString)
        assertTrue(DeviceLocation.isRequested)
        // while tracked, an ongoing notice opens the list of what is shared
        val ongoing = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(2)
        assertEquals(app.getString(R.string.notification_track_location_title), ongoing.extras.getString(Notification.EXTRA_TITLE))
        val list = Robolectric.buildActivity(SharingLocationListActivity::class.java, shadowOf(ongoing.contentIntent).savedIntent).setup().get()
        assertEquals(app.getString(R.string.notification_tracking_location_content, "ACME"),
            list.findViewById<ListView>(R.id.list_sharing_location).adapter.getItem(0))

        // With the 2 s frequency, each fix is reported once the clock has moved 2 s. The latitudes
        // must arrive in feed order, 10.0 then 20.0.
        feedAndWait(10.0)
        awaitReports(1)
        feedAndWait(20.0)
        awaitReports(2)
        assertEquals(listOf(10.0, 20.0), server.locations.take(2).map { it["latitude"].asDouble })
        assertTrue(server.locations[0]["hasLocationPermission"].asBoolean)
    }

    @Test
    fun allowWithLocationOffPointsToTheLocationSettingsAndAnswersNothing() {
        // With GPS off, Allow shows a dialog, and its positive button opens the location settings.
        shadowOf(app.getSystemService(LocationManager::class.java)).setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        val activity = Robolectric.buildActivity(TrackLocationDetailsActivity::class.java).setup().get()
        activity.findViewById<View>(R.id.btn_allow_track_location).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).nextStartedActivity.action)
        // No answer reaches the server, because Allow never completed.
        assertTrue(server.answers.isEmpty())
    }

    @Test
    fun denyAnswersTheServerAndReportsNothingMore() {
        // ACCEPTED is already stored, so starting the service begins tracking without any request.
        prefs.edit().putInt("preference_track_location_response", RequestAnswer.ACCEPTED.value).commit()
        startMainService()
        feedAndWait(10.0)
        awaitReports(1)

        answerFromScreen(R.id.btn_deny_track_location)
        assertEquals("DENIED", await { server.answers.lastOrNull() }["answer"].asString)
        assertFalse(DeviceLocation.isRequested)
        val reported = server.locations.size
        // 6 s covers three 2 s periods, and the count must not grow in any of them.
        assertEquals(reported, feedAndWait(30.0, 6))
    }

    @Test
    fun frequencyChangeKeepsOneReportLoop() {
        prefs.edit().putInt("preference_track_location_response", RequestAnswer.ACCEPTED.value).commit()
        startMainService()
        // enabling again while tracking must not start a second loop
        TrackLocationManager.setServiceStatusEnabled(app, true)
        TrackLocationManager.updateFrequency(app, 10, DeviceLocation.client)
        assertEquals(10L, prefs.getLong("preference_track_location_frequency", 0))
        // At 10 s, 6 s is too early for a report. A loop left at 2 s would already have sent some.
        assertEquals(0, feedAndWait(10.0, 6))
        feedAndWait(10.0, 4)
        // 6 s plus 4 s reaches the 10 s period, giving exactly one report. A second loop would
        // show up as a larger count after the extra sleep.
        awaitReports(1)
        Thread.sleep(300)
        assertEquals(1, server.locations.size)
    }

    @Test
    fun theCompanysStopRemovesTheUpdatesTheLoopAndTheRequestNotice() {
        prefs.edit().putInt("preference_track_location_response", RequestAnswer.ACCEPTED.value).commit()
        startMainService()
        assertTrue(TrackLocationManager.isTracking())
        // A stop request removes location updates, resets the stored answer and ends the report
        // loop.
        app.ipDispatch.receive(Dispatch.TrackLocationRequest(0, stop = true))
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(DeviceLocation.isRequested)
        // the answer is asked again at the next request
        assertEquals(RequestAnswer.NOT_REQUESTED.value, prefs.getInt("preference_track_location_response", -1))
        assertEquals(0, feedAndWait(10.0, 6))

        // a request that the company stops before it is answered takes its notice with it
        val notices = shadowOf(app.getSystemService(NotificationManager::class.java))
        app.ipDispatch.receive(Dispatch.TrackLocationRequest(2))
        shadowOf(Looper.getMainLooper()).idle()
        assertNotNull(notices.getNotification(3))
        // Stopping before any answer removes the request notice, notification 3.
        app.ipDispatch.receive(Dispatch.TrackLocationRequest(0, stop = true))
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(notices.getNotification(3))
    }
}
