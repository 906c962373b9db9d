/*
 * Opens the edit, add-to-crowd and profile contact screens with the address and name extras built
 * by intent(), against a stub contacts provider that holds one saved contact. The edit test checks
 * address validation and renaming, the crowd test inserts one crowd and taps it, and the profile
 * test checks the fields shown. Results that arrive off the main thread are awaited with a polling
 * helper before they are asserted.
 */
package com.motorola.ptt.contacts

import android.Manifest.permission.READ_CONTACTS
import android.Manifest.permission.WRITE_CONTACTS
import android.content.ContentValues
import android.content.Intent
import android.os.Looper
import android.provider.ContactsContract
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import com.motorola.ptt.R
import com.motorola.ptt.contacts.view.EditContactActivity
import com.motorola.ptt.crowd.ui.AddToCrowdActivity
import com.motorola.ptt.data.NdmContract
import com.motorola.ptt.stubs.ContactsStubProvider
import com.motorola.ptt.util.ContactUtils
import com.motorola.ptt.view.profile.ProfileActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The screens the contact actions open, with the extras the contacts tab sends. */
@RunWith(RobolectricTestRunner::class)
class ContactScreensTest {

    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        // The stub is registered under the contacts authority before saveContact, so ContactUtils
        // reads and writes go to it.
        Robolectric.setupContentProvider(ContactsStubProvider::class.java, ContactsContract.AUTHORITY)
        shadowOf(app).grantPermissions(READ_CONTACTS, WRITE_CONTACTS)
        ContactUtils.saveContact(app, "Alice", "55*100*1")
    }

    /**
     * Polls for up to 10 s, idling the main looper between 20 ms sleeps. It returns silently on
     * timeout, so callers assert again afterwards.
     */
    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    private fun intent(cls: Class<*>) = Intent(app, cls).putExtra("address", "55*100*1").putExtra("name", "Alice")

    @Test
    fun editSavesTheContactUnderItsNewNameAndRefusesABadAddress() {
        val activity = Robolectric.buildActivity(EditContactActivity::class.java, intent(EditContactActivity::class.java)).setup().get()
        val name = activity.findViewById<EditText>(R.id.edit_text_name)
        val address = activity.findViewById<EditText>(R.id.edit_text_address)
        assertEquals("Alice", name.text.toString())
        assertEquals("55*100*1", address.text.toString())

        // "555" fails validation: the field's error is set and the activity stays open.
        address.setText("555")
        activity.findViewById<Button>(R.id.button_save).performClick()
        assertEquals(activity.getString(R.string.edit_contact_invalid_address), address.error.toString())

        address.setText("55*100*1")
        name.setText("Alice Prado")
        activity.findViewById<Button>(R.id.button_save).performClick()
        // The activity finishes right after a valid save, but the rename is stored later, hence
        // the wait.
        assertEquals(true, activity.isFinishing)
        waitFor { ContactUtils.getContactName(app, "55*100*1") == "Alice Prado" }
        assertEquals("Alice Prado", ContactUtils.getContactName(app, "55*100*1"))
    }

    @Test
    fun addToCrowdAddsTheContactToTheTappedCrowd() {
        val values = ContentValues().apply { put("alias", "Field team"); put("address", "g7") }
        // The new crowd's id is the last path segment of the URI returned by the insert.
        val crowdId = app.contentResolver.insert(NdmContract.CROWDS_URI, values)!!.lastPathSegment!!.toLong()
        val activity = Robolectric.buildActivity(AddToCrowdActivity::class.java, intent(AddToCrowdActivity::class.java)).setup().get()
        // The list is expected to be the content view's first child; the cast throws otherwise.
        val list = activity.findViewById<android.view.ViewGroup>(android.R.id.content).getChildAt(0) as ListView
        // The adapter fills asynchronously; the single crowd inserted above is its only row.
        waitFor { list.adapter.count == 1 }
        // A tap on row 0 adds the contact from the extras to that crowd.
        list.performItemClick(null, 0, 0L)
        waitFor {
            app.contentResolver.query(NdmContract.CROWDS_MEMBER_URI, null, "crowd_id = ? AND address = ?",
                arrayOf(crowdId.toString(), "55*100*1"), null)!!.use { it.count } == 1
        }
        // Queried again after the wait, because the wait alone passes on timeout.
        app.contentResolver.query(NdmContract.CROWDS_MEMBER_URI, null, "crowd_id = ? AND address = ?",
            arrayOf(crowdId.toString(), "55*100*1"), null)!!.use { assertEquals(1, it.count) }
        assertEquals(true, activity.isFinishing)
    }

    @Test
    fun profileShowsTheContactsNameAndAddress() {
        val activity = Robolectric.buildActivity(ProfileActivity::class.java, intent(ProfileActivity::class.java)).setup().get()
        assertEquals("Alice", activity.findViewById<TextView>(R.id.profile_name).text.toString())
        assertEquals("55*100*1", activity.findViewById<TextView>(R.id.profile_address).text.toString())
        // The profile only shows the extras and starts no other screen.
        assertNull(shadowOf(activity).nextStartedActivity)
    }
}
