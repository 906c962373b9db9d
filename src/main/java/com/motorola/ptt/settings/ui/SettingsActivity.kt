/*
 * Shows one of two settings fragments and serves their preference clicks. Button-shortcut and
 * locked-screen keys swap in a chooser fragment on the back stack, so Back or Up returns to the
 * list. The voice-responder key opens a single-choice dialog that writes the preference directly.
 * The secondary-address key starts EntryPickerActivity and stores the picked address when it
 * returns. All choices land in the default SharedPreferences.
 */
package com.motorola.ptt.settings.ui

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.Preference
import androidx.preference.PreferenceManager
import com.motorola.ptt.R
import com.motorola.ptt.entry.EntryPickerActivity

/**
 * Hosts the button-shortcut overview, or the voice-responder settings when started with
 * EXTRA_VOICE_RESPONDER, and opens the choosers that their preferences ask for.
 */
class SettingsActivity : AppCompatActivity(), Preference.OnPreferenceClickListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // Runs only on a fresh start: after recreation the fragment manager restores its fragment,
        // and adding another would stack a second copy.
        if (savedInstanceState == null) {
            val voiceResponder = intent.getBooleanExtra(EXTRA_VOICE_RESPONDER, false)
            supportFragmentManager.beginTransaction().replace(
                android.R.id.content,
                if (voiceResponder) PttVoiceResponderSettingsFragment() else OneTouchSettingsFragment()
            ).commit()
        }
    }

    override fun onPreferenceClick(preference: Preference): Boolean {
        // Branches that handle the click themselves return early, and only the chooser branches
        // fall through to the transaction below. An unknown key returns false, leaving the click
        // unhandled.
        val chooser = when (preference.key) {
            "preference_dedicated_ptt1" ->
                OneTouchChooserFragment.newInstance(R.string.button_shortcut_primary_ptt, preference.key)
            "preference_headset_ptt1" ->
                OneTouchChooserFragment.newInstance(R.string.button_shortcut_headset_ptt, preference.key)
            "preference_locked_level" -> LockedScreenFragment()
            "preference_voice_responder_ptt1" -> {
                chooseVoiceResponderAction(preference)
                return true
            }
            "preference_secondary_ptt_address" -> {
                startActivityForResult(Intent(this, EntryPickerActivity::class.java), RC_SECONDARY_PTT_ADDRESS)
                return true
            }
            else -> return false
        }
        supportFragmentManager.beginTransaction().replace(android.R.id.content, chooser)
            .addToBackStack(null).commit()
        return true
    }

    /** The voice responder's primary button: its default action or the last caller, as the settings read it. */
    private fun chooseVoiceResponderAction(preference: Preference) {
        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        val values = arrayOf("preference_ptt_voice_responder_basic", "preference_ptt_voice_responder_last_caller")
        val labels = arrayOf(getString(R.string.voice_responder_option_default), getString(R.string.button_shortcut_option_last_caller))
        AlertDialog.Builder(this).setTitle(preference.title)
            .setSingleChoiceItems(labels, values.indexOf(prefs.getString(preference.key, values[0]))) { dialog, which ->
                prefs.edit().putString(preference.key, values[which]).apply()
                // The summary is set by hand because the value goes straight into
                // SharedPreferences.
                preference.summary = labels[which]
                dialog.dismiss()
            }.show()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val address = data?.getStringExtra(EntryPickerActivity.EXTRA_ADDRESS)
        // A cancelled picker, or a reply without an address, leaves the stored address as it was.
        if (requestCode == RC_SECONDARY_PTT_ADDRESS && resultCode == RESULT_OK && address != null) {
            PreferenceManager.getDefaultSharedPreferences(this).edit()
                .putString("preference_secondary_ptt_address", address).apply()
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        // Up behaves like Back, popping a chooser off the back stack or closing the activity.
        onBackPressed()
        return true
    }

    companion object {
        const val EXTRA_VOICE_RESPONDER = "extra_voice_responder"
        private const val RC_SECONDARY_PTT_ADDRESS = 1
    }
}
