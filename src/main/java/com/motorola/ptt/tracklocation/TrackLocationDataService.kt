/*
 * Wraps a Retrofit client for the track-location server, built once per instance from
 * UrlUtils.getTrackLocationBaseUrl. Every call is enqueued and returns nothing to the caller. The
 * company name is written to the default SharedPreferences, while the permission answer and the
 * location report share ignoreReply, which only logs. isServiceEnabled is only stored here, for
 * other code to set and read.
 */
package com.motorola.ptt.tracklocation

import android.app.Application
import androidx.preference.PreferenceManager
import com.google.android.gms.maps.model.LatLng
import com.google.gson.JsonObject
import com.motorola.ptt.MainApp
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.util.UrlUtils
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

/**
 * Client of the track-location server: the company's name, the user's answer to a tracking request
 * and the location reports. Whether the main service is up (so tracking may run) is kept here.
 */
class TrackLocationDataService(private val application: Application) {

    private interface TrackLocationApi {
        @GET("trackLocation/companyName")
        fun getCompanyName(@Query("ufmi") ufmi: String): Call<JsonObject>

        @POST("trackLocation/permission")
        fun sendPermissionResponse(@Body body: Map<String, String>): Call<ResponseBody>

        @POST("trackLocation/location")
        fun sendLocation(@Body body: Map<String, @JvmSuppressWildcards Any?>): Call<ResponseBody>
    }

    private val api = Retrofit.Builder()
        .baseUrl(UrlUtils.getTrackLocationBaseUrl(application))
        .addConverterFactory(GsonConverterFactory.create())
        .build()
        .create(TrackLocationApi::class.java)

    var isServiceEnabled = false

    /** Asks the server for the company's name and keeps it in preference_company_name. */
    fun requestCompanyName() {
        api.getCompanyName(MainApp.getInstance().ipDispatch.dispatchId).enqueue(object : Callback<JsonObject> {
            override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                // A missing body, a missing companyName or a JSON null all return early, leaving
                // any name stored earlier untouched.
                val name = response.body()?.get("companyName")?.takeUnless { it.isJsonNull }?.asString ?: return
                PreferenceManager.getDefaultSharedPreferences(application).edit()
                    .putString("preference_company_name", name).apply()
            }

            override fun onFailure(call: Call<JsonObject>, t: Throwable) = log(t)
        })
    }

    fun sendPermissionResponse(answer: String, dispatchId: String) {
        // Here the caller supplies the dispatch id, whereas sendLocation reads it from MainApp.
        api.sendPermissionResponse(mapOf("ufmi" to dispatchId, "answer" to answer)).enqueue(ignoreReply)
    }

    fun sendLocation(location: LatLng?, hasLocationPermission: Boolean, isGpsEnabled: Boolean) {
        // A null location leaves latitude and longitude null; the two flags are reported either
        // way.
        api.sendLocation(mapOf(
            "ufmi" to MainApp.getInstance().ipDispatch.dispatchId,
            "latitude" to location?.latitude,
            "longitude" to location?.longitude,
            "hasLocationPermission" to hasLocationPermission,
            "isGpsEnabled" to isGpsEnabled
        )).enqueue(ignoreReply)
    }

    /**
     * Shared by both fire-and-forget calls. An HTTP error is only logged with its URL and code,
     * and the body is closed so its connection is released.
     */
    private val ignoreReply = object : Callback<ResponseBody> {
        override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
            if (!response.isSuccessful) OLog.w(TAG, "${call.request().url} answered ${response.code()}")
            response.body()?.close()
        }

        override fun onFailure(call: Call<ResponseBody>, t: Throwable) = log(t)
    }

    private fun log(t: Throwable) = OLog.e(TAG, "Track location server unreachable: ${t.message}")

    companion object {
        private const val TAG = "TrackLocationDataService"
    }
}
