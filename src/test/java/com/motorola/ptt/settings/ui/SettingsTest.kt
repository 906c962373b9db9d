/*
 * Tests the settings screens: the overview of stored choices, the chooser fragments for PTT
 * buttons and the locked level, the voice responder screen with its Bluetooth accessory, and the
 * recording option screen. Each test builds SettingsActivity, with or without the voice-responder
 * extra, and inspects the fragment shown in android.R.id.content. Choices are checked both in the
 * default shared preferences and in the summaries on screen. The main looper is idled after clicks
 * and results, so fragment transactions and posted work finish before the assertions.
 */
package com.motorola.ptt.settings.ui

import android.Manifest
import android.app.Activity
import android.app.AlarmManager
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.widget.RadioButton
import android.widget.RadioGroup
import androidx.appcompat.app.AlertDialog
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceManager
import androidx.preference.SwitchPreferenceCompat
import com.motorola.ptt.R
import com.motorola.ptt.entry.EntryPickerActivity
import com.motorola.ptt.thirds.SPPService
import com.motorola.ptt.util.AddressType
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
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class SettingsTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * The same store the settings screens read and write.
     */
    private val prefs = PreferenceManager.getDefaultSharedPreferences(app)

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * With voiceResponder true, the voice responder settings open directly. The looper is idled
     * after setup, so the first fragment is committed before it is looked up.
     */
    private fun settings(voiceResponder: Boolean = false): ActivityController<SettingsActivity> =
        Robolectric.buildActivity(
            SettingsActivity::class.java,
            Intent(app, SettingsActivity::class.java).putExtra(SettingsActivity.EXTRA_VOICE_RESPONDER, voiceResponder)
        ).setup().also { idle() }

    /**
     * The fragment currently in the content container. The !! throws when none is attached.
     */
    private fun SettingsActivity.shown() = supportFragmentManager.findFragmentById(android.R.id.content)!!

    private fun SettingsActivity.preference(key: String) =
        (shown() as PreferenceFragmentCompat).findPreference<Preference>(key)!!

    /**
     * The tests read each option's checked state through its compoundButton.
     */
    private fun SettingsActivity.radio(id: Int) = shown().requireView().findViewById<TextualRadioButton>(id)

    /** Opens a chooser through its preference in the overview. */
    private fun SettingsActivity.open(key: String) {
        preference(key).performClick()
        idle()
    }

    @Test
    fun theMainScreenMenuOpensTheSettings() {
        com.motorola.ptt.accounts.AccountHelper.newAccount(app, "ann@example.com", "secret")
        val main = Robolectric.buildActivity(com.motorola.ptt.MainActivity::class.java).setup().get()
        // The voice responder menu item starts SettingsActivity, and that intent opens
        // PttVoiceResponderSettingsFragment.
        shadowOf(main).clickMenuItem(R.id.menu_voice_responder)
        val started = shadowOf(main).nextStartedActivity
        assertEquals(SettingsActivity::class.java.name, started.component!!.className)
        val activity = Robolectric.buildActivity(SettingsActivity::class.java, started).setup().get()
        idle()
        assertTrue(activity.shown() is PttVoiceResponderSettingsFragment)
    }

    @Test
    fun overviewShowsWhatIsStored() {
        // apply() updates the in-memory preferences at once, so the screen built next reads these
        // values.
        prefs.edit().putString("preference_dedicated_ptt1", "preference_dedicated_last_caller")
            .putString("preference_headset_ptt1", "preference_dedicated_disabled")
            .putString("preference_locked_level", "preference_locked_level_locked").apply()
        val activity = settings().get()
        assertEquals(app.getString(R.string.button_shortcut_option_last_caller), activity.preference("preference_dedicated_ptt1").summary)
        // the chooser's values, stored for the headset key, read as the headset's
        assertEquals(app.getString(R.string.headset_option_disabled), activity.preference("preference_headset_ptt1").summary)
        assertEquals(app.getString(R.string.locked_screen_lock), activity.preference("preference_locked_level").summary)
        // Clicking the locked-level preference replaces the overview with its chooser.
        activity.open("preference_locked_level")
        assertTrue(activity.shown() is LockedScreenFragment)
    }

    @Test
    fun choosingAnActionStoresItAndClosesTheChooser() {
        val activity = settings().get()
        activity.open("preference_dedicated_ptt1")
        // With nothing stored, the recent option starts checked.
        assertTrue(activity.radio(R.id.recentRadio).compoundButton.isChecked)
        // Picking an option stores its value and, after idling, returns to the overview with the
        // matching summary.
        activity.radio(R.id.lastCallerRadio).performClick()
        idle()
        assertEquals("preference_dedicated_last_caller", prefs.getString("preference_dedicated_ptt1", null))
        assertEquals(app.getString(R.string.button_shortcut_option_last_caller), activity.preference("preference_dedicated_ptt1").summary)
    }

    @Test
    fun aPickedCrowdIsStoredWithItsAddressAndACancelRestores() {
        prefs.edit().putString("preference_dedicated_ptt1", "preference_dedicated_last_caller").apply()
        val activity = settings().get()
        activity.open("preference_dedicated_ptt1")
        // Picking contacts starts EntryPickerActivity for a result, asking for a private address.
        activity.radio(R.id.contactsRadio).performClick()
        val picker = shadowOf(activity).nextStartedActivityForResult
        assertEquals(EntryPickerActivity::class.java.name, picker.intent.component!!.className)
        assertEquals(AddressType.Private, picker.intent.getSerializableExtra("extra_entry_picker_type"))
        // A cancelled pick checks the previously stored option again and leaves the preference
        // unchanged.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_CANCELED, null)
        idle()
        assertTrue(activity.radio(R.id.lastCallerRadio).compoundButton.isChecked)
        assertFalse(activity.radio(R.id.contactsRadio).compoundButton.isChecked)
        assertEquals("preference_dedicated_last_caller", prefs.getString("preference_dedicated_ptt1", null))

        activity.radio(R.id.contactsRadio).performClick()
        val again = shadowOf(activity).nextStartedActivityForResult
        // An OK pick stores the contacts value, plus the returned address under the key with the
        // _address suffix.
        shadowOf(activity).receiveResult(again.intent, Activity.RESULT_OK, Intent().putExtra("address", "100*1*7"))
        idle()
        assertEquals("preference_dedicated_contacts", prefs.getString("preference_dedicated_ptt1", null))
        assertEquals("100*1*7", prefs.getString("preference_dedicated_ptt1_address", null))
    }

    @Test
    fun lockedLevelIsStoredAndTheScreenCloses() {
        val activity = settings().get()
        activity.open("preference_locked_level")
        // With nothing stored, semi lock starts checked.
        assertTrue(activity.radio(R.id.semiLockRadio).compoundButton.isChecked)
        activity.radio(R.id.unlockRadio).performClick()
        // The previous option is unchecked at once, before the looper runs.
        assertFalse(activity.radio(R.id.semiLockRadio).compoundButton.isChecked)
        idle()
        assertEquals("preference_locked_level_unlocked", prefs.getString("preference_locked_level", null))
        // After idling, the chooser has closed back to OneTouchSettingsFragment.
        assertTrue(activity.shown() is OneTouchSettingsFragment)
        // an unknown stored level checks nothing and still opens
        prefs.edit().putString("preference_locked_level", "unknown").apply()
        activity.open("preference_locked_level")
        assertFalse(activity.radio(R.id.semiLockRadio).compoundButton.isChecked)
    }

    @Test
    fun voiceResponderTurnsOnWithTheScannedAccessoryAndOff() {
        // Location is granted up front, so turning the switch on goes straight to finding the
        // accessory.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val adapter = BluetoothAdapter.getDefaultAdapter()
        shadowOf(adapter).setEnabled(true)
        // The bonded device that the voice responder picks up.
        val accessory = adapter.getRemoteDevice("00:11:22:33:44:55")
        shadowOf(adapter).setBondedDevices(setOf(accessory))
        val activity = settings(voiceResponder = true).get()
        val switch = (activity.shown() as PreferenceFragmentCompat)
            .findPreference<SwitchPreferenceCompat>("preference_ptt_voice_responder_activate")!!

        // The change listener returns false, so the switch is not flipped by this call. The sleep
        // gives the background work time, and idling then runs the posted result that checks the
        // switch and stores the address.
        assertFalse(switch.onPreferenceChangeListener!!.onPreferenceChange(switch, true))
        Thread.sleep(200)
        idle()
        assertEquals("00:11:22:33:44:55", prefs.getString("preference_ptt_voice_responder_address", null))
        assertTrue(switch.isChecked)
        assertTrue(shadowOf(app).allStartedServices.any { it.component!!.className == SPPService::class.java.name })

        // Turning off is accepted directly: it clears the stored address, stops SPPService and
        // resets the summary.
        assertTrue(switch.onPreferenceChangeListener!!.onPreferenceChange(switch, false))
        assertNull(prefs.getString("preference_ptt_voice_responder_address", null))
        assertEquals(SPPService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        assertEquals(app.getString(R.string.none), switch.summary)
    }

    @Test
    fun voiceResponderStaysOffWhenLocationIsRefused() {
        val adapter = BluetoothAdapter.getDefaultAdapter()
        shadowOf(adapter).setEnabled(true)
        shadowOf(adapter).setBondedDevices(setOf(adapter.getRemoteDevice("00:11:22:33:44:55")))
        val activity = settings(voiceResponder = true).get()
        val switch = (activity.shown() as PreferenceFragmentCompat)
            .findPreference<SwitchPreferenceCompat>("preference_ptt_voice_responder_activate")!!
        // Without location permission, turning on first shows a dialog. Its positive button leads
        // to the permission request, which is then denied.
        switch.onPreferenceChangeListener!!.onPreferenceChange(switch, true)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        val request = shadowOf(activity).lastRequestedPermission
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        Thread.sleep(200)
        idle()
        // After the refusal, nothing is stored and the switch stays off.
        assertNull(prefs.getString("preference_ptt_voice_responder_address", null))
        assertFalse(switch.isChecked)
    }

    @Test
    fun voiceResponderAsksToTurnBluetoothOnFirst() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false)
        val activity = settings(voiceResponder = true).get()
        val switch = (activity.shown() as PreferenceFragmentCompat)
            .findPreference<SwitchPreferenceCompat>("preference_ptt_voice_responder_activate")!!
        switch.onPreferenceChangeListener!!.onPreferenceChange(switch, true)
        // With Bluetooth off, turning on asks the system to enable Bluetooth before anything else.
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(activity).nextStartedActivityForResult.intent.action)
    }

    @Test
    fun voiceResponderButtonsStoreWhatTheScreenShows() {
        // With this flag stored, the screen offers the secondary PTT address preference used
        // below.
        prefs.edit().putBoolean("preference_voice_responder_has_ptt2", true).apply()
        val activity = settings(voiceResponder = true).get()
        activity.open("preference_voice_responder_ptt1")
        // Item 1 of the list dialog stores the last-caller value for this button.
        shadowOf((ShadowDialog.getLatestDialog() as AlertDialog).listView).performItemClick(1)
        assertEquals("preference_ptt_voice_responder_last_caller", prefs.getString("preference_voice_responder_ptt1", null))
        val lastCaller = app.getString(R.string.button_shortcut_option_last_caller)
        assertEquals(lastCaller, activity.preference("preference_voice_responder_ptt1").summary)

        // The address preference opens the entry picker, and the returned address is both stored
        // and shown as the summary.
        activity.open("preference_secondary_ptt_address")
        val picker = shadowOf(activity).nextStartedActivityForResult
        assertEquals(EntryPickerActivity::class.java.name, picker.intent.component!!.className)
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().putExtra("address", "100*1*7"))
        idle()
        assertEquals("100*1*7", prefs.getString("preference_secondary_ptt_address", null))
        assertEquals("100*1*7", activity.preference("preference_secondary_ptt_address").summary)
        // read back when the screen opens again
        assertEquals(lastCaller, settings(voiceResponder = true).get().preference("preference_voice_responder_ptt1").summary)
    }

    @Test
    fun recordingOptionIsStoredWithItsCleanUp() {
        // The screen shows its notice dialog on the first open.
        val activity = Robolectric.buildActivity(RecordPttSettingsActivity::class.java).setup().get()
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        val group = activity.findViewById<RadioGroup>(R.id.record_ptt_chooser_radiogroup)
        // The first option starts checked. Clicking the third stores 7, finishes the screen and
        // schedules an alarm.
        assertTrue((group.getChildAt(0) as RadioButton).isChecked)
        (group.getChildAt(2) as RadioButton).performClick()
        assertEquals(7L, prefs.getLong("preference_record_ptt", 0))
        assertTrue(activity.isFinishing)
        val alarms = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
        assertNotNull(alarms.nextScheduledAlarm)

        // the notice is shown once
        ShadowDialog.reset()
        // ShadowDialog.reset() cleared the last dialog, so a null here means the second open
        // showed no notice.
        Robolectric.buildActivity(RecordPttSettingsActivity::class.java).setup()
        assertNull(ShadowDialog.getLatestDialog())
    }
}
