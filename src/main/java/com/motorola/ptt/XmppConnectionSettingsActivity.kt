/*
 * Edits the string preference KEY through a single-line EditText that is the whole content view:
 * it loads the stored value, empty when unset, and saves the trimmed text on every onPause, so "
 * host " is saved as "host". atLogin only records the intent's flag.
 */
package com.motorola.ptt

import android.os.Bundle
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.PreferenceManager

/** The hidden connection settings: the messaging (XMPP) server address; "atlogin" when opened from the login screen. */
class XmppConnectionSettingsActivity : AppCompatActivity() {

    var atLogin = false
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        atLogin = intent.getBooleanExtra("atlogin", false)
        setTitle(R.string.xmpp_settings_title)
        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        setContentView(EditText(this).apply {
            setHint(R.string.xmpp_server_hint)
            setText(prefs.getString(KEY, ""))
            setSingleLine()
        })
    }

    override fun onPause() {
        super.onPause()
        // The EditText is the only child of android.R.id.content because setContentView(view)
        // placed it there.
        val text = (findViewById<android.view.ViewGroup>(android.R.id.content).getChildAt(0) as EditText).text.toString()
        PreferenceManager.getDefaultSharedPreferences(this).edit().putString(KEY, text.trim()).apply()
    }

    companion object {
        const val KEY = "preference_xmpp_server_address"
    }
}
