package com.motorola.ptt.settings.ui

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.Preference
import com.motorola.ptt.R

/**
 * Hosts the button-shortcut overview, or the voice-responder settings when started with
 * EXTRA_VOICE_RESPONDER, and opens the choosers that their preferences ask for.
 */
class SettingsActivity : AppCompatActivity(), Preference.OnPreferenceClickListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        if (savedInstanceState == null) {
            val voiceResponder = intent.getBooleanExtra(EXTRA_VOICE_RESPONDER, false)
            supportFragmentManager.beginTransaction().replace(
                android.R.id.content,
                if (voiceResponder) PttVoiceResponderSettingsFragment() else OneTouchSettingsFragment()
            ).commit()
        }
    }

    override fun onPreferenceClick(preference: Preference): Boolean {
        val chooser = when (preference.key) {
            "preference_dedicated_ptt1" ->
                OneTouchChooserFragment.newInstance(R.string.button_shortcut_primary_ptt, preference.key)
            "preference_headset_ptt1" ->
                OneTouchChooserFragment.newInstance(R.string.button_shortcut_headset_ptt, preference.key)
            "preference_locked_level" -> LockedScreenFragment()
            else -> return false
        }
        supportFragmentManager.beginTransaction().replace(android.R.id.content, chooser)
            .addToBackStack(null).commit()
        return true
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    companion object {
        const val EXTRA_VOICE_RESPONDER = "extra_voice_responder"
    }
}
