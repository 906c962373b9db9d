/*
 * Drives the sign-in screen for the push-to-talk account and turns the outcome of a login attempt
 * into account, navigation and dialog changes. A login succeeds or fails through
 * onAuthenticationResult, which is reached from three places: dispatch service-state messages on
 * the main-thread handler, a LOGIN_TIMEOUT message, or a direct call. Success records the account
 * and fetches the profile. Once the app's features-loaded preference flips, the shared-preference
 * listener moves on to the profile screen and closes the activity. Failure, or destroying the
 * fragment mid-attempt, removes the current account and detaches the app. Subclasses supply the
 * screen and call the open helpers to store credentials, start activation and wire buttons.
 */
package com.motorola.ptt.authenticator

import android.accounts.AccountManager
import android.app.Activity
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.util.Base64
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityOptionsCompat
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.Navigation
import androidx.preference.PreferenceManager
import com.motorola.ptt.MainApp
import com.motorola.ptt.R
import com.motorola.ptt.accounts.AccountHelper
import com.motorola.ptt.accounts.AccountOverrides
import com.motorola.ptt.accounts.NdmAccount
import com.motorola.ptt.accounts.OmegaAccountActivator
import com.motorola.ptt.authenticator.viewmodel.LoginViewModel
import com.motorola.ptt.frameworks.dispatch.DispatchServiceState
import com.motorola.ptt.frameworks.dispatch.internal.Dispatch
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.frameworks.os.AsyncResult
import com.motorola.ptt.schedule.FeatureRepository
import com.motorola.ptt.subscription.SubscriptionLoginRetrieval.SubscriptionLoginResult
import com.motorola.ptt.subscription.WebviewActivity
import com.motorola.ptt.tracklocation.TrackLocationDataService
import com.motorola.ptt.view.profile.MandatoryProfileActivity
import com.motorola.ptt.viewmodel.ProfileViewModel

open class LoginFragment : BaseAuthenticatorFragment() {
    /**
     * Only updated on Android N and later; on older releases it keeps its last value, false unless
     * set elsewhere, so the listener always takes the in-app navigation branch there.
     */
    var isInMultiWindow = false
    /**
     * Cleared by onAuthenticationResult and by onDestroy; while it is true, onDestroy treats the
     * attempt as abandoned and removes the account.
     */
    var loginInProgress = false
    var ipDispatch: Dispatch? = null
    /**
     * Read, never changed, by handleAuthenticationError to pick a harsher message after repeated
     * failures.
     */
    var numAttempts = 0
    /**
     * Navigation action id and anchor view used by the features-loaded listener; both must be set
     * before that preference changes or the navigation has no target.
     */
    var currentNavigationAction = 0
    var currentNavigationView: View? = null
    var viewModel: LoginViewModel? = null
    /**
     * Kept for finishLogin, which puts the username in the result intent and the password as the
     * auth token.
     */
    var currentUsername = ""
    var currentPassword = ""

