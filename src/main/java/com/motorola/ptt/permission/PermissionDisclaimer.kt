/*
 * Shows a dialog explaining why a kind of permission is wanted before the system prompt appears.
 * Only the positive button goes on to the request, so cancelling asks for nothing.
 */
package com.motorola.ptt.permission

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.motorola.ptt.R

/** Explains why a permission is needed, then asks for it through the fragment that handles the result. */
object PermissionDisclaimer {

    @JvmStatic
    fun requestPermission(
        activity: FragmentActivity,
        permissions: List<String>,
        requestCode: Int,
        type: PermissionType,
        fragment: Fragment
    ) {
        // The request goes through the fragment, so that fragment's onRequestPermissionsResult
        // receives the answer with requestCode.
        AlertDialog.Builder(activity)
            .setTitle(R.string.permission_disclaimer_title)
            .setMessage(type.disclaimer)
            .setPositiveButton(R.string.ok_label) { _, _ ->
                @Suppress("DEPRECATION")
                fragment.requestPermissions(permissions.toTypedArray(), requestCode)
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }
}
