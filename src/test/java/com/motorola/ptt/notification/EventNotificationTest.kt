/*
 * Checks the event notices the app posts when dispatch receives calls, missed calls and messages:
 * their titles, texts and the address their tap carries. It also checks how events for one address
 * or for mixed addresses are grouped, and that opening the conversation clears the notice. Posting
 * happens asynchronously, so the helpers poll the notification manager's shadow while idling the
 * main looper.
 */
package com.motorola.ptt.notification

import android.app.Notification
import android.app.NotificationManager
import android.content.ContentValues
import android.os.Looper
import com.motorola.ptt.MainApp
import com.motorola.ptt.PttService
import com.motorola.ptt.R
import com.motorola.ptt.conversation.ConversationActivity
import com.motorola.ptt.data.NdmContract
import com.motorola.ptt.frameworks.dispatch.internal.Dispatch
import com.motorola.ptt.frameworks.dispatch.internal.Dispatch.IncomingEvent.Kind
import com.motorola.ptt.notification.event.EventNotificationManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class EventNotificationTest {

    private val app = RuntimeEnvironment.getApplication() as MainApp
    /**
     * A getter, so every read takes the shadow of the current NotificationManager.
     */
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))

    @Before
    fun startMainService() {
        Robolectric.buildService(PttService::class.java).create()
    }

    /** Feeds the event to the dispatch stand-in, as the network delivers it, and returns the notice the app posts then. */
    private fun receive(kind: Kind, address: String, crowd: String? = null, text: String? = null): Notification {
        // Cancelling first means awaitNotice waits for the notice this event produces, not one
        // left from the previous event.
        app.getSystemService(NotificationManager::class.java).cancelAll()
        app.ipDispatch.receive(Dispatch.IncomingEvent(kind, address, crowd, text))
        return awaitNotice()!!
    }

    /**
     * Polls up to 200 times, 25 ms apart (about five seconds), idling the main looper each round.
     * It stops when notice 1000 is present (posted true) or absent (posted false), and otherwise
     * throws.
     */
    private fun awaitNotice(posted: Boolean = true): Notification? {
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idle()
            val notice = notifications.getNotification(1000)
            if ((notice != null) == posted) return notice
            Thread.sleep(25)
        }
        throw AssertionError("event notice not " + if (posted) "posted" else "cleared")
    }

    private fun Notification.text(key: String) = extras.getCharSequence(key)?.toString()
    /**
     * Reads the address extra of the intent saved in the notice's content PendingIntent; null when
     * the tap carries none.
     */
    private fun Notification.tapAddress() = shadowOf(contentIntent).savedIntent.getStringExtra("address")

    @Test
    fun eachNoticeOpensItsOwnConversationWhichClearsIt() {
        val event = receive(Kind.MESSAGE, "100*1*1", text = "hello")
        assertEquals("100*1*1", event.text(Notification.EXTRA_TITLE))
        // A single message notice is titled with the sender's address and shows the text in
        // quotes.
        assertEquals("\"hello\"", event.text(Notification.EXTRA_TEXT))
        EventNotificationManager.notifyDownloadFailed("100*1*2")
        val failed = notifications.getNotification(1001)
        assertEquals(app.getString(R.string.storage_insufficient_title), failed.text(Notification.EXTRA_TITLE))

        // A later notice for another address leaves the earlier one's address alone.
        assertEquals("100*1*1", event.tapAddress())
        assertEquals("100*1*2", failed.tapAddress())

        // The tap starts the handler service, which opens the app on that conversation.
        val tap = shadowOf(event.contentIntent).savedIntent
        assertEquals(NotificationAddressHandlerService::class.java.name, tap.component!!.className)
        // startCommand delivers the tap intent, and the handler then starts the conversation
        // activity for that address. Building that activity is what clears notice 1000.
        Robolectric.buildService(NotificationAddressHandlerService::class.java, tap).create().startCommand(0, 1)
        val open = shadowOf(app).nextStartedActivity
        assertEquals("100*1*1", open.getStringExtra("address"))
        Robolectric.buildActivity(ConversationActivity::class.java, open).setup()
        awaitNotice(posted = false)
    }

    @Test
    fun eventsAreGroupedByAddressAndAnsweredCallsLeftOut() {
        receive(Kind.MISSED_CALL, "100*1*1")
        receive(Kind.MESSAGE, "100*1*1", text = "hi")
        // The answered call adds no line. After a missed call, a message and a call, the count is
        // 2, the lines are the message and the missed-call text, and the tap still targets
        // 100*1*1.
        val same = receive(Kind.CALL, "100*1*1")
        assertEquals("100*1*1", same.text(Notification.EXTRA_TITLE))
        assertEquals(app.getString(R.string.notif_queued_event, 2, app.getString(R.string.app_name)), same.text(Notification.EXTRA_TEXT))
        assertEquals(listOf("\"hi\"", app.getString(R.string.conversation_incoming_missed_ptt)).sorted(),
            same.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)!!.map { it.toString() }.sorted())
        assertEquals("100*1*1", same.tapAddress())

        // a crowd's event shows under the crowd's alias, with its sender
        app.contentResolver.insert(NdmContract.CROWDS_URI, ContentValues().apply { put("address", "Team"); put("alias", "Team A") })
        // Adding a crowd's event from another address turns the notice into a summary of 3 with no
        // single tap address. The earlier notice object still keeps 100*1*1.
        val mixed = receive(Kind.MISSED_CALL, "100*1*2", crowd = "Team")
        assertEquals(app.getString(R.string.notif_queued_event, 3, app.getString(R.string.app_name)), mixed.text(Notification.EXTRA_TITLE))
        assertTrue(mixed.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)!!.map { it.toString() }
            .contains("Team A (100*1*2): " + app.getString(R.string.conversation_missed_crowd_call)))
        assertNull(mixed.tapAddress())
        // the single-address notice keeps its own tap target
        assertEquals("100*1*1", same.tapAddress())
    }
}
