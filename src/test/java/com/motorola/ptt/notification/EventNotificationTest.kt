package com.motorola.ptt.notification

import android.app.Notification
import android.app.NotificationManager
import android.content.ContentValues
import android.os.Looper
import com.motorola.ptt.MainApp
import com.motorola.ptt.R
import com.motorola.ptt.conversation.ConversationEvent.EventCallSubtype
import com.motorola.ptt.conversation.ConversationEvent.EventMediaSubtype
import com.motorola.ptt.conversation.ConversationEvent.EventType
import com.motorola.ptt.data.NdmContract
import com.motorola.ptt.notification.event.EventNotificationManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class EventNotificationTest {

    private val app = RuntimeEnvironment.getApplication() as MainApp
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))

    private fun insert(uri: android.net.Uri, vararg pairs: Pair<String, Any?>): Long {
        val values = ContentValues()
        pairs.forEach { (k, v) -> if (v == null) values.putNull(k) else values.put(k, v.toString()) }
        return app.contentResolver.insert(uri, values)!!.lastPathSegment!!.toLong()
    }

    private var clock = 1000L

    /** A new (unread) event in the conversation with [address]. */
    private fun newEvent(address: String, type: EventType, subtype: Int = 0, missed: Boolean = false, text: String? = null) {
        val conversation = insert(NdmContract.CONVERSATION_URI, "address" to address)
        val media = text?.let { insert(NdmContract.MEDIA_URI, "text" to it) }
        insert(NdmContract.CONVERSATION_EVENTS_URI, "conversation_id" to conversation, "timestamp" to ++clock,
            "type" to type.ordinal, "subtype" to subtype, "missed" to if (missed) 1 else 0, "is_new" to 1, "media_id" to media)
    }

    /** Runs the update the way the app does (on Anko's background thread) and returns what it posted. */
    private fun update(): Notification {
        app.getSystemService(NotificationManager::class.java).cancelAll()
        EventNotificationManager.updateNotification(false)
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idle()
            notifications.getNotification(1000)?.let { return it }
            Thread.sleep(25)
        }
        throw AssertionError("no event notification")
    }

    private fun Notification.text(key: String) = extras.getCharSequence(key)?.toString()
    private fun Notification.tapAddress() = shadowOf(contentIntent).savedIntent.getStringExtra("address")

    @Test
    fun eachNoticeOpensItsOwnConversation() {
        newEvent("100*1*1", EventType.Media, EventMediaSubtype.TextOnly.ordinal, text = "hello")
        val event = update()
        assertEquals("100*1*1", event.text(Notification.EXTRA_TITLE))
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
        Robolectric.buildService(NotificationAddressHandlerService::class.java, tap).create().startCommand(0, 1)
        assertEquals("100*1*1", shadowOf(app).nextStartedActivity.getStringExtra("address"))
    }

    @Test
    fun eventsAreGroupedByAddressAndAnsweredCallsLeftOut() {
        newEvent("100*1*1", EventType.Call, EventCallSubtype.Private.ordinal, missed = true)
        newEvent("100*1*1", EventType.Media, EventMediaSubtype.Image.ordinal)
        newEvent("100*1*1", EventType.Call, EventCallSubtype.Private.ordinal)
        val same = update()
        assertEquals("100*1*1", same.text(Notification.EXTRA_TITLE))
        assertEquals(app.getString(R.string.notif_queued_event, 2, app.getString(R.string.app_name)), same.text(Notification.EXTRA_TEXT))
        assertEquals(listOf(app.getString(R.string.conversation_image), app.getString(R.string.conversation_incoming_missed_ptt)).sorted(),
            same.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)!!.map { it.toString() }.sorted())
        assertEquals("100*1*1", same.tapAddress())

        newEvent("100*1*2", EventType.Alert, missed = true)
        val mixed = update()
        assertEquals(app.getString(R.string.notif_queued_event, 3, app.getString(R.string.app_name)), mixed.text(Notification.EXTRA_TITLE))
        assertEquals("100*1*2: " + app.getString(R.string.conversation_incoming_missed_alert),
            mixed.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)!![0].toString())
        assertNull(mixed.tapAddress())
        // the single-address notice keeps its own tap target
        assertEquals("100*1*1", same.tapAddress())
    }
}
