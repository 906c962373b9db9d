/*
 * Relays an account-authenticator outcome from a fragment: onCreate takes the response from the
 * hosting activity's intent and marks the request as continuing, and finish then delivers a result
 * or a cancellation at most once.
 */
package com.motorola.ptt.compat

import android.accounts.AccountAuthenticatorResponse
import android.accounts.AccountManager
import android.content.Intent
import android.os.Bundle

import androidx.fragment.app.Fragment

/**
 * Fragment counterpart of AccountAuthenticatorActivity: on finish it reports resultBundle,
 * or a cancellation, to the authenticator response from the hosting activity's intent.
 */
open class SupportAccountAuthenticatorFragment : Fragment() {

    private var accountAuthenticatorResponse: AccountAuthenticatorResponse? = null
    /**
     * Set this before calling finish; if it is still null, finish reports ERROR_CODE_CANCELED.
     */
    var resultBundle: Bundle? = null

    override fun onCreate(icicle: Bundle?) {
        super.onCreate(icicle)
        // The response stays null when the fragment has no activity or the intent lacks the extra;
        // finish then reports nothing.
        val intent: Intent? = activity?.intent
        accountAuthenticatorResponse =
            intent?.getParcelableExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE)
        accountAuthenticatorResponse?.onRequestContinued()
    }

    fun finish() {
        if (accountAuthenticatorResponse != null) {
            if (resultBundle != null) {
                accountAuthenticatorResponse?.onResult(resultBundle)
            } else {
                accountAuthenticatorResponse?.onError(
                    AccountManager.ERROR_CODE_CANCELED,
                    "canceled"
                )
            }
            // Cleared so that a second call to finish does nothing.
            accountAuthenticatorResponse = null
        }
    }
}
