/*
 * Builds an alert with the terms title and text whose OK button only dismisses it; being a
 * DialogFragment, it is restored after a configuration change.
 */
package com.motorola.ptt

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

/**
 * Shows the terms and conditions.
 */
class EulaDialog : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        AlertDialog.Builder(requireContext())
            .setTitle(R.string.terms_and_conditions)
            .setMessage(R.string.terms_and_conditions_text)
            .setPositiveButton(android.R.string.ok, null)
            .create()
}
