/*
 * Resolves the server URLs the app talks to. Most getters pick a string resource by
 * AccountOverrides.environment. STAGING and DEVELOPMENT have their own values, and every other
 * environment falls back to production. Several getters then let a value saved in default shared
 * preferences under a per-server key override that default. The portal-based getters share one
 * default from getPortalBaseUrl.
 */
package com.motorola.ptt.util

import android.content.Context

import androidx.preference.PreferenceManager

import com.motorola.ptt.R
import com.motorola.ptt.accounts.AccountOverrides

object UrlUtils {

    /**
     * Returns the saved metrics address when the preference key exists, else the environment
     * default; the !! asserts that getString gave a non-null string.
     */
    @JvmStatic
    fun getMetricsServerUrl(context: Context): String {
        val defServerUrl: String

        defServerUrl = when (AccountOverrides.environment) {
            AccountOverrides.Env.STAGING -> context.getString(R.string.default_stag_metrics_server)
            AccountOverrides.Env.DEVELOPMENT -> context.getString(R.string.default_dev_metrics_server)
            else -> context.getString(R.string.default_prod_metrics_server)
        }

        return PreferenceManager.getDefaultSharedPreferences(context).getString(
                "preference_metrics_server_address",
                defServerUrl)!!
    }

    /**
     * Same lookup as the metrics URL, under its own preference key.
     */
    @JvmStatic
    fun getPublicProfileServerUrl(context: Context): String {
        val defServerUrl: String = when (AccountOverrides.environment) {
            AccountOverrides.Env.STAGING -> context.getString(R.string.default_stag_public_profile_server)
            AccountOverrides.Env.DEVELOPMENT -> context.getString(R.string.default_dev_public_profile_server)
            else -> context.getString(R.string.default_prod_public_profile_server)
        }

        return PreferenceManager.getDefaultSharedPreferences(context).getString(
                "preference_public_profile_server_address",
                defServerUrl)!!
    }

    /**
     * No preference override here: the auth, provisioning and activation URLs come only from
     * resources for the current environment.
     */
    fun getAuthServerUrl(context: Context): String {
        return when (AccountOverrides.environment) {
            AccountOverrides.Env.STAGING -> context.getString(R.string.default_stag_jwt_server)
            AccountOverrides.Env.DEVELOPMENT -> context.getString(R.string.default_dev_jwt_server)
            else -> context.getString(R.string.default_prod_jwt_server)
        }
    }

    @JvmStatic
    fun getOmegaProvisioningInfoServletUrl(context: Context): String {
        return when (AccountOverrides.environment) {
            AccountOverrides.Env.STAGING -> context.getString(R.string.default_stag_provisioning_info_servlet)
            AccountOverrides.Env.DEVELOPMENT -> context.getString(R.string.default_dev_provisioning_info_servlet)
            else -> context.getString(R.string.default_prod_provisioning_info_servlet)
        }
    }

    fun getActivationUrl(context: Context): String {
        return when (AccountOverrides.environment) {
            AccountOverrides.Env.STAGING -> context.getString(R.string.default_stag_activation_url)
            AccountOverrides.Env.DEVELOPMENT -> context.getString(R.string.default_dev_activation_url)
            else -> context.getString(R.string.default_prod_activation_url)
        }
    }

    /**
     * Shared default for the track-location, workday and trade URLs, each of which can still be
     * overridden separately.
     */
    private fun getPortalBaseUrl(context: Context): String {
        return when (AccountOverrides.environment) {
            AccountOverrides.Env.STAGING -> context.getString(R.string.default_stag_portal_url)
            AccountOverrides.Env.DEVELOPMENT -> context.getString(R.string.default_dev_portal_url)
            else -> context.getString(R.string.default_prod_portal_url)
        }
    }

    /**
     * The elvis falls back to the portal default if getString yields null.
     */
    fun getTrackLocationBaseUrl(context: Context): String {
        val defServerUrl = getPortalBaseUrl(context)

        return PreferenceManager.getDefaultSharedPreferences(context).getString(
                "preference_track_location_server_address",
                defServerUrl) ?: defServerUrl
    }

    /**
     * Fixed address, independent of environment and preferences.
     */
    fun getPortalUpgradeBaseUrl(): String {
        return "https://portal.example/"
    }

    fun getWorkdayBaseUrl(context: Context): String {
        val defServerUrl = getPortalBaseUrl(context)

        return PreferenceManager.getDefaultSharedPreferences(context).getString(
                "preference_workday_server_address",
                defServerUrl) ?: defServerUrl
    }

    fun getTradeBaseUrl(context: Context): String {
        val defServerUrl = getPortalBaseUrl(context)

        return PreferenceManager.getDefaultSharedPreferences(context).getString(
                "preference_trade_server_address",
                defServerUrl) ?: defServerUrl
    }

    /**
     * DEVELOPMENT uses a fixed address and ignores preferences; other environments reuse the trade
     * URL, including any saved trade override.
     */
    fun getPointOfSaleUrl(context: Context): String {
        return if (AccountOverrides.environment == AccountOverrides.Env.DEVELOPMENT) {
            "http://203.0.113.10:8080"
        } else {
            getTradeBaseUrl(context)
        }
    }

    /**
     * Unlike the other overridable getters, a null from getString here becomes an empty string
     * rather than the environment default.
     */
    @JvmStatic
    fun getContentUrl(context: Context): String {
        val defServerUrl: String = when (AccountOverrides.environment) {
            AccountOverrides.Env.STAGING -> context.getString(R.string.default_stag_content_server)
            AccountOverrides.Env.DEVELOPMENT -> context.getString(R.string.default_dev_content_server)
            else -> context.getString(R.string.default_prod_content_server)
        }

        return PreferenceManager.getDefaultSharedPreferences(context)
                .getString("preference_content_server_address", defServerUrl) ?: ""
    }
}
