/*
 * Robolectric test that the live location bottom sheet of ShareLocationActivity turns a chosen
 * duration into a share. After idling the looper, the test finds the sheet by tag, checks a radio
 * option and clicks Send. It then checks the DAO, the dispatch's sent list, the posted
 * notification and that the activity is finishing.
 */
package com.motorola.ptt.conversation

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import android.widget.RadioGroup
import com.motorola.ptt.MainApp
import com.motorola.ptt.PttService
import com.motorola.ptt.R
import com.motorola.ptt.conversation.attachment.ui.LiveLocationBottomSheetDialog
import com.motorola.ptt.conversation.attachment.ui.ShareLocationActivity
import com.motorola.ptt.frameworks.dispatch.internal.Dispatch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ShareLocationActivityTest {

    private val app = RuntimeEnvironment.getApplication() as MainApp

    @Test
    fun theChosenDurationStartsALiveLocationShare() {
        // PttService is created and the app attached before the activity is built, so both exist
        // when the sheet's send button runs.
        Robolectric.buildService(PttService::class.java).create()
        app.attach()
        val activity = Robolectric.buildActivity(ShareLocationActivity::class.java,
            Intent(app, ShareLocationActivity::class.java).putExtra("address", "123")).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val sheet = activity.supportFragmentManager.findFragmentByTag(LiveLocationBottomSheetDialog.TAG)!!
        // No live location is active before Send, so the later true result comes from this click.
        assertFalse(ConversationEventDAO().haveActiveLiveLocations(app))

        // The second option is expected to send 60 as the duration, as the Sent record below
        // checks.
        sheet.requireView().findViewById<RadioGroup>(R.id.live_location_radio_group).check(R.id.live_location_second_option)
        sheet.requireView().findViewById<android.view.View>(R.id.live_location_send_button).performClick()

        assertTrue(ConversationEventDAO().haveActiveLiveLocations(app))
        assertEquals(listOf(Dispatch.Sent("live_location", "60")), app.ipDispatch.sent("123"))
        // The notification is looked up by id 2, and its title extra must match the live location
        // title string.
        val notice = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(2)
        assertEquals(app.getString(R.string.notification_live_location_title), notice.extras.getString(Notification.EXTRA_TITLE))
        assertTrue(activity.isFinishing)
    }
}
