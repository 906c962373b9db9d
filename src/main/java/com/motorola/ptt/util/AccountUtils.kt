/*
 * Reads the subscription-pending flag from the default SharedPreferences; hasSubscriptionError
 * stays false until something stores true under this key.
 */
package com.motorola.ptt.util

import android.content.Context
import android.preference.PreferenceManager

object AccountUtils {

    /** Set when the account's subscription is pending (sign-in answered SUBSCRIPTION_PENDING). */
    const val PREFERENCE_SUBSCRIPTION_ERROR = "preference_subscription_error"

    @JvmStatic
    fun hasSubscriptionError(context: Context): Boolean =
        PreferenceManager.getDefaultSharedPreferences(context).getBoolean(PREFERENCE_SUBSCRIPTION_ERROR, false)
}
