/*
 * Builds its whole screen from a single CheckBox bound to the boolean preference KEY in the
 * default shared preferences, with no layout file.
 */
package com.motorola.ptt

import android.os.Bundle
import android.widget.CheckBox
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.PreferenceManager

/** Turns the end-user logging (detailed logs kept for support) on or off. */
class EndUserLoggingActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle(R.string.end_user_logging_title)
        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        setContentView(CheckBox(this).apply {
            setText(R.string.end_user_logging_label)
            // Unset means off; every toggle is saved at once with apply(), so nothing needs saving
            // when the screen closes.
            isChecked = prefs.getBoolean(KEY, false)
            setOnCheckedChangeListener { _, on -> prefs.edit().putBoolean(KEY, on).apply() }
        })
    }

    companion object {
        const val KEY = "preference_end_user_logging"
    }
}
