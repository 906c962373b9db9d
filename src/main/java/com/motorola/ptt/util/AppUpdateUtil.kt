/*
 * Runs a flexible in-app update through the Play Core AppUpdateManager and shows a dialog for each
 * install stage. initAppUpdaterAndCheckForUpdate must run first: it creates the manager, registers
 * this object as the install-state listener and queries for an update. Play state callbacks, the
 * update query and readyToInstall all feed one status handler. That handler prompts to download,
 * shows progress while downloading or installing, prompts to finish the install, and unregisters
 * the listener on a final state.
 */
package com.motorola.ptt.util

import android.app.Activity
import android.util.DisplayMetrics
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.install.InstallState
import com.google.android.play.core.install.InstallStateUpdatedListener
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.InstallStatus
import com.google.android.play.core.install.model.UpdateAvailability
import com.motorola.ptt.R
import com.motorola.ptt.dialogs.BaseDialog
import com.motorola.ptt.frameworks.logger.OLog

class AppUpdateUtil(private val activity: Activity) : InstallStateUpdatedListener {

    /**
     * The one progress dialog on screen; showProgressDialog cancels it before building a
     * replacement, so repeated DOWNLOADING callbacks don't stack dialogs.
     */
    private var progressDialog: AlertDialog? = null
    private var builder: AlertDialog.Builder? = null

    private var dialogView: View? = null

    private var appUpdateManager: AppUpdateManager? = null
    /**
     * Set only by checkUpdateAvailable when a flexible update is allowed; it gates both the
     * PENDING prompt and downloadApp.
     */
    private var appUpdateInfo: AppUpdateInfo? = null

    override fun onStateUpdate(state: InstallState) {
        OLog.i(TAG, "New State: $state")
        onStateUpdateChange(state.installStatus())
    }

    private fun downloadApp() {
        OLog.i(TAG, "Start download app")
        // Does nothing unless checkUpdateAvailable stored an available update; each info starts one flow.
        appUpdateInfo?.let { appUpdateManager?.startUpdateFlowForResult(it, AppUpdateType.FLEXIBLE, activity, REQUEST_CODE_FLEXIBLE_UPDATE)}
        // Clearing it means a PENDING state reported after the flow starts shows no second update
        // prompt.
        appUpdateInfo = null
    }
    private fun installApp() {
        OLog.i(TAG, "Install app complete")
        // Asks Play to install the already downloaded update; the manager is null, and nothing
        // happens, before initAppUpdaterAndCheckForUpdate.
        appUpdateManager?.completeUpdate()
    }

    private fun registerListener() {
        appUpdateManager?.registerListener(this)
    }

    private fun unregisterListener() {
        appUpdateManager?.unregisterListener(this)
    }

    /**
     * Non-cancelable single-action dialog: the positive button dismisses it before running action,
     * and the negative button is hidden once the dialog is shown.
     */
    private fun showDialog(@StringRes title: Int, @StringRes description: Int, @StringRes positiveButton: Int, action: () -> Unit) {
        val dialog = BaseDialog(activity)
        dialog.apply {
            setTitle(title)
            setDescription(description)
            setPositiveButton(positiveButton) { _ -> dismiss(); action() }
            setCancelable(false)
            showDialog()
            dialog.dialogView.findViewById<View>(R.id.btn_negative).visibility = View.GONE
        }
    }

