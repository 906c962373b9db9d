package com.motorola.ptt.contacts.repository

import android.content.Context
import android.net.Uri
import android.preference.PreferenceManager
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.motorola.ptt.MainApp
import com.motorola.ptt.R
import com.motorola.ptt.contacts.model.WhitelistStatus
import com.motorola.ptt.frameworks.logger.OLog
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors

/** The company portal's contacts service: the company's contacts, and which addresses its members may reach. */
class ContactRepository(context: Context) {

    data class CompanyContact(val name: String?, val address: String?)

    private val context = context.applicationContext

    private fun baseUrl(): String = PreferenceManager.getDefaultSharedPreferences(context)
        .getString("preference_contacts_server_address", null) ?: context.getString(R.string.default_contacts_server_url)

    private fun get(path: String): String? = try {
        val connection = URL(baseUrl() + path).openConnection() as HttpURLConnection
        connection.connectTimeout = TIMEOUT
        connection.readTimeout = TIMEOUT
        try {
            if (connection.responseCode == HttpURLConnection.HTTP_OK) connection.inputStream.bufferedReader().readText() else null
        } finally {
            connection.disconnect()
        }
    } catch (e: Exception) {
        OLog.e(TAG, "Request ${baseUrl()}$path failed: $e")
        null
    }

    /** The contacts of the user's company, or null when there is no company or the request failed. Blocking. */
    fun getCompanyContacts(): List<CompanyContact>? {
        val companyId = MainApp.getCompanyId() ?: return null
        val answer = get("company/" + Uri.encode(companyId) + "/contacts") ?: return null
        return Gson().fromJson(answer, Array<CompanyContact>::class.java).toList()
    }

    /** Whether the company allows reaching [address]: UPDATING_WHITELIST until the answer, ERROR when none. */
    fun checkIsWhitelisted(address: String): LiveData<WhitelistStatus> {
        val result = MutableLiveData(WhitelistStatus.UPDATING_WHITELIST)
        executor.execute {
            val companyId = MainApp.getCompanyId()
            val answer = companyId?.let { get("company/" + Uri.encode(it) + "/whitelist/" + Uri.encode(address)) }
            result.postValue(
                when {
                    answer == null -> WhitelistStatus.ERROR
                    Gson().fromJson(answer, JsonObject::class.java).get("whitelisted")?.asBoolean == true -> WhitelistStatus.WHITELISTED
                    else -> WhitelistStatus.NOT_WHITELISTED
                }
            )
        }
        return result
    }

    companion object {
        private const val TAG = "ContactRepository"
        private const val TIMEOUT = 15000
        private val executor = Executors.newCachedThreadPool()

        @JvmStatic
        fun execute(task: Runnable) = executor.execute(task)
    }
}
