/*
 * Plugs the app into Android's account framework, where adding an account is the only supported
 * operation. Adding creates no account itself: it answers with an intent that opens the sign-in
 * activity. Every other authenticator operation throws UnsupportedOperationException.
 */
package com.motorola.ptt.accounts

import android.accounts.AbstractAccountAuthenticator
import android.accounts.Account
import android.accounts.AccountAuthenticatorResponse
import android.accounts.AccountManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.motorola.ptt.authenticator.AuthenticatorActivity

/** The app's account type for Android's account manager: adding an account opens the sign-in screen. */
class Authenticator(private val context: Context) : AbstractAccountAuthenticator(context) {

    /**
     * The account manager starts the intent returned under KEY_INTENT. The response goes along
     * under KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, so the screen that starts can answer the caller.
     * The requested token type goes with it as the "authtokenType" extra.
     */
    override fun addAccount(response: AccountAuthenticatorResponse?, accountType: String?, authTokenType: String?,
                            requiredFeatures: Array<out String>?, options: Bundle?): Bundle =
        Bundle().apply {
            putParcelable(AccountManager.KEY_INTENT, Intent(context, AuthenticatorActivity::class.java)
                .putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response)
                .putExtra("authtokenType", authTokenType))
        }

    /**
     * These operations throw instead of returning null, so an account-manager call that reaches
     * any of them fails with an exception and gets no result.
     */
    override fun editProperties(response: AccountAuthenticatorResponse?, accountType: String?): Bundle =
        throw UnsupportedOperationException()

    override fun confirmCredentials(response: AccountAuthenticatorResponse?, account: Account?, options: Bundle?): Bundle =
        throw UnsupportedOperationException()

    override fun getAuthToken(response: AccountAuthenticatorResponse?, account: Account?, authTokenType: String?,
                              options: Bundle?): Bundle = throw UnsupportedOperationException()

    override fun getAuthTokenLabel(authTokenType: String?): String = throw UnsupportedOperationException()

    override fun updateCredentials(response: AccountAuthenticatorResponse?, account: Account?, authTokenType: String?,
                                   options: Bundle?): Bundle = throw UnsupportedOperationException()

    override fun hasFeatures(response: AccountAuthenticatorResponse?, account: Account?, features: Array<out String>?): Bundle =
        throw UnsupportedOperationException()
}
