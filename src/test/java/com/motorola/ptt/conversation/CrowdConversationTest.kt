/*
 * Robolectric tests of the conversation screen's crowd features: the option that turns crowd calls
 * off, and the list of crowd members. Each test opens ConversationActivity in message mode with
 * open and builds its options menu with menuOf. It then clicks menu items and idles the main
 * looper, and finally checks preferences, the dispatch mask and the views.
 */
package com.motorola.ptt.conversation

import android.content.ContentValues
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.view.menu.MenuBuilder
import androidx.fragment.app.DialogFragment
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import com.motorola.ptt.MainApp
import com.motorola.ptt.R
import com.motorola.ptt.data.NdmContract
import com.motorola.ptt.util.PttUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class CrowdConversationTest {

    private val app = RuntimeEnvironment.getApplication()

    /**
     * Builds the activity for one address in message mode and runs it through setup, so its menus,
     * fragments and views exist before the test touches them.
     */
    private fun open(address: String) =
        Robolectric.buildActivity(ConversationActivity::class.java, Intent(app, ConversationActivity::class.java)
            .putExtra(PttUtils.EXTRA_ADDRESS, address).putExtra(PttUtils.EXTRA_CONVERSATION_MODE, PttUtils.MODE_MESSAGE))
            .setup().get()

    /**
     * Builds a fresh menu on every call, so the result reflects the activity's state at that
     * moment rather than a menu built earlier.
     */
    private fun menuOf(activity: ConversationActivity) = MenuBuilder(activity).also { activity.onCreateOptionsMenu(it) }

    @Test
    fun turningCrowdCallsOffAsksFirstThenMasksTheCrowdServiceAndDropsTheMenuItem() {
        // The silence item is absent for 55*1*2 and present for Team, so whether it appears
        // depends on the address that was opened.
        assertNull(menuOf(open("55*1*2")).findItem(R.id.menu_crowd_silent))
        val activity = open("Team")
        assertNotNull(menuOf(activity).findItem(R.id.menu_crowd_silent))

        shadowOf(activity).clickMenuItem(R.id.menu_crowd_silent)
        // The dialog fragment is committed through the main looper, so the looper must run before
        // findFragmentByTag can see it.
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = (activity.supportFragmentManager.findFragmentByTag("crowd_silent") as DialogFragment).dialog as AlertDialog
        assertFalse(shadowOf(dialog).isCancelable)
        // Opening the dialog masks nothing yet; the change waits for confirmation.
        assertEquals(0, MainApp.getInstance().ipDispatch.maskedServices)

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // Confirming writes false under preferences_crowd; with a default of true, this assertion
        // fails if the key was never written.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("preferences_crowd", true))
        // Once confirmed, the mask goes from 0 to 64, and a menu rebuilt afterwards no longer has
        // the silence item.
        assertEquals(64, MainApp.getInstance().ipDispatch.maskedServices)
        assertNull(menuOf(activity).findItem(R.id.menu_crowd_silent))
        assertTrue(!dialog.isShowing)
    }

    @Test
    fun crowdMembersShowInOrderWithTheOwnerTag() {
        val crowd = app.contentResolver.insert(NdmContract.CROWDS_URI, ContentValues().apply {
            put("address", "c1"); put("alias", "Team"); put("owner_address", "55*1*2")
        })!!.lastPathSegment
        listOf("55*1*3", "55*1*1", "55*1*2").forEach { member ->
            app.contentResolver.insert(NdmContract.CROWDS_MEMBER_URI, ContentValues().apply { put("crowd_id", crowd); put("address", member) })
        }
        val activity = open("c1")
        shadowOf(activity).clickMenuItem(R.id.menu_crowd_members)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)) // lets the list lay out its rows
        val list = activity.findViewById<RecyclerView>(R.id.crowd_member_recycler)
        val rows = (0 until list.childCount).map { list.getChildAt(it) }
        fun text(row: View, id: Int) = row.findViewById<TextView>(id).let { if (it.visibility == View.VISIBLE) it.text.toString() else null }
        assertEquals(listOf("55*1*2", "55*1*1", "55*1*3"), rows.map { text(it, R.id.contact_name) })
        assertEquals(listOf(app.getString(R.string.crowd_owner_label), null, null), rows.map { text(it, R.id.contact_owner) })
    }
}
