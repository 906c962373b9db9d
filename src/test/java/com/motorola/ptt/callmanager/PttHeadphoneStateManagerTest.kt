/*
 * Exercises the static headset-button manager together with the PTT service and the XMPP dispatch
 * layer under Robolectric. setUp resets the manager's floor state and service binding, maps the
 * headset key to one dedicated contact, and records each local PTT down or up broadcast as its
 * action suffix and event source. The tests press the hook key through the manager or through the
 * main activity, idle the main looper, and then check the XMPP floor flag, the conversation that
 * was started and the recorded broadcasts. Other tests cover offline presses, non-standard floor
 * states, unplugging the headset and how many times the service starts.
 */
package com.motorola.ptt.callmanager

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.os.Looper
import android.view.KeyEvent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.preference.PreferenceManager
import com.motorola.ptt.MainActivity
import com.motorola.ptt.MainApp
import com.motorola.ptt.PttService
import com.motorola.ptt.accounts.AccountHelper
import com.motorola.ptt.conversation.ConversationEvent
import com.motorola.ptt.conversation.ConversationEventDAO
import com.motorola.ptt.frameworks.dispatch.internal.Dispatch
import com.motorola.ptt.frameworks.dispatch.internal.iden.IdenDispatchPhone
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.XmppRil
import com.motorola.ptt.input.InputManager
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
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PttHeadphoneStateManagerTest {

    private val app = MainApp.getInstance()
    private val prefs = PreferenceManager.getDefaultSharedPreferences(app)
    /**
     * Filled by the receiver registered in setUp, in the order the broadcasts arrive.
     */
    private val received = mutableListOf<String>()
    /**
     * Every press reuses this one ACTION_DOWN event, so consecutive presses take the floor and
     * then release it.
     */
    private val key = KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK)

    @Before
    fun setUp() {
        // The manager's state lives in statics and survives from test to test, so each test resets
        // it first.
        PttHeadphoneStateManager.updateFloorState(PttHeadphoneStateManager.FloorState.STANDARD)
        PttHeadphoneStateManager.unbindPttService(app)
        prefs.edit().putString("preference_headset_ptt1", "preference_dedicated_contacts")
            .putString("preference_headset_ptt1_address", "100*1*7").apply()
        LocalBroadcastManager.getInstance(app).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // Keeps the text after the action's last underscore and the event-source extra,
                // which gives entries such as "DOWN:custom".
                received.add(intent.action!!.substringAfterLast('_') + ":" + intent.getStringExtra("extra_event_source"))
            }
        }, IntentFilter(PttService.ACTION_PTT_DOWN).apply { addAction(PttService.ACTION_PTT_UP) })
    }

    /**
     * Returns whether the manager consumed the key, after running the work it posted to the main
     * thread.
     */
    private fun press(): Boolean = PttHeadphoneStateManager.onHeadphoneButtonPressed(key).also {
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Both casts throw if the app's dispatch is not an IdenDispatchPhone or the technology's
     * commands are not an XmppRil.
     */
    private fun xmpp() = (app.ipDispatch as IdenDispatchPhone)
        .getDispatchCommandsInterface(Dispatch.Technology.OMICRON) as XmppRil

    @Test
    fun headsetKeyTakesAndReleasesTheFloorThroughTheService() {
        // The service is created first so that presses go through it.
        Robolectric.buildService(PttService::class.java).create()
        assertTrue(press())
        assertTrue(xmpp().hasFloor)
        // The first press also opens the conversation for the dedicated contact's address.
        assertEquals("100*1*7", shadowOf(app).nextStartedActivity.getStringExtra(PttUtils.EXTRA_ADDRESS))
        assertTrue(press())
        assertFalse(xmpp().hasFloor)
        assertEquals(listOf("DOWN:custom", "UP:custom"), received)
    }

    @Test
    fun onAScreenTheHeadsetKeyFollowsItsOwnShortcutNotTheDedicatedKeys() {
        Robolectric.buildService(PttService::class.java).create()
        // Earlier tests' screens, never stopped, stay registered with the shared instance.
        InputManager::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
        // the dedicated key's shortcut (recents) would open this conversation
        ConversationEventDAO().addOutgoingMediaEvent(app, "100*1*8", ConversationEvent.EventMediaSubtype.TextOnly, null, "hi", false)
        AccountHelper.newAccount(app, "ann@example.com", "secret")
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val opened = { shadowOf(app).nextStartedActivity?.getStringExtra(PttUtils.EXTRA_ADDRESS) }

        // While the shortcut is disabled, the activity leaves the key unconsumed, and nothing
        // opens, takes the floor or broadcasts.
        prefs.edit().putString("preference_headset_ptt1", "preference_dedicated_disabled").apply()
        assertFalse(main.dispatchKeyEvent(key))
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(opened())
        assertFalse(xmpp().hasFloor)
        assertTrue(received.isEmpty())

        prefs.edit().putString("preference_headset_ptt1", "preference_dedicated_contacts").apply()
        // With the dedicated-contacts shortcut, the key opens the preference's address, not the
        // recent conversation added above.
        assertTrue(main.dispatchKeyEvent(key))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("100*1*7", opened())
        assertTrue(xmpp().hasFloor)
    }

    @Test
    fun offlineWithTheServiceDisabledThePressIsDownThenUp() {
        // No network and no service: the press is still consumed, and it sends a down and an up at
        // once.
        shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).setDefaultNetworkActive(false)
        assertTrue(press())
        assertEquals(listOf("DOWN:custom", "UP:custom"), received)
    }

    @Test
    fun listeningOrOtherStatesSendNothing() {
        // LISTENING consumes the key without sending anything, while CONNECTING leaves it
        // unconsumed.
        PttHeadphoneStateManager.updateFloorState(PttHeadphoneStateManager.FloorState.LISTENING)
        assertTrue(press())
        PttHeadphoneStateManager.updateFloorState(PttHeadphoneStateManager.FloorState.CONNECTING)
        assertFalse(press())
        assertTrue(received.isEmpty())
    }

    @Test
    fun unpluggingWhileTalkingReleasesTheFloor() {
        Robolectric.buildService(PttService::class.java).create()
        press()
        assertTrue(xmpp().hasFloor)
        // A headset-plug broadcast with state 0 reports an unplugged headset.
        app.sendBroadcast(Intent(android.media.AudioManager.ACTION_HEADSET_PLUG).putExtra("state", 0))
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(xmpp().hasFloor)
    }

    @Test
    fun theServiceStartsOnceUntilStopped() {
        val shadowApp = shadowOf(app)
        // Drains services started earlier so that only the starts caused by the two bind calls
        // remain.
        generateSequence { shadowApp.nextStartedService }.count() // MainApp's own binding
        PttHeadphoneStateManager.bindPttService(app)
        PttHeadphoneStateManager.bindPttService(app)
        val started = generateSequence { shadowApp.nextStartedService }.map { it.component!!.className }.toList()
        assertEquals(listOf(PttService::class.java.name), started)
        PttHeadphoneStateManager.unbindPttService(app)
        // Unbinding stops the service that binding started.
        assertEquals(PttService::class.java.name, shadowApp.nextStoppedService.component!!.className)
    }
}
