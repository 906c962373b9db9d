package com.motorola.ptt.tracklocation

import android.app.Application
import androidx.preference.PreferenceManager
import com.google.gson.JsonParser
import com.motorola.ptt.util.UrlUtils
import java.net.URL
import java.util.concurrent.Executors

/** Client of the track-location server (the members sign-in needs; the track-location area owns the rest). */
class TrackLocationDataService(private val application: Application) {

    /** Asks the server for the company's name and keeps it in preference_company_name. */
    fun requestCompanyName() {
        executor.execute {
            try {
                val text = URL(UrlUtils.getTrackLocationBaseUrl(application) + "trackLocation/companyName").readText()
                val name = JsonParser.parseString(text).asJsonObject.get("companyName")?.takeUnless { it.isJsonNull }?.asString
                    ?: return@execute
                PreferenceManager.getDefaultSharedPreferences(application).edit().putString("preference_company_name", name).apply()
            } catch (e: Exception) {
                // Kept as it was; the next sign-in asks again.
            }
        }
    }

    companion object {
        private val executor = Executors.newSingleThreadExecutor()
    }
}
