/*
 * Gives server repositories a Gson and an OkHttpClient whose interceptor adds Basic credentials of
 * the app's first account to each request. It also adds bodyOrNull, which runs a Retrofit call and
 * logs failures instead of throwing.
 */
package com.motorola.ptt.repository

import android.accounts.AccountManager
import android.app.Application
import com.google.gson.Gson
import com.motorola.ptt.frameworks.logger.OLog
import okhttp3.Credentials
import okhttp3.OkHttpClient
import retrofit2.Call

/**
 * Base of the repositories that talk to the app's servers: one Gson, and one HTTP client that
 * sends the signed-in account with every request.
 */
open class BaseRepository(app: Application) {

    protected val gson = Gson()

    protected val client: OkHttpClient = OkHttpClient.Builder()
            .addInterceptor { chain ->
                val request = chain.request()
                // Credentials are read on every request, so a changed account or password applies
                // to the next call. Without an account the request goes out unchanged.
                val credentials = accountCredentials(app)
                chain.proceed(if (credentials == null) request
                        else request.newBuilder().header("Authorization", credentials).build())
            }
            .build()

    private fun accountCredentials(app: Application): String? {
        val accountManager = AccountManager.get(app)
        val account = accountManager.getAccountsByType(app.packageName).firstOrNull() ?: return null
        return Credentials.basic(account.name, accountManager.getPassword(account) ?: "")
    }
}

/** The answer's body (Unit for an empty one), or null when the server refused or could not be reached. Blocking. */
fun <T> Call<T>.bodyOrNull(tag: String): T? = try {
    // execute does not throw on an HTTP error status, but body is null then, so a refused request
    // also yields null.
    execute().body()
} catch (e: Exception) {
    OLog.w(tag, "${request().url} failed: $e")
    null
}
