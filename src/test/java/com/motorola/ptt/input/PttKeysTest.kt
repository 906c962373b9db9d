/*
 * Drives the dedicated key through real activities under Robolectric and checks what it does in
 * each context. In a conversation it records a voice note; on the main screen it opens the
 * configured shortcut while holding the floor; with the keyguard locked it obeys the locked-level
 * setting. Tests set behavior only through default shared preferences and seed conversations
 * through the content resolver. They read results from started-activity intents and from the floor
 * flag of the app's dispatch, and every key press idles the main looper so posted work finishes
 * before the assertions.
 */
package com.motorola.ptt.input

import android.Manifest
import android.app.Activity
import android.app.KeyguardManager
import android.content.ContentValues
import android.content.Intent
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import androidx.preference.PreferenceManager
import com.motorola.ptt.MainActivity
import com.motorola.ptt.MainApp
import com.motorola.ptt.PttService
import com.motorola.ptt.R
import com.motorola.ptt.accounts.AccountHelper
import com.motorola.ptt.conversation.ConversationActivity
import com.motorola.ptt.conversation.ConversationEvent
import com.motorola.ptt.conversation.ConversationEventDAO
import com.motorola.ptt.data.NdmContract
import com.motorola.ptt.data.NdmContract.ConversationEventColumns
import com.motorola.ptt.frameworks.dispatch.internal.Dispatch
import com.motorola.ptt.frameworks.dispatch.internal.iden.IdenDispatchPhone
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.XmppRil
import com.motorola.ptt.stubs.ContentServer
import com.motorola.ptt.util.PttUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
class PttKeysTest {

    private val app = RuntimeEnvironment.getApplication()
    private val prefs = PreferenceManager.getDefaultSharedPreferences(app)

    /**
     * Nulls the static sInstance before every test, so no listener left from an earlier test
     * receives this test's keys.
     */
    @Before
    fun setUp() {
        // Earlier tests' screens, never stopped, stay registered with the shared instance.
        InputManager::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
    }

    /**
     * Sends the key with the given action, then idles the main looper. The result is
     * dispatchKeyEvent's, true when some handler consumed the key.
     */
    private fun Activity.key(action: Int) = dispatchKeyEvent(KeyEvent(action, 286)).also {
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * nextStartedActivity removes the intent it returns, so each call reports only activities
     * started since the previous call; null means nothing was opened.
     */
    private fun Activity.opened(): String? = shadowOf(this).nextStartedActivity?.getStringExtra(PttUtils.EXTRA_ADDRESS)

    private fun main(): MainActivity {
        AccountHelper.newAccount(app, "ann@example.com", "secret")
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /**
     * Reads hasFloor from the Omicron commands interface of the app's dispatch; the casts throw if
     * the app holds another dispatch type.
     */
    private fun floor() = ((MainApp.getInstance().ipDispatch as IdenDispatchPhone)
        .getDispatchCommandsInterface(Dispatch.Technology.OMICRON) as XmppRil).hasFloor

    /** A call with 100*1*7, then a newer message to 100*1*8. */
    private fun conversations() {
        // The call is written straight to the provider one second in the past, so the message
        // added afterwards is the newest event. As a result last_caller resolves to 100*1*7 and
        // recents to 100*1*8.
        val dao = ConversationEventDAO()
        val now = System.currentTimeMillis()
        app.contentResolver.insert(NdmContract.CONVERSATION_EVENTS_URI, ContentValues().apply {
            put(ConversationEventColumns.CONVERSATION_ID, dao.getOrCreateConversation(app, "100*1*7", now - 1000))
            put(ConversationEventColumns.TYPE, ConversationEvent.EventType.Call.ordinal)
            put(ConversationEventColumns.DIRECTION, ConversationEvent.DIRECTION_INCOMING)
            put(ConversationEventColumns.MISSED, 0)
            put(ConversationEventColumns.TIMESTAMP, now - 1000)
        })
        dao.addOutgoingMediaEvent(app, "100*1*8", ConversationEvent.EventMediaSubtype.TextOnly, null, "hi", false)
    }

    /**
     * Stores the option as preference_dedicated_ plus its name, e.g. "recents" becomes
     * "preference_dedicated_recents". A null address removes the address key, as SharedPreferences
     * does for a null string.
     */
    private fun shortcut(option: String, address: String? = null) = prefs.edit()
        .putString("preference_dedicated_ptt1", "preference_dedicated_$option")
        .putString("preference_dedicated_ptt1_address", address).apply()

    @Test
    fun holdingTheKeyOnTheVoiceNoteBarRecordsAndStoresANote() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val server = ContentServer(emptyMap()).start() as ContentServer
        prefs.edit().putString("preference_content_server_address", server.url).apply()
        val activity = Robolectric.buildActivity(ConversationActivity::class.java,
            Intent(app, ConversationActivity::class.java).putExtra(PttUtils.EXTRA_ADDRESS, "123")).setup().get()
        val button = activity.findViewById<View>(R.id.voice_note_button)
        // Key down must be consumed and select the voice-note button; key up deselects it and
        // leaves exactly one stored event in the conversation view.
        assertTrue(activity.key(KeyEvent.ACTION_DOWN))
        assertTrue(button.isSelected)
        activity.key(KeyEvent.ACTION_UP)
        assertFalse(button.isSelected)
        app.contentResolver.query(NdmContract.CONVERSATION_EVENTS_VIEW_URI, null, null, null, null)!!.use {
            assertEquals(1, it.count)
        }
        server.stop()
    }

    @Test
    fun withNoListenerTheKeyOpensItsShortcutAndHoldsTheFloor() {
        Robolectric.buildService(PttService::class.java).create()
        conversations()
        shortcut("last_caller")
        val main = main()
        // Pressing opens the shortcut's conversation and takes the floor; releasing gives the
        // floor up.
        assertTrue(main.key(KeyEvent.ACTION_DOWN))
        assertEquals("100*1*7", main.opened())
        assertTrue(floor())
        main.key(KeyEvent.ACTION_UP)
        assertFalse(floor())

        shortcut("recents")
        main.key(KeyEvent.ACTION_DOWN)
        assertEquals("100*1*8", main.opened())
        main.key(KeyEvent.ACTION_UP)

        shortcut("disabled")
        // With the shortcut disabled the key is not consumed, so nothing opens and the floor stays
        // free.
        assertFalse(main.key(KeyEvent.ACTION_DOWN))
        assertNull(main.opened())
        assertFalse(floor())
    }

    @Test
    fun withTheScreenLockedTheLockedLevelDecides() {
        conversations()
        shortcut("last_caller")
        prefs.edit().putString("preference_locked_level", "preference_locked_level_locked").apply()
        // The locked level combined with a locked keyguard means the press opens nothing.
        shadowOf(app.getSystemService(KeyguardManager::class.java)).setKeyguardLocked(true)
        val main = main()
        main.key(KeyEvent.ACTION_DOWN)
        assertNull(main.opened())

        // semi-locked: it answers the last caller, and calls no one else
        prefs.edit().putString("preference_locked_level", "preference_locked_level_semi_locked").apply()
        main.key(KeyEvent.ACTION_DOWN)
        main.key(KeyEvent.ACTION_UP)
        assertEquals("100*1*7", main.opened())
        shortcut("contacts", "100*1*9")
        // While semi-locked, a contacts shortcut with its own address still opens nothing.
        main.key(KeyEvent.ACTION_DOWN)
        assertNull(main.opened())
    }
}
