/*
 * Signs a user in with an email address and password. onViewCreated wires up the views. Two text
 * watchers enable the login button only for a well-formed email with a non-blank password. The
 * button's click handler encodes the credentials, sends them from a coroutine in the fragment's
 * main scope and, on success, runs the account set-up steps in a fixed order. A progress dialog
 * and a delayed LOGIN_TIMEOUT message surround the request, and onDestroy cancels the scope.
 */
package com.motorola.ptt.authenticator

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Base64
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import com.google.android.material.textfield.TextInputEditText
import com.motorola.ptt.MainApp
import com.motorola.ptt.R
import com.motorola.ptt.accounts.NdmAccount
import com.motorola.ptt.frameworks.dispatch.internal.ndm.NdmSettings
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.util.setSafeOnClickListener
import com.motorola.ptt.util.toVisibility
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * CoroutineScope is delegated to MainScope(), so each launch here runs on the main dispatcher and
 * is cancelled along with the scope in onDestroy.
 */
class EmailLoginFragment : LoginFragment(), CoroutineScope by MainScope() {

    companion object {
        const val TAG = "EmailLoginFragment"
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_email_login, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // requireView() is safe here because onViewCreated runs only after onCreateView has
        // returned the inflated layout.
        requireView().findViewById<ImageView>(R.id.image_view_logo).apply {
            changeServerEnvironmentShortcut(this)
        }
        setupEditTextEmailListener()
        setupEditTextPasswordListener()

        // The create-account link stays hidden unless MainApp.hasCreateAccount() is true.
        this.view?.findViewById<TextView>(R.id.text_view_new_account)?.let {
            it.visibility = MainApp.hasCreateAccount().toVisibility()
            it.setSafeOnClickListener {
                openCreateAccountUrl()
            }
        }


        requireView().findViewById<View>(R.id.btn_login).setSafeOnClickListener {
            val email = this.view?.findViewById<TextInputEditText>(R.id.edit_text_email)?.text.toString()
            val passwd = this.view?.findViewById<TextInputEditText>(R.id.edit_text_password)?.text.toString()

            // These inherited fields are set before the connectivity check, so they hold this
            // attempt's values even when the check fails and nothing is sent.
            currentUsername = email
            currentPassword = passwd
            currentNavigationAction = R.id.action_emailLoginFragment_to_mandatoryProfileActivity
            currentNavigationView = this.view?.findViewById(R.id.btn_login)
            // A request is sent only when checkWifiSettings() returns true; otherwise the click
            // just logs.
            if (checkWifiSettings()) {
                (activity as AuthenticatorActivity).showProgressDialog()
                hideInputMethod()
                // set a timeout for the sign-in
                handler.sendEmptyMessageDelayed(LOGIN_TIMEOUT, 60000)
                // Base64.DEFAULT appends a trailing newline, so a password "abc" becomes "YWJj\n"
                // and the sent string is "<email>;YWJj\n".
                val base64Passwd = Base64.encodeToString(passwd.toByteArray(), Base64.DEFAULT)
                val password = "$email;$base64Passwd"
                numAttempts++
                loginInProgress = true

                launch {
                    val response = viewModel?.sendAccount(password)
                    // A null response, or a null viewModel, skips both branches, so the progress
                    // dialog and the LOGIN_TIMEOUT message are left pending.
                    response?.let {
                        // A missing Status counts as failure just like "ERROR";
                        // handleAuthenticationError runs only when an errorCode is present, but
                        // the dialog and timeout are cleared in both cases.
                        if (response.Status == null || response.Status == "ERROR") {
                            if(response.errorCode != null) {
                                handleAuthenticationError(
                                    R.id.action_emailLoginFragment_to_signUpEmailFragment,
                                    "email",
                                    this@EmailLoginFragment.view?.findViewById<TextInputEditText>(R.id.edit_text_email)?.text.toString(),
                                    response
                                )
                            }
                            (activity as AuthenticatorActivity).dismissProgressDialog()
                            handler.removeMessages(LOGIN_TIMEOUT)
                            return@launch
                        }
                        // The success steps run in this order: dispatch id from the response,
                        // attempt state saved, account checked and stored, NDM preference enabled
                        // and settings refreshed, then the activator check, attach and migration.
                        setDispatchId(it, response)
                        ((activity?.application) as MainApp).saveLoginAttemptState(LOGIN_ATTEMPT_STATE_OOS_OR_TIMEOUT)

                        checkAccount(email, passwd)

                        setAccountHelper(it, email, passwd)
                        NdmAccount.updateNdmEnabledPreference(true)
                        NdmSettings.getInstance(context).refresh()
                        checkOmegaAccountActivator()
                        MainApp.getInstance().attach()
                        handleMigration()
                    }
                }

            } else {
                OLog.d(TAG, "Internet is not connected")
            }
        }

        // The switch-to-phone-login button is shown and wired only when the manifest package
        // equals this literal.
        if (MainApp.sManifestPackage == "com.motorola.mototalk") {
            requireView().findViewById<Button>(R.id.btn_switch_login).visibility = View.VISIBLE
            requireView().findViewById<Button>(R.id.btn_switch_login).apply {
                handleSwitchButton(
                    R.id.action_emailLoginFragment_to_phoneLoginFragment,
                    this
                )
            }
        }
        // A lambda rather than a string, so the forgot-password handler reads the email field when
        // it is clicked, not when it is set up.
        val emailInputText = { this.view?.findViewById<TextInputEditText>(R.id.edit_text_email)?.text.toString() }
        requireView().findViewById<TextView>(R.id.text_view_recover_account).apply {
            handleForgotPasswordClick(R.id.action_emailLoginFragment_to_signUpEmailFragment, "email", emailInputText, this)
        }
        // Because the callback is created enabled, it takes every back press; the activity
        // finishes only when isAfterWelcome() is true, and otherwise the press does nothing.
        val onBackPressedCallback = object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (this@EmailLoginFragment.isAfterWelcome()) {
                    this@EmailLoginFragment.activity?.finish()
                }
            }
        }
        // Registered with this fragment as lifecycle owner, so the callback is removed when the
        // fragment is destroyed.
        requireActivity().onBackPressedDispatcher.addCallback(this, onBackPressedCallback)
    }

    override fun onDestroy() {
        super.onDestroy()
        // A login request still pending ends with the fragment.
        cancel()
    }

    private fun setupEditTextEmailListener() {
        view?.findViewById<TextInputEditText>(R.id.edit_text_email)
            ?.addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {
                }

                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                }

                override fun onTextChanged(
                    s: CharSequence?,
                    start: Int,
                    before: Int,
                    count: Int
                ) {
                    view?.findViewById<Button>(R.id.btn_login)?.isEnabled = !s.isNullOrBlank() && (android.util.Patterns.EMAIL_ADDRESS.matcher(s).matches() &&
                            !"${view?.findViewById<TextInputEditText>(R.id.edit_text_password)?.text}".isBlank())
                }
            })
    }

    private fun setupEditTextPasswordListener() {
        view?.findViewById<TextInputEditText>(R.id.edit_text_password)
            ?.addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {
                }

                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                }

                override fun onTextChanged(
                    s: CharSequence?,
                    start: Int,
                    before: Int,
                    count: Int
                ) {
                    // Mirrors the email watcher from the password side: this field must be
                    // non-blank and the email must match EMAIL_ADDRESS.
                    view?.findViewById<Button>(R.id.btn_login)?.isEnabled = !s.isNullOrBlank() &&
                            (android.util.Patterns.EMAIL_ADDRESS.matcher("${view?.findViewById<TextInputEditText>(R.id.edit_text_email)?.text}").matches() &&
                                    !"${view?.findViewById<TextInputEditText>(R.id.edit_text_email)?.text}".isBlank())
                }
            })
    }


}
