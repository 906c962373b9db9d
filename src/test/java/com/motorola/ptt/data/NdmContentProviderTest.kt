/*
 * Robolectric tests of the app's content provider through the ContentResolver, covering the
 * NdmContract URIs. Rows go in through insert, which maps Kotlin values onto ContentValues and
 * returns the new row id. Rows come back through column, which reads one column of every row in
 * cursor order. Query parameters appended to a URI act as filters, so each test inserts a small
 * fixture and asserts the order and filtering those URIs produce.
 */
package com.motorola.ptt.data

import android.content.ContentResolver
import android.content.ContentValues
import android.database.ContentObserver
import android.net.Uri
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import com.motorola.ptt.conversation.ConversationEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NdmContentProviderTest {

    private val resolver: ContentResolver = RuntimeEnvironment.getApplication().contentResolver

    /**
     * Int, Long and Double keep their numeric types, null becomes an explicit SQL NULL, and
     * anything else is stored through toString.
     */
    private fun insert(uri: Uri, vararg pairs: Pair<String, Any?>): Long {
        val values = ContentValues()
        pairs.forEach { (k, v) ->
            when (v) {
                null -> values.putNull(k)
                is Int -> values.put(k, v)
                is Long -> values.put(k, v)
                is Double -> values.put(k, v)
                else -> values.put(k, v.toString())
            }
        }
        // The returned URI ends in the new row id, so a result ending in /7 gives 7; a null URI or
        // a non-numeric segment throws here.
        return resolver.insert(uri, values)!!.lastPathSegment!!.toLong()
    }

    /**
     * Each element calls moveToNext once before reading, so a cursor starting before the first row
     * yields rows in order; use closes the cursor afterwards.
     */
    private fun column(uri: Uri, name: String): List<String?> =
        resolver.query(uri, null, null, null, null)!!.use { c ->
            List(c.count) { c.moveToNext(); c.getString(c.getColumnIndexOrThrow(name)) }
        }

    private fun conversation(address: String) = insert(NdmContract.CONVERSATION_URI, "address" to address)

    /**
     * Events store their type as the enum ordinal, and any extra pairs are spread after the
     * required conversation_id, timestamp and type.
     */
    private fun event(conversation: Long, time: Long, type: ConversationEvent.EventType, vararg more: Pair<String, Any?>) =
        insert(NdmContract.CONVERSATION_EVENTS_URI, "conversation_id" to conversation, "timestamp" to time,
            "type" to type.ordinal, *more)

    @Test
    fun conversationsAndTheirEvents() {
        val a = conversation("100*1*1")
        val b = conversation("100*1*2")
        event(a, 30, ConversationEvent.EventType.Media)
        event(a, 10, ConversationEvent.EventType.Call)
        event(b, 20, ConversationEvent.EventType.Call, "missed" to 1)
        event(b, 5, ConversationEvent.EventType.Call)

        val ofA = NdmContract.CONVERSATION_EVENTS_URI.buildUpon().appendQueryParameter("conversation_id", "$a").build()
        // Events of one conversation come back in ascending timestamp order, so 10 precedes 30
        // even though 30 was inserted first.
        assertEquals(listOf("10", "30"), column(ofA, "timestamp"))
        val newestOfA = NdmContract.CONVERSATION_EVENTS_NEWEST_URI.buildUpon().appendQueryParameter("conversation_id", "$a").build()
        assertEquals(listOf("30"), column(newestOfA, "timestamp"))
        // the latest call that was not missed
        assertEquals(listOf("100*1*1"), column(NdmContract.CONVERSATION_LAST_CALLER, "address"))

        // An update by id URI reports one changed row, and the query by the new address then finds
        // b's id.
        assertEquals(1, resolver.update(Uri.withAppendedPath(NdmContract.CONVERSATION_URI, "$b"),
            ContentValues().apply { put("address", "100*1*3") }, null, null))
        val byAddress = NdmContract.CONVERSATION_URI.buildUpon().appendQueryParameter("address", "100*1*3").build()
        assertEquals(listOf("$b"), column(byAddress, "_id"))
        assertEquals(1, resolver.delete(Uri.withAppendedPath(NdmContract.CONVERSATION_URI, "$b"), null, null))
        assertEquals(listOf("100*1*1"), column(NdmContract.CONVERSATION_URI, "address"))
    }

    @Test
    fun recentsGiveOneRowPerConversationWithItsId() {
        val a = conversation("100*1*1")
        val b = conversation("100*1*2")
        val media = insert(NdmContract.MEDIA_URI, "remote_id" to "r1", "text" to "hello")
        event(a, 10, ConversationEvent.EventType.Call)
        event(a, 40, ConversationEvent.EventType.Media, "media_id" to media)
        event(b, 20, ConversationEvent.EventType.Call)
        assertEquals(listOf("$a", "$b"), column(NdmContract.CONVERSATION_MOST_RECENT_URI, "_id"))
        // The text column follows each conversation's newest event. a's newest is the media event
        // at 40, whose media row holds hello. b's newest is a call with no media, hence null.
        assertEquals(listOf("hello", null), column(NdmContract.CONVERSATION_MOST_RECENT_URI, "text"))
    }

    @Test
    fun eventsViewFilters() {
        val a = conversation("100*1*1")
        val b = conversation("100*1*2")
        // One location row is shared by events in both conversations, so filtering by its remote
        // id alone returns both.
        val location = insert(NdmContract.LOCATION_URI, "remote_id" to "loc", "latitude" to 1.5, "longitude" to 2.5)
        val media = insert(NdmContract.MEDIA_URI, "remote_id" to "m1", "path" to "/a.jpg")
        val live = insert(NdmContract.LIVE_LOCATION_URI, "latitude" to 3.5, "duration" to 60)
        event(a, 1, ConversationEvent.EventType.Location, "location_id" to location)
        event(b, 2, ConversationEvent.EventType.Location, "location_id" to location)
        val withMedia = event(a, 3, ConversationEvent.EventType.Media, "media_id" to media)
        event(b, 4, ConversationEvent.EventType.LiveLocation, "live_location_id" to live)
        insert(NdmContract.EVENT_STATUS_URI, "conversation_event_id" to withMedia, "address" to "100*1*2", "status" to 2)

        fun view(vararg params: Pair<String, String>) = NdmContract.CONVERSATION_EVENTS_VIEW_URI.buildUpon()
            .apply { params.forEach { appendQueryParameter(it.first, it.second) } }.build()
        assertEquals(listOf("1", "2"), column(view("location_remote_id" to "loc"), "timestamp"))
        // a filter combined with the conversation
        assertEquals(listOf("2"), column(view("location_remote_id" to "loc", "conversation_id" to "$b"), "timestamp"))
        // remote_id filters on the media row's remote id, narrowed to conversation a, so only the
        // event at 3 matches.
        assertEquals(listOf("3"), column(view("remote_id" to "m1", "conversation_id" to "$a"), "timestamp"))
        // Only the media event has a status row with status 2, so only the event at 3 qualifies.
        assertEquals(listOf("3"), column(view("event_status" to "2"), "timestamp"))
        assertEquals(listOf("60"), column(view("live_location_id" to "$live"), "live_location_duration"))

        // media by remote id and path together, statuses by address alone
        val byRemoteIdAndPath = NdmContract.MEDIA_URI.buildUpon().appendQueryParameter("remote_id", "m1")
            .appendQueryParameter("media_path", "/a.jpg").build()
        // Both parameters must match; the query calls the path parameter media_path, while the
        // inserted column is path.
        assertEquals(listOf("$media"), column(byRemoteIdAndPath, "_id"))
        val statusByAddress = NdmContract.EVENT_STATUS_URI.buildUpon().appendQueryParameter("address", "100*1*2").build()
        assertEquals(listOf("$withMedia"), column(statusByAddress, "conversation_event_id"))
        assertEquals(listOf("3.5"), column(NdmContract.LIVE_LOCATION_URI, "latitude"))
    }

    @Test
    fun newEventsAreTheUnreadOnes() {
        val a = conversation("100*1*1")
        event(a, 1, ConversationEvent.EventType.Alert, "is_new" to 1)
        event(a, 2, ConversationEvent.EventType.Alert, "is_new" to 0)
        event(a, 3, ConversationEvent.EventType.Call, "is_new" to 1)
        // Only events with is_new = 1 are returned, newest first: 3 then 1, with 2 left out.
        assertEquals(listOf("3", "1"), column(NdmContract.NEW_EVENTS_URI, "timestamp"))
        // Each new event carries its conversation's address, taken from the conversation row.
        assertEquals(listOf("100*1*1", "100*1*1"), column(NdmContract.NEW_EVENTS_URI, "address"))
    }

    @Test
    fun crowdsWithTheirMemberCounts() {
        val crowd = insert(NdmContract.CROWDS_URI, "address" to "c1", "alias" to "Team")
        insert(NdmContract.CROWDS_URI, "address" to "c2", "alias" to "Empty")
        insert(NdmContract.CROWDS_MEMBER_URI, "crowd_id" to crowd, "address" to "100*1*1")
        insert(NdmContract.CROWDS_MEMBER_URI, "crowd_id" to crowd, "address" to "100*1*2")
        assertEquals(listOf("Team", "Empty"), column(NdmContract.CROWDS_URI, "alias"))
        // The count URI returns only crowds that have members, so Empty is absent and Team reports
        // 2.
        assertEquals(listOf("2"), column(NdmContract.CROWDS_WITH_MEMBERS_COUNT_URI, "number_members"))
    }

    @Test
    fun capabilitiesCampaignsAndNewContacts() {
        insert(NdmContract.CAPABILITIES_URI, "address" to "a", "type_bitmask" to 1)
        insert(NdmContract.CAPABILITIES_URI, "address" to "b", "type_bitmask" to 3)
        val byAddress = NdmContract.CAPABILITIES_URI.buildUpon().appendQueryParameter("address", "b").build()
        assertEquals(listOf("3"), column(byAddress, "type_bitmask"))

        insert(NdmContract.CAMPAIGN_URI, "campaign_id" to "spring")
        assertEquals(listOf("spring"), column(NdmContract.CAMPAIGN_URI, "campaign_id"))

        insert(NdmContract.NEW_CONTACTS_URI, "contact_id" to 5)
        insert(NdmContract.NEW_CONTACTS_URI, "contact_id" to 6)
        // Deletion honours a selection with arguments and reports one removed row.
        assertEquals(1, resolver.delete(NdmContract.NEW_CONTACTS_URI, "contact_id = ?", arrayOf("5")))
        assertEquals(listOf("6"), column(NdmContract.NEW_CONTACTS_URI, "contact_id"))
    }

    @Test
    fun changesNotifyAndUnknownUrisAreRefused() {
        var notified = false
        resolver.registerContentObserver(NdmContract.CROWDS_URI, true, object : ContentObserver(null) {
            override fun onChange(selfChange: Boolean) { notified = true }
        })
        insert(NdmContract.CROWDS_URI, "address" to "c1")
        // The looper is idled before the flag is read, so any notification posted to it has been
        // delivered.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(notified)
        try {
            // The provider's query refuses MYINFO_URI with an IllegalArgumentException.
            resolver.query(NdmContract.MYINFO_URI, null, null, null, null)
            // Reaching this line means nothing was thrown; AssertionError is not an
            // IllegalArgumentException, so it escapes the catch and fails the test.
            throw AssertionError("expected the unknown URI to be refused")
        } catch (e: IllegalArgumentException) {
            assertTrue(e.message!!.startsWith("Unknown Uri"))
        }
    }
}
