/*
 * Runs the phone-number sign-in screen. It reads a login and password, enables the login button
 * only for usable input, and on tap either opens a hidden settings option or sends the credentials
 * through the view model. The request runs in this fragment's own MainScope, so onDestroy can
 * cancel it. An error result closes the progress dialog, drops the 60-second timeout message and
 * passes any error code to LoginFragment's handler. Any other status stores the account, enables
 * NDM and attaches the app, in that order.
 */
package com.motorola.ptt.authenticator

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.util.Base64
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.activity.OnBackPressedCallback

import com.motorola.ptt.EndUserLoggingActivity
import com.motorola.ptt.MainApp
import com.motorola.ptt.R
import com.motorola.ptt.XmppConnectionSettingsActivity
import com.motorola.ptt.accounts.NdmAccount
import com.motorola.ptt.authenticator.ui.IdentificationView
import com.motorola.ptt.frameworks.dispatch.internal.ndm.NdmSettings
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.hiddensettings.HiddenSettingsUnlocker
import com.motorola.ptt.hiddensettings.ui.HiddenApnCheckDialogFragment
import com.motorola.ptt.util.setSafeOnClickListener
import com.motorola.ptt.util.toVisibility

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class PhoneLoginFragment : LoginFragment(), CoroutineScope by MainScope() {

    companion object {
        const val TAG = "PhoneLoginFragment"

        /**
         * Allows only digits, *, +, # and -, with at least one character; matches() needs the
         * whole string to fit, so "+1-555" passes and "+1 555" fails.
         */
        val PTN_CHARS = "[0-9\\*\\+\\#\\-]+".toRegex()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_phone_login, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val imageView: ImageView = view.findViewById(R.id.image_view_logo)
        changeServerEnvironmentShortcut(imageView)

        // Both fields share one watcher, so an edit in either one re-runs isAValidLogin.
        view.findViewById<IdentificationView>(R.id.identification_view_phone).addTextChangedListener(textWatcher)
        view.findViewById<EditText>(R.id.edit_text_password).addTextChangedListener(textWatcher)

        // The link may be absent from the layout; when present it shows only if
        // MainApp.hasCreateAccount() is true.
        view.findViewById<TextView>(R.id.text_view_new_account)?.let { createPhoneAccount ->
            createPhoneAccount.visibility = MainApp.hasCreateAccount().toVisibility()
            createPhoneAccount.setSafeOnClickListener {
                openCreateAccountUrl()
            }
        }

        view.findViewById<Button>(R.id.btn_login).setOnClickListener {
            // The account name is the IdentificationView login with a "u" prefix; for example,
            // login "15551234" becomes "u15551234".
            val username = "u${view.findViewById<IdentificationView>(R.id.identification_view_phone).login}"
            val password = view.findViewById<EditText>(R.id.edit_text_password).text.toString()

            // Credentials, the navigation action and the view to navigate from are kept on
            // LoginFragment state before any branch runs.
            currentUsername = username
            currentPassword = password
            currentNavigationAction = R.id.action_phoneLoginFragment_to_mandatoryProfileActivity
            currentNavigationView = view.findViewById(R.id.btn_login)

            // When user ID and password are identical, the tap opens a hidden option instead of
            // logging in; isAValidLogin enables the button for such pairs even when the normal
            // checks fail.
            if (view.findViewById<IdentificationView>(R.id.identification_view_phone).userId == password) {
                checkHiddenSettingsOptions(view.findViewById<IdentificationView>(R.id.identification_view_phone).userId)
            } else if (checkWifiSettings()) {
                (activity as AuthenticatorActivity).showProgressDialog()
                hideInputMethod()

                // LOGIN_TIMEOUT fires after 60 s unless a result with an error status removes it
                // first.
                handler.sendEmptyMessageDelayed(LOGIN_TIMEOUT, 60000L)

                // The payload is "<username>;<Base64 of the password bytes>"; Base64.DEFAULT wraps
                // lines and ends the encoded part with a newline.
                val userdata = "$username;${Base64.encodeToString(password.toByteArray(), Base64.DEFAULT)}"

                numAttempts++
                loginInProgress = true
                launch {
                    val result = viewModel?.sendAccount(userdata)
                    // With a null result, the progress dialog and the queued LOGIN_TIMEOUT message
                    // are both left in place.
                    if (result != null) {
                        // A missing status counts as failure, just like "ERROR"; any other status
                        // value takes the success path.
                        if (result.Status == null || result.Status == "ERROR") {
                            (activity as AuthenticatorActivity).dismissProgressDialog()

                            // Clean handle message
                            handler.removeMessages(LOGIN_TIMEOUT)

                            // Without an error code, the failure ends quietly once the dialog has
                            // closed.
                            if (result.errorCode != null) {
                                val login = view.findViewById<IdentificationView>(R.id.identification_view_phone).login
                                handleAuthenticationError(R.id.action_phoneLoginFragment_to_signUpPhoneFragment,
                                    "phone", login, result)
                            }
                        } else {
                            // The steps after this run in a fixed order: dispatch ID, saved
                            // attempt state, account checks and helper, NDM preference and
                            // settings refresh, activator check, app attach, then migration.
                            setDispatchId(result, result)

                            (activity?.application as MainApp).saveLoginAttemptState(LOGIN_ATTEMPT_STATE_OOS_OR_TIMEOUT)

                            checkAccount(username, password)

                            setAccountHelper(result, username, password)

                            NdmAccount.updateNdmEnabledPreference(true)
                            NdmSettings.getInstance(context).refresh()

                            checkOmegaAccountActivator()

                            MainApp.getInstance().attach()

                            handleMigration()
                        }
                    }
                }
            } else {
                OLog.d(TAG, "Internet is not connected")
            }
        }

        // Switching to email login is offered only for the "com.motorola.mototalk" package; in
        // other packages the button keeps its layout visibility.
        if (MainApp.sManifestPackage == "com.motorola.mototalk") {
            view.findViewById<Button>(R.id.btn_switch_login).visibility = View.VISIBLE
            handleSwitchButton(R.id.action_phoneLoginFragment_to_emailLoginFragment,
                view.findViewById<Button>(R.id.btn_switch_login))
        }
        // The login is passed as a lambda, so it is read when the recover link is tapped, not now.
        handleForgotPasswordClick(
            R.id.action_phoneLoginFragment_to_signUpPhoneFragment, "phone",
            { view.findViewById<IdentificationView>(R.id.identification_view_phone).login },
            view.findViewById<TextView>(R.id.text_view_recover_account)
        )

        // The callback is tied to this fragment's lifecycle and is always enabled, so back presses
        // are consumed; the activity finishes only when isAfterWelcome() holds, and otherwise
        // nothing happens.
        requireActivity().onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (isAfterWelcome()) {
                    activity?.finish()
                }
            }
        })
    }

    override fun onDestroy() {
        super.onDestroy()
        // A login request still pending ends with the fragment.
        cancel()
    }

    /**
     * Each of the three codes opens one screen: end-user logging, the APN check dialog, or XMPP
     * settings behind a password; any other value does nothing.
     */
    private fun checkHiddenSettingsOptions(userId: String) {
        when (userId) {
            "##33284#" -> {
                startActivity(Intent(context, EndUserLoggingActivity::class.java))
            }
            "##84626#" -> {
                HiddenApnCheckDialogFragment().show(parentFragmentManager, null)
            }
            "##6564#" -> {
                startXmppConnectionSettingsActivity()
            }
        }
    }

    /**
     * Must list the same codes as checkHiddenSettingsOptions, because isAValidLogin uses it to
     * enable the button for them.
     */
    private fun isHiddenSettingsOption(text: String): Boolean {
        return when (text) {
            "##33284#", "##84626#", "##6564#" -> true
            else -> {
                false
            }
        }
    }

    /**
     * Does nothing when the fragment has no context.
     */
    private fun startXmppConnectionSettingsActivity() {
        context?.let { ctx ->
            //calc padding
            val padding = 20

            val frameLayout = FrameLayout(ctx)

            val input = EditText(ctx)

            input.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            // Vertical padding is twice the horizontal: 20 px at the sides, 40 px top and bottom,
            // in raw pixels.
            input.setPadding(padding, 2 * padding, padding, 2 * padding)
            frameLayout.addView(input)

            val builder = AlertDialog.Builder(ctx)
            builder.setMessage("Password")
            // Only the two buttons can close the dialog.
            builder.setCancelable(false)
            // A wrong password simply closes the dialog with no message; a correct one opens the
            // settings with "atlogin" set to true.
            builder.setPositiveButton("OK") { dialog, _ ->
                val text = input.text.toString()

                if (HiddenSettingsUnlocker.checkPassword(text)) {
                    val intent = Intent(ctx, XmppConnectionSettingsActivity::class.java)
                    intent.putExtra("atlogin", true)
                    startActivity(intent)
                }
                dialog.cancel()
            }
            builder.setNegativeButton("Cancel") { dialog, _ ->
                dialog.cancel()
            }

            builder.setView(frameLayout)

            builder.create()
            builder.show()
        }
    }

    /**
     * The property is initialised at construction, so it is ready before onViewCreated attaches
     * it; requireView() limits its use to while the view exists.
     */
    private val textWatcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            requireView().findViewById<Button>(R.id.btn_login).isEnabled = isAValidLogin()
        }

        override fun afterTextChanged(s: Editable) {}
    }

    /**
     * It is valid when country code, user ID and password are all non-blank and the login matches
     * PTN_CHARS. Otherwise it is true only if both user ID and password are hidden codes: for
     * example, a blank country code with both fields "##6564#" still enables the button, and the
     * tap then opens the XMPP password dialog.
     */
    private fun isAValidLogin(): Boolean {
        val countryCode = requireView().findViewById<IdentificationView>(R.id.identification_view_phone)
            .findViewById<EditText>(R.id.country_code).text.toString()
        val userId = requireView().findViewById<IdentificationView>(R.id.identification_view_phone).userId
        val password = requireView().findViewById<EditText>(R.id.edit_text_password).text.toString()

        return if (countryCode.isBlank() || userId.isBlank() || password.isBlank() ||
            !PTN_CHARS.matches(requireView().findViewById<IdentificationView>(R.id.identification_view_phone).login)) {
            isHiddenSettingsOption(userId) && isHiddenSettingsOption(password)
        } else {
            true
        }
    }
}
