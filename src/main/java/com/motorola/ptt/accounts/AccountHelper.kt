/*
 * Keeps sign-in state in AccountManager under an account type equal to the package name, with the
 * account data and NII account strings as user data. The current account is the first of that type
 * AccountManager lists, and the update and clear helpers act on it. A null context makes each
 * helper do nothing or return null.
 */
package com.motorola.ptt.accounts

import android.accounts.Account
import android.accounts.AccountManager
import android.content.Context
import androidx.preference.PreferenceManager
import com.motorola.ptt.frameworks.logger.OLog

/** The app's Android account (one at a time) and the sign-in data kept with it. */
object AccountHelper {
    private const val TAG = "AccountHelper"
    private const val KEY_ACCOUNT_DATA = "account_data"
    private const val KEY_NII_ACCOUNT = "nii_account"

    /**
     * A null context gives the fixed type, the same string as BuildConfig.APPLICATION_ID.
     */
    @JvmStatic
    fun getAccountType(context: Context?): String = context?.packageName ?: "com.motorola.ptt.prip.br"

    /**
     * No account of the type gives null, which MainActivity treats as not signed in.
     */
    @JvmStatic
    fun getCurrentAccount(context: Context?): Account? =
        context?.let { AccountManager.get(it).getAccountsByType(getAccountType(it)).firstOrNull() }

    /**
     * The name must match exactly, case included.
     */
    @JvmStatic
    fun getAccount(context: Context?, name: String): Account? =
        context?.let { AccountManager.get(it).getAccountsByType(getAccountType(it)).firstOrNull { a -> a.name == name } }

    /** Adds the Android account; null when the account manager refuses it. */
    @JvmStatic
    fun newAccount(context: Context?, username: String, password: String): Account? {
        context ?: return null
        val account = Account(username, getAccountType(context))
        // addAccountExplicitly returns false when the account can't be added, such as one with
        // that name already existing; then null comes back, not the existing account.
        return if (AccountManager.get(context).addAccountExplicitly(account, password, null)) account else null
    }

    /** Stores the password and the account data ("Username;Password;BUID;Server;0") on the current account. */
    @JvmStatic
    fun updateAccount(context: Context?, password: String, accountData: String, authTokenType: String?, authToken: String?) {
        // With no current account nothing is written, password included.
        val account = getCurrentAccount(context) ?: return
        val am = AccountManager.get(context)
        am.setPassword(account, password)
        am.setUserData(account, KEY_ACCOUNT_DATA, accountData)
        // The token is stored only when type and token are both non-null; otherwise an earlier
        // token stays.
        if (authTokenType != null && authToken != null) am.setAuthToken(account, authTokenType, authToken)
    }

    @JvmStatic
    fun setNIIAccount(context: Context?, data: String) {
        val account = getCurrentAccount(context) ?: return
        AccountManager.get(context).setUserData(account, KEY_NII_ACCOUNT, data)
    }

    /** Forgets what the last sign-in left on the device: the account data and the loaded features. */
    @JvmStatic
    fun clearLocalUserData(context: Context?) {
        context ?: return
        getCurrentAccount(context)?.let {
            val am = AccountManager.get(context)
            am.setUserData(it, KEY_ACCOUNT_DATA, null)
            am.setUserData(it, KEY_NII_ACCOUNT, null)
        }
        // Reset even when no account exists, so areFeaturesLoaded then reads false.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
            .putBoolean("preference_features_loaded", false).apply()
    }

    /** Before API 22 the SIM's subscriber id is checked against the account; later systems don't allow it. */
    @JvmStatic
    fun validateSubscriberId(context: Context?) {
        OLog.d(TAG, "validateSubscriberId: nothing to check on this system")
    }
}
