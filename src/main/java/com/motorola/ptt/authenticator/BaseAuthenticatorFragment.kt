/*
 * Gives the sign-in fragments their shared dialogs and helpers, each working from the fragment's
 * own context or activity. handlerTimeout runs on the main looper and lets an activation message
 * restart LoginFragment's login timeout.
 */
package com.motorola.ptt.authenticator

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.provider.Settings
import android.view.inputmethod.InputMethodManager
import androidx.appcompat.app.AlertDialog
import androidx.preference.PreferenceManager
import com.motorola.ptt.MainApp
import com.motorola.ptt.R
import com.motorola.ptt.compat.SupportAccountAuthenticatorFragment
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.subscription.WebviewActivity

/** Base of the sign-in screens: their dialogs, the connectivity check and the create-account page. */
open class BaseAuthenticatorFragment : SupportAccountAuthenticatorFragment() {

    /** 200: the account was activated, so the sign-in waits again for the dispatch service, with a new timeout. */
    val handlerTimeout: Handler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            // Other message codes are ignored. On a subclass that isn't a LoginFragment the cast
            // gives null, so no timeout is restarted. The new LOGIN_TIMEOUT fires 60000 ms, one
            // minute, later.
            if (msg.what == ACCOUNT_ACTIVATED) {
                OLog.d(TAG, "Account activated, waiting for the dispatch service")
                (this@BaseAuthenticatorFragment as? LoginFragment)?.handler?.sendEmptyMessageDelayed(LoginFragment.LOGIN_TIMEOUT, 60000)
            }
        }
    }

    fun showAlert(message: String, title: String) {
        // Does nothing when the fragment has no context, for example once it is detached, instead
        // of throwing.
        context?.let {
            AlertDialog.Builder(it).setTitle(title).setMessage(message).setPositiveButton(R.string.ok_label, null).show()
        }
    }

    fun showTimeoutDialog() = showAlert(getString(R.string.login_timeout_message), getString(R.string.login_timeout_title))

    fun showAccountSuspendedDialog(detail: String?) =
        showAlert(detail ?: getString(R.string.subscription_pending_message), getString(R.string.subscription_pending_title))

    /** True when connected; otherwise offers the network settings and returns false. */
    fun checkWifiSettings(): Boolean {
        val context = context ?: return false
        // A null active network counts as not connected, so a device with no network gets the
        // dialog.
        @Suppress("DEPRECATION")
        if ((context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).activeNetworkInfo?.isConnected == true) return true
        AlertDialog.Builder(context)
            .setTitle(R.string.connectivity_error_title)
            .setMessage(R.string.connectivity_error_message)
            .setPositiveButton(R.string.network_settings_label) { _, _ -> startActivity(Intent(Settings.ACTION_WIRELESS_SETTINGS)) }
            .setNegativeButton(R.string.cancel_label, null)
            .show()
        // Returns false while the dialog is still showing; the check never waits for the user's
        // choice.
        return false
    }

    fun hideInputMethod() {
        // Uses the activity's focused view first, then the fragment's root view; with neither, it
        // returns without touching the keyboard.
        val view = activity?.currentFocus ?: view ?: return
        (view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
            .hideSoftInputFromWindow(view.windowToken, 0)
    }

    /** Opens the create-account page that the remote settings name. */
    fun openCreateAccountUrl() {
        // When create_account_url is not set, the built-in address is used.
        val url = PreferenceManager.getDefaultSharedPreferences(MainApp.getInstance())
            .getString("create_account_url", null) ?: DEFAULT_CREATE_ACCOUNT_URL
        startActivity(Intent(context, WebviewActivity::class.java).putExtra("url-to-show",
            if (url.startsWith("http")) url else "https://$url"))
    }

    companion object {
        private const val TAG = "BaseAuthenticatorFragment"
        const val ACCOUNT_ACTIVATED = 200
        private const val DEFAULT_CREATE_ACCOUNT_URL = "trial.example"
    }
}
