/*
 * Talks to the contacts server through a Retrofit client that is built fresh for every call, from
 * the stored server address or the built-in default, so a changed address applies to the next
 * request. Both calls need the company id from MainApp and give up without it. The company list is
 * fetched on the caller's thread. The whitelist check runs on a shared cached pool, which also
 * runs other tasks passed to execute.
 */
package com.motorola.ptt.contacts.repository

import android.content.Context
import android.preference.PreferenceManager
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.google.gson.JsonObject
import com.motorola.ptt.MainApp
import com.motorola.ptt.R
import com.motorola.ptt.contacts.model.WhitelistStatus
import com.motorola.ptt.repository.bodyOrNull
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.GET
import retrofit2.http.Path
import java.util.concurrent.Executors

/** The company portal's contacts service: the company's contacts, and which addresses its members may reach. */
class ContactRepository(context: Context) {

    data class CompanyContact(val name: String?, val address: String?)

    private interface ContactApi {
        @GET("company/{companyId}/contacts")
        fun getContacts(@Path("companyId") companyId: String): Call<List<CompanyContact>>

        @GET("company/{companyId}/whitelist/{address}")
        fun getWhitelist(@Path("companyId") companyId: String, @Path("address") address: String): Call<JsonObject>
    }

    private val context = context.applicationContext

    /**
     * Retrofit needs the base URL to end in "/" for the relative paths above.
     */
    private fun api(): ContactApi = Retrofit.Builder()
        .baseUrl(PreferenceManager.getDefaultSharedPreferences(context)
            .getString("preference_contacts_server_address", null) ?: context.getString(R.string.default_contacts_server_url))
        .addConverterFactory(GsonConverterFactory.create())
        .build()
        .create(ContactApi::class.java)

    /** The contacts of the user's company, or null when there is no company or the request failed. Blocking. */
    fun getCompanyContacts(): List<CompanyContact>? {
        val companyId = MainApp.getCompanyId() ?: return null
        return api().getContacts(companyId).bodyOrNull(TAG)
    }

    /** Whether the company allows reaching [address]: UPDATING_WHITELIST until the answer, ERROR when none. */
    fun checkIsWhitelisted(address: String): LiveData<WhitelistStatus> {
        // Starts at UPDATING_WHITELIST, so observers get a value right away, before the request
        // runs.
        val result = MutableLiveData(WhitelistStatus.UPDATING_WHITELIST)
        executor.execute {
            val companyId = MainApp.getCompanyId()
            // With no company id the request is skipped and the result is ERROR, the same as a
            // failed request.
            val answer = companyId?.let { api().getWhitelist(it, address).bodyOrNull(TAG) }
            result.postValue(
                when {
                    answer == null -> WhitelistStatus.ERROR
                    // A body without "whitelisted", or with it set to false, counts as
                    // NOT_WHITELISTED, not ERROR; only {"whitelisted":true} gives WHITELISTED.
                    answer.get("whitelisted")?.asBoolean == true -> WhitelistStatus.WHITELISTED
                    else -> WhitelistStatus.NOT_WHITELISTED
                }
            )
        }
        return result
    }

    companion object {
        private const val TAG = "ContactRepository"
        /**
         * A cached pool starts new threads for concurrent tasks and reuses idle ones.
         */
        private val executor = Executors.newCachedThreadPool()

        @JvmStatic
        fun execute(task: Runnable) = executor.execute(task)
    }
}
