/*
 * Builds a one-button alert dialog that describes the active network as it is when the dialog is
 * created; the text is not refreshed afterwards.
 */
package com.motorola.ptt.hiddensettings.ui

import android.app.Dialog
import android.content.Context
import android.net.ConnectivityManager
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.motorola.ptt.R

/** Shows the data connection in use (type and access point), for support. */
class HiddenApnCheckDialogFragment : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val cm = requireContext().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        @Suppress("DEPRECATION")
        val info = cm.activeNetworkInfo
        // A null active network means no connection. Otherwise the type name, the extra info (a
        // dash when it is null) and the connected flag fill the string's three placeholders.
        @Suppress("DEPRECATION")
        val text = if (info == null) getString(R.string.apn_check_no_connection)
        else getString(R.string.apn_check_connection, info.typeName, info.extraInfo ?: "-", info.isConnected.toString())
        // The OK button has no listener, so pressing it only dismisses the dialog.
        return AlertDialog.Builder(requireContext()).setTitle(R.string.apn_check_title).setMessage(text)
            .setPositiveButton(R.string.ok_label, null).create()
    }
}
