/*
 * Reads and writes the NDM-enabled flag in the app's default shared preferences, and leaves the
 * current-account lookup to AccountHelper with the application context.
 */
package com.motorola.ptt.accounts

import android.accounts.Account
import androidx.preference.PreferenceManager
import com.motorola.ptt.MainApp

/** The NDM (network dispatch) account: the app's account, and whether NDM is enabled. */
object NdmAccount {
    private const val KEY_NDM_ENABLED = "preference_ndm_enabled"

    @JvmStatic
    fun updateNdmEnabledPreference(enabled: Boolean) {
        PreferenceManager.getDefaultSharedPreferences(MainApp.getInstance()).edit().putBoolean(KEY_NDM_ENABLED, enabled).apply()
    }

    /**
     * Defaults to true, so NDM counts as enabled until a false is stored.
     */
    @JvmStatic
    fun getNdmEnabled(): Boolean =
        PreferenceManager.getDefaultSharedPreferences(MainApp.getInstance()).getBoolean(KEY_NDM_ENABLED, true)

    @JvmStatic
    fun getCurrentNdmAccount(): Account? = AccountHelper.getCurrentAccount(MainApp.getInstance())
}
