/*
 * Robolectric tests of ContactListFragment inside MainActivity. They cover listing and searching
 * contacts, context menu actions, the company whitelist check for private alerts, importing
 * company contacts, permission denial, and new-contact badges after discovery. setUp installs a
 * contacts provider, grants contact permissions, adds an account and four contacts, and points
 * preferences at a company contacts server started for each test instance. waitFor handles
 * asynchronous loading by polling while idling the main looper, and shown and waitForDialog find
 * dialogs by their text.
 */
package com.motorola.ptt.entry.ui

import android.Manifest.permission.READ_CONTACTS
import android.Manifest.permission.RECORD_AUDIO
import android.Manifest.permission.WRITE_CONTACTS
import android.app.Application
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.preference.PreferenceManager
import android.provider.ContactsContract
import android.util.Base64
import android.view.ContextMenu
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import com.google.gson.JsonObject
import com.motorola.ptt.MainActivity
import com.motorola.ptt.MainApp
import com.motorola.ptt.R
import com.motorola.ptt.accounts.AccountHelper
import com.motorola.ptt.contacts.discovery.NewContactDAO
import com.motorola.ptt.contacts.model.WhitelistStatus
import com.motorola.ptt.contacts.view.EditContactActivity
import com.motorola.ptt.crowd.ui.AddToCrowdActivity
import com.motorola.ptt.dialogs.SubscriptionPendingDialog
import com.motorola.ptt.entry.Entry
import com.motorola.ptt.model.profile.Profile
import com.motorola.ptt.stubs.CompanyContactsServer
import com.motorola.ptt.stubs.ProfileServer
import com.motorola.ptt.stubs.ContactsStubProvider
import com.motorola.ptt.util.ContactUtils
import com.motorola.ptt.util.PttUtils
import com.motorola.ptt.view.profile.MandatoryProfileActivity
import com.motorola.ptt.view.profile.ProfileActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.lang.reflect.Proxy

@RunWith(RobolectricTestRunner::class)
class ContactListFragmentTest {

    private lateinit var app: Application
    /**
     * JUnit creates a new instance for each test, so each test starts its own server here, and
     * tearDown stops it.
     */
    private val server = CompanyContactsServer().start() as CompanyContactsServer

    @Before
    fun setUp() {
        app = RuntimeEnvironment.getApplication()
        // Registers ContactsStubProvider under the contacts authority, so resolver calls to that
        // authority reach it.
        Robolectric.setupContentProvider(ContactsStubProvider::class.java, ContactsContract.AUTHORITY)
        shadowOf(app).grantPermissions(READ_CONTACTS, WRITE_CONTACTS)
        AccountHelper.newAccount(app, "ann@example.com", "secret")
        ContactUtils.saveContact(app, "Carol", "55*100*3")
        ContactUtils.saveContact(app, "Alice", "55*100*1")
        ContactUtils.saveContact(app, "Bob", "55*100*2")
        // Dentist is saved but never listed; the tests expect only the three 55*100 addresses.
        ContactUtils.saveContact(app, "Dentist", "+551199990000")
        // The fragment's company features reach the server through this URL.
        prefs().edit().putString("preference_contacts_server_address", server.url).apply()
    }

    @After
    fun tearDown() = server.stop()

    private fun prefs() = PreferenceManager.getDefaultSharedPreferences(app)

