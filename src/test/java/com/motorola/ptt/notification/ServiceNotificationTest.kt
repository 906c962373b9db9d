/*
 * Checks, under Robolectric, that the service notification changes its title from online to
 * offline when the dispatch attaches and then detaches. Before the app's onCreate runs, the test
 * enables the service preference, grants the mandatory permissions and attaches the dispatch, so
 * the app starts with all of these in place. It then registers the binder of a real PttService, so
 * the app's bind reaches that instance. The main looper is idled after each change, so posted work
 * runs before the notification is read.
 */
package com.motorola.ptt.notification

import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import androidx.preference.PreferenceManager
import com.motorola.ptt.MainActivity
import com.motorola.ptt.MainApp
import com.motorola.ptt.PttService
import com.motorola.ptt.R
import com.motorola.ptt.frameworks.dispatch.internal.Dispatch
import com.motorola.ptt.notification.service.ServiceNotificationManager
import com.motorola.ptt.permission.PermissionManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ServiceNotificationTest {

    /**
     * Robolectric builds this application for the test. The cast holds only while MainApp is the
     * manifest's application class.
     */
    private val app = RuntimeEnvironment.getApplication() as MainApp

    /**
     * Reads the title extra of a notification, or null when the notification has no title.
     */
    private fun Notification.title() = extras.getString(Notification.EXTRA_TITLE)

    @Test
    fun serviceNoticeReadsOnlineThenOffline() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("service_enabled", true).commit()
        shadowOf(app).grantPermissions(*PermissionManager.MANDATORY_PERMISSIONS)
        // Attached before app.onCreate, so the first notice built is expected to read online.
        app.ipDispatch.attach(Dispatch.Technology.OMICRON.value)

        // the app binds to its main service, whose notice moves it to the foreground
        val service = Robolectric.buildService(PttService::class.java).create().get()
        // Robolectric returns a binder from bindService only when one is registered for that
        // component. Without this line, the app's bind would not reach the service created above.
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, PttService::class.java), service.onBind(Intent()))
        app.onCreate()
        // Runs the work posted to the main looper, so startForeground has been called before the
        // notification is read.
        shadowOf(Looper.getMainLooper()).idle()
        // The notification most recently passed to startForeground by this service.
        val online = shadowOf(service).lastForegroundNotification
        assertEquals(app.getString(R.string.service_online, app.getString(R.string.app_name)), online.title())

        // going out of service updates the notice
        app.ipDispatch.detach()
        shadowOf(Looper.getMainLooper()).idle()
        // The updated notice is looked up in the notification manager under
        // ServiceNotificationManager.NOTIFICATION_ID, not through a new foreground call.
        val offline = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(ServiceNotificationManager.NOTIFICATION_ID)
        assertEquals(app.getString(R.string.service_offline, app.getString(R.string.app_name)), offline.title())
        // The notice's content intent targets MainActivity, so tapping it opens the main screen.
        assertEquals(MainActivity::class.java.name, shadowOf(offline.contentIntent).savedIntent.component!!.className)
    }
}
