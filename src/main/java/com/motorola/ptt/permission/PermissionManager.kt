package com.motorola.ptt.permission

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.motorola.ptt.R

object PermissionManager {

    /** True when every requested permission was granted (and at least one was asked). */
    @JvmStatic
    fun verifyPermissions(grantResults: IntArray): Boolean =
        grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }

    /** True when contacts access is denied and the system will not ask again. */
    @JvmStatic
    fun isContactsNeverAskAgainChecked(activity: Activity?): Boolean = activity != null &&
        ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED &&
        !ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.READ_CONTACTS)

    /** Explains that contacts access is needed and offers the app's system settings. */
    @JvmStatic
    fun showContactsWarning(activity: Activity?) {
        if (activity == null || activity.isFinishing) return
        AlertDialog.Builder(activity)
            .setTitle(R.string.contacts_permission_title)
            .setMessage(activity.getString(R.string.contacts_permission_warning, activity.getString(R.string.app_name)))
            .setNegativeButton(R.string.cancel_label, null)
            .setPositiveButton(R.string.contacts_permission_settings) { _, _ ->
                activity.startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", activity.packageName, null)))
            }
            .show()
    }

    /** The service can't talk or listen without the microphone. */
    @JvmField
    val MANDATORY_PERMISSIONS = arrayOf(Manifest.permission.RECORD_AUDIO)

    @JvmStatic
    fun hasMandatoryPermissions(context: Context): Boolean = MANDATORY_PERMISSIONS.all {
        ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
    }

    /** Denied, and the system will no longer ask for it. */
    @JvmStatic
    fun isNeverAskAgainChecked(activity: Activity, permission: String): Boolean =
        ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED &&
            !ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)

    @JvmStatic
    fun getPermissionDeniedDialog(activity: Activity, message: String): AlertDialog.Builder =
        AlertDialog.Builder(activity).setMessage(message).setCancelable(false)
}
