/*
 * Shows a fixed title and message about a pending subscription with a single OK button. The button
 * has no listener, so a tap only dismisses the dialog, which AlertDialog does on its own.
 */
package com.motorola.ptt.dialogs

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.motorola.ptt.R

/** Tells that the subscription is still pending, so the feature asked for is not available. */
class SubscriptionPendingDialog : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        AlertDialog.Builder(requireContext())
            .setTitle(R.string.subscription_pending_title)
            .setMessage(R.string.subscription_pending_message)
            .setPositiveButton(R.string.ok_label, null)
            .create()
}