    /**
     * Same polling as in the other tests, with a configurable timeout; it never fails on timeout,
     * so callers assert after it.
     */
    private fun waitFor(timeout: Long = 10_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeout
        while (!condition() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun launch(): Pair<MainActivity, ContactListFragment> {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The fragment in main_content must be the contact list; the cast fails if MainActivity
        // shows another screen there.
        return activity to activity.supportFragmentManager.findFragmentById(R.id.main_content) as ContactListFragment
    }

    /**
     * Reads display names in adapter order, which the tests expect to be alphabetical.
     */
    private fun names(fragment: ContactListFragment) =
        (0 until fragment.listAdapter!!.count).map { (fragment.listAdapter!!.getItem(it) as Entry).displayName }

    /** The names whose rows show the "new" badge. */
    private fun badged(fragment: ContactListFragment) = names(fragment).filterIndexed { i, _ ->
        fragment.listAdapter!!.getView(i, null, fragment.listView).findViewById<View>(R.id.new_badge).visibility == View.VISIBLE
    }

    /** Whether the row of [name] on screen shows a picture rather than the placeholder. */
    private fun showsPicture(fragment: ContactListFragment, name: String): Boolean {
        // Converts the adapter position to a child index by subtracting the first visible
        // position; a row that is off screen gives null and so false.
        val row = fragment.listView.getChildAt(names(fragment).indexOf(name) - fragment.listView.firstVisiblePosition)
        val picture = row?.findViewById<ImageView>(R.id.photo)?.drawable ?: return false
        return shadowOf(picture).createdFromResId != R.drawable.ic_contact_picture_holo_light
    }

    /**
     * Builds a MenuItem with a reflective proxy that answers only getItemId and getMenuInfo, the
     * latter an AdapterContextMenuInfo holding the given position. Every other method returns
     * null, which throws for methods that return primitives.
     */
    private fun item(id: Int, position: Int) = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(MenuItem::class.java)) { _, m, _ ->
        when (m.name) {
            "getItemId" -> id
            "getMenuInfo" -> AdapterView.AdapterContextMenuInfo(null, position, 0L)
            else -> null
        }
    } as MenuItem

    private fun contextMenu(activity: MainActivity, fragment: ContactListFragment, position: Int): ContextMenu {
        // The platform's internal ContextMenuBuilder is created by reflection so that
        // onCreateContextMenu fills a real menu.
        val menu = Class.forName("com.android.internal.view.menu.ContextMenuBuilder")
            .getConstructor(android.content.Context::class.java).newInstance(activity) as ContextMenu
        fragment.onCreateContextMenu(menu, fragment.listView, AdapterView.AdapterContextMenuInfo(null, position, 0L))
        return menu
    }

    /** The showing dialog with this title or text (other screens' dialogs, such as an update offer, may show too). */
    private fun shown(text: String) = ShadowDialog.getShownDialogs().lastOrNull { d ->
        d.isShowing && listOf(android.R.id.message, R.id.alertTitle, com.motorola.ptt.prip.br.R.id.text_view_description)
            .any { d.findViewById<TextView>(it)?.text?.toString() == text }
    }

    /**
     * Waits until a dialog with this text shows, fails with the text as the message if none
     * appears, and returns that dialog; shown is evaluated again after the wait.
     */
    private fun waitForDialog(text: String) = waitFor { shown(text) != null }.let { assertNotNull(text, shown(text)); shown(text)!! }

    @Test
    fun listsThePttContactsAndSearchNarrowsThem() {
        val (activity, fragment) = launch()
        // Loading is asynchronous, so the test waits until the three listed contacts are present.
        waitFor { fragment.listAdapter!!.count == 3 }
        assertEquals(listOf("Alice", "Bob", "Carol"), names(fragment))
        assertEquals(activity.getString(R.string.tab_contacts), activity.title)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.empty_view).visibility)

