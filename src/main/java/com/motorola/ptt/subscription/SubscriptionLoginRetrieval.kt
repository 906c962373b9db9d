/*
 * Sends the sign-in request synchronously and turns the reply into a SubscriptionLoginResult,
 * whether the server accepted or refused it. Each retrieve call builds a new SubscriptionApi
 * against getServerUrl.
 */
package com.motorola.ptt.subscription

import android.content.Context
import androidx.preference.PreferenceManager
import com.google.gson.Gson
import com.motorola.ptt.MainApp
import com.motorola.ptt.util.UrlUtils

/** Asks the subscription (sign-in) service whether the user data signs in, and what account it gives. */
class SubscriptionLoginRetrieval(private val url: String) {

    /** The service's answer; Status is "ERROR" with an errorCode when the sign-in is refused. */
    class SubscriptionLoginResult(
        var Status: String? = null,
        var errorCode: String? = null,
        var errorDetail: String? = null,
        var Username: String? = null,
        var Password: String? = null,
        var BUID: String? = null,
        var Server: String? = null,
        var UFMI: String? = null,
        var omicronProvisioned: Boolean = false
    )

    /** Posts "user;base64(password)"; blocks, so call it off the main thread. Null when the service can't be reached. */
    fun retrieve(userdata: String): SubscriptionLoginResult? = try {
        val response = SubscriptionApi.create(MainApp.getInstance()).login(url, userdata).execute()
        /**
         * A success is read from the body. An error reply is parsed by Gson from the error body,
         * so a refusal still returns Status and errorCode. Any exception, including JSON that
         * cannot be parsed, yields null.
         */
        response.body() ?: response.errorBody()?.let { Gson().fromJson(it.charStream(), SubscriptionLoginResult::class.java) }
    } catch (e: Exception) {
        null
    }

    companion object {
        /** The subscription service (sign-in and account features), unless a setting names another. */
        @JvmStatic
        fun getServerUrl(context: Context): String = PreferenceManager.getDefaultSharedPreferences(context)
            .getString("preference_subscription_server_address", null) ?: UrlUtils.getActivationUrl(context)
    }
}