    /**
     * Fires for every preference change but acts only on the features-loaded key, and only when
     * MainApp reports features as loaded, so a change to false is ignored.
     */
    private val onSharedPreferenceChangeListener = SharedPreferences.OnSharedPreferenceChangeListener { prefs, key ->
        if ("preference_features_loaded" == key) {
            val featuresLoaded = MainApp.areFeaturesLoaded()
            if (featuresLoaded) {
                (activity as AuthenticatorActivity).dismissProgressDialog()
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    val hostActivity = context as Activity?
                    isInMultiWindow = hostActivity != null && hostActivity.isInMultiWindowMode
                }

                // Single-window: navigate within the graph to the profile step, passing
                // is_after_login. Multi-window: start MandatoryProfileActivity as a separate
                // launcher task, with the same flag both as an extra and in the options bundle.
                if (isInMultiWindow.not()) {
                    val launchProfileActivity = Navigation.createNavigateOnClickListener(currentNavigationAction, bundleOf("is_after_login" to true))
                    launchProfileActivity.onClick(currentNavigationView)
                } else {
                    val intent = Intent(context, MandatoryProfileActivity::class.java)
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_MULTIPLE_TASK)
                    intent.addCategory(Intent.CATEGORY_LAUNCHER)
                    intent.putExtra("is_after_login", true)
                    var options = ActivityOptionsCompat.makeBasic().toBundle()
                    options?.apply {
                        putBoolean("is_after_login", true)
                        putInt("android.activity.windowingMode", 3)
                        putInt("android:activity.splitScreenCreateMode", 0)
                    }
                    startActivity(intent, options)
                }
                // Both branches end the fragment and its host, so the profile screen is reached
                // only once per login.
                finish()
                activity?.finish()
            }
        }
    }

    /**
     * Cancels a pending LOGIN_TIMEOUT on handler before signalling ACCOUNT_ACTIVATED on
     * handlerTimeout, so an activation that arrives in time never becomes a timeout failure.
     */
    private var activationListener = OmegaAccountActivator.OmegaAccountActivatorListener {
        handler.removeMessages(LOGIN_TIMEOUT)
        handlerTimeout.sendEmptyMessage(ACCOUNT_ACTIVATED)
    }

    /**
     * Runs on the main looper, so results from the dispatch layer are handled on the UI thread. It
     * is registered for state changes only between onResume and onPause.
     */
    val handler: Handler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            when (msg.what) {
                SERVICE_STATE_CHANGED -> {
                    val ar = msg.obj as AsyncResult
                    val ss = ar.result as DispatchServiceState

                    val clientOmicronProvisioned = MainApp.getInstance().isClientOmicronProvisioned
                    val isDispatchOmicron = (ss.dispatchTechnology == 5)
                    val isDispatchIDen = (ss.dispatchTechnology == 3)

                    // A state change counts only when the dispatch technology matches how the
                    // client is provisioned (technology 5 when provisioned, 3 otherwise). Other
                    // reports, and states other than 0 or 1 with reason 1, leave the attempt
                    // waiting for the timeout.
                    if ((clientOmicronProvisioned && isDispatchOmicron) || (!clientOmicronProvisioned && isDispatchIDen)) {
                        when (ss.state) {
                            // in service
                            0 -> onAuthenticationResult(LOGIN_ATTEMPT_STATE_SUCCESS)
                            // out of service
                            1 -> {
                                if (ss.outOfServiceReason == 1) {
                                    OLog.w(TAG, "handleMessage, out of service because of bad credentials")
                                    onAuthenticationResult(LOGIN_ATTEMPT_STATE_OOS_OR_TIMEOUT)
                                }
                            }
                        }
                    }
                }
                // Once this message is delivered it is no longer queued, so onAuthenticationResult
                // sees no pending timeout and shows the timeout dialog.
                LOGIN_TIMEOUT -> onAuthenticationResult(LOGIN_ATTEMPT_STATE_OOS_OR_TIMEOUT)
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The listener must be registered before a login can finish, because loading the features
        // is what advances the flow; onDestroy unregisters it.
        PreferenceManager.getDefaultSharedPreferences(context).registerOnSharedPreferenceChangeListener(onSharedPreferenceChangeListener)
        viewModel = ViewModelProvider(this).get(LoginViewModel::class.java)
        ipDispatch = MainApp.getInstance().ipDispatch
        // A missing status defaults to success. Any other stored status means the last attempt
        // failed, so leftover local user data is wiped if an NDM account exists. Otherwise, if NDM
        // is disabled, the screen closes with a toast.
        if (PreferenceManager.getDefaultSharedPreferences(context).getInt("preference_login_attempt_status", LOGIN_ATTEMPT_STATE_SUCCESS) != LOGIN_ATTEMPT_STATE_SUCCESS) {
            if (NdmAccount.getCurrentNdmAccount() != null) {
                AccountHelper.clearLocalUserData(context)
            }
        } else if (!NdmAccount.getNdmEnabled()) {
            context?.let {
                Toast.makeText(it, R.string.login_activity_loginfail_disabled, Toast.LENGTH_SHORT).show()
            }
            finish()
            activity?.finish()
        }
    }

    /**
     * Single exit point for an attempt. The result code picks the branch and is handed to MainApp
     * for saving whatever happens.
     */
    open fun onAuthenticationResult(result: Int) {
        OLog.v(TAG, "onAuthenticationResult, result = $result")
        loginInProgress = false
        // Must be read before removeMessages. Example: a LOGIN_TIMEOUT delivery leaves nothing
        // queued, so isTimeout is true and the dialog shows. An out-of-service report while the
        // timeout is still queued gives false, so there is no dialog.
        val isTimeout = handler.hasMessages(LOGIN_TIMEOUT).not()
        handler.removeMessages(LOGIN_TIMEOUT)
        (activity?.application as MainApp).enableServiceEnabledListener(result == LOGIN_ATTEMPT_STATE_SUCCESS)

        when (result) {
            LOGIN_ATTEMPT_STATE_SUCCESS -> finishLogin()
            // Both failure kinds undo the attempt: the account just added is removed, the
            // migration status is set to 6 when migration applies, the app detaches and the
            // activator is cleaned up.
            LOGIN_ATTEMPT_STATE_WRONG_CREDENTIAL, LOGIN_ATTEMPT_STATE_OOS_OR_TIMEOUT -> {
                (activity as AuthenticatorActivity).dismissProgressDialog()
                val accountToDelete = AccountHelper.getCurrentAccount(context)
                accountToDelete?.let { account ->
                    val am = AccountManager.get(context)
                    // Before API 22 only the three-argument removeAccount exists; later releases
                    // take the activity as well.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
                        am.removeAccount(account, null, Handler(Looper.getMainLooper()))
                    } else {
                        am.removeAccount(account, activity, null, Handler(Looper.getMainLooper()))
                    }

                    if (MainApp.isMigrationConsidered()) {
                        MainApp.setMigrationStatus(6)
                    }
                }
                MainApp.getInstance().detach()

                if (result == LOGIN_ATTEMPT_STATE_OOS_OR_TIMEOUT && isTimeout) {
                    showTimeoutDialog()
                }

                MainApp.getInstance().mOmegaAccountActivator?.cleanup()
            }
            LOGIN_ATTEMPT_STATE_INTERNET_CONNECTIVITY_ISSUE -> MainApp.showConnectivityErrorDialog(context)
        }

        (activity?.application as MainApp).saveLoginAttemptState(result)
    }

    /**
     * Long-pressing the logo cycles the server environment.
     */
    open fun changeServerEnvironmentShortcut(logoImage: ImageView) = logoImage.setOnLongClickListener(::onChangeServerEnvironmentShortcut)

    // Toggles the server environment between staging and production.
    private fun onChangeServerEnvironmentShortcut(logoImage: View): Boolean {
        // DEFAULT is treated like PRODUCTION, so the first long press from an unset environment
        // selects staging.
        when (AccountOverrides.environment) {
            AccountOverrides.Env.STAGING -> {
                AccountOverrides.environment = AccountOverrides.Env.PRODUCTION
                context?.let {
                    Toast.makeText(it, "Changed to Production", Toast.LENGTH_SHORT).show()
                }
            }
            AccountOverrides.Env.PRODUCTION, AccountOverrides.Env.DEFAULT -> {
                AccountOverrides.environment = AccountOverrides.Env.STAGING
                context?.let {
                    Toast.makeText(it, "Changed to Staging", Toast.LENGTH_SHORT).show()
                }
            }
            else -> OLog.d(TAG, "Unknown environment used")
        }
        // Returning false leaves the long click unconsumed.
        return false
    }

    /**
     * The auth token in the result is the raw password, and it is added only when the caller asked
     * for the app's own token type; otherwise the result holds just the account name and type.
     */
    open fun finishLogin() {
        val intent = Intent()
        val authToken = currentPassword
        val authTokenType = activity?.intent?.getStringExtra("authtokenType")
        intent.putExtra(AccountManager.KEY_ACCOUNT_NAME, currentUsername)
        intent.putExtra(AccountManager.KEY_ACCOUNT_TYPE, AccountHelper.getAccountType(context))
        if (authTokenType != null && authTokenType == "com.motorola.ptt") {
            intent.putExtra(AccountManager.KEY_AUTHTOKEN, authToken)
        }

        // Kept in the base class's resultBundle as well as set as the activity result, so the
        // account-manager caller receives it.
        resultBundle = intent.extras
        activity?.setResult(Activity.RESULT_OK, intent)
        activity?.let {
            val dataService = TrackLocationDataService(it.application)
            dataService.requestCompanyName()
        }

        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        PreferenceManager.getDefaultSharedPreferences(context).edit()
            .putLong("preference_last_restart_timestamp", System.currentTimeMillis()).apply()
        // The preference defaults to true, so an absent value is also written out as false after
        // login.
        if (prefs.getBoolean("service_enabled", true)) {
            prefs.edit().putBoolean("service_enabled", false).apply()
        }

        val model: ProfileViewModel = ViewModelProvider(this).get(ProfileViewModel::class.java)
        // The observer is attached before the request is made. Any profile result, success or not,
        // triggers a read of the feature list, which in turn feeds the features-loaded preference
        // path.
        model.myProfileResult.observe(this, Observer { result ->
            activity?.application?.apply {
                val repository = FeatureRepository(this)
                repository.features
            }
        })
        model.getMyProfile(true)
    }

    /**
     * Maps the server error code to a dialog. A null or unrecognised code falls back to MainApp's
     * generic login error dialog.
     */
    open fun handleAuthenticationError(forgotPasswordCTAId: Int, forgotPasswordBundleKey: String, username: String, status: SubscriptionLoginResult) {
        status.errorCode?.let { it ->
            when (it) {
                "CREDENTIAL_INVALID" -> {
                    // Fewer than 3 attempts gives a plain invalid-credential alert; from the third
                    // on, the dialog offers a password reset.
                    if (numAttempts < 3) {
                        showAlert(getString(R.string.account_invalid_first_message), getString(R.string.account_invalid_title))
                    } else {
                        showForgotPasswordAlertDialog(forgotPasswordCTAId, forgotPasswordBundleKey, username)
                    }
                }
                "SERVICE_RESTRICTED" -> {
                    showAlert(
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                            getString(R.string.error_invalid_username_contact_carrier, getString(R.string.app_name))
                        } else {
                            getString(R.string.error_invalid_username_verify_sim_card_1, getString(R.string.app_name))
                        },
                        getString(R.string.login_activity_invalid_account)
                    )
                }
                "ACCOUNT_SUSPENDED" -> {
                    showAlert(getString(R.string.suspended_account_error_message), getString(R.string.account_invalid_title))
                }
                "SUBSCRIPTION_PENDING" -> {
                    showAccountSuspendedDialog(status.errorDetail)
                }
                "PAYMENT_PENDING" -> {
                    showAlert(getString(R.string.account_billing_issue_message), getString(R.string.account_billing_issue_title))
                }
                "CONTACT_CARRIER" -> {
                    // With numAttempts 0 or 1 the user is told to verify details; from 2 on, to
                    // contact the carrier.
                    val msg: String = if (numAttempts < 2) {
                        getString(R.string.login_activity_invalid_account_msg_verify)
                    } else {
                        getString(R.string.login_activity_invalid_account_msg_contact)
                    }
                    showAlert(msg, getString(R.string.login_activity_invalid_account))
                }
                else -> MainApp.showLoginErrorDialog(context)
            }
        } ?: MainApp.showLoginErrorDialog(context)
    }

    private fun showForgotPasswordAlertDialog(forgotPasswordCTAId: Int, bundleKey: String, username: String) {
        context?.let {
            val builder = AlertDialog.Builder(it)
            builder.setTitle(getString(R.string.account_invalid_title))
            builder.setMessage(getString(R.string.account_invalid_third_message))
            builder.setNegativeButton(R.string.cancel_label, null)
            // In simple login mode the reset stays in-app, passing the username under bundleKey.
            // Otherwise the reset page opens in WebviewActivity.
            builder.setPositiveButton(R.string.set_password_label) { _, _ ->
                if (MainApp.isSimpleLoginModeOn()) {
                    val launchChangePassword = Navigation.createNavigateOnClickListener(forgotPasswordCTAId, bundleOf(bundleKey to username))
                    launchChangePassword.onClick(view)
                } else {
                    val intent = Intent(it, WebviewActivity::class.java)
                    intent.putExtra("url-to-show", PASSWORD_RESET_URL)
                    startActivity(intent)
                }
            }
            builder.create()
            builder.show()
        }
    }

    /**
     * The username supplier is called at click time, so whatever the user has typed by then is
     * passed to the forgot-password destination.
     */
    open fun handleForgotPasswordClick(forgotPasswordCTAId: Int, bundleKey: String, getUsername: () -> String, forgotPasswordView: TextView) {
        forgotPasswordView.setOnClickListener {
            val launchChangePassword = Navigation.createNavigateOnClickListener(forgotPasswordCTAId, bundleOf(bundleKey to getUsername.invoke()))
            launchChangePassword.onClick(forgotPasswordView)
        }
    }

    open fun handleSwitchButton(CTAId: Int, switchLoginView: Button) {
        switchLoginView.setOnClickListener {
            // Navigates with no arguments; CTAId must be an action valid from the current
            // destination.
            val switchLogin = Navigation.createNavigateOnClickListener(CTAId, null)
            switchLogin.onClick(switchLoginView)
        }
    }

    /**
     * Only creates an account when none exists for the username; an existing account is left
     * untouched. On creation failure it shows a toast and stops before the subscriber-id check.
     */
    open fun checkAccount(username: String, password: String) {
        val account = AccountHelper.getAccount(context, username)
        if (account == null) {
            val newAccount = AccountHelper.newAccount(context, username, password)
            if (newAccount == null) {
                OLog.e(TAG, "Failed to create new account.")
                context?.let {
                    Toast.makeText(it, R.string.fail_to_create_account, Toast.LENGTH_SHORT).show()
                }
                return
            }

            // The subscriber-id check runs only for a newly created account, and only below API
            // 22.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
                AccountHelper.validateSubscriberId(context)
            }
        }
    }

    open fun setAccountHelper(status: SubscriptionLoginResult, username: String, password: String) {
        // Builds a semicolon-joined record with a trailing 0 from the server's login result, e.g.
        // "u;p;b;s;0". The local NII entry stores the typed username with the Base64 of the typed
        // password.
        val NRSAccount = status.Username + ";" + status.Password + ";" + status.BUID + ";" + status.Server + ";" + 0
        AccountHelper.updateAccount(context, password, NRSAccount, null, null)
        // Base64.DEFAULT appends a line break, so a password of "pw" is stored as "cHc=" followed
        // by a newline after the semicolon.
        AccountHelper.setNIIAccount(context, username + ";" + Base64.encodeToString(password.toByteArray(), Base64.DEFAULT))
    }

    open fun setAccountHelper(username: String, password: String, buid: String, server: String) {
        // Same record layout as the other overload, but built from values supplied directly
        // instead of a login result.
        val niiAccount = username + ";" + password + ";" + buid + ";" + server + ";" + 0
        AccountHelper.updateAccount(context, password, niiAccount, null, null)
        AccountHelper.setNIIAccount(context, username + ";" + Base64.encodeToString(password.toByteArray(), Base64.DEFAULT))
    }

    /**
     * Does nothing when no activator exists; otherwise activationListener reports completion.
     */
    open fun checkOmegaAccountActivator() {
        val activator = MainApp.getInstance().mOmegaAccountActivator
        if (activator != null) {
            OLog.v(TAG, "calling activate")
            activator.activate(activationListener)
        }
    }

    /**
     * The provisioning flag comes from sendAccountStatus while the dispatch id comes from status.
     * The UFMI is used only when status is provisioned; otherwise an empty id is set.
     */
    open fun setDispatchId(sendAccountStatus: SubscriptionLoginResult, status: SubscriptionLoginResult) {
        MainApp.getInstance().setClientOmicronProvisioned(sendAccountStatus.omicronProvisioned)
        MainApp.getInstance().ipDispatch.setDispatchId(if (status.omicronProvisioned) status.UFMI else "")
    }

    open fun handleMigration() {
        // Status 5 is written only when migration applies and is in progress.
        if (MainApp.isMigrationConsidered() && MainApp.migrationInProgress()) {
            MainApp.setMigrationStatus(5)
        } else {
            OLog.d(TAG, "Is not a migration case")
        }
    }

    /**
     * False until the get-started step has been recorded.
     */
    fun isAfterWelcome(): Boolean {
        return PreferenceManager.getDefaultSharedPreferences(context)
            .getBoolean("preferences_get_started_complete", false)
    }

    override fun onResume() {
        super.onResume()

        // Paired with onPause, so service-state messages reach handler only while the fragment is
        // resumed.
        ipDispatch?.registerForDispatchServiceStateChanged(handler, SERVICE_STATE_CHANGED, null)

        context?.let { context ->
            activity?.apply {
                this.window?.apply {
                    // The light navigation-bar flag needs API 26, so all bar styling is skipped on
                    // older releases.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
                        addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
                        decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR)
                        navigationBarColor = ContextCompat.getColor(context, R.color.WHITE)
                        statusBarColor = ContextCompat.getColor(context, R.color.WHITE)
                    }
                }
            }
        }
    }

    override fun onPause() {
        super.onPause()
        ipDispatch?.unregisterForDispatchServiceStateChanged(handler)
    }

    /**
     * Tears down in reverse of setup: the preference listener and dispatch registration go first,
     * then any queued timeout is dropped so it cannot fire after destruction.
     */
    override fun onDestroy() {
        super.onDestroy()
        PreferenceManager.getDefaultSharedPreferences(context)
            .unregisterOnSharedPreferenceChangeListener(onSharedPreferenceChangeListener)
        ipDispatch?.unregisterForDispatchServiceStateChanged(handler)
        handler.removeMessages(LOGIN_TIMEOUT)

        // An attempt still running when the fragment dies gets the same cleanup as a failed one,
        // but no result is saved and no dialog is shown.
        if (loginInProgress) {
            loginInProgress = false
            val accountToDelete = AccountHelper.getCurrentAccount(context)
            accountToDelete?.apply {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
                    AccountManager.get(context).removeAccount(accountToDelete, null, Handler(Looper.getMainLooper()))
                } else {
                    AccountManager.get(context)
                        .removeAccount(accountToDelete, activity, null, Handler(Looper.getMainLooper()))
                }

                if (MainApp.isMigrationConsidered()) {
                    MainApp.setMigrationStatus(6)
                }
            }
            MainApp.getInstance().detach()
        }
    }

    companion object {
        const val EXTRA_SIMPLIFIED_LOGIN_STEP = "EXTRA_SIMPLIFIED_LOGIN_STEP"
        const val EXTRA_AUTO_LOGIN = "EXTRA_AUTO_LOGIN"
        /**
         * Attempt outcomes passed to onAuthenticationResult and saved through MainApp;
         * onViewCreated treats anything other than SUCCESS as a failed previous attempt.
         */
        const val LOGIN_ATTEMPT_STATE_SUCCESS = 0
        const val LOGIN_ATTEMPT_STATE_OOS_OR_TIMEOUT = 1
        const val LOGIN_ATTEMPT_STATE_WRONG_CREDENTIAL = 2
        const val LOGIN_ATTEMPT_STATE_INTERNET_CONNECTIVITY_ISSUE = 3

        /**
         * Message codes for handler; they must stay distinct from each other.
         */
        const val SERVICE_STATE_CHANGED: Int = 100
        const val LOGIN_TIMEOUT = 101
        const val TAG = "LoginFragment"
        const val PASSWORD_RESET_URL = "https://store.example/users/password/new"
    }
}
