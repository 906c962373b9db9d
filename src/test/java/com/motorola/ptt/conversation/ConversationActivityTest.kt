/*
 * Tests the conversation screen's message bar drafts and sending, call alerts, switching to the
 * voice-note bar, and recording and uploading voice notes. open() builds the activity with an
 * address, a mode and an auto-start flag; events() reads the stored events back;
 * app.ipDispatch.sent(address) lists what was sent. The voice-note test also registers an account
 * and starts a stub content server, and waits until the note's media row holds the server's id.
 */
package com.motorola.ptt.conversation

import android.Manifest
import android.accounts.Account
import android.accounts.AccountManager
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import androidx.preference.PreferenceManager
import com.motorola.ptt.MainApp
import com.motorola.ptt.R
import com.motorola.ptt.stubs.ContentServer
import com.motorola.ptt.contentdata.ContentManager
import com.motorola.ptt.data.NdmContract
import com.motorola.ptt.frameworks.dispatch.internal.Dispatch
import com.motorola.ptt.util.PttUtils
import com.motorola.ptt.data.NdmContract.ConversationEventsViewColumns
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ConversationActivityTest {

    private val app = (RuntimeEnvironment.getApplication() as MainApp).apply { attach() }

    /**
     * Returns the controller after setup, so a test can pause, stop and destroy the activity.
     */
    private fun open(address: String, mode: Int = PttUtils.MODE_MESSAGE, autoStart: Boolean = false) =
        Robolectric.buildActivity(ConversationActivity::class.java, Intent(app, ConversationActivity::class.java)
            .putExtra(PttUtils.EXTRA_ADDRESS, address).putExtra(PttUtils.EXTRA_CONVERSATION_MODE, mode)
            .putExtra(PttUtils.EXTRA_AUTO_START, autoStart)).setup()

    /** (subtype, path, text) of the events stored for the conversation, oldest first. */
    private fun events(): List<Triple<Int, String?, String?>> =
        app.contentResolver.query(NdmContract.CONVERSATION_EVENTS_VIEW_URI, null, null, null, null)!!.use { c ->
            List(c.count) {
                // List calls this block once per row, so each call moves the cursor forward one
                // row.
                c.moveToNext()
                Triple(c.getInt(c.getColumnIndexOrThrow(ConversationEventsViewColumns.SUBTYPE)),
                    c.getString(c.getColumnIndexOrThrow(ConversationEventsViewColumns.PATH)),
                    c.getString(c.getColumnIndexOrThrow(ConversationEventsViewColumns.TEXT)))
            }
        }

    @Test
    fun messageBarKeepsTheDraftAcrossReopeningAndSendsTheTrimmedText() {
        // The draft is kept per address exactly as typed, spaces included, and outlives the
        // destroyed activity.
        val first = open("123")
        first.get().findViewById<EditText>(R.id.text).setText(" hi ")
        assertEquals(" hi ", ContentManager.getInstance().getMessageDraft("123"))
        first.pause().stop().destroy()

        val activity = open("123").get()
        val text = activity.findViewById<EditText>(R.id.text)
        assertEquals(" hi ", text.text.toString())
        assertNull(ContentManager.getInstance().getMessageDraft("456"))
        val send = activity.findViewById<View>(R.id.right_button)
        assertTrue(send.isEnabled)
        // The left button stays hidden while the field holds text.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.left_button).visibility)

        // Sending trims " hi " to "hi", clears the field and the draft, and stores one text-only
        // event with no path.
        send.performClick()

        assertEquals("", text.text.toString())
        assertNull(ContentManager.getInstance().getMessageDraft("123"))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.left_button).visibility)
        assertEquals(listOf(Triple(ConversationEvent.EventMediaSubtype.TextOnly.ordinal, null, "hi")), events())
        assertEquals(listOf(Dispatch.Sent("message", "hi")), app.ipDispatch.sent("123"))
    }

    @Test
    fun theCallAlertIsSentAndStoredAtOnce() {
        // Alert mode with auto start sends the alert as soon as the screen opens and stores it as
        // an outgoing Alert event.
        open("55*1*2", PttUtils.MODE_ALERT, autoStart = true)
        assertEquals(listOf(Dispatch.Sent("alert")), app.ipDispatch.sent("55*1*2"))
        val stored = app.contentResolver.query(NdmContract.CONVERSATION_EVENTS_URI, null, null, null, null)!!
            .use { it.moveToFirst(); it.getInt(it.getColumnIndexOrThrow("type")) to it.getInt(it.getColumnIndexOrThrow("direction")) }
        assertEquals(ConversationEvent.EventType.Alert.ordinal to ConversationEvent.DIRECTION_OUTGOING, stored)
        // opened in alert mode without auto start, it sends nothing
        open("55*1*3", PttUtils.MODE_ALERT)
        assertTrue(app.ipDispatch.sent("55*1*3").isEmpty())
    }

    @Test
    fun blankTextIsKeptAsDraftButCannotBeSent() {
        val activity = open("123").get()
        // A blank draft is still stored, but the send button stays disabled.
        activity.findViewById<EditText>(R.id.text).setText("   ")
        assertEquals("   ", ContentManager.getInstance().getMessageDraft("123"))
        assertFalse(activity.findViewById<View>(R.id.right_button).isEnabled)
    }

    @Test
    fun cancelSwitchesBetweenTheMessageAndVoiceNoteBars() {
        val activity = open("123").get()
        // Each click on the left button swaps the bar, so the second click brings the text field
        // back.
        activity.findViewById<View>(R.id.left_button).performClick()
        assertTrue(activity.findViewById<View>(R.id.voice_note_button) != null)
        activity.findViewById<View>(R.id.left_button).performClick()
        assertTrue(activity.findViewById<View>(R.id.text) != null)
    }

    @Test
    fun holdingTheVoiceNoteButtonRecordsStoresAndUploadsTheNote() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        AccountManager.get(app).addAccountExplicitly(Account("100*1*1", app.packageName), "secret", null)
        val server = ContentServer(mapOf("100*1*1" to "secret")).start() as ContentServer
        // commit() makes the server address readable before the upload starts.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
            .putString("preference_content_server_address", server.url).commit()
        val activity = open("123", PttUtils.MODE_PTT).get()
        val button = activity.findViewById<View>(R.id.voice_note_button)
        val now = SystemClock.uptimeMillis()

        // Pressing selects the button and hides the left button while recording; releasing and
        // idling ends the recording and stores it.
        button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0f, 0f, 0))
        assertTrue(button.isSelected)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.left_button).visibility)
        button.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, 0f, 0f, 0))
        shadowOf(Looper.getMainLooper()).idle()

        assertFalse(button.isSelected)
        val stored = events().single()
        assertEquals(ConversationEvent.EventMediaSubtype.VoiceNote.ordinal, stored.first)
        assertTrue(File(stored.second!!).length() > 0)
        // Waits up to 30 s, polling every 50 ms; on timeout the loop falls through and the
        // assertions after it fail.
        val end = System.currentTimeMillis() + 30_000
        // uploaded once the server's id is on the note's media row
        fun remoteId() = app.contentResolver.query(NdmContract.CONVERSATION_EVENTS_VIEW_URI, null, null, null, null)!!
            .use { it.moveToFirst(); it.getString(it.getColumnIndexOrThrow(ConversationEventsViewColumns.MEDIA_REMOTE_ID)) }
        while (remoteId() == null && System.currentTimeMillis() < end) Thread.sleep(50)
        // The uploaded bytes must match the recorded file, and the message sent carries the same
        // remote id.
        assertTrue(File(stored.second!!).readBytes().contentEquals(server.backup("100*1*1", "voice_note")!!.bytes))
        assertEquals(listOf(Dispatch.Sent("voice_note", remoteId())), app.ipDispatch.sent("123"))

        // the button losing focus, or a cancelled gesture, ends the recording as a release does
        button.dispatchTouchEvent(MotionEvent.obtain(now, now + 200, MotionEvent.ACTION_DOWN, 0f, 0f, 0))
        button.onFocusChangeListener.onFocusChange(button, false)
        assertFalse(button.isSelected)
        button.dispatchTouchEvent(MotionEvent.obtain(now, now + 300, MotionEvent.ACTION_DOWN, 0f, 0f, 0))
        assertTrue(button.isSelected)
        button.dispatchTouchEvent(MotionEvent.obtain(now, now + 400, MotionEvent.ACTION_CANCEL, 0f, 0f, 0))
        assertFalse(button.isSelected)
        // Each of the three recordings, ended by release, by losing focus or by cancel, stored one
        // event.
        assertEquals(3, events().size)
        server.stop()
    }

    @Test
    fun withoutTheMicrophonePermissionNothingRecords() {
        // RECORD_AUDIO is not granted here, so the press neither selects the button nor stores
        // anything.
        val activity = open("123", PttUtils.MODE_PTT).get()
        val button = activity.findViewById<View>(R.id.voice_note_button)
        val now = SystemClock.uptimeMillis()
        button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0f, 0f, 0))
        button.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, 0f, 0f, 0))
        assertFalse(button.isSelected)
        assertTrue(events().isEmpty())
    }
}