    /**
     * The optional description replaces the layout's text only when given; a null leaves the
     * layout's default text.
     */
    private fun showProgressDialog(description: String? = null) {
        dismissProgressDialog()
        val inflater = LayoutInflater.from(activity)
        dialogView = inflater.inflate(R.layout.dialog_vertical_progress, null)
        description?.let {
            dialogView?.findViewById<TextView>(com.motorola.ptt.prip.br.R.id.text_view_description)?.apply {
                text = it
            }
        }
        builder = AlertDialog.Builder(activity).apply {
            setView(dialogView)
        }

        progressDialog = builder?.create()
        progressDialog?.run {
            window?.setBackgroundDrawableResource(android.R.color.transparent)
            setCancelable(false)
            show()
            // The window gets a fixed 600 by 800 pixel size after show(), whatever the screen
            // size.
            window?.setLayout(PROGRESS_DIALOG_WIDTH, PROGRESS_DIALOG_HEIGHT)
            window?.setGravity(Gravity.CENTER)
        }

        // Get screen metrics
        val displayMetrics = DisplayMetrics()
        activity.windowManager.defaultDisplay.getMetrics(displayMetrics)
        val height = displayMetrics.heightPixels

        // Shift the dialog window down by a tenth of the screen height
        val layoutParams: WindowManager.LayoutParams? = progressDialog?.window?.attributes
        layoutParams?.x = 0
        // On a screen 2000 pixels tall, y becomes 200, so the centered dialog sits 200 pixels
        // below the middle.
        layoutParams?.y = height / 10
        progressDialog?.window?.run {
            attributes = layoutParams
        }
    }

    private fun onStateUpdateChange(@InstallStatus installStatus: Int) {
        when(installStatus){
            // Play can report PENDING again after the flow starts; with appUpdateInfo cleared by
            // then, no prompt repeats.
            InstallStatus.PENDING -> if (appUpdateInfo != null) {
                showDialog(R.string.update_app_available_title,
                    R.string.update_app_available_description, R.string.update_label, ::downloadApp)
            }
            InstallStatus.DOWNLOADING -> {
                showProgressDialog(activity.getString(R.string.update_app_downloading))
            }
            InstallStatus.INSTALLING -> {
                showProgressDialog(activity.getString(R.string.update_app_installing))
            }
            InstallStatus.DOWNLOADED -> {
                dismissProgressDialog()
                showDialog(R.string.update_app_install_title,
                    R.string.update_app_install_description, R.string.ok_label, ::installApp)
            }
            // Final or unknown states end the session: the progress dialog closes and no further
            // state callbacks arrive here.
            InstallStatus.UNKNOWN,
            InstallStatus.FAILED,
            InstallStatus.CANCELED,
            InstallStatus.INSTALLED -> {
                dismissProgressDialog()
                unregisterListener()
            }
        }
    }

    fun initAppUpdaterAndCheckForUpdate() {
        appUpdateManager = AppUpdateManagerFactory.create(activity.applicationContext)
        registerListener()
        checkUpdateAvailable()
    }

    fun checkUpdateAvailable() {
        appUpdateManager?.appUpdateInfo?.addOnSuccessListener {
            // An available update that isn't allowed as FLEXIBLE counts as no update, and the
            // listener is dropped.
            if(it.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE && it.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)){
                OLog.i(TAG, "New app available")
                appUpdateInfo = it
                onStateUpdateChange(InstallStatus.PENDING)
            } else {
                OLog.i(TAG, "Remove listener because don't have a new app available")
                unregisterListener()
            }
        }
    }

    fun readyToInstall() {
        appUpdateManager?.appUpdateInfo?.addOnSuccessListener {
            // Only a finished download leads anywhere, into the DOWNLOADED branch and its install
            // prompt; other states are ignored.
            if(it.installStatus() == InstallStatus.DOWNLOADED){
                OLog.i(TAG, "Download complete and app ready to install")
                onStateUpdateChange(it.installStatus())
            }
        }
    }

    fun dismissProgressDialog() {
        // Safe to call when no progress dialog was ever shown, since the reference is then null.
        progressDialog?.cancel()
    }

    companion object {
        const val TAG = "AppUpdateUtil"

        /**
         * Passed with the update flow so its result can be told apart when it returns to the
         * activity.
         */
        const val REQUEST_CODE_FLEXIBLE_UPDATE = 17362

        const val PROGRESS_DIALOG_WIDTH = 600
        const val PROGRESS_DIALOG_HEIGHT = 800
    }
}
