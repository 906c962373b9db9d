/*
 * Checks, requests and explains runtime permissions. The mandatory list drives both the silent
 * check and the requesting check, and callers pass the grant results they get back to
 * verifyPermissions. When a permission is denied and the system will no longer prompt, the warning
 * dialogs send the user to the app's details screen in system settings instead. The contacts
 * warning remembers its dialog, so a second call does not stack another dialog on top.
 */
package com.motorola.ptt.permission

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.motorola.ptt.R
import java.lang.ref.WeakReference

/** Runtime permissions: the mandatory ones the service needs, and the camera and contacts ones. */
object PermissionManager {

    /** The service can't talk or listen without the microphone. */
    @JvmField
    val MANDATORY_PERMISSIONS = arrayOf(Manifest.permission.RECORD_AUDIO)

    /**
     * True only when every mandatory permission is granted. It requests nothing, so it works from
     * any Context.
     */
    @JvmStatic
    fun hasMandatoryPermissions(context: Context): Boolean = MANDATORY_PERMISSIONS.all {
        ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
    }

    /** Requests the missing mandatory permissions with [requestCode]; true when none is missing. */
    @JvmStatic
    fun hasMandatoryPermissions(activity: Activity, requestCode: Int): Boolean {
        val missing = MANDATORY_PERMISSIONS.filter {
            ContextCompat.checkSelfPermission(activity, it) != PackageManager.PERMISSION_GRANTED
        }
        // Only the missing permissions are requested. The answer reaches the activity's
        // onRequestPermissionsResult later, so false here means a request is now in flight, not
        // that the user refused.
        if (missing.isNotEmpty()) ActivityCompat.requestPermissions(activity, missing.toTypedArray(), requestCode)
        return missing.isEmpty()
    }

    /**
     * An empty grantResults, which the system delivers when a request is cancelled, counts as a
     * refusal. Otherwise every result must be granted.
     */
    @JvmStatic
    fun verifyPermissions(grantResults: IntArray): Boolean =
        grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }

    /** Denied, and the system will no longer ask for it. */
    @JvmStatic
    fun isNeverAskAgainChecked(activity: Activity, permission: String): Boolean =
        ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED &&
            !ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)

    /**
     * True if any mandatory permission can no longer be asked for, so the caller can point the
     * user to settings instead of requesting.
     */
    @JvmStatic
    fun isMandatoryNeverAskAgainChecked(activity: Activity): Boolean =
        MANDATORY_PERMISSIONS.any { isNeverAskAgainChecked(activity, it) }

    @JvmStatic
    fun isCameraNeverAskAgainCheck(activity: Activity): Boolean = isNeverAskAgainChecked(activity, Manifest.permission.CAMERA)

    /** True when contacts access is denied and the system will not ask again. */
    @JvmStatic
    fun isContactsNeverAskAgainChecked(activity: Activity?): Boolean =
        activity != null && isNeverAskAgainChecked(activity, Manifest.permission.READ_CONTACTS)

    /**
     * The message resource gets the app name as its format argument. The builder is not
     * cancelable, so the user must press a button to close it.
     */
    @JvmStatic
    fun getPermissionDeniedDialog(activity: Activity, @StringRes message: Int): AlertDialog.Builder =
        getPermissionDeniedDialog(activity, activity.getString(message, activity.getString(R.string.app_name)))

    @JvmStatic
    fun getPermissionDeniedDialog(activity: Activity, message: String): AlertDialog.Builder =
        AlertDialog.Builder(activity).setTitle(R.string.permission_denied_title).setMessage(message).setCancelable(false)

    @JvmStatic
    fun showCameraWarning(activity: Activity) = showSettingsWarning(activity,
        getPermissionDeniedDialog(activity, R.string.permission_camera_denied_message), R.string.permission_denied_go_to_settings)

    /** The contacts warning on screen: the contacts tab and its base class both warn of one refusal. */
    private var contactsWarning: WeakReference<AlertDialog>? = null

    /** Explains that contacts access is needed and offers the app's system settings, once per screen. */
    @JvmStatic
    fun showContactsWarning(activity: Activity?) {
        if (activity == null || activity.isFinishing) return
        // A warning already showing for this same activity is kept and no second one is opened. A
        // dismissed dialog, or one owned by another activity, is replaced.
        if (contactsWarning?.get()?.let { it.isShowing && it.ownerActivity == activity } == true) return
        contactsWarning = WeakReference(showSettingsWarning(activity, AlertDialog.Builder(activity)
            .setTitle(R.string.contacts_permission_title)
            .setMessage(activity.getString(R.string.contacts_permission_warning, activity.getString(R.string.app_name))),
            R.string.contacts_permission_settings))
    }

    /** Shows [dialog], which explains a refusal, offering the app's settings screen: the only place left to grant it. */
    private fun showSettingsWarning(activity: Activity, dialog: AlertDialog.Builder, @StringRes settings: Int): AlertDialog =
        dialog.setNegativeButton(R.string.cancel_label, null)
            .setPositiveButton(settings) { _, _ ->
                activity.startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", activity.packageName, null)))
            }
            .show().apply { setOwnerActivity(activity) }
}