        val search = activity.findViewById<Toolbar>(R.id.action_bar).menu.findItem(R.id.search_menu)
        search.expandActionView()
        val searchView = search.actionView as SearchView
        searchView.setQuery("bo", false)
        assertEquals(listOf("Bob"), names(fragment))
        // The query matches addresses as well as names, so 55*100*3 finds Carol.
        searchView.setQuery("55*100*3", false)
        assertEquals(listOf("Carol"), names(fragment))
        searchView.setQuery("zz", false)
        assertEquals(0, fragment.listAdapter!!.count)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.empty_search_title).visibility)
        assertEquals(activity.getString(R.string.empty_search), activity.findViewById<TextView>(R.id.empty_search_title).text.toString())
        // Collapsing the search clears the filter, restoring all three rows and hiding the empty
        // search title.
        search.collapseActionView()
        assertEquals(3, fragment.listAdapter!!.count)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.empty_search_title).visibility)
    }

    @Test
    fun contactActionsOpenTheirScreens() {
        val (activity, fragment) = launch()
        waitFor { fragment.listAdapter!!.count == 3 }
        val shadow = shadowOf(activity)

        // Positions follow alphabetical order: 0 is Alice, 1 is Bob and 2 is Carol.
        fragment.onContextItemSelected(item(R.id.menu_edit_contact, 0))
        var started = shadow.nextStartedActivity
        assertEquals(EditContactActivity::class.java.name, started.component!!.className)
        assertEquals("55*100*1", started.getStringExtra("address"))
        assertEquals("Alice", started.getStringExtra("name"))

        fragment.onContextItemSelected(item(R.id.menu_view_profile, 1))
        started = shadow.nextStartedActivity
        assertEquals(ProfileActivity::class.java.name, started.component!!.className)
        assertEquals("55*100*2", started.getStringExtra("address"))

        fragment.onContextItemSelected(item(R.id.menu_add_contact_to_group, 2))
        started = shadow.nextStartedActivity
        assertEquals(AddToCrowdActivity::class.java.name, started.component!!.className)
        assertEquals("Carol", started.getStringExtra("name"))

        fragment.onContextItemSelected(item(R.id.menu_private_call, 1))
        started = shadow.nextStartedActivity
        assertEquals(PttUtils.CONVERSATION_ACTIVITY, started.component!!.className)
        assertEquals("55*100*2", started.getStringExtra("address"))

        // With a subscription error stored, adding to a group shows SubscriptionPendingDialog and
        // starts no activity.
        prefs().edit().putBoolean("preference_subscription_error", true).apply()
        fragment.onContextItemSelected(item(R.id.menu_add_contact_to_group, 2))
        // The condition is never true, so this runs the main looper for the full second before the
        // check for the dialog fragment.
        waitFor(1000) { false }
        assertTrue(activity.supportFragmentManager.fragments.any { it is SubscriptionPendingDialog })
        assertNull(shadow.nextStartedActivity)

        fragment.onContextItemSelected(item(R.id.menu_delete_contact, 0))
        (waitForDialog(activity.getString(R.string.contacts_delete_confirm)) as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The delete is confirmed through the alert's positive button, after which Alice is gone
        // from the reloaded list.
        waitFor { fragment.listAdapter!!.count == 2 }
        assertEquals(listOf("Bob", "Carol"), names(fragment))
    }

    @Test
    fun privateAlertIsBlockedForContactsTheCompanyDoesNotAllow() {
        // Communication is restricted for company c1 and the server allows only Bob, so Alice's
        // private alert must be refused.
        prefs().edit().putString("preference_company_id", "c1")
            .putBoolean("preference_company_communication_restricted", true).apply()
        server.allow("c1", "55*100*2")
        val (activity, fragment) = launch()
        waitFor { fragment.listAdapter!!.count == 3 }
        // The whitelist state is private, so it is read by reflection to tell when the lookup has
        // finished.
        val status = ContactListFragment::class.java.getDeclaredField("mIsTargetWhitelisted").apply { isAccessible = true }

        contextMenu(activity, fragment, 0)
        // UPDATING_WHITELIST means the lookup is still running; selecting the alert before it
        // changes would act on an unfinished check.
        waitFor { status.get(fragment) != WhitelistStatus.UPDATING_WHITELIST }
        fragment.onContextItemSelected(item(R.id.menu_private_alert, 0))
        waitForDialog(activity.getString(R.string.whitelist_not_whitelisted))

        // Bob's context menu still offers adding to a group; the test then waits for his status to
        // become WHITELISTED.
        assertNotNull(contextMenu(activity, fragment, 1).findItem(R.id.menu_add_contact_to_group))
        waitFor { status.get(fragment) == WhitelistStatus.WHITELISTED }
        fragment.onContextItemSelected(item(R.id.menu_private_alert, 1))
        // An allowed contact gets the call alert confirmation with his name, not the refusal.
        waitForDialog(activity.getString(R.string.call_alert_message, "Bob"))
    }

    @Test
    fun importsTheCompanyContactsThatAreNew() {
        // WRITE_CONTACTS is denied first, so the import must ask for it and continue from the
        // permission result.
        shadowOf(app).denyPermissions(WRITE_CONTACTS)
        prefs().edit().putString("preference_company_id", "c1").apply()
        server.addContact("c1", "Alice", "55*100*1")
        server.addContact("c1", "Dave", "55*100*4")
        val (activity, fragment) = launch()
        waitFor { fragment.listAdapter!!.count == 3 }

        shadowOf(activity).clickMenuItem(R.id.import_contacts_menu)
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(ContactListFragment.REQUEST_CONTACT_PERMISSION_TO_IMPORT, request.requestCode)
        shadowOf(app).grantPermissions(WRITE_CONTACTS)
        // The request is answered through the activity, with the permission granted just before.
        activity.onRequestPermissionsResult(ContactListFragment.REQUEST_CONTACT_PERMISSION_TO_IMPORT, arrayOf(WRITE_CONTACTS), intArrayOf(PackageManager.PERMISSION_GRANTED))
        // Alice's address already exists, so of the two company contacts only Dave is new, which
        // gives the quantity 1 text.
        waitForDialog(activity.resources.getQuantityString(R.plurals.import_contacts_description, 1, 1))
            .findViewById<View>(R.id.btn_positive).performClick()
        waitFor { fragment.listAdapter!!.count == 4 }
        assertEquals(listOf("Alice", "Bob", "Carol", "Dave"), names(fragment))

        // A company id the server doesn't know makes the import show its error dialog.
        prefs().edit().putString("preference_company_id", "unknown").apply()
        shadowOf(activity).clickMenuItem(R.id.import_contacts_menu)
        waitForDialog(activity.getString(R.string.error_import_contacts_description))
    }

    @Test
    fun addsContactsAndHidesTheButtonWhenAccessIsDenied() {
        val (activity, _) = launch()
        // The add button opens the contact editor.
        activity.getFloatingActionButton().performClick()
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(EditContactActivity::class.java.name, started.component!!.className)

        // Denied for good: the tab's own request is answered through the activity, the warning shows once.
        shadowOf(app).denyPermissions(READ_CONTACTS, WRITE_CONTACTS)
        val (denied, _) = launch()
        // The button stays visible until the permission answer arrives.
        assertEquals(View.VISIBLE, denied.getFloatingActionButton().visibility)
        val request = shadowOf(denied).lastRequestedPermission
        denied.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            intArrayOf(PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED))
        // With both permissions denied, the add button is hidden and the permissions warning is
        // shown.
        assertEquals(View.GONE, denied.getFloatingActionButton().visibility)
        val title = denied.getString(R.string.contacts_permission_title)
        waitForDialog(title)
        // Counting dialogs by title proves the warning was shown only once.
        assertEquals(1, ShadowDialog.getShownDialogs().count { it.findViewById<TextView>(R.id.alertTitle)?.text?.toString() == title })
    }

    @Test
    fun discoveredContactsAreToldOnceAndUnmarkedWhenUsed() {
        // The first start: the profile screen's Next runs the discovery against its server, which knows Bob, Carol and a stranger.
        val profiles = ProfileServer().start() as ProfileServer
        // The profile server knows three addresses; 55*100*9 is not a saved contact, so discovery
        // should find only Bob and Carol.
        listOf("55*100*2", "55*100*3", "55*100*9").forEach { profiles.profiles[it] = JsonObject().apply { addProperty("ufmi", it) } }
        // Carol's profile has a picture, which the app keeps when it fetches the profiles it found
        profiles.profiles["55*100*3"]!!.addProperty("image",
            Base64.encodeToString(app.resources.openRawResource(R.drawable.ic_add_image).readBytes(), Base64.DEFAULT))
        prefs().edit().putString("preference_public_profile_server_address", profiles.url).apply()
        shadowOf(app).grantPermissions(RECORD_AUDIO)
        (app as MainApp).ipDispatch.setDispatchId("55*100*7")
        val profile = Robolectric.buildActivity(MandatoryProfileActivity::class.java,
            Intent(app, MandatoryProfileActivity::class.java).putExtra("is_after_login", true)).setup().get()
        // The profile loads asynchronously, so Next is used only once the profile exists.
        waitFor { profile.profile != null }
        profile.findViewById<TextView>(R.id.first_field_edit).text = "Ann"
        profile.findViewById<View>(R.id.btn_next_enabled).performClick()
        // Contact ids of Bob and Carol, sorted so the comparison ignores the order in which the
        // DAO returns them.
        val found = listOf("55*100*2", "55*100*3").map { ContactUtils.findContactId(app, it)!! }.sorted()
        waitFor { NewContactDAO().getAllNewContacts(app).size == 2 }
        assertEquals(found, NewContactDAO().getAllNewContacts(app).sorted())
        // Carol's picture is written to her profile's image path once fetched, and the test waits
        // for the file before stopping the server.
        waitFor { File(Profile("55*100*3").getImagePath(app)).exists() }
        profiles.stop()

        val (activity, fragment) = launch()
        // The new-contacts message is the quantity 2 plural, filled with the count and the app
        // name.
        val message = activity.resources.getQuantityString(R.plurals.new_contacts_dlg_message, 2, 2, activity.getString(R.string.app_name))
        waitForDialog(message)
        assertEquals(listOf("Bob", "Carol"), badged(fragment))

        // Clicking position 1 uses Bob, which removes his new mark, so only Carol stays badged.
        fragment.listView.performItemClick(View(activity), 1, 1L)
        waitFor { badged(fragment) == listOf("Carol") }
        assertEquals(listOf("Carol"), badged(fragment))
        // the reload keeps the picture on Carol's row
        waitFor { showsPicture(fragment, "Carol") }
        assertTrue(showsPicture(fragment, "Carol"))

        // A second launch must not repeat the discovery message, so the number of shown dialogs
        // carrying it stays at one.
        val (_, again) = launch()
        waitFor { again.listAdapter!!.count == 3 }
        assertEquals(1, ShadowDialog.getShownDialogs().count { it.findViewById<TextView>(android.R.id.message)?.text?.toString() == message })
    }
}
