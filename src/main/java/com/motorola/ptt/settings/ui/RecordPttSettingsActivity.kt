/*
 * Shows a radio-group chooser for the PTT recording setting, stored as a long under
 * preference_record_ptt. A legal notice is shown on the first visit only. Buttons are labelled by
 * position from a string array, and the stored value's position in an int array picks the button
 * checked at start. The layout's radio children, the labels and the values must therefore line up
 * index by index. Picking an option adjusts the record deleter alarm, saves the value and closes
 * the screen.
 */
package com.motorola.ptt.settings.ui

import android.content.Context
import android.os.Bundle
import android.preference.PreferenceManager
import android.view.View
import android.widget.RadioButton
import android.widget.RadioGroup

import androidx.appcompat.app.AlertDialog

import com.motorola.ptt.BaseActivity
import com.motorola.ptt.R
import com.motorola.ptt.recorder.PttRecordDeleter

class RecordPttSettingsActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.record_ptt_chooser_activity)

        val context: Context = this

        val preferences = PreferenceManager.getDefaultSharedPreferences(
            context
        )

        if (!preferences.getBoolean(
                "preference_record_ptt_legal_warning",
                false
            )
        ) {
            // The flag is written before the dialog is shown, so the notice appears at most once
            // even if this screen is closed or recreated while it is open.
            preferences.edit().putBoolean(
                "preference_record_ptt_legal_warning",
                true
            ).apply()

            AlertDialog.Builder(context)
                .setTitle(R.string.recording_ptt_lega_notice_title)
                .setMessage(R.string.recording_ptt_legal_notice_message)
                .setPositiveButton(R.string.ok_label, null).show()
        }

        setSupportActionBar(findViewById(R.id.tool_bar))
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            setHomeButtonEnabled(true)
        }

        val labels = resources.getStringArray(R.array.preferences_record_ptt_labels)
        val values = resources.getIntArray(R.array.preferences_record_ptt_values)

        val chooser: RadioGroup = findViewById(R.id.record_ptt_chooser_radiogroup)
        var child: View

        val count = chooser.childCount
        // Label i goes to child i. Every child of the group must be a RadioButton, and the labels
        // array needs at least childCount entries.
        for (i in 0 until count) {
            child = chooser.getChildAt(i)
            val rb = child as RadioButton
            rb.text = labels[i]
        }

        // Saved as a long but compared as an int against the values array. The default is 0.
        val storedValue = preferences.getLong(
            "preference_record_ptt",
            0
        ).toInt()
        // For example, with values [0, 7, 30] and a stored 7, the index is 1 and the second button
        // starts checked.
        val index = values.indexOf(storedValue)
        child = chooser.getChildAt(index)
        val selectedRb = child as RadioButton
        selectedRb.isChecked = true

        // The listener is attached only after the starting button is checked, so setting the
        // initial selection does not save, adjust the alarm or finish.
        chooser.setOnCheckedChangeListener { group, checkedId ->
            val checkedView: RadioButton = findViewById(checkedId)
            val activatedIndex = group.indexOfChild(checkedView)
            // The chosen value is found by the checked button's position in the group, so the same
            // index rule applies as for the labels.
            val activatedValue = values[activatedIndex].toLong()

            // The alarm is adjusted to the new value before that value is stored.
            PttRecordDeleter.adjustAlarm(
                context,
                activatedValue
            )

            preferences.edit()
                .putLong("preference_record_ptt", values[activatedIndex].toLong())
                .apply()

            // A single choice closes the chooser.
            finish()
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String?>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }
}
